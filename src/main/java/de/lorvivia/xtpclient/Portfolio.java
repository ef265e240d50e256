/*
 * Holds the latest portfolio snapshot, a list of entries plus a cutoff point, or else an error
 * text, and notifies listeners whenever either one changes. The first listener to be added sends a
 * single portfolio request through TradeNetHandler. Incoming data then arrives through set or
 * reportError, and each of these replaces the state and notifies every live listener. Listeners
 * are held only by weak references, so one that nothing else references can be dropped without
 * notice; callers must keep their own strong reference.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.xtpclient.net.TradeNetHandler;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class Portfolio {
	private static final Logger L = Logger.getLogger(Portfolio.class.getName());

	public static class FallbackPrice {
		public final double price;
		public final String currency;

		public FallbackPrice(double price, String currency) {
			// Double.compare orders -0.0 below 0.0, so a negative zero is rejected as well.
			if (Double.compare(price, 0.0) < 0) {
				throw new IllegalArgumentException("price < 0.0: " + price);
			}
			this.price = price;
			this.currency = currency;
		}
	}

	public static class PortfolioEntry {
		public final Account account;
		public final String instrumentID;
		public final BigDecimal openSize;
		public final double fifoUnrealisedCost;
		public final double unrealisedCost;
		public final BigDecimal buyTotalSize;
		public final double buyTotalCost;
		public final BigDecimal sellTotalSize;
		public final double sellTotalCost;
		public final double priceFactor;
		public final String symbols;
		public final String name;
		public final Map<String, String> moreProperties;
		public final FallbackPrice fallbackPrice;

		public PortfolioEntry(Account account, String instrumentID, BigDecimal openSize, double fifoUnrealisedCost, double unrealisedCost, BigDecimal buyTotalSize, double buyTotalCost, BigDecimal sellTotalSize, double sellTotalCost, double priceFactor, String symbols, String name, Map<String, String> moreProperties, FallbackPrice fallbackPrice) {
			// When no buy or sell totals are given, they are derived from the open position. For
			// example, openSize -5 with unrealisedCost 120 gives sellTotalSize 5 and sellTotalCost
			// -120, while openSize 0 leaves all the totals at zero.
			if (buyTotalSize.signum() == 0 && sellTotalSize.signum() == 0) {
				if (openSize.signum() < 0) {
					sellTotalSize = openSize.negate();
					sellTotalCost = 0.0 - unrealisedCost;
				} else if (openSize.signum() > 0) {
					buyTotalSize = openSize;
					buyTotalCost = unrealisedCost;
				}
			}
			// The check only logs a warning and the entry is still built; for example buy 10, sell
			// 3 and open 6 would log one.
			if (buyTotalSize.subtract(sellTotalSize).compareTo(openSize) != 0) {
				L.warning("Creating portfolio entry for " + instrumentID + " (" + account +
						") with buyTotalSize (" + buyTotalSize +
						") - sellTotalSize (" + sellTotalSize +
						") != openSize (" + openSize + ")");
			}
			this.account = account;
			this.instrumentID = instrumentID;
			this.openSize = openSize;
			this.fifoUnrealisedCost = fifoUnrealisedCost;
			this.unrealisedCost = unrealisedCost;
			this.buyTotalSize = buyTotalSize;
			this.buyTotalCost = buyTotalCost;
			this.sellTotalSize = sellTotalSize;
			this.sellTotalCost = sellTotalCost;
			this.priceFactor = priceFactor;
			this.symbols = symbols;
			this.name = name;
			this.moreProperties = moreProperties;
			this.fallbackPrice = fallbackPrice;
		}

	}

	private String errorText = null;
	private boolean portfolioRequested = false;
	private List<WeakReference<PortfolioChangeListener>> portfolioChangeListeners = new ArrayList<WeakReference<PortfolioChangeListener>>();
	/**
	 * Starts as an empty list, so getIterator works before any data has arrived.
	 */
	private List<PortfolioEntry> portfolio = Collections.emptyList();
	private long cutoffPoint;

	public String getErrorText() {
		return errorText;
	}

	public Iterator<PortfolioEntry> getIterator() {
		// set and reportError swap the list reference, so an iterator taken earlier keeps walking
		// the old list.
		return portfolio.iterator();
	}

	public long getCutoffPoint() {
		return cutoffPoint;
	}

	public void reportError(String errorText) {
		this.errorText = errorText;
		// Entries and cutoff are cleared, so readers never see old data next to an error.
		this.portfolio = Collections.emptyList();
		this.cutoffPoint = 0;
		notifyListeners();
	}

	public void set(List<PortfolioEntry> entries, long cutoffPoint) {
		// The caller's list is stored by reference, and any error from an earlier reportError is
		// cleared.
		this.portfolio = entries;
		this.cutoffPoint = cutoffPoint;
		this.errorText = null;
		notifyListeners();
	}

	private void notifyListeners() {
		List<PortfolioChangeListener> liveListeners = null;
		// Live listeners are gathered and dead references pruned under the lock. The callbacks
		// below run after the lock is released, so a listener may add or remove listeners while it
		// is being notified.
		synchronized (portfolioChangeListeners) {
			Iterator<WeakReference<PortfolioChangeListener>> it = portfolioChangeListeners.iterator();
			while (it.hasNext()) {
				WeakReference<PortfolioChangeListener> weakListener = it.next();
				PortfolioChangeListener listener = weakListener.get();
				if (listener != null) {
					if (liveListeners == null) {
						liveListeners = new ArrayList<PortfolioChangeListener>();
					}
					liveListeners.add(listener);
				} else {
					it.remove(); // remove dead weak reference
				}
			}
		}
		if (liveListeners != null) {
			for (PortfolioChangeListener listener : liveListeners) {
				listener.portfolioChanged();
			}
		}
	}

	public boolean isPortfolioDesired() {
		return portfolioRequested;
	}

	public void addPortfolioChangeListener(PortfolioChangeListener l) {
		// The request is sent only once, since nothing here resets the flag, not even removing all
		// listeners.
		if (!portfolioRequested) {
			portfolioRequested = true;
			TradeNetHandler.doRequestPortfolio();
		}
		synchronized (portfolioChangeListeners) {
			// The duplicate check stops the same listener from being registered, and notified,
			// twice.
			if (!Util.hasListWeakReferenceTo(portfolioChangeListeners, l)) {
				portfolioChangeListeners.add(new WeakReference<PortfolioChangeListener>(l));
			}
		}
	}

	public boolean removePortfolioChangeListener(PortfolioChangeListener l) {
		// Uses the same lock as add and notifyListeners, so a removal cannot interleave with the
		// pruning iteration.
		synchronized (portfolioChangeListeners) {
			return Util.removeWeakReferenceTo(portfolioChangeListeners, l);
		}
	}

	public interface PortfolioChangeListener {
		public void portfolioChanged();
	}

}
