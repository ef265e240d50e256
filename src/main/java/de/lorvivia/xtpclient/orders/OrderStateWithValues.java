/*
 * Holds an order state together with optional values (activation, size, two limit prices, expiry
 * and string flags). Each value is marked absent by a sentinel, and the matching has... method
 * tests for that sentinel. The two create factories pick one of two private nested subclasses from
 * the pending argument. Because the constructors are private, those subclasses are the only
 * concrete kinds. Flags are stored as strings and converted on read by typed getters, which fall
 * back to a default supplied by the caller.
 */
package de.lorvivia.xtpclient.orders;

import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.net.APIHandler;

import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

public abstract class OrderStateWithValues extends OrderState
{
    private static final Logger logger = Logger.getLogger( OrderStateWithValues.class.getName() );

    /**
     * Null means no activation value, and hasActivation tests exactly that.
     */
    public final Boolean activation;
    public final int size;
    /**
     * Double.NEGATIVE_INFINITY marks the price as absent, and both has... checks compare against
     * it. NaN is not equal to it, so a NaN price counts as present.
     */
    public final double limit_price;
    public final double limit_price2;
    public final OrderExpiry expiry;
    /**
     * Never null after construction, because a null map is replaced by Order.INVALID_FLAGS.
     * Absence is then detected by identity with that instance.
     */
    public final Map<String,String> flags;

    /**
     * create produces this class when pending is false, and it overrides hasChangedValues to
     * report true.
     */
    private static final class OrderChangedState extends OrderStateWithValues
    {
        public OrderChangedState( String stateID, String stateText, long changed, String src, String chuser, long dbid ) {
            super( stateID, stateText, changed, src, chuser, dbid );
        }

        public OrderChangedState( String stateID, String stateText, long changed, String src, String chuser, long dbid,
                Boolean activation, int size,
                double limit_price, double limit_price2,
                OrderExpiry expiry, Map<String, String> flags )
        {
            super( stateID, stateText, changed, src, chuser, dbid, activation, size, limit_price, limit_price2, expiry, flags );
        }

        @Override
        public boolean hasChangedValues() {
            return true;
        }
    }

    /**
     * create produces this class when pending is true, and it overrides hasChangeRequestValues to
     * report true.
     */
    private static final class OrderChangeRequestState extends OrderStateWithValues
    {
        public OrderChangeRequestState( String stateID, String stateText, long changed, String src, String chuser, long dbid ) {
            super( stateID, stateText, changed, src, chuser, dbid );
        }

        public OrderChangeRequestState( String stateID, String stateText, long changed, String src, String chuser, long dbid,
                Boolean activation, int size,
                double limit_price, double limit_price2,
                OrderExpiry expiry, Map<String, String> flags )
        {
            super( stateID, stateText, changed, src, chuser, dbid, activation, size, limit_price, limit_price2, expiry, flags );
        }

        @Override
        public boolean hasChangeRequestValues() {
            return true;
        }
    }

    /**
     * Builds a state with every value absent. Pending true yields OrderChangeRequestState, and
     * false yields OrderChangedState.
     */
    public static OrderStateWithValues create( String stateID, String stateText, long changed, String src, String chuser, long dbid, boolean pending ) {
        if ( pending )
            return new OrderChangeRequestState( stateID, stateText, changed, src, chuser, dbid );
        else
            return new OrderChangedState( stateID, stateText, changed, src, chuser, dbid );
    }

    /**
     * Makes the same pending choice as the shorter overload but keeps the given values. A null
     * flags map still becomes INVALID_FLAGS in the constructor.
     */
    public static OrderStateWithValues create( String stateID, String stateText, long changed, String src, String chuser, long dbid,
            Boolean activation, int size,
            double limit_price, double limit_price2,
            OrderExpiry expiry, Map<String, String> flags, boolean pending )
    {
        if ( pending )
            return new OrderChangeRequestState( stateID, stateText, changed, src, chuser, dbid, activation, size,
                    limit_price, limit_price2, expiry, flags );
        else
            return new OrderChangedState( stateID, stateText, changed, src, chuser, dbid, activation, size,
                    limit_price, limit_price2, expiry, flags );
    }

    private OrderStateWithValues( String stateID, String stateText, long changed, String src, String chuser, long dbid ) {
        // Sentinels: null activation, INVALID_SIZE, negative infinity for both prices, invalid expiry
        // and flags, so every has... method reports false.
        this( stateID, stateText, changed, src, chuser, dbid, null, Order.INVALID_SIZE, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Order.INVALID_EXPIRY, Order.INVALID_FLAGS );
    }

