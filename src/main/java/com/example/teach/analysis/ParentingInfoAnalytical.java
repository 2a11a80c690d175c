/*
 * SAX handler that turns a stream of li records, each holding pl comment entries, into a list of
 * ParentingInfo objects that getData returns after parsing. startElement opens a new record or
 * comment, characters routes text by the name of the last opened element, and endElement files
 * each finished comment into the pending comment list and each finished record into the result
 * list. The current record, the current comment and the pending comment list are shared by the
 * three callbacks. A pl must therefore sit inside an li, and each field element must come after
 * its container opens.
 */
package com.example.teach.analysis;

import com.example.teach.model.CommentInfo;
import com.example.teach.model.ParentingInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParentingInfoAnalytical extends DefaultHandler {
	private String tagName;
	private ParentingInfo info;
	private List<ParentingInfo> list = new ArrayList<ParentingInfo>();
	private CommentInfo commentInfo;
	private List<CommentInfo> commentList = new ArrayList<CommentInfo>();

	/**
	 * Returns the same list object the handler appends to, so read it once parsing has finished.
	 */
	public List<ParentingInfo> getData() {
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
	public void startElement(String namespaceURI, String localName,String qName, Attributes attr) throws SAXException {
		System.out.println("````````startbegin````````");
		// Holds the element whose text is being read; it is cleared when any element closes,
		// so text between elements is not routed to a field.
		tagName = localName;
		// An li starts a fresh record and a pl starts a fresh comment; any other element only
		// changes tagName.
		if (localName.equals("li")) {
			info = new ParentingInfo();
		} else if (localName.equals("pl")) {
			commentInfo = new CommentInfo();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		tagName = null;
		if (localName.equals("li")) {
			// Hands over the comments gathered since the previous li closed; a new list is created
			// below for the next record.
			info.setCommentList(commentList);
			list.add(info);
			tagName = null;
			info = null;
			commentInfo=null;
			commentList=new ArrayList<CommentInfo>();
		} else if (localName.equals("pl")) {
			// A closed pl adds its comment to the pending list, which only reaches a record when
			// the enclosing li closes.
			commentList.add(commentInfo);
			commentInfo=null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text outside an open field, such as whitespace after a close tag, is dropped here.
		if (tagName == null) return;
		if (tagName.equals("PublishID")) {
			info.setPublishID(new String(ch, start, length));
		} else if (tagName.equals("Publishtype")) {
			// Publishtype is stored as an int. Empty text, or text that Integer.parseInt rejects,
			// falls back to 1000; for example "7" gives 7 and "x7" gives 1000.
			String type = new String(ch, start, length);
			if (type != null && !type.equals("")) {
				try {
					info.setPublishtype(Integer.parseInt(type));
				} catch (Exception e) {
					info.setPublishtype(1000);
					e.printStackTrace();
				}
			} else {
				info.setPublishtype(1000);
			}
		} else if (tagName.equals("Publishman")) {
			info.setPublishman(new String(ch, start, length));
		} else if (tagName.equals("PublishmanID")) {
			info.setPublishmanID(new String(ch, start, length));
		} else if (tagName.equals("Publishtime")) {
			info.setPublishtime(new String(ch, start, length));
		} else if (tagName.equals("cont")) {
			info.setContent(new String(ch, start, length));
		} else if (tagName.equals("URL")) {
			info.setUrl(new String(ch, start, length));
		} else if (tagName.equals("URLtype")) {
			info.setURLtype(new String(ch, start, length));
		} else if (tagName.equals("pinglunid")) {
			// Comment fields go to the comment opened by the last pl, so that pl must still be
			// open, since commentInfo is null between comments.
			commentInfo.setPinglunid(new String(ch, start, length));
		} else if (tagName.equals("pinglunname")) {
			commentInfo.setPinglunname(new String(ch, start, length));
		} else if (tagName.equals("pinglunuserid")) {
			commentInfo.setPinglunuserid(new String(ch, start, length));
		} else if (tagName.equals("pingluntime")) {
			commentInfo.setPingluntime(new String(ch, start, length));
		} else if (tagName.equals("pingluncontent")) {
			commentInfo.setPingluncontent(new String(ch, start, length));
		} else if (tagName.equals("pinglunzh")) {
			commentInfo.setPinglunzh(new String(ch, start, length));
		}
	}
}
