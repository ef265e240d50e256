/*
 * Event raised for an exchange, carrying the exchange and the definition that produced it. Message
 * templates, status tape colors and actions all come from that definition's standard actions.
 * Placeholders resolve from the exchange members exposed for scripting.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.Substitutor;
import de.lorvivia.toolkit.scripting.ScriptGettable;
import de.lorvivia.toolkit.scripting.ScriptGettableClass;
import de.lorvivia.xtpclient.Exchange;

import java.awt.Color;
import java.util.Date;

public class ExchangeChangeEvent extends AbstractEvent {
    public static final String SUBST_EXCHANGE = "exchange";
    public static final String SUBST_EXCHANGE_NAME = "exchange_name";

    /**
     * Pairs each placeholder name with a short description of what it inserts.
     */
    public static final String[][] SUBSTITUTION_DESCRIPTION = {
        {SUBST_EXCHANGE, "exchange symbol"},
        {SUBST_EXCHANGE_NAME, "exchange name"}
    };

    public final ExchangeChangeEventDefinition eventDefinition;

    @ScriptGettable
    public final Exchange exchange;

    public ExchangeChangeEvent(Date date, ExchangeChangeEventDefinition eventDefinition, Exchange exchange) {
        super(date);
        this.eventDefinition = eventDefinition;
        this.exchange = exchange;
    }

    public EventDefinition<ExchangeChangeEvent> getAssociatedEventDefinition() {
        return eventDefinition;
    }

    /**
     * Raw templates still hold placeholders; getResolver supplies their values.
     */
    public String getRawShortMessage() {
        return eventDefinition.getStandardEventActions().shortMessage;
    }

    public String getRawLongMessage() {
        return eventDefinition.getStandardEventActions().longMessage;
    }

    @ScriptGettable(id = SUBST_EXCHANGE_NAME)
    public String getExchangeName() {
        return exchange.getName();
    }

    public Substitutor.Resolver getResolver() {
        // Resolves placeholders from the @ScriptGettable fields and getters, such as exchange and
        // exchange_name.
        return new Substitutor.ScriptGettableResolver<ExchangeChangeEvent>(ScriptGettableClass.getScriptGettableClass(ExchangeChangeEvent.class), this);
    }

    public Color getStatusTapeOldColor() {
        return this.eventDefinition.getStandardEventActions().statusTapeOldColor;
    }

    public Color getStatusTapeNewColor() {
        return this.eventDefinition.getStandardEventActions().statusTapeNewColor;
    }

    /**
     * Delegates to the definition, which runs its actions for this event and returns the result.
     */
    public boolean performActions() {
        return eventDefinition.performActions(this);
    }

    /**
     * A listener is notified as soon as it registers, so it is never kept; removeListener has
     * nothing to detach.
     */
    public void addListener(EventListener eventListener) {
        eventListener.eventReady(this);
    }


    public void removeListener(EventListener eventListener) {
    }
}
