package de.lorvivia.xtpclient.alerts.task;

import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.InstrumentExchangePicker;
import de.lorvivia.xtpclient.InstrumentExchanges;
import de.lorvivia.xtpclient.LookupElement;
import de.lorvivia.xtpclient.LookupEvent;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderExchangeIDCombo;
import de.lorvivia.xtpclient.orderentry.OrderSymbolField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 *  Handles the Picking and validation of a Instrument and Exchange Combination.
 * The picked Instrument is passed to the InstrumentChangeListener given in the constructor.
 */
public class SubtaskInstrumentExchangePicker implements QuoteNetHandler.LookupListener, ActionListener {
    /**
     * Logging is guarded by isLoggable(FINEST) in most places so the long concatenated messages
     * are only built when finest logging is on.
     */
    private static final Logger L = Logger.getLogger(SubtaskInstrumentExchangePicker.class.getName());
    // vars

    protected final OrderSymbolField c_symbol;
    protected final OrderExchangeIDCombo c_exchange;
    /**
     * This class is used to Pass the PickedInstrument through.
     */
    public static class InstrumentProvider implements InstrumentExchangePicker.InstrumentExchangeChangeListener, InstrumentExchangesChangeListener {
        private final InstrumentChangeListener listener;
        private Set<String> masterExchangeIDs;

        /**
         * returns a new InstrumentProvider
         */
        public InstrumentProvider(InstrumentChangeListener listener) {
            this.listener = listener;
        }

        /**
         * A null instrumentExchange is passed on as a null Instrument with the given reason, so
         * listeners must accept null.
         */
        public void instrumentExchangeChanged(de.lorvivia.xtpclient.InstrumentExchange instrumentExchange, String reason) {
            listener.instrumentChanged(instrumentExchange == null ? null : instrumentExchange.getInstrument(), reason);
        }

        /**
         * Sets a list of masterExchangeIDs wich filter the instruments
         *
         * @param masterList List of filter Strings (Exchange IDs)
         */
        public void setMasterExchangeIDs(Collection<String> masterList) {
            // The IDs are copied into a new set, so later changes to masterList do not affect the
            // filter; duplicates collapse and the order of first appearance is kept.
            Set<String> master = new LinkedHashSet<String>();
            Iterator<String> it = masterList.iterator();
            while (it.hasNext()) {
                master.add(it.next());
            }
            masterExchangeIDs = master;
        }

        /**
         * Reports exactly one Instrument only when every entry on an allowed exchange shares the
         * same ISIN. For example, entries on two allowed exchanges with equal ISINs give that
         * Instrument, while two different ISINs give null with "not unique". A null or empty list,
         * or none on an allowed exchange, also gives null.
         */
        public void instrumentExchangesChanged(InstrumentExchanges instEx, String reason) {
            if (instEx == null || instEx.size() == 0) {
                listener.instrumentChanged((Instrument) null, reason);
                return;
            }
            // The field is read once into a local so the whole loop uses one filter; null means no
            // master list was set and every exchange is allowed.
            Set<String> master = masterExchangeIDs;
            Instrument inst = null;
            Iterator<InstrumentExchange> it = instEx.iterator();
            while (it.hasNext()) {
                InstrumentExchange work = it.next();
                if (master != null && !master.contains(work.getExchange().getID())) {
                    continue;
                }
                if (inst == null) {
                    inst = work.getInstrument();
                } else {
                    if (!inst.getISIN().equals(work.getInstrument().getISIN())) {
                        listener.instrumentChanged((Instrument) null, "not unique. Please choose Exchange.");
                        return;
                    }
                }
            }
            // Reached only when no entry passed the filter; a found instrument returns inside the
            // else branch.
            if (inst == null) {
                listener.instrumentChanged((Instrument) null, "not found on allowed Exchanges");
            } else {
                listener.instrumentChanged(inst, reason);
                return;
            }
        }
    }

    /**
     * One handler instance is shared by the symbol field and the exchange combo; focusLost tells
     * them apart by event source.
     */
    private final FocusUpdateHandler focusUpdateHandler = new FocusUpdateHandler();
    private InstrumentExchangePicker.InstrumentExchangeChangeListener listener;

    // flag whether currently updating order data
    protected boolean updatingOrderData;

    // current values
    protected String currentSymbol;
    protected String currentExchangeID;
    /**
     * Used when no desired exchange is set, or when the desired one is not in masterExchangeIds.
     */
    protected String stickyExchangeID;
    protected String desiredExchangeID;

