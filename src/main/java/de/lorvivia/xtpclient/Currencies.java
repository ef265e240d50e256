/*
 * Holds spot rates from the system currency to other currencies and converts amounts between them,
 * with null standing for the system currency. A rate is requested from the quote network the first
 * time it is looked up and held at 1.0 until handleCurrencyTick stores the real value.
 * handleCurrencyTick then tells every still-reachable listener. Listeners are kept only through
 * weak references, so a caller must hold its own reference for notifications to continue. The rate
 * map and listener list are each guarded by their own lock.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Currencies {
	public static interface Listener {
		public void currencyChanged(String currency, double value);
	}

	private static Map<String, Double> currencyMap = new HashMap<String, Double>();
	private static List<WeakReference<Listener>> listeners = new ArrayList<WeakReference<Listener>>();

	public static String getSystemCurrency() {
		return XTPMain.systemCurrency_id;
	}

	public static String getSystemCurrencySymbol() {
		return XTPMain.systemCurrency_symbol;
	}

	/**
	 * Divides by the source rate and multiplies by the target rate: 10 at source rate 2 becomes 5
	 * in the system currency, then 15 at target rate 3; the GBP/GBp pair instead scales by 100.
	 */
	public static double convertCurrency(final String from, final String to, double value) {
		// Identical references, including both null, need no conversion; equal but distinct
		// strings reach the equals check below.
		if (from == to)
			return value;
		if (to == null)
			value /= getCurrencySpot(from);
		else if (from == null)
			value *= getCurrencySpot(to);
		else if (!to.equals(from)) {
			if ("GBP".equals(from) && "GBp".equals(to)) {
				value *= 100.0;
			} else if ("GBp".equals(from) && "GBP".equals(to)) {
				value /= 100.0;
			} else {
				value /= getCurrencySpot(from);
				value *= getCurrencySpot(to);
			}
		}
		return value;
	}

	/**
	 * Same conversion for boxed values, without the GBP/GBp pence rule.
	 */
	public static Double convertCurrency(final String from, final String to, final Double value) {
		if (from == to)
			return value;
		if (to == null)
			return value / getCurrencySpot(from);
		if (from == null)
			return value * getCurrencySpot(to);
		if (!to.equals(from)) {
			double prim = value;
			prim /= getCurrencySpot(from);
			prim *= getCurrencySpot(to);
			return prim;
		}
		return value;
	}

	public static double getCurrencySpot(String dest) {
		if (getSystemCurrency().equals(dest)) {
			return 1.0d;
		}
		synchronized (currencyMap) {
			Double d = currencyMap.get(dest);
			// An unknown currency is stored at 1.0 at once, so the request is sent only on its
			// first lookup.
			if (d == null) {
				d = 1d;
				QuoteNetHandler.requestCurrency(getSystemCurrency(), dest);
				currencyMap.put(dest, d);
			}
			return d;
		}
	}

	public static void resubscribeCurrencies() {
		synchronized (currencyMap) {
			// Re-requests every currency ever looked up, placeholders included.
			for (String currencyID : currencyMap.keySet()) {
				QuoteNetHandler.requestCurrency(getSystemCurrency(), currencyID);
			}
		}
	}

	public static void handleCurrencyTick(String dest, double val) {
		synchronized (currencyMap) {
			currencyMap.put(dest, val);
		}
		synchronized (listeners) {
			// Listeners whose referents were collected are dropped while iterating; the rest are
			// called with the list lock held.
			for (Iterator<WeakReference<Listener>> it = listeners.iterator(); it.hasNext();) {
				WeakReference<Listener> wr = it.next();
				Listener l = wr.get();
				if (l == null) {
					it.remove();
					continue;
				}
				l.currencyChanged(dest, val);
			}
		}
	}

	public static void addListener(Listener l) {
		synchronized (listeners) {
			// Only a weak reference is kept.
			listeners.add(new WeakReference<Listener>(l));
		}
	}

	public static void removeListener(Listener l) {
		synchronized (listeners) {
			Util.removeWeakReferenceTo(listeners, l);
		}
	}

	private Currencies() {
	}
}
