/*
 * Order filterer made of order sub-filterers; both clone methods return this type.
 */
package de.lorvivia.xtpclient.filter;

public interface CompositeOrderFilterer extends OrderFilterer, CompositeFilter<OrderFilterer> {
	@Override
	CompositeOrderFilterer shallowClone();
	@Override
	CompositeOrderFilterer clone();
}
