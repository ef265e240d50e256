package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lookup that picks a preferred InstrumentExchange for an instrument.
 * <p> The following heuristic is used (in descending order of priority):
 * <ol>
 * <li> The best quality data among the preferred exchanges (according to {@link #getPreferredExchangeMICs(de.lorvivia.xtpclient.Instrument.Type)}, {@link #getInstrumentExchangeQuality(de.lorvivia.xtpclient.InstrumentExchange)}); on equal quality the earlier exchange in the list wins
 * <li> The instrument's home exchange
 * <li> Return null
 * </ol></p>
 */
public class CDSwingInstrumentExchangeGermanHomeLookup extends SwingInstrumentExchangeLookup {
    /**
     * Quality of getInstrumentExchangeQuality representing real-time data
     */
    private static final int BEST_QUALITY = 4;
    /**
     * Returns a priority list of Exchanges in descending order.
     *
     * The first existing instrumentExchange with the highest quality is used; as soon as one with
     * {@link #BEST_QUALITY} is found, the search stops.
     *
     * @param instrumentType instrumentType of the instrument to check
     * @return list of Exchange MIC in preferred order.
     */
    public static List<String> getPreferredExchangeMICs(Instrument.Type instrumentType) {
        switch (instrumentType) {
            case ETF:
                return Arrays.asList("EDG", "EDO", "GDH", "GDM", "EDS", "EDE", "EDF", "EDM", "EDH", "EDD", "EDB", "EDI",
                        "O:7621", "O:4257", "O:7916", "O:7003");
            case FUND:
                return Arrays.asList("EDG", "EDO", "GDM", "EDS", "EDF", "EDM", "EDH", "EDD", "EDB", "EDI", "GDH",
                        "O:7621", "O:4257", "O:7916");
            case BOND:
                return Arrays.asList("EDG", "EDO", "GDH", "GDM", "EDS", "EDD", "EDF", "EDM", "EDH", "EDB", "EDI",
                        "O:7621", "O:4257");
            case WARRANT:
            case CERTIFICATE:
                return Arrays.asList("EDG", "EDO", "GDH", "GDM", "EDS", "EDE", "EDF", "EDM", "EDH", "EDD", "EDB", "EDI");
            default:
                return Arrays.asList("EDG", "EDO", "GDH", "GDM", "EDS", "EDE", "EDF", "EDD", "EDM", "EDH", "EDB", "EDI",
                        "O:7621", "O:4257", "O:7916");
        }

    }

    /**
     * Converts an InstrumentExchange delay and create a quality value from it.
     *
     * @return quality value starting with 1 being the worst and BEST_QUALITY to be the best.
     */
    private static int getInstrumentExchangeQuality(InstrumentExchange instrumentExchange) {
        // Delay maps to quality: 0 gives 4, positive gives 3, -1 gives 2, any other negative gives
        // 1.
        final int delay = instrumentExchange.getDelay();
        if (delay == 0) { // real-time
            return BEST_QUALITY;
        } else if (delay > 0) { // delayed
            return 3;
        } else if (delay == -1) {
            return 2;
        } else {
            return 1;
        }

    }

    private final InstrumentExchangesLookup instrumentExchangesLookup;

    public CDSwingInstrumentExchangeGermanHomeLookup(String request) {
        // No request of its own is sent; the result is derived from a separate lookup of all
        // instrument exchanges for the same request.
        super(request, 0, false);
        instrumentExchangesLookup = new SwingInstrumentExchangesLookup(request);
        // That lookup may already have finished synchronously in its constructor, in which case no
        // change event would follow, so the result is computed immediately.
        if (instrumentExchangesLookup.getState() != State.LOOKING) {
            instrumentExchangesLookupUpdated();
        } else {
            instrumentExchangesLookup.addLookupChangeListener(new ChangeListener() {
                @Override
                public void lookupChanged(Lookup lookup) {
                    instrumentExchangesLookupUpdated();
                }
            });
        }
    }

    private void instrumentExchangesLookupUpdated() {
        if (instrumentExchangesLookup.getState() == State.LOOKING) {
            return;
        } else if (instrumentExchangesLookup.getState() == State.FAILED) {
            setElement(null);
            return;
        }
        // Only listings of the instrument found for the request are considered; if none is found
        // the lookup fails.
        Instrument instrument = Instrument.findInstrument(request);
        if (instrument == null) {
            setElement(null);
            return;
        }
        final List<String> preferredExchangeMICs = getPreferredExchangeMICs(instrument.getType());
        final Map<String, InstrumentExchange> instrumentExchangesByExchangeMIC = new HashMap<String, InstrumentExchange>();
        InstrumentExchange homeInstrumentExchange = null;
        for (InstrumentExchange instrumentExchange : instrumentExchangesLookup.getInstrumentExchanges()) {
            // Identity comparison: entries for other instruments in the reply are skipped.
            if (instrumentExchange.getInstrument() != instrument) {
                continue;
            }
            // If several entries share a MIC, the last one seen wins.
            instrumentExchangesByExchangeMIC.put(instrumentExchange.getExchange().getMIC(), instrumentExchange);
            if (instrumentExchange.getExchange() == instrument.getHomeExchange()) {
                homeInstrumentExchange = instrumentExchange;
            }
        }
        InstrumentExchange bestInstrumentExchange = null;
        // Starts at 0, below the lowest quality of 1, so the first preferred exchange present is
        // always taken.
        int bestInstrumentExchangeQuality = 0;
        for (String preferredExchangeMIC : preferredExchangeMICs) {
            final InstrumentExchange instrumentExchange = instrumentExchangesByExchangeMIC.get(preferredExchangeMIC);
            if (instrumentExchange == null) {
                continue;
            }
            final int quality = getInstrumentExchangeQuality(instrumentExchange);
            // Strictly greater is required, so on equal quality the exchange earlier in the
            // preferred list is kept.
            if (quality <= bestInstrumentExchangeQuality) {
                continue;
            }
            bestInstrumentExchangeQuality = quality;
            bestInstrumentExchange = instrumentExchange;
            if (quality == BEST_QUALITY) {
                break;
            }
        }
        // Falls back to the home exchange only when no preferred exchange is listed; a null result
        // here marks the lookup FAILED.
        if (bestInstrumentExchange == null) {
            bestInstrumentExchange = homeInstrumentExchange;
        }
        setElement(bestInstrumentExchange);
    }

    /**
     * Returns the instrument's ID rather than the request once an exchange is chosen.
     */
    public synchronized String getID() {
        final InstrumentExchange instrumentExchange = getInstrumentExchange();
        if (instrumentExchange != null) return instrumentExchange.getInstrument().getID();
        else return super.getID();
    }
}
