// Stand-in for the school server (the real one is not available): its in-memory store.
// Generic tables of rows (field -> value), seeded from data.txt, one record per line:
//   table|field=value|field=value      (# starts a comment line; values may hold spaces, not '|')
package teachserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data {
	private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();
	private int seq;

	/** Replaces everything with the file's records. */
	public synchronized void load(File f) {
		tables.clear();
		seq = 0;
		List<String> lines;
		try {
			lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("teach-server: cannot read " + f.getAbsolutePath(), e);
		}
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\|");
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				if (eq > 0) {
					row.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
				}
			}
			add(parts[0].trim(), row);
		}
	}

	/** The table's rows in order (a copy of the list; the rows themselves are live). */
	public synchronized List<Map<String, String>> rows(String table) {
		List<Map<String, String>> l = tables.get(table);
		return l == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(l);
	}

	/** Rows whose field equals value. */
	public synchronized List<Map<String, String>> where(String table, String field, String value) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : rows(table)) {
			if (value != null && value.equals(r.get(field))) {
				out.add(r);
			}
		}
		return out;
	}

	/** The first row whose field equals value, or null. */
	public synchronized Map<String, String> find(String table, String field, String value) {
		List<Map<String, String>> l = where(table, field, value);
		return l.isEmpty() ? null : l.get(0);
	}

	public synchronized Map<String, String> add(String table, Map<String, String> row) {
		List<Map<String, String>> l = tables.get(table);
		if (l == null) {
			tables.put(table, l = new ArrayList<Map<String, String>>());
		}
		l.add(row);
		return row;
	}

	/** add("chat", "from", "T1", "to", "P1", ...): fields and values in turn. */
	public Map<String, String> add(String table, String... fieldsAndValues) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < fieldsAndValues.length; i += 2) {
			row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		return add(table, row);
	}

	/** Removes the rows whose field equals value; returns how many. */
	public synchronized int remove(String table, String field, String value) {
		List<Map<String, String>> gone = where(table, field, value);
		if (!gone.isEmpty()) {
			tables.get(table).removeAll(gone);
		}
		return gone.size();
	}

	/** A new id, prefix + number, that no row of any table has as its "id". */
	public synchronized String newId(String prefix) {
		while (true) {
			String id = prefix + (++seq + 100);
			boolean used = false;
			for (List<Map<String, String>> l : tables.values()) {
				for (Map<String, String> r : l) {
					used |= id.equals(r.get("id"));
				}
			}
			if (!used) {
				return id;
			}
		}
	}
}
