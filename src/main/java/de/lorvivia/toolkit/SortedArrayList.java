package de.lorvivia.toolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;

/**
 * {@link SortedList} implementation, which is backed by a standard {@link ArrayList}.
 * <p/>
 * Unlike a {@link java.util.SortedSet}, duplicate elements with the same sort key (as defined by their natural
 * ordering or by a custom comparator) are permitted.
 * <p/>
 * Items are subject to natural ordering, if no custom {@link Comparator} is supplied.
 *
 * @param <E> the class of the items
 */
public class SortedArrayList<E> implements SortedList<E> {

  /**
   * Holds the elements in ascending order at all times; every binary search in this class relies
   * on that, so elements must never be inserted by index.
   */
  private final List<E> delegate;
  private final Comparator<? super E> comparator;

  /**
   * For a view made by subList, the neighbour elements just outside the range; adds are rejected
   * if they would sort before the lower or after the upper one.
   */
  private final boolean lowerBoundChecked;
  private final E lowerBound;

  private final boolean upperBoundChecked;
  private final E upperBound;

  /**
   * Default constructor, yielding a naturally ordered, empty sorted list with default initial capacity.
   */
  public SortedArrayList() {
    this((Comparator) null);
  }

  /**
   * Constructor, yielding an empty sorted list with default initial capacity. Sorting is performed
   * by the given comparator.
   *
   * @param comparator the comparator used to compare elements of the list
   */
  public SortedArrayList(Comparator<? super E> comparator) {
    this.delegate = new ArrayList<E>();
    this.comparator = comparator;
    this.upperBoundChecked = false;
    this.lowerBoundChecked = false;
    this.upperBound = null;
    this.lowerBound = null;
  }

  /**
   * Constructor, yielding a naturally ordered sorted list with an initial capacity of the collection's size,
   * preinitialized with all elements that reside in the given collection.
   *
   * @param c the collection which elements must reside in the newly generated list
   */
  public SortedArrayList(Collection<? extends E> c) {
    this(null, c.size());
    addAll(c);
  }

  /**
   * Constructor, yielding a sorted list with an initial capacity of the set's size, preinitialized with all elements
   * that reside in the given set. The comparator is taken from the given sorted set.
   *
   * @param s the sorted set to use
   */
  public SortedArrayList(SortedSet<E> s) {
    this(s.comparator(), s.size());
    addAll(s);
  }

  /**
   * Constructor, yielding a sorted list with an initial capacity of the given list's size, preinitialized with all
   * elements that reside in the given sorted list. The comparator is taken from the given sorted list.
   *
   * @param l the sorted list to use
   */
  public SortedArrayList(SortedList<E> l) {
    this(l.comparator(), l.size());
    addAll(l);
  }

  /**
   * Constructor, yielding a sorted list with given capacity. Sorting is performed
   * by the given comparator.
   *
   * @param initialCapacity the number of items the list can hold before it shall expand
   */
  public SortedArrayList(Comparator<? super E> comparator, int initialCapacity) {
    this.delegate = new ArrayList<E>(initialCapacity);
    this.comparator = comparator;
    this.upperBoundChecked = false;
    this.lowerBoundChecked = false;
    this.upperBound = null;
    this.lowerBound = null;
  }

  /**
   * Used only by subList: the delegate is the backing list's view, so changes made here show up in
   * the parent list.
   */
  private SortedArrayList(List<E> delegate, Comparator<? super E> comparator,
      boolean checkLowerBound, E lowerBound, boolean checkUpperBound, E upperBound) {
    assert delegate != null;

    this.delegate = delegate;
    this.comparator = comparator;
    lowerBoundChecked = checkLowerBound;
    upperBoundChecked = checkUpperBound;
    this.lowerBound = lowerBound;
    this.upperBound = upperBound;
  }

  public boolean isNaturallyOrdered() {
    return comparator() == null;
  }

  public Comparator<? super E> comparator() {
    return comparator;
  }

