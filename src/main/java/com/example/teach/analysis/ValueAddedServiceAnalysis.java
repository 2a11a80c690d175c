/*
 * Builds a list of ValueAddedServiceInfo records from SAX events. startElement tracks the current
 * tag and opens a record at MessageId or at an li when none is pending. characters copies the text
 * under Title, Author, sortcode, subtype and subcontent into the open record. endElement appends
 * the record when an li closes. The list is read through getListData after parsing.
 */
package com.example.teach.analysis;

import com.example.teach.model.ValueAddedServiceInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ValueAddedServiceAnalysis extends DefaultHandler {
	private List<ValueAddedServiceInfo> list = new ArrayList<ValueAddedServiceInfo>();
	private ValueAddedServiceInfo info;
	private String tagName;
	
	public List<ValueAddedServiceInfo> getListData(){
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
		// "MessageId" starts the first record (title and author, then its li); each later "li"
		// starts a new one.
		if(tagName.equals("MessageId")||tagName.equals("li")&&info==null){
			// && binds tighter than ||, so a MessageId always creates a fresh record while an li
			// creates one only when info is null. For example, with MessageId, Title, li the title
			// and the li fields land in one object.
			info = new ValueAddedServiceInfo();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		
		// Appends at the end of each "li", then clears it to wait for the next record.
		if(localName.equals("li")){		
			list.add(info);
			info = null;
			tagName = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		System.out.println("````````重要````````");
		// Text before the first start tag, or after an li has closed and before the next start
		// tag, has no tag and is skipped.
		if(tagName == null){
			return;
		}
		if(tagName.equals("Title")){
			info.setTitle(new String(ch, start, length));
		}
		else if(tagName.equals("Author")){
			info.setAuthor(new String(ch, start, length));
		}
		else if(tagName.equals("sortcode")){
			info.setSortcode(new String(ch, start, length));
		}
		else if(tagName.equals("subtype")){
			info.setSubtype(new String(ch, start, length));
		}
		else if(tagName.equals("subcontent")){
			info.setSubcontent(new String(ch, start, length));
		}
	}

}
