/*
 * Turns a banner XML stream into a list of Banner objects and also sets the shared static
 * Xxzx.schoolName. startElement records the current local name and creates a Banner if none is
 * pending. characters routes text by that name into the image or link field, and an end tag named
 * url1 to url5 appends the pending banner and starts afresh. Callers read getList once parsing
 * ends.
 */
package com.example.teach.analysis;

import com.example.teach.Xxzx;
import com.example.teach.model.Banner;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 功能描述：表示轮播图部分这部分功能
 */
public class BannerAnalytical extends DefaultHandler
{

	//定义集合
	private List<Banner> list = new ArrayList<Banner>();
	
	/**
	 * Name of the currently open element, or null once an end tag is seen; characters uses it to
	 * decide which field the text goes to.
	 */
	private String tagName;
	/**
	 * Banner being filled; it is handed to the list when a urlN element closes, so a jpgN goes
	 * into the same banner only if it comes before that urlN.
	 */
	private Banner banner = null;
	
	
	/**
	 * Returns the field itself, which is complete only after the parser has finished.
	 */
	public List<Banner> getList()
	{
		return list;
	}

	@Override
	public void startDocument() throws SAXException 
	{
		System.out.println("````````begin````````");
	}

	@Override
	public void endDocument() throws SAXException 
	{
		System.out.println("````````end````````");
	}
	
	@Override
	public void startElement(String namespaceURI,String localName,String qName,Attributes attr) throws SAXException
	{
		System.out.println("````````startbegin````````");
		tagName = localName;
		// A Banner is created only when none is pending, so every element between two url ends,
		// the root included, writes into one Banner.
		if(banner==null)
		{
			banner = new Banner();
		}
		
		
	}
	
	@Override
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException 
	{
		// A urlN end tag closes one record; for example jpg1, url1, jpg2, url2 yields two banners.
		if(localName.equals("url1")||localName.equals("url2")||localName.equals("url3")||localName.equals("url4")||localName.equals("url5"))
		{
			list.add(banner);
			tagName=null;
			banner = null;
		}
		// Clearing tagName after each end tag makes characters skip the text that follows it.
		tagName=null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		System.out.println("````````重要````````");
		if(tagName==null)
		{
			return;
		}
		// Each call overwrites the field with its own chunk, so the value is the last chunk the
		// parser delivered for the element.
		if(tagName.equals("jpg1")||tagName.equals("jpg2")||tagName.equals("jpg3")||tagName.equals("jpg4")||tagName.equals("jpg5"))
		{
			banner.setJgp(new String(ch, start, length));
		}else if(tagName.equals("url1")||tagName.equals("url2")||tagName.equals("url3")||tagName.equals("url4")||tagName.equals("url5"))
		{
			banner.setUrl(new String(ch, start, length));
		}else if(tagName.equals("Schoolname")){
			// Schoolname text goes to a static field, not to the banner, so every reader of
			// Xxzx.schoolName sees the value.
			Xxzx.schoolName=new String(ch, start, length);
		}
	}
}