    private OrderStateWithValues( String stateID, String stateText, long changed, String src, String chuser, long dbid,
            Boolean activation, int size,
            double limit_price, double limit_price2,
            OrderExpiry expiry, Map<String, String> flags )
    {
        super( stateID, stateText, changed, src, chuser, dbid );
        this.activation = activation;
        this.size = size;
        this.limit_price = limit_price;
        this.limit_price2 = limit_price2;
        this.expiry = expiry;
        // Because of this substitution, getFlag and hasFlag can use the map once hasFlags passes
        // without checking for null.
        this.flags = ( flags == null ? Order.INVALID_FLAGS : flags );
    }

    @Override
    public boolean hasActivation() {
        return ( activation != null );
    }

    public Boolean getActivation() {
        return activation;
    }

    /**
     * Returns null both when there are no flags and when the key is missing, so the result alone
     * cannot tell the two cases apart.
     */
    public String getFlag( String flag ) {
        if ( !hasFlags() )
            return null;
        return flags.get( flag );
    }

    @Override
    public boolean hasFlag( String flag ) {
        if ( !hasFlags() )
            return false;
        return flags.containsKey( flag );
    }

    @Override
    public boolean hasFlags() {
        // This is a reference comparison, so a separate empty map, or one equal to INVALID_FLAGS,
        // still counts as having flags.
        return ( flags != Order.INVALID_FLAGS );
    }

    public Map<String,String> getFlags() {
        return flags;
    }

    /**
     * An absent flag gives def. Any present value, even an empty string, is judged by
     * APIHandler.isTrueLike.
     */
    public boolean getBooleanFlag( String flag, boolean def ) {
        String valStr = getFlag( flag );
        if ( valStr == null )
            return def;
        else
            return APIHandler.isTrueLike( valStr );
    }

    /**
     * A missing flag returns def without logging. An unparsable value such as "2.5" or "abc" logs
     * a warning naming the flag and value, then returns def.
     */
    public int getIntFlag( String flag, int def ) {
        String valStr = getFlag( flag );
        if ( valStr != null ) {
            try {
                return Integer.parseInt( valStr );
            } catch (NumberFormatException nfe) {
                logger.warning("Number format error in "+flag+" flag value '"+valStr+"'");
            }
        }
        return def;
    }

    /**
     * Uses the same fallback as getIntFlag but with Double.parseDouble, so "2.5" parses while
     * "abc" logs a warning and returns def.
     */
    public double getDoubleFlag( String flag, double def ) {
        String valStr = getFlag( flag );
        if ( valStr != null ) {
            try {
                return Double.parseDouble( valStr );
            } catch (NumberFormatException nfe) {
                logger.warning("Number format error in "+flag+" flag value '"+valStr+"'");
            }
        }
        return def;
    }

    /**
     * Follows getIntFlag with Long.parseLong, so values beyond the int range still parse here.
     */
    public long getLongFlag( String flag, long def ) {
        String valStr = getFlag( flag );
        if ( valStr != null ) {
            try {
                return Long.parseLong( valStr );
            } catch (NumberFormatException nfe) {
                logger.warning("Number format error in "+flag+" flag value '"+valStr+"'");
            }
        }
        return def;
    }

    /**
     * A missing flag, or a state without flags, reaches Utility.parseDate as null together with
     * def.
     */
    public Date getDateFlag( String flag, Date def ) {
        return Utility.parseDate( getFlag( flag ), def );
    }

    /**
     * INVALID_STOPMODE when the flag is absent or not an integer.
     */
    public int getStopMode() {
        return getIntFlag( Order.FLAG_STOPMODE, Order.INVALID_STOPMODE );
    }

    /**
     * Returns Order.INVALID_OPENINGCLOSING when the open/close flag is absent or is not an
     * integer.
     */
    public int getOpeningClosing() {
        return getIntFlag( Order.FLAG_OPENCLOSE, Order.INVALID_OPENINGCLOSING );
    }

    @Override
    public boolean hasExpiry() {
        // Treats both a null expiry and one whose isInvalidExpiry is true as absent.
        return ( expiry != null && !expiry.isInvalidExpiry() );
    }

    public OrderExpiry getExpiry() {
        return expiry;
    }

    /**
     * Checks only for null, so a non-null expiry yields its expiryDate time even where hasExpiry
     * reports false. Long.MIN_VALUE is returned only for a null expiry.
     */
    public long getExpiryDate() {
        return ( expiry != null ? expiry.expiryDate.getTime() : Long.MIN_VALUE );
    }

    @Override
    public boolean hasSize() {
        // Order.INVALID_SIZE is the absent marker, and any other int, zero included, counts as a
        // size.
        return ( size != Order.INVALID_SIZE );
    }

    public int getSize() {
        return size;
    }

    @Override
    public boolean hasLimitPrice() {
        return ( limit_price != Double.NEGATIVE_INFINITY );
    }

    public double getLimitPrice() {
        return limit_price;
    }

    @Override
    public boolean hasLimitPrice2() {
        return ( limit_price2 != Double.NEGATIVE_INFINITY );
    }

    public double getLimitPrice2() {
        return limit_price2;
    }
}