  /**
   * Inserts at the binary-search position, so the list stays sorted without a full sort; costs
   * O(log n) search plus O(n) shifting.
   */
  public boolean add(E element) {
    if (isNaturallyOrdered()) {
      if (element == null) {
        throw new NullPointerException(
            "null elements are not permitted in a naturally ordered list");
      }
      if (!(element instanceof Comparable)) {
        throw new ClassCastException(
            "Elements must implement Comparable in a naturally ordered list");
      }
    }
    if (isOutOfBounds(element)) {
      throw new IllegalArgumentException("Element out of sublist range");
    }

    // Determine position of element
    int elementIndex = locateElement(element);

    // If negative -> reverse the negative value and subtract one, so value is not negative anymore
    if (elementIndex < 0) {
      elementIndex = - (elementIndex + 1);
    }

    // Add item
    delegate.add(elementIndex, element);

    return true;
  }

  /**
   * Adds all items of the given collection. If one item cannot be added, no items will be added.
   *
   * @param c the collection of items
   * @return {@code true}, if this list changed, otherwise {@code false}
   */
  public boolean addAll(Collection<? extends E> c) {
    // First validate items -> that way no items will be added, if not every item can be added
    if (isNaturallyOrdered() || lowerBoundChecked || upperBoundChecked) {
      for (E element : c) {
        if (isNaturallyOrdered()) {
          if (element == null) {
            throw new NullPointerException(
                "null elements are not permitted in a naturally ordered list");
          }
          if (!(element instanceof Comparable)) {
            throw new ClassCastException(
                "Elements must implement Comparable in a naturally ordered list");
          }
        }
        if (isOutOfBounds(element)) {
          throw new IllegalArgumentException("Element out of sublist range");
        }
      }
    }

    // Add items -> will not fail
    final boolean result = delegate.addAll(c);
    if (result) {
      sort();
    }
    return result;
  }

  /**
   * Uses the sort key, so an element that compares equal counts as contained even if equals() says
   * otherwise. An object of another type can throw ClassCastException here.
   */
  public boolean contains(Object o) {
    final int i = locateElement((E) o);
    return (i >= 0);
  }

  public int indexOf(E element) {
    return locateFirstElement(element);
  }

  public int lastIndexOf(E element) {
    return locateLastElement(element);
  }

  /**
   * Only the first element with an equal sort key that also equals o is removed; one call removes
   * one occurrence.
   */
  public boolean remove(Object o) {
    // As we use a sorted list, only the run of items
    // with the same sort key must be inspected -> not each
    // index of the list.
    int i = locateElement((E) o);
    if (i < 0) {
      // Item not found -> no remove
      return false;
    }
    while ((i > 0) && compareElements(delegate.get(i - 1), (E) o) == 0) {
      i--;
    }
    for (; (i < delegate.size()) && compareElements(delegate.get(i), (E) o) == 0; i++) {
      E candidate = delegate.get(i);
      if (o == null ? candidate == null : o.equals(candidate)) {
        // Item found -> remove
        delegate.remove(i);
        return true;
      }
    }
    // Item not found -> no remove
    return false;
  }

  private int compareElements(E a, E b) {
    return isNaturallyOrdered() ? ((Comparable<? super E>) a).compareTo(b) : comparator().compare(a, b);
  }

  /**
   * Returns a view of the given range of this sorted list. Elements added to the view must lie between
   * the neighbouring elements of the range in this list.
   *
   * @param fromIndex the index of the first item to include in the sublist
   * @param toIndex   the index after the last item to include in the sublist
   * @return a sorted view of the given range of this sorted list
   */
  public SortedList<E> subList(int fromIndex, int toIndex) {
    final List<E> subList = delegate.subList(fromIndex, toIndex);

    boolean checkLowerBound = (0 < fromIndex);
    E lowerBound = checkLowerBound ? delegate.get(fromIndex - 1) : null;
    boolean checkUpperBound = (toIndex < delegate.size());
    E upperBound = checkUpperBound ? delegate.get(toIndex) : null;

    return new SortedArrayList<E>(subList, comparator(),
        checkLowerBound, lowerBound,
        checkUpperBound, upperBound);
  }

