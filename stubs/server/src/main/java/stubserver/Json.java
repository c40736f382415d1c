/*
 * Stand-in helper for the app's cloud server (see StubServer): a tiny JSON reader and writer, so the
 * stand-in runs with plain Java and no JSON library. Objects become LinkedHashMap, arrays ArrayList,
 * and every scalar a String (the app's TreeNode keeps all values as text).
 *
 * The reader is lenient because the app's TreeNode.toJson does not escape '"' or '\' in values: a
 * quote ends a string only when the next non-blank character is one of , : } ] or the end of text.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int p;

	private Json(String s) { this.s = s; }

	/** Parses a JSON text; returns null when it is not JSON. */
	static Object parse(String text) {
		try {
			Json j = new Json(text);
			j.ws();
			Object v = j.value();
			j.ws();
			return j.p == j.s.length() ? v : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void ws() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
	}

	private Object value() {
		char c = s.charAt(p);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			p++; ws();
			if (s.charAt(p) == '}') { p++; return m; }
			while (true) {
				ws();
				String k = str();
				ws();
				if (s.charAt(p++) != ':') throw new IllegalArgumentException("':' expected at " + p);
				ws();
				m.put(k, value());
				ws();
				c = s.charAt(p++);
				if (c == '}') return m;
				if (c != ',') throw new IllegalArgumentException("',' expected at " + p);
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			p++; ws();
			if (s.charAt(p) == ']') { p++; return l; }
			while (true) {
				ws();
				l.add(value());
				ws();
				c = s.charAt(p++);
				if (c == ']') return l;
				if (c != ',') throw new IllegalArgumentException("',' expected at " + p);
			}
		}
		if (c == '"') return str();
		int b = p;
		while (p < s.length() && ",:}] \t\r\n".indexOf(s.charAt(p)) < 0) p++;
		String w = s.substring(b, p);
		if (w.isEmpty()) throw new IllegalArgumentException("value expected at " + p);
		return w.equals("null") ? "" : w;
	}

	private String str() {
		if (s.charAt(p) != '"') throw new IllegalArgumentException("'\"' expected at " + p);
		p++;
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(p++);
			if (c == '"') {
				int q = p;
				while (q < s.length() && Character.isWhitespace(s.charAt(q))) q++;
				if (q == s.length() || ",:}]".indexOf(s.charAt(q)) >= 0) return b.toString();
				b.append(c);
			} else if (c == '\\' && p < s.length()) {
				char e = s.charAt(p);
				int k = "\"\\/bfnrt".indexOf(e);
				if (k >= 0) {
					b.append("\"\\/\b\f\n\r\t".charAt(k));
					p++;
				} else if (e == 'u' && p + 5 <= s.length() && s.substring(p + 1, p + 5).matches("[0-9a-fA-F]{4}")) {
					b.append((char) Integer.parseInt(s.substring(p + 1, p + 5), 16));
					p += 5;
				} else {
					b.append(c);
				}
			} else {
				b.append(c);
			}
		}
	}

	/** Writes maps, lists and scalars (as strings) as JSON text. */
	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) b.append(',');
				first = false;
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first) b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else {
			quote(b, v == null ? "" : String.valueOf(v));
		}
	}

	private static void quote(StringBuilder b, String t) {
		b.append('"');
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			switch (c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
			}
		}
		b.append('"');
	}
}
