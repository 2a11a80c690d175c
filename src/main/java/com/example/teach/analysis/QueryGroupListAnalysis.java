/*
 * SAX handler that builds a list of GroupListInfo entries, one for each St_GroupId start tag. Each
 * entry is filled from the text of St_GroupId and St_GroupName and is added when St_GroupName
 * closes; getListData returns the list after parsing.
 */
package com.example.teach.analysis;

import com.example.teach.model.GroupListInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class QueryGroupListAnalysis extends DefaultHandler {
	private String tagName;
	private GroupListInfo info;
	private List<GroupListInfo> list = new ArrayList<GroupListInfo>();

	public List<GroupListInfo> getListData() {
		return list;
	}

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String namespaceURI, String localName,String qName, Attributes attr) throws SAXException {
		System.out.println("````````startbegin````````");
		tagName = localName;

		// St_GroupId must come before St_GroupName, since only it creates the entry that
		// characters writes into.
		if (tagName.equals("St_GroupId")) {
			info = new GroupListInfo();
			
		} 
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)throws SAXException {
		if (localName.equals("St_GroupName")) {
			// Text between the two tags lands in the same entry; anything after St_GroupName
			// closes is ignored.
			list.add(info);
			info = null;
			tagName = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		System.out.println("````````重要````````");
        // The constant-first equals calls accept a null tagName, which is the state right after
        // each entry is added.
        if ("St_GroupId".equals(tagName)) {
			info.setGroupID(new String(ch,start,length));
		} else if ("St_GroupName".equals(tagName)) {
			info.setGroupName(new String(ch,start,length));
		}  
		
	}
}
