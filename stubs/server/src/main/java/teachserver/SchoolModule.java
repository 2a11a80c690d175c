// Stand-in for the school server (the real one is not available): comments, scores, menus, timetable.
// List id 2: a teacher's comments on pupils (DpckActivity, "dd" key), the class roster for a new comment
// (JsdpActivity, "bj"), publishing (DpfbActivity, "uid") and editing (DpxgActivity, "sj" picks the comment);
// list id 1: scores (CjqmActivity); XML mk 22: the weekly menu (RecipesActivity); mk 5: timetable (OneWeekActivity).
package teachserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.dom4j.Element;

public class SchoolModule implements Module {
	/** Rows per page where the app does not send a page size (comments, scores). */
	static final int PAGE = 10;

	public String xml(String mk, Element req, Data d) {
		if ("22".equals(mk)) {
			return menu(d);
		}
		if ("5".equals(mk)) {
			return timetable(req, d);
		}
		return null;
	}

	public List<HashMap<String, Object>> list(String id, HashMap<String, Object> req, Data d) {
		if ("1".equals(id)) {
			return scores(req, d);
		}
		if (!"2".equals(id)) {
			return null;
		}
		if (req.containsKey("dd")) {
			return comments(req, d);
		}
		if (req.containsKey("bj")) {
			return roster(req, d);
		}
		if (req.containsKey("uid")) {
			return publish(req, d);
		}
		return edit(req, d);
	}

