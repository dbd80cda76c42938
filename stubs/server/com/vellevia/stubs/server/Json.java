/*
 * Writes plain JDK maps, lists, strings, numbers and booleans as JSON text and parses such text
 * back into them, while the typed accessors fall back to null, an empty list or the caller's
 * default when a value is missing or of another type.
 */
package com.vellevia.stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Local replacement servers: a small JSON reader and writer on plain JDK types, so the servers need
 * no JSON library (android-all's org.json is usable only inside Robolectric's sandbox).
 * Objects are {@code Map<String,Object>} (insertion ordered), arrays {@code List<Object>}, numbers
 * {@code Long} or {@code Double}, and JSON null is Java null.
 */
final class Json {

	private Json() {
	}

	/** Builds an object from key, value pairs; a null value leaves the key out. */
	static Map<String, Object> obj(final Object... keyValues) {
		final Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			if (keyValues[i + 1] != null)
				map.put((String) keyValues[i], keyValues[i + 1]);
		return map;
	}

	static List<Object> arr(final Object... values) {
		return new ArrayList<>(Arrays.asList(values));
	}

	// ---- writing

	static String write(final Object value) {
		final StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(final StringBuilder sb, final Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			quote(sb, (String) value);
		} else if (value instanceof Boolean || value instanceof Long || value instanceof Integer
				|| value instanceof Short) {
			sb.append(value);
		} else if (value instanceof Number) {
			final double d = ((Number) value).doubleValue();
			// A whole-valued number that is not a Long, Integer or Short, such as Double 3, is
			// written as 3.0, and str later turns an integral Double back into 3.
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				sb.append((long) d).append(".0");
			else
				sb.append(d);
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (final Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (value instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (final Object o : (Iterable<?>) value) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(final StringBuilder sb, final String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029')
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}

	// ---- reading

	/** Parses one JSON value; throws IllegalArgumentException on malformed text. */
	static Object parse(final String text) {
		final Reader r = new Reader(text);
		r.space();
		final Object value = r.value();
		r.space();
		if (r.pos != text.length())
			throw r.error("trailing text");
		return value;
	}

	/** Parses text that should hold an object; null when it is missing or not a JSON object. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(final String text) {
		if (text == null || text.isEmpty())
			return null;
		try {
			final Object o = parse(text);
			return o instanceof Map ? (Map<String, Object>) o : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Parses text that should hold an array; null when it is missing or not a JSON array. */
	@SuppressWarnings("unchecked")
	static List<Object> parseArray(final String text) {
		if (text == null || text.isEmpty())
			return null;
		try {
			final Object o = parse(text);
			return o instanceof List ? (List<Object>) o : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// typed access

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(final Object o) {
		return o instanceof Map ? (Map<String, Object>) o : null;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(final Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	static String str(final Map<String, Object> m, final String key) {
		final Object o = m == null ? null : m.get(key);
		return o == null ? null : o instanceof Double && (Double) o == Math.rint((Double) o)
				? Long.toString(((Double) o).longValue()) : o.toString();
	}

	static long num(final Map<String, Object> m, final String key, final long def) {
		final Object o = m == null ? null : m.get(key);
		if (o instanceof Number)
			return ((Number) o).longValue();
		try {
			return o == null ? def : Long.parseLong(o.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static boolean bool(final Map<String, Object> m, final String key, final boolean def) {
		final Object o = m == null ? null : m.get(key);
		if (o instanceof Boolean)
			return (Boolean) o;
		return o == null ? def : "true".equalsIgnoreCase(o.toString()) || "1".equals(o.toString());
	}

	private static final class Reader {
		private final String s;
		private int pos;

		Reader(final String s) {
			this.s = s;
		}

		IllegalArgumentException error(final String what) {
			return new IllegalArgumentException("JSON: " + what + " at " + pos);
		}

		void space() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}

		Object value() {
			if (pos >= s.length())
				throw error("unexpected end");
			final char c = s.charAt(pos);
			switch (c) {
				case '{': return object();
				case '[': return array();
				case '"': return string();
				case 't': return literal("true", Boolean.TRUE);
				case 'f': return literal("false", Boolean.FALSE);
				case 'n': return literal("null", null);
				default: return number();
			}
		}

		private Object literal(final String word, final Object value) {
			if (!s.startsWith(word, pos))
				throw error("unexpected text");
			pos += word.length();
			return value;
		}

		private Map<String, Object> object() {
			final Map<String, Object> map = new LinkedHashMap<>();
			pos++;
			space();
			if (pos < s.length() && s.charAt(pos) == '}') {
				pos++;
				return map;
			}
			while (true) {
				space();
				if (pos >= s.length() || s.charAt(pos) != '"')
					throw error("expected a key");
				final String key = string();
				space();
				if (pos >= s.length() || s.charAt(pos) != ':')
					throw error("expected ':'");
				pos++;
				space();
				map.put(key, value());
				space();
				if (pos >= s.length())
					throw error("unexpected end");
				final char c = s.charAt(pos++);
				if (c == '}')
					return map;
				if (c != ',')
					throw error("expected ',' or '}'");
			}
		}

		private List<Object> array() {
			final List<Object> list = new ArrayList<>();
			pos++;
			space();
			if (pos < s.length() && s.charAt(pos) == ']') {
				pos++;
				return list;
			}
			while (true) {
				space();
				list.add(value());
				space();
				if (pos >= s.length())
					throw error("unexpected end");
				final char c = s.charAt(pos++);
				if (c == ']')
					return list;
				if (c != ',')
					throw error("expected ',' or ']'");
			}
		}

		private String string() {
			final StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				if (pos >= s.length())
					throw error("unterminated string");
				final char c = s.charAt(pos++);
				if (c == '"')
					return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= s.length())
					throw error("unterminated escape");
				final char e = s.charAt(pos++);
				switch (e) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						if (pos + 4 > s.length())
							throw error("bad escape");
						sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					// An unknown escape such as \x yields the bare character here, where standard
					// JSON parsers reject it.
					default: sb.append(e);
				}
			}
		}

		private Number number() {
			final int start = pos;
			// A leading + is accepted because Long.parseLong and Double.parseDouble take it, for
			// example +5 gives 5, although standard JSON rejects it.
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0)
				pos++;
			final String n = s.substring(start, pos);
			if (n.isEmpty())
				throw error("unexpected character");
			try {
				if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0)
					return Long.parseLong(n);
				return Double.parseDouble(n);
			} catch (NumberFormatException ex) {
				throw error("bad number");
			}
		}
	}
}
