package de.lorvivia.clienttoolkit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.AWTKeyStroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import de.lorvivia.niftywindow.NiftyWindowPane;

/**
 * Static helpers shared by the client toolkit and the client: number, price, size and date
 * formatting, HTML escaping, clipboard, key bindings, popup placement, weak listener lists and
 * a few platform workarounds.
 */
public class Util {
	private static final Logger L = Logger.getLogger(Util.class.getName());

	/**
	 * Handed out only as clones, because TimeZone is mutable and this instance is shared.
	 */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$

	/**
	 * Key mixed into the stored password of Login.xml. The password is XORed with it and then
	 * written as Base64, so the file holds no plain text and only XML-safe characters.
	 */
	private static final byte[] PW_KEY = "Lorvivia.Login.xml".getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$

	/**
	 * Null until setClientInfo is called; makeTitleString then leaves titles unchanged.
	 */
	private static ClientInfo clientInfo;

	/**
	 * Prices show at least 2 and at most 6 fraction digits. Kept per thread, because number
	 * formats are not thread-safe.
	 */
	private static final ThreadLocal<NumberFormat> PRICE_FORMAT = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			return createPriceFormat();
		}
	};

	/**
	 * Like PRICE_FORMAT but with grouping, e.g. 1234.5 gives "1,234.50" in an English locale.
	 */
	private static final ThreadLocal<NumberFormat> GROUPING_PRICE_FORMAT = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			NumberFormat nf = createPriceFormat();
			nf.setGroupingUsed(true);
			return nf;
		}
	};

	/**
	 * Sizes group digits and show 0 to 6 fraction digits, e.g. 1500 gives "1,500" in an English
	 * locale.
	 */
	private static final ThreadLocal<NumberFormat> SIZE_FORMAT = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			return createSizeFormat();
		}
	};

	/**
	 * Turns an element into the text used when joining elements into a separated list.
	 */
	public interface ToString<T> {
		public String toString(T o);
	}

	private Util() {
	}

	public static ClientInfo getClientInfo() {
		return clientInfo;
	}

	public static void setClientInfo(ClientInfo info) {
		clientInfo = info;
	}

	// ---------------------------------------------------------------- numbers

	public static NumberFormat createNumberFormat(boolean grouping, int minIntegerDigits,
			int maxIntegerDigits, int minFractionDigits, int maxFractionDigits) {
		// Takes the default locale at call time; the per-thread formats keep the locale of their
		// first use on that thread.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setGroupingUsed(grouping);
		nf.setMinimumIntegerDigits(minIntegerDigits);
		nf.setMaximumIntegerDigits(maxIntegerDigits);
		nf.setMinimumFractionDigits(minFractionDigits);
		nf.setMaximumFractionDigits(maxFractionDigits);
		return nf;
	}

	public static NumberFormat createPriceFormat(int minFractionDigits, int maxFractionDigits) {
		// Up to 20 integer digits, because NumberFormat drops leading digits beyond the maximum.
		// With 2 to 6 fraction digits, 1.5 gives "1.50" and 0.1234567 gives "0.123457".
		return createNumberFormat(false, 1, 20, minFractionDigits, maxFractionDigits);
	}

	public static NumberFormat createPriceFormat() {
		return createPriceFormat(2, 6);
	}

	public static NumberFormat create2DPPriceFormat() {
		return createPriceFormat(2, 2);
	}

	public static NumberFormat createSizeFormat() {
		return createNumberFormat(true, 1, 20, 0, 6);
	}

	public static String formatPrice(double price) {
		return formatPrice(price, false);
	}

	public static String formatPrice(double price, boolean grouping) {
		// Each thread builds its own instance on first use, so no format instance is ever used by
		// two threads.
		return (grouping ? GROUPING_PRICE_FORMAT : PRICE_FORMAT).get().format(price);
	}

	/**
	 * Formats with the given price format, with or without grouping; the format itself is left
	 * unchanged.
	 */
	public static String formatPrice(double price, boolean grouping, NumberFormat priceFormat) {
		// Cloned only when grouping differs, so the caller's format, which may be shared, is never
		// changed.
		if (priceFormat.isGroupingUsed() != grouping) {
			priceFormat = (NumberFormat) priceFormat.clone();
			priceFormat.setGroupingUsed(grouping);
		}
		return priceFormat.format(price);
	}

	public static String formatSize(long size) {
		return SIZE_FORMAT.get().format(size);
	}

	public static String formatSize(BigDecimal size) {
		return SIZE_FORMAT.get().format(size);
	}

	/**
	 * @return the number of fraction digits the value needs, e.g. 2 for 0.25 and 0 for 10
	 */
	public static int getFractionDigits(double value) {
		// valueOf goes through Double.toString, so 0.1 has scale 1 instead of a long binary
		// expansion. 10 strips to 1E+1 with scale -1, hence the max with 0.
		return Math.max(0, BigDecimal.valueOf(value).stripTrailingZeros().scale());
	}

	/**
	 * Rounds half up to the given number of fraction digits.
	 */
	public static double roundDecimal(double value, int fractionDigits) {
		// NaN and infinities have no BigDecimal form; valueOf would throw.
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		// Rounding the decimal text makes 2.675 give 2.68 at 2 digits. Negative digits round to
		// tens, hundreds and so on, e.g. 1234 with -2 gives 1200.
		return BigDecimal.valueOf(value).setScale(fractionDigits, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * @return the parsed value, or 0 for null, empty or unparseable text
	 */
	public static double zeroParseDouble(String s) {
		// Whitespace-only text passes this check and gives 0 through the exception. Forms such as
		// "1e3" or "NaN" are returned as parsed.
		if (s == null || s.length() == 0)
			return 0.0;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	public static int zeroParseInt(String s) {
		if (s == null || s.length() == 0)
			return 0;
		try {
			// Values outside the int range count as unparseable and give 0.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- passwords

	public static String encodePW(String password) {
		byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
		return Base64.getEncoder().encodeToString(xorKey(bytes));
	}

	public static String decodePW(String encoded) {
		// trim drops whitespace a file may add around the text; any other invalid Base64 makes the
		// decoder throw IllegalArgumentException.
		byte[] bytes = Base64.getDecoder().decode(encoded.trim());
		// UTF-8 on both sides, so non-ASCII passwords survive the round trip.
		return new String(xorKey(bytes), StandardCharsets.UTF_8);
	}

	/**
	 * XORs in place with the key repeated every PW_KEY.length bytes. Applying it twice gives the
	 * input back, which decodePW relies on; the passed array is changed.
	 */
	private static byte[] xorKey(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++)
			bytes[i] ^= PW_KEY[i % PW_KEY.length];
		return bytes;
	}

	// ---------------------------------------------------------------- strings

	public static String escapeHTML(String s) {
		if (s == null)
			return ""; //$NON-NLS-1$
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break; //$NON-NLS-1$
				case '<': sb.append("&lt;"); break; //$NON-NLS-1$
				case '>': sb.append("&gt;"); break; //$NON-NLS-1$
				case '"': sb.append("&quot;"); break; //$NON-NLS-1$
				// A numeric entity, because &apos; is not defined in HTML 4.
				case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return true for null, empty text and text of whitespace only
	 */
	public static boolean containsOnlyWhitespace(String s) {
		if (s == null)
			return true;
		for (int i = 0; i < s.length(); i++)
			if (!Character.isWhitespace(s.charAt(i)))
				return false;
		return true;
	}

	/**
	 * Replaces the characters that file names may not hold with '_'. Path separators are kept
	 * only when allowPath is set.
	 */
	public static String sanitizeFilename(String name, boolean allowPath) {
		// name must not be null.
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean separator = c == '/' || c == '\\';
			// Control characters are replaced too, e.g. "a:b/c" gives "a_b_c", or "a_b/c" with
			// allowPath.
			if (c < ' ' || ":*?\"<>|".indexOf(c) >= 0 || (separator && !allowPath)) //$NON-NLS-1$
				sb.append('_');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public static String getExceptionMessage(Throwable t) {
		String msg = t.getLocalizedMessage();
		// Falls back to the class name, e.g. "NullPointerException", so the text is never empty.
		if (msg == null || msg.length() == 0)
			return t.getClass().getSimpleName();
		return msg;
	}

	/**
	 * @return the application title form of a window title, e.g. "Login - App Name"
	 */
	public static String makeTitleString(String title) {
		if (clientInfo == null)
			return title;
		return title + " - " + clientInfo.getAppLongName(); //$NON-NLS-1$
	}

	/**
	 * @return a title naming both the kind of window (its short title) and its full title
	 */
	public static String getDescriptiveWindowTitle(NiftyWindowPane pane) {
		String title = pane.getTitle();
		String shortTitle = pane.getShortTitle();
		if (title == null || title.length() == 0)
			return shortTitle;
		// The short title is not repeated, e.g. short "Chart" with title "Chart 1" gives "Chart
		// 1", with title "Daily" gives "Chart: Daily". A null title returns the short title, which
		// may itself be null.
		if (shortTitle == null || shortTitle.length() == 0 || title.contains(shortTitle))
			return title;
		return shortTitle + ": " + title; //$NON-NLS-1$
	}

	public static <T> String collectionToSV(Collection<? extends T> c, ToString<? super T> toString, String separator) {
		return collectionToSV(c, toString, separator, false);
	}

	/**
	 * Joins the elements with the separator; without toString they are joined by their own
	 * toString(). With skipNull, elements that give null are left out.
	 */
	public static <T> String collectionToSV(Collection<? extends T> c, ToString<? super T> toString, String separator,
			boolean skipNull) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (T o : c) {
			// A given toString also receives null elements and must handle them. Without one,
			// nulls give null, which is appended as "null" unless skipNull is set.
			String s = (toString == null) ? (o == null ? null : o.toString()) : toString.toString(o);
			// Skipped elements get no separator, so separators are never doubled.
			if (s == null && skipNull)
				continue;
			if (!first)
				sb.append(separator);
			sb.append(s);
			first = false;
		}
		return sb.toString();
	}

	public static String collectionToCSV(Collection<?> c) {
		return collectionToSV(c, null, ", "); //$NON-NLS-1$
	}

	public static <T> String arrayToCSV(T[] a, ToString<? super T> toString) {
		return collectionToSV(Arrays.asList(a), toString, ", "); //$NON-NLS-1$
	}

	public static Locale getLocale(String languageTag) {
		// Accepts both "de_DE" and "de-DE"; forLanguageTag drops ill-formed parts instead of
		// throwing.
		return Locale.forLanguageTag(languageTag.trim().replace('_', '-'));
	}

	// ---------------------------------------------------------------- dates

	public static TimeZone getUTCTimeZone() {
		return (TimeZone) UTC.clone();
	}

	public static Calendar createUTCCalendar() {
		return Calendar.getInstance(getUTCTimeZone());
	}

	public static SimpleDateFormat createUTCYYYYMMDDFormat() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); //$NON-NLS-1$
		sdf.setTimeZone(getUTCTimeZone());
		return sdf;
	}

	/**
	 * @return the local date given as yyyyMMdd, or null if s is null or not such a date
	 */
	public static Date parseYYYYMMDD(String s) {
		if (s == null)
			return null;
		try {
			// A new instance per call, because SimpleDateFormat is not thread-safe. This one uses
			// the default time zone, unlike createUTCYYYYMMDDFormat. It is lenient, so a day 32
			// rolls into the next month instead of giving null.
			return new SimpleDateFormat("yyyyMMdd").parse(s); //$NON-NLS-1$
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatDate(Date date) {
		if (date == null)
			return null;
		return DateFormat.getDateInstance().format(date);
	}

	/**
	 * Dates falling on today show only the time; all other dates show date and time.
	 */
	public static String formatDateCompact(Date date) {
		if (date == null)
			return ""; //$NON-NLS-1$
		// Today is judged in the default time zone.
		if (isToday(date))
			return DateFormat.getTimeInstance().format(date);
		return DateFormat.getDateTimeInstance().format(date);
	}

	/**
	 * Sets from to the given time and returns the time at which the calendar to shows the same
	 * wall-clock date and time as from. from is modified, to is left unchanged.
	 */
	public static long convertDate(long millis, Calendar from, Calendar to) {
		from.setTimeInMillis(millis);
		// Works on a clone, so the caller's to keeps its time, while its zone and settings are
		// used.
		Calendar target = (Calendar) to.clone();
		convertDate(from, target);
		return target.getTimeInMillis();
	}

	/**
	 * Sets to to the same wall-clock date and time that from shows.
	 */
	public static void convertDate(Calendar from, Calendar to) {
		// clear drops every field of the old time before the wall-clock fields are set. E.g. 10:00
		// read from a UTC calendar gives 10:00 in a zone two hours ahead, an instant two hours
		// earlier.
		to.clear();
		to.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH),
				from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), from.get(Calendar.SECOND));
		to.set(Calendar.MILLISECOND, from.get(Calendar.MILLISECOND));
		// Forces the fields to be computed now, so later changes start from a complete date.
		to.getTimeInMillis();
	}

	/**
	 * @return whether both times fall on the same day in the calendar's time zone; the
	 * calendar is modified
	 */
	public static boolean sameDay(long time1, long time2, Calendar calendar) {
		calendar.setTimeInMillis(time1);
		int year = calendar.get(Calendar.YEAR);
		// The year is compared as well, because the day of the year alone matches the same date in
		// other years.
		int day = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.setTimeInMillis(time2);
		return year == calendar.get(Calendar.YEAR) && day == calendar.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isToday(Date date) {
		// A new calendar per call, so the default time zone at call time applies.
		return sameDay(date.getTime(), System.currentTimeMillis(), Calendar.getInstance());
	}

	public static boolean isEndOfMonth(Calendar calendar) {
		return calendar.get(Calendar.DAY_OF_MONTH) == calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @param month month as in Calendar.MONTH, 0 for January
	 */
	public static String getLocalMonthName(int month) {
		// getMonths has 13 entries, the last empty for a thirteenth month; other indexes outside
		// 0..12 throw.
		return DateFormatSymbols.getInstance(CTMessages.getCurrentLocale()).getMonths()[month];
	}

	public static Calendar getTodayCalendarWithoutTime() {
		Calendar c = Calendar.getInstance();
		// HOUR_OF_DAY rather than HOUR, which would keep the AM/PM half.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * @return today at 23:59:59.999 local time
	 */
	public static Calendar getEndOfToday() {
		Calendar c = getTodayCalendarWithoutTime();
		c.add(Calendar.DAY_OF_MONTH, 1);
		// Adding a day and stepping back 1 ms stays right on days with a daylight saving change,
		// which are not 24 hours long.
		c.add(Calendar.MILLISECOND, -1);
		return c;
	}

	// ---------------------------------------------------------------- weak listener lists

	public static <T> boolean hasListWeakReferenceTo(List<WeakReference<T>> list, Object o) {
		for (WeakReference<T> ref : list)
			if (ref.get() == o)
				return true;
		return false;
	}

	/**
	 * Removes the references to o and those already cleared.
	 *
	 * @return whether a reference to o was removed
	 */
	public static <T> boolean removeWeakReferenceTo(List<WeakReference<T>> list, Object o) {
		boolean removed = false;
		for (Iterator<WeakReference<T>> it = list.iterator(); it.hasNext();) {
			T referent = it.next().get();
			// Cleared references go as well. With o null, only cleared ones are removed, and the
			// result is true if there were any.
			if (referent == o || referent == null) {
				removed |= referent == o;
				it.remove();
			}
		}
		return removed;
	}

	/**
	 * @return the listeners still alive, in list order; cleared references are removed
	 */
	public static <T> T[] getWeakListeners(List<WeakReference<T>> list, T[] template) {
		// The live listeners are held strongly here, so none can be cleared between the check and
		// its use; callers get a snapshot they may notify while the list changes.
		List<T> listeners = new ArrayList<T>(list.size());
		for (Iterator<WeakReference<T>> it = list.iterator(); it.hasNext();) {
			T referent = it.next().get();
			if (referent == null)
				it.remove();
			else
				listeners.add(referent);
		}
		// As in Collection.toArray, the template's type sets the array type; an empty array is
		// enough.
		return listeners.toArray(template);
	}

	// ---------------------------------------------------------------- desktop

	public static void beep() {
		Toolkit.getDefaultToolkit().beep();
	}

	public static void setClip(String text) {
		try {
			StringSelection selection = new StringSelection(text);
			// Throws IllegalStateException while another application holds the clipboard; the text
			// is then not copied and the failure is logged.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
		} catch (IllegalStateException e) {
			L.log(Level.WARNING, "THROW", e); //$NON-NLS-1$
		}
	}

	public static boolean isShowURLAvailable() {
		// Headless is checked first, because Desktop cannot be used there.
		return !GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
	}

	/**
	 * Opens the URL in the system browser.
	 *
	 * @return whether the browser could be started
	 */
	public static boolean showURL(URL url) {
		if (url == null || !isShowURLAvailable())
			return false;
		try {
			// toURI throws for URLs that are not valid URIs; that and browser failures are logged
			// and give false.
			Desktop.getDesktop().browse(url.toURI());
			return true;
		} catch (Exception e) {
			L.log(Level.WARNING, "THROW", e); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Binds the local end of the socket to the given address, if one is given.
	 */
	public static void maybeBindSocket(Socket s, String bindAddress) throws java.io.IOException {
		if (bindAddress == null || bindAddress.trim().length() == 0)
			return;
		// Port 0 lets the system pick the local port. This must happen before connect, and
		// getByName accepts host names as well as literal addresses.
		s.bind(new InetSocketAddress(InetAddress.getByName(bindAddress.trim()), 0));
	}

	/**
	 * Compares with the running Java version; versions from 9 on count as 1.9, 1.10 and so on.
	 */
	public static boolean isJavaVersionAtLeast(int major, int minor, int micro) {
		// E.g. "1.8.0_292" gives 1.8.0, "11.0.2" gives 1.11.0 and "17" gives 1.17.0; the first
		// non-numeric part ends the parse and leaves the rest 0.
		String[] parts = System.getProperty("java.version", "0").split("[._\\-+]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		int[] have = new int[3];
		int offset = 0;
		if (!"1".equals(parts[0])) { //$NON-NLS-1$
			have[0] = 1;
			offset = 1;
		}
		for (int i = 0; i + offset < 3 && i < parts.length; i++) {
			try {
				have[i + offset] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				break;
			}
		}
		int[] want = {major, minor, micro};
		for (int i = 0; i < 3; i++) {
			if (have[i] != want[i])
				return have[i] > want[i];
		}
		// An equal version counts as at least.
		return true;
	}

	// ---------------------------------------------------------------- keys and focus

	/**
	 * Binds the action's accelerator key to the action on the component.
	 */
	public static void addKeyAction(JComponent c, Action action) {
		addKeyAction(c, action, JComponent.WHEN_FOCUSED);
	}

	public static void addKeyAction(JComponent c, Action action, int condition) {
		KeyStroke ks = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
		// Keyed by the action's name, falling back to the action itself; two actions with the same
		// name on one component replace each other.
		Object key = action.getValue(Action.NAME);
		if (key == null)
			key = action;
		c.getInputMap(condition).put(ks, key);
		c.getActionMap().put(key, action);
	}

	public static String keyStrokeToString(KeyStroke ks) {
		if (ks == null)
			return ""; //$NON-NLS-1$
		StringBuilder sb = new StringBuilder();
		String modifiers = InputEvent.getModifiersExText(ks.getModifiers());
		if (modifiers.length() > 0)
			sb.append(modifiers).append('+');
		// Key strokes made from a typed character have no key code, so the character itself is
		// shown.
		if (ks.getKeyCode() == KeyEvent.VK_UNDEFINED)
			sb.append(ks.getKeyChar());
		else
			sb.append(KeyEvent.getKeyText(ks.getKeyCode()));
		return sb.toString();
	}

	public static boolean canAcquireFocus(Component c) {
		return c != null && c.isShowing() && c.isEnabled() && c.isFocusable();
	}

	/**
	 * Adds Enter to the forward focus traversal keys, which the container's children inherit
	 * unless they set their own.
	 */
	public static void bindEnterKeyToFocusNextComponent(Container c) {
		// The returned set cannot be changed, so a copy is extended and set again.
		Set<AWTKeyStroke> keys = new HashSet<AWTKeyStroke>(
				c.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
		keys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		c.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, keys);
	}

	/**
	 * Lets Enter press the button like Space does while it has the focus.
	 */
	public static void bindEnterKeyToButton(AbstractButton button) {
		// "pressed" and "released" are the action names the button UI binds to Space. Binding
		// release too keeps the button from staying armed.
		button.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "pressed"); //$NON-NLS-1$
		button.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "released"); //$NON-NLS-1$
	}

	/**
	 * Makes Tab and Shift-Tab move the focus out of the table instead of between its cells.
	 */
	public static void installTabKeyJTableHack(JTable table) {
		// Traversal keys are taken before key bindings, so the table's own Tab handling between
		// cells no longer runs.
		Set<AWTKeyStroke> forward = new HashSet<AWTKeyStroke>(
				table.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
		forward.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
		table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forward);
		Set<AWTKeyStroke> backward = new HashSet<AWTKeyStroke>(
				table.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
		backward.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK));
		table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backward);
	}

	// ---------------------------------------------------------------- tables and lists

	public static boolean isCellVisible(JTable table, int row, int column) {
		if (row < 0 || row >= table.getRowCount() || column < 0 || column >= table.getColumnCount())
			return false;
		// Spacing is included and any overlap counts, so a partly visible cell is visible.
		Rectangle cell = table.getCellRect(row, column, true);
		return table.getVisibleRect().intersects(cell);
	}

	public static int[] getSelectedRows(ListSelectionModel sm) {
		int min = sm.getMinSelectionIndex();
		int max = sm.getMaxSelectionIndex();
		// Both are -1 when nothing is selected.
		if (min < 0 || max < 0)
			return new int[0];
		// Sized for the whole range and cut to n, e.g. selection 2, 3, 7 gives a range of 6 and
		// the result {2, 3, 7}.
		int[] rows = new int[max - min + 1];
		int n = 0;
		for (int i = min; i <= max; i++)
			if (sm.isSelectedIndex(i))
				rows[n++] = i;
		return Arrays.copyOf(rows, n);
	}

	public static void setLeadAnchorWithoutSelection(DefaultListSelectionModel sm, int lead, int anchor) {
		// Both calls move only the lead and anchor, leaving the selection unchanged.
		sm.moveLeadSelectionIndex(lead);
		sm.setAnchorSelectionIndex(anchor);
	}

	/**
	 * @return the selected cells as the table shows them, as tab separated text and as an HTML
	 * table; null when nothing is selected
	 */
	public static Transferable createTableTransferable(JTable table) {
		int[] rows = table.getSelectedRows();
		int[] cols;
		// Column-only selection copies all rows of the selected columns. Cell selection copies
		// every selected row crossed with every selected column. Otherwise whole selected rows are
		// copied.
		if (table.getColumnSelectionAllowed() && !table.getRowSelectionAllowed()) {
			cols = table.getSelectedColumns();
			rows = new int[table.getRowCount()];
			for (int i = 0; i < rows.length; i++)
				rows[i] = i;
		} else if (table.getColumnSelectionAllowed()) {
			cols = table.getSelectedColumns();
		} else {
			cols = new int[table.getColumnCount()];
			for (int i = 0; i < cols.length; i++)
				cols[i] = i;
		}
		// Null means there is nothing to copy.
		if (rows.length == 0 || cols.length == 0)
			return null;
		StringBuilder plain = new StringBuilder();
		StringBuilder html = new StringBuilder("<html><body><table>\n"); //$NON-NLS-1$
		for (int row : rows) {
			html.append("<tr>"); //$NON-NLS-1$
			for (int i = 0; i < cols.length; i++) {
				// Row and column are view indexes, so the copy follows the sorting and column
				// order shown.
				String text = getCellText(table, row, cols[i]);
				if (i > 0)
					plain.append('\t');
				plain.append(text);
				html.append("<td>").append(escapeHTML(text)).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Every row ends with a newline, the last one too.
			plain.append('\n');
			html.append("</tr>\n"); //$NON-NLS-1$
		}
		html.append("</table></body></html>"); //$NON-NLS-1$
		return new TextTransferable(plain.toString(), html.toString());
	}

	private static String getCellText(JTable table, int row, int column) {
		Object value = table.getValueAt(row, column);
		// The renderer's text is preferred so the copy shows the same formatting as the table.
		Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
		if (c instanceof JLabel) {
			String text = ((JLabel) c).getText();
			// HTML label text would paste markup, so the plain value is used instead.
			if (text != null && !text.startsWith("<html>")) //$NON-NLS-1$
				return text;
		}
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}

	/**
	 * Offers the same cells as HTML and as plain text.
	 */
	private static class TextTransferable implements Transferable {
		private static DataFlavor htmlFlavor;
		static {
			try {
				// With class=String receivers get the HTML as a string. String always loads, so
				// the exception only ends class initialisation.
				htmlFlavor = new DataFlavor("text/html;class=java.lang.String"); //$NON-NLS-1$
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		private final String plain;
		private final String html;

		TextTransferable(String plain, String html) {
			this.plain = plain;
			this.html = html;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			// The flavour order is the order of preference, so targets that take HTML get the
			// table.
			return new DataFlavor[] {htmlFlavor, DataFlavor.stringFlavor};
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return htmlFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (htmlFlavor.equals(flavor))
				return html;
			if (DataFlavor.stringFlavor.equals(flavor))
				return plain;
			throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * @return the whole text of the filtered document
	 */
	public static String getExistingText(DocumentFilter.FilterBypass fb) {
		Document doc = fb.getDocument();
		try {
			// Offsets 0..length are always valid, so the fallback is not expected to be used.
			return doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			return ""; //$NON-NLS-1$
		}
	}

	// ---------------------------------------------------------------- windows and screens

	public static void addInsets(Dimension d, Insets insets) {
		d.width += insets.left + insets.right;
		d.height += insets.top + insets.bottom;
	}

	/**
	 * Moves a popup so it fits on the screen of the invoker. x and y are relative to the invoker,
	 * or screen coordinates if isScreenLocation is set or there is no invoker. With
	 * flipAboveInvoker, a popup that does not fit below its invoker is put above it.
	 *
	 * @return the screen location for the popup
	 */
	public static Point adjustPopupLocationToFitScreen(Component popup, Component invoker, int x, int y,
			boolean isScreenLocation, boolean flipAboveInvoker) {
		Point p = new Point(x, y);
		// An invoker that is not showing has no screen location, so the point is used as given.
		if (invoker != null && !isScreenLocation && invoker.isShowing())
			SwingUtilities.convertPointToScreen(p, invoker);
		if (GraphicsEnvironment.isHeadless())
			return p;

		Dimension size = popup.getSize();
		// A popup not laid out yet has size 0, so its preferred size is used.
		if (size.width == 0 || size.height == 0)
			size = popup.getPreferredSize();

		Rectangle screen = getScreenBounds(invoker != null ? invoker : popup, p);

		// The right edge is fitted first and the left edge wins, e.g. screen 0..1920, width 300 at
		// x 1800 gives 1620, and a popup wider than the screen starts at the left edge.
		if (p.x + size.width > screen.x + screen.width)
			p.x = screen.x + screen.width - size.width;
		if (p.x < screen.x)
			p.x = screen.x;

		if (p.y + size.height > screen.y + screen.height) {
			if (flipAboveInvoker && invoker != null && invoker.isShowing()) {
				Point invokerOnScreen = invoker.getLocationOnScreen();
				int above = invokerOnScreen.y - size.height;
				// The popup's bottom is put at the invoker's top; without room above it is pinned
				// to the screen's bottom.
				p.y = above >= screen.y ? above : screen.y + screen.height - size.height;
			} else {
				p.y = screen.y + screen.height - size.height;
			}
		}
		// A popup taller than the screen keeps its top edge on the screen.
		if (p.y < screen.y)
			p.y = screen.y;
		return p;
	}

	/**
	 * @return the usable area of the screen holding p, without task bars
	 */
	private static Rectangle getScreenBounds(Component c, Point p) {
		GraphicsConfiguration gc = null;
		// The screen is chosen by the point, so the popup stays on the monitor where it opens.
		for (java.awt.GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			GraphicsConfiguration dgc = gd.getDefaultConfiguration();
			if (dgc.getBounds().contains(p)) {
				gc = dgc;
				break;
			}
		}
		// A point on no screen falls back to the component's screen, then to the default one.
		if (gc == null)
			gc = c.getGraphicsConfiguration();
		if (gc == null)
			gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		// Copied so the changes below never touch the rectangle returned by gc.
		Rectangle bounds = new Rectangle(gc.getBounds());
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		fixScreenInsets(Toolkit.getDefaultToolkit(), bounds, insets);
		bounds.x += insets.left;
		bounds.y += insets.top;
		bounds.width -= insets.left + insets.right;
		bounds.height -= insets.top + insets.bottom;
		return bounds;
	}

	/**
	 * Some platforms report negative screen insets or insets that leave no room; these are set
	 * to 0 in place.
	 */
	public static void fixScreenInsets(Toolkit toolkit, Rectangle bounds, Insets insets) {
		insets.top = Math.max(0, insets.top);
		insets.left = Math.max(0, insets.left);
		insets.bottom = Math.max(0, insets.bottom);
		insets.right = Math.max(0, insets.right);
		// E.g. width 1920 with left and right insets of 1000 each: both become 0, and the full
		// width is used.
		if (insets.left + insets.right >= bounds.width) {
			insets.left = 0;
			insets.right = 0;
		}
		if (insets.top + insets.bottom >= bounds.height) {
			insets.top = 0;
			insets.bottom = 0;
		}
	}

	/**
	 * Sets the component's size into its minimum and maximum size.
	 *
	 * @return whether the size had to be changed
	 */
	public static boolean ensureSizeWithinMinMax(Component c) {
		Dimension size = c.getSize();
		Dimension min = c.getMinimumSize();
		Dimension max = c.getMaximumSize();
		// The minimum wins when it exceeds the maximum, e.g. min 100 and max 80 give 100.
		int width = Math.max(min.width, Math.min(max.width, size.width));
		int height = Math.max(min.height, Math.min(max.height, size.height));
		if (width == size.width && height == size.height)
			return false;
		c.setSize(width, height);
		return true;
	}

	/**
	 * Turns a point of a mouse event into screen coordinates, which stay steady while the
	 * component itself is moved.
	 */
	public static void getCursorPosHack(Point p, Component c) {
		// p is changed in place.
		SwingUtilities.convertPointToScreen(p, c);
	}

	/**
	 * Asks the graphics environment to reread the screen configuration, where the runtime allows
	 * it.
	 */
	public static void displayChangedHack() {
		invokeDisplayChanged(GraphicsEnvironment.getLocalGraphicsEnvironment());
	}

	/**
	 * On Windows, tells the window's peer that the display changed, so it picks up the graphics
	 * configuration of the screen it now is on.
	 */
	public static void win32PeerDisplayChangedHack(Component c) {
		if (!System.getProperty("os.name", "").startsWith("Windows")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		try {
			// Relies on runtime internals; any failure, such as a missing class or denied access,
			// is logged at FINE and ignored.
			Class<?> accessorClass = Class.forName("sun.awt.AWTAccessor"); //$NON-NLS-1$
			Object accessor = accessorClass.getMethod("getComponentAccessor").invoke(null); //$NON-NLS-1$
			Method getPeer = accessor.getClass().getMethod("getPeer", Component.class); //$NON-NLS-1$
			getPeer.setAccessible(true);
			invokeDisplayChanged(getPeer.invoke(accessor, c));
		} catch (Throwable t) {
			L.log(Level.FINE, "THROW", t); //$NON-NLS-1$
		}
	}

	private static void invokeDisplayChanged(Object target) {
		if (target == null)
			return;
		try {
			// getMethod finds only public methods, but the target class may not be public, hence
			// setAccessible.
			Method m = target.getClass().getMethod("displayChanged"); //$NON-NLS-1$
			m.setAccessible(true);
			m.invoke(target);
		} catch (Throwable t) {
			L.log(Level.FINE, "THROW", t); //$NON-NLS-1$
		}
	}
}
