/*
 * Filters orders by kind, where each kind is an enum constant giving buy or sell plus one order
 * group type or all groups, and a filter set records which kinds are accepted. For an order,
 * filterOrder finds the first kind matching its side and group and returns that kind's accepted
 * state; an order matching no kind passes. The same list of kinds drives setFilter, the summary
 * texts, and saving and loading one boolean attribute per kind. Both editors work on the shared
 * filter set, and fireFilterChanged holds back weaker change events while noNotify is set.
 */
package de.lorvivia.xtpclient.filter;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.OrderText;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderGroup;
import de.lorvivia.xtpclient.orders.OrderGroupType;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public abstract class AbstractFilterOrderType<T extends Enum<T> & AbstractFilterOrderType.OrderType>
extends AbstractFilter
    implements OrderFilterer {

    private static String getDisplayName(OrderType orderType) {
        // Sell maps to TYPE_SELL and anything else to TYPE_BUY, matching the check in filterOrder.
        return OrderText.getTypeText(
                (orderType.getBuySell() == BuySell.SELL) ? Order.TYPE_SELL : Order.TYPE_BUY,
                orderType.getGroupType(), -1, 0);
    }

    /**
     * The anonymous set reads its elements from orderTypes and also locks on that list. It is
     * built in a field initialiser before the constructor assigns orderTypes, so its methods work
     * only once construction has finished.
     */
    protected AbstractFilterSet<T> filterSet =
        new AbstractFilterSet<T>() {
            @Override
            public Object getMasterLock() {
                return orderTypes;
            }
            @Override
            public Iterator<T> getMasterIterator() {
                return orderTypes.iterator();
            }
            @Override
            public String getElementGroup(T element) {
                return element.getGroupText();
            }
            @Override
            protected String getElementDisplayName(T element) {
                return AbstractFilterOrderType.getDisplayName(element);
            }
            @Override
            T getElement(String id) {
                return null;
            }
        };

    private boolean noNotify;
    /**
     * Change type recorded by the last event passed through while noNotify was set.
     */
    private int quietNotification;

    private final List<T> orderTypes;

    public AbstractFilterOrderType(List<T> orderTypes) {
        this.orderTypes = orderTypes;
    }

    /**
     * Each sell kind follows sellAccepted and every other kind follows buyAccepted. At most one
     * event is fired: EXPANSION if any accept call returned true, even when reject calls also
     * returned true. Otherwise REFINEMENT is fired if any reject call returned true, and nothing
     * if neither did.
     */
    public void setFilter(boolean buyAccepted, boolean sellAccepted) {
        boolean expanded = false;
        boolean refined = false;
        for (T orderType : orderTypes) {
            if (orderType.getBuySell() == BuySell.SELL) {
                if (sellAccepted) {
                    if (filterSet.accept(orderType)) {
                        expanded = true;
                    }
                } else {
                    if (filterSet.reject(orderType)) {
                        refined = true;
                    }
                }
            } else {
                if (buyAccepted) {
                    if (filterSet.accept(orderType)) {
                        expanded = true;
                    }
                } else {
                    if (filterSet.reject(orderType)) {
                        refined = true;
                    }
                }
            }
        }

        if (expanded) {
            fireFilterChanged(CHANGETYPE_EXPANSION);
        } else if (refined) {
            fireFilterChanged(CHANGETYPE_REFINEMENT);
        }
    }

    @Override
    public boolean filterOrder(Order o) {
        OrderGroup group = o.getGroup();
        // An order without a group gets a null group type, so it matches only kinds that accept
        // all groups or whose group type is null.
        OrderGroupType groupType = (group == null) ? null : group.type;
        // Any order type other than TYPE_SELL counts as BUY.
        BuySell buySell = ((o.getType() == Order.TYPE_SELL) ?
                BuySell.SELL : BuySell.BUY);
        // The order of orderTypes matters because the first matching kind decides. An all-groups
        // kind listed before a specific kind of the same side hides that specific kind.
        for (T orderType : orderTypes) {
            if ((orderType.isAllGroupsAccepted() || orderType.getGroupType() == groupType)
                    && orderType.getBuySell() == buySell) {
                return filterSet.isAccepted(orderType);
            }
        }
        // An order that no kind describes is not restricted by this filter.
        return true;
    }

    @Override
    public boolean isFull() {
        return filterSet.isFull();
    }

    @Override
    public boolean supportsCreateInlineFilterEditor() {
        return XTPMain.customer_cd;
    }

    @SuppressWarnings("unchecked")
    @Override
    public JComponent createInlineFilterEditor() {
        return new FilterSetMenuButton<T>(this, filterSet);
    }

    @Override
    public boolean supportsCreateFilterEditor() {
        return true;
    }

    @SuppressWarnings("serial")
    @Override
    public Component createFilterEditor(boolean forPopup) {
        return new JScrollPane(
                new FilterListTree(this, filterSet)) {
            @Override
            public Dimension getPreferredSize() {
                // add extra width to the preferred size
                Dimension pref = super.getPreferredSize();
                pref.width += 64;
                return pref;
            }
        };
    }

    @Override
    public String getFilterTypeName() {
        return Messages.getString("FilterOrderType.filterTypeName");
    }

    @Override
    public String getFilterText() {
        if (filterSet.isFull()) {
            return Messages.getString("FilterOrderType.allFilterText");
        } else if (filterSet.isFilterEmpty()) {
            return Messages.getString("FilterOrderType.noneFilterText");
        }
        StringBuilder includeStr = new StringBuilder();
        // Lists the accepted kinds in orderTypes order, joined by a comma and a space, so two
        // accepted kinds give "A, B".
        for (T orderType : orderTypes) {
            if (filterSet.isAccepted(orderType)) {
                if (includeStr.length() > 0)
                    includeStr.append(", ");
                includeStr.append(getDisplayName(orderType));
            }
        }
        return includeStr.toString();
    }

    @Override
    public String getFilterLongText() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        if (filterSet.isFull()) {
            sb.append(Messages.getString("FilterOrderType.includeOrdersOfAnyTypeFilterText"));
        } else if (filterSet.isFilterEmpty()) {
            sb.append(Messages.getString("FilterOrderType.excludeOrdersOfAnyTypeFilterText"));
        } else {
            // Passes the short text as the single pattern argument, so a partial selection names
            // the same kinds in both texts.
            sb.append(MessageFormat.format(
                    Messages.getString("FilterOrderType.includeOrdersOfFollowingTypeFilterFormat"),
                    getFilterText()));
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public AbstractFilterOrderType<T> shallowClone() {
        return (AbstractFilterOrderType<T>) super.shallowClone();
    }

    @SuppressWarnings("unchecked")
    @Override
    public AbstractFilterOrderType<T> clone() {
        AbstractFilterOrderType<T> clone = (AbstractFilterOrderType<T>) super.clone();
        // super.clone shares the filter set object, so the clone needs its own copy; the final
        // orderTypes list stays shared.
        clone.filterSet = filterSet.clone();
        return clone;
    }

    @Override
    public void fireFilterChanged(int changeType) {
        // While noNotify is set, quietNotification records the strongest pending change: after an
        // EXPANSION only a REPLACEMENT still gets through, after a REPLACEMENT nothing does, and each
        // event that passes becomes the new recorded value.
        if (noNotify) {
            switch (quietNotification) {
                case CHANGETYPE_EXPANSION:
                    if (changeType != CHANGETYPE_REPLACEMENT) {
                        return;
                    }
                    break;
                case 2:
                    return;
            }
            quietNotification = changeType;
        }
        super.fireFilterChanged(changeType);
    }

    @Override
    public void saveSettings(UElement filterEl) {
        // Writes one boolean attribute per kind under its getSettingsAttr name; loadSettings reads
        // the same names.
        for (T orderType : orderTypes) {
            filterEl.setAttribute(orderType.getSettingsAttr(),
                    filterSet.isAccepted(orderType));
        }
    }

    @Override
    public void loadSettings(UElement filterEl) {
        // Everything is rejected first, and a missing attribute defaults to true, so only kinds
        // saved as false end up rejected.
        filterSet.rejectAll();
        for (T orderType : orderTypes) {
            if (filterEl.getBooleanAttribute(orderType.getSettingsAttr(), true)) {
                filterSet.accept(orderType);
            }
        }
    }

    /**
     * Describes one kind: whether it matches orders of any group or only getGroupType, its side,
     * the group label used to group it in the filter set, and its settings attribute name.
     */
    public static interface OrderType {
        boolean isAllGroupsAccepted();
        OrderGroupType getGroupType();
        String getGroupText();
        BuySell getBuySell();
        String getSettingsAttr();
    }

}
