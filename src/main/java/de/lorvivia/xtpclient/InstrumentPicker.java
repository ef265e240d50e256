/*
 * Provides an editable combo box that turns typed text into an instrument, or an instrument on one
 * exchange, by running lookups. Each edit of the text field posts startLookup to the event thread,
 * which starts a SwingInstrumentExchangesLookup for the text without any trailing ".exchange"
 * suffix. Results arrive through lookupChangeListener, are grouped per instrument by
 * instrumentExchangesToInstrumentsWithSymbols and added as popup items drawn by
 * InstrumentRenderer. The overridden editor's setItem turns a chosen item into
 * lastSelectedInstrument and lastSelectedInstrumentExchange, but writes the preferred ID into the
 * text only while allowSetItem is true; Enter, focus loss, popup clicks and the public setters
 * raise that flag around their calls. checkBorder shows an error border while text is present but
 * nothing is selected, and Enter notifies AcknowledgementListeners.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.dnd.DataFlavorWrapper;
import de.lorvivia.clienttoolkit.dnd.DefaultTransferHandler;
import de.lorvivia.clienttoolkit.dnd.DropLocationVisualizer;
import de.lorvivia.clienttoolkit.plaf.sion.SionComboBoxEditor;
import de.lorvivia.clienttoolkit.plaf.sion.SionComboBoxUI;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangesLookup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Raw JComboBox: model items are lookup rows, or an Instrument set through setInstrument, while
 * the editor text holds plain ID strings.
 */
public class InstrumentPicker extends JComboBox {

    private static final Logger L = Logger.getLogger(InstrumentPicker.class.getName());

    /**
     * One lookup result row: an instrument, the listings found for it that passed the exchange
     * filter, and its deduplicated, sorted symbols shown beside its name.
     */
    private static class InstrumentWithSymbols implements Comparable<InstrumentWithSymbols> {
        public final Instrument instrument;
        public final InstrumentExchange[] instrumentExchanges;
        public final String[] symbols;

        public InstrumentWithSymbols(Instrument instrument, InstrumentExchange[] instrumentExchanges, String[] symbols) {
            this.instrument = instrument;
            this.instrumentExchanges = instrumentExchanges;
            this.symbols = symbols;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || obj.getClass() != getClass()) return false;
            // Equality is identity of the instrument object, while hashCode uses
            // Instrument.hashCode, so two rows are equal only when they wrap the very same
            // Instrument instance.
            return ((InstrumentWithSymbols) obj).instrument == instrument;
        }

        @Override
        public int hashCode() {
            return instrument.hashCode();
        }

        @Override
        public int compareTo(InstrumentWithSymbols o) {
            // Orders by the instrument's own exchange count, largest first, then by Instrument's
            // natural order; 5 exchanges against 2 gives 2 - 5 = -3, so the first sorts ahead. The
            // count comes from the instrument, not from the filtered listings held in this row.
            int thisE = instrument.getExchanges().size();
            int otherE = o.instrument.getExchanges().size();
            if (thisE != otherE) return otherE - thisE;
            return instrument.compareTo(o.instrument);
        }

