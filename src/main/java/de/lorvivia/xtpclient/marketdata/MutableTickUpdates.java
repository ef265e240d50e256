/*
 * Collects one batch of market-data events for a single instrument-exchange ID through add
 * methods, then exposes them read-only through the TickUpdates getters. Collections are created
 * lazily, so a getter returns null when nothing of that kind was added. L2 entries are kept per
 * side, keyed by MMID: a null value marks that MMID as removed, and a whole-side clear throws away
 * earlier entries for that side.
 */
package de.lorvivia.xtpclient.marketdata;

import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.L2Tick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MutableTickUpdates implements TickUpdates {
    public final String instrumentExchangeID;

    /**
     * Kept apart from phase so that a null phase added through addPhase still counts as a change.
     */
    private boolean phaseChanged;
    private String phase;
    private List<HistTick> l1Ticks;
    /**
     * Pending incremental L2 changes, one map per side, keyed by MMID; a null value is a removal
     * marker and differs from a missing key.
     */
    private Map<String, L2Tick> l2Bid;
    private Map<String, L2Tick> l2Ask;
    /**
     * Set when a whole side is cleared, and stays true even after new ticks refill that side's
     * map.
     */
    private boolean clearL2Bid;
    private boolean clearL2Ask;
    /**
     * Snapshot maps are separate from the incremental ones, and addClearL2 never resets them.
     */
    private Map<String, L2Tick> l2SnapshotBid;
    private Map<String, L2Tick> l2SnapshotAsk;
    private boolean l2SnapshotComplete;

    private boolean feedGone = false;
    private boolean feedChanged = false;
    private int feedChangedScore;
    private int feedChangedQuality;
    private boolean feedQuoteComplete = false;
    /**
     * -1 means no day total size was added in this batch; addDayTotalSize rejects negative values,
     * so callers cannot set this marker themselves.
     */
    private long dayTotalSize = -1;
    /**
     * Only the last completion is kept; a second add replaces the first.
     */
    private SubscriptionCompletion<L1SubscriptionError> l1SubscriptionCompletion;
    private SubscriptionCompletion<L2SubscriptionError> l2SubscriptionCompletion;

    public MutableTickUpdates(String instrumentExchangeID) {
        this.instrumentExchangeID = instrumentExchangeID;
    }

    /**
     * Returns the map for the side and creates it on first use; any type other than BID or ASK
     * throws.
     */
    private Map<String, L2Tick> ensureL2Map(HistTick.Type type) {
        if (type == HistTick.Type.BID) {
            if (l2Bid == null)
                l2Bid = new HashMap<>();
            return l2Bid;
        } else if (type == HistTick.Type.ASK) {
            if (l2Ask == null)
                l2Ask = new HashMap<>();
            return l2Ask;
        } else {
            throw new IllegalArgumentException("type not BID or ASK: " + type);
        }
    }

    private Map<String, L2Tick> ensureL2SnapshotMap(HistTick.Type type) {
        if (type == HistTick.Type.BID) {
            if (l2SnapshotBid == null)
                l2SnapshotBid = new HashMap<>();
            return l2SnapshotBid;
        } else if (type == HistTick.Type.ASK) {
            if (l2SnapshotAsk == null)
                l2SnapshotAsk = new HashMap<>();
            return l2SnapshotAsk;
        } else {
            throw new IllegalArgumentException("type not BID or ASK: " + type);
        }
    }


    public void addL1SubscriptionCompleted(L1SubscriptionError subscriptionError,
                                           String longError)
    {
        l1SubscriptionCompletion = new SubscriptionCompletion<>(subscriptionError, longError);
    }

    public void addL2SubscriptionCompleted(L2SubscriptionError subscriptionError,
                                           String longError)
    {
        l2SubscriptionCompletion = new SubscriptionCompletion<>(subscriptionError, longError);
    }


    public void addDayTotalSize(long dayTotalSize) {
        if (dayTotalSize < 0) {
            throw new IllegalArgumentException("dayTotalSize < 0");
        }
        this.dayTotalSize = dayTotalSize;
    }


    public void addPhase(String phase) {
        this.phase = phase;
        this.phaseChanged = true;
    }

    /**
     * Null ticks are ignored, and the rest keep the order in which they were added.
     */
    public void addL1Tick(HistTick l1Tick)
    {
        if (l1Tick == null)
            return;
        if (l1Ticks == null)
            l1Ticks = new ArrayList<>(8);
        l1Ticks.add(l1Tick);
    }

    /**
     * A later tick with the same MMID on the same side replaces the earlier one within this batch.
     */
    public void addL2Tick(L2Tick l2Tick) {
        ensureL2Map(l2Tick.type).put(l2Tick.getMMID(), l2Tick);
    }

    /**
     * Puts null instead of removing the key, so the removal remains visible through getL2Bid or
     * getL2Ask.
     */
    public void addClearL2(HistTick.Type type, String mmid) {
        ensureL2Map(type).put(mmid, null);
    }

    /**
     * Dropping the map discards the per-MMID updates added earlier for that side, and ticks added
     * afterwards go into a fresh map, so clear followed by add keeps only the later ticks.
     */
    public void addClearL2(HistTick.Type type) {
        if (type == HistTick.Type.BID) {
            clearL2Bid = true;
            l2Bid = null;
        } else if (type == HistTick.Type.ASK) {
            clearL2Ask = true;
            l2Ask = null;
        } else {
            throw new IllegalArgumentException("type not BID or ASK: " + type);
        }
    }

    public void addL2SnapshotTick(L2Tick l2Tick) {
        ensureL2SnapshotMap(l2Tick.type).put(l2Tick.getMMID(), l2Tick);
    }

    public void addClearL2Snapshot(HistTick.Type type, String mmid) {
        ensureL2SnapshotMap(type).put(mmid, null);
    }

    public void addL2SnapshotComplete() {
        l2SnapshotComplete = true;
    }

    public void addFeedGone() {
        this.feedGone = true;
    }

    /**
     * Repeated calls keep only the last score and quality.
     */
    public void addFeedChanged(int score, int quality) {
        this.feedChanged = true;
        this.feedChangedScore = score;
        this.feedChangedQuality = quality;
    }

    public void addFeedQuoteComplete() {
        this.feedQuoteComplete = true;
    }

    @Override
    public String getInstrumentExchangeID() {
        return instrumentExchangeID;
    }

    /**
     * Returns the internal list itself, or null if no tick was added, so later additions are
     * visible through an earlier returned reference.
     */
    @Override
    public List<HistTick> getL1Ticks()
    {
        return l1Ticks;
    }

    @Override
    public Map<String, L2Tick> getL2Bid() {
        return l2Bid;
    }

    @Override
    public Map<String, L2Tick> getL2Ask() {
        return l2Ask;
    }

    @Override
    public boolean shouldClearL2Bid() {
        return clearL2Bid;
    }

    @Override
    public boolean shouldClearL2Ask() {
        return clearL2Ask;
    }

    @Override
    public Map<String, L2Tick> getL2SnapshotBid() {
        return l2SnapshotBid;
    }

    @Override
    public Map<String, L2Tick> getL2SnapshotAsk() {
        return l2SnapshotAsk;
    }

    @Override
    public boolean isL2SnapshotComplete() {
        return l2SnapshotComplete;
    }

    @Override
    public boolean isPhaseChanged() {
        return phaseChanged;
    }

    @Override
    public String getPhase() {
        return phase;
    }

    @Override
    public long getDayTotalSize() {
        return dayTotalSize;
    }

    @Override
    public boolean isFeedGone() {
        return feedGone;
    }

    @Override
    public boolean isFeedChanged() {
        return feedChanged;
    }

    @Override
    public int getFeedChangedScore() {
        return feedChangedScore;
    }

    @Override
    public int getFeedChangedQuality() {
        return feedChangedQuality;
    }

    @Override
    public boolean isFeedQuoteComplete() {
        return feedQuoteComplete;
    }

    @Override
    public SubscriptionCompletion<L1SubscriptionError> getL1SubscriptionCompletion() {
        return l1SubscriptionCompletion;
    }

    @Override
    public SubscriptionCompletion<L2SubscriptionError> getL2SubscriptionCompletion() {
        return l2SubscriptionCompletion;
    }
}
