/*
 * SAX handler that builds a list of MailListInfo contacts, which getListData returns. An xm start
 * tag starts a contact, and the xm text becomes its name. The sjhm text is parsed as the phone
 * number. The contact is added when userid closes.
 */
package com.example.teach.analysis;

import com.example.teach.model.MailListInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StudentMaillistAnalysis extends DefaultHandler {
	private String tagName;
	private MailListInfo info;
	private List<MailListInfo> list = new ArrayList<MailListInfo>();

	public List<MailListInfo> getListData() {
		return list;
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

		// xm must lead each contact, since it alone creates the object.
		if (tagName.equals("xm")) {
			info = new MailListInfo();

		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if ("userid".equals(tagName)) {
			list.add(info);
			info = null;
		}
		// Cleared on every close, so the userid test above matches only userid's own end tag and
		// text between tags is dropped.
		tagName = null;

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		System.out.println("````````重要````````");
		if ("xm".equals(tagName)) {
			info.setName(new String(ch, start, length));
		} else if ("sjhm".equals(tagName)) {
			try {
				// Parsed as a long. Text that Long.parseLong rejects, such as "138-0000", is
				// stored as 0 after the stack trace is printed.
				info.setPhone(Long.parseLong(new String(ch, start, length)));
			} catch (Exception e) {
				e.printStackTrace();
				info.setPhone(0L);
			}
		} else if ("userid".equals(tagName)) {
			info.setUserid(new String(ch, start, length));
		}
	}
}
