/*
 * Builds a list of GrowthRingInfo items, each holding its own list of ContentInfo blocks. li opens
 * an item and Type opens a content block, while Content text is buffered across characters calls.
 * A Content end tag adds the block to the item's pending list. An li end tag attaches that list to
 * the item, appends the item and starts a fresh list. getResult returns the items after parsing.
 */
package com.example.teach.analysis;

import com.example.teach.model.ContentInfo;
import com.example.teach.model.GrowthRingInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * 功能描述：成长圈资讯的解析
 */ 
public class GrowthRingInfoAnalytical extends DefaultHandler
{

	private String tagName;
	
	private ContentInfo contentInfo;
	
	/**
	 * Finished items in document order.
	 */
	private List<GrowthRingInfo> mList = new ArrayList<GrowthRingInfo>();
	
	private GrowthRingInfo info;
	
	/**
	 * Blocks for the current li; a new list replaces it at each li end, so no two items share a
	 * list.
	 */
	private List<ContentInfo> contentList = new ArrayList<ContentInfo>();

	/**
	 * Text of the current Content element collected so far.
	 */
	private StringBuilder contentText = new StringBuilder();

	public List<GrowthRingInfo> getResult()
	{
		return mList;
	}

	@Override
	public void startDocument() throws SAXException 
	{
		
	}

	@Override
	public void endDocument() throws SAXException 
	{
		
	}
	
	@Override
	public void startElement(String namespaceURI,String localName,String qName,Attributes attr) throws SAXException
	{
		
			tagName = localName;
			if(localName.equals("li"))
			{
				info = new GrowthRingInfo();
			}else if(localName.equals("Type"))
			{
				// The ContentInfo for a block is created at Type, so Type must come before its
				// Content element.
				contentInfo = new ContentInfo();
			}else if(localName.equals("Content"))
			{
				// Clearing here makes each Content element collect only its own text.
				contentText.setLength(0);
			}
			
				
				
			
	}
	
	@Override
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException 
	{
		if(localName.equals("li"))
		{
			info.setContentList(contentList);
			mList.add(info);
			tagName=null;
			info = null;
			// A new list is made instead of clearing this one, because this one now belongs to the
			// finished item.
			contentList=null;
			contentList = new ArrayList<ContentInfo>();
		}else if(localName.equals("Content"))
		{
			contentList.add(contentInfo);
			contentInfo=null;
		}
		
			
		

	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		// Any exception, for example from text after an li end while tagName is null, is printed
		// and that chunk is dropped, and parsing goes on.
		try
		{
			if(tagName.equals("msid"))
			{
				info.setMsid(new String(ch, start, length));
			}else if(tagName.equals("bt"))
			{
				info.setBt((new String(ch, start, length)));
			}else if(tagName.equals("Author"))
			{
				info.setAuthor(new String(ch, start, length));
			}else if(tagName.equals("jj"))
			{
				info.setJj((new String(ch, start, length)));
			}else if(tagName.equals("time"))
			{
				info.setDate((new String(ch, start, length)));
			}else if(tagName.equals("Type"))
			{
				contentInfo.setType((new String(ch, start, length)));
			}else if(tagName.equals("Content"))
			{
				// Appending and then setting again keeps split text whole; chunks "a" and "b" give
				// "ab".
				contentText.append(ch, start, length);
				contentInfo.setContent(contentText.toString());
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
}
