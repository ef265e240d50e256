/*
 * Watches the tickers listed in its own quote sheet model and queues a QuoteEvent on the
 * environment's event manager whenever a boolean ticker expression evaluates true for a changed
 * ticker. start() registers a subscription listener on the model and subscribes the current
 * primary tickers at once. Each later subscription change replaces the subscribed set under this
 * object's lock. Ticker callbacks run through process(), which copies the account and expression
 * under the same lock and skips tick types the expression does not involve. Settings round-trip
 * through a "trigger" element that holds the account ID, the quote sheet and the expression.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.QuoteSheetModel;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPUtilities;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class QuoteEventDefinition extends AbstractEventDefinition<QuoteEvent> {
    private static final Logger LOGGER = Logger.getLogger(QuoteEventDefinition.class.getName());

    public static final EventType<QuoteEventDefinition> TYPE = new EventType<>("quote", QuoteEventDefinition.class, false);

    private static final String TRIGGER_ACCOUNTID_ATTR = "accountid";
    private static final String QUOTESHEET_EL = "quoteSheet";

    /**
     * Does nothing when called; start() adds this one shared instance to the quote sheet model and
     * stop() removes the same instance.
     */
    public static final TableModelListener DUMMY_QUOTE_SHEET_MODEL_LISTENER = new TableModelListener() {
        @Override
        public void tableChanged(TableModelEvent e) {
        }
    };

    private final QuoteSheetModel quoteSheetModel;
    /**
     * Null while stopped, otherwise the tickers subscribed with tickerListener; process() ignores
     * callbacks for any ticker outside this set, and it is only read or replaced while holding
     * this object's lock.
     */
    private Set<Ticker> subscribedTickers = null;

    // Default expression: trigger if the price of the last tick is == 0.
    private TickerExpressions.BooleanTickerExpression expression = new TickerExpressions.BinaryOperatorBooleanTickerExpression(TickerExpressions.EQ,
            new TickerExpressions.TickDouble(HistTick.Type.LAST, TickerExpressions.TickField.PRICE),
            new TickerExpressions.ConstantDouble(0.0));
    /**
     * Starts as the account manager's default account; loadSettings overwrites it with whatever
     * Account.findAccount returns for the stored ID, and it is passed to the expression on every
     * evaluation.
     */
    private Account account;
    private boolean started;
    /**
     * Set after the first event is queued; process() checks it together with the self-destruct
     * action flag.
     */
    private boolean eventFired;

    public QuoteEventDefinition(XTPEnvironment environment, UElement settingsEl) {
        // Chains to the other constructor first, so the model and default account exist before
        // loadSettings overwrites them.
        this(environment);

        loadSettings(settingsEl);
    }

    public QuoteEventDefinition(XTPEnvironment environment) {
        super(environment, TYPE, "${instrument_exchange}");

        quoteSheetModel = new QuoteSheetModel(environment);
        account = environment.getAccountManager().getDefaultAccount();
    }

    @Override
    public EventType<QuoteEventDefinition> getType() {
        return TYPE;
    }

    /**
     * Set both the expression and the account at once, under a single lock.
     */
    public void setExpressionAndAccount(TickerExpressions.BooleanTickerExpression expression, Account account) {
        // Both fields change under the lock process() uses to read them, so an evaluation never
        // pairs a new expression with an old account.
        synchronized (this) {
            this.account = account;
            this.expression = expression;
        }
    }

    public TickerExpressions.BooleanTickerExpression getExpression() {
        return expression;
    }

    @Override
    public synchronized void start() {
        assert (EventQueue.isDispatchThread());
        // The started flag makes repeated start() or stop() calls no-ops instead of registering or
        // unsubscribing twice.
        if (started) {
            return;
        }

        started = true;
        // Listen for any changes to the quote sheet model, so that we can subscribe/unsubscribe.
        quoteSheetModel.addTableModelListener(DUMMY_QUOTE_SHEET_MODEL_LISTENER);
        quoteSheetModel.addTickerSubscriptionListener(tickerSubscriptionListener);
        // Subscribes the tickers already in the sheet now instead of waiting for the next
        // subscription-change callback.
        tickerSubscriptionListener.tickersSubscribed(); // start listening
    }

    @Override
    public synchronized void stop() {
        assert (EventQueue.isDispatchThread());
        if (!started) {
            return;
        }

        started = false;

        quoteSheetModel.removeTableModelListener(DUMMY_QUOTE_SHEET_MODEL_LISTENER);
        quoteSheetModel.removeTickerSubscriptionListener(tickerSubscriptionListener);
        // Passing null as the new set unsubscribes tickerListener from every previously subscribed
        // ticker; nulling the field afterwards makes any late callback return early in process().
        XTPUtilities.replaceSubscribe(subscribedTickers, null, tickerListener, false);
        subscribedTickers = null;
    }

    private final TickerListener tickerListener = new TickerListener() {
        // Only these change bits are of interest; a callback whose bit mask shares none of them is
        // dropped before any locking.
        private static final int INTERESTING_NOTIFICATIONS = TICKERCHANGED_BID | TICKERCHANGED_LAST | TICKERCHANGED_ASK | TICKERCHANGED_PRE | TICKERCHANGED_HIGH | TICKERCHANGED_LOW | TICKERCHANGED_OPEN;

        @Override
        public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
            if ((what & INTERESTING_NOTIFICATIONS) == 0) {
                return; //uninteresting
            }

            process(which, what);
        }
    };

    /**
     * Example with the default expression (last price == 0): a tick sets the LAST bit with price
     * 0, involves() is true, getBoolean() is true, so a QuoteEvent is queued asynchronously and
     * eventFired becomes true; if self-destruct is on, the next call returns at the first check.
     */
    public void process(Ticker ticker, int what) {
        // If the self-destruct flag is set and an event has already been
        // fired, there is nothing left to do.
        if (eventFired && getStandardEventActions().selfDestruct) {
            return;
        }

        // Get the state of the world...
        Account account;
        TickerExpressions.BooleanTickerExpression expression;

        // Copies the fields under the lock and then evaluates outside it, so a slow expression
        // does not block subscription updates or the editor.
        synchronized (this) {
            if (subscribedTickers == null || !subscribedTickers.contains(ticker)) {
                return; // ticker is no longer subscribed
            }

            account = this.account;
            expression = this.expression;
        }

        if (expression != null) {
            if (!expression.involves(what)) {
                return; // given tick type wasn't changed, so the result of the boolean expression cannot have changed
            }

            if (expression.getBoolean(ticker, account)) {
                // Fire an event.

                QuoteEvent event = new QuoteEvent(new Date(), this, ticker, new TickerSnapshot(ticker, account));
                environment.getEventManager().addAsyncEvent(event);

                eventFired = true; // If self-destruct is set, no more events will fire!
            }
        }
    }

    public QuoteSheetModel getQuoteSheetModel() {
        return quoteSheetModel;
    }

    @Override
    public Component createEditor() {
        return new QuoteEventDefinitionEditor(this);
    }

    @Override
    public void loadSettings(UElement eventDefinitionEl) {
        super.loadSettings(eventDefinitionEl);
        // super.loadSettings still runs on null; returning here keeps the default account, the
        // default expression and an unloaded quote sheet.
        if (eventDefinitionEl == null) {
            return;
        }

        UElement triggerEl = eventDefinitionEl.getUElementByTagNameIndex("trigger", 0);
        if (triggerEl != null) {
            account = Account.findAccount(triggerEl.getAttributeValue(TRIGGER_ACCOUNTID_ATTR));

            UElement quoteSheetEl = triggerEl.getUElementByTagNameIndex(QUOTESHEET_EL, 0);
            quoteSheetModel.loadSettings(quoteSheetEl);

            UElement expressionEl = triggerEl.getUElementByTagNameIndex("expression", 0);
            // A missing or unparsable expression only logs, leaving the current expression (the
            // default, on a fresh definition) in place.
            if (expressionEl == null) {
                LOGGER.warning("No expression element for " + getName());
            } else {
                try {
                    expression = TickerExpressions.loadBooleanTickerExpression(expressionEl);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unable to load expression for " + getName(), e);
                }
            }
        }
    }

    @Override
    public void saveSettings(UElement eventDefinitionEl) {
        super.saveSettings(eventDefinitionEl);

        // Mirrors loadSettings: the account attribute is skipped when no account is set, and the
        // expression writes its own element into the trigger.
        UElement triggerEl = eventDefinitionEl.createChildElement("trigger");
        if (account != null) {
            triggerEl.setAttribute(TRIGGER_ACCOUNTID_ATTR, account.getID());
        }

        UElement quoteSheetEl = triggerEl.createChildElement(QUOTESHEET_EL);
        quoteSheetModel.saveSettings(quoteSheetEl);

        if (expression != null) {
            expression.saveSettings(triggerEl);
        }
    }


    public Account getAccount() {
        return account;
    }

    private final QuoteSheetModel.TickerSubscriptionListener tickerSubscriptionListener = new QuoteSheetModel.TickerSubscriptionListener() {
        // Both callbacks do the same full resync under the outer lock; nothing happens while
        // stopped, and the primary tickers are copied into a new set so later edits to the model
        // do not alter the subscribed set.
        private void updateSubscriptions() {
            synchronized (QuoteEventDefinition.this) {
                if (started) {
                    HashSet<Ticker> newTickers = new HashSet<>(quoteSheetModel.getPrimaryTickers());

                    XTPUtilities.replaceSubscribe(subscribedTickers, newTickers, tickerListener, false);
                    subscribedTickers = newTickers;
                }
            }
        }

        @Override
        public void tickersUnsubscribed() {
            updateSubscriptions();
        }

        @Override
        public void tickersSubscribed() {
            updateSubscriptions();
        }
    };
}
