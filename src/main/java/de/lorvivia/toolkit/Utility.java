package de.lorvivia.toolkit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

/**
 * Static helpers shared by the toolkit and the clients: threads, prices, dates, XML documents,
 * JDBC values and strings.
 */
public final class Utility {

	public static final Charset UTF8 = StandardCharsets.UTF_8;

	/**
	 * Prices are rounded to this many decimal places to drop floating point noise.
	 */
	private static final double PRICE_SCALE = 1e8;

	/**
	 * Expiry date standing for "good till cancelled": 9999-12-31 00:00 UTC.
	 */
	private static final long GTC_DATE_MILLIS = 253402214400000L;

	/**
	 * How a price between two valid prices is rounded onto one of them.
	 */
	public enum RoundingMode {
		/** To the nearer one; on a tie to the one with the even step count. */
		HALF_EVEN
	}

	private Utility() {
	}

	public static void startThread(Thread thread) {
		thread.start();
	}

	public static void startThread(ProxyThread thread) {
		thread.start();
	}

	public static byte[] toUTF8Bytes(String s) {
		return s.getBytes(UTF8);
	}

	/**
	 * Rounds away the floating point noise of price arithmetic, e.g. 0.1 + 0.2 gives 0.3.
	 */
	public static double sanitisePrice(double price) {
		// Rounds to 8 decimals; rint sends exact halves to even. 0.1 + 0.2 = 0.30000000000000004
		// scales to 30000000.000000004, which rounds to 30000000, giving 0.3.
		return Math.rint(price * PRICE_SCALE) / PRICE_SCALE;
	}

	/**
	 * Number of decimal places of a price or step, e.g. 0.01 gives 2 and 0.005 gives 3.
	 */
	public static int countDecimalPlaces(double value) {
		int scale = BigDecimal.valueOf(sanitisePrice(value)).stripTrailingZeros().scale();
		// stripTrailingZeros gives a negative scale for whole tens, e.g. -2 for 100, which counts
		// as 0 places.
		return scale < 0 ? 0 : scale;
	}

	public static double addPriceStep(double price, double priceStep) {
		return sanitisePrice(price + priceStep);
	}

	/**
	 * A zero delta snaps the price onto the step grid, as ExchTradeInfo.addPriceSteps does.
	 */
	public static double addPriceSteps(double basePrice, double priceStep, int stepDelta) {
		if (stepDelta == 0) return roundStep(basePrice, priceStep, RoundingMode.HALF_EVEN);
		return sanitisePrice(basePrice + priceStep * stepDelta);
	}

	/**
	 * Rounds price onto below or above, the valid prices around it.
	 */
	public static double round(double price, double above, double below, RoundingMode roundingMode) {
		// Both distances are sanitised so that noise does not break a real tie.
		double toAbove = sanitisePrice(above - price);
		double toBelow = sanitisePrice(price - below);
		if (toBelow < toAbove) return below;
		if (toAbove < toBelow) return above;
		// HALF_EVEN: the candidate that is an even number of steps from zero
		long belowSteps = Math.round(below / (above - below));
		return belowSteps % 2 == 0 ? below : above;
	}

	/**
	 * Rounds price onto a multiple of step.
	 */
	public static double roundStep(double price, double step, RoundingMode roundingMode) {
		// E.g. price 1.23 with step 0.05: floor(24.6) = 24, so below is 1.2 and above 1.25. The
		// distances are 0.03 and 0.02, giving 1.25.
		double floor = Math.floor(price / step);
		double below = sanitisePrice(step * floor);
		double above = sanitisePrice(step * (floor + 1));
		return round(sanitisePrice(price), above, below, roundingMode);
	}

	public static int signum(int value) {
		return Integer.signum(value);
	}

	/**
	 * Formats as RFC-3339 in UTC with milliseconds, e.g. "2024-01-31T12:00:00.000Z", the form
	 * TickDate.parseDate reads.
	 */
	public static String formatDateUTC(Date date) {
		// A new format per call, since SimpleDateFormat must not be shared between threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * Parses a millisecond count or an RFC-3339 date (see TickDate.parseTickDate); null or
	 * unparseable text gives def.
	 */
	public static Date parseDate(String text, Date def) {
		if (text == null) return def;
		try {
			// Copied into a plain Date holding the same milliseconds.
			return new Date(TickDate.parseTickDate(text).getTime());
		} catch (ParseException e) {
			return def;
		}
	}

	public static Date getGTCDate() {
		return new Date(GTC_DATE_MILLIS);
	}

	public static boolean isGTC(Date date) {
		// Any later date counts as good till cancelled too.
		return date.getTime() >= GTC_DATE_MILLIS;
	}

	/**
	 * Cuts s to at most maxLength chars.
	 */
	public static String truncate(String s, int maxLength) {
		if (s.length() <= maxLength) return s;
		return s.substring(0, maxLength);
	}

	/**
	 * Cuts a list separated by separator to at most maxLength chars, dropping the entries that
	 * do not fit whole.
	 */
	public static String truncate(String s, char separator, int maxLength) {
		if (s.length() <= maxLength) return s;
		// Searching back from maxLength also keeps a cut right at maxLength. "ab,cd,ef" with 5
		// gives "ab,cd"; with 4 it gives "ab".
		int cut = s.lastIndexOf(separator, maxLength);
		// No separator within the limit leaves nothing, not a partial first entry.
		return cut < 0 ? "" : s.substring(0, cut);
	}

	/**
	 * Replaces every occurrence of target in sb.
	 */
	public static void replaceAll(StringBuilder sb, String target, String replacement) {
		int ix = sb.indexOf(target);
		while (ix != -1) {
			sb.replace(ix, ix + target.length(), replacement);
			// The search resumes after the inserted text, so a replacement that contains target is
			// not replaced again.
			ix = sb.indexOf(target, ix + replacement.length());
		}
	}

	/**
	 * The column as Double, null for SQL NULL.
	 */
	public static Double getDouble(ResultSet resultSet, int column) throws SQLException {
		double value = resultSet.getDouble(column);
		// getDouble gives 0 for SQL NULL; only wasNull tells the two apart.
		return resultSet.wasNull() ? null : value;
	}

	/**
	 * The column as Integer, null for SQL NULL.
	 */
	public static Integer getInteger(ResultSet resultSet, int column) throws SQLException {
		// getInt gives 0 for SQL NULL; only wasNull tells the two apart.
		int value = resultSet.getInt(column);
		return resultSet.wasNull() ? null : value;
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static UDocument createUDocument() throws ParserConfigurationException {
		return new UDocument(newDocumentBuilder().newDocument());
	}

	public static UDocument loadUDocument(InputStream inputStream)
			throws ParserConfigurationException, SAXException, IOException {
		return new UDocument(newDocumentBuilder().parse(inputStream));
	}

	public static UDocument createUDocument(byte[] xml)
			throws ParserConfigurationException, SAXException, IOException {
		return loadUDocument(new ByteArrayInputStream(xml));
	}

	/**
	 * Writes the document as indented UTF-8 XML.
	 */
	public static void saveUDocument(UDocument document, OutputStream outputStream) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Sets the byte encoding of the output and the encoding named in its XML declaration.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document.getDocument()), new StreamResult(outputStream));
	}
}
