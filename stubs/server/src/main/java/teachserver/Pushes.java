// Stand-in for the school server (the real one is not available): the pushes it sends on UDP 3650
// when a user sends something to another (built as the app's push parsers read them).
package teachserver;

import java.util.List;

public class Pushes {
	/** A one-to-one text (mk 41) from one user to another. */
	public static void text(Data d, String fromId, String toId, String text, String time) {
	}

	/** A one-to-one file (mk 60): fileid and type (extension) name the uploaded file. */
	public static void file(Data d, String fromId, String toId, String fileid, String type, String time) {
	}

	/** A group message (mk 59) to each member but the sender: type 0 text, 1 photo, 2 video, 3 voice. */
	public static void group(Data d, String fromId, String groupId, String groupName, List<String> memberIds,
			int type, String text, String url, String type1, String time) {
	}

	/** A group invitation (mk 54) to one user. */
	public static void invite(Data d, String fromId, String groupId, String groupName, String toId) {
	}

	/** A group dissolved (mk 52), to each member but the owner. */
	public static void dissolved(Data d, String fromId, String groupId, String groupName, List<String> memberIds) {
	}
}
