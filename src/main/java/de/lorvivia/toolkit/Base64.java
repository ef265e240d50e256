package de.lorvivia.toolkit;

/**
 * Standard Base64 (RFC 4648, with padding) for texts such as Basic proxy credentials and order
 * comments.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		// One line without breaks, padded with = to a multiple of 4, e.g. 5 bytes give 8
		// characters.
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decodes Base64 text; line breaks in it are skipped.
	 */
	public static byte[] decode(String s) {
		// The MIME decoder skips every character outside the Base64 alphabet, not only line
		// breaks.
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
