/*
 * Filters orders by numeric order ID through an Integer filter set that can be inclusive or
 * exclusive and holds single IDs and ranges. The set is changed by the accept/reject methods or by
 * parsing filter text, and it is read back as short text, as an HTML list built from that text,
 * and through settings saved under "orderID". It offers no editor component.
 */
package de.lorvivia.xtpclient.filter;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.Component;
import java.util.Collection;

public class FilterOrderID extends AbstractFilter implements OrderFilterer {

    public static final String ID = "orderid";
    private AbstractFilterSet<Integer> filterSet = new AbstractFilterSet<Integer>() {
        @Override
        public Integer getElement(String id) {
            try {
                return Integer.valueOf(id);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };

    @Override
    public boolean supportsCreateFilterEditor() {
        return false;
    }

    @Override
    public Component createFilterEditor(boolean forPopup) {
        // Always throws, matching supportsCreateFilterEditor() returning false.
        throw new UnsupportedOperationException();
    }

    public FilterSet<Integer> getFilterSet() {
        return filterSet;
    }

    @Override
    public String getFilterText() {
        return filterSet.getText();
    }

    @Override
    public String getFilterLongText() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");

        if (filterSet.isFull()) {
            sb.append(Messages.getString("FilterOrderID.includeOrdersWithAnyIDFilterText")); //$NON-NLS-1$
        } else if (filterSet.isEmpty()) {
            sb.append(Messages.getString("FilterOrderID.excludeOrdersWithAnyIDFilterText")); //$NON-NLS-1$
        } else {
            sb.append(filterSet.isExclusive() ? Messages.getString("FilterOrderID.excludeOrdersWithFollowingIDsFilterText") //$NON-NLS-1$
                    : Messages.getString("FilterOrderID.includeOrdersWithFollowingIDsFilterText")); //$NON-NLS-1$
            // The split marker depends on the mode. For an exclusive text such as "-5-10;20",
            // splitting on '-' gives "", "5" and "10;20". The loop starts at index 1 to skip
            // whatever comes before the first marker.
            String[] list = getFilterText().split(

                    filterSet.isExclusive() ? "\\-" : "\\+"); //$NON-NLS-1$ //$NON-NLS-2$


            for (int i = 1; i < list.length; ++i) {
                sb.append("<li>"); //$NON-NLS-1$
                String s = list[i];

                // an ID range is written as "from;to"
                int rangeSplitterIndex = s.indexOf(';');
                // Index 0 is excluded, so an entry starting with ';' is printed as written and not
                // formatted as a range.
                if (rangeSplitterIndex > 0) {
                    sb.append(MessageFormat.format(
                            Messages.getString("FilterOrderID.orderIDRangeFormat"), //$NON-NLS-1$
                            new Object[]{
                                    s.substring(0, rangeSplitterIndex),
                                    s.substring(rangeSplitterIndex + 1)
                            }
                    ));
                } else {
                    sb.append(s);
                }

                sb.append("</li>"); //$NON-NLS-1$
            }
            sb.append("</ul>"); //$NON-NLS-1$
        }

        sb.append("</body></html>"); //$NON-NLS-1$
        return sb.toString();
    }

    @Override
    public String getFilterType() {
        return ID;
    }

    @Override
    public String getFilterTypeName() {
        return Messages.getString("FilterOrderID.filterTypeName");
    }

    @Override
    public void setFilterText(String filterText) {
        // Puts the set in exclusive mode before the text is parsed, then notifies listeners.
        filterSet.exclusive = true;
        filterSet.setFilterText(filterText);
        fireFilterChanged(CHANGETYPE_EXPANSION);
    }

    /**
     * The accept/reject methods change the set without firing a filter-changed event, unlike
     * setFilterText and copyFrom.
     */
    public void rejectAllOrderIDs() {
        filterSet.rejectAll();
    }

    public void acceptAllOrderIDs() {
        filterSet.acceptAll();
    }

    public void rejectOrderID(Integer orderID) {
        filterSet.reject(orderID);
    }

    public void acceptOrderID(Integer orderID) {
        filterSet.accept(orderID);
    }

    public void acceptOrderIDs(Collection<Integer> orderIDs) {
        for (Integer orderID : orderIDs) {
            filterSet.accept(orderID);
        }
    }

    @Override
    public boolean supportsSetFilterText() {
        return true;
    }

    @Override
    public void loadSettings(UElement filterEl) {
        filterSet.loadSettings(filterEl, "orderID"); //$NON-NLS-1$
    }

    @Override
    public void saveSettings(UElement filterEl) {
        filterSet.saveSettings(filterEl, "orderID"); //$NON-NLS-1$
    }

    @Override
    public boolean filterOrder(Order o) {
        // Accepted only if the set accepts this order's ID.
        return filterSet.isAccepted(o.getID());
    }

    @Override
    public boolean isFull() {
        return filterSet.isFull();
    }

    @Override
    public FilterOrderID shallowClone() {
        // Only narrows the return type of the inherited shallowClone().
        return (FilterOrderID) super.shallowClone();
    }

    @Override
    public FilterOrderID clone() {
        FilterOrderID clone = (FilterOrderID) super.clone();
        // Gives the copy the result of filterSet.clone() in place of whatever super.clone() left
        // in the field.
        clone.filterSet = filterSet.clone();
        return clone;
    }

    @Override
    public void copyFrom(Filter f) {
        // Throws ClassCastException if the argument is not a FilterOrderID.
        FilterOrderID filter = (FilterOrderID) f;
        filterSet.copyFrom(filter.filterSet);
        fireFilterChanged(CHANGETYPE_EXPANSION);
    }
}
