/*
 * Keeps a set of elements that holds either the rejected elements (exclusive mode) or the accepted
 * ones (inclusive mode), and answers acceptance queries, edits, text rendering and XML settings
 * from it. Subclasses may expose the full universe of elements through getMasterLock and
 * getMasterIterator. Only with that universe can the set be inverted, so mode switches,
 * acceptAll/rejectAll and the shorter include-or-exclude text all depend on it. Every change to
 * the elements nulls the cached text so getText rebuilds it. setFilterText and loadSettings parse
 * into whatever mode the input gives, then normalize to exclusive mode.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.xtpclient.Messages;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public abstract class AbstractFilterSet<V extends Comparable<? super V>>
		implements FilterSet<V>, Cloneable {
	private static final Logger logger = Logger
			.getLogger(AbstractFilterSet.class.getName());

	/**
	 * When true the list holds rejected elements and anything absent is accepted; when false it
	 * holds accepted elements. A null list therefore accepts everything in exclusive mode and
	 * nothing otherwise.
	 */
	protected boolean exclusive = true; // default: no elements are rejected
	/**
	 * Mode that saveSettings switches to before writing; it is only stored here and does not take
	 * part in filtering.
	 */
	protected boolean savedExclusive = true;
	/**
	 * Null and empty both mean no entries for filtering, but equals treats a null list and an
	 * empty set as different.
	 */
	protected HashSet<V> list;
	/**
	 * Cached result of getText; null means it must be rebuilt.
	 */
	protected String text;

	/**
	 * Compares only the element sets, not the exclusive flag, so an exclusive and an inclusive set
	 * holding the same elements are equal even though they accept opposite elements.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof FilterSet<?>)) {
			return false;
		}

		FilterSet<?> otherSet = (FilterSet<?>) other;

		if (getCollection() == otherSet.getCollection()) { // includes two null
												// lists
			return true;
		}

		if (otherSet.getCollection() == null) {
			return false;
		}

		if (list == null) {
			return false;
		}

		return list.equals(otherSet.getCollection());
	}

	/**
	 * Matches equals by hashing just the elements; a null list hashes to 0, the same as an empty
	 * HashSet.
	 */
	public int hashCode() {
		if (list == null) {
			return 0;
		}

		return list.hashCode();
	}

	public boolean isEmpty() {
		if (list == null) {
			return true;
		} else {
			return list.isEmpty(); // should we check if list contains all
			// elements?
		}
	}

	/**
	 * True when the list holds every element of the master collection; false whenever no master
	 * lock or iterator is available.
	 */
	public boolean containsAll() {
		if (list == null) {
			return false;
		}

		Object masterLock = getMasterLock();

		if (masterLock == null) {
			return false;
		}

		// Holds the master lock for the whole walk, as invert and getText also do.
		synchronized (getMasterLock()) {
			Iterator<V> masterIterator = getMasterIterator();

			if (masterIterator == null) {
				return false;
			}

			while (masterIterator.hasNext()) {
				if (!list.contains(masterIterator.next())) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Filter accepts nothing: in exclusive mode every element is rejected, in inclusive mode no
	 * element is listed as accepted.
	 */
	public boolean isFilterEmpty() {
		return exclusive ? containsAll() : isEmpty();
	}

	/**
	 * Filter accepts everything; the mirror of isFilterEmpty.
	 */
	public boolean isFull() {
		return exclusive ? isEmpty() : containsAll();
	}

	/**
	 * An empty or null other collection counts as contained, even when this list is null.
	 */
	public boolean containsAll(FilterSet<V> other) {
		Collection<V> c = other.getCollection();

		if (c == null || c.isEmpty()) {
			return true;
		}

		if (list == null) {
			return false;
		}

		return list.containsAll(c);
	}

	/**
	 * Adds the other set's elements regardless of either set's mode; returns true only if the list
	 * grew.
	 */
	public boolean addAll(FilterSet<V> other) {
		Collection<V> c = other.getCollection();

		if (c == null || c.isEmpty()) {
			return false;
		}

		ensureList();

		if (list.addAll(c)) {
			text = null;
			return true;
		}

		return false;
	}

	public boolean removeAll(Collection<V> elements) {
		if (list == null) {
			return false;
		}

		if (elements == null) {
			return false;
		}

		if (list.removeAll(elements)) {
			text = null;
			return true;
		}

		return false;
	}

	public boolean removeAll(FilterSet<V> other) {
		return removeAll(other.getCollection());
	}

	/**
	 * A null other, or one with a null collection, clears this list rather than leaving it
	 * unchanged.
	 */
	public boolean retainAll(FilterSet<V> other) {
		if (list == null) {
			return false;
		}

		Collection<V> c = other == null ? null : other.getCollection();

		if (c == null) {
			if (!list.isEmpty()) {
				list.clear();
				text = null;
				return true;
			} else {
				return false;
			}
		}

		if (list.retainAll(c)) {
			text = null;
			return true;
		}

		return false;
	}

	/**
	 * Takes the other set's mode and elements; an empty other leaves the list null instead of an
	 * empty set, which matters for equals. savedExclusive is not copied.
	 */
	public void copyFrom(FilterSet<V> other) {
		exclusive = other.isExclusive();
		clearElements();

		if (other.isEmpty()) {
			list = null;
		} else {
			addAll(other);
		}
	}

	public int size() {
		if (list == null) {
			return 0;
		}

		return list.size();
	}

	/**
	 * Never returns null, which equals and the bulk methods rely on; with a list present it
	 * returns the live set itself.
	 */
	public Collection<V> getCollection() {
		return list == null ? Collections.emptyList() : list;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	/**
	 * Switching modes inverts the list against the master so the same elements stay accepted, e.g.
	 * exclusive {A} over master {A,B} becomes inclusive {B}. Without a master the flag is put back
	 * and the call changes nothing.
	 */
	public void setExclusive(boolean exclusive) {
		if (this.exclusive != exclusive) {
			this.exclusive = exclusive;

			if (!invert()) {
				this.exclusive = !exclusive;
			}
		}
	}

	public boolean isSavedExclusive() {
		return savedExclusive;
	}

	public void setSavedExclusive(boolean savedExclusive) {
		this.savedExclusive = savedExclusive;
	}

	/**
	 * No master by default; subclasses override this and getMasterLock to supply the full universe
	 * of elements that invert, containsAll and getText need.
	 */
	public Iterator<V> getMasterIterator() {
		return null;
	}

	public Object getMasterLock() {
		return null;
	}

	/**
	 * Only the lock is checked here; invert can still fail if the iterator is null.
	 */
	public boolean isInvertible() {
		return getMasterLock() != null;
	}

	/**
	 * Replaces the list with every master element not currently in it; a null list counts as
	 * empty, so inverting it yields the whole master. Returns false and leaves the list untouched
	 * without a master.
	 */
	public boolean invert() {
		Object masterLock = getMasterLock();

		if (masterLock == null) {
			return false;
		}

		synchronized (getMasterLock()) {
			Iterator<V> masterIterator = getMasterIterator();

			if (masterIterator == null) {
				return false;
			}

			HashSet<V> newList = new HashSet<V>();

			while (masterIterator.hasNext()) {
				V element = masterIterator.next();
				if (list != null && list.contains(element)) {
					continue;
				}

				newList.add(element);
			}

			list = newList;
		}

		text = null;
		return true;
	}

	public void clearElements() {
		if (list != null) {
			list.clear();
			text = null;
		}
	}

	public void ensureList() {
		if (list == null) {
			list = new HashSet<V>();
		}
	}

	public boolean addElement(V element) {
		if (element == null) {
			logger.warning("Not adding null element.");
			return false;
		}

		ensureList();

		if (list.add(element)) {
			text = null;
			return true;
		}

		return false;
	}

	public boolean removeElement(V element) {
		if (list != null) {
			if (list.remove(element)) {
				text = null;
				return true;
			}
		}

		return false;
	}

	/**
	 * A null list accepts everything in exclusive mode; in inclusive mode inverting the null list
	 * fills it with every master element, and without a master the set falls back to exclusive
	 * mode with a null list.
	 */
	public void acceptAll() {
		list = null;

		if (isExclusive()) {
			// (nothing to do)
		} else if (!invert()) {
			exclusive = true;
		}

		text = null;
	}

	/**
	 * Mirror of acceptAll: inclusive with a null list accepts nothing, while exclusive mode
	 * inverts to list every master element or, without a master, drops to inclusive mode.
	 */
	public void rejectAll() {
		list = null;

		if (isExclusive()) {
			if (!invert()) {
				exclusive = false;
			}
		} else {
			// (nothing to do)
		}

		text = null;
	}

	/**
	 * Edits the list in the direction the mode needs: in exclusive mode accepting removes from the
	 * reject list, in inclusive mode it adds to the accept list.
	 */
	public boolean accept(V element) {
		if (isExclusive()) {
			return removeElement(element);
		} else {
			return addElement(element);
		}
	}

	public boolean reject(V element) {
		if (isExclusive()) {
			return addElement(element);
		} else {
			return removeElement(element);
		}
	}

	/**
	 * Fills a fresh list with every master element except exc, compared by identity; without a
	 * master the list is left new and empty.
	 */
	public void addAllElements(V exc) {
		list = new HashSet<V>();
		Object lock = getMasterLock();
		if (lock == null) {
			return;
		}

		synchronized (lock) {
			Iterator<V> masterIterator = getMasterIterator();
			if (masterIterator != null) {
				while (masterIterator.hasNext()) {
					V o = masterIterator.next();
					if (o != exc) {
						list.add(o);
					}
				}
			} else {
				return;
			}
		}

		text = null;
	}

	protected String getGroupParent(String group) {
		return null;
	}

	public String getElementID(V element) {
		return element.toString();
	}

	protected String getElementShortID(V element) {
		return getElementID(element);
	}

	protected String getElementDisplayName(V element) {
		return getElementID(element);
	}

	public String getElementGroup(V element) {
		return null;
	}

	/**
	 * Subclasses map an ID from filter text or settings back to an element;
	 * processFilterTextElement skips an ID that maps to null.
	 */
	abstract V getElement(String id);

	public boolean isAccepted(V element) {
		if (isExclusive()) {
			if (list == null) {
				return true;
			}

			return !list.contains(element);
		} else {
			if (list == null) {
				return false;
			}

			return list.contains(element);
		}
	}

	/**
	 * Builds one side of getText's output: each ID is stored as a one-value range, numeric IDs are
	 * sorted and consecutive ones merged, and every entry gets the prefix.
	 */
	private static class ListString {
		private static class El {
			int startVal;
			int endVal;
			String id;
		}

		List<El> sList = new LinkedList<El>();

		String prefix;

		public void addStr(String id) {
			El el = new El();

			// Non-numeric IDs get Integer.MAX_VALUE so they sort after the numbers.
			try {
				el.startVal = el.endVal = Integer.parseInt(id);
			} catch (NumberFormatException e) {
				el.endVal = el.startVal = Integer.MAX_VALUE;
			}

			el.id = id;

			sList.add(el);
		}

		public void compress() {
			// Sorting compares startVal only, and Collections.sort is stable, so non-numeric IDs
			// keep their insertion order among themselves.
			Collections.sort(sList, new Comparator<El>() {
				public int compare(El el1, El el2) {
					if (el1.startVal == el2.startVal) {
						return 0;
					}

					if (el1.startVal > el2.startVal) {
						return 1;
					}

					return -1;
				}
			});

			Iterator<El> it = sList.iterator();
			El prevEl = null;

			while (it.hasNext()) {
				El el = it.next();

				// Merges a value into the previous range when it directly follows it, e.g. 3,4,5,7
				// become the ranges 3..5 and 7.
				if (prevEl != null && el.startVal == prevEl.endVal + 1) {
					prevEl.endVal = el.startVal;
					it.remove();
				} else {
					prevEl = el;
				}
			}
		}

		public String toString() {
			String str = "";
			for (El el : sList) {
				str += prefix;

				// Ranges print as start;end and single entries as their original ID, so with
				// prefix '-' the example above gives "-3;5-7".
				if (el.startVal != el.endVal) {
					str += el.startVal + ";" + el.endVal;
				} else {
					str += el.id;
				}
			}

			return str;
		}
	}

	/**
	 * The mode is set from the first token only, and only when that token's ID resolves: a negated
	 * first token makes the set exclusive, a plain one inclusive.
	 */
	private void processFilterTextElement(boolean first, boolean negate,
			String elementID) {
		V element = getElement(elementID);

		if (element != null) {
			if (first) {
				exclusive = negate;
			}

			if (negate) {
				reject(element);
			} else {
				accept(element);
			}
		}
	}

	/**
	 * Parses tokens of letters, digits and underscores; a '-' right before a token negates it, ';'
	 * joins two numbers into an inclusive range, and any other character only separates. For
	 * "-3;5" the loop holds 3 at ';' with its negation, then at the end rejects 3, 4 and 5. "all"
	 * and "none" set the mode, flipped by '-', and clear the list.
	 */
	public void setFilterText(String filterText) {
		int len = filterText.length();
		int startPos = 0;
		boolean negate = false;

		clearElements();

		boolean first = true;
		boolean rangeNeg = false;
		int rangeStartVal = 0;
		String rangeStart = null;

		// Runs one step past the end so the last token is flushed.
		for (int i = 0; i <= len; ++i) {
			boolean isRangeChar = false;
			boolean isNegChar;

			if (i == len) {
				isNegChar = false;
			} else {
				char ch = filterText.charAt(i);

				if (ch == '-') {
					isNegChar = true;
				} else {
					isNegChar = false;

					if (ch == ';') {
						isRangeChar = true;
					} else if (ch == '_' || Character.isLetterOrDigit(ch)) {
						continue;
					}
				}
			}

			String elementID = null;

			if (i != startPos) {
				elementID = filterText.substring(startPos, i);

				if (isRangeChar) {
					try {
						rangeStartVal = Integer.parseInt(elementID);
						rangeNeg = negate;
						rangeStart = elementID;
					} catch (NumberFormatException e) {
						rangeStart = null;
					}

					// A range start is held back instead of being processed as its own element; a
					// non-numeric start cancels the range.
					elementID = null;
				} else if (rangeStart != null) {
					int rangeEndVal;

					try {
						rangeEndVal = Integer.parseInt(elementID);
					} catch (NumberFormatException e) {
						rangeEndVal = 0;
						elementID = null;
					}

					if (elementID != null) {
						elementID = null;

						for (int rangeVal = rangeStartVal; rangeVal <= rangeEndVal; ++rangeVal) {
							processFilterTextElement(first, rangeNeg,
									Integer.toString(rangeVal));
							first = false;
						}
					}

					rangeStart = null;
				}
			}

			if (elementID != null) {
				boolean all;

				if ("all".equalsIgnoreCase(elementID)) {
					all = true;
					exclusive = !negate;
				} else if ("none".equalsIgnoreCase(elementID)) {
					all = true;
					exclusive = negate;
				} else {
					all = false;
				}

				if (all) {
					clearElements();
				} else {
					processFilterTextElement(first, negate, elementID);
				}

				first = false;
			}

			// The character just read decides whether the next token is negated; startPos moves
			// past it.
			negate = isNegChar;
			startPos = i + 1;
		}

		// Normalize to exclusive mode
		this.setExclusive(true);

		// Now that we have exclusive = true, we can invalidate the
		// text field, too
		text = null;
	}

	/**
	 * Lists whichever side is shorter: the listed elements (prefixed '-' in exclusive mode, '+'
	 * otherwise) or the master elements outside the list with the opposite prefix. E.g. rejecting
	 * 1..9 of 1..10 gives "+10" rather than "-1;9". An empty list or empty side falls back to the
	 * all/none message.
	 */
	public String getText() {
		if (text != null) {
			return text;
		}

		if (list == null || list.size() == 0) {
			return isExclusive() ? Messages
					.getString("AbstractFilterSet.allFilterText") : Messages
					.getString("AbstractFilterSet.noneFilterText");
		}

		ListString includeList = new ListString();
		ListString excludeList = new ListString();

		includeList.prefix = isExclusive() ? "-" : "+";
		excludeList.prefix = isExclusive() ? "+" : "-";

		Iterator<V> masterIterator = null;
		Object masterLock = getMasterLock();
		if (masterLock != null) {
			synchronized (masterLock) {
				masterIterator = getMasterIterator();

				if (masterIterator != null) {
					while (masterIterator.hasNext()) {
						V element = masterIterator.next();

						if (list.contains(element)) {
							includeList.addStr(getElementShortID(element));
						} else {
							excludeList.addStr(getElementShortID(element));
						}
					}
				}
			}
		}

		// Without a master only the listed elements are known, so just the include side can be
		// built.
		if (masterIterator == null) {
			for (V element : list) {
				includeList.addStr(getElementShortID(element));
			}
		}

		includeList.compress();
		excludeList.compress();

		String includeListStr = includeList.toString();
		String excludeListStr = excludeList.toString();

		String listStr;

		if (includeListStr.length() == 0) {
			listStr = isExclusive() ? Messages
					.getString("AbstractFilterSet.allFilterText") : Messages
					.getString("AbstractFilterSet.noneFilterText");
		} else if (masterIterator == null) {
			// If we don't have a lock or masterIterator is otherwise
			// unavailable, we won't know what's NOT in the list. All
			// we have is what IS in the list. So there's no point in
			// checking for other possibilities of describing the filter.
			listStr = includeListStr;
		} else if (excludeListStr.length() == 0) {
			listStr = isExclusive() ? Messages
					.getString("AbstractFilterSet.noneFilterText") : Messages
					.getString("AbstractFilterSet.allFilterText");
		} else if (excludeListStr.length() < includeListStr.length()) {
			listStr = excludeListStr;
		} else {
			listStr = includeListStr;
		}

		text = listStr;
		return text;
	}

	/**
	 * An element that fails to resolve is still passed to accept or reject, where addElement
	 * refuses null.
	 */
	protected void addElementFromSettings(String id, boolean accept) {
		V element = getElement(id);

		if (element == null) {
			logger
					.info("getElement(\""
							+ id
							+ "\") returned null - this element probably won't be added by the filter");
		}

		if (accept) {
			accept(element);
		} else {
			reject(element);
		}
	}

	/**
	 * Has the side effect of switching the set to exclusive mode before testing.
	 */
	public boolean filterElement(V element) {
		setExclusive(true);
		boolean accepted = isAccepted(element);

		return accepted;
	}

	/**
	 * Each child's accept flag is applied through accept or reject in the stored mode, then the
	 * set is normalized to exclusive as in setFilterText. A null filterEl leaves the set
	 * unchanged.
	 */
	public void loadSettings(UElement filterEl, String tagName) {
		if (filterEl != null) {
			exclusive = filterEl.getBooleanAttribute("exclusive", true);

			UNodeList nodes = filterEl.getUElementsByTagName(tagName);

			int nl = nodes.size();

			list = new HashSet<V>();

			for (int i = 0; i < nl; ++i) {
				UElement elementEl = nodes.getElement(i);
				String id = elementEl.getAttributeValue("id");

				if (id != null) {
					boolean accept = elementEl.getBooleanAttribute("accept",
							false);

					addElementFromSettings(id, accept);
				} else {
					logger.warning(tagName
							+ " element with missing or invalid 'id' attribute");
				}
			}

			setExclusive(true); // normalize to exclusive mode, as in setFilterText

			text = null;
		}
	}

	/**
	 * Switches the live set into savedExclusive mode first, so every written accept flag equals
	 * the negated mode; the set keeps that mode afterwards.
	 */
	public void saveSettings(UElement filterEl, String tagName) {
		setExclusive(savedExclusive);
		filterEl.setAttribute("exclusive", isExclusive());

		if (list != null) {
			for (V element : list) {
				UElement elementEl = filterEl.createChildElement(tagName);

				elementEl.setAttribute("id", getElementID(element));
				elementEl.setAttribute("accept", !isExclusive());
			}
		}
	}

	/**
	 * Copies the HashSet so edits to the clone's list don't reach the original; the elements and
	 * the cached text are shared.
	 */
	public AbstractFilterSet<V> clone() {
		AbstractFilterSet<V> clone;

		try {
			@SuppressWarnings("unchecked")
			AbstractFilterSet<V> cast = (AbstractFilterSet<V>) super.clone();
			clone = cast;
		} catch (CloneNotSupportedException e) {
			return null;
		}

		if (list != null) {
			@SuppressWarnings("unchecked")
			HashSet<V> cloneList = (HashSet<V>) list.clone();
			clone.list = cloneList;
		}

		return clone;
	}

	/**
	 * Natural ordering of V.
	 */
	public int compare(V o1, V o2) {
		return o1.compareTo(o2);
	}

	public String toString() {
		return "[" + this.getClass().toString() + ": exclusive=" + exclusive
				+ ", list=" + list + "]";
	}
}
