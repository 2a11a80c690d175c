// Stand-in for the school server (the real one is not available). It keeps its data in memory,
// seeded from stubs/server/data.txt, stores what the app sends and answers from what it holds.
// Ports as the app uses them (MainActivity): TCP 4150 requests, TCP 3050 uploads, HTTP 80 files,
// UDP 3650 push channel (PushHub). The app's oldTcpPort 3060 is only used by methods no job calls,
// so nothing listens there.
package teachserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.InvalidClassException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Server {
	public static final int REQUEST_PORT = 4150, UPLOAD_PORT = 3050, HTTP_PORT = 80, PUSH_PORT = 3650;
	/** The name the app resolves (MainActivity); file URLs handed out point here. */
	public static final String HOST = "www.teach-server.example";
	/** Verbose request log (main() turns it on). */
	public static boolean verbose = Boolean.getBoolean("teachserver.verbose");

	private static Server server;
	private static final Data data = new Data();
	private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private static final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();

	/** POST handlers by path (query string removed), e.g. the tracker's SOAP endpoint. */
	public static final Map<String, Post> onPost = new ConcurrentHashMap<String, Post>();
	/** First non-null answer wins. */
	private static final Module[] modules = { new CoreModule(), new HomeModule(), new ChatModule(),
			new GroupModule(), new NoticeTaskModule(), new MediaModule(), new SchoolModule(),
			new AttendanceModule() };

	public interface Post {
		/** Returns the reply body (sent as text/xml, UTF-8), or null for 404. */
		String handle(String path, Map<String, String> headers, String body) throws Exception;
	}

	interface Conn {
		void serve(Socket s) throws Exception;
	}

	public static synchronized Server start() {
		if (server != null) {
			return server;
		}
		reset();
		try {
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			listen(new ServerSocket(REQUEST_PORT, 50, lo), new Conn() { public void serve(Socket s) throws Exception { request(s); } });
			listen(new ServerSocket(UPLOAD_PORT, 50, lo), new Conn() { public void serve(Socket s) throws Exception { upload(s); } });
			listen(new ServerSocket(HTTP_PORT, 50, lo), new Conn() { public void serve(Socket s) throws Exception { Http.serve(s); } });
			PushHub.start(new DatagramSocket(new InetSocketAddress(lo, PUSH_PORT)));
		} catch (IOException e) {
			throw new RuntimeException("teach-server: cannot listen: " + e, e);
		}
		server = new Server();
		return server;
	}

	public static void main(String[] args) throws InterruptedException {
		verbose = true;
		start();
		System.out.println("teach-server listening on 127.0.0.1: " + REQUEST_PORT + ", " + UPLOAD_PORT
				+ ", " + HTTP_PORT + ", udp " + PUSH_PORT);
		Thread.currentThread().join();
	}

	/** Reloads the seed data; forgets uploads and pushes. Module-registered files stay. */
	public static synchronized void reset() {
		data.load(dataFile());
		synchronized (uploads) {
			uploads.clear();
		}
		PushHub.reset();
		CoreModule.files(data);
	}

	static File dataFile() {
		String p = System.getProperty("teachserver.data");
		if (p != null) {
			return new File(p);
		}
		File f = new File("stubs/server/data.txt");
		return f.exists() ? f : new File("data.txt");
	}

	public static Data data() {
		return data;
	}

	/** Files received on port 3050, by name, in arrival order. */
	public static Map<String, byte[]> uploads() {
		synchronized (uploads) {
			return new LinkedHashMap<String, byte[]>(uploads);
		}
	}

	/** Serves bytes over HTTP under this name (or path). */
	public static void putFile(String name, byte[] bytes) {
		files.put(name, bytes);
	}

	/** The URL the app fetches a served file from. */
	public static String url(String name) {
		return "http://" + HOST + "/" + name;
	}

	/** A stored file by path ("a/b.png" or "/a/b.png"), else by its last segment; null if none. */
	public static byte[] file(String path) {
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		String last = path.substring(path.lastIndexOf('/') + 1);
		synchronized (uploads) {
			if (uploads.containsKey(path)) return uploads.get(path);
			if (uploads.containsKey(last)) return uploads.get(last);
		}
		return files.containsKey(path) ? files.get(path) : files.get(last);
	}

	// ---- reply helpers for modules: compact XML, no declaration, no whitespace between tags

	/** A new reply {@code <jsxx><js>}; returns the js element to fill. */
	public static Element js() {
		return DocumentHelper.createElement("jsxx").addElement("js");
	}

	/** Adds {@code <name>text</name>} to e and returns e (null text adds an empty element). */
	public static Element add(Element e, String name, Object text) {
		e.addElement(name).setText(text == null ? "" : String.valueOf(text));
		return e;
	}

	/** The whole reply document that e belongs to, as compact XML. */
	public static String xml(Element e) {
		while (e.getParent() != null) {
			e = e.getParent();
		}
		return e.asXML();
	}

	/** {@code <jsxx><js><result>code</result></js></jsxx>}. */
	public static String result(int code) {
		return xml(add(js(), "result", code));
	}

	// ---- port 4150

	static void listen(final ServerSocket ss, final Conn c) {
		daemon(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = ss.accept();
						daemon(new Runnable() {
							public void run() {
								try {
									c.serve(s);
								} catch (Exception e) {
									System.err.println("teach-server: port " + ss.getLocalPort() + ": " + e);
								} finally {
									try { s.close(); } catch (IOException ignored) { }
								}
							}
						});
					} catch (IOException e) {
						System.err.println("teach-server: accept: " + e);
					}
				}
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "teach-server");
		t.setDaemon(true);
		t.start();
	}

	static void request(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		String line = in.readLine();
		if (line == null) {
			return;
		}
		Object reply = dispatch(decode(line));
		OutputStream out = s.getOutputStream();
		out.write((encode(reply) + "\n").getBytes("ISO-8859-1"));
		out.flush();
	}

	@SuppressWarnings("unchecked")
	static Object dispatch(Object req) {
		if (req instanceof List) {
			List<HashMap<String, Object>> l = (List<HashMap<String, Object>>) req;
			HashMap<String, Object> m = l.isEmpty() ? new HashMap<String, Object>() : l.get(0);
			String id = String.valueOf(m.get("id"));
			try {
				for (Module mod : modules) {
					List<HashMap<String, Object>> r = mod.list(id, m, data);
					if (r != null) {
						log("list id " + id + " " + m + " -> " + r);
						return r;
					}
				}
				System.err.println("teach-server: unknown list id " + id + ": " + m);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new ArrayList<HashMap<String, Object>>();
		}
		String mk = null;
		try {
			Element root = DocumentHelper.parseText(String.valueOf(req)).getRootElement();
			Element r = root.element("mk") != null || root.elements().isEmpty() ? root : (Element) root.elements().get(0);
			mk = r.elementTextTrim("mk");
			for (Module mod : modules) {
				String x = mod.xml(mk, r, data);
				if (x != null) {
					log("mk " + mk + " " + r.asXML() + " -> " + x);
					return x;
				}
			}
			System.err.println("teach-server: unknown mk " + mk + ": " + req);
		} catch (Exception e) {
			System.err.println("teach-server: mk " + mk + " failed: " + req);
			e.printStackTrace();
		}
		return xml(js());
	}

	static void log(String s) {
		if (verbose) {
			System.out.println("teach-server: " + s);
		}
	}

	/** The app's wire form: URL-decode (UTF-8), chars as ISO-8859-1 bytes, one serialized object. */
	static Object decode(String line) throws Exception {
		byte[] b = URLDecoder.decode(line, "UTF-8").getBytes("ISO-8859-1");
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!desc.getName().startsWith("java.")) {
					throw new InvalidClassException(desc.getName(), "not a JDK class");
				}
				return super.resolveClass(desc);
			}
		};
		return in.readObject();
	}

	/** The reverse of decode: serialize, bytes as ISO-8859-1 chars, URL-encode (UTF-8). */
	static String encode(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		return URLEncoder.encode(bytes.toString("ISO-8859-1"), "UTF-8");
	}

	// ---- port 3050 (tool/TcpUploadFile)

	static void upload(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		byte[] buf = new byte[1024];
		int n = in.read(buf);
		if (n <= 0) {
			return;
		}
		String name = new String(buf, 0, n, "UTF-8");
		out.write("FileSendNow".getBytes("ISO-8859-1"));
		out.flush();
		byte[] bytes = readAll(in);
		synchronized (uploads) {
			uploads.put(name, bytes);
		}
		log("upload " + name + " (" + bytes.length + " bytes)");
		out.write('0');
		out.flush();
	}

	/** A small picture of one colour (RGB), "png" or "jpg": the stand-in ships no photos. */
	public static byte[] image(String format, int rgb) {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, b);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return b.toByteArray();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		int n;
		while ((n = in.read(buf)) != -1) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}
}
