/*
 * Filters orders for the positions window with account, instrument and exchange sub-filters, asked
 * in that order. filterOrder first drops orders that lack an IFOID, unless the global setting
 * shows them, and orders on loan-only exchanges. It then stops at the first sub-filter that
 * rejects. The editor lays the three editors out in one row, and only the instrument editor takes
 * extra width.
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
 * This filter is used to filter the data displayed in the positions window
 * 
 */
public class PositionsFilter extends AbstractCompositeFilter<OrderFilterer>
		implements CompositeOrderFilterer {
	public static final String ID = "positions";

	public PositionsFilter() {
		OrderFilterer filterAccount = new FilterAccount();
		OrderFilterer filterInstrument = new FilterInstrument();
		OrderFilterer filterExchange = new FilterExchange();
		super.addSubFilter(filterAccount);
		super.addSubFilter(filterInstrument);
		super.addSubFilter(filterExchange);
	}

	public boolean filterOrder(Order o) {
		// Example: with orders_showOrdersLackingIFOID true, an order with a null IFOID passes here
		// and is judged only by the loan-only test and the sub-filters.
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
		// weighty(1) carries into all three cells so each stretches vertically, while weightx is
		// set per cell.
		GBCHelper gbc = new GBCHelper().weighty(1).fillBoth();
		// forPopup is fixed to false for every wrapped editor, so the flag passed to this method
		// has no effect here.
		editorPanel.add(FilterSettingsEditor.wrapElement(
				this.getSubFilter("account"), false), gbc.x(0).weightx(0));
		editorPanel.add(FilterSettingsEditor.wrapElement(
				this.getSubFilter("instrument"), false), gbc.x(1).weightx(1));
		editorPanel.add(FilterSettingsEditor.wrapElement(
				this.getSubFilter("exchange"), false), gbc.x(2).weightx(0));
		return editorPanel;
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		return Messages.getString("PositionsFilter.filterTypeName");
	}

	@Override
	public PositionsFilter shallowClone() {
		return (PositionsFilter) super.shallowClone();
	}

	@Override
	public PositionsFilter clone() {
		return (PositionsFilter) super.clone();
	}

	@Override
	public void loadSettings(UElement filterEl) {
	}

	@Override
	public void saveSettings(UElement filterEl) {
	}

}
