package de.lorvivia.toolkit;

/**
 * Reads the '|'-separated positional fields of a quote server line, e.g. "DE0001|ETR|3|x".
 *
 * Free text fields come escaped with backslashes, the same way TMsg escapes its values: "\d"
 * stands for the separator '|', "\r" and "\n" for CR and LF, "\\" for a backslash, and any other
 * escaped char for itself (so "\|" is a '|' too). A '|' after a backslash never separates fields.
 * nextToken returns a field as it is on the line; nextTokenFromEscapedString and unescapeString
 * undo the escaping.
 *
 * Fields may be empty ("a||b" has three); a line ends its last field, so "a|" has two, "a" and
 * "". When all fields are read, nextToken returns null.
 */
public class CmdTokenizer {

	public static final char SEPARATOR = '|';
	public static final char ESCAPE = '\\';

	private final String line;
	private final int start;
	/** Start of the next field, or line.length() + 1 once every field has been read. */
	private int pos;

	public CmdTokenizer(String line) {
		this(line, 0);
	}

	/**
	 * Tokenizes line from index start on, e.g. after a one-char command code.
	 */
	public CmdTokenizer(String line, int start) {
		this.line = line;
		this.start = start;
		this.pos = start;
	}

	/** The end of the field starting at from: the next unescaped separator, or the line end. */
	private int fieldEnd(int from) {
		final int len = line.length();
		int i = from;
		while (i < len) {
			char c = line.charAt(i);
			if (c == SEPARATOR) break;
			// An escape also skips the char after it, so "\|" stays inside the field. A lone
			// backslash at the line end steps one past the length, which the min below clamps.
			i += (c == ESCAPE) ? 2 : 1;
		}
		return Math.min(i, len);
	}

	public boolean hasMoreTokens() {
		// pos equal to the length still leaves one field, the empty one after a trailing
		// separator. For "a|", reading "a" leaves pos 2, and the next token is "".
		return pos <= line.length();
	}

	/**
	 * The number of fields not read yet.
	 */
	public int countTokens() {
		int count = 0;
		// Each step jumps past the separator. The last field ends at the length, so p becomes
		// length + 1 and the loop stops. An empty line counts one field.
		for (int p = pos; p <= line.length(); p = fieldEnd(p) + 1) {
			count++;
		}
		return count;
	}

	/**
	 * The next field as it is on the line, or null if all fields have been read.
	 */
	public String nextToken() {
		if (!hasMoreTokens()) return null;
		int end = fieldEnd(pos);
		String token = line.substring(pos, end);
		// Past the separator; after the last field this is length + 1, which ends hasMoreTokens.
		pos = end + 1;
		return token;
	}

	public String nextTokenAsNewString() {
		String token = nextToken();
		return token == null ? null : new String(token);
	}

	public String nextTokenFromEscapedString() {
		return unescapeString(nextToken());
	}

	public void skipToken() {
		nextToken();
	}

	public void skipTokens(int count) {
		for (int i = 0; i < count; i++) {
			nextToken();
		}
	}

	/**
	 * Continues with field number index (0 being the first one), e.g. to read fields again.
	 */
	public void setScanIndex(int index) {
		// Rescans from start, so the cost grows with index.
		pos = start;
		skipTokens(index);
	}

	private String nextNumberToken() {
		String token = nextToken();
		// A missing field is reported with the same exception type as text that is no number.
		if (token == null) throw new NumberFormatException("no more fields in: " + line);
		return token;
	}

	public int nextTokenAsInt() {
		return Integer.parseInt(nextNumberToken());
	}

	/**
	 * The next field as int, def if it is missing or no number.
	 */
	public int nextTokenAsInt(int def) {
		String token = nextToken();
		if (token == null) return def;
		try {
			return Integer.parseInt(token);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The next field as Integer, null if it is missing or empty.
	 */
	public Integer nextTokenAsInteger() {
		String token = nextToken();
		if (token == null || token.isEmpty()) return null;
		// Unlike nextTokenAsInt(int), text that is no number throws NumberFormatException here.
		return Integer.valueOf(token);
	}

	public long nextTokenAsLong() {
		return Long.parseLong(nextNumberToken());
	}

	public double nextTokenAsDouble() {
		return Double.parseDouble(nextNumberToken());
	}

	/**
	 * The next field as double, def if it is missing or no number.
	 */
	public double nextTokenAsDouble(double def) {
		String token = nextToken();
		if (token == null) return def;
		try {
			return Double.parseDouble(token);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Undoes the backslash escaping of a field; null stays null. A trailing lone backslash is
	 * dropped.
	 */
	public static String unescapeString(String s) {
		// Text without a backslash is returned as the same instance.
		if (s == null || s.indexOf(ESCAPE) == -1) return s;
		final int len = s.length();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c != ESCAPE) {
				sb.append(c);
			} else if (++i < len) {
				c = s.charAt(i);
				if (c == 'd') sb.append(SEPARATOR);
				else if (c == 'r') sb.append('\r');
				else if (c == 'n') sb.append('\n');
				else sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// The whole text from start on, including fields already read.
		return line.substring(start);
	}
}
