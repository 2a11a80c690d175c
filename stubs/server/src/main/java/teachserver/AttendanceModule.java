// Stand-in for the school server (the real one is not available): attendance, leave, pupil data, tracker SOAP (issue 10).
package teachserver;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class AttendanceModule implements Module {
	public String xml(String mk, Element req, Data d) {
		return null;
	}

	public List<HashMap<String, Object>> list(String id, HashMap<String, Object> req, Data d) {
		return null;
	}
}
