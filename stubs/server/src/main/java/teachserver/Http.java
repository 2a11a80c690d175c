// Stand-in for the school server (the real one is not available): its HTTP side on port 80.
// GET/HEAD serve uploaded files and files put by modules (Server.putFile) by path or by last path
// segment, so any AppManager.FileAdress prefix works; the query string is ignored. POST goes to
// Server.onPost by path.
package teachserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

class Http {

	static void serve(Socket s) throws Exception {
		InputStream in = new BufferedInputStream(s.getInputStream());
		String first = line(in);
		if (first == null || first.split(" ").length < 2) {
			return;
		}
		String method = first.split(" ")[0];
		String path = URLDecoder.decode(first.split(" ")[1].split("\\?")[0], "UTF-8");
		Map<String, String> headers = new HashMap<String, String>();
		String h;
		while ((h = line(in)) != null && !h.isEmpty()) {
			int c = h.indexOf(':');
			if (c > 0) {
				headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
			}
		}
		OutputStream out = s.getOutputStream();
		if (method.equals("POST")) {
			String len = headers.get("content-length");
			byte[] body = new byte[len == null ? 0 : Integer.parseInt(len)];
			for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r) { }
			Server.Post p = Server.onPost.get(path);
			String reply = p == null ? null : p.handle(path, headers, new String(body, "UTF-8"));
			Server.log("POST " + path + " -> " + reply);
			respond(out, reply == null ? null : reply.getBytes("UTF-8"), "text/xml; charset=utf-8", true);
		} else {
			byte[] b = Server.file(path);
			Server.log(method + " " + path + (b == null ? " -> 404" : " -> " + b.length + " bytes"));
			respond(out, b, type(path), !method.equals("HEAD"));
		}
	}

	static void respond(OutputStream out, byte[] body, String type, boolean withBody) throws IOException {
		String status = "200 OK";
		if (body == null) {
			status = "404 Not Found";
			body = "not found".getBytes("UTF-8");
			type = "text/plain";
		}
		String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes("ISO-8859-1"));
		if (withBody) {
			out.write(body);
		}
		out.flush();
	}

	static String type(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("html")) return "text/html; charset=utf-8";
		if (ext.equals("apk")) return "application/vnd.android.package-archive";
		if (ext.equals("png") || ext.equals("gif")) return "image/" + ext;
		if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
		if (ext.equals("mp4")) return "video/mp4";
		if (ext.equals("amr") || ext.equals("mp3")) return "audio/" + ext;
		return "application/octet-stream";
	}

	/** One header line (UTF-8), without CR LF; null at end of stream. */
	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') b.write(c);
		}
		return c == -1 && b.size() == 0 ? null : b.toString("UTF-8");
	}
}
