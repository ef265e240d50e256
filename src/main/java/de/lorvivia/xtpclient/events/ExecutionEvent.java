/*
 * An event for one execution of an order, holding the order and the execution. Its message
 * templates, colours and actions come from the definition's standard event actions. getResolver
 * exposes its @ScriptGettable members, the order, the execution and the signed size, to message
 * substitution. It is always ready: addListener reports readiness at once, and a click opens the
 * order's info view.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.Substitutor;
import de.lorvivia.toolkit.scripting.ScriptGettable;
import de.lorvivia.toolkit.scripting.ScriptGettableClass;
import de.lorvivia.xtpclient.OrderInfoView;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

public class ExecutionEvent extends AbstractEvent {
    public final ExecutionEventDefinition eventDefinition;

    @ScriptGettable
    public final Order order;

    @ScriptGettable
    public final OrderExec exec;

    /**
     * Created on the first clickAction call and returned by later calls.
     */
    private ActionListener clickAction;

    public ExecutionEvent(Date date, ExecutionEventDefinition eventDefinition, Order order, OrderExec exec) {
        super(date);
        this.eventDefinition = eventDefinition;
        this.order = order;
        this.exec = exec;
    }

    @Override
    public EventDefinition<ExecutionEvent> getAssociatedEventDefinition() {
        return eventDefinition;
    }

    @Override
    public String getRawShortMessage() {
        return eventDefinition.getStandardEventActions().shortMessage;
    }

    @Override
    public String getRawLongMessage() {
        return eventDefinition.getStandardEventActions().longMessage;
    }

    @Override
    public Substitutor.Resolver getResolver() {
        // Substitution reads the @ScriptGettable members of this instance. The definition's
        // default template refers to order, exec and signed_exec_size.
        return new Substitutor.ScriptGettableResolver<>(ScriptGettableClass.getScriptGettableClass(ExecutionEvent.class), this);
    }

    @ScriptGettable
    public long getSignedExecSize() {
        // A sell gives a negative size; for example, an execution of 100 gives -100
        // there and 100 for any other type.
        return order.getType() == Order.TYPE_SELL ? (long) -exec.getSize() : exec.getSize();
    }

    @Override
    public Color getStatusTapeOldColor() {
        return eventDefinition.getStandardEventActions().statusTapeOldColor;
    }

    @Override
    public Color getStatusTapeNewColor() {
        return eventDefinition.getStandardEventActions().statusTapeNewColor;
    }

    @Override
    public boolean performActions() {
        // Delegates to the definition, which owns the configured actions.
        return eventDefinition.performActions(this);
    }

    @Override
    public void addListener(EventListener eventListener) {
        // Nothing here waits on updating values, so the listener is told about readiness
        // immediately, on the calling thread.
        eventListener.eventReady(this);
    }

    /**
     * addListener keeps no reference, so there is nothing to remove.
     */
    @Override
    public void removeListener(EventListener eventListener) {
        // no-op
    }

    @Override
    public boolean isClickActionEnabled() {
        return true;
    }

    @Override
    public ActionListener clickAction() {
        if (clickAction == null)
            clickAction = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    OrderInfoView.showOrderInfo(eventDefinition.environment, order);
                }
            };

        return clickAction;
    }
}
