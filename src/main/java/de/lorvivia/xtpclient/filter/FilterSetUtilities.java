/*
 * Combines FilterSets in which null stands for the full set, that is, a set that accepts
 * everything. Each non-null result is a clone, so the inputs are never modified, and any result
 * that comes out full is returned as null.
 */
package de.lorvivia.xtpclient.filter;

import java.util.logging.Logger;

public final class FilterSetUtilities {
	private static final Logger logger = Logger.getLogger(FilterSetUtilities.class.getName());
	
	/**
	 * If both arguments are null the result is null (full). If one is null, the result is a copy
	 * of the other, or null when that other set is full.
	 */
	public static <T> FilterSet<T> intersect(FilterSet<T> set1, FilterSet<T> set2) {
		if (set1 == null && set2 == null) {
			return null;
		}
		else if (set1 == null) {
			return set2.isFull() ? null : set2.clone();
		}
		else if (set2 == null) {
			return set1.isFull() ? null : set1.clone();
		}
		else {
			FilterSet<T> inter = set1.clone();
			inter.retainAll(set2);
			return inter.isFull() ? null : inter;
		}
	}
	
	public static <T> FilterSet<T> subtract(FilterSet<T> set1, FilterSet<T> set2) {
		// A null set1 stands for the full set, so the difference is the complement of set2.
		if (set1 == null) {
			// A null set1 stands for the full set, so the difference is the complement of set2.
			return complement(set2);
		}
		else {
			FilterSet<T> sub = set1.clone();
			sub.removeAll(set2);
			return sub.isFull() ? null : sub;
		}
	}
	
	/**
	 * Returns null in three cases: the set is not invertible, the inversion fails, or the inverted
	 * copy is full.
	 */
	public static <T> FilterSet<T> complement(FilterSet<T> set) {
		if (!set.isInvertible()) {
			return null;
		}
		
		FilterSet<T> sub = set.clone();
		if (!sub.invert()) {
			logger.warning("sub.invert() returned false despite set claiming to be invertible");
			return null;
		}
		if (sub.isFull()) {
			logger.warning("sub.isFull() is true; strange that we fed in an empty set");
			return null;
		}
		return sub;
	}
	
	private FilterSetUtilities() {}
}
