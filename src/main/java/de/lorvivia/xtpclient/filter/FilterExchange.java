/*
 * Filters exchanges, and also orders and instrument exchanges by the exchange each belongs to,
 * against a filter set that accepts or rejects individual exchanges. The overridable
 * createFilterSet builds the set. By default that set draws its master list from the Exchange
 * registry in EVER_TRADEABLE_BY_ANYONE mode and reports groups through a pluggable
 * ExchangeGrouper. Order and instrument-exchange checks take the exchange from the object and pass
 * it through filterExchange to the set. The mutators change the set and then fire a change event
 * whose type tells listeners whether the filter widened, narrowed or was replaced.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * The <code>FilterExchange</code> filters <code>Exchange</code>s, <code>InstrumentExchange</code>s
 * and <code>Order</code>s by the <code>Exchange</code> they belong to.
 */
public class FilterExchange extends AbstractFilter implements OrderFilterer, InstrumentExchangeFilterer, ExchangeFilterer {

    public static final String ID = "exchange";

    /**
     * Decides the group label under which the filter set reports an exchange. Supplying a grouper
     * other than the default changes grouping without subclassing the set.
     */
    public static interface ExchangeGrouper {
        public String getExchangeGroup(Exchange exchange);
    }
    
    public static final ExchangeGrouper DEFAULT_EXCHANGE_GROUPER = new ExchangeGrouper() {
        @Override
        public String getExchangeGroup(Exchange exchange) {
            return exchange.getGroup();
        }
    };

    /**
     * Default <code>FilterSet<Exchange></code> implementation. Contains the <code>Exchange</code>s
     * given by its iterator mode.
     */
    public static class ExchangeFilterSet extends AbstractFilterSet<Exchange> {

        private final Exchange.IteratorMode iteratorMode;

        private final ExchangeGrouper exchangeGrouper;
        
        /**
         * Uses the default grouper, which returns the exchange's own group.
         */
        public ExchangeFilterSet(Exchange.IteratorMode iteratorMode) {
            this(iteratorMode, DEFAULT_EXCHANGE_GROUPER);
        }
        
        public ExchangeFilterSet(Exchange.IteratorMode iteratorMode, ExchangeGrouper exchangeGrouper) {
            this.iteratorMode = iteratorMode;
            this.exchangeGrouper = exchangeGrouper;
        }

        @Override
        public Iterator<Exchange> getMasterIterator() {
            // The iterator mode fixed at construction selects which exchanges form the master
            // list.
            return Exchange.getExchangeIterator(iteratorMode);
        }

        @Override
        public Object getMasterLock() {
            // Uses the lock object handed out by the Exchange class, so master-list access is tied
            // to the same object the registry exposes.
            return Exchange.getExchangesLock();
        }

        @Override
        public String getElementID(Exchange element) {
            return element.getID();
        }

        @Override
        protected String getElementDisplayName(Exchange element) {
            return element.getNameAndID();
        }

        @Override
        public String getElementGroup(Exchange element) {
            return exchangeGrouper.getExchangeGroup(element);
        }

        @Override
        public Exchange getElement(String id) {
            // Tries the ID as given first, then its upper-case form under the default locale, so a
            // stored "abc" still finds an exchange registered as "ABC". Returns null if neither
            // matches.
            Exchange exchange = Exchange.findExchange(id);
            if (exchange == null) {
                exchange = Exchange.findExchange(id.toUpperCase());
            }
            return exchange;
        }

    }

    protected AbstractFilterSet<Exchange> filterSet;

    public FilterExchange() {
        // The set must exist before loadSettings runs, because loadSettings works on it.
        filterSet = createFilterSet();
        loadSettings(null);
    }

    /**
     * Creates a new filterset to fill the internal <code>filterSet</code> variable. This can be overridden
     * to alter the used filter set. The result has to be of type <code>AbstractFilterSet<Exchange></code>.
     * Since the default implementation returns an <code>FilterExchange.ExchangeFilterSet</code>, you also could
     * cast the result of this method to <code>ExchangeFilterSet</code> in classes that use this <code>FilterExchange</code>.
     * @return The new created filterset
     */
    protected AbstractFilterSet<Exchange> createFilterSet() {
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initialisers have run.
        return new ExchangeFilterSet(Exchange.IteratorMode.EVER_TRADEABLE_BY_ANYONE);
    }

    public AbstractFilterSet<Exchange> getFilterSet() {
        return filterSet;
    }
    public boolean isExclusive() {
        return filterSet.isExclusive();
    }

    /**
     * Returns an collection of all known exchanges in accepted/rejected state.
     * @return The collection
     */
    public Collection<Exchange> getExchanges() {
        // Calls setExclusive(false) before reading the collection, so this getter changes the
        // set's mode.
        this.filterSet.setExclusive(false);
        return this.filterSet.getCollection();
    }

