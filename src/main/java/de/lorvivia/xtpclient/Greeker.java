/*
 * Keeps the greeks of one option in step with the last price of its underlying. The underlying is
 * found through an instrument lookup, possibly later through a change callback. The greeker
 * listens to the underlying's level-1 ticks only while it has listeners of its own. A new last
 * price marks the greeks dirty and notifies listeners, and getGreeks recomputes them lazily from
 * the option's parameters. The nested Manager keeps one greeker per option ID.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.Greeks;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeHomeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class Greeker implements TickerListener {
    /**
     * Replaced on each resubscribe; the change callback acts only for the current lookup.
     */
    private SwingInstrumentExchangeHomeLookup siehl=null;
    private Ticker underlyingTicker=null;
    public interface Listener {
        void greekerChanged(Greeker greeker);
    }

    private ArrayList<Listener> listeners=new ArrayList<Listener>();

    private final Ticker.Manager tickerManager;

    /**
     * Written from the ticker callback and read in getGreeks, hence volatile. It starts true, so
     * the first getGreeks computes.
     */
    private volatile boolean dirty = true;
    private volatile Greeks greeks = null;
    private final Option option;
    /**
     * Last price of the underlying; 0 until a first tick arrives, and fed to Greeks in update.
     */
    private volatile double last;

    public Greeker(Ticker.Manager tickerManager, Option option) {
        this.option = option;
        this.tickerManager = tickerManager;
        resubscribe();
    }

    public void resubscribe() {
        synchronized (listeners) {
            // The greeker is attached to the ticker only while listeners exist, so it is detached
            // under the same condition before the lookup is redone.
            if (listeners.size()>0) {
                if (underlyingTicker != null) {
                    underlyingTicker.removeListener(this);
                }
            }
            siehl=new SwingInstrumentExchangeHomeLookup(option.underlying);
            if (siehl.getState() == Lookup.State.FOUND) {
                underlyingTicker = tickerManager.createTicker(siehl.getInstrumentExchange());
                if (listeners.size()>0) {
                    underlyingTicker.addL1Listener(this);
                }
            } else {
                // When the lookup is still pending, the ticker is created and attached once the
                // lookup reports FOUND; a FAILED state changes nothing.
                siehl.addLookupChangeListener(new Lookup.ChangeListener() {
                    @Override
                    public void lookupChanged(Lookup lookup) {
                        // Callbacks from a lookup replaced by a later resubscribe are ignored.
                        if (lookup==siehl) {
                            Lookup.State state = siehl.getState();
                            if (state==Lookup.State.FAILED) {
                            }
                            if (state==Lookup.State.FOUND) {
                                underlyingTicker = tickerManager.createTicker(siehl.getInstrumentExchange());
                                if (listeners.size()>0) {
                                    underlyingTicker.addL1Listener(Greeker.this);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public void addListener(Listener who) {
        synchronized (listeners){
            if (underlyingTicker != null) {
                // Attaches to the ticker only for the first listener, so the ticker gets this
                // greeker once.
                if (listeners.size() == 0) {
                    underlyingTicker.addL1Listener(this);
                }
            }
            listeners.add(who);
        }
    }

    public void removeListener(Listener who) {
        synchronized (listeners) {
            listeners.remove(who);
            // Detaches when the last listener leaves, so unused greekers receive no ticks.
            if (listeners.size()==0 && underlyingTicker != null) {
                underlyingTicker.removeListener(this);
            }
        }
    }

    public static class Manager {
        private final Ticker.Manager tickerManager;

        public Manager(Ticker.Manager tickerManager) {
            this.tickerManager = tickerManager;
        }

        /**
         * Keyed by option ID; both findGreeker methods read the same keys.
         */
        private final Map<String, Greeker> greekers = new HashMap<>(32);

        public Greeker findGreeker(InstrumentExchange instrumentExchange) {
            synchronized (greekers) {
                return greekers.get(instrumentExchange.getID());
            }
        }

        public Greeker findGreeker(String instrumentExchangeID) {
            synchronized (greekers) {
                return greekers.get(instrumentExchangeID);
            }
        }

        /**
         * Returns the cached greeker for the option's ID, creating one, which starts its lookup,
         * on the first request.
         */
        public Greeker createGreeker(Option option) {
            synchronized (greekers) {
                Greeker greeker = greekers.get(option.getID());
                if (greeker==null) {
                    greeker=new Greeker(tickerManager, option);
                    greekers.put(option.getID(), greeker);
                }
                return greeker;
            }
        }

        public void resubscribeGreekers() {
            synchronized (greekers){
                for(Greeker greeker: greekers.values()){
                   greeker.resubscribe();
                }
            }
        }
    }

    public Greeks getGreeks() {
        // Recomputes only after a new last price; otherwise the cached object is returned.
        if(dirty) update();
        return greeks; // this may cause some inconsistent data
    }

    @Override
    public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
        if (which != underlyingTicker) return;

        // only changes that carry a new last price are of interest
        if ((what & TICKERCHANGED_LAST) == TICKERCHANGED_LAST) {
            Ticker.AgingOwnOrderTick agingFloat = underlyingTicker.getLast();
            if (agingFloat != null) {
                // An unchanged last price neither marks dirty nor notifies.
                if (agingFloat.val != last) {
                    last = agingFloat.val;
                    dirty = true;
                    fireGreekerChanged();
                }
            }
        }
    }

    private void fireGreekerChanged() {
        synchronized (listeners) {
            // Listener callbacks run while the listeners lock is held.
            for (Listener listener : listeners) {
                listener.greekerChanged(this);
            }
        }
    }

    public double getInterestRate(){
        // Option rates are stored as percent: 5 gives 0.05.
        return option.interestRate / 100.0;
    }

    public double getImpliedVolatility(){
        return option.impliedVolatility / 100.0;
    }

    private void update() {
        double impliedVolatility = getImpliedVolatility();
        double interestRate = getInterestRate();
        double expiry = option.yearsUntilExpiry();
        double strikePrice = option.strikePrice;
        // Uses the current last price and the option's expiry, at the time of computing, as
        // inputs.
        greeks = new Greeks(option.optionType, last, expiry, impliedVolatility, strikePrice, interestRate);
        dirty = false;
    }
}
