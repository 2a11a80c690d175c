/*
 * Collects a group-creation reply into a map. Text in cg is parsed as an integer under the key
 * return, and text in GroupId is stored as a string under the key ID. Callers read getResult after
 * parsing, and a key is absent when its element did not appear.
 */
package com.example.teach.analysis;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * 功能描述：表示建立群组的结果
 */ 
public class EstablishGroupResultAnalytical extends DefaultHandler 
{
	private String tagName;
	
	/**
	 * Holds an Integer under return and a String under ID.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>();

	public HashMap<String, Object> getResult()
	{
		return map;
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
		
		
		
	}
	
	@Override
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException 
	{
		// tagName is cleared only after cg or GroupId; other tags can stay current because
		// characters acts on these two names alone.
		if("cg".equals(tagName) || "GroupId".equals(tagName))
		{
			tagName=null;
		}
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		System.out.println("````````重要````````");
		if("cg".equals(tagName))
		{
			// Integer.parseInt throws NumberFormatException on non-numeric or space-padded text
			// such as " 1", and the exception leaves the handler.
			map.put("return", Integer.parseInt(new String(ch, start, length)));
		}else if("GroupId".equals(tagName))
		{
			map.put("ID", new String(ch, start, length));
		}
	}
}
