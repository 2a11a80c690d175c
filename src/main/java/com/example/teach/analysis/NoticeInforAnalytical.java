/*
 * Builds a list of NoticeInfo records. A ggbt start creates a record, and characters fills the
 * fields named after ggbt, ggjj, ggnr, fbsj, ggid, CreateUserName and CreateUserId. The
 * CreateUserId end tag appends the record, so ggbt must open each record and CreateUserId must
 * close it. getData returns the list after parsing.
 */
package com.example.teach.analysis;

import com.example.teach.model.NoticeInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NoticeInforAnalytical extends DefaultHandler
{

	
	private String tagName;
	
	/**
	 * Record being filled; null between a CreateUserId end and the next ggbt start.
	 */
	private NoticeInfo info=null;
	
	private List<NoticeInfo> mList = new ArrayList<NoticeInfo>();

	public List<NoticeInfo> getData()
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
		System.out.println("````````startbegin````````");
		tagName = localName;
		
		if(localName.equals("ggbt"))
		{
			info = new NoticeInfo();
		}
		
		
	}
	
	@Override
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException 
	{
		// CreateUserId ends a record; two runs of ggbt, ggid and CreateUserId give two notices.
		if(localName.equals("CreateUserId"))
		{
			mList.add(info);
			info=null;
			tagName=null;
		}
		// Clearing after every end tag makes characters ignore the text between elements.
		tagName=null;
		
		

	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		System.out.println("````````重要````````");
		if(tagName == null)
		{
			return;
		}
		// Each field holds the last chunk the parser delivered for its element.
		if(tagName.equals("ggbt"))
		{
			info.setGgbt(new String(ch, start, length));
		}else if(tagName.equals("ggjj"))
		{
			info.setGgjj(new String(ch, start, length));
		}else if(tagName.equals("ggnr"))
		{
			info.setGgnr(new String(ch, start, length));
		}else if(tagName.equals("fbsj"))
		{
			info.setFbsj(new String(ch, start, length));
		}else if(tagName.equals("ggid"))
		{
			info.setGgid(new String(ch, start, length));
		}else if(tagName.equals("CreateUserName"))
		{
			info.setCreatePeople(new String(ch, start, length));
		}else if(tagName.equals("CreateUserId"))
		{
			info.setCreatePeopleID(new String(ch, start, length));
		}
		
	}
}
