/*
 * Orders L2 ticks by price for the book display: the best bid (highest) or best ask (lowest) comes
 * first, zero prices come before any real price, and nulls go last. Two subclasses break price
 * ties, either by the flags string and then by size, or by size and then by flags. A global
 * setting picks the pair.
 */
package de.lorvivia.xtpclient.marketdata;

import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.XTPMain;

import java.util.Comparator;

public class TickComparator implements Comparator<HistTick> {
    /**
     * Sign factor: -1 for ASK and 1 otherwise, which reverses the price direction.
     */
    private final int r;

    /**
     * Breaks price ties by comparing the flags field with mmidCmp, then by size with larger sizes
     * first.
     */
    private static final class TickPriceThenMMIDComparator extends TickComparator {
        public TickPriceThenMMIDComparator(HistTick.Type type) {
            super(type);
        }

        @Override
        public int compare(HistTick t1, HistTick t2id) {
            int cmp = super.compare(t1, t2id);
            assert (t1 != null && t2id != null);
            if (cmp != 0)
                return cmp;
            cmp = mmidCmp(t1.flags, t2id.flags);
            if (cmp != 0)
                return cmp;
            return sizeCmp(t1.size, t2id.size);
        }
    }

    private static final class TickPriceThenSizeComparator extends TickComparator {
        public TickPriceThenSizeComparator(HistTick.Type type) {
            super(type);
        }


        @Override
        public int compare(HistTick t1, HistTick t2id) {
            int cmp = super.compare(t1, t2id);
            assert (t1 != null && t2id != null);
            if (cmp != 0)
                return cmp;
            cmp = sizeCmp(t1.size, t2id.size);
            if (cmp != 0)
                return cmp;
            return mmidCmp(t1.flags, t2id.flags);
        }
    }


    static final TickComparator BID_TICK_COMPARATOR_PRICE_THEN_MMID = new TickPriceThenMMIDComparator(HistTick.Type.BID);
    static final TickComparator ASK_TICK_COMPARATOR_PRICE_THEN_MMID = new TickPriceThenMMIDComparator(HistTick.Type.ASK);
    static final TickComparator BID_TICK_COMPARATOR_PRICE_THEN_SIZE = new TickPriceThenSizeComparator(HistTick.Type.BID);
    static final TickComparator ASK_TICK_COMPARATOR_PRICE_THEN_SIZE = new TickPriceThenSizeComparator(HistTick.Type.ASK);

    /**
     * The choice is read on every call, so changing the setting affects later sorts. Any type
     * other than ASK gets the bid comparator.
     */
    public static TickComparator getTickComparator(HistTick.Type type) {
        if (XTPMain.ticker_sortL2BySize)
            return type == HistTick.Type.ASK ? ASK_TICK_COMPARATOR_PRICE_THEN_SIZE : BID_TICK_COMPARATOR_PRICE_THEN_SIZE;
        else
            return type == HistTick.Type.ASK ? ASK_TICK_COMPARATOR_PRICE_THEN_MMID : BID_TICK_COMPARATOR_PRICE_THEN_MMID;
    }

    /**
     * Orders larger sizes first: s1=500 and s2=200 give -1.
     */
    protected static int sizeCmp(int s1, int s2)
    {
        if (s1 < s2)
            return 1;
        else if (s1 > s2)
            return -1;
        else
            return 0;
    }

    /**
     * Nulls sort before non-null strings; two non-null strings use natural String order.
     */
    protected static int mmidCmp(String s1, String s2)
    {
        if (s1 != null) {
            if (s2 == null)
                return 1;
            else
                return s1.compareTo(s2);
        } else {
            if (s2 != null)
                return -1;
            else
                return 0;
        }
    }

    public TickComparator(HistTick.Type type) {
        if (type == HistTick.Type.ASK)
            this.r = -1;
        else
            this.r = 1;
    }

    @Override
    public int compare(HistTick t1, HistTick t2) {
        // Worked case for bids (r=1): 101 against 100 returns -1, so 101 sorts first. For asks
        // (r=-1) the same pair returns 1, so 100 sorts first. Equal values return 0 before the
        // zero-price check, so two zeros tie.
        if (t1 == t2)
            return 0;
        if (t1 == null)
            return 1;
        if (t2 == null)
            return -1;
        if (t1.val == t2.val)
            return 0;
        if (t1.val == 0.0d)
            return -1;
        if (t2.val == 0.0d)
            return 1;
        if (t1.val > t2.val)
            return -this.r;
        else if (t1.val < t2.val)
            return this.r;
        else
            return 0;
    }
}
