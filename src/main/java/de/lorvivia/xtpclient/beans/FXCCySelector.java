/*
 * Offers three chained combo boxes for first currency, second currency and tenor, and resolves the
 * selection to an FXInstrumentInfo. Changing the first currency refills the second-currency list
 * from the FX instrument tree. Changing the second currency refills the tenor list. Every change
 * then resolves the current triple and sends a "CCYChanged" event to the selector's own listeners,
 * unless the updating flag suppresses it. The currency list arrives asynchronously, so a requested
 * instrument exchange is remembered and applied again once the list is available.
 */
package de.lorvivia.xtpclient.beans;

import de.lorvivia.clienttoolkit.GeneralComboBox;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.Currency;
import de.lorvivia.toolkit.FXTenor;
import de.lorvivia.xtpclient.Currencies;
import de.lorvivia.xtpclient.FXInstrumentInfo;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** A widget that allows the user to select a currency pair and a tenor */
public class FXCCySelector extends JPanel {
    /**
     * Preferred second currency when no earlier choice exists, and the default when no instrument
     * exchange is set.
     */
    private static final Currency DEFAULT_CCY2 = Currency.getCurrency("USD");
    private final XTPEnvironment environment;

    /** Specialized GeneralComboBox that does not allow the selection of anything
     * but members of its initialization sets */
    private static final class FXComboBox<T> extends GeneralComboBox<T> {
        @Override
        public void setSelectedItem(Object value) {
            // If the value is not in the list, the selection is cleared rather than left holding
            // an item the list does not contain.
            super.setSelectedItem(value);
            if (value != null && !value.equals(getSelectedItem())) {
                super.setSelectedItem(null);
            }
        }
    }

    private FXComboBox<Currency> comb_from;
    private FXComboBox<Currency> comb_to;
    private FXComboBox<FXTenor> comb_tenor;

    private class CCY1Change implements ActionListener {
        /**
         * The last non-null second currency, kept across list rebuilds so a later first currency
         * that also offers it restores it.
         */
        private Currency prevTo;

        public void actionPerformed(ActionEvent e) {
            Map<Currency, Map<FXTenor, FXInstrumentInfo>> m = environment.getFXInstrumentExchangeManager().getTree(comb_from.getSelectedItem());
            Currency oldSelection = comb_to.getSelectedItem();
            if (oldSelection != null) {
                prevTo = oldSelection;
            }
            comb_to.removeAllItems();
            if (m != null) {
                for (Currency c : m.keySet()) {
                    comb_to.addSafeItem(c);
                }
                if (comb_to.getItemCount() > 0) {
                    // No earlier choice falls back to USD, which FXComboBox clears if it is
                    // unavailable. An earlier choice that is not offered now leaves no selection
                    // rather than picking another currency.
                    if (prevTo == null) {
                        comb_to.setSelectedItem(DEFAULT_CCY2);
                    } else if (!m.containsKey(prevTo)) {
                        comb_to.setSelectedIndex(-1);
                    } else {
                        comb_to.setSelectedItem(prevTo);
                    }
                }
            }
        }
    }

    private class CCY2Change implements ActionListener {
        /**
         * The last non-null tenor, restored after a rebuild when the new pair offers it; with no
         * earlier tenor the first listed one is taken.
         */
        private FXTenor prevTenor;

        public void actionPerformed(ActionEvent e) {
            Map<FXTenor, FXInstrumentInfo> m2 = environment.getFXInstrumentExchangeManager().getTree(comb_from.getSelectedItem(),
                                      comb_to.getSelectedItem());
            FXTenor oldSelection = comb_tenor.getSelectedItem();
            if (oldSelection != null)
                prevTenor = oldSelection;
            comb_tenor.removeAllItems();
            if (m2 != null) {
                for (FXTenor t : m2.keySet()) {
                    comb_tenor.addSafeItem(t);
                }
                if (comb_tenor.getItemCount() > 0) {
                    if (prevTenor == null) comb_tenor.setSelectedIndex(0);
                    else if (!m2.containsKey(prevTenor))
                        comb_tenor.setSelectedIndex(-1);
                    else comb_tenor.setSelectedItem(prevTenor);
                }
            }
        }
    }

