/*
 * SAX handler that builds a list of TaskInfo entries, which getData returns. Any start tag creates
 * an entry if none is open. characters fills the entry from the text of fbdbj, zybt, zynr, fbsj,
 * zyid and type. Closing fbsj adds the entry to the list and clears it, so the next start tag
 * begins a new entry.
 */
package com.example.teach.analysis;

import com.example.teach.model.TaskInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TaskInforAnalytical extends DefaultHandler {
	private String tagName;
	private TaskInfo info = null;
	private List<TaskInfo> list = new ArrayList<TaskInfo>();

	public List<TaskInfo> getData() {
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
         // Because any tag can create the entry, the element wrapping each task needs no fixed
         // name. The root start tag creates the first entry, and the first task's fields then fill
         // it.
         if(info==null){
        	 info = new TaskInfo();
         }
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Cleared before the check, so text after any close tag is ignored by characters.
		tagName = null;
		// fbsj marks the end of a task, so fields that come after it go to the next entry.
		if (localName.equals("fbsj")) {
			list.add(info);
			tagName = null;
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
		if (tagName.equals("fbdbj")) {
			info.setFbdbj(new String(ch, start, length));
		} else if (tagName.equals("zybt")) {
			info.setZybt(new String(ch, start, length));
		} else if (tagName.equals("zynr")) {
			info.setZynr(new String(ch, start, length));
		} else if (tagName.equals("fbsj")) {
			info.setFbsj(new String(ch, start, length));
		} else if (tagName.equals("zyid")) {
			info.setZyid(new String(ch, start, length));
		}else if(tagName.equals("type")){
			info.setType(new String(ch, start, length));
		}
	}
}
