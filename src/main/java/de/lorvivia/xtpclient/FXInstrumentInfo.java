package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.Currency;
import de.lorvivia.toolkit.FXTenor;
import de.lorvivia.toolkit.MultiKey3;
import de.lorvivia.toolkit.MultiKeyHashMap3;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FXInstrumentInfo {
	private static final Logger logger = Logger.getLogger(FXInstrumentInfo.class
			.getName());

	/**
	 * Matches "FX", two three-character currency codes, then either three digits (group 4, days)
	 * or any three characters (group 5, tenor code), and one final digit. Digits are tried first,
	 * so "FXEURUSD0301" yields days "030" and tenor null.
	 */
	private static final Pattern FX_ISIN_PATTERN = Pattern
			.compile("FX(...)(...)(([0-9]{3})|(...))[0-9]");

	public static class ParsedFXInstrumentID {
		/**
		 * CCY1 currency code
		 */
		public final String ccy1Code;

		/**
		 * CCY2 currency code
		 */
		public final String ccy2Code;

		/**
		 * number of days
		 */
		public final String days;

		/**
		 * tenor code like ON, 1M etc.
		 */
		public final String tenorCode;

		public ParsedFXInstrumentID (final String ccy1, final String ccy2,
					final String days, final String tenor) {
			this.ccy1Code = ccy1;
			this.ccy2Code = ccy2;
			this.days = days;
			this.tenorCode = tenor;
		}
	}

	/**
	 * Splits up the instrument Id of a FX instrument into its components. The components can
	 * then be used to retrieve the currency and tenor instances they reference.
	 * 
	 * @param fxInstrumentID instrument id of a FX instrument to split up
	 * @return parsed id of the FX instrument
	 */
	public static ParsedFXInstrumentID parseFXInstrumentID(
			final String fxInstrumentID) {
		final Matcher m = FX_ISIN_PATTERN.matcher(fxInstrumentID);
		// Non-matching IDs give null; callers must check for it.
		if (! m.matches()) {
			logger.config("Unparsable FX ISIN " + fxInstrumentID);
			return null;
		}
		final String ccy1 = m.group(1);
		final String ccy2 = m.group(2);
		final String days = m.group(4);
		final String tenor = m.group(5);
		return new ParsedFXInstrumentID(ccy1, ccy2, days, tenor);
	}

	/**
	 * Interface for a listener that gets notified when FX instrument
	 * infos have been received from the host.
	 */
	public interface FXIListener {
		/**
		 * Called when FX instrument infos were received from the host.
		 * There is no guarantee that this method is called in the event thread.
		 */
		void fxInstrumentInfoAvailable();
	}

    public static class Manager {
        /**
         * this is the complete list of FX instruments (exchanges) we have
         */
        private final MultiKeyHashMap3<Currency, Currency, FXTenor, FXInstrumentInfo> allFXInstrumentExchanges = new MultiKeyHashMap3<Currency, Currency, FXTenor, FXInstrumentInfo>();
        
        /**
         * This maps would allow us to dig the FX instruments in a tree-like
         * structure. A top-level map containing all available FX instruments,
         * mapping the source currency to a map where the key is the target currency
         * and the value a (tenor --> fxInstrument) map
         */
        private final Map<Currency, Map<Currency, Map<FXTenor, FXInstrumentInfo>>> instrumentInfoTree = new TreeMap<Currency, Map<Currency, Map<FXTenor, FXInstrumentInfo>>>();
        	
        /**
         * maps each instrument exchange to its FX instrument info
         */
        private final Map<InstrumentExchange, FXInstrumentInfo> fxByIE = new HashMap<InstrumentExchange, FXInstrumentInfo>();
        
        /**
         * Flag that signals that the set of FX instrument exchanges has
         * already been requested.
         */
        private boolean requested;
        
        /**
         * Flag that signals that the set of FX instrument exchanges has
         * already been received and processed.
         */
        private boolean responded;
        
        /**
         * List of listeners that monitor whether the FX instrument exchanges
         * have been received and are available.
         */
        private final List<FXIListener> listeners = new ArrayList<FXIListener>();
        
        private final DateFormat fxDateFmt = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * Obtains the set of all FX instrument. As this needs to be sent in
         * an own request from the host, there is a possible delay before the
         * listeners and all method calls return correct values.
         *
         * @param l executed once data is available
         */
        public void obtainFXInstrumentInfo(final FXIListener l) {
            // Only the first call sends the search; later calls before the response only queue
            // their listener. After the response the listener is called at once, outside the lock.
            synchronized (this) {
                if (!responded) {
                    if (!requested) {
                        QuoteNetHandler.startSearch(0, "", XTPMain.fx_exchange);
                        requested = true;
                    }
                    listeners.add(l);
                    return;
                }
            }
            l.fxInstrumentInfoAvailable();
        }

        public synchronized Set<Currency> getFromCurrencies() {
            if (!responded)
                return null;
            // Null means the data has not arrived yet, not that there are no currencies. The
            // returned key set is the live, sorted view of the internal map.
            return instrumentInfoTree.keySet();
        }

        public synchronized Map<Currency, Map<FXTenor, FXInstrumentInfo>> getTree(final Currency from) {
            if ((!responded) || (from == null))
                return null;
            return instrumentInfoTree.get(from);
        }

        public synchronized Map<FXTenor, FXInstrumentInfo> getTree(final Currency from, final Currency to) {
            if ((!responded) || (from == null) || (to == null))
                return null;
            final Map<Currency, Map<FXTenor, FXInstrumentInfo>> m = instrumentInfoTree.get(from);
            if (m == null)
                return null;
            return m.get(to);
        }

        public synchronized FXInstrumentInfo get(final Currency from, final Currency to, final FXTenor tenor) {
            if (!responded)
                return null;
            return allFXInstrumentExchanges.get(new MultiKey3(from, to, tenor));
        }

        public synchronized FXInstrumentInfo get(final InstrumentExchange ie) {
            if (!responded)
                return null;
            return fxByIE.get(ie);
        }

        /**
         * A null instrument exchange marks the end of the received list and releases waiting
         * listeners. This method itself takes no lock.
         */
        public void handleFXInstrumentInfo(final InstrumentExchange instrumentExchange) {
            if (instrumentExchange == null) {
                finishedFXInstrumentInfo();
                return;
            }
            final ParsedFXInstrumentID parsedFXInstrumentID = parseFXInstrumentID(instrumentExchange.getInstrument().getID());

            if (parsedFXInstrumentID == null)
                return;

            String tenorCode = parsedFXInstrumentID.tenorCode;

            // A days-style ID has its tenor replaced by a date: characters from index 7 of the
            // symbol are parsed as yyyyMMdd and reformatted as yyyy-MM-dd, e.g. "20240115" becomes
            // "2024-01-15". Symbols shorter than 15 characters or failing to parse keep the tenor
            // from the ID, which is null for this form.
            if (parsedFXInstrumentID.days != null) {
                DateFormat df_parse = new SimpleDateFormat("yyyyMMdd");

                try {
                    String instrumentSymbol = instrumentExchange.getInstrumentSymbol();

                    if (instrumentSymbol.length() < 15) {
                        logger.log(Level.SEVERE, "Bogus FX symbol (too short): " + instrumentExchange);
                    } else {
                        tenorCode = fxDateFmt.format(df_parse.parse(instrumentSymbol.substring(7)));
                    }

                } catch (ParseException pe) {
                    logger.log(Level.SEVERE, "Bogus FX symbol " + instrumentExchange, pe);
                }
            }
            final Currency c1 = Currency.getCurrency(parsedFXInstrumentID.ccy1Code);
            final Currency c2 = Currency.getCurrency(parsedFXInstrumentID.ccy2Code);
            final FXTenor t = FXTenor.getTenor(tenorCode);

            final FXInstrumentInfo fxi = new FXInstrumentInfo(c1, c2, t, instrumentExchange);
            // A later entry with the same currency pair and tenor replaces the earlier one in the
            // lookup maps and the tree.
            allFXInstrumentExchanges.put(new MultiKey3(c1, c2, t), fxi);
            fxByIE.put(instrumentExchange, fxi);

            Map<Currency, Map<FXTenor, FXInstrumentInfo>> mc = instrumentInfoTree.get(c1);
            if (mc == null) {
                mc = new TreeMap<Currency, Map<FXTenor, FXInstrumentInfo>>();
                instrumentInfoTree.put(c1, mc);
            }

            Map<FXTenor, FXInstrumentInfo> mt = mc.get(c2);
            if (mt == null) {
                mt = new TreeMap<FXTenor, FXInstrumentInfo>();
                mc.put(c2, mt);
            }

            mt.put(t, fxi);
        }

        /**
         * Called once all FX instrument exchanges have been received from the network.
         */
        private void finishedFXInstrumentInfo() {
            // Listeners are copied and cleared under the lock, then called outside it, so a
            // listener may call back into the manager without deadlock and each is notified only
            // once.
            final FXIListener[] snapshot;

            synchronized (this) {
                logger.config("Received " + allFXInstrumentExchanges.size() + " FXInstrumentInfos");
                responded = true;
                snapshot = listeners.toArray(new FXIListener[listeners.size()]);
                listeners.clear();
            }

            for (final FXIListener l: snapshot) {
                l.fxInstrumentInfoAvailable();
            }
        }
    }
	
	/**
	 * primary instrument exchange for the instrument to which this info belongs.
	 */
	private final InstrumentExchange ie;
	
	/**
	 * the primary currency
	 */
	private final Currency ccy1;
	
	/**
	 * secondary currency
	 */
	private final Currency ccy2;
	
	/**
	 * the tenor
	 */
	private final FXTenor tenorcode;
	
	protected FXInstrumentInfo(final Currency ccy1, final Currency ccy2, final FXTenor tenorcode, final InstrumentExchange ie) {
		this.ccy1 = ccy1;
		this.ccy2 = ccy2;
		this.tenorcode = tenorcode;
		this.ie = ie;
	}
	
	public InstrumentExchange getInstrumentExchange() {
		return ie;
	}
	
	public Currency getCCY1() {
		return ccy1;
	}
	
	public Currency getCCY2() {
		return ccy2;
	}
	
	public FXTenor getTenor() {
		return tenorcode;
	}
	
	@Override
	public String toString() {
		return "[" + ccy1 + "/" + ccy2 + "/" + tenorcode + "=" + ie + "]";
	}
}
