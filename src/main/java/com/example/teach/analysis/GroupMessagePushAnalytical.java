/*
 * Reads one group chat message push into a GroupLogInfo. mk creates the object. characters maps ms
 * to the message and type to an int, and maps fid, sj, fxm, type1, url, gid and gname to their own
 * fields. Message text is gathered across characters calls in a buffer that is reset at each ms
 * start, so text the parser splits stays whole. getData returns the object after parsing.
 */
package com.example.teach.analysis;

import com.example.teach.model.GroupLogInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GroupMessagePushAnalytical extends DefaultHandler  
{

	
	
	private String tagName;
	private GroupLogInfo info;
	/**
	 * Buffer for ms text: each chunk is appended and the whole buffer is written into info, so
	 * after the last chunk the field holds the full message.
	 */
	private StringBuilder message = new StringBuilder();
	
	public GroupLogInfo getData()
	{
		return info;
	}

	@Override
	public void startDocument() throws SAXException 
	{
		System.out.println("````````begin````````");
		
	}

	@Override
	public void endDocument() throws SAXException 
	{
		System.out.println("````````end````````");
	}
	
	@Override
	public void startElement(String namespaceURI,String localName,String qName,Attributes attr) throws SAXException
	{
		System.out.println("````````startbegin````````");
		tagName = localName;
		if(localName.equals("ms"))
		{
			// Reset so that a second ms element does not carry over the previous text.
			message.setLength(0);
		}
		
		if(localName.equals("mk"))
		{
			info = new GroupLogInfo();
		}
		
		
	}


	
	@Override
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException 
	{
		if(localName.equals("gname"))
		{
			tagName=null;
			
		}
		
		

	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		System.out.println("````````重要````````");
		if(tagName.equals("ms"))
		{
			message.append(ch, start, length);
			info.setMessage(message.toString());
		}else if(tagName.equals("type"))
		{
			// Non-numeric type text is caught and printed, and setIn is not called for that chunk.
			try
			{
				int in = Integer.parseInt(new String(ch, start, length));
				info.setIn(in);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}else if(tagName.equals("fid"))
		{
			info.setUserID(new String(ch, start, length));
		}else if(tagName.equals("sj"))
		{
			info.setTime(new String(ch, start, length));
		}else if(tagName.equals("fxm"))
		{
			info.setName(new String(ch, start, length));
		}else if(tagName.equals("type1"))
		{
			info.setFileType(new String(ch, start, length));
		}else if(tagName.equals("url"))
		{
			info.setUrl(new String(ch, start, length));
		}else if(tagName.equals("gid"))
		{
			info.setGroupID(new String(ch, start, length));
		}else if(tagName.equals("gname"))
		{
			info.setGroupName(new String(ch, start, length));
		}
		
	}
	
	
}
