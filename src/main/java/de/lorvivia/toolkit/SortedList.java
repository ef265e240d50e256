package de.lorvivia.toolkit;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A collection whose items are kept sorted, either by their natural ordering or by a {@link Comparator}.
 *
 * The interface extends the default collection interface and offers only a subset of the methods of a
 * {@link java.util.List}, plus descending iteration.
 *
 * @param <E> the generic class of the items
 */
public interface SortedList<E> extends Collection<E> {
  boolean add(E element);

  boolean addAll(Collection<? extends E> c);

  boolean contains(Object o);

  boolean containsAll(Collection<?> c);

  Iterator<E> iterator();

  boolean remove(Object o);

  boolean removeAll(Collection<?> c);

  boolean retainAll(Collection<?> c);

  Iterator<E> descendingIterator();

  E get(int index);

  int indexOf(E element);

  int lastIndexOf(E element);

  E remove(int index);

  /**
   * The returned view is backed by this list, and elements added to it must sort between the
   * elements next to the range.
   */
  SortedList<E> subList(int fromIndex, int toIndex);

  List<E> toUnmodifiableList();

  /**
   * Returns {@code true} if the resulting list is sorted by natural ordering, otherwise {@code false}.
   *
   * @return {@code true} if the resulting list is sorted by natural ordering, otherwise {@code false}
   */
  boolean isNaturallyOrdered();

  /**
   * Returns the comparator used to compare the elements of this list in order to determine their order (rank).
   *
   * @return a comparator, which is used to compare this list's elements or {@code null} if the sorted list's natural
   *         ordering is used
   */
  Comparator<? super E> comparator();
}
