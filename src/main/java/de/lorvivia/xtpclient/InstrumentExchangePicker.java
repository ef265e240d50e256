/*
 * Keeps a symbol text field and an exchange combo in step, and resolves them to one
 * InstrumentExchange through two asynchronous lookups. A new symbol clears the pair, empties the
 * combo and requests every pair for that symbol. When that list arrives, the combo is filled with
 * the filtered exchange IDs, and updateExchange picks the desired, else the sticky, exchange and
 * requests the single pair "symbol.exchange". Replies are handled on the Swing event thread, where
 * stale ones are dropped and the listener is told the new pair or null. updatingOrderData marks
 * widget changes made by this code so the focus and action handlers ignore them.
 */
package de.lorvivia.xtpclient;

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
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class encapsulates the logic that chooses the InstrumentExchange for an
 * input that can have both a symbol and exchange ID. Any input, be it from a
 * field, component, or bay, the selection must first resolve to exactly one
 * InstrumentExchange.
 */
public class InstrumentExchangePicker implements QuoteNetHandler.LookupListener, ActionListener {
	private static final Logger L = Logger.getLogger(InstrumentExchangePicker.class.getName());
	
	/**
	 * Default filter; setAvailableExchangeFilter uses it in place of null, so
	 * availableExchangeFilter is never null.
	 */
	private static final AvailableExchangeFilter ALLOW_ALL_AVAILABLE_EXCHANGE_FILTER = new AvailableExchangeFilter() {
		@Override
		public boolean filterAvailableExchange(InstrumentExchange instrumentExchange) {
			return true;
		}
	};

	protected final OrderSymbolField c_symbol;
	protected final OrderExchangeIDCombo c_exchange;

	/**
	 * Leaving either widget re-resolves the selection; leaving the symbol field with changed text
	 * also drops the desired exchange, so the sticky one applies.
	 */
	private class FocusUpdateHandler extends FocusAdapter {
		@Override
		public void focusLost(FocusEvent e) {
			JComponent comp = (JComponent) e.getSource();
			if ((comp == c_symbol) && (!updatingOrderData)) {
				// the desiredExchangeID is only reset if the entered symbol
				// differs from the one currently being processed
				if (currentSymbol == null || !c_symbol.getText().equals(currentSymbol)) {
					setDesiredExchangeID(null);
				}
			}
			updateSymbolExchangeID();
		}

