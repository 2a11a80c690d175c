/*
 * SAX handler that reads chat messages into ChatMessage objects, which getData returns as a list.
 * A message starts at a jsid start tag, and characters fills its fields from the text of the last
 * opened element. The message is added when an element closes while the last opened element was
 * sxm. The current message and tagName are shared between the callbacks, so jsid must come before
 * the other fields of each message.
 */
package com.example.teach.analysis;

import com.example.teach.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReceiveInfoPushAnalytical extends DefaultHandler {
	private String tagName;
	private ChatMessage info;
	private List<ChatMessage> list = new ArrayList<ChatMessage>();

	public List<ChatMessage> getData() {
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

		// Only jsid creates a message; an xsid value is written into the message that is already
		// open.
		if (localName.equals("jsid")) {
			info = new ChatMessage();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Checks the last opened element rather than localName. It then clears tagName so the
		// enclosing close tag does not add the message twice.
		if ("sxm".equals(tagName)) {
			list.add(info);
			tagName=null;
			info=null;

		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		System.out.println("````````重要````````");
		if (tagName == null) {
			return;
		}
		// Both xsid and jsid feed the student ID, so whichever comes later wins.
		if (tagName.equals("xsid") || tagName.equals("jsid")) {
			info.setStudentID(new String(ch, start, length));
		} else if (tagName.equals("ms")) {
			// Text in several chunks (an entity, a line break) is joined.
			info.setMsg(info.getMsg() == null ? new String(ch, start, length) : info.getMsg() + new String(ch, start, length));
		} else if (tagName.equals("fid")) {
			info.setSendID(new String(ch, start, length));
		} else if (tagName.equals("sj")) {
			info.setDate(new String(ch, start, length));
		} else if (tagName.equals("fxm")) {
			info.setSendName(new String(ch, start, length));
		} else if (tagName.equals("sxm")) {
			info.setReveiceName(new String(ch, start, length));
		}
	}
}
