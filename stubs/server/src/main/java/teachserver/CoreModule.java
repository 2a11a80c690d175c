// Stand-in for the school server (the real one is not available): sign-in (mk 155) and the
// version check (mk 32), answered from the teacher, class, course, school and version tables.
package teachserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Element;

public class CoreModule implements Module {

	public String xml(String mk, Element req, Data d) {
		if ("155".equals(mk)) {
			return signIn(req, d);
		}
		if ("32".equals(mk)) {
			return version(d);
		}
		return null;
	}

	public List<HashMap<String, Object>> list(String id, HashMap<String, Object> req, Data d) {
		return null;
	}

	/**
	 * As SignInDataAnalytical reads it: jsid, xm, Role, xn, xq; then bzrbj/bzrbjid pairs (the id
	 * closes a pair); then bj blocks of name, bjid and kc; the lists reach the app at {@code </js>}.
	 * A wrong account or password: {@code <error>0</error>}, which the parser writes into xn.
	 */
	String signIn(Element req, Data d) {
		Map<String, String> t = d.find("teacher", "account", req.elementText("zh"));
		Element js = Server.js();
		if (t == null || !t.get("password").equals(req.elementText("mm"))) {
			return Server.xml(Server.add(js, "error", "0"));
		}
		Map<String, String> school = d.rows("school").get(0);
		Server.add(js, "jsid", t.get("id"));
		Server.add(js, "xm", t.get("name"));
		Server.add(js, "Role", t.get("role"));
		Server.add(js, "xn", school.get("xn"));
		Server.add(js, "xq", school.get("xq"));
		for (Map<String, String> c : d.where("class", "head", t.get("id"))) {
			Server.add(js, "bzrbj", c.get("name"));
			Server.add(js, "bzrbjid", c.get("id"));
		}
		Map<String, List<String>> taught = new LinkedHashMap<String, List<String>>();
		for (Map<String, String> c : d.where("course", "teacher", t.get("id"))) {
			if (!taught.containsKey(c.get("class"))) {
				taught.put(c.get("class"), new ArrayList<String>());
			}
			taught.get(c.get("class")).add(c.get("name"));
		}
		for (Map.Entry<String, List<String>> e : taught.entrySet()) {
			Element bj = js.addElement("bj");
			Server.add(bj, "name", d.find("class", "id", e.getKey()).get("name"));
			Server.add(bj, "bjid", e.getKey());
			for (String kc : e.getValue()) {
				Server.add(bj, "kc", kc);
			}
		}
		return Server.xml(js);
	}

	/**
	 * The newest version held, in the order UpdateAppAnalytical needs: Vername, Verint, vertype,
	 * url, jieshao. The end of jieshao clears the parser's tag name, so the next event must be a
	 * start tag (size, the APK's bytes) or the parser throws at {@code </js>}.
	 */
	String version(Data d) {
		Map<String, String> newest = null;
		for (Map<String, String> v : d.rows("version")) {
			if (newest == null || Integer.parseInt(v.get("code")) > Integer.parseInt(newest.get("code"))) {
				newest = v;
			}
		}
		Element js = Server.js();
		if (newest != null) {
			Server.add(js, "Vername", newest.get("name"));
			Server.add(js, "Verint", newest.get("code"));
			Server.add(js, "vertype", "03");
			Server.add(js, "url", Server.url(newest.get("apk")));
			Server.add(js, "jieshao", newest.get("notes"));
			Server.add(js, "size", Server.file(newest.get("apk")).length);
		}
		return Server.xml(js);
	}

	/** Serves each version's APK: a small archive made here (no binary is shipped). */
	static void files(Data d) {
		for (Map<String, String> v : d.rows("version")) {
			try {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(b);
				zip.putNextEntry(new ZipEntry("README.txt"));
				zip.write(("teach " + v.get("name") + " (" + v.get("code") + "), stand-in package\n").getBytes("UTF-8"));
				zip.close();
				Server.putFile(v.get("apk"), b.toByteArray());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
