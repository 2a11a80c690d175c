// Stand-in for the school server (the real one is not available): attendance, leave, pupil data, tracker SOAP.
// mk 8: late arrivals (cdzt 0) or early leavers (cdzt 1) of a class (KqActivity, KqztActivity).
// list id 19: a class's leave requests by page (Qj), or the head teacher's answer to one (Qjck).
// list id 3: a pupil's profile (WdzlActivity), or a class's pupils with their card IMEI (Xx).
// POST /API/TrackingAPI.asmx: the tracker at tracker.example (Dw), SOAP 1.1 GetLKlocation and
// GetTracking, answered from the card table.
package teachserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AttendanceModule implements Module {
	static final int PAGE = 2;

	static {
		Server.onPost.put("/API/TrackingAPI.asmx", new Server.Post() {
			public String handle(String path, Map<String, String> headers, String body) throws Exception {
				return tracker(body, Server.data());
			}
		});
	}

	public String xml(String mk, Element req, Data d) {
		if (!"8".equals(mk)) {
			return null;
		}
		Element js = Server.js();
		for (Map<String, String> a : d.where("attendance", "cdzt", req.elementText("cdzt"))) {
			Map<String, String> p = d.find("pupil", "id", a.get("pupil"));
			if (p != null && p.get("class").equals(req.elementText("bjid"))) {
				Element li = js.addElement("li");
				Server.add(li, "xm", p.get("name"));
				Server.add(li, "xh", p.get("xh"));
				Server.add(li, "time", a.get("time"));
				Server.add(li, "studentid", p.get("id"));
			}
		}
		return Server.xml(js);
	}

	public List<HashMap<String, Object>> list(String id, HashMap<String, Object> req, Data d) {
		if ("19".equals(id)) {
			return req.containsKey("qjid") ? answer(req, d) : leave(req, d);
		}
		if ("3".equals(id)) {
			return req.containsKey("bj") ? pupils(req, d) : profile(req, d);
		}
		return null;
	}

	/** The class (by name) whose head teacher is the requesting teacher (rd), or null. */
	static Map<String, String> headClass(Object name, Object teacher, Data d) {
		for (Map<String, String> c : d.where("class", "name", String.valueOf(name))) {
			if (c.get("head").equals(String.valueOf(teacher))) {
				return c;
			}
		}
		return null;
	}

	/** Page gx of the class's requests, newest submitted first (one day's requests together). */
	List<HashMap<String, Object>> leave(HashMap<String, Object> req, Data d) {
		Map<String, String> c = headClass(req.get("bj"), req.get("rd"), d);
		List<Map<String, String>> all = new ArrayList<Map<String, String>>();
		for (Map<String, String> l : d.rows("leave")) {
			Map<String, String> p = d.find("pupil", "id", l.get("pupil"));
			if (c != null && p != null && p.get("class").equals(c.get("id"))) {
				all.add(l);
			}
		}
		Collections.sort(all, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return b.get("sj").compareTo(a.get("sj"));
			}
		});
		String[] keys = { "a", "b", "c", "d", "e", "f", "g", "h", "sj" };
		String[] fields = { "name", "reason", "start", "end", "status", "reply", "replytime", "id", "sj" };
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (String k : keys) {
			m.put(k, new ArrayList<String>());
		}
		int page = Integer.parseInt(String.valueOf(req.get("gx")));
		for (int i = page * PAGE; i < all.size() && i < (page + 1) * PAGE; i++) {
			Map<String, String> l = all.get(i);
			// f (reply) stays null while unanswered: that is how the app tells the two apart.
			for (int k = 0; k < keys.length; k++) {
				String v = k == 0 ? d.find("pupil", "id", l.get("pupil")).get("name") : l.get(fields[k]);
				list(m, keys[k]).add(v);
			}
		}
		return one(m);
	}

	/** Stores 同意/不同意 and the reason; an unknown request gets an empty reply (failure). */
	List<HashMap<String, Object>> answer(HashMap<String, Object> req, Data d) {
		Map<String, String> l = d.find("leave", "id", String.valueOf(req.get("qjid")));
		if (l == null || req.get("qjdf") == null) {
			return new ArrayList<HashMap<String, Object>>();
		}
		String reason = req.get("qjly") == null ? "" : String.valueOf(req.get("qjly"));
		synchronized (d) {
			l.put("status", String.valueOf(req.get("qjdf")));
			l.put("reply", req.get("qjdf") + (reason.isEmpty() ? "" : "，" + reason));
			l.put("replytime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			l.put("by", String.valueOf(req.get("rd")));
		}
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("result", "1");
		return one(m);
	}

	/** A head teacher's class's pupils: names xm, numbers xh, tracking-card IMEIs im (or 无). */
	List<HashMap<String, Object>> pupils(HashMap<String, Object> req, Data d) {
		Map<String, String> c = headClass(req.get("bj"), req.get("rd"), d);
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("xm", new ArrayList<String>());
		m.put("xh", new ArrayList<String>());
		m.put("im", new ArrayList<String>());
		for (Map<String, String> p : d.where("pupil", "class", c == null ? null : c.get("id"))) {
			list(m, "xm").add(p.get("name"));
			list(m, "xh").add(p.get("xh"));
			list(m, "im").add(p.get("imei"));
		}
		return one(m);
	}

	/**
	 * The pupil (by number and name) as the nine fields WdzlActivity shows, in order: name, number,
	 * sex, birthday, class, rfid card, parent, parent's phone, address.
	 */
	List<HashMap<String, Object>> profile(HashMap<String, Object> req, Data d) {
		Map<String, String> p = d.find("pupil", "xh", String.valueOf(req.get("xh")));
		if (p == null || !p.get("name").equals(req.get("xm"))) {
			return new ArrayList<HashMap<String, Object>>();
		}
		Map<String, String> f = d.find("profile", "pupil", p.get("id"));
		if (f == null) {
			f = new HashMap<String, String>();
		}
		List<String> aaa = new ArrayList<String>();
		String[] v = { p.get("name"), p.get("xh"), f.get("sex"), f.get("birthday"),
				d.find("class", "id", p.get("class")).get("name"), f.get("rfid"), p.get("parent"), p.get("phone"),
				f.get("address") };
		for (String s : v) {
			aaa.add(s == null ? "" : s);
		}
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("aaa", aaa);
		return one(m);
	}

	/**
	 * The tracker's SOAP 1.1 methods; each result is JSON text in {@code <MethodResult>}.
	 * GetLKlocation(IMEIs): state 2002 for an unknown card, msg IMEI+"设备与服务器已经断开连接" when
	 * it is offline. GetTracking(IMEI): the card's last position, latitude and longitude as strings.
	 */
	static String tracker(String body, Data d) throws Exception {
		Element call = (Element) DocumentHelper.parseText(body).getRootElement().element("Body").elements().get(0);
		String method = call.getName();
		String imei = call.elementText(method.equals("GetLKlocation") ? "IMEIs" : "IMEI");
		Map<String, String> card = d.find("card", "imei", imei);
		String json;
		if (card == null) {
			json = "{\"state\":\"2002\",\"msg\":\"" + imei + "设备不存在\"}";
		} else if (method.equals("GetLKlocation")) {
			json = "{\"state\":\"0\",\"msg\":\"" + imei
					+ ("1".equals(card.get("online")) ? "设备在线" : "设备与服务器已经断开连接") + "\"}";
		} else if (method.equals("GetTracking")) {
			json = "{\"state\":\"0\",\"latitude\":\"" + card.get("lat") + "\",\"longitude\":\"" + card.get("lng")
					+ "\",\"deviceUtcDate\":\"" + card.get("time") + "\"}";
		} else {
			return null;
		}
		Element env = DocumentHelper.createElement("soap:Envelope");
		env.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
		Element res = env.addElement("soap:Body").addElement(method + "Response", "http://tempuri.org/");
		res.addElement(method + "Result", "http://tempuri.org/").setText(json);
		return env.asXML();
	}

	@SuppressWarnings("unchecked")
	static List<String> list(HashMap<String, Object> m, String key) {
		return (List<String>) m.get(key);
	}

	static List<HashMap<String, Object>> one(HashMap<String, Object> m) {
		List<HashMap<String, Object>> r = new ArrayList<HashMap<String, Object>>();
		r.add(m);
		return r;
	}
}
