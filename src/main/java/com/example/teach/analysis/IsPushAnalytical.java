/*
 * Extracts one integer from the mk element and exposes it through getMk; the value stays 0 if no
 * mk element is seen.
 */
package com.example.teach.analysis;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IsPushAnalytical extends DefaultHandler  
{

	
	
	private String tagName;
	private int mk;
	
	public int getMk()
	{
		return mk;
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
		// Only mk clears tagName, and characters ignores every other tag, so text outside mk is
		// never parsed.
		if("mk".equals(tagName))
		{
			tagName=null;
		}
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		System.out.println("````````重要````````");
		if("mk".equals(tagName))
		{
			// parseInt rejects surrounding whitespace, so the mk text must be bare digits: "1"
			// works, " 1" throws.
			mk = Integer.parseInt(new String(ch, start, length));
		}
	}
	
	
}
