/*
 * Selects orders for a chart through account, instrument and exchange sub-filters added by the
 * constructor; only the account one is user-editable, and the editor exposes just that one. An
 * order is hidden if it lacks an IFOID while XTPMain.orders_showOrdersLackingIFOID is off, if its
 * exchange is loan-only, or if any sub-filter rejects it. The instrument sub-filter starts from
 * rejectAllInstruments, so what it lets through depends on how callers later set it.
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

public class ChartFilter extends
		AbstractCompositeFilter<OrderFilterer>
		implements
		CompositeOrderFilterer {
	public static final String ID = "chart";

	public ChartFilter() {
		FilterAccount filterAccount = new FilterAccount();

		FilterInstrument filterInstrument = new FilterInstrument();
		FilterExchange filterExchange = new FilterExchange();

		// These two sub-filters are configured by code, not by the user; the composite's own
		// editability still depends on the account count.
		filterInstrument.setUserEditable(false);
		filterExchange.setUserEditable(false);

		// Called before the sub-filter is added, so it is already in its starting state when it
		// joins the composite.
		filterInstrument.rejectAllInstruments();

		super.addSubFilter(filterAccount);
		super.addSubFilter(filterInstrument);
		super.addSubFilter(filterExchange);

		setUserEditable(Account.getAccountCount() > 1);
	}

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
		return Messages.getString("ChartFilter.filterTypeName");
	}

	public ChartFilter shallowClone() {
		return (ChartFilter) super.shallowClone();
	}

	public ChartFilter clone() {
		return (ChartFilter) super.clone();
	}

	public void loadSettings(UElement filterEl) {
	}

	public void saveSettings(UElement filterEl) {
	}

}
