/*
 * Keeps one shared InstrumentExchange per instrument-and-exchange pair in a static registry keyed
 * by "instrumentID.exchangeID", and answers price-step, trading-hour and symbol questions for that
 * pair. createInstrumentExchange either builds and registers a new entry or overwrites the fields
 * of the existing one, so references held elsewhere see the new data. The price-step methods use
 * the pair's own priceStep when it is nonzero, then the exchange's ExchTradeInfo, then a fixed
 * 0.01. Open and close times come from the exchange's quote info, then its trade info, then a
 * whole-day default. Each missing-data fallback is logged at most once per pair and kind through a
 * shared warning set.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.ExchQuoteInfo;
import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.scripting.ScriptGettable;
import de.lorvivia.xtpclient.stringifier.DelegatingStringifier;
import de.lorvivia.xtpclient.stringifier.Stringifier;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * Tradable Instrument at an Exchange
 */
public final class InstrumentExchange implements LookupElement, Comparable<InstrumentExchange> {
	private static final Logger L = Logger.getLogger(InstrumentExchange.class.getName());
	
	/**
	 * Registry of every pair created so far, keyed by getID(); createInstrumentExchange is the
	 * only writer shown.
	 */
	private static Map<String, InstrumentExchange> instrumentExchanges = new HashMap<String, InstrumentExchange>();
	/**
	 * Pair-and-kind combinations already logged; maybeWarn reads and adds to it only while holding
	 * its lock.
	 */
	private static Set<Warning> warningsEmitted = new HashSet<Warning>();
	
	/**
	 * Key into the per-pair symbols map that getRIC reads.
	 */
	public static final String RIC = StringPools.pool("RIC", StringPools.SYMBOL_TYPE_POOL);
	
	/**
	 * Orders by getMSPID using natural ordering; identical references compare equal, and a null
	 * sorts before any string.
	 */
	public static final Comparator<InstrumentExchange> MSPID_COMPARATOR = new Comparator<InstrumentExchange>() {
		@Override
		public int compare(InstrumentExchange item1, InstrumentExchange item2) {
			String mspid1 = item1.getMSPID();
			String mspid2 = item2.getMSPID();
			
			if(mspid1 == mspid2)
				return 0;
			if(mspid1 == null)
				return -1;
			if(mspid2 == null)
				return 1;
			return NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR.compare(mspid1, mspid2);
		}
	};
	
	/**
	 * getWKN can return null, so pairs without a WKN sort before all others.
	 */
	public static final Comparator<InstrumentExchange> WKN_COMPARATOR = new Comparator<InstrumentExchange>() {
		@Override
		public int compare(InstrumentExchange item1, InstrumentExchange item2) {
			String wkn1 = item1.getWKN();
			String wkn2 = item2.getWKN();
			
			if(wkn1 == wkn2)
				return 0;
			if(wkn1 == null)
				return -1;
			if(wkn2 == null)
				return 1;
			return NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR.compare(wkn1, wkn2);
		}
	};
	
	/**
	 * Uses the ISIN's own compareTo rather than the natural ordering used by the other
	 * comparators.
	 */
	public static final Comparator<InstrumentExchange> ISIN_COMPARATOR = new Comparator<InstrumentExchange>() {
		@Override
		public int compare(InstrumentExchange item1, InstrumentExchange item2) {
			return item1.getInstrument().getISIN().compareTo(item2.getInstrument().getISIN());
		}
	};
	
	public static final Comparator<InstrumentExchange> PREFERRED_SYMBOL_COMPARATOR = new Comparator<InstrumentExchange>() {
		@Override
		public int compare(InstrumentExchange item1, InstrumentExchange item2) {
			return NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR.compare(XTPMain.getPreferredInstrumentSymbol(item1), XTPMain.getPreferredInstrumentSymbol(item2));
		}
	};
	/**
	 * Ties on the preferred symbol, such as one instrument listed at two exchanges, are broken by
	 * the exchange symbol.
	 */
	public static final Comparator<InstrumentExchange> PREFERRED_SYMBOL_AND_EXCHANGE_SYMBOL_COMPARATOR = new Comparator<InstrumentExchange>() {
		@Override
		public int compare(InstrumentExchange item1, InstrumentExchange item2) {
			int r = PREFERRED_SYMBOL_COMPARATOR.compare(item1, item2);
			if(r != 0) return r;
			return NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR.compare(item1.getExchange().getSymbol(), item2.getExchange().getSymbol());
		}
	};
	
	/**
	 * Lets any Exchange stringifier render a pair by converting the pair to its exchange before
	 * delegating.
	 */
	public static class ExchangeStringifier extends DelegatingStringifier<InstrumentExchange, Exchange> {
		public ExchangeStringifier(Stringifier<Exchange> delegate) {
			super(delegate);
		}
		
