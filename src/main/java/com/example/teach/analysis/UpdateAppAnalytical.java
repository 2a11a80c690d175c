/*
 * Fills a single updateInfo from SAX events. startElement records the current tag, and characters
 * maps the text under Vername, Verint, vertype, url, jieshao and size onto matching setters. Tag
 * matching is case-sensitive, so "verint" would be ignored. endElement clears the tag between
 * elements. getListData returns the filled object after parsing.
 */
package com.example.teach.analysis;

import com.example.teach.model.updateInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateAppAnalytical extends DefaultHandler {
	/**
	 * One object holds every field, so a second element with the same tag overwrites the earlier
	 * value.
	 */
	private updateInfo info = new updateInfo();
	private String tagName;
	
	public updateInfo getListData(){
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
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		System.out.println("````````startbegin````````");
		tagName = localName;
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		
		// Every end event clears tagName, so text between elements is not assigned to a field.
		tagName = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		System.out.println("````````重要````````");
		if(tagName == null){
			return;
		}
		if(tagName.equals("Vername")){
			info.setVername(new String(ch, start, length));
		}
		else if(tagName.equals("Verint")){
			// Integer.parseInt throws NumberFormatException on non-numeric Verint or size text.
			// That exception leaves this handler and ends the parse.
			info.setVerint(Integer.parseInt(new String(ch, start, length)));
			
		}
		else if(tagName.equals("vertype")){
			info.setVertype(new String(ch, start, length));
		}
		else if(tagName.equals("url")){
			info.setUrl(new String(ch, start, length));
		}
		else if(tagName.equals("jieshao")){
			info.setJieshao(new String(ch, start, length));
		}
		else if(tagName.equals("size")){
			info.setSize(Integer.parseInt(new String(ch, start, length)));
		}
	}
}