    protected boolean exchangesAreValid = false;
    /**
     * Starts empty rather than null, so updateExchange can call contains before any master list is
     * set; until then a desired ID is never accepted.
     */
    private Collection<String> masterExchangeIds = new HashSet<String>(0);
    private final InstrumentExchangeChooser chooser;
    private InstrumentProvider provider;
    private InstrumentExchanges currentExchanges;

    /**
     * @param symbolField   The OrderSybolField that contains the selected Symbol
     * @param exchangeCombo ThE Exchange Combo that contains the Exchange-IDs for the Request
     * @param listener      the listener that get the Instruments after pickup
     * @param chooser       the handler that decides between single InstrumentExchange mode and group mode
     */
    public SubtaskInstrumentExchangePicker(OrderSymbolField symbolField, OrderExchangeIDCombo exchangeCombo,
                                           InstrumentChangeListener listener, InstrumentExchangeChooser chooser) {
        c_symbol = symbolField;
        c_exchange = exchangeCombo;
        provider = new InstrumentProvider(listener);
        this.listener = provider;

        // register listeners
        c_symbol.addFocusListener(focusUpdateHandler);
        c_exchange.addFocusListener(focusUpdateHandler);
        c_exchange.addActionListener(this);

        this.chooser = chooser;
    }


    /**
     * Sets the Exchange-ID to be set in the next Update
     *
     * @param desiredExchangeID the exchange ID to be set
     */
    public void setDesiredExchangeID(String desiredExchangeID) {
        if (L.isLoggable(Level.FINEST))
            L.finest("Desired Exchange ID:" + desiredExchangeID);
        this.desiredExchangeID = desiredExchangeID;
    }

    /**
     * Sets the sticky ExchangeID. It is used whenever no valid desired Exchange-ID is set
     *
     * @param stickyExchangeID
     */
    public void setStickyExchangeID(String stickyExchangeID) {
        this.stickyExchangeID = stickyExchangeID;
    }


    /**
     * Sets Symbol and Exchange-ID from Outside
     *
     * @param symb       the symbol
     * @param exchangeID the ExchangeID
     */
    public void setSymbol(String symb, String exchangeID) {
        // The flag makes updateSymbolExchangeID and actionPerformed ignore the events fired by
        // setText. The real update runs once, after the flag is cleared.
        updatingOrderData = true;
        c_symbol.setText(symb);
        setDesiredExchangeID(exchangeID);
        updatingOrderData = false;
        updateSymbolExchangeID();
    }

    /**
     * Called if no set Instrument should be reported (if no instrument was found e.g)
     *
     * @param error An Errormessage that can be passed to the InstrumentList
     */
    protected void unsetInstrumentExchange(String error) {
        listener.instrumentExchangeChanged(null, error);
    }

    /**
     * Called if a new InstrumentExchange is reported
     *
     * @param instrumentExchange
     */
    protected void setInstrumentExchange(InstrumentExchange instrumentExchange) {
        listener.instrumentExchangeChanged(instrumentExchange, null);
    }

    /**
     * Does nothing until the exchange list for the current symbol has arrived, or group mode has
     * set exchangesAreValid.
     */
    protected void updateExchange() {
        if (!exchangesAreValid)
            return;

        // use the desired exchange if it is allowed, otherwise the sticky one
        String exchangeID;
        if (desiredExchangeID == null)
            exchangeID = stickyExchangeID;
        else if (masterExchangeIds.contains(desiredExchangeID))
            exchangeID = desiredExchangeID;
        else
            exchangeID = stickyExchangeID;

        updatingOrderData = true;
        c_exchange.setSelectedItem(exchangeID);
        updatingOrderData = false;
        // The combo's selection is read back because setSelectedItem may not accept exchangeID;
        // later steps use what the combo actually shows.
        exchangeID = c_exchange.getSelectedItem();

        // A lookup is sent only when the selected exchange differs from the last one, or when
        // either is null, so repeated calls with the same exchange do not send repeated requests.
        if (exchangeID == null || currentExchangeID == null || !currentExchangeID.equals(exchangeID)) {
            currentExchangeID = exchangeID;
            if (L.isLoggable(Level.FINEST))
                L.finest("currentSymbol=" + currentSymbol + ", currentExchangeID=" + currentExchangeID + ", desiredExchangeID=" + desiredExchangeID + ", stickyExchangeID=" + stickyExchangeID + ", exchangeID=" + exchangeID + ", combobox exchangeID=" + c_exchange.getSelectedItem());
            // do lookup
            if (currentExchangeID != null && currentSymbol != null && currentSymbol.length() > 0)
                QuoteNetHandler.doLookup(this, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGE_SYMBOL, currentSymbol + "." + currentExchangeID);
        }
    }

