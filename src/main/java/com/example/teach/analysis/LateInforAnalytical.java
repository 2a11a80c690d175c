/*
 * Builds a list of AttendanceInfo records, one per li element. startElement creates a record
 * whenever none is pending. characters fills time, studentid, xm and xh into it, and the li end
 * tag appends the record and clears it. getData returns the list after parsing.
 */
package com.example.teach.analysis;

import com.example.teach.model.AttendanceInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LateInforAnalytical extends DefaultHandler
{

	//定义集合
	private List<AttendanceInfo> list = new ArrayList<AttendanceInfo>();
	
	private String tagName;
	/**
	 * Pending record; the record created at the root element's start is the one the first li
	 * fills.
	 */
	private AttendanceInfo info = null;
	
	
	public List<AttendanceInfo> getData()
	{
		return list;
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
		
		// Creating a record only when none is pending lets every element inside one li write to
		// the same record.
		if(info==null)
		{
			info = new AttendanceInfo();
		}
		
		
		
	}
	
	@Override
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException 
	{
		// An li end closes a record; two li elements give two records.
		if(localName.equals("li"))
		{
			list.add(info);
			tagName=null;
			info = null;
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
		 if(tagName.equals("time"))
		{
			info.setTime(new String(ch, start, length));
		}
		else if(tagName.equals("studentid"))
			{
					info.setStudentID(new String(ch, start, length));
			}
			else if(tagName.equals("xm"))
			{
					info.setName(new String(ch, start, length));
			}
		else if (tagName.equals("xh"))
		{
			info.setXh(new String(ch, start, length));
		}

	}
	
	
}
