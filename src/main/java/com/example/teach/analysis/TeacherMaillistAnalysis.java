/*
 * Collects mail-list entries from SAX events. startElement records the current tag and opens a new
 * MailListInfo at each xm. characters fills name, phone and userid from the text under xm, sjhm
 * and userid. endElement appends the entry when a userid closes. Callers read the result through
 * getListData after the parse.
 */
package com.example.teach.analysis;

import com.example.teach.model.MailListInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TeacherMaillistAnalysis extends DefaultHandler {

	private List<MailListInfo> list = new ArrayList<MailListInfo>();
	private MailListInfo info;
	private String tagName;
	
	public List<MailListInfo> getListData(){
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
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		System.out.println("````````startbegin````````");
		tagName = localName;
		
		if(tagName.equals("xm")){
			info = new MailListInfo();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		
		// tagName is still userid only if no other element started after it, so the entry is
		// appended at userid's own end tag. Every end event then clears tagName.
		if("userid".equals(tagName)){
			list.add(info);
			info = null;
		}
		tagName = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		System.out.println("````````重要````````");
		if("xm".equals(tagName)){
			info.setName(new String(ch, start, length));
		}
		else if("sjhm".equals(tagName)){
			try{
				info.setPhone(Long.parseLong(new String(ch, start, length)));
			}
			catch (Exception e){
				e.printStackTrace();
				info.setPhone(0L);
			}
		}
		else if("userid".equals(tagName)){
			info.setUserid(new String(ch, start, length));
		}
	}

}
