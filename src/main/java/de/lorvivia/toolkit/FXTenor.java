package de.lorvivia.toolkit;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tenor (settlement term) of an FX instrument, e.g. "ON", "SPT", "1M", or a settlement date
 * "yyyy-MM-dd". There is one instance per code. Tenors sort by term: overnight, tom-next, spot,
 * spot-next, then periods by length (D, W, M, Y), then dates, then other codes.
 */
public final class FXTenor implements Comparable<FXTenor> {

	private static final Map<String, FXTenor> TENORS = new HashMap<String, FXTenor>();

	/**
	 * Leading zeros are dropped, so "01M" and "1M" both count 30 days.
	 */
	private static final Pattern PERIOD = Pattern.compile("0*([0-9]+)([DWMY])");
	private static final Pattern DATE = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");

	private final String code;
	/** 0 short dates, 1 periods, 2 dates, 3 other */
	private final int group;
	/** Days for short dates and periods (months as 30, years as 365) */
	private final int days;

	private FXTenor(String code) {
		this.code = code;
		// Matching uses the trimmed upper-case code, but the instance keeps the code as given.
		// "1m" and "1M" are distinct instances that sort by code only after the day count.
		String c = code.trim().toUpperCase();
		Matcher m = PERIOD.matcher(c);
		if ("ON".equals(c)) {
			group = 0;
			days = 0;
		} else if ("TN".equals(c)) {
			group = 0;
			days = 1;
		} else if ("SP".equals(c) || "SPT".equals(c) || "SPOT".equals(c)) {
			group = 0;
			days = 2;
		} else if ("SN".equals(c)) {
			group = 0;
			days = 3;
		} else if (m.matches()) {
			group = 1;
			int unit;
			switch (m.group(2).charAt(0)) {
			case 'D': unit = 1; break;
			case 'W': unit = 7; break;
			case 'M': unit = 30; break;
			default: unit = 365; break;
			}
			// E.g. "3M" gives 90 and "1Y" 365, so "12M" (360 days) sorts before "1Y".
			days = Integer.parseInt(m.group(1)) * unit;
		} else {
			group = DATE.matcher(c).matches() ? 2 : 3;
			days = 0;
		}
	}

	/**
	 * The tenor of this code; null for null.
	 */
	public static FXTenor getTenor(String code) {
		if (code == null) return null;
		// The lock keeps one instance per code across threads, so equal codes give the same
		// object.
		synchronized (TENORS) {
			FXTenor tenor = TENORS.get(code);
			if (tenor == null) {
				tenor = new FXTenor(code);
				TENORS.put(code, tenor);
			}
			return tenor;
		}
	}

	public int compareTo(FXTenor o) {
		// Group decides first, so every period sorts after SN and every date after any period.
		if (group != o.group) return group - o.group;
		if (days != o.days) return days - o.days;
		return code.compareTo(o.code);
	}

	@Override
	public String toString() {
		return code;
	}
}
