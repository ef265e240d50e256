/*
 * News filterer made of news sub-filterers; both clone methods return this type.
 */
package de.lorvivia.xtpclient.filter;

public interface CompositeNewsFilterer extends NewsFilterer, CompositeFilter<NewsFilterer> {
	@Override
	CompositeNewsFilterer shallowClone();
	@Override
	CompositeNewsFilterer clone();
}