	/** The teacher's comments in one course and term, newest first (a day's rows stay together), page gx. */
	List<HashMap<String, Object>> comments(HashMap<String, Object> req, Data d) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> c : d.where("comment", "teacher", str(req.get("rd")))) {
			if (c.get("course").equals(req.get("km")) && c.get("xn").equals(req.get("xn")) && c.get("xq").equals(req.get("xq"))) {
				rows.add(c);
			}
		}
		rows.sort((a, b) -> b.get("sj").compareTo(a.get("sj")));
		List<String> names = new ArrayList<String>(), numbers = new ArrayList<String>();
		List<String> times = new ArrayList<String>(), texts = new ArrayList<String>();
		List<Integer> flowers = new ArrayList<Integer>();
		for (Map<String, String> c : page(rows, (Integer) req.get("gx"), PAGE)) {
			names.add(c.get("name"));
			numbers.add(c.get("xh"));
			times.add(c.get("sj"));
			texts.add(c.get("text"));
			flowers.add(Integer.valueOf(c.get("flowers")));
		}
		return one("xm", names, "xh", numbers, "sj", times, "rkjsdpnr", texts, "pingjia", flowers);
	}

	/** A class's pupils for the current term (page gx of xx rows) and the teacher's courses there. */
	List<HashMap<String, Object>> roster(HashMap<String, Object> req, Data d) {
		Map<String, String> cls = d.find("class", "name", str(req.get("bj")));
		Map<String, String> school = d.rows("school").get(0);
		List<String> names = new ArrayList<String>(), numbers = new ArrayList<String>();
		List<String> extra = new ArrayList<String>(), ids = new ArrayList<String>();
		List<String> courses = courses(cls, str(req.get("rd")), d);
		if (cls != null && school.get("xn").equals(req.get("xn")) && school.get("xq").equals(req.get("xq"))) {
			for (Map<String, String> p : page(d.where("pupil", "class", cls.get("id")), (Integer) req.get("gx"), (Integer) req.get("xx"))) {
				names.add(p.get("name"));
				numbers.add(p.get("xh"));
				extra.add("家长：" + p.get("parent"));
				ids.add(p.get("id"));
			}
		}
		return one("xs1", names, "km11", courses, "xs2", numbers, "xs3", extra, "xs4", ids);
	}

	/** Stores a new comment, once per uid (the app resends the same request after a failure). */
	List<HashMap<String, Object>> publish(HashMap<String, Object> req, Data d) {
		String uid = str(req.get("uid"));
		Map<String, String> c = d.find("comment", "uid", uid);
		if (c == null) {
			c = d.add("comment", "teacher", str(req.get("rd")), "course", str(req.get("km")), "xh", str(req.get("xh")),
					"sid", str(req.get("sid")), "name", str(req.get("xsxm")), "xn", str(req.get("xn")), "xq", str(req.get("xq")),
					"sj", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "flowers", str(req.get("pingjia")),
					"text", str(req.get("ny")), "uid", uid);
		}
		return one("sj", c.get("sj"));
	}

	/** Changes the text and flowers of the teacher's comment on pupil xh in course km made at sj. */
	List<HashMap<String, Object>> edit(HashMap<String, Object> req, Data d) {
		for (Map<String, String> c : d.where("comment", "teacher", str(req.get("rd")))) {
			if (c.get("course").equals(req.get("km")) && c.get("xh").equals(req.get("xh")) && c.get("sj").equals(req.get("sj"))) {
				c.put("text", str(req.get("ny")));
				c.put("flowers", str(req.get("pingjia")));
				return one("sj", c.get("sj"));
			}
		}
		return new ArrayList<HashMap<String, Object>>();
	}

	/**
	 * Without km: the teacher's courses in class bj (kcmc). With km and no G: that course's score items
	 * (km11). With G: page gx of the class's pupils with their score in that item, the names under "km",
	 * the numbers under "xm" (as the screen shows them) and null scores where there is none.
	 */
	List<HashMap<String, Object>> scores(HashMap<String, Object> req, Data d) {
		Map<String, String> cls = d.find("class", "name", str(req.get("bj")));
		String classId = cls == null ? null : cls.get("id");
		if (!req.containsKey("km")) {
			return one("kcmc", courses(cls, str(req.get("rd")), d));
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> s : d.where("score", "class", classId)) {
			if (s.get("course").equals(req.get("km"))) {
				rows.add(s);
			}
		}
		if (req.get("G") == null) {
			List<String> items = new ArrayList<String>();
			for (Map<String, String> s : rows) {
				if (!items.contains(s.get("item"))) {
					items.add(s.get("item"));
				}
			}
			return one("km11", items);
		}
		List<String> names = new ArrayList<String>(), numbers = new ArrayList<String>(), marks = new ArrayList<String>();
		for (Map<String, String> p : page(d.where("pupil", "class", classId), (Integer) req.get("gx"), PAGE)) {
			String mark = null;
			for (Map<String, String> s : rows) {
				if (s.get("item").equals(req.get("G")) && s.get("xh").equals(p.get("xh"))) {
					mark = s.get("cj");
				}
			}
			names.add(p.get("name"));
			numbers.add(p.get("xh"));
			marks.add(mark);
		}
		return one("km", names, "xm", numbers, "cj", marks);
	}

	/** Every dish, flat as RecipesAnalytical reads it (jpg first, FoodName last); images served here. */
	String menu(Data d) {
		Element js = Server.js();
		for (Map<String, String> m : d.rows("menu")) {
			Server.putFile(m.get("image"), Server.image("png", 0x808080 | (m.get("name").hashCode() & 0x7F7F7F)));
			Server.add(js, "jpg", Server.url(m.get("image")));
			Server.add(js, "Jieshao", m.get("text"));
			Server.add(js, "FoodTime", m.get("time"));
			Server.add(js, "FoodName", m.get("name"));
		}
		return Server.xml(js);
	}

	/** The teacher's lessons: sksj (day letter and period codes) before kcmc (class and course). */
	String timetable(Element req, Data d) {
		Element js = Server.js();
		for (Map<String, String> t : d.where("timetable", "teacher", req.elementText("jsid"))) {
			Server.add(js, "sksj", t.get("sksj"));
			Server.add(js, "kcmc", d.find("class", "id", t.get("class")).get("name") + " " + t.get("course"));
		}
		return Server.xml(js);
	}

	static List<String> courses(Map<String, String> cls, String teacher, Data d) {
		List<String> out = new ArrayList<String>();
		for (Map<String, String> c : d.where("course", "teacher", teacher)) {
			if (cls != null && cls.get("id").equals(c.get("class"))) {
				out.add(c.get("name"));
			}
		}
		return out;
	}

	static <T> List<T> page(List<T> rows, int index, int size) {
		int from = Math.min(rows.size(), index * size);
		return rows.subList(from, Math.min(rows.size(), from + size));
	}

	static String str(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	/** A one-map reply: keys and values in turn. */
	static List<HashMap<String, Object>> one(Object... keysAndValues) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		List<HashMap<String, Object>> l = new ArrayList<HashMap<String, Object>>();
		l.add(m);
		return l;
	}
}