  /**
   * Starts the list iterator after the last element and walks backwards; remove() works on the
   * element last returned.
   */
  public Iterator<E> descendingIterator() {
    final ListIterator<E> delegateIterator = delegate.listIterator(delegate.size());
    return new Iterator<E>() {
      public boolean hasNext() {
        return delegateIterator.hasPrevious();
      }

      public E next() {
        return delegateIterator.previous();
      }

      public void remove() {
        delegateIterator.remove();
      }
    };
  }

  public Iterator<E> iterator() {
    return delegate.iterator();
  }

  public void clear() {
    delegate.clear();
  }

  /**
   * The methods from here on pass straight to the delegate and use equals(), not the comparator;
   * removing elements keeps the order sorted.
   */
  public boolean containsAll(Collection<?> c) {
    return delegate.containsAll(c);
  }

  public boolean isEmpty() {
    return delegate.isEmpty();
  }

  public boolean removeAll(Collection<?> c) {
    return delegate.removeAll(c);
  }

  public boolean retainAll(Collection<?> c) {
    return delegate.retainAll(c);
  }

  public int size() {
    return delegate.size();
  }

  public Object[] toArray() {
    return delegate.toArray();
  }

  public <T> T[] toArray(T[] a) {
    return delegate.toArray(a);
  }

  public List<E> toUnmodifiableList() {
    return Collections.unmodifiableList(delegate);
  }

  public E get(int index) {
    return delegate.get(index);
  }

  public E remove(int index) {
    return delegate.remove(index);
  }

  /**
   * Sorts a copy and then refills the delegate. Arrays.sort is stable, so equal elements keep
   * their relative order.
   */
  private void sort() {
    E[] array = (E[]) toArray();
    if (isNaturallyOrdered()) {
      Arrays.sort(array);
    } else {
      Arrays.sort(array, comparator);
    }
    clear();
    delegate.addAll(Arrays.asList(array));
  }

  private int locateElement(E element) {
    if (isNaturallyOrdered()) {
      List<? extends Comparable<? super E>> listOfComparables = (List<? extends Comparable<? super E>>) delegate;
      return Collections.binarySearch(listOfComparables, element);
    } else {
      return Collections.binarySearch(delegate, element, comparator());
    }
  }

  /**
   * Binary search can land on any one of several equal keys, so this walks left while neighbours
   * are equal. Returns -1, not an insertion point, when nothing is found.
   */
  private int locateFirstElement(E element) {
    int i = locateElement(element);
    if (i < 0) {
      return -1; // no element found
    }

    // Move index to the first valid element
    int prevIx;
    // Stops at the first neighbour that is not equals() to element, even if it has the same sort
    // key.
    while ((i > 0) && delegate.get(prevIx = i - 1).equals(element)) {
      i = prevIx;
    }
    return i;
  }

  /**
   * Same walk as locateFirstElement, but to the right.
   */
  private int locateLastElement(E element) {
    int i = locateElement(element);
    if (i < 0) {
      return -1; // no element found
    }

    // Move index to the last valid element;
    int nextIx;
    while ((i + 1 < delegate.size()) && delegate.get(nextIx = i + 1).equals(element)) {
      i = nextIx;
    }
    return i;
  }

  /**
   * The bounds are inclusive: an element that compares equal to a bound is accepted.
   */
  private boolean isOutOfBounds(E element) {
    if (isNaturallyOrdered()) {
      boolean outOfLowerBound = lowerBoundChecked && ((Comparable)lowerBound).compareTo(element) > 0;
      boolean outOfUpperBound = upperBoundChecked && ((Comparable)upperBound).compareTo(element) < 0;
      return (outOfLowerBound || outOfUpperBound);
    } else {
      boolean outOfLowerBound = lowerBoundChecked && comparator().compare(lowerBound, element) > 0;
      boolean outOfUpperBound = upperBoundChecked && comparator().compare(upperBound, element) < 0;
      return (outOfLowerBound || outOfUpperBound);
    }
  }
}