		@Override
		public Exchange convert(InstrumentExchange from) {
			return from.getExchange();
		}
	}
	
	public static final Stringifier<InstrumentExchange> EXCHANGE_NAME_OR_EMPTY_STRINGIFIER = new ExchangeStringifier(Exchange.NAME_OR_EMPTY_STRINGIFIER);
	public static final Stringifier<InstrumentExchange> EXCHANGE_SYMBOL_STRINGIFIER = new ExchangeStringifier(Exchange.SYMBOL_STRINGIFIER);
	
	/**
	 * Returns null when no pair with that ID has been created.
	 */
	public static InstrumentExchange getInstrumentExchange(String id) {
		return instrumentExchanges.get(id);
	}
	
	/**
	 * The lookup key is built the same way set() builds the ID, so instrument "123" at exchange
	 * "ETR" is stored and found under "123.ETR". A repeat call updates the existing object in
	 * place instead of replacing it.
	 */
	public static InstrumentExchange createInstrumentExchange(Instrument instrument, Exchange exchange, String instrumentSymbol, Map<String, String> instrumentSymbols, String currency, double priceStep, int delay) {
		InstrumentExchange instrumentExchange = getInstrumentExchange(instrument.getID() + "." + exchange.getID());
		if (instrumentExchange == null) {
			instrumentExchange = new InstrumentExchange(instrument, exchange, instrumentSymbol, instrumentSymbols, currency, priceStep, delay);
			instrumentExchanges.put(instrumentExchange.getID(), instrumentExchange);
		} else {
			instrumentExchange.set(instrument, exchange, instrumentSymbol, instrumentSymbols, currency, priceStep, delay);
		}
		return instrumentExchange;
	}

	private enum WarnType {
		PRICESTEP,
		OPEN,
		CLOSE
	}
	
	/**
	 * Identifies one logged warning; equality uses object identity of the pair, which suffices
	 * because the registry holds one object per ID.
	 */
	private static class Warning {
		private final InstrumentExchange instrumentExchange;
		private final WarnType warnType;
		
