package de.lorvivia.xtpclient;

import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.xtpclient.net.TradeNetHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * This class manages the flow to send combined trades or release them to the server and by receiving a trades-synch the communication back for
 * changed trades.
 * 
 */
public class CombinedTradesManager {

    /**
     * small struct to generate a key by the execution ID (dbid) and the order ID.
     * Which is needed to identify a trade object within the client.
     * 
     */
    public static class GhostTrade {
        public final Integer orderID;
        public final long execID;

        /**
         * The key is the pair of order id and execution dbid; a null order id is allowed and
         * matches only another null.
         */
        public GhostTrade(Integer orderID, long execID) {
            this.orderID = orderID;
            this.execID = execID;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Standard Long hash folding the high and low 32 bits.
            result = prime * result + (int) (this.execID ^ (this.execID >>> 32));
            result = prime * result + ((this.orderID == null) ? 0 : this.orderID.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            GhostTrade other = (GhostTrade) obj;
            if (this.execID != other.execID) return false;
            if (this.orderID == null) {
                if (other.orderID != null) return false;
            } else if (!this.orderID.equals(other.orderID)) return false;
            return true;
        }
    }

    /**
     * Listener interface to handle combined trades.
     *
     */
    public static interface CombinedTradesListener {

        /**
         * Called when combined trades changed.
         * 
         * @param tradesToRelease
         *            may be null
         * @param newCombinations
         *            may be null
         */
        void combinedTradesChanged(Set<GhostTrade> tradesToRelease, Map<GhostTrade, Long> newCombinations);
    }

    /**
     * Combined trades request parameter for each request which is send to
     * the server.
     * 
     */
    public class CTRequest {
        public final Integer rid;
        public final Set<TradesModel.CombinedTrade> newCombinedTrades;
        public final Set<TradesModel.Trade> tradesToRelease;

        public CTRequest(Set<TradesModel.CombinedTrade> newCombinedTrades, Set<TradesModel.Trade> tradesToRelease) {
            // Each request takes the next sequential id; the counter is not synchronized, so
            // requests should be built on one thread.
            this.rid = Integer.valueOf(CombinedTradesManager.this.currentRequestID++);
            this.newCombinedTrades = newCombinedTrades;
            this.tradesToRelease = tradesToRelease;
        }
    }

    private long currentCombinationID = 0;
    private int currentRequestID = 0;
    private Map<GhostTrade, Long> tradeToCombinationMap = new HashMap<>();
    private List<CombinedTradesListener> combinedTradeListener = new ArrayList<>();

    /**
     * Get an new combination id. The method increases the internal combination id counter after it returns the current one.
     * 
     * @return next combination id
     */
    public Long getNextCombinationID() {
        // Post-increment: the first call returns 0, the next 1.
        return this.currentCombinationID++;
    }

    /**
     * Get the combination id for the ghost trade if known.
     * 
     * @param gt
     * @return the combination id or <code>null</code> if the trade is not touched
     */
    public Long getCombinationIDForGhostTrade(GhostTrade gt) {
        return this.tradeToCombinationMap.get(gt);
    }

    /**
     * Get the number of known trades sharing the combination of the first trade of this combined trade
     * 
     * @param ct
     * @return number of known trades in this combined trade
     */
    public int getCompleteCombinationTradeCount(TradesModel.CombinedTrade ct) {
        // Counts all map entries whose combination id equals the first trade's; if that trade is
        // unknown, the id is null and the count is 0, as map values are never matched against
        // null.
        TradesModel.Trade t = ct.trades.get(0);
        if (t != null) {
            Long combinationID = this.tradeToCombinationMap.get(new GhostTrade(t.o.getID(), t.e.dbid));
            int count = 0;
            for (Long id : this.tradeToCombinationMap.values()) {
                if (id.equals(combinationID)) {
                    count++;
                }
            }
            return count;
        } else {
            return 0;
        }
    }

    /**
     * Handle function for combined trades response from the server.
     * 
     * @param toRelease
     *            set of {@link GhostTrade}s to release
     * @param toCombine
     *            map with new combinations
     * @param error
     *            if &gt; 0 the errorText is shown in a dialog and nothing is changed
     * @param errorText
     *            the human readable error
     */
    public void handleGhostCombinedTrades(Set<GhostTrade> toRelease, Map<GhostTrade, Long> toCombine, int error, String errorText) {
        // Any positive error aborts before the map changes; a zero or negative error is treated as
        // success.
        if (error > 0) {
            NiftyOptionPane.showConfirmDialog(XTPEnvironment.findActiveFrame(), errorText, "Combined Trades Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, "combinedTradeErrorMessageDialog");
            return;
        }

        // Releases are removed before new combinations are added, so a trade both released and
        // combined ends up combined.
        synchronized (this.tradeToCombinationMap) {
            for (GhostTrade t : toRelease) {
                this.tradeToCombinationMap.remove(t);
            }

            this.tradeToCombinationMap.putAll(toCombine);
        }

        // Empty sets become null, as the listener contract allows; both arguments must be non-null
        // on entry.
        if (toRelease.size() <= 0) {
            toRelease = null;
        }

        if (toCombine.size() <= 0) {
            toCombine = null;
        }

        fireCombinedTradesChanged(toCombine, toRelease);
    }

    public void changeCombinedTrades(Set<TradesModel.CombinedTrade> newCombinedTrades, Set<TradesModel.Trade> tradesToRelease) {
        CTRequest request = new CTRequest(newCombinedTrades, tradesToRelease);
        // The map changes only when the server response reaches handleGhostCombinedTrades, not
        // here.
        TradeNetHandler.sendCombineTrades(request, "ctm"); //$NON-NLS-1$
    }

    public void addCombinedTradeListener(CombinedTradesListener l) {
        this.combinedTradeListener.add(l);
    }

    public void removeCombinedTradeListener(CombinedTradesListener l) {
        this.combinedTradeListener.remove(l);
    }

    /**
     * Parameter order is swapped relative to the listener call; keep the mapping when editing.
     */
    private void fireCombinedTradesChanged(Map<GhostTrade, Long> newCombinations, Set<GhostTrade> tradesToRelease) {
        for (CombinedTradesListener l : this.combinedTradeListener) {
            l.combinedTradesChanged(tradesToRelease, newCombinations);
        }
    }
}
