/*
 * Splits orders by whether getExternID() is null and accepts each kind through a boolean filter
 * set: TRUE stands for orders with an extern id, FALSE for the rest. setAcceptAPIOrders and
 * setAcceptNonAPIOrders edit those two entries, and the filter text is the set's text. There is no
 * editor and there are no stored settings: creating an editor, loading or saving throws
 * UnsupportedOperationException, and isFull always returns false.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.Component;

public class FilterAPIOrder extends AbstractFilter implements OrderFilterer {
	public static final String ID = "apiorder";

	private AbstractFilterSet<Boolean> filterSet = new AbstractFilterSet<Boolean>() {
		@Override
		public Boolean getElement(String id) {
			// Boolean.valueOf yields TRUE for "true" in any letter case and FALSE for any other
			// id, null included.
			try {
				return Boolean.valueOf(id);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	};

	@Override
	public boolean isFull() {
		return false;
	}

	@Override
	public boolean supportsCreateFilterEditor() {
		return false;
	}

	@Override
	public Component createFilterEditor(boolean forPopup) {
		throw new UnsupportedOperationException();
	}

	public FilterSet<Boolean> getFilterSet() {
		return filterSet;
	}

	@Override
	public String getFilterText() {
		return filterSet.getText();
	}

	@Override
	public String getFilterLongText() {
		return getFilterText();
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		return "API Order";
	}

	public void setAcceptAPIOrders(boolean acceptAPI) {
		if (acceptAPI)
			filterSet.accept(Boolean.TRUE);
		else
			filterSet.reject(Boolean.TRUE);
	}

	public void setAcceptNonAPIOrders(boolean acceptNonAPI) {
		if (acceptNonAPI)
			filterSet.accept(Boolean.FALSE);
		else
			filterSet.reject(Boolean.FALSE);
	}

	@Override
	public void loadSettings(UElement filterEl) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveSettings(UElement filterEl) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean filterOrder(Order o) {
		// Example: after setAcceptAPIOrders(true) and setAcceptNonAPIOrders(false), an order with
		// an extern id maps to TRUE and passes, while one without an extern id maps to FALSE and
		// fails.
		return filterSet.isAccepted(o.getExternID() != null ? Boolean.TRUE : Boolean.FALSE);
	}

	@Override
	public FilterAPIOrder shallowClone() {
		return (FilterAPIOrder)super.shallowClone();
	}

	@Override
	public FilterAPIOrder clone() {
		FilterAPIOrder clone = (FilterAPIOrder)super.clone();
		clone.filterSet = filterSet.clone();
		return clone;
	}

	@Override
	public void copyFrom(Filter f) {
		FilterAPIOrder filter = (FilterAPIOrder)f;
		filterSet.copyFrom(filter.filterSet);
		this.fireFilterChanged(CHANGETYPE_EXPANSION);
	}
}
