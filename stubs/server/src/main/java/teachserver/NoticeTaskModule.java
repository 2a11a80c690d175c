// Stand-in for the school server (the real one is not available): school notices (mk 12) and
// homework (mk 4), kept per class in the notice and task tables. Requests with xg are writes
// (1 publish, 0 edit); the others are queries. Homework photos arrive first on port 3050 (Server)
// and are then announced by name and extension; content "name@@@ext" tells the app to fetch
// AppManager.FileAdress + name.ext over HTTP.
package teachserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.dom4j.Element;

public class NoticeTaskModule implements Module {
	/** Homework rows per page of the list (gx is the page index). */
	static final int PAGE = 10;

	public String xml(String mk, Element req, Data d) {
		// the picture of the seeded picture homework (content hw_seed@@@png); put here because
		// modules are made before Server's file map
		if (Server.file("hw_seed.png") == null) {
			Server.putFile("hw_seed.png", Server.image("png", 0x42A5F5));
		}
		String xg = req.elementText("xg");
		if ("12".equals(mk)) {
			return xg == null ? notices(req, d) : "1".equals(xg) ? publishNotice(req, d) : editNotice(req, d);
		}
		if ("4".equals(mk)) {
			return xg == null ? tasks(req, d) : "1".equals(xg) ? publishTask(req, d) : editTask(req, d);
		}
		return null;
	}

	public List<HashMap<String, Object>> list(String id, HashMap<String, Object> req, Data d) {
		return null;
	}

	/**
	 * The class's notices, newest first, in NoticeInforAnalytical's order: ggbt opens a notice and
	 * CreateUserId closes it.
	 */
	String notices(Element req, Data d) {
		Element js = Server.js();
		for (Map<String, String> n : newestFirst(d.where("notice", "class", req.elementText("bjid")))) {
			Element gg = js.addElement("gg");
			Server.add(gg, "ggbt", n.get("title"));
			Server.add(gg, "ggjj", n.get("intro"));
			Server.add(gg, "ggnr", n.get("content"));
			Server.add(gg, "fbsj", n.get("time"));
			Server.add(gg, "ggid", n.get("id"));
			Map<String, String> t = d.find("teacher", "id", n.get("teacher"));
			Server.add(gg, "CreateUserName", t == null ? "" : t.get("name"));
			Server.add(gg, "CreateUserId", n.get("teacher"));
		}
		return Server.xml(js);
	}

	String publishNotice(Element req, Data d) {
		if (d.find("class", "id", req.elementText("bjid")) == null) {
			return jg("fbsb");
		}
		d.add("notice", "id", d.newId("N"), "class", req.elementText("bjid"), "title", req.elementText("bt"),
				"intro", req.elementText("jj"), "content", req.elementText("nr"), "time", req.elementText("bs"),
				"teacher", req.elementText("jsid"));
		return jg("fbcg");
	}

	String editNotice(Element req, Data d) {
		Map<String, String> n = d.find("notice", "id", req.elementText("ggid"));
		if (n == null) {
			return jg("xgsb");
		}
		n.put("title", req.elementText("xbt"));
		n.put("intro", req.elementText("xjj"));
		n.put("content", req.elementText("xnr"));
		return jg("xgcg");
	}

	/** Page gx of the class's homework for the course, newest first; fbsj closes each entry. */
	String tasks(Element req, Data d) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : d.where("task", "class", req.elementText("bjid"))) {
			if (t.get("course").equals(req.elementText("kcmc"))) {
				l.add(t);
			}
		}
		l = newestFirst(l);
		int from = Integer.parseInt(req.elementText("gx")) * PAGE;
		Element js = Server.js();
		for (int i = from; i >= 0 && i < l.size() && i < from + PAGE; i++) {
			Map<String, String> t = l.get(i);
			Element zy = js.addElement("zy");
			Server.add(zy, "zyid", t.get("id"));
			Server.add(zy, "zybt", t.get("title"));
			Server.add(zy, "zynr", t.get("content"));
			Server.add(zy, "fbdbj", d.find("class", "id", t.get("class")).get("name"));
			Server.add(zy, "type", t.get("content").contains("@@@") ? "1" : "0");
			Server.add(zy, "fbsj", t.get("time"));
		}
		return Server.xml(js);
	}

	String publishTask(Element req, Data d) {
		String content = content(req, "zynr");
		if (d.find("class", "id", req.elementText("fbdbjid")) == null || content == null) {
			return jg("fbsb");
		}
		d.add("task", "id", d.newId("Z"), "class", req.elementText("fbdbjid"), "course", req.elementText("kcmc"),
				"title", req.elementText("zybt"), "content", content, "time", req.elementText("bs"),
				"teacher", req.elementText("jsid"), "xn", req.elementText("xn"), "xq", req.elementText("xq"));
		return jg("fbcg");
	}

	String editTask(Element req, Data d) {
		Map<String, String> t = d.find("task", "id", req.elementText("zyid"));
		String content = content(req, "xzynr");
		if (t == null || content == null) {
			return jg("xgsb");
		}
		t.put("title", req.elementText("xzybt"));
		t.put("content", content);
		return jg("xgcg");
	}

	/** Text as sent; a photo (with type) as name@@@ext, only once the file has been uploaded. */
	static String content(Element req, String field) {
		String text = req.elementText(field), type = req.elementText("type");
		if (type == null) {
			return text;
		}
		return Server.file(text + "." + type) == null ? null : text + "@@@" + type;
	}

	static String jg(String verdict) {
		return Server.xml(Server.add(Server.js(), "jg", verdict));
	}

	static List<Map<String, String>> newestFirst(List<Map<String, String>> l) {
		l = new ArrayList<Map<String, String>>(l);
		Collections.sort(l, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return b.get("time").compareTo(a.get("time"));
			}
		});
		return l;
	}
}