    private class Change implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Skipped while setInstrumentExchange or the initial fill change several boxes, so
            // listeners see one event for the final triple and not one for each partial step.
            if (updating) return;
            fxi = environment.getFXInstrumentExchangeManager().get(comb_from.getSelectedItem(),
                                        comb_to.getSelectedItem(), comb_tenor.getSelectedItem());
            ActionEvent ev = new ActionEvent(this, 0, "CCYChanged");
            fireActionListeners(ev);
        }
    }

    private Set<ActionListener> listeners = new HashSet<ActionListener>();

    private FXInstrumentInfo fxi;
    private InstrumentExchange postponedIE;

    /** true while updating the combo boxes to avoid spurious events */
    private boolean updating;

    private final FXInstrumentInfo.FXIListener fxiListener;

    public FXCCySelector(final XTPEnvironment environment) {
	super(new Lameout());
        fxiListener = new FXInstrumentInfo.FXIListener() {
            // Runs on the Swing event thread: fills the first-currency list with updating set,
            // then reapplies the instrument exchange requested before the data arrived.
            public void fxInstrumentInfoAvailable() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updating = true;
                        comb_from.removeAllItems();
                        comb_to.removeAllItems();
                        comb_tenor.removeAllItems();
                        Set<Currency> fromCurrencies = environment.getFXInstrumentExchangeManager().getFromCurrencies();
                        if (fromCurrencies != null) {
                            for (Currency c : fromCurrencies) {
                                comb_from.addSafeItem(c);
                            }
                        }
                        updating = false;
                        setInstrumentExchange(postponedIE);
                    }
                });
            }
        };
        this.environment = environment;
	comb_from = new FXComboBox<Currency>();
	comb_to = new FXComboBox<Currency>();
        comb_tenor = new FXComboBox<FXTenor>();
	GridBagConstraints gc = new GridBagConstraints();
	gc.gridx = 0;
	add(comb_from, gc); gc.gridx++;
	add(comb_to, gc); gc.gridx++;
	add(comb_tenor, gc);

	// The refill listeners are added before Change on the same boxes, so the dependent lists are
	// rebuilt before Change resolves the triple.
	comb_from.addActionListener(new CCY1Change());
	comb_to.addActionListener(new CCY2Change());
        ActionListener ch = new Change();
        comb_from.addActionListener(ch);
        comb_to.addActionListener(ch);
        comb_tenor.addActionListener(ch);

        // Request the currency data last, after the boxes and listeners exist, since the callback
        // fills those boxes.
        environment.getFXInstrumentExchangeManager().obtainFXInstrumentInfo(fxiListener);
    }

    public void addActionListener(ActionListener l) {listeners.add(l);}
    public void removeActionListener(ActionListener l) {listeners.remove(l);}
    private void fireActionListeners(ActionEvent e) {
        // Dispatches from a copy so a listener can add or remove listeners while being notified.
        // Being a set, duplicate registrations get one call, in no fixed order.
        ActionListener[] listenersA = listeners.toArray(new ActionListener[listeners.size()]);
        for (ActionListener listener : listenersA) {
            listener.actionPerformed(e);
        }
    }

    /** Returns the selector's current FXInstrumentInfo */
    public FXInstrumentInfo getFXInstrumentInfo() { return fxi; }

    /** Returns the selector's current second currency code or null if it has not yet been set */
    public String getCCY2Code() {
        if (fxi == null)
            return null;
        return fxi.getCCY2().getCode();
    }

    public void setInstrumentExchange(InstrumentExchange ie) {
        // Remembered even on null, so the data callback can reapply this request when the lists
        // are filled.
        postponedIE = ie;
        if (ie == null) {
            updating = true;
            // With no instrument, the system currency and USD are preselected; the tenor is set
            // outside updating so exactly the final selection produces a change event.
            comb_from.setSelectedItem(Currency.getCurrency(Currencies.getSystemCurrency()));
            comb_to.setSelectedItem(DEFAULT_CCY2);
            updating = false;
            if (comb_tenor.getItemCount() > 0)
                comb_tenor.setSelectedIndex(0);
            return;
        }

        fxi = environment.getFXInstrumentExchangeManager().get(ie);
        if (fxi == null) {
            updating = true;
            // An exchange without FX data leaves all three boxes empty and fires no change event,
            // though fxi is now null.
            comb_from.setSelectedIndex(-1);
            comb_to.setSelectedIndex(-1);
            comb_tenor.setSelectedIndex(-1);
            updating = false;
        } else {
            updating = true;
            // The first currency is set before the second so the refill listener has already
            // filled the second-currency list, and likewise for the tenor. The tenor is set after
            // updating is cleared so Change fires for the complete pair and tenor.
            comb_from.setSelectedItem(fxi.getCCY1());
            comb_to.setSelectedItem(fxi.getCCY2());
            updating = false;
            comb_tenor.setSelectedItem(fxi.getTenor());
        }
    }
}
