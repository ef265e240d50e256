package de.lorvivia.xtpclient.filter;

import java.util.Collection;
import java.util.Comparator;

/**
 * Presents an interface for sets that keep track of both accepted elements
 * and rejected elements. This is different from, say, java.util.Set, as we need to be able
 * to keep track of when we have "seen" a certain element before, whether "accepted" means
 * "removed" or "added", etc.
 * 
 * It is unspecified whether or not an implementation of this interface
 * is a set implementation or not. Sets should inherit Collection's definition of equality.
 * 
 * Per XTPClient, this set represents set inclusion. Specifically, elements that are in the implemented
 * set will be "included"/"accepted" and elements that are not in the implemented set will be 
 * "excluded"/"rejected". This interpretation is by no means enforced; however, what is enforced is
 * that when a filter set is complete, "accept" will return false for all elements. (The analogy can't
 * be too far, as it leads to typical set operations isomorphic to traditional set operations.)
 * (Hence, how can you remove elements from a set that has no elements to remove? How is it accepting
 * anything if everything is accepted?)
 * 
 * @param <F> the type of the filter elements
 */

public interface FilterSet<F> extends Comparator<F> {
	/**
	 * Adds the element to the underlying set; returns whether the set changed. Unlike accept, this
	 * ignores the exclusive flag.
	 */
	public boolean addElement(F element);
	public boolean removeElement(F element);
	
	/**
	 * Marks the element as included. In an exclusive set this removes it from the underlying
	 * collection, otherwise it adds it; returns whether the set changed.
	 */
	public boolean accept(F element);
	/**
	 * Marks the element as excluded, the mirror of accept: exclusive sets add it, inclusive sets
	 * remove it.
	 */
	public boolean reject(F element);
	
	public boolean isInvertible();
	
	/**
	 * Inverts this FilterSet. This method is certainly not guaranteed to succeed,
	 * but instead might be implemented only when the underlying implementation
	 * is known to be complementable.
	 * 
	 * @return whether the complement succeeded
	 */
	
	public boolean invert();
	
	/**
	 * Returns the ID of the particular element as defined by this filter set's getCollection().
	 * For instance, a FilterCountry would have a collection corresponding to country IDs, but
	 * elements corresponding to each country. In getElementID(), the Country is passed in,
	 * but the ID is returned. This is the part of the logic leading to FilterSet's
	 * "decoupled" nature: a user of FilterSet does not need to make assumptions about the
	 * Collection implementation returned by getCollection().
	 *
	 * @param element 
	 * @return ID of the element
	 */
	
	public String getElementID(F element);
	
	/**
	 * When true, the underlying collection lists the excluded elements, so an empty collection
	 * means the full set; when false it lists the included ones.
	 */
	public boolean isExclusive();
	
	public void setExclusive(boolean exclusive);
	
	/**
	 * @return whether the filterset represents the empty set.
	 */
	
	public boolean isEmpty();
	
	/**
	 * @return whether the filterset represents the full set.
	 */
	
	public boolean isFull();
	
	/**
	 * The other filter set will be merged into this one.
	 * 
	 * @param element
	 * @return whether the set was modified.
	 */
	
	public boolean addAll(FilterSet<F> element);
	
	/**
	 * Retains only the things common to this set and the other set.
	 * 
	 * @param element
	 * @return whether the set was modified.
	 */
	
	public boolean retainAll(FilterSet<F> element);
	
	/**
	 * Refer to java.util.Collection for removeAll's definition. We already have an isFull method.
	 * 
	 * @param element
	 * @return whether the set was modified.
	 */
	
	public boolean removeAll(FilterSet<F> element);
	/**
	 * Compares the underlying collections only; the exclusive flag of either set is not consulted.
	 */
	public boolean containsAll(FilterSet<F> element);
	
	/**
	 * returns the underlying collection implementation, if there is one. The main point of this method is
	 * to provide a convenient way to get the contents of the FilterSet, but to decouple the user of
	 * this interface from the implementation. For instance, a FilterCountry would return a Collection
	 * of IDs, but to get the actual information about the countries in some potentially backward-compatible
	 * way, one would, for instance, lookup the country by ID or iterate over the country list.
	 * 
	 * Some implementations may choose to return null.
	 * 
	 * @return the underlying collection, possibly null.
	 */
	
	public Collection<F> getCollection();
	public int size();
	
	/**
	 * Must return an independent copy, since the set utilities mutate the clone and expect the
	 * original to stay unchanged.
	 */
	public FilterSet<F> clone();
}
