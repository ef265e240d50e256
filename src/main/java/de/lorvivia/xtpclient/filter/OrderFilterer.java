package de.lorvivia.xtpclient.filter;

import de.lorvivia.xtpclient.orders.Order;

/**
 * This Filter used to filter {@link Order}s.
 * 
 */
public interface OrderFilterer extends Filter {
	/**
	 * Filter a order
	 * 
	 * @param order
	 *            order which should be filtered
	 * @return true if the order should be displayed
	 */
	boolean filterOrder(Order order);

	/**
	 * Unlike clone, which sub-filters may deep-copy, this is a separate shallow copy.
	 */
	OrderFilterer shallowClone();

	@Override
	OrderFilterer clone();
}
