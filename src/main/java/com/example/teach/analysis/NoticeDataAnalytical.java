/*
 * Reads one opened announcement into a GroupListInfo. mk creates the object. GonggaoId fills its
 * group id, title its title, neirong its chat content, publishtime its time and xm its chat name.
 * getResult returns the object, or null when no mk appeared.
 */
package com.example.teach.analysis;

import com.example.teach.model.GroupListInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//这个只是用于公告点开处理的解析
public class NoticeDataAnalytical extends DefaultHandler
{
	
	private String tagName;
	
	/**
	 * Null until an mk start; a later mk replaces it.
	 */
	private GroupListInfo info=null;
	

	public GroupListInfo getResult()
	{
		return info;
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
		System.out.println("````````startbegin````````");
		tagName = localName;
		
		if(localName.equals("mk"))
		{
			info = new GroupListInfo();
		}
		
		
	}
	
	@Override
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException 
	{
		// An xm end tag, or the end tag of the current element, clears tagName.
		if(localName.equals("xm") || localName.equals(tagName))
		{
			tagName=null;
		} 
		
		

	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		System.out.println("````````重要````````");
		// tagName becomes null once the current element or xm closes, so the whitespace after it
		// is skipped here.
		if(tagName == null)
		{
			return;
		}
		// Each field holds the chunk from the last characters call for its element.
		if(tagName.equals("GonggaoId"))
		{
			info.setGroupID(new String(ch, start, length));
		}else if(tagName.equals("title"))
		{
			info.setTitle(new String(ch, start, length));
		}else if(tagName.equals("neirong"))
		{
			info.setChatcontent(new String(ch, start, length));
		}else if(tagName.equals("publishtime"))
		{
			info.setTime(new String(ch, start, length));
		}else if(tagName.equals("xm"))
		{
			info.setChatname(new String(ch, start, length));
		}
	}
}
