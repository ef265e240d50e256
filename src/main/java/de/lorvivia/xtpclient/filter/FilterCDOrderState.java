/*
 * Filters orders by state: each constant of the nested matcher enum tests an order snapshot
 * against a set of extended statuses, and some constants also look at executions or a changing
 * flag. An AbstractFilterSet records which matchers are accepted, and filterOrder passes an order
 * when any accepted matcher matches its snapshot. The same accepted set drives the short and long
 * display texts, the menu-button and tree editors, the saved boolean attributes and a derived
 * terminated/unterminated set. MASTER_LIST fixes the order in which all of these visit the
 * matchers.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.orders.OrderStatus;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

public class FilterCDOrderState extends AbstractFilter implements OrderFilterer {
    public static final String ID = "cd_orderstate";

    /**
     * Which termination bucket an order caught by a matcher can be in; EITHER marks matchers whose
     * orders may fall in both buckets.
     */
    private enum TerminationType {
        TERMINATED,
        UNTERMINATED,
        EITHER;

    }

    private enum OrderSnapshotMatcher {
        ACTIVE_OR_ACCEPTED(EnumSet.of(OrderStatus.ACTIVE, OrderStatus.ACCEPTED), TerminationType.UNTERMINATED, "activeOrAccepted", "FilterCDOrderState.OrderSnapshotMatcher.activeOrAcceptedShortText", "FilterCDOrderState.OrderSnapshotMatcher.activeOrAcceptedText"),
        FILLED(EnumSet.of(OrderStatus.FILLED), TerminationType.EITHER, "filled", "FilterCDOrderState.OrderSnapshotMatcher.filledShortText", "FilterCDOrderState.OrderSnapshotMatcher.filledText") {
            /**
             * This method adds making sure that a filled order is not busted.
             */
            @Override
            public boolean matches(OrderSnapshot orderSnapshot) {
                // Matches on FILLED status, or when the executions left after removeBustedExecs
                // include one that hasUncalculatedExec reports, so an order in another status can
                // still match here.
                return super.matches(orderSnapshot) ||
                        OrderExec.hasUncalculatedExec(OrderExec.removeBustedExecs(orderSnapshot.getExecs()));
            }
        },
        CALCULATED(EnumSet.of(OrderStatus.CALCULATED), TerminationType.EITHER, "calculated", "FilterCDOrderState.OrderSnapshotMatcher.calculatedShortText", "FilterCDOrderState.OrderSnapshotMatcher.calculatedText") {
            /**
             * This method adds making sure that a filled order is not busted.
             */
            @Override
            public boolean matches(OrderSnapshot orderSnapshot) {
                // Same pattern as FILLED but with hasCalculatedExec, so an order with both kinds
                // of non-busted executions matches both FILLED and CALCULATED.
                return super.matches(orderSnapshot) ||
                        OrderExec.hasCalculatedExec(OrderExec.removeBustedExecs(orderSnapshot.getExecs()));
            }
        },
        CANCELED_OR_EXPIRED(EnumSet.of(OrderStatus.CANCELED, OrderStatus.EXPIRED), TerminationType.TERMINATED, "canceledOrExpired", "FilterCDOrderState.OrderSnapshotMatcher.canceledOrExpiredShortText", "FilterCDOrderState.OrderSnapshotMatcher.canceledOrExpiredText"),
        /**
         * This method adds making sure that a changing order is matched.
         */
        IN_PROGRESS(EnumSet.of(OrderStatus.CREATED, OrderStatus.INACTIVE), TerminationType.UNTERMINATED, "inProgress", "FilterCDOrderState.OrderSnapshotMatcher.inProgressShortText", "FilterCDOrderState.OrderSnapshotMatcher.inProgressText") {
            @Override
            public boolean matches(OrderSnapshot orderSnapshot) {
                // Status CREATED or INACTIVE is enough; otherwise any snapshot flagged as changing
                // matches, whatever its status.
                return super.matches(orderSnapshot) || orderSnapshot.isChanging();
            }
        },
        UNTRIGGERED(EnumSet.of(OrderStatus.UNTRIGGERED), TerminationType.UNTERMINATED, "untriggered", "FilterCDOrderState.OrderSnapshotMatcher.untriggeredShortText", "FilterCDOrderState.OrderSnapshotMatcher.untriggeredText"),
        TERMINATED_IMMEDIATELY(EnumSet.of(OrderStatus.TERMINATED_UNMET_RESTRICTION, OrderStatus.TERMINATED_REJECTED), TerminationType.TERMINATED, "terminatedImmediately", "FilterCDOrderState.OrderSnapshotMatcher.terminatedImmediatelyShortText", "FilterCDOrderState.OrderSnapshotMatcher.terminatedImmediatelyText"),
        UNKNOWN(EnumSet.of(OrderStatus.UNKNOWN), TerminationType.EITHER, "unknown", "FilterCDOrderState.OrderSnapshotMatcher.unknownShortText", "FilterCDOrderState.OrderSnapshotMatcher.unknownText");

        /**
         * Statuses checked against the snapshot's extended status; constants without an override
         * match on this test alone.
         */
        private final EnumSet<OrderStatus> acceptedStatuses;
        private final TerminationType potentialTerminationType;
        /**
         * Attribute name under which saveSettings and loadSettings store whether this matcher is
         * accepted; it differs from the constant name that getElement expects.
         */
        private final String attrID;
        /**
         * The short text is comma-joined by getFilterText, while the full text is used by the long
         * HTML text and as the editors' display name.
         */
        private final String shortTextKey;
        private final String textKey;

        OrderSnapshotMatcher(EnumSet<OrderStatus> acceptedStatuses, TerminationType potentialTerminationType, String attrID, String shortTextKey, String textKey) {
            this.acceptedStatuses = acceptedStatuses;
            this.potentialTerminationType = potentialTerminationType;
            this.attrID = attrID;
            this.shortTextKey = shortTextKey;
            this.textKey = textKey;
        }

        public TerminationType getPotentialTerminationType() {
            return potentialTerminationType;
        }

        public String getDisplayText() {
            return Messages.getString(textKey);
        }

        public String getShortDisplayText() {
            return Messages.getString(shortTextKey);
        }

        public boolean matches(OrderSnapshot orderSnapshot) {
            return acceptedStatuses.contains(orderSnapshot.getExtendedStatus());
        }
    }

    /**
     * Unmodifiable list in declaration order; it is the master list for filterSet and every loop
     * here walks it, so texts and saved attributes follow this order.
     */
    private final static List<OrderSnapshotMatcher> MASTER_LIST = Collections.unmodifiableList(Arrays.asList(OrderSnapshotMatcher.values()));

    private AbstractFilterSet<OrderSnapshotMatcher> filterSet = new AbstractFilterSet<OrderSnapshotMatcher>() {
        @Override
        public Object getMasterLock() {
            return FilterCDOrderState.MASTER_LIST;
        }

        @Override
        public Iterator<OrderSnapshotMatcher> getMasterIterator() {
            return FilterCDOrderState.MASTER_LIST.iterator();
        }

        @Override
        OrderSnapshotMatcher getElement(String id) {
            // Ids are enum constant names such as FILLED; valueOf throws IllegalArgumentException
            // for any other string.
            return OrderSnapshotMatcher.valueOf(id);
        }

        @Override
        public String getElementDisplayName(OrderSnapshotMatcher status) {
            return status.getDisplayText();
        }
    };

    /**
     * Derives which termination buckets can hold a passing order. Example: only
     * CANCELED_OR_EXPIRED accepted gives just Terminated; adding IN_PROGRESS also gives
     * Unterminated; FILLED alone gives both because it is EITHER.
     */
    public TerminatedUnterminatedFilterSet getTerminatedUnterminatedFilterSet() {
        TerminatedUnterminatedFilterSet result = new TerminatedUnterminatedFilterSet();
        // Starts with everything rejected so only buckets reached by an accepted matcher end up
        // accepted; an empty selection yields an empty result.
        result.rejectAll();
        for (OrderSnapshotMatcher matcher : FilterCDOrderState.MASTER_LIST) {
            if (filterSet.isAccepted(matcher)) {
                TerminationType tt = matcher.getPotentialTerminationType();
                if (tt == TerminationType.EITHER || tt == TerminationType.TERMINATED) {
                    result.accept("Terminated");
                }
                if (tt == TerminationType.EITHER || tt == TerminationType.UNTERMINATED) {
                    result.accept("Unterminated");
                }
            }
        }
        return result;
    }

    @Override
    public boolean isFull() {
        return filterSet.isFull();
    }

    @Override
    public boolean filterOrder(Order order) {
        OrderSnapshot orderSnapshot = order.getSnapshot();
        // Accepted matchers are ORed: the first accepted one that matches passes the order, and an
        // empty selection rejects every order.
        for (OrderSnapshotMatcher matcher : FilterCDOrderState.MASTER_LIST) {
            if (filterSet.isAccepted(matcher) && matcher.matches(orderSnapshot)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean supportsCreateInlineFilterEditor() {
        return true;
    }

    @Override
    public JComponent createInlineFilterEditor() {
        return new FilterSetMenuButton<OrderSnapshotMatcher>(this, filterSet);
    }

    @Override
    public boolean supportsCreateFilterEditor() {
        return true;
    }

    @Override
    public Component createFilterEditor(boolean forPopup) {
        return new FilterListTree<OrderSnapshotMatcher>(this, filterSet);
    }

    @Override
    public String getFilterType() {
        return ID;
    }

    @Override
    public String getFilterTypeName() {
        return Messages.getString("FilterCDOrderState.filterTypeName");
    }

    @Override
    public String getFilterText() {
        // Full and empty selections get fixed messages; otherwise accepted matchers' short texts
        // are joined in MASTER_LIST order, e.g. FILLED and UNKNOWN give their two short texts
        // separated by one comma.
        if (filterSet.isFull()) return Messages.getString("FilterCDOrderState.allFilterText");
        if (filterSet.isFilterEmpty()) return Messages.getString("FilterCDOrderState.noneFilterText");
        StringBuilder sb = new StringBuilder();

        for (OrderSnapshotMatcher matcher : FilterCDOrderState.MASTER_LIST) {
            if (filterSet.isAccepted(matcher)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(matcher.getShortDisplayText());
            }
        }
        return sb.toString();
    }

    /**
     * Always wrapped in html and body tags; in the partial case each accepted matcher's full
     * display text becomes an li item after the included-list message.
     */
    @Override
    public String getFilterLongText() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        if (filterSet.isFull()) {
            sb.append(Messages.getString("FilterCDOrderState.allIncludedFilterText"));
        } else if (filterSet.isFilterEmpty()) {
            sb.append(Messages.getString("FilterCDOrderState.allExcludedFilterText"));
        } else {
            sb.append(Messages.getString("FilterCDOrderState.includedListFilterText"));
            for (OrderSnapshotMatcher matcher : FilterCDOrderState.MASTER_LIST) {
                if (filterSet.isAccepted(matcher)) {
                    sb.append("<li>");
                    sb.append(matcher.getDisplayText());
                    sb.append("</li>");
                }
            }
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    @Override
    public FilterCDOrderState shallowClone() {
        return (FilterCDOrderState) super.shallowClone();
    }

    @Override
    public FilterCDOrderState clone() {
        FilterCDOrderState clone = (FilterCDOrderState) super.clone();
        // Replacing the field gives the clone its own filter set, so changing one filter's
        // selection does not change the other's.
        clone.filterSet = filterSet.clone();
        return clone;
    }

    @Override
    public void copyFrom(Filter f) {
        // Expects a filter of this same class; any other Filter makes the cast throw
        // ClassCastException.
        FilterCDOrderState filter = (FilterCDOrderState) f;
        filterSet.copyFrom(filter.filterSet);
        // Listeners are notified only after the whole selection has been copied.
        fireFilterChanged(CHANGETYPE_EXPANSION);
    }

    @Override
    public void saveSettings(UElement filterEl) {
        for (OrderSnapshotMatcher matcher : FilterCDOrderState.MASTER_LIST) {
            boolean accepted = filterSet.isAccepted(matcher);
            // Writes one boolean per matcher, rejected ones included, so a later load can tell an
            // explicit false from a missing attribute.
            filterEl.setAttribute(matcher.attrID, accepted);
        }
    }

    @Override
    public void loadSettings(UElement filterEl) {
        // Clears the selection first so matchers accepted before loading do not survive into the
        // loaded state.
        filterSet.rejectAll();
        for (OrderSnapshotMatcher matcher : FilterCDOrderState.MASTER_LIST) {
            // A missing attribute defaults to true, so an element with none of these attributes
            // loads as a full filter.
            if (filterEl.getBooleanAttribute(matcher.attrID, true)) {
                filterSet.accept(matcher);
            }
        }
    }
}
