package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.scripting.ScriptGettable;

import java.text.NumberFormat;
import java.util.EnumSet;

/**
 * Represents a single historical tick entry.
 */
public class HistTick implements Hist, Comparable<HistTick> {

    /**
     * Enumeration of possible types a HistTick entry is.
     */
    public static enum Type {
        /**
         * A "last" value, which usually is an executed trade.
         */
        LAST,
        /**
         * An asked value.
         */
        ASK,
        /**
         * A bid value.
         */
        BID,
        /**
         * A high value.
         */
        HIGH,
        /**
         * A low value.
         */
        LOW,
        /**
         * A value from before trading phase started
         */
        PRE,
        /**
         * A price from market open, derived from first trades
         */
        OPEN,
        /**
         * An indicative value.
         */
        IND,
        /**
         * A new trading phase
         */
        PHASE;
    }

    /**
     * A tick whose val equals this is a market entry rather than a priced one, so a real price of
     * exactly zero cannot be told apart from market.
     */
    public static final double VAL_MARKET = 0d;

    /**
     * Decodes a bit mask where bit n stands for the Type with ordinal n; bits with no matching
     * Type are ignored, so 0 gives an empty set.
     */
    public static EnumSet<Type> toEnumSet(int types) {
        EnumSet<Type> enumSet =  EnumSet.noneOf(Type.class);

        for(Type type : Type.values()) {
            if( (types & (1 << type.ordinal())) != 0 ) {
                enumSet.add(type);
            }
        }

        return enumSet;
    }

    /**
     * Inverse of toEnumSet: LAST and BID give 1<<0 | 1<<2 = 5. Reordering or inserting Type
     * constants changes the meaning of every stored mask.
     */
    public static int toIntMask(EnumSet<Type> types) {
        int mask = 0;

        for(Type type: types) {
            mask |= 1 << type.ordinal();
        }

        return mask;
    }

    /**
     * The type of this value.
     */
    public final Type type;

    /**
     * Date of this tick.
     */
    public final TickDate when;

    /**
     * Actual value of this tick, or {@link #VAL_MARKET} for market (the value if the Type is LAST, ASK, BID, ...).
     */
    @ScriptGettable(id="price")
    public final double val;

    /**
     * Exchange specific flags for this tick.
     */
    @ScriptGettable
    public final String flags;

    /**
     * Size of this tick.
     */
    @ScriptGettable
    public final int size;

    /**
     * Creates a new instance with the given values.
     * @param type Type of this tick.
     * @param when Date of this tick
     * @param val Actual value, or {@link #VAL_MARKET} for market "value"
     * @param size Size of this tick
     * @param flags Exchange specific flags
     */
    public HistTick(Type type, TickDate when, double val, int size, String flags) {
        this.type = type;
        this.when = when;
        this.val = val;
        this.size = size;
        this.flags = flags;
    }

    /**
     * Compares with another HistTick entry for ordering by date.
     * @param o The other entry to compare with
     * @return Ordering result.
     */
    @Override
    public int compareTo(HistTick o) {
        // Orders by date only, so two ticks with the same date compare as 0 even when equals() is
        // false; sorted sets would drop one of them.
        return when.compareTo(o.when);
    }

    public Double getValAsDouble() {
        return new Double(val);
    }

    public boolean isMarket() {
        return val == VAL_MARKET;
    }

    public Long getSizeAsLong() {
        // Widening from int, so the value never overflows.
        return (long) size;
    }

    @ScriptGettable(id="")
    public String getScriptGettableDefault() {
        NumberFormat priceFormat = NumberFormat.getNumberInstance();
        priceFormat.setMinimumFractionDigits(2);
        priceFormat.setMaximumFractionDigits(6);
        return NumberFormat.getIntegerInstance().format(size)+"@"+priceFormat.format(val);
    }

    @Override
    public String toString() {
        return "[HistTick: type="+type+" when="+when+" val="+val+" size="+size+" flags="+flags+"]";
    }

    @Override
    public long getTimeInMillis() {
        return when.getTime();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((flags == null) ? 0 : flags.hashCode());
        result = prime * result + size;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        long temp;
        // Hashes the bit pattern, matching equals(), so NaN equals NaN while 0.0 and -0.0 differ.
        temp = Double.doubleToLongBits(val);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((when == null) ? 0 : when.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class check, so a subclass instance never equals a HistTick even with the same
        // fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        HistTick other = (HistTick) obj;
        if (flags == null) {
            if (other.flags != null) {
                return false;
            }
        } else if (!flags.equals(other.flags)) {
            return false;
        }
        if (size != other.size) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        if (Double.doubleToLongBits(val) != Double.doubleToLongBits(other.val)) {
            return false;
        }
        if (when == null) {
            if (other.when != null) {
                return false;
            }
        } else if (!when.equals(other.when)) {
            return false;
        }
        return true;
    }

}
