// Stand-in for the school server (the real one is not available): the pushes it sends on UDP 3650
// when a user sends something to another (built as the app's push parsers read them).
// Each is compact <jsxx><js> XML with mk first and the other elements in the order the app's
// parser for that kind needs.
package teachserver;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class Pushes {
	/**
	 * A one-to-one text (mk 41) from one user to another. ReceiveInfoPushAnalytical opens an entry
	 * at jsid (the recipient) and stores it at the end of sxm.
	 */
	public static void text(Data d, String fromId, String toId, String text, String time) {
		Element js = Server.js();
		Server.add(js, "mk", 41);
		Server.add(js, "jsid", toId);
		Server.add(js, "ms", text);
		Server.add(js, "fid", fromId);
		Server.add(js, "sj", time);
		Server.add(js, "fxm", name(d, fromId));
		Server.add(js, "sxm", name(d, toId));
		Server.add(js, "bs", time);
		PushHub.push(toId, Server.xml(js));
	}

	/** A one-to-one file (mk 60): fileid and type (extension) name the uploaded file (ReceivePhotoAnalytical). */
	public static void file(Data d, String fromId, String toId, String fileid, String type, String time) {
		Element js = Server.js();
		Server.add(js, "mk", 60);
		Server.add(js, "sid", toId);
		Server.add(js, "fid", fromId);
		Server.add(js, "sj", time);
		Server.add(js, "fxm", name(d, fromId));
		Server.add(js, "sxm", name(d, toId));
		Server.add(js, "fileid", fileid);
		Server.add(js, "type", type);
		PushHub.push(toId, Server.xml(js));
	}

	/** A group message (mk 59) to each member but the sender: type 0 text, 1 photo, 2 video, 3 voice. */
	public static void group(Data d, String fromId, String groupId, String groupName, List<String> memberIds,
			int type, String text, String url, String type1, String time) {
		Element js = Server.js();
		Server.add(js, "mk", 59);
		Server.add(js, "ms", text);
		Server.add(js, "type", type);
		Server.add(js, "fid", fromId);
		Server.add(js, "sj", time);
		Server.add(js, "fxm", name(d, fromId));
		Server.add(js, "type1", type1);
		Server.add(js, "url", url);
		Server.add(js, "gid", groupId);
		Server.add(js, "gname", groupName);
		toOthers(fromId, memberIds, Server.xml(js));
	}

	/** A group invitation (mk 54) to one user: fsjsid/fsjsxm name the inviter. */
	public static void invite(Data d, String fromId, String groupId, String groupName, String toId) {
		Element js = Server.js();
		Server.add(js, "mk", 54);
		Server.add(js, "gid", groupId);
		Server.add(js, "gname", groupName);
		Server.add(js, "fsjsid", fromId);
		Server.add(js, "fsjsxm", name(d, fromId));
		PushHub.push(toId, Server.xml(js));
	}

	/** A group dissolved (mk 52), to each member but the owner: xm names who dissolved it. */
	public static void dissolved(Data d, String fromId, String groupId, String groupName, List<String> memberIds) {
		Element js = Server.js();
		Server.add(js, "mk", 52);
		Server.add(js, "gid", groupId);
		Server.add(js, "gname", groupName);
		Server.add(js, "xm", name(d, fromId));
		toOthers(fromId, memberIds, Server.xml(js));
	}

	/** Sends one push to every member but the sender. */
	static void toOthers(String fromId, List<String> memberIds, String xml) {
		for (String to : memberIds) {
			if (!to.equals(fromId)) {
				PushHub.push(to, xml);
			}
		}
	}

	/** A teacher's name, else a parent's (pupil rows), else the id itself. */
	static String name(Data d, String id) {
		Map<String, String> t = d.find("teacher", "id", id);
		if (t != null) {
			return t.get("name");
		}
		Map<String, String> p = d.find("pupil", "parentid", id);
		return p != null ? p.get("parent") : id;
	}
}
