/*
 * Builds a list of OneWeekActivityInfo entries from sksj and kcmc elements. An sksj start creates
 * an entry, and the sksj text is stored in it. kcmc text is buffered across characters calls. The
 * kcmc end tag stores that text with spaces removed, appends the entry and empties the buffer.
 * getListData returns the list after parsing.
 */
package com.example.teach.analysis;

import com.example.teach.model.OneWeekActivityInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OneWeekActivityAnalysis extends DefaultHandler
{

	private String tagName;

	/**
	 * Gathers kcmc text when the parser splits it; emptied after each kcmc end so that entries do
	 * not mix.
	 */
	private StringBuilder kcmcText = new StringBuilder();

	private OneWeekActivityInfo info;

	private List<OneWeekActivityInfo> list = new ArrayList<OneWeekActivityInfo>();

	public List<OneWeekActivityInfo> getListData()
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
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException
	{
		System.out.println("````````startbegin````````");
		tagName = localName;

		// sksj must come before kcmc, because the kcmc end tag writes into this entry.
		if (tagName.equals("sksj"))
		{
			info = new OneWeekActivityInfo();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{
		if (localName.equals("kcmc"))
		{
			// replace removes ordinary spaces only, so " Math 1 " becomes "Math1", while tabs and
			// line breaks stay.
			info.setKcmc(kcmcText.toString().replace(" ",""));
			kcmcText.setLength(0);
			list.add(info);
			info = null;
			tagName = null;
		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		System.out.println("````````重要````````");
		// The constant comes first in the equals call, so a null tagName after a kcmc end matches
		// nothing instead of throwing.
		if ("sksj".equals(tagName))
		{
			info.setSksj(new String(ch, start, length));
		} else if ("kcmc".equals(tagName))
		{
			kcmcText.append(ch, start, length);
		}
	}
}