    /**
     * Reacts to user edits and programmatic changes alike; returns at once while updatingOrderData
     * is set, to stop recursion from events fired during programmatic updates.
     */
    public void updateSymbolExchangeID() {
        if (updatingOrderData)
            return;

        // new value
        String newSymbol = c_symbol.getText();



        // symbol contains an exchange suffix: split it into symbol and desired exchange
        int dotIndex=newSymbol.indexOf('.');
        // Only the first dot splits the text: "ABC.X.Y" gives symbol "ABC" and desired exchange
        // "X.Y". Single-exchange mode is forced first, because an exchange suffix only applies
        // there.
        if (dotIndex!= -1) {
            L.finest("cut dotted Symbol");
            updatingOrderData=true;
            chooser.activateSingeExchange(true);
            updatingOrderData=false;
            // setSymbol re-enters this method with the dot removed, so this call does the
            // remaining work and the current pass returns.
            setSymbol(newSymbol.substring(0,dotIndex),newSymbol.substring(dotIndex+1));
            return;
        }

        // is the instrument exchange enabled?
        if (chooser.isSingleInstrumentActive()) {
            // symbol unchanged: only the exchange needs to be updated
            if (currentSymbol != null && currentSymbol.equals(newSymbol)) {
                if (L.isLoggable(Level.FINEST))
                    L.finest("work on exchange");
            } else {
                // new symbol
                if (L.isLoggable(Level.FINEST))
                    L.finest("work on new Symbol '" + newSymbol + "'");
                // Listeners are cleared before the new lookup, so the old instrument is never
                // shown against the new symbol while the reply is pending.
                unsetInstrumentExchange(null);
                currentSymbol = newSymbol;
                currentExchangeID = null;
                // do a lookup with the new symbol to get the exchange data
                updatingOrderData = true;
                c_exchange.setAvailableItems(new ArrayList<String>());
                updatingOrderData = false;
                // Blocks updateExchange until the exchange list reply for the new symbol sets this
                // back to true.
                exchangesAreValid = false;
                if (newSymbol.length() > 0)
                    QuoteNetHandler.doLookup(this, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGES, newSymbol);
            }
            updateExchange();
        } else {
            if (L.isLoggable(Level.FINEST))
                L.finest("Group");
            // exchange not enabled, so broadcast empty instrument
            unsetInstrumentExchange(null);
            // Clearing currentSymbol makes the next switch back to single mode count as a new
            // symbol and send a fresh lookup.
            currentSymbol = null;
            // but store all allowed exchangeids (maybe null)
            updatingOrderData = true;
            c_exchange.setAvailableItems(null);
            updatingOrderData = false;
            exchangesAreValid = true;
            updateExchange();
        }
    }



    /**
     * Broadcasts a lookupElement to the listener
     *
     * @param lookupElement
     */
    public void setLookupElement(LookupElement lookupElement) {
        // Runs on the Swing event thread, because quoteLookup passes the reply through
        // invokeLater.
        if (L.isLoggable(Level.FINEST))
            L.finest("(" + lookupElement + ")");

        // reply to a symbol lookup: the exchanges of the symbol
        if (lookupElement instanceof InstrumentExchanges) {
            InstrumentExchanges instrumentExchanges = (InstrumentExchanges) lookupElement;
            // check symbol of reply
            if (!instrumentExchanges.getID().equals(currentSymbol)) {
                // wrong lookup reply symbol, should never happen
                L.warning("instrumentExchanges.getID() != currentSymbol!");
                return;

            } else {
                if (L.isLoggable(Level.FINEST))
                    L.finest("Got exchange list");
                // correct reply
                Set<String> newExchangeIDs = new HashSet<String>();
                Iterator<InstrumentExchange> it = instrumentExchanges.iterator();
                while (it.hasNext()) {
                    newExchangeIDs.add(it.next().getExchange().getID());
                }
                currentExchanges = instrumentExchanges;
                updatingOrderData = true;
                c_exchange.setAvailableItems(newExchangeIDs);
                updatingOrderData = false;
                // Order matters: the combo is filled and marked valid before updateExchange, so
                // the selection and the single-exchange lookup use the new list.
                exchangesAreValid = true;
                updateExchange();
                // Also passes the full list to the provider, which may report an instrument
                // already if the choice is unambiguous.
                provider.instrumentExchangesChanged(instrumentExchanges, null);
            }

        } else if (lookupElement instanceof InstrumentExchange) {
            InstrumentExchange instrumentExchange = (InstrumentExchange) lookupElement;
            if (!instrumentExchange.getExchange().getID().equals(currentExchangeID) || !isReplyForCurrentSymbol(instrumentExchange)) {
                L.warning("instrumentExchange does not belong to currentSymbol and currentExchangeID!");
                return;
            }
            setInstrumentExchange(instrumentExchange);


        } else {
            // apparently not found, propagate
            unsetInstrumentExchange("Not found");
        }
    }

