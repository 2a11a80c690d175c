/*
 * Builds a list of ClassInfo records from repeated bzrbj and bzrbjid elements. A bzrbj start
 * creates a record, and its text becomes the class name. bzrbjid text becomes the class id, and
 * the bzrbjid end tag appends the record. getListData returns the list after parsing.
 */
package com.example.teach.analysis;

import com.example.teach.model.ClassInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * 功能描述：教职工的主任节点数据解析
 */ 
public class GetPrincipalDataAnalytical extends DefaultHandler
{
	/**
	 * Name of the last opened element. It is null once any element closes.
	 */
	private String tagName;
	
	/**
	 * Record under construction; null between a bzrbjid end and the next bzrbj start.
	 */
	private ClassInfo classInfo;
	
	private List<ClassInfo> principalList = new ArrayList<ClassInfo>();

	public List<ClassInfo> getListData()
	{
		return principalList;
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
		
		if(localName.equals("bzrbj"))
		{
			classInfo = new ClassInfo();
		}
		
	}
	
	@Override
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException 
	{
		// bzrbjid closes a record, so each bzrbj must come before its bzrbjid; bzrbj A followed by
		// bzrbjid 1 gives one ClassInfo with name A and id 1.
		if(localName.equals("bzrbjid"))
		{
			principalList.add(classInfo);
			classInfo=null;
			tagName=null;
		}
		tagName=null;

	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		
		// The constant comes first in the equals call, so a null tagName after an end tag matches
		// nothing instead of throwing.
		if("bzrbj".equals(tagName))
		{
			classInfo.setClassName(new String(ch, start, length));
		}
		else if("bzrbjid".equals(tagName))
		{
			classInfo.setClassID(new String(ch, start, length));
		}
	}
}
