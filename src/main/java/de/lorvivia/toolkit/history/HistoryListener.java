package de.lorvivia.toolkit.history;

public interface HistoryListener<T extends Hist> {

	/**
	 * COMPLETED is the event HistoryCache waits for to finish chunks that end with NOW; NOTHING is
	 * sent for histories that start at NOW.
	 */
	enum HistoryChange {
		NOTHING,
		COMPLETED,
		EXTENDED,
		UPDATED
	}

	/**
	 * Called when a history has changed.
	 *
	 * @param which the history having been modified
	 * @param what the type of change
	 * @param deletePos the position of the first deleted element
	 * @param deleteLen the number of deleted elements
	 * @param addPos the position of the first added element
	 * @param addLen the number of added elements
	 */
	void historyChanged(History<? extends T> which, HistoryChange what, int deletePos, int deleteLen, int addPos,
			int addLen);

}