    private boolean isReplyForCurrentSymbol(InstrumentExchange reply) {
        // Lookups hand out one InstrumentExchange per instrument and exchange, so the current
        // symbol's list holds the reply itself.
        return currentExchanges != null && currentExchanges.getID().equals(currentSymbol) && currentExchanges.contains(reply);
    }

    // InterfacesImplementation
    //GUI Interface
    public interface InstrumentExchangeChooser {
        /**
         * return true to select one InstrumentExchange (if donw select a Group of Exchanges)
         *
         * @return true if InstrumentExchange is picked
         */
        boolean isSingleInstrumentActive();

        /**
         * set the handler to work on single InstrumentExchangeMode (true) or groumode (false)
         *
         * @param active true for singleInstr false for multiple
         */
        void activateSingeExchange(boolean active);
    }
    //    events
    public interface InstrumentChangeListener {
        void instrumentChanged(Instrument instrument, String reason);
    }

    public interface InstrumentExchangesChangeListener {
        void instrumentExchangesChanged(InstrumentExchanges instrumentExchanges, String reason);
    }

    // QuoteNetHandler.LookupListener
    public void quoteLookup(final LookupEvent event) {
        // Lookup replies come from the network handler; the Swing components may only be touched
        // on the event thread, hence invokeLater.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setLookupElement(event.getReply());
            }
        });
    }

    public void setMasterExchangeIDs(Collection<String> masterExchangeIDs) {
        if (L.isLoggable(Level.FINEST))
            L.finest("Setting " + masterExchangeIDs);
        updatingOrderData = true;
        c_exchange.setMasterItems(masterExchangeIDs);
        // The master list is stored while updatingOrderData is still set, so events fired by
        // setMasterItems are ignored; the provider gets its copy after the combo is updated.
        this.masterExchangeIds = masterExchangeIDs;
        updatingOrderData = false;
        updateExchange();
        provider.setMasterExchangeIDs(masterExchangeIDs);
    }

    public void setExchangeIDs(Collection<String> exchangeIDs) {
        if (L.isLoggable(Level.FINEST))
            L.finest("Setting " + exchangeIDs);
        updatingOrderData = true;
        c_exchange.setItems(exchangeIDs);
        updatingOrderData = false;
        updateExchange();
    }

    public void quoteDisconnected() {
    }

    // ActionListener

    /**
     * Called to handle Action
     *
     * @param e ActionEvent that was fired
     */
    public void actionPerformed(ActionEvent e) {
        if (L.isLoggable(Level.FINEST))
            L.finest("updatingOrderData:" + updatingOrderData);
        if (updatingOrderData)
            return;

        // A user choice in the combo becomes the desired exchange before the update, so it wins
        // over the sticky one if it is allowed.
        if (e.getSource() == c_exchange)
            setDesiredExchangeID(c_exchange.getSelectedItem());
        updateSymbolExchangeID();
    }

    private class FocusUpdateHandler extends FocusAdapter {
        public void focusLost(FocusEvent e) {
            JComponent comp = (JComponent) e.getSource();
            if (L.isLoggable(Level.FINEST))
                L.finest("updatingOrderData:" + updatingOrderData);
            if (comp == c_symbol) {
                // if symbol changed by user and not currently setting order then reset the desired exchange
                if (!updatingOrderData) {
                    // Only a user edit of the symbol clears the desired exchange. A programmatic
                    // setSymbol keeps the one passed in.
                    if (currentSymbol == null || !c_symbol.getText().equals(currentSymbol)) {
                        setDesiredExchangeID(null);
                    }
                }
            }
            updateSymbolExchangeID();
        }

        public void focusGained(FocusEvent e) {
            final JComponent comp = (JComponent) e.getSource();
            if (comp instanceof JTextField) {
                // Deferred, because selecting text inside focusGained can be undone by the default
                // focus handling that runs afterwards.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ((JTextField) comp).selectAll();
                    }
                });
            }
        }
    }
}
