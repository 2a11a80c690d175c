/*
 * Reads a single group-removal push into one GroupListInfo. An mk element creates the object, and
 * gid, gname and xm text fill its group id, group name and chat-content field. getData returns
 * that object after parsing, or null if no mk appeared.
 */
package com.example.teach.analysis;

import com.example.teach.model.GroupListInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 功能描述：这里主要用于解析群聊的被删除推送,这里重用GroupListInfo，官方属性包括：gid，gname，xm
 */
public class DeteleGroupPushAnalytical extends DefaultHandler  
{

	
	
	/**
	 * Name of the last opened element. Every end tag clears it.
	 */
	private String tagName;
	/**
	 * Created at each mk start tag; a later mk replaces it, so only the last record is kept.
	 */
	private GroupListInfo info;
	
	public GroupListInfo getData()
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
		
		// gid, gname and xm must come after mk, because characters writes to info without a null
		// check.
		if(localName.equals("mk"))
		{
			info = new GroupListInfo();
		}
		
	}
	
	@Override
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException 
	{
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
		if(tagName.equals("gid"))
		{
			info.setGroupID(new String(ch, start, length));
		}else if(tagName.equals("gname"))
		{
			info.setGroupName(new String(ch, start, length));
		}else if(tagName.equals("xm"))
		{
			// The xm text is stored in the chat-content field of GroupListInfo.
			info.setChatcontent(new String(ch, start, length));              
		}
	}
	
	
}
