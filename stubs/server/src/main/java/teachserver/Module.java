// Stand-in for the school server (the real one is not available): one area's requests.
package teachserver;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public interface Module {
	/**
	 * An XML request ({@code <jsxx><js>} or {@code <xsxx><xs>}); req is the element holding
	 * {@code <mk>}, match its children by name (their order is a HashMap's). Returns the compact
	 * reply XML (see Server.js/add/xml/result), or null when mk is not this module's.
	 */
	String xml(String mk, Element req, Data d);

	/**
	 * A list request: req is the first map of the app's List, id its "id" as a String. Returns the
	 * reply list, or null when id is not this module's.
	 */
	List<HashMap<String, Object>> list(String id, HashMap<String, Object> req, Data d);
}
