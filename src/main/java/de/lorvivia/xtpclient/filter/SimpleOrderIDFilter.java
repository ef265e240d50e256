/*
 * Accepts only orders whose IDs are in a collection supplied at construction, with no user editing
 * and no editor component. The single order-ID sub-filter is cleared and then given those IDs.
 * filterOrder applies the global IFOID check before asking that sub-filter.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.Component;
import java.util.Collection;

public class SimpleOrderIDFilter extends
		AbstractCompositeFilter<OrderFilterer> implements CompositeOrderFilterer {
	public static final String ID = "simpleOrderID";

	public SimpleOrderIDFilter(Collection<Integer> orderIDs) {
		FilterOrderID filterOrderID = new FilterOrderID();
		filterOrderID.setUserEditable(false);
		// Clearing before accepting makes the given IDs the only accepted ones.
		filterOrderID.rejectAllOrderIDs();
		filterOrderID.acceptOrderIDs(orderIDs);
		super.addSubFilter(filterOrderID);
		setUserEditable(false);
	}

	public boolean filterOrder(Order o) {
		// No loan-only check here; only the IFOID setting and the ID set decide.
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
		// This returns false and createFilterEditor returns null, so callers must check it before
		// asking for an editor.
		return false;
	}

	@Override
	public Component createFilterEditor(boolean forPopup) {
		return null;
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		return "SimpleOrderID";
	}

	@Override
	public void loadSettings(UElement filterEl) {
	}

	@Override
	public void saveSettings(UElement filterEl) {
	}

	@Override
	public SimpleOrderIDFilter shallowClone() {
		return (SimpleOrderIDFilter) super.shallowClone();
	}

	@Override
	public SimpleOrderIDFilter clone() {
		return (SimpleOrderIDFilter) super.clone();
	}

}
