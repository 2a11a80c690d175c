// Stand-in for the school server (the real one is not available): the UDP 3650 push channel.
// Each datagram is taken as a heartbeat: its sender address is kept for the user it names. Pushes
// go to the last address seen for the user, encoded as the app's UDP helper decodes them
// (Xxzx.bannerUpdate: a serialized String, its bytes as ISO-8859-1 chars, URL-encoded UTF-8).
// A push for a user with no address yet waits and goes out with the user's next heartbeat.
package teachserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushHub {
	private static DatagramSocket socket;
	private static final Map<String, SocketAddress> address = new HashMap<String, SocketAddress>();
	private static final Map<String, String> heartbeat = new HashMap<String, String>();
	private static final Map<String, List<String>> pending = new HashMap<String, List<String>>();
	private static final Map<String, List<String>> pushed = new HashMap<String, List<String>>();

	static void start(final DatagramSocket s) {
		socket = s;
		Server.daemon(new Runnable() {
			public void run() {
				byte[] buf = new byte[65536];
				while (true) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						s.receive(p);
						String raw = new String(p.getData(), 0, p.getLength(), "UTF-8").replace("\0", "").trim();
						String text = raw;
						try {
							text = String.valueOf(Server.decode(raw));
						} catch (Exception notWrapped) {
							// a plain-text heartbeat
						}
						heard(text, p.getSocketAddress());
					} catch (IOException e) {
						System.err.println("teach-server: udp: " + e);
					}
				}
			}
		});
	}

	/** The user a heartbeat names: the text of its jsid (or id) element, else the whole text. */
	public static String userOf(String text) {
		Matcher m = Pattern.compile("<(jsid|id)>([^<]*)</").matcher(text);
		return m.find() ? m.group(2).trim() : text.trim();
	}

	static synchronized void heard(String text, SocketAddress from) {
		String user = userOf(text);
		Server.log("heartbeat " + user + " from " + from + ": " + text);
		address.put(user, from);
		heartbeat.put(user, text);
		flush(user);
	}

	/** Queues xml for the user and sends it now if the user's address is known. */
	public static synchronized void push(String userId, String xml) {
		list(pushed, userId).add(xml);
		list(pending, userId).add(xml);
		flush(userId);
	}

	private static void flush(String user) {
		SocketAddress to = address.get(user);
		List<String> l = list(pending, user);
		while (to != null && !l.isEmpty()) {
			try {
				byte[] b = Server.encode(l.get(0)).getBytes("ISO-8859-1");
				socket.send(new DatagramPacket(b, b.length, to));
				Server.log("push to " + user + " at " + to + ": " + l.get(0));
				l.remove(0);
			} catch (IOException e) {
				System.err.println("teach-server: push to " + user + ": " + e);
				return;
			}
		}
	}

	/** The raw text of the user's last heartbeat, or null. */
	public static synchronized String lastHeartbeat(String userId) {
		return heartbeat.get(userId);
	}

	/** Pushes not yet sent (no address known for the user). */
	public static synchronized List<String> pending(String userId) {
		return new ArrayList<String>(list(pending, userId));
	}

	/** Every push made for the user since the last reset. */
	public static synchronized List<String> pushed(String userId) {
		return new ArrayList<String>(list(pushed, userId));
	}

	static synchronized void reset() {
		address.clear();
		heartbeat.clear();
		pending.clear();
		pushed.clear();
	}

	private static List<String> list(Map<String, List<String>> m, String user) {
		List<String> l = m.get(user);
		if (l == null) {
			m.put(user, l = new ArrayList<String>());
		}
		return l;
	}
}
