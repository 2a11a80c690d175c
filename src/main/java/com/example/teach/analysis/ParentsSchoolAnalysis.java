/*
 * SAX handler that collects ParentsSchoolInfo records into a list returned by getListData. A
 * record starts when an xsxm or MessageId element opens. characters copies the text of url, xsxm,
 * MessageId, Title and Description into it. The record is added when any element closes while the
 * last opened element was url or Description.
 */
package com.example.teach.analysis;

import com.example.teach.model.ParentsSchoolInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParentsSchoolAnalysis extends DefaultHandler {
	private String tagName;
	private ParentsSchoolInfo info;
	private List<ParentsSchoolInfo> list = new ArrayList<ParentsSchoolInfo>();

	public List<ParentsSchoolInfo> getListData() {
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
		tagName = localName;

		// Either tag replaces info with a new empty record and drops any record not yet added.
		if (tagName.equals("xsxm") || tagName.equals("MessageId")) {
			info = new ParentsSchoolInfo();
			
		} 
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)throws SAXException {
		// The test is on the last opened element, not on localName. Clearing tagName afterwards
		// keeps the following close tag from adding the same record again: in <url>x</url></item>,
		// only the url close adds it.
		if ("url".equals(tagName) || "Description".equals(tagName)) {
			list.add(info);
			info = null;
			tagName = null;
		} 
	}

	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		System.out.println("````````重要````````");
        // tagName is null only after a record has been added, so text before the next start tag is
        // ignored.
        if (tagName == null) {
        	return;
        }
        if (tagName.equals("url")) {
        	info.setContentUrl(new String(ch, start, length));
		} else if (tagName.equals("xsxm")) {
			info.setStudentName(new String(ch,start,length));
		} else if (tagName.equals("MessageId")) {
			info.setMsgid(new String(ch,start,length));
		} else if (tagName.equals("Title")) {
			info.setTitle(new String(ch,start,length));
		} else if (tagName.equals("Description")) {
			info.setDicrption(new String(ch,start,length));
		}
	}
}