		public Warning(InstrumentExchange instrumentExchange, WarnType warnType) {
			this.instrumentExchange = instrumentExchange;
			this.warnType = warnType;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof Warning)) return false;
			Warning other = (Warning) obj;
			return instrumentExchange == other.instrumentExchange && warnType == other.warnType;
		}
		
		@Override
		public int hashCode() {
			return instrumentExchange.hashCode() ^ warnType.hashCode();
		}
	}
	
	/**
	 * Set.add returns false for a warning already present, so only the first caller logs it; the
	 * message is prefixed with the pair's ID.
	 */
	private static void maybeWarn(InstrumentExchange instrumentExchange, WarnType warnType, String message) {
		Warning warning = new Warning(instrumentExchange, warnType);
		boolean alreadyEmitted;
		synchronized (warningsEmitted) {
			alreadyEmitted = !warningsEmitted.add(warning);
		}
		if(alreadyEmitted) return;
		message = "[" + instrumentExchange.getID() + "] " + message;
		L.warning(message);
	}
	
	private String id;
	private Instrument instrument;
	private Exchange exchange;
	private String instrumentSymbol;
	/**
	 * Never null: null or empty input becomes an empty map, and any other input is wrapped
	 * read-only.
	 */
	private Map<String, String> symbols;
	private String currency;
	private double priceStep;
	private int delay;

	private InstrumentExchange(Instrument instrument, Exchange exchange, String instrumentSymbol, Map<String, String> instrumentSymbols, String currency, double priceStep, int delay) {
		set(instrument, exchange, instrumentSymbol, instrumentSymbols, currency, priceStep, delay);
	}

	/**
	 * Shared by the constructor and by updates from createInstrumentExchange; the recomputed ID
	 * equals the registry key the object was found under.
	 */
	private void set(Instrument instrument, Exchange exchange, String instrumentSymbol, Map<String, String> instrumentSymbols, String currency, double priceStep, int delay) {
		this.instrument = instrument;
		this.exchange = exchange;
		this.id = instrument.getID() + "." + exchange.getID();
		this.instrumentSymbol = instrumentSymbol;
		if (instrumentSymbols == null || instrumentSymbols.isEmpty()) {
			symbols = Collections.emptyMap();
		} else {
			symbols = Collections.unmodifiableMap(instrumentSymbols);
		}
		this.currency = currency;
		this.priceStep = priceStep;
		this.delay = delay;
	}
	
	/**
	 * Returns the exchange's calendar when it has one; otherwise a new UTC calendar is created on
	 * each call.
	 */
	public Calendar getCalendar() {
		Calendar calendar = exchange.getCalendar();
		if(calendar == null) {
			// the UNIX epoch is at midnight in the UTC timezone
			calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		}
		return calendar;
	}
	
	/**
	 * With no own step, the result is the largest decimal-place count among the exchange's step
	 * increments. Trade info with a missing or empty step table falls through to 0.01 without a
	 * warning.
	 */
	public int getMaxPriceStepDecimalPlaces() {
		if(priceStep != 0) {
			return Utility.countDecimalPlaces(priceStep);
		}
		
		ExchTradeInfo exchTradeInfo = exchange.getTradeInfo();
		if(exchTradeInfo != null) {
			ExchTradeInfo.PriceStep[] steps = exchTradeInfo.steps;
			if(steps != null && steps.length != 0) {
				int maxDP = 0;
				for(ExchTradeInfo.PriceStep step : steps) {
					maxDP = Math.max(maxDP, Utility.countDecimalPlaces(step.increment));
				}
				return maxDP;
			}
		} else {
			maybeWarn(this, WarnType.PRICESTEP, "No ExchTradeInfo available, using 0.01 for priceStep");
		}
		
		return Utility.countDecimalPlaces(0.01);
	}

	/**
	 * A non-positive price always maps to index 0; otherwise the own step, then 0.01 when trade
	 * info is missing, then the exchange's step table decides.
	 */
	public int getPriceStepIndex(double price) {
		if (price <= 0.0d) return 0;
		
		// The cast truncates toward zero; for example, price 10.07 with step 0.05 gives index 201.
		// The small addend keeps a price on a step (0.29 / 0.01 = 28.999...) at its own index.
		if(priceStep != 0) return (int) (price / priceStep + 1e-9);
		
		ExchTradeInfo exchTradeInfo = exchange.getTradeInfo();
		// Unlike getPriceStep, this fallback to 0.01 logs no warning.
		if(exchTradeInfo == null) return (int) (price / 0.01 + 1e-9);
		
		return exchTradeInfo.getPriceStepIndex(price);
	}

	/**
	 * Inverse of getPriceStepIndex for a fixed step: index 201 with step 0.05 gives about 10.05.
	 * Any index of 0 or below gives 0.
	 */
	public double getPriceFromPriceStepIndex(int priceStepIndex) {
		if (priceStepIndex <= 0) return 0.0d;

		if(priceStep != 0) return priceStepIndex * priceStep;
		
		ExchTradeInfo exchTradeInfo = exchange.getTradeInfo();
		if(exchTradeInfo == null) return priceStepIndex * 0.01;
		
		return exchTradeInfo.getPriceFromPriceStepIndex(priceStepIndex);
	}
	
	/**
	 * Applies the same three-level step precedence as the other price-step methods.
	 */
	public double addPriceSteps(double basePrice, int stepDelta) {
		if(priceStep != 0) return Utility.addPriceSteps(basePrice, priceStep, stepDelta);
		
		ExchTradeInfo exchTradeInfo = exchange.getTradeInfo();
		if(exchTradeInfo == null) return Utility.addPriceSteps(basePrice, 0.01, stepDelta);

		return exchTradeInfo.addPriceSteps(basePrice, stepDelta);
	}
	
	public double getPriceStep() {
		return priceStep;
	}

	/**
	 * An exchange step is used only when it is positive; otherwise 0.01 is returned. The warning
	 * is logged only when trade info is missing altogether.
	 */
	public double getPriceStep(double lastPrice, boolean down) {
		if(priceStep != 0) return priceStep;
		
		ExchTradeInfo exchTradeInfo = exchange.getTradeInfo();
		if(exchTradeInfo != null) {
			double exchPriceStep = exchTradeInfo.getPriceStep(lastPrice, down);
			if(exchPriceStep > 0.0d) return exchPriceStep;
		} else {
			maybeWarn(this, WarnType.PRICESTEP, "No ExchTradeInfo available, using 0.01 for priceStep");
		}
		
		return 0.01;
	}
	
	/**
	 * Returns milliseconds after midnight, converting the minute value from quote info, or from
	 * trade info when quote info is absent. For example, open 540 gives 32,400,000 ms.
	 */
	public long getOpen() { 
		long open;

		ExchQuoteInfo quoteInfo = exchange.getQuoteInfo();
		if(quoteInfo != null) {
			// For exchange ID "EUX" and instrument symbols starting with "FGBL", open is moved 60
			// minutes earlier: 540 becomes 480, giving 28,800,000 ms.
			if ("EUX".equals(getExchange().getID()) && getInstrumentSymbol().startsWith("FGBL")) {
				open = ((long) quoteInfo.open - 60) * 60 * 1000;
			} else {
				open = ((long) quoteInfo.open) * 60 * 1000;
			}
		} else {
			ExchTradeInfo tradeInfo = exchange.getTradeInfo();
			if(tradeInfo != null) {
				if ("EUX".equals(getExchange().getID()) && getInstrumentSymbol().startsWith("FGBL")) {
					open = ((long) tradeInfo.open - 60) * 60 * 1000;
				} else {
					open = ((long) tradeInfo.open) * 60 * 1000;
				}
			} else {
				maybeWarn(this, WarnType.OPEN, "No ExchQuoteInfo or ExchTradeInfo, using 'Midnight' for open");
				open = 0;
			}
		}

		return open;
	}

	/**
	 * Same precedence as getOpen, without the one-hour shift; the default 86,400,000 ms is a full
	 * day after midnight.
	 */
	public long getClose() {
		long close;

		ExchQuoteInfo quoteInfo = exchange.getQuoteInfo();
		if(quoteInfo != null) {
			close = ((long) quoteInfo.close) * 60 * 1000;
		} else {
			ExchTradeInfo tradeInfo = exchange.getTradeInfo();
			if(tradeInfo != null) {
				close = ((long) tradeInfo.close) * 60 * 1000;
			} else {
				maybeWarn(this, WarnType.CLOSE, "No ExchQuoteInfo or ExchTradeInfo, using '24 hours past midnight' for close");
				close = 24 * 60 * 60 * 1000;
			}
		}

		return close;
	}
	
	@ScriptGettable
	public Instrument getInstrument() {
		return instrument;
	}

	@ScriptGettable
	public Exchange getExchange() {
		return exchange;
	}

	@ScriptGettable
	public String getInstrumentSymbol() {
		return instrumentSymbol;
	}

	/**
	 * getSymbol uses this exchange symbol, whereas getID uses the exchange ID, so the two strings
	 * can differ.
	 */
	public String getExchangeSymbol() {
		return exchange.getSymbol();
	}
	
	@Override
	@ScriptGettable(id = {"symbol", ""})
	public String getSymbol() {
		return getInstrumentSymbol() + "." + getExchangeSymbol();
	}
	
	@Override
	@ScriptGettable
	public String getID() {
		return id;
	}

	public Map<String, String> getInstrumentSymbols() {
		return symbols;
	}

	/**
	 * Tries the pair's MSPID, the instrument's MSPID, the pair's WKN, then the instrument's WKN,
	 * so pair-level entries override instrument-level ones. Returns "" rather than null when all
	 * are missing.
	 */
	@ScriptGettable
	public String getMSPID() {
		String mspid = symbols.get(Instrument.MSPID);
		if(mspid == null) {
			mspid = instrument.getSymbol(Instrument.MSPID);
		}
		if(mspid == null) {
			mspid = symbols.get(Instrument.WKN);
		}
		if(mspid == null) {
			mspid = instrument.getSymbol(Instrument.WKN);
		}
		
		if(mspid == null) {
			return "";
		} else {
			return mspid;
		}
	}
	
	/**
	 * Falls back to the MSPID only when XTPMain.isMSPIDAlwaysWKN() is true; otherwise the result
	 * may be null.
	 */
	@ScriptGettable
	public String getWKN() {
		String wkn = symbols.get(Instrument.WKN);
		if(wkn == null) {
			wkn = instrument.getSymbol(Instrument.WKN);
		}
		if(wkn == null && XTPMain.isMSPIDAlwaysWKN()) {
			wkn = symbols.get(Instrument.MSPID);
			if(wkn == null) {
				wkn = instrument.getSymbol(Instrument.MSPID);
			}
		}
		return wkn;
	}
	
	@ScriptGettable
	public String getCurrency() {
		return currency;
	}
	
	@ScriptGettable
	public String getRIC() {
		return symbols.get(RIC);
	}
	
	/**
	 * True only when quote info exists, has flags, and those flags contain 'R' or 'K'.
	 */
	public boolean isLevel2QuoteCapable() {
		ExchQuoteInfo quoteInfo = exchange.getQuoteInfo();
		
		if(quoteInfo == null || quoteInfo.flags == null)
			return false;
		if(quoteInfo.flags.indexOf('R') == -1 && quoteInfo.flags.indexOf('K') == -1)
			return false;
		else
			return true;
	}
	
	public int getDelay() {
		return delay;
	}
	
	@Override
	public String toString() {
		return "[InstrumentExchange: " + getID() + "]";
	}

	/**
	 * Orders by the ID string, the same key the registry uses.
	 */
	@Override
	public int compareTo(InstrumentExchange other) {
		return getID().compareTo(other.getID());
	}
	
	public MarkupHandler getMarkupHandler() {
		return exchange.getMarkupHandler(this);
	}
	
	/**
	 * True only for an exact match of the instrument's CFI with "LFFXXX".
	 */
	public boolean isNegativeLimitAllowed() {
		return "LFFXXX".equals(instrument.getCFI());
	}
}
