// Stand-in for the school server (the real one is not available): home banner (mk 20), the class
// groups the home screen builds (mk 50 with a class id), password change (mk 70).
package teachserver;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class HomeModule implements Module {
	public String xml(String mk, Element req, Data d) {
		if ("20".equals(mk)) {
			return banner(d);
		}
		if ("50".equals(mk) && req.element("bjid") != null) {
			return classGroup(req, d);
		}
		if ("70".equals(mk)) {
			return password(req, d);
		}
		return null;
	}

	public List<HashMap<String, Object>> list(String id, HashMap<String, Object> req, Data d) {
		return null;
	}

	/**
	 * The banners (at most five) as BannerAnalytical reads them: jpgN (image URL) before urlN (the
	 * link; its end files the banner), then Schoolname. Each image is served over HTTP: a plain PNG
	 * of the row's colour; so is its link: a plain page with the school's name and the image.
	 */
	String banner(Data d) {
		Element js = Server.js();
		String school = d.rows("school").get(0).get("name");
		int n = 0;
		for (Map<String, String> b : d.rows("banner")) {
			if (++n > 5) {
				break;
			}
			Server.putFile(b.get("image"), Server.image("png", Integer.parseInt(b.get("colour"), 16)));
			Server.putFile(b.get("link").replaceFirst("^\\w+://[^/]+/", ""), ("<html><body style=\"background:#"
					+ b.get("colour") + "\"><h1>" + school + "</h1><img src=\"/" + b.get("image") + "\"></body></html>")
					.getBytes(StandardCharsets.UTF_8));
			Server.add(js, "jpg" + n, Server.url(b.get("image")));
			Server.add(js, "url" + n, b.get("link"));
		}
		Server.add(js, "Schoolname", school);
		return Server.xml(js);
	}

	/**
	 * The group of a head teacher's class: result 0 when made, 2 when the class has its group
	 * already, 1 when the class is unknown or jsid is not its head teacher. Members: the head
	 * teacher, the class's other teachers, then its pupils' parents.
	 */
	String classGroup(Element req, Data d) {
		String jsid = req.elementText("jsid"), bjid = req.elementText("bjid");
		synchronized (d) {
			Map<String, String> c = d.find("class", "id", bjid);
			if (c == null || !c.get("head").equals(jsid)) {
				return Server.result(1);
			}
			if (d.find("group", "classid", bjid) != null) {
				return Server.result(2);
			}
			LinkedHashSet<String> members = new LinkedHashSet<String>();
			members.add(jsid);
			for (Map<String, String> course : d.where("course", "class", bjid)) {
				members.add(course.get("teacher"));
			}
			for (Map<String, String> p : d.where("pupil", "class", bjid)) {
				members.add(p.get("parentid"));
			}
			d.add("group", "id", d.newId("G"), "name", req.elementText("gname"), "owner", jsid, "admins", "",
					"members", String.join(",", members), "notice", "", "classid", bjid);
		}
		return Server.result(0);
	}

	/** Result 0 and the new password kept, or 1 when the account or the old password is wrong. */
	String password(Element req, Data d) {
		Map<String, String> t = d.find("teacher", "account", req.elementText("zh"));
		if (t == null || !t.get("password").equals(req.elementText("mm"))) {
			return Server.result(1);
		}
		t.put("password", req.elementText("nmm"));
		return Server.result(0);
	}
}
