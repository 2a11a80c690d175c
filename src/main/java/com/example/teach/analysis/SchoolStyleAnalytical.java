/*
 * SAX handler that keeps the text of a url element, which getURL returns; the value stays null if
 * no url element had text.
 */
package com.example.teach.analysis;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SchoolStyleAnalytical extends DefaultHandler {
	private String tagName;
	private String url;

	public String getURL() {
		return url;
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
		// Clearing when url closes stops text after the close tag, such as a line break, from
		// replacing the value. With <url>x</url>\n</root>, url stays "x".
		if ("url".equals(tagName)) {
			tagName = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		System.out.println("````````重要````````");
		if ("url".equals(tagName)) {
			// Later url text replaces earlier text.
			url = new String(ch, start, length);
		}
	}
}
