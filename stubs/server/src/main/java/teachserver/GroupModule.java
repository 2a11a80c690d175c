// Stand-in for the school server (the real one is not available): class groups, group chat.
// Table group: id, name, owner, admins and members (comma-separated ids; members lists everyone in
// the group, owner and administrators included), notice (+ noticeby, noticetime), classid.
// Table groupmsg: the message log (gid, from, fromname, type, ms, url, type1, time).
// Table invitation: id, gid, gname, from, to, toname (open invitations, mk 54 -> mk 53 type 0).
package teachserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class GroupModule implements Module {
	public String xml(String mk, Element req, Data d) {
		if ("50".equals(mk) && req.element("bjid") == null) {
			return create(req, d);
		}
		if ("51".equals(mk)) {
			return "1".equals(req.elementTextTrim("type")) ? admins(req, d) : modify(req, d);
		}
		if ("52".equals(mk)) {
			return delete(req, d);
		}
		if ("53".equals(mk)) {
			return "0".equals(req.elementTextTrim("type")) ? join(req, d) : leave(req, d);
		}
		if ("54".equals(mk)) {
			return invite(req, d);
		}
		if ("55".equals(mk)) {
			return "1".equals(req.elementTextTrim("type")) ? notice(req, d) : setNotice(req, d);
		}
		if ("57".equals(mk)) {
			return groups(req, d);
		}
		if ("58".equals(mk)) {
			return members(req, d);
		}
		if ("59".equals(mk)) {
			return message(req, d);
		}
		return null;
	}

	public List<HashMap<String, Object>> list(String id, HashMap<String, Object> req, Data d) {
		return null;
	}

	static List<String> ids(String csv) {
		List<String> l = new ArrayList<String>();
		for (String s : (csv == null ? "" : csv).split(",")) {
			if (!s.trim().isEmpty()) {
				l.add(s.trim());
			}
		}
		return l;
	}

	static String csv(List<String> ids) {
		return String.join(",", ids);
	}

	/** Everyone in the group: owner, administrators and members, each once. */
	static List<String> everyone(Map<String, String> g) {
		List<String> all = new ArrayList<String>();
		for (String id : concat(Arrays.asList(g.get("owner")), ids(g.get("admins")), ids(g.get("members")))) {
			if (id != null && !all.contains(id)) {
				all.add(id);
			}
		}
		return all;
	}

	@SafeVarargs
	static List<String> concat(List<String>... ls) {
		List<String> all = new ArrayList<String>();
		for (List<String> l : ls) {
			all.addAll(l);
		}
		return all;
	}

	static boolean manages(Map<String, String> g, String id) {
		return id != null && (id.equals(g.get("owner")) || ids(g.get("admins")).contains(id));
	}

	/** A teacher's or a parent's name, else the id. */
	static String name(Data d, String id) {
		Map<String, String> t = d.find("teacher", "id", id);
		if (t != null) {
			return t.get("name");
		}
		Map<String, String> p = d.find("pupil", "parentid", id);
		return p != null ? p.get("parent") : id;
	}

	static String text(Element req, String name) {
		String s = req.elementTextTrim(name);
		return s == null ? "" : s;
	}

	/** mk 50 from GroupListActivity: cg 0 and the new GroupId; cg 1 for an empty name, 2 for one the teacher already owns. */
	String create(Element req, Data d) {
		String owner = text(req, "jsid"), name = text(req, "gname");
		Element js = Server.js();
		if (name.isEmpty()) {
			return Server.xml(Server.add(js, "cg", 1));
		}
		for (Map<String, String> g : d.where("group", "owner", owner)) {
			if (name.equals(g.get("name"))) {
				return Server.xml(Server.add(js, "cg", 2));
			}
		}
		String id = d.newId("G");
		d.add("group", "id", id, "name", name, "owner", owner, "admins", "", "members", owner, "notice", "", "classid", "");
		return Server.xml(Server.add(Server.add(js, "cg", 0), "GroupId", id));
	}

	/** mk 57: St_GroupId / St_GroupName pairs of the teacher's groups. */
	String groups(Element req, Data d) {
		Element js = Server.js();
		for (Map<String, String> g : d.rows("group")) {
			if (everyone(g).contains(text(req, "jsid"))) {
				Server.add(js, "St_GroupId", g.get("id"));
				Server.add(js, "St_GroupName", g.get("name"));
			}
		}
		return Server.xml(js);
	}

	/** mk 58: the owner, the administrators, then the other members, each id before its name. */
	String members(Element req, Data d) {
		Element js = Server.js();
		Map<String, String> g = d.find("group", "id", text(req, "gid"));
		if (g == null) {
			return Server.xml(js);
		}
		Server.add(js, "AdminUserID", g.get("owner"));
		Server.add(js, "AdminUsername", name(d, g.get("owner")));
		List<String> admins = ids(g.get("admins"));
		for (int i = 0; i < admins.size(); i++) {
			Server.add(js, "AdminId" + (i + 1), admins.get(i));
			Server.add(js, "AdminName" + (i + 1), name(d, admins.get(i)));
		}
		for (String id : everyone(g)) {
			if (!id.equals(g.get("owner")) && !admins.contains(id)) {
				Server.add(js, "UserId", id);
				Server.add(js, "Username", name(d, id));
			}
		}
		return Server.xml(js);
	}

	/**
	 * mk 59: stores the message and pushes it to the other members: 0 when one of them is online
	 * (has sent a heartbeat), 1 when none is; 3 when the group is gone or the sender is not in it.
	 */
	String message(Element req, Data d) {
		Map<String, String> g = d.find("group", "id", text(req, "gid"));
		String from = text(req, "jsid");
		if (g == null || !everyone(g).contains(from)) {
			return Server.result(3);
		}
		d.add("groupmsg", "gid", g.get("id"), "from", from, "fromname", text(req, "jsxm"), "type", text(req, "type"),
				"ms", text(req, "ms"), "url", text(req, "url"), "type1", text(req, "type1"), "time", text(req, "bs"));
		List<String> to = everyone(g);
		to.remove(from);
		Pushes.group(d, from, g.get("id"), g.get("name"), to, Integer.parseInt(text(req, "type")), text(req, "ms"),
				text(req, "url"), text(req, "type1"), text(req, "bs"));
		for (String id : to) {
			if (PushHub.lastHeartbeat(id) != null) {
				return Server.result(0);
			}
		}
		return Server.result(1);
	}

	/** mk 55 type 1: mk first (the parser makes its record there), then the notice, its time and author. */
	String notice(Element req, Data d) {
		Element js = Server.add(Server.js(), "mk", 55);
		Map<String, String> g = d.find("group", "id", text(req, "gid"));
		if (g != null && g.get("notice") != null && !g.get("notice").isEmpty()) {
			Server.add(js, "GonggaoId", g.get("id"));
			Server.add(js, "title", "公告");
			Server.add(js, "neirong", g.get("notice"));
			Server.add(js, "publishtime", g.get("noticetime"));
			Server.add(js, "xm", g.get("noticeby"));
		}
		return Server.xml(js);
	}

	/** mk 55 type 0: the owner or an administrator sets the notice. */
	String setNotice(Element req, Data d) {
		Map<String, String> g = d.find("group", "id", text(req, "gid"));
		if (g == null || !manages(g, text(req, "jsid"))) {
			return Server.result(1);
		}
		g.put("notice", text(req, "neirong"));
		g.put("noticeby", text(req, "jsxm"));
		g.put("noticetime", text(req, "bs"));
		return Server.result(0);
	}

	/**
	 * mk 51 type 0: the owner renames (gname) and hands the group to ujsid (himself when only
	 * renaming); an administrator may only rename.
	 */
	String modify(Element req, Data d) {
		Map<String, String> g = d.find("group", "id", text(req, "gid"));
		String by = text(req, "jsid"), to = text(req, "ujsid");
		if (g == null || !manages(g, by) || text(req, "gname").isEmpty()) {
			return Server.result(1);
		}
		if (by.equals(g.get("owner")) && !to.equals(by)) {
			if (!everyone(g).contains(to)) {
				return Server.result(1);
			}
			List<String> admins = ids(g.get("admins"));
			admins.remove(to);
			g.put("admins", csv(admins));
			g.put("owner", to);
		}
		g.put("name", text(req, "gname"));
		return Server.result(0);
	}

	/** mk 51 type 1: the owner sets up to three administrators among the members (blank slots are " "). */
	String admins(Element req, Data d) {
		Map<String, String> g = d.find("group", "id", text(req, "gid"));
		if (g == null || !text(req, "jsid").equals(g.get("owner"))) {
			return Server.result(1);
		}
		List<String> admins = new ArrayList<String>();
		for (int i = 1; i <= 3; i++) {
			String id = text(req, "ujsid" + i);
			if (!id.isEmpty()) {
				if (!everyone(g).contains(id) || id.equals(g.get("owner"))) {
					return Server.result(1);
				}
				admins.add(id);
			}
		}
		g.put("admins", csv(admins));
		return Server.result(0);
	}

	/** mk 52: the owner dissolves the group; the other members are told. */
	String delete(Element req, Data d) {
		Map<String, String> g = d.find("group", "id", text(req, "gid"));
		if (g == null || !text(req, "jsid").equals(g.get("owner"))) {
			return Server.result(1);
		}
		List<String> others = everyone(g);
		others.remove(g.get("owner"));
		d.remove("group", "id", g.get("id"));
		d.remove("invitation", "gid", g.get("id"));
		Pushes.dissolved(d, g.get("owner"), g.get("id"), g.get("name"), others);
		return Server.result(0);
	}

	/** mk 53 type 1: a member (not the owner) leaves. */
	String leave(Element req, Data d) {
		Map<String, String> g = d.find("group", "id", text(req, "gid"));
		String id = text(req, "jsid");
		if (g == null || id.equals(g.get("owner")) || !everyone(g).contains(id)) {
			return Server.result(1);
		}
		List<String> admins = ids(g.get("admins")), members = ids(g.get("members"));
		admins.remove(id);
		members.remove(id);
		g.put("admins", csv(admins));
		g.put("members", csv(members));
		return Server.result(0);
	}

	/** mk 53 type 0: the invited user joins (yqjsid = who invited); 1 without an open invitation, 3 when the group is gone. */
	String join(Element req, Data d) {
		Map<String, String> g = d.find("group", "id", text(req, "gid"));
		String id = text(req, "jsid");
		if (g == null) {
			return Server.result(3);
		}
		Map<String, String> inv = null;
		for (Map<String, String> i : d.where("invitation", "gid", g.get("id"))) {
			if (id.equals(i.get("to")) && text(req, "yqjsid").equals(i.get("from"))) {
				inv = i;
			}
		}
		if (inv == null) {
			return Server.result(1);
		}
		d.remove("invitation", "id", inv.get("id"));
		if (!everyone(g).contains(id)) {
			g.put("members", csv(concat(ids(g.get("members")), Arrays.asList(id))));
		}
		return Server.result(0);
	}

	/** mk 54: the owner or an administrator invites njsid1..N (names njsxm1..N); each is recorded and told. */
	String invite(Element req, Data d) {
		Map<String, String> g = d.find("group", "id", text(req, "gid"));
		String from = text(req, "jsid");
		Element ids = req.element("njsid"), names = req.element("njsxm");
		if (g == null || !manages(g, from) || ids == null) {
			return Server.result(1);
		}
		for (int i = 1; ids.element("njsid" + i) != null; i++) {
			String to = ids.elementTextTrim("njsid" + i);
			if (!everyone(g).contains(to)) {
				d.add("invitation", "id", d.newId("I"), "gid", g.get("id"), "gname", g.get("name"), "from", from,
						"to", to, "toname", names == null ? "" : names.elementTextTrim("njsxm" + i));
				Pushes.invite(d, from, g.get("id"), g.get("name"), to);
			}
		}
		return Server.result(0);
	}
}
