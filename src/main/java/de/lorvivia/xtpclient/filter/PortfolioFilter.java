/*
 * Filters the orders behind the portfolio window using two sub-filters, account and then
 * instrument. filterOrder drops orders that lack an IFOID, unless the global setting shows them,
 * and orders on loan-only exchanges. It then asks each sub-filter in turn. The editor places the
 * account and instrument editors side by side, and the instrument editor takes the extra width.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.settings.FilterSettingsEditor;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * This filter is used to filter the data displayed in the portfolio window
 * 
 */
public class PortfolioFilter extends AbstractCompositeFilter<OrderFilterer>
		implements CompositeOrderFilterer {
	public static final String ID = "portfolio";

	public PortfolioFilter() {
		OrderFilterer filterAccount = new FilterAccount();
		OrderFilterer filterInstrument = new FilterInstrument();
		super.addSubFilter(filterAccount);
		super.addSubFilter(filterInstrument);
	}

	/**
	 * The result is false at the first failed check, and true only when every check and every
	 * sub-filter accepts.
	 */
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
		// weighty(1) lets both cells grow vertically, and the weightx set per cell gives all extra
		// width to column 1.
		GBCHelper gbc = new GBCHelper().weighty(1).fillBoth();
		// Unlike the order book and positions editors, this one passes forPopup through to the
		// wrapped editors.
		editorPanel.add(FilterSettingsEditor.wrapElement(
				this.getSubFilter("account"), forPopup), gbc.x(0)
				.weightx(0));
		editorPanel.add(FilterSettingsEditor.wrapElement(
				this.getSubFilter("instrument"), forPopup), gbc.x(1)
				.weightx(1));
		return editorPanel;
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		return Messages.getString("PortfolioFilter.filterTypeName");
	}

	@Override
	public PortfolioFilter shallowClone() {
		return (PortfolioFilter) super.shallowClone();
	}

	@Override
	public PortfolioFilter clone() {
		return (PortfolioFilter) super.clone();
	}

	@Override
	public void loadSettings(UElement filterEl) {
	}

	@Override
	public void saveSettings(UElement filterEl) {
	}

}
