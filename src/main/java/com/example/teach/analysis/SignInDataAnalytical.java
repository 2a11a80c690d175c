/*
 * SAX handler that fills one SignInInfo, which getListData returns, with a teacher's ID, role,
 * name, xn and xq and two class lists. Each bzrbj element becomes a ClassInfo in one list. Each bj
 * element becomes a ClassInfo, with a list of kc course names, in the other. Both lists are
 * attached to the SignInInfo when js closes. classInfo, curriculum and tagName carry state between
 * the callbacks, so each bzrbjid, name, bjid or kc must fall inside its own bzrbj or bj.
 */
package com.example.teach.analysis;

import com.example.teach.model.ClassInfo;
import com.example.teach.model.SignInInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SignInDataAnalytical extends DefaultHandler {
	private String tagName;
	/**
	 * Created up front, unlike the others, so teacher fields found outside any class element can
	 * be stored straight away.
	 */
	private SignInInfo info = new SignInInfo();
	private ClassInfo classInfo;
	private List<String> curriculum;
	private List<ClassInfo> principalList = new ArrayList<ClassInfo>();
	private List<ClassInfo> teachList = new ArrayList<ClassInfo>();

	public SignInInfo getListData() {
		return info;
	}

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		tagName = localName;

		if (localName.equals("bzrbj")) {
			classInfo = new ClassInfo();

		} else if (localName.equals("bj")) {
			classInfo = new ClassInfo();
			curriculum = new ArrayList<String>();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// An empty string rather than null, so the equals calls in characters do not throw on text
		// between elements; it matches no tag, so that text is ignored.
		tagName = "";
		// A bzrbj entry is complete once its bzrbjid closes; the bzrbj text gives the name and the
		// bzrbjid text gives the ID.
		if (localName.equals("bzrbjid")) {
			principalList.add(classInfo);
			classInfo = null;

		} else if (localName.equals("bj")) {
			// The bj entry takes its course list and both references are cleared; the next bj
			// start tag makes new ones.
			classInfo.setCurriculumList(curriculum);
			teachList.add(classInfo);
			curriculum = null;
			classInfo = null;
		} else if (localName.equals("js")) {
			// Both lists are attached to info only when js closes.
			info.setPrincipalList(principalList);
			info.setTeachList(teachList);
			tagName = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (tagName.equals("bzrbj")) {
			classInfo.setClassName(new String(ch, start, length));
		} else if (tagName.equals("bzrbjid")) {
			classInfo.setClassID(new String(ch, start, length));
		} else if (tagName.equals("name")) {
			classInfo.setClassName(new String(ch, start, length));
		} else if (tagName.equals("bjid")) {
			classInfo.setClassID(new String(ch, start, length));
		} else if (tagName.equals("kc")) {
			// Each kc adds one course name to the list for the open bj.
			curriculum.add(new String(ch, start, length));
		} else if (tagName.equals("jsid")) {
			info.setTeacherID(new String(ch, start, length));
		} else if (tagName.equals("Role")) {
			info.setRole(new String(ch, start, length));
		} else if (tagName.equals("xm")) {
			info.setTeacherName(new String(ch, start, length));
		} else if (tagName.equals("xn")) {
			info.setXn(new String(ch, start, length));
		} else if (tagName.equals("xq")) {
			info.setXq(new String(ch, start, length));
		} else if (tagName.equals("error")) {
			info.setXn(new String(ch, start, length));
		}

	}
}