    /**
     * Returns all exchanges that are accepted by this filter.
     * If no exchange is accepted, an empty set is returned.
     * The result is a set which can't be modified.
     * @return A <code>Set<Exchange></code> that contains all exchanges accepted by this filter, or <code>null</code>
     *  if all exchanges are accepted, to prevent iterating the entire master collection.
     */
    public Set<Exchange> getAcceptedExchanges() {
        // A full filter yields null, so callers must treat null as every exchange and must not
        // iterate it.
        if (filterSet.isFull()) {
            return null;
        } else if (filterSet.isEmpty()) {
            return Collections.emptySet();
        }
       
        // Works on a clone so that invert, which turns an exclusive set into its complement,
        // leaves this filter's own set and mode untouched.
        AbstractFilterSet<Exchange> tmpSet = filterSet.clone();
        if (tmpSet.isExclusive()) {
            tmpSet.invert();
        }
        // Copies the collection into a new HashSet behind an unmodifiable view, so the result does
        // not follow later edits to the clone.
        return Collections.<Exchange>unmodifiableSet(new HashSet<Exchange>(tmpSet.getCollection()));
    }

    @Override
    public boolean supportsCreateInlineFilterEditor() {
        // The inline editor is offered only while the static flag XTPMain.customer_cd is true.
        return XTPMain.customer_cd;
    }

    @Override
    public JComponent createInlineFilterEditor() {
        return new FilterSetMenuButton<Exchange>(this, filterSet);
    }

    @Override
    public boolean supportsCreateFilterEditor() {
        return true;
    }

    @Override
    public Component createFilterEditor(boolean forPopup) {
        return new JScrollPane(new FilterListTree(this, filterSet));
    }

    @Override
    public String getFilterType() {
        return ID;
    }

    @Override
    public String getFilterTypeName() {
        return Messages.getString("FilterExchange.filterTypeName");
    }

    public void acceptExchange(Exchange e) {
        filterSet.accept(e);
        // Accepting widens the filter, rejecting narrows it.
        fireFilterChanged(CHANGETYPE_EXPANSION);
    }

    public void rejectExchange(Exchange e) {
        filterSet.reject(e);
        // Fires even when e was already rejected.
        fireFilterChanged(CHANGETYPE_REFINEMENT);
    }

    public void rejectAllExchanges() {
        // Fires REFINEMENT unconditionally, even if nothing was accepted before.
        filterSet.rejectAll();
        fireFilterChanged(CHANGETYPE_REFINEMENT);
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
            sb.append(Messages.getString("FilterExchange.includeAllExchangesFilterText"));
        } else if (filterSet.isFilterEmpty()) {
            sb.append(Messages.getString("FilterExchange.excludeAllExchangesFilterText"));
        } else {
            // Lists exchange IDs rather than names, in natural string order. The IDs come from
            // every ID the Exchange class reports, not from the set's master iterator.
            String[] exchangeIDs = Exchange.getExchangeIDs();
            Arrays.sort(exchangeIDs);

            // In exclusive mode the size counts rejected exchanges, otherwise accepted ones. With
            // 40 IDs and a non-exclusive set of 30 entries, 30 exceeds 20, so the text switches to
            // the exclusion wording and lists the 10 IDs not accepted.
            int countAccepted = filterSet.isExclusive() ? (exchangeIDs.length - filterSet.size()) : filterSet.size();
            boolean displayExclusive = countAccepted > exchangeIDs.length / 2;
            sb.append(displayExclusive ?
                    Messages.getString("FilterExchange.excludeFollowingExchangesFilterText")
                    : Messages.getString("FilterExchange.includeFollowingExchangesFilterText"));

            for (String c : exchangeIDs) {
                // Each ID is looked up again through findExchange. An ID is listed when its
                // accepted state differs from the chosen display mode.
                if (displayExclusive != filterSet.isAccepted(Exchange.findExchange(c))) {
                    sb.append("<li>");
                    sb.append(c);
                    sb.append("</li>");
                }
            }
            sb.append("</ul>");
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    @Override
    public void setFilterText(String text) {
        filterSet.setFilterText(text);
        // Always fires EXPANSION, whatever the new text does to the set.
        fireFilterChanged(CHANGETYPE_EXPANSION);
    }

    @Override
    public boolean supportsSetFilterText() {
        return true;
    }

    @Override
    public boolean filterExchange(Exchange e) {
        return filterSet.filterElement(e);
    }

    @Override
    public boolean filterOrder(Order o) {
        // Order and instrument-exchange checks reduce to the exchange check, so they follow the
        // same set and the same rules.
        return filterExchange(o.getExchange());
    }

    @Override
    public boolean filterInstrumentExchange(InstrumentExchange ie) {
        return filterExchange(ie.getExchange());
    }

    /**
     * Returns true if and only if no Exchange is filtered out.
     */
    @Override
    public boolean isFull() {
        return filterSet.isFull();
    }

    @Override
    public void loadSettings(UElement filterEl) {
        filterSet.loadSettings(filterEl, ID);
        fireFilterChanged(CHANGETYPE_REPLACEMENT);
    }

    @Override
    public void saveSettings(UElement filterEl) {
        filterSet.saveSettings(filterEl, ID);
    }

    @Override
    public FilterExchange shallowClone() {
        return (FilterExchange)super.shallowClone();
    }

    @Override
    public FilterExchange clone() {
        FilterExchange clone = (FilterExchange)super.clone();
        // Gives the clone the result of filterSet.clone() in place of this filter's set reference.
        clone.filterSet = this.filterSet.clone();
        return clone;
    }

    @Override
    public void copyFrom(Filter f) {
        // Throws ClassCastException unless f is a FilterExchange, and fires EXPANSION whatever was
        // copied.
        FilterExchange filter = (FilterExchange)f;
        this.filterSet.copyFrom(filter.filterSet);
        fireFilterChanged(CHANGETYPE_EXPANSION);
    }

}
