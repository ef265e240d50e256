/*
 * Filters the orders shown in the order book through seven sub-filters: order ID, account, user,
 * instrument, exchange, order state and order type. The state and type filters each come in two
 * variants chosen by the global XTPMain.customer_cd flag, so createFilterEditor looks each one up
 * under both keys. filterOrder applies two global checks first, then asks the sub-filters in the
 * order they were added and stops at the first rejection. The editor puts account, instrument and
 * exchange in a top row and the other four in a nested panel below it.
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
 * This filter is used to filter the orderbook
 * 
 */
public class OrderBookFilter extends AbstractCompositeFilter<OrderFilterer>
		implements CompositeOrderFilterer {
	public static final String ID = "orderbook";

	/**
	 * Create a new instance
	 */
	public OrderBookFilter() {
		// The customer_cd flag is read at construction, so it fixes which state filter this
		// instance holds.
		this(XTPMain.customer_cd ? new FilterCDOrderState()
				: new FilterOrderState());
	}

	/**
	 * Create a instance with a custom filter for the orderstate
	 * 
	 * @param filterOrderState
	 *            a filter for the orderstate
	 */
	public OrderBookFilter(OrderFilterer filterOrderState) {
		// The caller supplies the state filter, but the order type filter still follows
		// customer_cd, so the editor needs the fallback lookup for both.
		OrderFilterer filterOrderID = new FilterOrderID();
		OrderFilterer filterAccount = new FilterAccount();
		OrderFilterer filterUser = new FilterUser();
		OrderFilterer filterExchange = new FilterExchange();
		OrderFilterer filterOrderType = XTPMain.customer_cd ? new FilterCDOrderType()
				: new FilterOrderType();

		// filterOrder consults the sub-filters in the order they are added here.
		super.addSubFilter(filterOrderID);
		super.addSubFilter(filterAccount);
		super.addSubFilter(filterUser);
		super.addSubFilter(new FilterInstrument());
		super.addSubFilter(filterExchange);
		super.addSubFilter(filterOrderState);
		super.addSubFilter(filterOrderType);
	}

	public boolean filterOrder(Order o) {
		// Unless the global setting allows it, orders without an IFOID are dropped before any
		// sub-filter runs. For example, with orders_showOrdersLackingIFOID false and getIFOID()
		// null, the result is false.
		if (!XTPMain.orders_showOrdersLackingIFOID && o.getIFOID() == null)
			return false;
		// Orders on loan-only exchanges never show, whatever the sub-filters say.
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
		GBCHelper gbc = new GBCHelper();
		// fillBoth is set once here, and the constraints built from gbc below start from it.
		gbc = gbc.fillBoth();
		// Only the instrument column gets horizontal weight 1, so it takes the extra width while
		// account and exchange keep their preferred width.
		editorPanel.add(FilterSettingsEditor.wrapElement(
				getSubFilter("account"), false), gbc.xy(0, 0).h(1)
				.weightxy(0, 1));
		editorPanel.add(FilterSettingsEditor.wrapElement(
				getSubFilter("instrument"), false), gbc.xy(1, 0).h(1)
				.weightxy(1, 1));
		editorPanel.add(FilterSettingsEditor.wrapElement(
				getSubFilter("exchange"), false), gbc.xy(2, 0).h(1)
				.weightxy(0, 1));
		JPanel panel2 = new JPanel(new Lameout());
		// Only one of the two state variants is present, depending on customer_cd, so the CD key
		// serves as the fallback.
		OrderFilterer subFilter = getSubFilter("orderstate");
		if (subFilter == null)
			subFilter = getSubFilter("cd_orderstate");
		// The state editor spans three rows on the left, beside order ID, user and order type
		// stacked in the right column.
		panel2.add(FilterSettingsEditor.wrapElement(subFilter, false), gbc
				.xywh(0, 0, 1, 3).weightxy(0, 0));
		panel2.add(FilterSettingsEditor.wrapElement(
				getSubFilter("orderid"), false), gbc.xywh(1, 0, 1, 1)
				.weightxy(1, 0));
		panel2.add(FilterSettingsEditor.wrapElement(
				getSubFilter("user"), false), gbc.xywh(1, 1, 1, 1)
				.weightxy(0, 0));
		OrderFilterer filterOrderType = getSubFilter("orderType");
		if (filterOrderType == null)
			filterOrderType = getSubFilter("cdOrderType");
		panel2.add(FilterSettingsEditor.wrapElement(filterOrderType, false),
				gbc.xywh(1, 2, 1, 1).weightxy(0, 0));

		// The nested panel goes in the second row and spans all three columns of the top row.
		editorPanel.add(panel2, gbc.xy(0, 1).w(3));
		return editorPanel;
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		return Messages.getString("OrderBookFilter.filterTypeName");
	}

	@Override
	public void loadSettings(UElement filterEl) {
	}

	@Override
	public void saveSettings(UElement filterEl) {
	}

	@Override
	public OrderBookFilter shallowClone() {
		return (OrderBookFilter) super.shallowClone();
	}

	@Override
	public OrderBookFilter clone() {
		return (OrderBookFilter) super.clone();
	}

}
