// Stand-in for the school server (the real one is not available): address books, one-to-one chat, value-added, parents-school.
package teachserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.dom4j.Element;

public class ChatModule implements Module {
	/** Teachers per address-book page; the app asks for the next page while a page has more than 200. */
	static final int PAGE = 250;

	public String xml(String mk, Element req, Data d) {
		if ("17".equals(mk)) {
			return teachers(req, d);
		}
		if ("41".equals(mk)) {
			return text(req, d);
		}
		if ("60".equals(mk)) {
			return file(req, d);
		}
		if ("27".equals(mk)) {
			return article(req, d);
		}
		if ("26".equals(mk)) {
			return topic(req, d);
		}
		return null;
	}

	public List<HashMap<String, Object>> list(String id, HashMap<String, Object> req, Data d) {
		if ("17".equals(id)) {
			return parents(req, d);
		}
		return null;
	}

	/**
	 * Teacher address book, page gx: every teacher but the asker, as TeacherMaillistAnalysis reads
	 * them (xm opens a contact, sjhm, userid closes it).
	 */
	String teachers(Element req, Data d) {
		int page = Integer.parseInt(req.elementTextTrim("gx"));
		List<Map<String, String>> all = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : d.rows("teacher")) {
			if (!t.get("id").equals(req.elementTextTrim("jsid"))) {
				all.add(t);
			}
		}
		Element js = Server.js();
		for (int i = page * PAGE; i < Math.min(all.size(), (page + 1) * PAGE); i++) {
			Server.add(js, "xm", all.get(i).get("name"));
			Server.add(js, "sjhm", all.get(i).get("phone"));
			Server.add(js, "userid", all.get(i).get("id"));
		}
		return Server.xml(js);
	}

	/** Parent address book of the class named bj: parallel lists xm (parent and pupil), dh, userid. */
	List<HashMap<String, Object>> parents(HashMap<String, Object> req, Data d) {
		ArrayList<String> xm = new ArrayList<String>(), dh = new ArrayList<String>(), userid = new ArrayList<String>();
		Map<String, String> c = d.find("class", "name", String.valueOf(req.get("bj")));
		for (Map<String, String> p : c == null ? new ArrayList<Map<String, String>>() : d.where("pupil", "class", c.get("id"))) {
			xm.add(p.get("parent") + "（" + p.get("name") + "家长）");
			dh.add(p.get("phone"));
			userid.add(p.get("parentid"));
		}
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("xm", xm);
		m.put("dh", dh);
		m.put("userid", userid);
		List<HashMap<String, Object>> out = new ArrayList<HashMap<String, Object>>();
		out.add(m);
		return out;
	}

	/** Whether the id is a teacher's or a parent's the server knows. */
	static boolean known(Data d, String id) {
		return d.find("teacher", "id", id) != null || d.find("pupil", "parentid", id) != null;
	}

	/** 0 when the recipient's push channel is up, 1 when the message waits for them. */
	static int delivered(String toId) {
		return PushHub.lastHeartbeat(toId) != null ? 0 : 1;
	}

	/** Chat text: stored and pushed; an unknown recipient gets a reply without a result. */
	String text(Element req, Data d) {
		String from = req.elementTextTrim("jsid"), to = req.elementTextTrim("toid");
		if (!known(d, to)) {
			return Server.xml(Server.js());
		}
		String time = req.elementTextTrim("bs");
		d.add("chat", "from", from, "to", to, "text", req.elementText("ms"), "time", time);
		Pushes.text(d, from, to, req.elementText("ms"), time);
		return Server.result(delivered(to));
	}

	/** Photo (im 0), video (1) or voice (2) already uploaded on 3050 as fileid.type: stored and pushed. */
	String file(Element req, Data d) {
		String from = req.elementTextTrim("id"), to = req.elementTextTrim("toid");
		if (!known(d, to)) {
			return Server.xml(Server.js());
		}
		String time = req.elementTextTrim("bs"), fileid = req.elementTextTrim("fileid"), type = req.elementTextTrim("type");
		d.add("chatfile", "from", from, "to", to, "im", req.elementTextTrim("im"), "fileid", fileid, "type", type, "time", time);
		Pushes.file(d, from, to, fileid, type, time);
		return Server.result(delivered(to));
	}

	/**
	 * The article by MessageId, as ValueAddedServiceAnalysis reads it: MessageId, Title, Author,
	 * then one li per item (sortcode, subtype, subcontent). Image items point at a served file.
	 */
	String article(Element req, Data d) {
		Map<String, String> a = d.find("article", "id", req.elementTextTrim("MessageId"));
		Element js = Server.js();
		if (a != null) {
			Server.add(js, "MessageId", a.get("id"));
			Server.add(js, "Title", a.get("title"));
			Server.add(js, "Author", a.get("author"));
			for (Map<String, String> item : d.where("article_item", "article", a.get("id"))) {
				Element li = js.addElement("li");
				Server.add(li, "sortcode", item.get("sort"));
				Server.add(li, "subtype", item.get("type"));
				if ("text".equals(item.get("type"))) {
					Server.add(li, "subcontent", item.get("content"));
				} else {
					Server.putFile(item.get("content"), Server.image("png", 0x81C784));
					Server.add(li, "subcontent", Server.url(item.get("content")));
				}
			}
		}
		return Server.xml(js);
	}

	/** The articles of one parents-school topic (msgtype), as ParentsSchoolAnalysis reads them. */
	String topic(Element req, Data d) {
		Element js = Server.js();
		for (Map<String, String> a : d.where("article", "topic", req.elementTextTrim("msgtype"))) {
			Server.add(js, "MessageId", a.get("id"));
			Server.add(js, "Title", a.get("title"));
			Server.add(js, "Description", a.get("description"));
		}
		return Server.xml(js);
	}
}
