/*
 * Turns order executions reported by the order manager into ExecutionEvents when the order passes
 * a trades filter. It keeps two filters: the editable one shown to the user and watched by a
 * filter listener, and a private clone that process reads. Each setFilter call, including those
 * made by the listener, re-clones. start and stop add and remove the exec listener, and settings
 * store the editable filter under a trigger element.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.TradesFilter;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderManager;

import java.awt.Component;
import java.util.Date;

public class ExecutionEventDefinition extends AbstractEventDefinition<ExecutionEvent> {
    public static final EventType<ExecutionEventDefinition> TYPE = new EventType<>("execution", ExecutionEventDefinition.class, true);

    /**
     * The user edits this filter; it is never consulted when an execution arrives.
     */
    private TradesFilter editableFilter;

    /**
     * The clone that process reads. setFilter swaps it as a whole, and it is volatile because exec
     * callbacks read it.
     */
    private volatile TradesFilter privateFilter;

    private Filter.FilterListener filterListener = new Filter.FilterListener() {
        @Override
        public void filterChanged(Filter filter, int changeType) {
            // The cast relies on this listener being attached only to TradesFilter instances by
            // setFilter.
            setFilter((TradesFilter)filter);
        }
    };

    private final OrderManager.OrderExecListener orderExecListener = new OrderManager.OrderExecListener() {
        @Override
        public void orderExecAdded(Order order, OrderExec exec) {
            process(order, exec);
        }
    };

    public ExecutionEventDefinition(XTPEnvironment environment, UElement settingsEl) {
        // The delegated constructor installs a default TradesFilter first, and loadSettings
        // replaces it only if the settings hold a TradesFilter.
        this(environment);
        loadSettings(settingsEl);
    }

    public ExecutionEventDefinition(XTPEnvironment environment) {
        // Default short message template, resolved against ExecutionEvent's script-gettable
        // members.
        super(environment, TYPE, "${order.instrument_exchange} ${signed_exec_size}@${exec.price}");
        setFilter(new TradesFilter());
    }

    @Override
    public EventType<ExecutionEventDefinition> getType() {
        return TYPE;
    }

    public TradesFilter getFilter() {
        return editableFilter;
    }

    public void setFilter(TradesFilter filter) {
        // The listener is moved only when the object changes, but the clone below is always
        // refreshed, so an edit reported through filterChanged takes effect.
        if (editableFilter != filter) {
            if (editableFilter != null)
                editableFilter.removeFilterListener(filterListener);
            editableFilter = filter;
            if (filter != null)
                filter.addFilterListener(filterListener);
        }

        // A null filter leaves no private filter, and then process drops every execution.
        privateFilter = filter == null ? null : filter.clone();
    }

    @Override
    public void start() {
        environment.getOrderManager().addOrderExecListener(orderExecListener);
    }

    @Override
    public void stop() {
        environment.getOrderManager().removeOrderExecListener(orderExecListener);
    }

    public void process(Order order, OrderExec exec) {
        // Read once into a local so the check and the use see the same clone.
        TradesFilter privateFilter = this.privateFilter;
        // Only the order is tested, not the execution, so each execution of a matching order gives
        // its own event. An order filled in three parts yields three events.
        if (privateFilter == null || !privateFilter.filterOrder(order))
            return;

        ExecutionEvent event = new ExecutionEvent(new Date(), this, order, exec);
        // The event is handed to the environment's event manager through addAsyncEvent.
        environment.getEventManager().addAsyncEvent(event);
    }

    @Override
    public Component createEditor() {
        return new ExecutionEventDefinitionEditor(this);
    }

    @Override
    public void loadSettings(UElement eventDefinitionEl) {
        super.loadSettings(eventDefinitionEl);
        // With no settings element, the default filter from the constructor stays.
        if (eventDefinitionEl == null)
            return;

        UElement triggerEl = eventDefinitionEl.getUElementByTagNameIndex("trigger", 0);
        if (triggerEl != null) {
            // Reads the first filter inside the first trigger element. A filter of another type is
            // ignored.
            Filter filter = XTPSettings.loadFilter(environment, triggerEl.getUElementByTagNameIndex("filter", 0));
            if (filter instanceof TradesFilter)
                setFilter((TradesFilter)filter);
        }
    }

    @Override
    public void saveSettings(UElement eventDefinitionEl) {
        super.saveSettings(eventDefinitionEl);

        UElement triggerEl = eventDefinitionEl.createChildElement("trigger");
        // Saves the editable filter, which the private clone always mirrors after setFilter.
        XTPSettings.saveFilter(triggerEl, getFilter());
    }

}
