/*
 * Chooses the orders shown for cash: an order without an IFOID is hidden unless
 * XTPMain.orders_showOrdersLackingIFOID is set, and the rest must pass every sub-filter, of which
 * the constructor adds one account filter. Unlike AllExchangesFilter and ChartFilter it does not
 * drop loan-only exchanges. It is user-editable only with more than one account, and the editor
 * shows just the account sub-filter.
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

public class CashFilter extends
		AbstractCompositeFilter<OrderFilterer> implements
		CompositeOrderFilterer {
	public static final String ID = "cash";

	public CashFilter() {
		FilterAccount filterAccount = new FilterAccount();

		super.addSubFilter(filterAccount);
		setUserEditable(Account.getAccountCount() > 1);
	}

	public boolean filterOrder(Order o) {
		if (!XTPMain.orders_showOrdersLackingIFOID && o.getIFOID() == null) {
			return false;
		}

		// A single rejecting sub-filter hides the order.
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
		return Messages.getString("CashFilter.filterTypeName");
	}

	/**
	 * Covariant override of the inherited copy.
	 */
	public CashFilter shallowClone() {
		return (CashFilter) super.shallowClone();
	}

	public CashFilter clone() {
		return (CashFilter) super.clone();
	}

	public void loadSettings(UElement filterEl) {
	}

	public void saveSettings(UElement filterEl) {
	}

}
