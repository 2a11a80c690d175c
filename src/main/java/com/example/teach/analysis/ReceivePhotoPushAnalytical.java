/*
 * SAX handler that builds a list of ResourcesInfo entries, which getData returns. A photo start
 * tag opens an entry, and the text of id, name, mid, im, type and photo1 fills it. The entry is
 * added when photo1 closes. Each end tag clears tagName, so text between elements is skipped.
 */
package com.example.teach.analysis;

import com.example.teach.model.ResourcesInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReceivePhotoPushAnalytical extends DefaultHandler {
	private String tagName;
	private ResourcesInfo info;
	private List<ResourcesInfo> list = new ArrayList<ResourcesInfo>();

	public List<ResourcesInfo> getData() {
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

		if (localName.equals("photo")) {
			info = new ResourcesInfo();
			// photo1 starts empty rather than null so characters can append chunks to it;
			// otherwise string concatenation would put "null" in front of the first chunk.
			info.setPhoto1("");
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		tagName = null;
		// Closing photo1 completes the entry, so the fields meant for it must come before photo1.
		if (localName.equals("photo1")) {
			list.add(info);
			info = null;
		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		System.out.println("````````重要````````");
		if (tagName == null) {
			return;
		}
		if (tagName.equals("id")) {
			info.setId(new String(ch, start, length));
		} else if (tagName.equals("name")) {
			info.setName(new String(ch, start, length));
		} else if (tagName.equals("mid")) {
			info.setMid(new String(ch, start, length));
		} else if (tagName.equals("im")) {
			// im is parsed with Integer.parseInt. Text it rejects throws a NumberFormatException
			// that propagates out of the parse call.
			info.setIm(Integer.parseInt(new String(ch, start, length)));
		} else if (tagName.equals("type")) {
			info.setType(new String(ch, start, length));
		} else if (tagName.equals("photo1")) {
			// photo1 text may arrive in several characters calls, which are joined; chunks "ab"
			// and "cd" give "abcd".
			info.setPhoto1(info.getPhoto1() + new String(ch, start, length));
		}

	}
}
