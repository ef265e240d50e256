/*
 * Filter built from sub-filters that callers can list, look up by type and replace.
 */
package de.lorvivia.xtpclient.filter;

import java.util.Collection;

public interface CompositeFilter<T extends Filter> extends
		Filter {
	Collection<T> getSubFilters();

	T getSubFilter(String type);

	T replaceSubFilter(T replacement);

	T replaceUserEditableSubFilter(T replacement);
}
