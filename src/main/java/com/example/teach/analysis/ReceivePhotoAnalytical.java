/*
 * SAX handler that fills one ReceivePhototInfo from the text of its child elements; getListData
 * returns it. An mk start tag creates the object. characters copies the text of sid, fid, sj, fxm,
 * sxm, photo, fileid and type into it, trimming fxm. Every end tag clears tagName, so text between
 * elements is ignored.
 */
package com.example.teach.analysis;

import com.example.teach.model.ReceivePhototInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReceivePhotoAnalytical extends DefaultHandler {
	private String tagName;
	private ReceivePhototInfo info;

	public ReceivePhototInfo getListData() {
		return info;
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

		// A later mk replaces the object, so only the last one is kept.
		if (tagName.equals("mk")) {
			info = new ReceivePhototInfo();

		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if ("FoodName".equals(tagName)) {
			info = null;
			tagName = null;
		}
		// Clearing on every close means text only reaches a field while that field's element is
		// the most recently opened one.
		tagName = null;

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		System.out.println("````````重要````````");
		// This also skips text before the first start tag and between elements.
		if (tagName == null) {
			return;
		}
		if (tagName.equals("sid")) {
			info.setSid(new String(ch, start, length));
		} else if (tagName.equals("fid")) {
			info.setFid(new String(ch, start, length));
		} else if (tagName.equals("sj")) {
			info.setSj(new String(ch, start, length));
		} else if (tagName.equals("fxm")) {
			// fxm is trimmed, so surrounding spaces and line breaks are dropped; for example " abc
			// \n" becomes "abc".
			String senderName = new String(ch, start, length);
			info.setFxm(senderName.trim());
		} else if (tagName.equals("sxm")) {
			info.setSxm(new String(ch, start, length));
		} else if (tagName.equals("photo")) {
			info.setPhoto(new String(ch, start, length));
		}else if(tagName.equals("fileid")){
			info.setFileid(new String(ch, start, length));
		}else if(tagName.equals("type")){
			info.setType(new String(ch, start, length));
		}
	}
}
