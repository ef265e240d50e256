/*
 * Filters the orders shown in the position adjustments window. The constructor locks three
 * sub-filters against user edits: exchange narrowed to the one with ID "ADJUST", order state with
 * canceled orders not accepted, and account with all accounts rejected. The user and instrument
 * filters stay editable and are the only ones the editor shows. filterOrder applies the global
 * IFOID check and then each sub-filter in turn; unlike its siblings it does not test for loan-only
 * exchanges.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.settings.FilterSettingsEditor;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * This filter is used to filter the data displayed in the position adjustments
 * window
 * 
 */
public class PositionAdjustmentFilter extends
		AbstractCompositeFilter<OrderFilterer> implements CompositeOrderFilterer {
	public static final String ID = "positionAdjustment";

	public PositionAdjustmentFilter() {
		// The set is built in IteratorMode.ALL so that it covers every exchange, including ADJUST,
		// which a NON_ADJUST mode like the search filter's would leave out.
		FilterExchange exchangeFilter = new FilterExchange() {
			@Override
			protected AbstractFilterSet<Exchange> createFilterSet() {
				return new ExchangeFilterSet(Exchange.IteratorMode.ALL);
			}
		};
		// Order matters: rejecting everything first and then accepting ADJUST leaves ADJUST as the
		// only accepted exchange.
		exchangeFilter.rejectAllExchanges();
		exchangeFilter.acceptExchange(Exchange.getExchange("ADJUST"));
		exchangeFilter.setUserEditable(false);
		super.addSubFilter(exchangeFilter);
		FilterOrderState orderStateFilter = new FilterOrderState();
		// Canceled orders are excluded, and because the filter is not user-editable this setting
		// cannot be changed in the editor.
		orderStateFilter.setCanceledAccepted(false);
		orderStateFilter.setUserEditable(false);
		super.addSubFilter(orderStateFilter);
		FilterAccount accountFilter = new FilterAccount();
		accountFilter.rejectAllAccounts();
		accountFilter.setUserEditable(false);
		super.addSubFilter(accountFilter);
		super.addSubFilter(new FilterUser());
		super.addSubFilter(new FilterInstrument());
	}

	public boolean filterOrder(Order o) {
		if (!XTPMain.orders_showOrdersLackingIFOID && o.getIFOID() == null)
			return false;
		for (OrderFilterer of : subFilters) {
			if (!of.filterOrder(o)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean supportsCreateFilterEditor() {
		return true;
	}

	@Override
	public Component createFilterEditor(boolean forPopup) {
		Lameout lameout = new Lameout();
		JPanel editorPanel = new JPanel(lameout);
		GBCHelper gbc = new GBCHelper().fillBoth();
		// Only the instrument and user editors are exposed, so the fixed exchange, state and
		// account filters never appear.
		editorPanel.add(FilterSettingsEditor.wrapElement(
				this.getSubFilter("instrument"), false), gbc.xy(0, 0)
				.weightxy(1, 1));
		editorPanel.add(FilterSettingsEditor.wrapElement(
				this.getSubFilter("user"), false), gbc.xy(0, 1)
				.weightxy(0, 0));
		return editorPanel;
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		// A fixed literal rather than a Messages lookup, so this name is the same in every
		// language.
		return "Position Adjustment";
	}

	@Override
	public void loadSettings(UElement filterEl) {
	}

	@Override
	public void saveSettings(UElement filterEl) {
	}

	@Override
	public PositionAdjustmentFilter shallowClone() {
		return (PositionAdjustmentFilter) super.shallowClone();
	}

	@Override
	public PositionAdjustmentFilter clone() {
		return (PositionAdjustmentFilter) super.clone();
	}

}
