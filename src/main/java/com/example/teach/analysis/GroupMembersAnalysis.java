/*
 * Turns a group member listing into MailListInfo entries, each with a role. Each id element
 * (UserId, AdminUserID, AdminId1 to AdminId3) starts a new entry and sets its user id and role.
 * The matching name element (Username, AdminUsername, AdminName1 to AdminName3) sets the name, and
 * its end tag appends the entry. An id must come before its name, because the name handling writes
 * to the entry the id created.
 */
package com.example.teach.analysis;

import com.example.teach.model.MailListInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GroupMembersAnalysis extends DefaultHandler
{

	private String tagName;
	
	private MailListInfo info;
	
	/**
	 * Entries in document order; an entry without a user id is not added.
	 */
	private List<MailListInfo> list = new ArrayList<MailListInfo>();

	public List<MailListInfo> getListData()
	{
		return list;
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
		
		// These five id tags each start a fresh entry, and characters chooses the entry's role.
		if(tagName.equals("UserId")||tagName.equals("AdminUserID")||tagName.equals("AdminId1")||tagName.equals("AdminId2")||tagName.equals("AdminId3")) 
		{
			info = new MailListInfo();
		}		
		
		
	}
	
	@Override
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException 
	{
		if(localName.equals("Username")||localName.equals("AdminUsername")||localName.equals("AdminName1")
				||localName.equals("AdminName2")||localName.equals("AdminName3"))
		{
			// If the id text was a single space, setUserid was never called, and the entry is kept
			// only when getUserid is non-null.
			if(info.getUserid()!=null){
				list.add(info);
			}
			info = null;
			tagName=null;
		}


	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		System.out.println("````````重要````````");
		if(tagName==null)
		{
			return;
		}
		if(tagName.equals("UserId")||tagName.equals("AdminUserID")||tagName.equals("AdminId1")||tagName.equals("AdminId2")||tagName.equals("AdminId3"))
		{
			// The text is compared against exactly one space character.
			if(!new String(ch, start, length).equals(" ")){
				info.setUserid(new String(ch, start, length));
			}
			
			// The role follows the tag: AdminUserID gives Main, AdminId1 to AdminId3 give
			// Administrators, and UserId gives Common.
			if(tagName.equals("AdminUserID"))
			{
				info.setJurisd(MailListInfo.jurisdictionenum.Main);
			}else if(tagName.equals("AdminId1")||tagName.equals("AdminId2")||tagName.equals("AdminId3"))
			{
				info.setJurisd(MailListInfo.jurisdictionenum.Administrators);
			}else
			{
				info.setJurisd(MailListInfo.jurisdictionenum.Common);
			}
		}else if(tagName.equals("Username")||tagName.equals("AdminUsername")||tagName.equals("AdminName1")
				||tagName.equals("AdminName2")||tagName.equals("AdminName3")) 
		{
			if(!new String(ch, start, length).equals(" ")){
				info.setName(new String(ch, start, length));
			}
		}
	}
}
