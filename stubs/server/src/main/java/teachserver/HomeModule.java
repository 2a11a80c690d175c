// Stand-in for the school server (the real one is not available): home banner (mk 20), the class
// groups the home screen builds (mk 50 with a class id), password change (mk 70) (issue 4).
package teachserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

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
	 * of the row's colour.
	 */
	String banner(Data d) {
		Element js = Server.js();
		int n = 0;
		for (Map<String, String> b : d.rows("banner")) {
			if (++n > 5) {
				break;
			}
			Server.putFile(b.get("image"), png(Integer.parseInt(b.get("colour"), 16)));
			Server.add(js, "jpg" + n, Server.url(b.get("image")));
			Server.add(js, "url" + n, b.get("link"));
		}
		Server.add(js, "Schoolname", d.rows("school").get(0).get("name"));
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

	/** A 64x32 PNG of one colour (RGB). */
	static byte[] png(int rgb) {
		int w = 64, h = 32;
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int i = 0; i < raw.length; i++) {
			int x = i % (1 + 3 * w);
			raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
		}
		Deflater z = new Deflater();
		z.setInput(raw);
		z.finish();
		byte[] buf = new byte[raw.length + 64];
		byte[] idat = java.util.Arrays.copyOf(buf, z.deflate(buf));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(b);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream hd = new DataOutputStream(ihdr);
			hd.writeInt(w);
			hd.writeInt(h);
			hd.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", idat);
			chunk(out, "IEND", new byte[0]);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return b.toByteArray();
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("ISO-8859-1");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
