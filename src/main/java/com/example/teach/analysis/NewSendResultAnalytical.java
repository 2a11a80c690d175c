/*
 * Reads one integer result code from a cg, result or Result element and returns it from getResult.
 */
package com.example.teach.analysis;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * 功能描述：表示发送的处理结果
 */ 
public class NewSendResultAnalytical extends DefaultHandler {

	private String tagName;
	
	/**
	 * This default is returned when no cg, result or Result element appears.
	 */
	private int result=1000;

	public int getResult()
	{
		return result;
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
		if(localName.equals("cg")||localName.equals("result")||localName.equals("Result"))
		{
			tagName=null;
		}
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		System.out.println("````````重要````````");
		// With several of these elements the last one wins; parseInt throws on non-numeric text.
		if("cg".equals(tagName)||"result".equals(tagName)||"Result".equals(tagName))
		{
			result = Integer.parseInt(new String(ch, start, length));
		}
	}
}
