/*
 * Combines four fixed sub-filters (account, exchange, order state and API order) into one order
 * filter that accepts an order only when every sub-filter accepts it. Before any sub-filter runs,
 * it rejects orders without an IFOID unless a global setting lets them through. The sub-filters
 * are registered through the inherited addSubFilter, so changes they report are passed on to this
 * filter's listeners. It has no editor and no settings persistence of its own; those calls throw.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.Component;

public class APIFilter extends AbstractCompositeFilter<OrderFilterer>
        implements CompositeOrderFilterer {

    public static final String ID = "api";

    public APIFilter() {
        OrderFilterer filterAccount = new FilterAccount();
        OrderFilterer filterExchange = new FilterExchange();
        OrderFilterer filterOrderState = new FilterOrderState();
        OrderFilterer filterAPIOrder = new FilterAPIOrder();

        // Registration order is the order filterOrder consults the sub-filters in, stopping at the
        // first one that rejects.
        super.addSubFilter(filterAccount);
        super.addSubFilter(filterExchange);
        super.addSubFilter(filterOrderState);
        super.addSubFilter(filterAPIOrder);
    }

    @Override
    public boolean filterOrder(Order o) {
        // With the setting off, an order lacking an IFOID is rejected without any sub-filter being
        // asked.
        if (!XTPMain.orders_showOrdersLackingIFOID && o.getIFOID() == null) {
            return false;
        }
        for (OrderFilterer of : subFilters) {
            if (!of.filterOrder(o)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean supportsCreateFilterEditor() {
        return false;
    }

    @Override
    public Component createFilterEditor(boolean forPopup) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFilterType() {
        return ID;
    }

    @Override
    public String getFilterTypeName() {
        return Messages.getString("APIFilter.filterTypeName");
    }

    @Override
    public void loadSettings(UElement filterEl) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveSettings(UElement filterEl) {
        throw new UnsupportedOperationException();
    }

    @Override
    public APIFilter shallowClone() {
        return (APIFilter) super.shallowClone();
    }

    @Override
    public APIFilter clone() {
        return (APIFilter) super.clone();
    }

}
