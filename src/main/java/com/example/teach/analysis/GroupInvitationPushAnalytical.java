/*
 * Reads one group invitation push into a GroupListInfo. mk creates the object, and gid and gname
 * fill the group id and group name. fsjsid goes to the chat-content field and fsjsxm to the
 * chat-name field. getData returns the object, or null when no mk appeared.
 */
package com.example.teach.analysis;

import com.example.teach.model.GroupListInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GroupInvitationPushAnalytical extends DefaultHandler  
{

	
	
	private String tagName;
	/**
	 * Replaced at every mk start, so when several mk records arrive only the last is returned.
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
		
		if(localName.equals("mk"))
		{
			info = new GroupListInfo();
		}
		
		
	}
	
	@Override
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException 
	{
		// Every end tag clears tagName, so text between elements is not taken as a value.
		tagName=null;
		
		

	}

	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		System.out.println("````````重要````````");
		// Returning on null also keeps the tagName.equals calls below from throwing.
		if(tagName == null)
		{
			return;
		}
		// Each field gets the chunk from a single characters call, so a later chunk for the same
		// element overwrites it.
		if(tagName.equals("gid"))
		{
			info.setGroupID(new String(ch, start, length));
			
		}else if(tagName.equals("gname"))
		{
			info.setGroupName(new String(ch, start, length));
		}else if(tagName.equals("fsjsid"))
		{
			info.setChatcontent(new String(ch, start, length));
		}else if(tagName.equals("fsjsxm"))
		{
			info.setChatname(new String(ch, start, length));
			
		}
		
	}
	
	
}
