/*
 * Filter contract for deciding whether a News item passes, with both clone methods narrowed to
 * this type.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.xtpclient.news.News;

public interface NewsFilterer extends Filter {
	public boolean filterNews(News n);
	
	@Override
	public NewsFilterer clone();

	public NewsFilterer shallowClone();
}
