package de.lorvivia.xtpclient.filter;

import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.orders.OrderGroupType;

import java.util.Arrays;

/**
 * Buy/sell filter for CD orders. The selection logic lives in the base class; this class only
 * supplies the two types.
 */
public class FilterCDOrderType extends AbstractFilterOrderType<FilterCDOrderType.CDOrderType> {
    public static final String ID = "cdOrderType";

    enum CDOrderType implements AbstractFilterOrderType.OrderType {
        BUY("buyAccepted", BuySell.BUY),
        SELL("sellAccepted", BuySell.SELL);
        /**
         * Used as the attribute name in saved settings; renaming it breaks the mapping for stored
         * selections.
         */
        public final String settingsAttr;
        private final BuySell buySell;

        CDOrderType(String settingsAttr, BuySell buySell) {
            this.settingsAttr = settingsAttr;
            this.buySell = buySell;
        }

        @Override
        public String getSettingsAttr() {
            return settingsAttr;
        }

        /**
         * @return true if-and-only-if this order type allows all group-types.
         */
        @Override
        public boolean isAllGroupsAccepted() {
            // CD order types are not tied to an order group, so every group is accepted; this
            // matches the null group below.
            return true;
        }

        /**
         * @return the order group this order type accepts, or null if any order group is accepted.
         */
        @Override
        public OrderGroupType getGroupType() {
            return null;
        }

        @Override
        public String getGroupText() {
            return null;
        }

        /**
         * For CDOrderType objects, returns the BuySell value corresponding to
         * that CDOrderType. For CDOrderType.BUY, return BuySell.BUY;
         * for CDOrderType.SELL, return BuySell.SELL. In either case, the
         * return value is non-null.
         *
         * @return a BuySell value.
         */
        @Override
        public BuySell getBuySell() {
            return buySell;
        }
    }

    public FilterCDOrderType() {
        super(Arrays.asList(CDOrderType.values()));
    }

    @Override
    public String getFilterType() {
        return ID;
    }

    /**
     * Throws ClassCastException for any other filter type. Listeners are notified only after the
     * selection has been copied.
     */
    @Override
    public void copyFrom(Filter f) {
        FilterCDOrderType filter = (FilterCDOrderType) f;
        filterSet.copyFrom(filter.filterSet);
        fireFilterChanged(CHANGETYPE_EXPANSION);
    }
}
