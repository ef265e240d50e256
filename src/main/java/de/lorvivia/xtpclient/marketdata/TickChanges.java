/*
 * Accumulates changes as an int bitmask of change flags plus separate bid and ask BitSets, merging
 * other changes in by bitwise OR.
 */
package de.lorvivia.xtpclient.marketdata;

import java.util.BitSet;

public class TickChanges {
    private int changeMask;
    private BitSet l2Bid;
    private BitSet l2Ask;

    public int getChangeMask() {
        return changeMask;
    }

    public BitSet getL2Bid() {
        return l2Bid;
    }

    public BitSet getL2Ask() {
        return l2Ask;
    }

    /**
     * A BitSet that is allocated but has no bits set counts as no change, just like a null one.
     */
    public boolean hasChanges() {
        return changeMask != 0 ||
               (l2Bid != null && !l2Bid.isEmpty()) ||
               (l2Ask != null && !l2Ask.isEmpty());
    }

    public BitSet makeL2Bid() {
        if (l2Bid == null)
            l2Bid = new BitSet();
        return l2Bid;
    }

    public BitSet makeL2Ask() {
        if (l2Ask == null)
            l2Ask = new BitSet();
        return l2Ask;
    }

    public void add(int change) {
        changeMask |= change;
    }

    /**
     * The first merge clones the incoming BitSet so that later OR operations never modify the
     * caller's object. For example, a mask of 0b01 merged with 0b10 gives 0b11.
     */
    public void add(int change, BitSet l2Bid, BitSet l2Ask) {
        if (l2Bid != null) {
            if (this.l2Bid == null)
                this.l2Bid = (BitSet)l2Bid.clone();
            else
                this.l2Bid.or(l2Bid);
        }
        if (l2Ask != null) {
            if (this.l2Ask == null)
                this.l2Ask = (BitSet)l2Ask.clone();
            else
                this.l2Ask.or(l2Ask);
        }
        add(change);
    }
}
