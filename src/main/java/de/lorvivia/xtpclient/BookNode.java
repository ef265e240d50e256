/*
 * Holds a book request node's bookkeeping: start time, expected and received result counts, the
 * request ID and the requests waiting on it. Cloning gives each copy its own waiters list.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.xtpclient.filter.FilterSet;

import java.util.ArrayList;

public class BookNode extends RequestNode<BookNode> {
	public long                                 startTime;
	public int                                  resultsExpected;
	public int                                  resultsReceived;
	public Integer                              requestID;
	public ArrayList<BookRequestManager.Request> waiters = new ArrayList<BookRequestManager.Request>();

	public BookNode(AbsoluteHistoryRange range, FilterSet<?>[] criteria) {
		super(range, criteria);
	}
	/**
	 * Returns a fresh BookNode, so nodes made through this method keep the subtype.
	 */
	protected BookNode createNew(AbsoluteHistoryRange range, FilterSet<?>[] criteria) {
		return new BookNode(range, criteria);
	}

	public BookNode clone() {
		final BookNode clone = super.clone();
		// ArrayList.clone is shallow: the clone gets its own list, but the waiting requests in it
		// are shared.
		clone.waiters = (ArrayList<BookRequestManager.Request>)this.waiters.clone();
		return clone;
	}
}
