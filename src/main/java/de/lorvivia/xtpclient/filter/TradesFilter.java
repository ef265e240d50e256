/*
 * Accepts or rejects orders for a trades view by combining six sub-filters with two fixed checks,
 * and builds the Swing panel that edits those sub-filters. The constructor registers the
 * sub-filters once. filterOrder applies the fixed checks before asking each sub-filter in turn.
 * createFilterEditor looks the same sub-filters up again by id to place their editors in a grid.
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

public class TradesFilter extends AbstractCompositeFilter<OrderFilterer> implements CompositeOrderFilterer  {
	public static final String	ID	= "trades";

	public TradesFilter() {
		OrderFilterer orderid  	= new FilterOrderID();
		OrderFilterer account  	= new FilterAccount();
		OrderFilterer user     	= new FilterUser();
		OrderFilterer instrument= new FilterInstrument();
		OrderFilterer exchange 	= new FilterExchange();
		// The global customer_cd flag decides which order-type filter is built, so
		// createFilterEditor has to try both lookups for it.
		OrderFilterer orderType	= XTPMain.customer_cd?new FilterCDOrderType():new FilterOrderType();

		super.addSubFilter(orderid);
		super.addSubFilter(account);
		super.addSubFilter(user);
		super.addSubFilter(instrument);
		super.addSubFilter(exchange);
		super.addSubFilter(orderType);
	}

	@Override
	public boolean filterOrder(Order o) {
		// The fixed checks run before any sub-filter: an order with a null IFOID is dropped unless
		// the global setting allows it, and an order on a loan-only exchange is always dropped.
		if (!XTPMain.orders_showOrdersLackingIFOID && o.getIFOID()==null)
			return false;
		if (o.getExchange().isLoanOnly())
			return false;

		// This is a logical AND across the sub-filters in registration order, and the first one
		// that rejects ends the loop.
		for (OrderFilterer of : subFilters)
			if (!of.filterOrder(o))
				return false;

		return true;
	}

	public boolean supportsCreateFilterEditor() {
		return true;
	}

	public Component createFilterEditor(boolean forPopup) {
		Lameout lameout = new Lameout();
		JPanel testPanel = new JPanel(lameout);
		// The six editors go into three columns of two rows. Weighty 1.0 on row 0 gives the top
		// row the spare height, and weightx 1.0 only in column 1 gives the middle column the spare
		// width.
		GBCHelper gbc = new GBCHelper().fillBoth();

		// Column "0"
		gbc.x(0);
		testPanel.add(FilterSettingsEditor.wrapElement(getSubFilter("account"),false),   (gbc.y(0).weightxy(0.0, 1.0)));		// Account
		testPanel.add(FilterSettingsEditor.wrapElement(getSubFilter("user"),false),      (gbc.y(1).weightxy(0.0, 0.0)));		// User

		// Column "1"
		gbc.x(1);
		testPanel.add(FilterSettingsEditor.wrapElement(getSubFilter("instrument"),false),(gbc.y(0).weightxy(1.0, 1.0)));		// Instrument
		testPanel.add(FilterSettingsEditor.wrapElement(getSubFilter("orderid"),false),   (gbc.y(1).weightxy(1.0, 0.0)));		// OrderID

		// Column "2"
		gbc.x(2);
		testPanel.add(FilterSettingsEditor.wrapElement(getSubFilter("exchange"),false), (gbc.y(0).weightxy(0.0, 1.0)));		// Exchange
		OrderFilterer filterOrderType = getSubFilter("orderType");
		// The constructor may have built either order-type filter, so when nothing is found under
		// "orderType" the other id is tried before the editor is wrapped.
		if (filterOrderType==null) filterOrderType = getSubFilter("cdOrderType");
		testPanel.add(FilterSettingsEditor.wrapElement(filterOrderType,false),    (gbc.y(1).weightxy(0.0, 0.0)));		// Order type

		return testPanel;
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		return Messages.getString("TradesFilter.filterTypeName");
	}

	/**
	 * This filter reads and writes no settings of its own.
	 */
	@Override
	public void loadSettings(UElement filterEl) {
		// nothing to do
	}

	@Override
	public void saveSettings(UElement filterEl) {
		// nothing to do
	}

	/**
	 * Narrows the return type so callers get a TradesFilter without a cast.
	 */
	@Override
	public TradesFilter shallowClone() {
		return (TradesFilter)super.shallowClone();
	}

	@Override
	public TradesFilter clone() {
		return (TradesFilter)super.clone();
	}
}
