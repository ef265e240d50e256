package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.TickDate;

/**
 * A level 2 (order book) entry of one market maker: a BID or ASK tick whose flags hold the
 * market maker ID (MMID), with an ECN flag and the number of quotes at this level.
 */
public class L2Tick extends HistTick {

    /**
     * The market maker is an ECN.
     */
    public final boolean ecn;

    /**
     * Number of quotes (rank sum) at this level, 0 if unknown.
     */
    public final int count;

    public L2Tick(Type type, TickDate when, double val, int size, String mmid, boolean ecn, int count) {
        super(type, when, val, size, mmid);
        this.ecn = ecn;
        this.count = count;
    }

    public String getMMID() {
        // The MMID is kept in the inherited flags field.
        return flags;
    }

    @Override
    public int hashCode() {
        // Folds ecn and count into the base hash, so ticks that are equal by equals hash alike.
        return 31 * (31 * super.hashCode() + (ecn ? 1 : 0)) + count;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The cast relies on super.equals having returned false for anything that is not an
        // L2Tick.
        L2Tick other = (L2Tick) obj;
        return ecn == other.ecn && count == other.count;
    }

    @Override
    public String toString() {
        return "[L2Tick: type=" + type + " when=" + when + " val=" + val + " size=" + size + " mmid=" + flags
                + " ecn=" + ecn + " count=" + count + "]";
    }
}
