/*
 * Filters the orders shown in quote sheets by account and instrument. The instrument sub-filter
 * starts with every instrument rejected and is locked against user edits, so no order passes it
 * until instruments are accepted on it. The account filter is the only one the editor shows. The
 * whole filter is user-editable only when more than one account exists.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.settings.FilterSettingsEditor;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * This filter is used to filter the data displayed in the quotesheets
 * 
 */
public class QuoteSheetFilter extends AbstractCompositeFilter<OrderFilterer> implements
		CompositeOrderFilterer {
	public static final String ID = "quotesheet";

	public QuoteSheetFilter() {
		OrderFilterer filterAccount = new FilterAccount();
		FilterInstrument filterInstrument = new FilterInstrument();
		filterInstrument.setUserEditable(false);
		// The instrument filter is locked first, so the user cannot widen it through the editor.
		filterInstrument.rejectAllInstruments();
		super.addSubFilter(filterAccount);
		super.addSubFilter(filterInstrument);
		// The account count is read once here; for example, with a single account the filter is
		// not user-editable.
		setUserEditable(Account.getAccountCount() > 1);
	}

	public boolean filterOrder(Order o) {
		if (!XTPMain.orders_showOrdersLackingIFOID && o.getIFOID() == null)
			return false;
		if (o.getExchange().isLoanOnly())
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
		JPanel editorPanel = new JPanel(new Lameout());
		// A single cell with weight 1 in both directions lets the account editor fill the panel.
		GBCHelper gbc = new GBCHelper().weightxy(1, 1).fillBoth();
		editorPanel.add(FilterSettingsEditor.wrapElement(
				this.getSubFilter("account"), forPopup), gbc);
		return editorPanel;
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		return Messages.getString("QuoteSheetFilter.filterTypeName");
	}

	@Override
	public QuoteSheetFilter shallowClone() {
		return (QuoteSheetFilter) super.shallowClone();
	}

	@Override
	public QuoteSheetFilter clone() {
		return (QuoteSheetFilter) super.clone();
	}

	@Override
	public void loadSettings(UElement filterEl) {
	}

	@Override
	public void saveSettings(UElement filterEl) {
	}

}
