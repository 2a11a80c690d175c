// Stand-in for the school server (the real one is not available): class album, school style, media messages.
// Class album (tables album, albumcomment): mk 80 publish, mk 81 feed, mk 82 delete, mk 83 comment.
// School style (tables schoolstyle, schoolstyleblock): mk 21 article list. Media files the rows name and no
// upload supplies are made here (a small image, or a few bytes for a video) and served over HTTP.
package teachserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


import org.dom4j.Element;

public class MediaModule implements Module {
	public String xml(String mk, Element req, Data d) {
		if ("80".equals(mk)) {
			return publish(req, d);
		}
		if ("81".equals(mk)) {
			return feed(req, d);
		}
		if ("82".equals(mk)) {
			return delete(req, d);
		}
		if ("83".equals(mk)) {
			return comment(req, d);
		}
		if ("21".equals(mk)) {
			return articles(d);
		}
		return null;
	}

	public List<HashMap<String, Object>> list(String id, HashMap<String, Object> req, Data d) {
		return null;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The classes a teacher sees: those he heads and those he teaches. */
	static Set<String> classes(Data d, String teacherId) {
		Set<String> s = new HashSet<String>();
		for (Map<String, String> c : d.where("class", "head", teacherId)) {
			s.add(c.get("id"));
		}
		for (Map<String, String> c : d.where("course", "teacher", teacherId)) {
			s.add(c.get("class"));
		}
		return s;
	}

	/** mk 80: publishtype "" text only, "0" photo, "1" video; url and URLtype name the uploaded file. */
	String publish(Element req, Data d) {
		String jsid = req.elementText("jsid");
		String cls = req.elementText("reciveroleid");
		if (d.find("teacher", "id", jsid) == null || !classes(d, jsid).contains(cls)) {
			return Server.result(1);
		}
		d.add("album", "id", d.newId("AL"), "class", cls, "jsid", jsid, "name", req.elementText("publishman"),
				"zh", req.elementText("zh"), "type", req.elementText("publishtype"), "cont", req.elementText("content"),
				"url", req.elementText("url"), "urltype", req.elementText("URLtype"), "time", now());
		return Server.result(0);
	}

	/**
	 * mk 81: the posts of the teacher's classes, each an li as ParentingInfoAnalytical reads it, with
	 * its comments as pl elements. Empty values go as empty elements (cont, URL and URLtype are left
	 * out), so a text post's Publishtype is empty.
	 */
	String feed(Element req, Data d) {
		Set<String> seen = classes(d, req.elementText("jsid"));
		Element js = Server.js();
		for (Map<String, String> a : d.rows("album")) {
			if (!seen.contains(a.get("class"))) {
				continue;
			}
			Element li = js.addElement("li");
			Server.add(li, "PublishID", a.get("id"));
			Server.add(li, "Publishtype", a.get("type"));
			Server.add(li, "Publishman", a.get("name"));
			Server.add(li, "PublishmanID", a.get("jsid"));
			Server.add(li, "Publishtime", a.get("time"));
			if (!empty(a.get("cont"))) {
				Server.add(li, "cont", a.get("cont"));
			}
			if (!empty(a.get("url"))) {
				Server.add(li, "URL", a.get("url"));
				Server.add(li, "URLtype", a.get("urltype"));
				serve(a.get("url") + "." + ("1".equals(a.get("type")) ? "mp4" : a.get("urltype")));
			}
			for (Map<String, String> c : d.where("albumcomment", "post", a.get("id"))) {
				Element pl = li.addElement("pl");
				Server.add(pl, "pinglunid", c.get("id"));
				Server.add(pl, "pinglunname", c.get("name"));
				Server.add(pl, "pinglunuserid", c.get("jsid"));
				Server.add(pl, "pingluntime", c.get("time"));
				Server.add(pl, "pingluncontent", c.get("cont"));
				Server.add(pl, "pinglunzh", c.get("zh"));
			}
		}
		return Server.xml(js);
	}

	/** mk 82: only the publisher deletes a post; its comments go with it. */
	String delete(Element req, Data d) {
		Map<String, String> a = d.find("album", "id", req.elementText("publishid"));
		if (a == null || !a.get("jsid").equals(req.elementText("jsid"))) {
			return Server.result(1);
		}
		d.remove("album", "id", a.get("id"));
		d.remove("albumcomment", "post", a.get("id"));
		return Server.result(0);
	}

	/** mk 83: a comment on a post of one of the teacher's classes. */
	String comment(Element req, Data d) {
		String jsid = req.elementText("jsid");
		Map<String, String> a = d.find("album", "id", req.elementText("publishid"));
		if (a == null || !classes(d, jsid).contains(a.get("class")) || empty(req.elementText("pingluncontent"))) {
			return Server.result(1);
		}
		d.add("albumcomment", "id", d.newId("AK"), "post", a.get("id"), "jsid", jsid,
				"name", req.elementText("pinglunname"), "zh", req.elementText("zh"),
				"cont", req.elementText("pingluncontent"), "time", now());
		return Server.result(0);
	}

	/**
	 * mk 21: the school-style articles as GrowthRingInfoAnalytical reads them: msid, bt, Author, jj
	 * (left out when none), time, then each block's Type and Content. An image goes by its name
	 * (the app fetches it under /imagedata/schoolImages/), a video by its full URL.
	 */
	String articles(Data d) {
		Element js = Server.js();
		for (Map<String, String> a : d.rows("schoolstyle")) {
			Element li = js.addElement("li");
			Server.add(li, "msid", a.get("id"));
			Server.add(li, "bt", a.get("bt"));
			Server.add(li, "Author", a.get("author"));
			if (!empty(a.get("jj"))) {
				Server.add(li, "jj", a.get("jj"));
			}
			Server.add(li, "time", a.get("time"));
			for (Map<String, String> b : d.where("schoolstyleblock", "article", a.get("id"))) {
				String content = b.get("content");
				if (!"text".equals(b.get("type"))) {
					serve(content);
					if (content.endsWith("mp4")) {
						content = Server.url(content);
					}
				}
				Server.add(li, "Type", b.get("type"));
				Server.add(li, "Content", content);
			}
		}
		return Server.xml(js);
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	/** Serves a file of that name unless one is there already: a small image, or a few bytes for a video. */
	static void serve(String name) {
		if (Server.file(name) != null) {
			return;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			if (ext.equals("jpg") || ext.equals("png")) {
				b.write(Server.image(ext.equals("png") ? "png" : "jpg", 0x4CAF50));
			} else {
				b.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
				b.write(new byte[12 * 1024]);
			}
			Server.putFile(name, b.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
