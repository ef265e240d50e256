/*
 * Holds per-instrument bid and ask markups keyed by FX group and widens quoted prices by the
 * markup of an account's group. initializeMarkupHandlers rebuilds all handlers from specs and
 * drops any spec whose group Account does not list. Accounts without a group, or whose group has
 * no spec, get the handler's most expensive markup.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.ExchTradeInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MarkupHandler {
    /**
     * Empty until initializeMarkupHandlers runs. After that the map is replaced as a whole and
     * never modified in place.
     */
    private static Map<String, MarkupHandler> allHandlers = Collections.emptyMap();
    static void initializeMarkupHandlers(ExchTradeInfo.MarkupSpec[] mus) {
        Map<String, MarkupHandler> h = new HashMap<String, MarkupHandler>();
        Set<String> allGroups = Account.getAllFXGroups();
        for (ExchTradeInfo.MarkupSpec m : mus) {
            if (allGroups.contains(m.group)) {
                MarkupHandler mh = h.get(m.instrument);
                if (mh == null) {
                    mh = new MarkupHandler();
                    h.put(m.instrument, mh);
                }
                mh.addSpec(m.group, m.markup);
            }
        }
        // The new map is published only after it is fully built, so readers see either the old set
        // of handlers or the complete new one.
        allHandlers = h;
    }
    /**
     * Returns null for an instrument without any accepted spec.
     */
    static MarkupHandler getMarkupHandlerForInstrument(String isin) {
        return allHandlers.get(isin);
    }

    private BidAskMarkup getMUP(Account acc) {
        BidAskMarkup mup = null;
        if (acc != null) {
            String fxGroup = acc.getFXGroup();
            if (fxGroup != null) {
                mup = markups.get(fxGroup);
            }
        }
        return mup == null ? mostExpensiveMUP : mup;
    }

    /**
     * The bid is lowered by the bid markup. For example, 1.2000 with a markup of 0.0002 gives
     * 1.1998.
     */
    public double adjustBid(double bidPrice, Account acc) {
        BidAskMarkup mup = getMUP(acc);
        if (mup != null) {
            return bidPrice - mup.bid;
        } else {
            return bidPrice;
        }
    }

    /**
     * The ask is raised by the ask markup. For example, 1.2000 with a markup of 0.0003 gives
     * 1.2003.
     */
    public double adjustAsk(double askPrice, Account acc) {
        BidAskMarkup mup = getMUP(acc);
        if (mup != null) {
            return askPrice + mup.ask;
        } else {
            return askPrice;
        }
    }
    private static class BidAskMarkup {
        public final double bid;
        public final double ask;
        public BidAskMarkup(double bid, double ask) {
            this.bid = bid;
            this.ask = ask;

        }
    }
    private Map<String, BidAskMarkup> markups = new HashMap<String, BidAskMarkup>();
    private BidAskMarkup mostExpensiveMUP;

    /**
     * One number sets both sides, so "0.0002" gives 0.0002 and 0.0002, while "0.0002 0.0003" gives
     * bid 0.0002 and ask 0.0003. A part that is not a number makes parseDouble throw
     * NumberFormatException.
     */
    private void addSpec(String group, String markup) {
        double bid = 0;
        double ask = 0;
        String[] mp = markup.split(" ");
        if (mp.length >= 1) {
            bid = ask = Double.parseDouble(mp[0]);
        }
        if (mp.length >= 2) {
            ask = Double.parseDouble(mp[1]);
        }
        BidAskMarkup mup = new BidAskMarkup(bid, ask);
        if (mostExpensiveMUP == null) {
            mostExpensiveMUP = mup;
        } else {
            // The stored markup is replaced when either side is larger. With (0.3, 0.1) followed
            // by (0.2, 0.4), the second is kept even though its bid is smaller.
            if (mup.bid > mostExpensiveMUP.bid || mup.ask > mostExpensiveMUP.ask) {
                mostExpensiveMUP = mup;
            }
        }
        markups.put(group, mup);
    }

    /**
     * Instances come only from initializeMarkupHandlers.
     */
    private MarkupHandler() {
    }
}