		@Override
		public void focusGained(FocusEvent e) {
			// selectAll is posted with invokeLater so it runs after the current focus event has
			// been processed.
			final JComponent comp = (JComponent) e.getSource();
			if (comp instanceof JTextField) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						((JTextField) comp).selectAll();
					}
				});
			}
		}
	}

	public static interface AvailableExchangeFilter {
		public boolean filterAvailableExchange(InstrumentExchange instrumentExchange);
	}

	public static interface InstrumentExchangeChangeListener {
		/**
		 * @param instrumentExchange is NULL if exchange was set to unknown
		 * @param error is NULL if instrumentExchange is NON-NULL, may also be NULL otherwise
		 */
		public void instrumentExchangeChanged(InstrumentExchange instrumentExchange, String error);
	}

	private final FocusUpdateHandler focusUpdateHandler = new FocusUpdateHandler();
	private InstrumentExchangeChangeListener listener;
	private AvailableExchangeFilter availableExchangeFilter = ALLOW_ALL_AVAILABLE_EXCHANGE_FILTER;

	protected boolean updatingOrderData;

	/**
	 * Symbol whose exchange list was last requested; replies for any other symbol are discarded.
	 */
	protected String currentSymbol;
	/**
	 * Exchange whose single-pair lookup was last sent; null until one has been chosen.
	 */
	protected String currentExchangeID;
	private InstrumentExchanges currentExchanges;
	protected String stickyExchangeID;
	/**
	 * Takes precedence over stickyExchangeID when updateExchange chooses which exchange to select.
	 */
	protected String desiredExchangeID;

	/**
	 * False from a symbol change until its exchange list arrives; updateExchange does nothing
	 * meanwhile.
	 */
	protected boolean exchangesAreValid = false;

	public InstrumentExchangePicker(OrderSymbolField symbolField, OrderExchangeIDCombo exchangeCombo, InstrumentExchangeChangeListener listener) {
		c_symbol = symbolField;
		c_exchange = exchangeCombo;
		this.listener = listener;

		c_symbol.addFocusListener(focusUpdateHandler);
		c_exchange.addFocusListener(focusUpdateHandler);

		c_exchange.addActionListener(this);
	}

	public void setAvailableExchangeFilter(AvailableExchangeFilter availableExchangeFilter) {
		this.availableExchangeFilter = availableExchangeFilter == null ? ALLOW_ALL_AVAILABLE_EXCHANGE_FILTER : availableExchangeFilter;
	}

	public void setDesiredExchangeID(String desiredExchangeID) {
		this.desiredExchangeID = desiredExchangeID;
	}

	public void setStickyExchangeID(String stickyExchangeID) {
		this.stickyExchangeID = stickyExchangeID;
	}

	/**
	 * The text is set under the flag so the widget's own events do not re-enter resolution before
	 * the desired exchange is stored.
	 */
	public void setSymbol(String symb, String exchangeID) {
		updatingOrderData = true;
		c_symbol.setText(symb);
		setDesiredExchangeID(exchangeID);
		updatingOrderData = false;
		updateSymbolExchangeID();
	}
	
	protected void unsetInstrumentExchange(String error) {
		listener.instrumentExchangeChanged(null, error);
	}
	
	protected void setInstrumentExchange(InstrumentExchange instrumentExchange) {
		listener.instrumentExchangeChanged(instrumentExchange, null);
	}

	/**
	 * The selection is read back because the combo may not select the requested ID. A lookup is
	 * sent only when that selection differs from currentExchangeID, so repeated calls with an
	 * unchanged exchange send nothing; a null selection clears the pair without a lookup.
	 */
	protected void updateExchange() {
		if (!exchangesAreValid) return;
		String exchangeID = desiredExchangeID != null ? desiredExchangeID : stickyExchangeID;
		updatingOrderData = true;
		c_exchange.setSelectedItem(exchangeID);
		updatingOrderData = false;
		exchangeID = c_exchange.getSelectedItem();
		if (exchangeID == null || currentExchangeID == null || !currentExchangeID.equals(exchangeID)) {
			unsetInstrumentExchange(null);
			currentExchangeID = exchangeID;
			if (currentExchangeID != null) {
				QuoteNetHandler.doLookup(this, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGE_SYMBOL, currentSymbol + "." + currentExchangeID);
			}
		}
	}

	/**
	 * Text containing a dot is split at the first dot: "ABC.ETR" becomes symbol "ABC" with desired
	 * exchange "ETR", and setSymbol then resolves "ABC" again. An unchanged symbol only
	 * re-evaluates the exchange; empty text resets state and sends no lookup.
	 */
	public void updateSymbolExchangeID() {
		if (updatingOrderData) return;
		String newSymbol = c_symbol.getText();
		int dotIndex = newSymbol.indexOf('.');
		if (dotIndex != -1) {
			setSymbol(newSymbol.substring(0, dotIndex), newSymbol.substring(dotIndex + 1));
			return;
		}
		if (currentSymbol != null && currentSymbol.equals(newSymbol)) {
			updateExchange();
		} else {
			unsetInstrumentExchange(null);
			currentSymbol = newSymbol;
			currentExchangeID = null;
			updatingOrderData = true;
			c_exchange.setAvailableItems(new ArrayList<String>());
			updatingOrderData = false;
			exchangesAreValid = false;
			if (newSymbol.length() > 0) {
				QuoteNetHandler.doLookup(this, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGES, newSymbol);
			}
		}
	}

	public void setLookupElement(LookupElement lookupElement) {
		if (lookupElement instanceof InstrumentExchanges) {
			InstrumentExchanges instrumentExchanges = (InstrumentExchanges) lookupElement;
			if (!instrumentExchanges.getID().equals(currentSymbol)) {
				L.warning("instrumentExchanges.getID() (" + instrumentExchanges.getID() + ") != currentSymbol (" + currentSymbol + ")!");
				return;
			}
			// The set merges duplicate exchange IDs, and the filter decides which exchanges the
			// combo offers.
			Set<String> newExchangeIDs = new HashSet<String>();
			for (InstrumentExchange ie : instrumentExchanges) {
				if (availableExchangeFilter.filterAvailableExchange(ie)) {
					newExchangeIDs.add(ie.getExchange().getID());
				}
			}
			currentExchanges = instrumentExchanges;
			updatingOrderData = true;
			c_exchange.setAvailableItems(newExchangeIDs);
			updatingOrderData = false;
			exchangesAreValid = true;
			updateExchange();
		} else if (lookupElement instanceof InstrumentExchange) {
			InstrumentExchange instrumentExchange = (InstrumentExchange) lookupElement;
			// Replies for a symbol or exchange that has since been replaced are stale and are dropped.
			if (!instrumentExchange.getExchange().getID().equals(currentExchangeID) || !isReplyForCurrentSymbol(instrumentExchange)) {
				L.warning("instrumentExchange (" + instrumentExchange.getExchange().getID() + ") does not match currentSymbol (" + currentSymbol + ") or currentExchangeID (" + currentExchangeID + ")!");
				return;
			}
			setInstrumentExchange(instrumentExchange);
		} else {
			// Any other reply, including null, reports "Not found" to the listener.
			unsetInstrumentExchange("Not found");
		}
	}

	private boolean isReplyForCurrentSymbol(InstrumentExchange reply) {
		// Lookups hand out one InstrumentExchange per instrument and exchange, so the current
		// symbol's list holds the reply itself.
		return currentExchanges != null && currentExchanges.getID().equals(currentSymbol) && currentExchanges.contains(reply);
	}

	@Override
	public void quoteLookup(final LookupEvent event) {
		// Reply handling is posted to the Swing event thread, so the widgets and picker fields are
		// updated there.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setLookupElement(event.getReply());
			}
		});
	}

	@Override
	public void quoteDisconnected() {
		// NOP
	}

	/**
	 * Changing the combo's items can change its selection, so the exchange is re-evaluated
	 * afterwards.
	 */
	public void setMasterExchangeIDs(Collection<String> masterExchangeIDs) {
		updatingOrderData = true;
		c_exchange.setMasterItems(masterExchangeIDs);
		updatingOrderData = false;
		updateExchange();
	}
	
	public void setExchangeIDs(Collection<String> exchangeIDs) {
		updatingOrderData = true;
		c_exchange.setItems(exchangeIDs);
		updatingOrderData = false;
		updateExchange();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A user choice in the combo becomes the desired exchange; selections made by this code
		// are ignored through the flag.
		if (e.getSource() == c_exchange && !updatingOrderData) {
			setDesiredExchangeID(c_exchange.getSelectedItem());
			updateSymbolExchangeID();
		}
	}
}