        @Override
        public String toString() {
            return "[" + getClass().getSimpleName() + ": instrument=" + instrument + "; symbols=" + Arrays.toString(symbols) + "]";
        }
    }

    /**
     * Skips null and empty strings so they never appear as symbols.
     */
    private static void maybeAddStr(final Collection<String> col, final String str) {
        if (str != null && str.length() > 0) {
            col.add(str);
        }
    }

    /**
     * Drops everything from the last dot on: "ABC.XY" gives "ABC", "A.B.C" gives "A.B", and text
     * without a dot is returned unchanged.
     */
    private static String stripExchange(final String request) {
        if (request == null) return null;
        final int lastDot = request.lastIndexOf('.');
        if (lastDot != -1 ) return request.substring(0, lastDot);
        return request;
    }

    /**
     * Returns the part after the last dot, so "ABC.XY" gives "XY", or null when there is no dot;
     * paired with stripExchange to split typed text into search text and exchange.
     */
    private static String extractExchange(final String request) {
        if (request == null) return null;
        final int lastDot = request.lastIndexOf('.');
        if (lastDot != -1 ) return request.substring(lastDot + 1, request.length());
        return null;
    }

    /**
     * Text written for an exchange entry when exchanges are hidden: its WKN when
     * XTPMain.customer_cd is set, else the instrument ID, with no fallback if the WKN is missing.
     */
    private static String getPrefInstrumentID(final InstrumentExchange instrumentExchange) {
        if (XTPMain.customer_cd) {
            return instrumentExchange.getWKN();
        }
        return instrumentExchange.getInstrument().getID();
    }

    /**
     * With XTPMain.customer_cd set, joins the WKN, a dot and the exchange ID; otherwise uses the
     * entry's own ID.
     */
    private static String getPrefInstrumentExchangeID(final InstrumentExchange instrumentExchange) {
        if (XTPMain.customer_cd) {
            return instrumentExchange.getWKN() + "." + instrumentExchange.getExchange().getID();
        }
        return instrumentExchange.getID();
    }

    /**
     * Groups the lookup's listings by instrument, keeping only those whose exchange symbol starts
     * with the upper-cased filter, and collects each instrument's symbols. With filter "xe", a
     * listing on exchange symbol "XETR" is kept and one on "ABC" dropped. A null filter keeps
     * every listing; null or empty input returns an empty, immutable list.
     */
    private static List<InstrumentWithSymbols> instrumentExchangesToInstrumentsWithSymbols(final InstrumentExchanges instrumentExchanges, final String exchangeFilter) {
        if (instrumentExchanges == null || instrumentExchanges.isEmpty()) return Collections.emptyList();
        final Map<Instrument, Set<InstrumentExchange>> instrumentToInstrumentExchangesMap = new HashMap<Instrument, Set<InstrumentExchange>>();
        final Map<Instrument, Set<String>> instrumentToSymbolsMap = new HashMap<Instrument, Set<String>>();
        String exchangeFilterUpper = exchangeFilter;
        if (exchangeFilterUpper != null) exchangeFilterUpper = exchangeFilterUpper.toUpperCase();
        for (final InstrumentExchange instrumentExchange : instrumentExchanges) {
            if (exchangeFilterUpper != null && !instrumentExchange.getExchange().getSymbol().startsWith(exchangeFilterUpper)) continue;
            final Instrument instrument = instrumentExchange.getInstrument();
            Set<InstrumentExchange> instrumentExchangesForInstrument = instrumentToInstrumentExchangesMap.get(instrument);
            if (instrumentExchangesForInstrument == null) {
                instrumentExchangesForInstrument = new HashSet<InstrumentExchange>();
                instrumentToInstrumentExchangesMap.put(instrument, instrumentExchangesForInstrument);
            }
            instrumentExchangesForInstrument.add(instrumentExchange);
            Set<String> symbols = instrumentToSymbolsMap.get(instrument);
            if (symbols == null) {
                symbols = new HashSet<String>();
                instrumentToSymbolsMap.put(instrument, symbols);
            }
            maybeAddStr(symbols, instrumentExchange.getInstrumentSymbol());
            maybeAddStr(symbols, instrumentExchange.getWKN());
            maybeAddStr(symbols, instrumentExchange.getMSPID());
        }
        final List<InstrumentWithSymbols> instrumentsWithSymbols = new ArrayList<InstrumentWithSymbols>();
        // Both maps receive a key for each listing that passes the filter, so every symbols entry
        // has a matching listings set here.
        for (final Map.Entry<Instrument, Set<String>> entry : instrumentToSymbolsMap.entrySet()) {
            final String[] symbolsA = entry.getValue().toArray(new String[entry.getValue().size()]);
            // Sorted so the renderer lists symbols in alphabetical order regardless of HashSet
            // iteration order.
            Arrays.sort(symbolsA);
            final Set<InstrumentExchange> instrumentExchangesForInstrument = instrumentToInstrumentExchangesMap.get(entry.getKey());
            final InstrumentExchange[] instrumentExchangesForInstrumentA = instrumentExchangesForInstrument.toArray(new InstrumentExchange[instrumentExchangesForInstrument.size()]);
            instrumentsWithSymbols.add(new InstrumentWithSymbols(entry.getKey(), instrumentExchangesForInstrumentA, symbolsA));
        }
        // Uses InstrumentWithSymbols.compareTo, so instruments listed on more exchanges come
        // first; processLookup may auto-select index 0.
        Collections.sort(instrumentsWithSymbols);
        return instrumentsWithSymbols;
    }

    /**
     * Draws each popup row as HTML: ID, name and symbols, with the part matching the typed text in
     * bold.
     */
    private class InstrumentRenderer extends JLabel implements ListCellRenderer {

        public InstrumentRenderer() {
            // Opaque so the per-row selection background is actually painted.
            setOpaque(true);
            setBorder(new EmptyBorder(1, 1, 1, 1));
        }

        /**
         * Bolds the leading part of out when it starts with highlight, ignoring case but keeping
         * out's own case; with highlight "ab", "Abcd" becomes "<b>Ab</b>cd".
         */
        private void addMaybeBold(final StringBuilder sb, final String out, final String highlight) {
            if (out.toUpperCase().startsWith(highlight.toUpperCase())) {
                sb.append("<b>");
                sb.append(out.substring(0, highlight.length()));
                sb.append("</b>");
                sb.append(out.substring(highlight.length(), out.length()));
            } else {
                sb.append(out);
            }
        }

        @Override
        public Component getListCellRendererComponent(final JList list, final Object value,
                final int index, final boolean isSelected,
                final boolean cellHasFocus) {
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            SionUtilities.installButtonForeground(this, isSelected ? list.getSelectionForeground() : list.getForeground());

            setFont(list.getFont().deriveFont(Font.PLAIN));
            // The exchange suffix is stripped so only the searched text is highlighted, matching
            // what was sent to the lookup.
            final String highlight = stripExchange(lastLookupRequest);
            Object outValue = value;
            if (outValue instanceof InstrumentWithSymbols) {
                final InstrumentWithSymbols instrumentWithSymbols = (InstrumentWithSymbols) outValue;
                final StringBuilder sb = new StringBuilder("<html>");
                addMaybeBold(sb, instrumentWithSymbols.instrument.getID(), highlight);
                sb.append(": ");
                addMaybeBold(sb, instrumentWithSymbols.instrument.getName(), highlight);
                if (instrumentWithSymbols.symbols.length > 0) {
                    sb.append(" (");
                    boolean first = true;
                    for (final String symbol : instrumentWithSymbols.symbols) {
                        if (first) {
                            first = false;
                        } else {
                            sb.append("; ");
                        }
                        addMaybeBold(sb, symbol, highlight);
                    }
                    sb.append(")");
                }
                sb.append("</html>");
                outValue = sb.toString();
            }
            // Values that are not result rows, such as a String or Instrument placed in the model
            // directly, are shown by their toString.
            setText(outValue == null ? "" : outValue.toString());
            return this;
        }
    }

    /**
     * Handling is posted to the event thread, where the model and popup are changed; a lookup that
     * has been replaced by a newer one by the time the task runs is ignored.
     */
    private Lookup.ChangeListener lookupChangeListener = new Lookup.ChangeListener() {
        @Override
        public void lookupChanged(final Lookup lookup) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (lookup == currentLookup) {
                        processLookup(currentLookup);
                    }
                }
            });
        }
    };

    /**
     * Only the newest lookup; startLookup replaces it on each new request text.
     */
    private SwingInstrumentExchangesLookup currentLookup;
    /**
     * Trimmed, upper-cased field text from the last startLookup, including any exchange suffix;
     * used for highlighting, exchange filtering and choosing the exchange entry in setItem.
     */
    private String lastLookupRequest;
    /**
     * Current result exposed by getInstrument; the exchange entry below is null when only an
     * instrument was chosen.
     */
    private Instrument lastSelectedInstrument;
    private InstrumentExchange lastSelectedInstrumentExchange;
    /**
     * Border requested through setBorder; checkBorder swaps in an error border while the input is
     * invalid.
     */
    private Border properBorder;
    /**
     * When true, Enter notifies listeners even if it only closed a shown popup.
     */
    private boolean acknowledgementImmediate = false;
    /**
     * When true, a chosen exchange entry is written as instrument plus exchange ID instead of the
     * instrument ID alone.
     */
    private boolean exchangeShown = false;
    /**
     * Gate for writing the editor text and for setSelectedItem during a lookup; each place that
     * raises it lowers or restores it after its call.
     */
    private boolean allowSetItem = false;

    public InstrumentPicker() {
        if (XTPMain.customer_cd) {
            putClientProperty(SionComboBoxUI.HIDE_ARROW_BUTTON_CLIENT_PROPERTY, Boolean.TRUE);
        }
        // Editor override that maps each chosen item onto the selection fields. A result row
        // becomes the listing whose exchange symbol equals the typed suffix exactly, else the
        // plain instrument, so "ABC.XETR" picks the XETR listing. Calls made while allowSetItem is
        // false update the fields and border but leave the typed text untouched.
        setEditor(new SionComboBoxEditor() {
            @Override
            public void setItem(Object anItem) {
                if (L.isLoggable(Level.FINE))
                    L.fine("allowSetItem=" + allowSetItem + ", item=" + anItem + ", lastLookupRequest=" + lastLookupRequest);
                if (anItem instanceof InstrumentWithSymbols) {
                    InstrumentWithSymbols instrumentWithSymbols = (InstrumentWithSymbols) anItem;
                    String userSpecifiedExchange = extractExchange(lastLookupRequest);
                    if (userSpecifiedExchange != null) {
                        userSpecifiedExchange = userSpecifiedExchange.toUpperCase();
                        for (InstrumentExchange instrumentExchange : instrumentWithSymbols.instrumentExchanges) {
                            if (userSpecifiedExchange.equals(instrumentExchange.getExchange().getSymbol())) {
                                anItem = instrumentExchange;
                                break;
                            }
                        }
                    }
                    if (!(anItem instanceof InstrumentExchange))
                        anItem = instrumentWithSymbols.instrument;
                }
                if (anItem instanceof InstrumentExchange) {
                    lastSelectedInstrumentExchange = (InstrumentExchange) anItem;
                    lastSelectedInstrument = lastSelectedInstrumentExchange.getInstrument();
                    anItem = exchangeShown ? getPrefInstrumentExchangeID(lastSelectedInstrumentExchange) : getPrefInstrumentID(lastSelectedInstrumentExchange);
                } else if (anItem instanceof Instrument) {
                    lastSelectedInstrumentExchange = null;
                    lastSelectedInstrument = (Instrument) anItem;
                    anItem = getPrefInstrumentID(lastSelectedInstrument);
                } else if (anItem == null) {
                    lastSelectedInstrument = null;
                    lastSelectedInstrumentExchange = null;
                }
                // checkBorder runs after the fields change so the border follows the new selection
                // even when the text is not written.
                if (allowSetItem) super.setItem(anItem);
                checkBorder();
            }
        });

        // Editable so users type search text; the cast below relies on the editor component being
        // a JTextField.
        setEditable(true);
        final JTextField editorComponent = (JTextField) getEditor().getEditorComponent();

        // Every text change, including text written by setItem itself, schedules a lookup;
        // startLookup skips text equal to the last request or to the selected instrument's ID.
        editorComponent.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(final DocumentEvent e) {
            	startLookupLater();
            }
            @Override
            public void insertUpdate(final DocumentEvent e) {
                startLookupLater();
            }
            @Override
            public void changedUpdate(final DocumentEvent e) {
            	startLookupLater();
            }
        });
        // On focus loss, replaces half-typed text with the preferred ID of the current selection;
        // with no selection the text stays as typed. The repaints refresh the look for focus
        // changes.
        editorComponent.addFocusListener(new FocusListener() {
                @Override
                public void focusLost(FocusEvent e) {
                    if (lastSelectedInstrument != null) {
                        allowSetItem = true;
                        getEditor().setItem(lastSelectedInstrumentExchange == null ? lastSelectedInstrument : lastSelectedInstrumentExchange);
                        allowSetItem = false;
                    }
                    repaint();
                }

                @Override
                public void focusGained(FocusEvent e) {
                    repaint();
                }
            });
        setRenderer(new InstrumentRenderer());
        checkBorder();
        // Sizes the combo box for twelve characters instead of measuring the items.
        setPrototypeDisplayValue("XXXXXXXXXXXX");
        // Enter writes the current selection as text and closes the popup. Listeners are notified
        // unless Enter only closed a shown popup, and in that case still when
        // acknowledgementImmediate is set; with no popup they are notified even without a
        // selection.
        getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        boolean popupWasShown = isPopupVisible();
                        if (lastSelectedInstrument != null) {
                            allowSetItem = true;
                            getEditor().setItem(lastSelectedInstrumentExchange == null ? lastSelectedInstrument : lastSelectedInstrumentExchange);
                            allowSetItem = false;
                            hidePopup();
                        }
                        if (acknowledgementImmediate || !popupWasShown) {
                            fireAcknowledgement();
                        }
                    }
                }
            });
        // The popup list is reached as the UI's first accessible child; releasing the mouse on a
        // row writes the selection the list just made into the text.
        Accessible acc = getUI().getAccessibleChild(this, 0);
        if (acc instanceof ComboPopup) {
            ((ComboPopup) acc).getList().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    allowSetItem = true;
                    getEditor().setItem(lastSelectedInstrumentExchange == null ? lastSelectedInstrument : lastSelectedInstrumentExchange);
                    allowSetItem = false;
                }
            });
        } else {
            L.warning("Unable to add mouse listener to popup list - clicking will not update text field!");
        }
        // Only dragged instrument-exchange lookups are accepted; a drop selects that lookup's
        // instrument through setInstrument.
        final DataFlavorWrapper[] importFlavors = {
            new DataFlavorWrapper(TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR, 1),
        };
        setTransferHandler(new DefaultTransferHandler(importFlavors) {
                final DropLocationVisualizer dlv = new DropLocationVisualizer(InstrumentPicker.this);
                @Override
                protected boolean handleDrop(int dropAction, final DataFlavorWrapper flavor, final Object data, TransferHandler.DropLocation dropLocation) {
                    if (data instanceof SwingInstrumentExchangeLookup) {
                        final SwingInstrumentExchangeLookup lookup = (SwingInstrumentExchangeLookup) data;
                        setInstrument(lookup.getInstrument());
                        return true;
                    }
                    return false;
                }
                @Override
                protected void showDropLocation(final TransferHandler.DropLocation dropLocation, final DataFlavor flavor) {
                    dlv.showDropLocation();
                }
                @Override
                public void hideDropLocation() {
                    dlv.hideDropLocation();
                }
            });
        // Removes the text field's own drop target so drops over it are handled by this combo
        // box's transfer handler.
        editorComponent.setDropTarget(null);
    }

    /**
     * Instance counterpart for a bare instrument: the WKN when XTPMain.customer_cd is set and the
     * WKN is not null, else the ID.
     */
    private String getPrefInstrumentID(final Instrument instrument) {
        if (XTPMain.customer_cd) {
            final String wkn = instrument.getWKN();
            if (wkn != null) return wkn;
        }
        return instrument.getID();
    }


    private final List<AcknowledgementListener> acknowledgementListeners = new ArrayList<AcknowledgementListener>();

    public void addAcknowledgementListener(final AcknowledgementListener l) {
        if (l == null) return;
        acknowledgementListeners.add(l);
    }

    public boolean removeAcknowledgementListener(final AcknowledgementListener l) {
        return acknowledgementListeners.remove(l);
    }

    /**
     * Iterates over a copy, so listeners may add or remove listeners while being notified.
     */
    public void fireAcknowledgement() {
        final AcknowledgementListener[] listeners = acknowledgementListeners.toArray(
                new AcknowledgementListener[acknowledgementListeners.size()]);
        for (final AcknowledgementListener l : listeners) {
            l.acknowledged(this);
        }
    }

    /**
     * Adds one item per grouped instrument, filtered by the exchange suffix of lastLookupRequest,
     * or hides the popup when none match. If nothing was selected before, a focused field opens
     * the popup for choosing, while an unfocused one takes the first, most widely listed result
     * directly.
     */
    private void processLookup(final SwingInstrumentExchangesLookup lookup) {
        final InstrumentExchanges instrumentExchanges = lookup.getInstrumentExchanges();
        final List<InstrumentWithSymbols> instrumentsWithSymbols = instrumentExchangesToInstrumentsWithSymbols(instrumentExchanges, extractExchange(lastLookupRequest));
        if (instrumentsWithSymbols.size() == 0) {
            hidePopup();
        } else {
            final Instrument oldInstrument = getInstrument();
            for (final InstrumentWithSymbols instrumentWithSymbols : instrumentsWithSymbols) {
                addItem(instrumentWithSymbols);
            }
            if (!instrumentsWithSymbols.isEmpty() && isDisplayable() && oldInstrument == null) {
                if (getTextField().hasFocus()) {
                    showPopup();
                } else {
                    allowSetItem = true;
                    getEditor().setItem(instrumentsWithSymbols.get(0));
                    allowSetItem = false;
                }
            }
        }
    }

    @Override
    public void setPopupVisible(final boolean v) {
        // With XTPMain.customer_cd set the popup never opens, though it can still be closed.
        if (v && XTPMain.customer_cd) return;
        super.setPopupVisible(v);
    }

    @Override
    @Deprecated
    public void setSelectedItem(Object anObject) {
        // While the newest lookup is running, selection changes are refused unless made with
        // allowSetItem raised.
        if (!allowSetItem && isLookupInProgress()) return;
        super.setSelectedItem(anObject);
    }

    /**
     * checkBorder runs now so the border reflects the edit at once; the lookup is deferred because
     * it changes items and text, and a document must not be modified from within its own listener.
     */
    private void startLookupLater() {
        checkBorder();
    	SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    startLookup();
                }
            });
    }

    private JTextField getTextField() {
        return (JTextField) getEditor().getEditorComponent();
    }

    /**
     * True only while the newest lookup is still in the LOOKING state.
     */
    public boolean isLookupInProgress() {
        return currentLookup != null && currentLookup.getState() == Lookup.State.LOOKING;
    }

    /**
     * Acts only when the editor holds text, not an item object. Typing "abc.x " stores "ABC.X" and
     * looks up "ABC", later keeping listings whose exchange symbol starts with "X".
     * lastLookupRequest is updated even when the lookup is then skipped.
     */
    private void startLookup() {
        final Object item = getEditor().getItem();
        if (item instanceof String) {
            final String previousLookupRequestText = lastLookupRequest;
            String newRequestText = ((String) item).trim();
            newRequestText = newRequestText.toUpperCase();
            lastLookupRequest = newRequestText;
            // Skips repeats and the ID text that setItem wrote for the current selection, so
            // committing a choice does not start a new lookup that would clear the items.
            if (newRequestText.equals(previousLookupRequestText)
                || (lastSelectedInstrument != null && item.equals(getPrefInstrumentID(lastSelectedInstrument)))) return;
            // Clears old results first; a lookup already finished on creation is processed at once
            // instead of through the listener.
            removeAllItems();
            hidePopup();
            currentLookup = new SwingInstrumentExchangesLookup(stripExchange(newRequestText));
            if (currentLookup.getState() == Lookup.State.LOOKING) {
                currentLookup.addLookupChangeListener(lookupChangeListener);
            } else {
                processLookup(this.currentLookup);
            }
        }
    }

    public Instrument getInstrument() {
        return lastSelectedInstrument;
    }

    public InstrumentExchange getInstrumentExchange() {
        return lastSelectedInstrumentExchange;
    }

    /**
     * Selects an instrument from code: the editor records it and shows its ID, and the model's
     * selected item becomes the Instrument.
     */
    public void setInstrument(final Instrument instrument) {
        allowSetItem = true;
        getEditor().setItem(instrument);
        super.setSelectedItem(instrument);
        allowSetItem = false;
    }

    public void setInstrumentExchange(final InstrumentExchange instrumentExchange) {
        allowSetItem = true;
        getEditor().setItem(instrumentExchange);
        // The model holds the Instrument, not the exchange entry, so the exchange is kept only in
        // lastSelectedInstrumentExchange. A displayed editable combo hands the new model item back
        // to the editor, which drops the exchange, so the entry is set again afterwards.
        super.setSelectedItem(instrumentExchange.getInstrument());
        getEditor().setItem(instrumentExchange);
        allowSetItem = false;
    }

    /**
     * Takes effect the next time setItem writes an exchange entry; text already shown is not
     * rewritten.
     */
    public void setExchangeShown(final boolean exchangeShown) {
        this.exchangeShown = exchangeShown;
    }

    public void setAcknowledgementImmediate(final boolean acknowledgementImmediate) {
        this.acknowledgementImmediate = acknowledgementImmediate;
    }

    public String getDefaultPromptText() {
        return Messages.getString("InstrumentPicker.promptText"); //$NON-NLS-1$
    }

    public void setDefaultPromptText() {
        setPromptText(getDefaultPromptText());
    }

    public void setPromptText(final String prompt) {
        ((JComponent) getEditor().getEditorComponent()).putClientProperty("promptText", prompt);
    }

    /**
     * Remembers the caller's border as the valid-state border, then lets checkBorder decide which
     * border is shown.
     */
    @Override
    public void setBorder(final Border border) {
        properBorder = border;
        super.setBorder(border);
        checkBorder();
    }

    /**
     * Clears the text and both selection fields; the previous allowSetItem is restored rather than
     * reset, so clear can run inside another flagged call.
     */
    public void clear() {
        final boolean oldAllowSetItem = allowSetItem;
        allowSetItem = true;
        getEditor().setItem(null);
        lastSelectedInstrumentExchange = null;
        lastSelectedInstrument = null;
        allowSetItem = oldAllowSetItem;
    }

    /**
     * Valid means a selection exists or the text is empty; typed text without a selection, such as
     * "ABC" before a result is chosen, gets the look and feel's InstrumentPicker.errorBorder or a
     * red line border. The null check covers calls made before an editor is installed.
     */
    private void checkBorder() {
        final Object item = getEditor() == null ? null : getEditor().getItem();
        if (lastSelectedInstrument != null || (item instanceof String && ((String) item).length() == 0)) {
            super.setBorder(properBorder);
        } else {
            super.setBorder(SionUtilities.getUIProperty(Border.class, "InstrumentPicker.errorBorder", new LineBorder(Color.RED)));
        }
    }

    /**
     * Notified by fireAcknowledgement with this picker as the source.
     */
    public interface AcknowledgementListener {
        public void acknowledged(final Object source);
    }

}
