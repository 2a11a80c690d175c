/*
 * SAX handler that reads recipe entries into a list of FoodInfo, which getListData returns. A jpg
 * start tag begins an entry, and the jpg text becomes its URL. The text of FoodName, Jieshao and
 * FoodTime fills the rest. The entry is added when an element closes while FoodName was the last
 * opened element.
 */
package com.example.teach.analysis;

import com.example.teach.model.FoodInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RecipesAnalytical extends DefaultHandler {
	private String tagName;
	private FoodInfo info;
	private List<FoodInfo> list = new ArrayList<FoodInfo>();

	public List<FoodInfo> getListData() {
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

		// jpg must come first in each entry, since it is the only tag that creates the FoodInfo
		// that the other fields write into.
		if (tagName.equals("jpg")) {
			info = new FoodInfo();

		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Because FoodName triggers the add, Jieshao and FoodTime must come before FoodName to
		// land in the entry.
		if ("FoodName".equals(tagName)) {
			list.add(info);
			info = null;
		}
		// Clearing on every close makes the FoodName test above true only for the FoodName end tag
		// itself, and stops whitespace between tags from overwriting fields.
		tagName = null;

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		System.out.println("````````重要````````");
		if (tagName == null) {
			return;
		}
		if (tagName.equals("jpg")) {
			info.setUrl(new String(ch, start, length));
		} else if (tagName.equals("FoodName")) {
			info.setFoodName(new String(ch, start, length));
		} else if (tagName.equals("Jieshao")) {
			info.setJieShao(new String(ch, start, length));
		} else if (tagName.equals("FoodTime")) {
			String foodTime = new String(ch, start, length);
			// FoodTime is trimmed, so "  12:00 \n" is stored as "12:00".
			info.setFoodTime(foodTime.trim());
		}
	}
}
