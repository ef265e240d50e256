/*
 * Raises an ExchangeChangeEvent when an exchange starts to match a user-edited exchange filter.
 * The editable filter is watched by a filter listener, and each change to it, and each setFilter
 * call, builds a new Trigger from a clone of the filter. A Trigger records which exchanges already
 * match. After start registers the exchange listener, initial notifications only add to that
 * record, while later ones go through process, which fires only when an exchange moves from not
 * matching to matching. stop unregisters the listener.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.filter.ComprehensiveExchangeFilter;
import de.lorvivia.xtpclient.filter.ExchangeFilterer;
import de.lorvivia.xtpclient.filter.Filter;

import java.awt.Component;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ExchangeChangeEventDefinition extends AbstractEventDefinition<ExchangeChangeEvent> {
    public static final EventType<ExchangeChangeEventDefinition> TYPE = new EventType<>("exchangeChange", ExchangeChangeEventDefinition.class, false);

    /**
     * Replaced as a whole by setFilter while exchange callbacks read it, and each reader copies it
     * to a local once, so one callback works with a single Trigger.
     */
    private volatile Trigger trigger;

    private ExchangeFilterer filter;

    /**
     * Pairs a frozen copy of the filter with the exchanges known to match it, so the match state
     * starts again whenever the filter changes.
     */
    private static class Trigger {
        public final ExchangeFilterer filter;
        public final Set<Exchange> matches;

        public Trigger(ExchangeFilterer filter) {
            // A clone, so edits to the editable filter cannot change this Trigger partway; an edit
            // leads to a new Trigger through the filter listener instead.
            this.filter = filter.clone();
            this.matches = new HashSet<Exchange>();
            // Seeding with every current exchange that passes means exchanges that already match
            // when the Trigger is built never raise an event.
            prematch();
        }

        public void prematch() {
            // The ID list is walked and each exchange looked up under the exchanges lock.
            synchronized (Exchange.getExchangesLock()) {
                for (String exchangeID : Exchange.getExchangeIDList())
                    prematch(Exchange.findExchange(exchangeID));
            }
        }

        /**
         * Only adds. Initial notifications use this, so they fill the set without raising events.
         */
        public void prematch(Exchange exchange) {
            if (filter.filterExchange(exchange))
                matches.add(exchange);
        }

        /**
         * @return <code>true</code> when the <code>Exchange</code> match was
         * newly added (i.e. an event should be raised), <code>false</code>
         * otherwise
         */
        public boolean match(Exchange exchange) {
            boolean shouldInclude = filter.filterExchange(exchange);
            // Only a change in membership counts. An exchange not in the set that now passes is
            // added and returns true. One in the set that now fails is removed and returns false,
            // so if it passes again later it fires again. No change returns false.
            if (matches.contains(exchange) != shouldInclude) {
                if (shouldInclude) {
                    matches.add(exchange);
                    return true;
                } else {
                    matches.remove(exchange);
                    return false;
                }
            } else
                return false;
        }

    }

    private Filter.FilterListener filterListener = new Filter.FilterListener() {
        @Override
        public void filterChanged(Filter filter, int changeType) {
            // The cast relies on this listener being attached only to ExchangeFilterer instances
            // by setFilter. Passing the same object again keeps the listener and just rebuilds the
            // Trigger.
            setFilter((ExchangeFilterer)filter);
        }
    };

    private final Exchange.ChangeListener exchangeChangeListener = new Exchange.ChangeListener() {
        @Override
        public void exchangeChanged(Exchange exchange, boolean initial) {
            // Initial notifications only seed the match set, so exchanges that already exist do
            // not flood the event manager.
            if (initial)
                prematch(exchange);
            else
                process(exchange);
        }
    };

    public ExchangeChangeEventDefinition(XTPEnvironment environment, UElement settingsEl) {
        super(environment, TYPE, "${exchange}");
        setFilter(new ComprehensiveExchangeFilter());
        loadSettings(settingsEl);
    }

    @Override
    public EventType<ExchangeChangeEventDefinition> getType() {
        return TYPE;
    }

    public void setFilter(ExchangeFilterer filter) {
        // The listener is moved only when a different filter object arrives. The same object falls
        // through to the Trigger rebuild below.
        if (this.filter != filter) {
            if (this.filter != null)
                this.filter.removeFilterListener(filterListener);
            this.filter = filter;
            if (filter != null)
                filter.addFilterListener(filterListener);
        }

        // Always rebuilt, which throws away the old match set. Exchanges that already pass the new
        // filter are pre-seeded and stay quiet.
        this.trigger = new Trigger(filter);
    }

    public ExchangeFilterer getFilter() {
        return filter;
    }

    @Override
    public void start() {
        // No events arise before this call, because nothing delivers exchange changes until the
        // listener is registered.
        Exchange.addChangeListener(exchangeChangeListener);
    }

    @Override
    public void stop() {
        Exchange.removeChangeListener(exchangeChangeListener);
    }

    private void prematch(Exchange exchange) {
        // A local copy, so the null check and the call use the same Trigger even if setFilter
        // swaps it meanwhile.
        Trigger trigger = this.trigger;
        if (trigger != null)
            trigger.prematch(exchange);
    }

    private void process(Exchange exchange) {
        Trigger trigger = this.trigger;
        // Leaves without an event when there is no Trigger or when the exchange did not newly
        // match.
        if (trigger == null || !trigger.match(exchange))
            return;
        ExchangeChangeEvent event = new ExchangeChangeEvent(new Date(), this, exchange);
        // The event is handed to the environment's event manager through addAsyncEvent.
        environment.getEventManager().addAsyncEvent(event);
    }

    @Override
    public Component createEditor() {
        return new ExchangeChangeEventDefinitionEditor(this);
    }

    @Override
    public void loadSettings(UElement eventDefinitionEl) {
        super.loadSettings(eventDefinitionEl);
        // With no settings element, the comprehensive filter set by the constructor stays in
        // place.
        if (eventDefinitionEl == null)
            return;

        UElement triggerEl = eventDefinitionEl.getUElementByTagNameIndex("trigger", 0);
        if (triggerEl != null) {
            // Reads the first filter inside the first trigger element. A loaded filter of any
            // other type is ignored and the current filter is kept.
            Filter filter = XTPSettings.loadFilter(environment, triggerEl.getUElementByTagNameIndex("filter", 0));
            if (filter instanceof ExchangeFilterer)
                setFilter((ExchangeFilterer)filter);
        }
    }

    @Override
    public void saveSettings(UElement eventDefinitionEl) {
        super.saveSettings(eventDefinitionEl);

        // Writes the same trigger/filter nesting that loadSettings reads back.
        UElement triggerEl = eventDefinitionEl.createChildElement("trigger");
        XTPSettings.saveFilter(triggerEl, filter);
    }

}
