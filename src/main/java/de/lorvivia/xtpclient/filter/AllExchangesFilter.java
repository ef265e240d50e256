/*
 * Decides which orders to show across exchanges. An order is dropped if it has no IFOID while
 * XTPMain.orders_showOrdersLackingIFOID is off, or if its exchange is loan-only; otherwise every
 * sub-filter must accept it. The constructor adds a single account sub-filter, and the filter is
 * user-editable only with more than one account. The editor wraps the "account" sub-filter.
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

public class AllExchangesFilter extends
		AbstractCompositeFilter<OrderFilterer>
		implements
		CompositeOrderFilterer {
	public static final String ID = "allExchanges";

	public AllExchangesFilter() {
		FilterAccount filterAccount = new FilterAccount();

		super.addSubFilter(filterAccount);
		setUserEditable(Account.getAccountCount() > 1);
	}

	/**
	 * The global checks run before the sub-filters; o.getExchange() is dereferenced without a null
	 * check, so each order passed in needs an exchange.
	 */
	public boolean filterOrder(Order o) {
		if (!XTPMain.orders_showOrdersLackingIFOID && o.getIFOID() == null) {
			return false;
		}

		if (o.getExchange().isLoanOnly()) {
			return false;
		}

		for (OrderFilterer of : subFilters) {
			if (!of.filterOrder(o)) {
				return false;
			}
		}

		return true;
	}

	public boolean supportsCreateFilterEditor() {
		return true;
	}

	@SuppressWarnings("unchecked")
	public Component createFilterEditor(boolean forPopup) {
		JPanel editorPanel = new JPanel(new Lameout());
		GBCHelper gbc = new GBCHelper().weightxy(1, 1).fillBoth();

		editorPanel.add(FilterSettingsEditor
				.wrapElement(getSubFilter("account"), forPopup), gbc);

		return editorPanel;
	}

	public String getFilterType() {
		return ID;
	}

	public String getFilterTypeName() {
		return Messages.getString("AllExchangesFilter.filterTypeName");
	}

	/**
	 * Narrows the return type of the inherited copy so callers need no cast.
	 */
	public AllExchangesFilter shallowClone() {
		return (AllExchangesFilter) super.shallowClone();
	}

	public AllExchangesFilter clone() {
		return (AllExchangesFilter) super.clone();
	}

	public void loadSettings(UElement filterEl) {
	}

	public void saveSettings(UElement filterEl) {
	}

}
