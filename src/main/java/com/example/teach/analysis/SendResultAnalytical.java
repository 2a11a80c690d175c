/*
 * SAX handler that reads the integer in a result element, which getResult returns. If no result
 * text is seen, the value stays 1000.
 */
package com.example.teach.analysis;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SendResultAnalytical extends DefaultHandler {
	private String tagName;
	/**
	 * 1000 is the value reported when the document has no result text.
	 */
	private int result = 1000;

	public int getResult() {
		return result;
	}

	@Override
	public void startDocument() throws SAXException {
		System.out.println("````````begin````````");
	}

	@Override
	public void endDocument() throws SAXException {
		System.out.println("````````end````````");
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		System.out.println("````````startbegin````````");
		tagName = localName;

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		 // Clearing after result closes keeps the whitespace that follows it from reaching
		 // Integer.parseInt.
		 if ("result".equals(tagName)) {
			 tagName=null;
			}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		System.out.println("````````重要````````");
      if ("result".equals(tagName)) {
		// Text that Integer.parseInt rejects, such as " 0" with its leading space, throws a
		// NumberFormatException out of the parse.
		result=Integer.parseInt(new String(ch, start, length));
		
	}
	}
}
