/*
 * Small recursive-descent JSON parser and encoder over a String. parse builds a one-use Json that
 * walks pos through the text. readValue picks a branch by the first character after blanks and
 * calls itself for nested values. Any exception inside parsing, including running off the end,
 * becomes a null result. encode walks maps and lists the other way and escapes strings. The class
 * also has typed getters with defaults, and a random-nonce helper.
 */
package net.brinevio.reaper.game;

import mojo.TextBuffer;

/**
 * JSON text to and from ObjectHashMap (objects), ObjectList (arrays), String, Long or Double
 * (numbers), Boolean and null. Malformed text parses to null.
 */
public final class Json {
	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	/**
	 * A random 64-bit value, the nonce of a signed request.
	 */
	public static long nextLong() {
		// The low half is masked so a negative int does not sign-extend and set all the upper 32
		// bits.
		return ((long) MathUtil.nextBits(32) << 32) | (MathUtil.nextBits(32) & 0xFFFFFFFFL);
	}

	public static String getString(ObjectHashMap map, String key, String defaultValue) {
		Object value = map.get(key);
		// The default also covers a key holding a non-string or null.
		return value instanceof String ? (String) value : defaultValue;
	}

	public static int getInt(ObjectHashMap map, String key, int defaultValue) {
		Object value = map.get(key);
		// Long and Double both pass; intValue truncates, so 2.9 gives 2, and a large Long keeps
		// only its low 32 bits.
		return value instanceof Number ? ((Number) value).intValue() : defaultValue;
	}

	public static ObjectHashMap parseObject(String text) {
		Object value = parse(text);
		return value instanceof ObjectHashMap ? (ObjectHashMap) value : null;
	}

	public static ObjectList parseArray(String text) {
		Object value = parse(text);
		return value instanceof ObjectList ? (ObjectList) value : null;
	}

	/**
	 * Returns any JSON value; the public wrappers narrow it to an object or an array and give null
	 * for any other type.
	 */
	private static Object parse(String text) {
		if (text == null) return null;
		Json parser = new Json(text);
		try {
			Object value = parser.readValue();
			parser.skipSpace();
			// Trailing non-blank text, as in "{} x", makes the whole parse null.
			return parser.pos == text.length() ? value : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String encode(ObjectHashMap map) {
		TextBuffer out = new TextBuffer();
		writeValue(out, map);
		return out.toString();
	}

	private static void writeValue(TextBuffer out, Object value) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof String) {
			writeString(out, (String) value);
		} else if (value instanceof ObjectHashMap) {
			ObjectHashMap map = (ObjectHashMap) value;
			// Keys are cast to String, so a map with a non-string key throws ClassCastException
			// here.
			Object[] keys = map.keyArray();
			out.append('{');
			for (int i = 0; i < keys.length; i++) {
				if (i > 0) out.append(',');
				writeString(out, (String) keys[i]);
				out.append(':');
				writeValue(out, map.get(keys[i]));
			}
			out.append('}');
		} else if (value instanceof ObjectList) {
			ObjectList list = (ObjectList) value;
			out.append('[');
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) out.append(',');
				writeValue(out, list.get(i));
			}
			out.append(']');
		} else {
			// Long, Double and Boolean are written by toString, for example 42, 1.5 and true.
			out.append(value.toString());
		}
	}

	private static void writeString(TextBuffer out, String s) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				if (c < 0x20) {
					String hex = Integer.toHexString(c);
					out.append("\\u");
					for (int j = hex.length(); j < 4; j++) out.append('0');
					out.append(hex);
				} else {
					out.append(c);
				}
			}
		}
		out.append('"');
	}

	private void skipSpace() {
		while (pos < text.length() && text.charAt(pos) <= ' ') pos++;
	}

	private char next() {
		skipSpace();
		// At the end of the text charAt throws, and parse turns that into null.
		return text.charAt(pos);
	}

	private void expect(String word) {
		if (!text.startsWith(word, pos)) throw new IllegalArgumentException(word);
		pos += word.length();
	}

	private Object readValue() {
		char c = next();
		switch (c) {
		case '{': {
			pos++;
			ObjectHashMap map = new ObjectHashMap();
			// An empty object is handled first, so "{}" does not reach the key check below.
			if (next() == '}') { pos++; return map; }
			while (true) {
				if (next() != '"') throw new IllegalArgumentException("key");
				String key = readString();
				if (next() != ':') throw new IllegalArgumentException(":");
				pos++;
				map.put(key, readValue());
				// Reads the separator after each value and steps past it; '}' ends the object and
				// ',' loops to the next key.
				c = next();
				pos++;
				if (c == '}') return map;
				if (c != ',') throw new IllegalArgumentException(",");
			}
		}
		case '[': {
			pos++;
			ObjectList list = new ObjectList();
			if (next() == ']') { pos++; return list; }
			while (true) {
				list.push(readValue());
				c = next();
				pos++;
				if (c == ']') return list;
				if (c != ',') throw new IllegalArgumentException(",");
			}
		}
		case '"':
			return readString();
		case 't':
			expect("true");
			return Boolean.TRUE;
		case 'f':
			expect("false");
			return Boolean.FALSE;
		case 'n':
			expect("null");
			return null;
		// Any other first char is taken as a number; a non-numeric char gives an empty substring,
		// and that parse fails.
		default:
			return readNumber();
		}
	}

	private String readString() {
		pos++; // opening quote
		TextBuffer out = new TextBuffer();
		while (true) {
			// An unterminated string runs past the end and throws, so parse returns null.
			char c = text.charAt(pos++);
			if (c == '"') return out.toString();
			if (c == '\\') {
				c = text.charAt(pos++);
				switch (c) {
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'u':
					// Reads exactly four hex digits; fewer than four left throws, which parse
					// catches.
					c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
					pos += 4;
					break;
				default: break; // '"', '\\' and '/' stand for themselves
				}
			}
			out.append(c);
		}
	}

	private Object readNumber() {
		int start = pos;
		boolean integral = true;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			// Any '.', 'e' or 'E' makes the result a Double, so "12" gives Long 12 and "1e3" gives
			// Double 1000.0.
			if (c == '.' || c == 'e' || c == 'E') integral = false;
			else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9'))) break;
			pos++;
		}
		String number = text.substring(start, pos);
		// A value beyond the long range throws NumberFormatException, so the whole parse gives
		// null.
		if (integral) return Long.valueOf(Long.parseLong(number));
		return Double.valueOf(Double.parseDouble(number));
	}
}
