package de.lorvivia.toolkit.history;

import java.util.List;

/**
 * Provides a small API to access to historical data.
 * 
 * @param <PROVIDES> Type of the data provided.  
 */
public interface History<PROVIDES extends Hist> {

	/**
	 * Period for this history.
	 * @return The period.
	 */
	public HistoryPeriod getPeriod();

	/**
	 * Range for this history.
	 * @return The range.
	 */
	public AbsoluteHistoryRange getRange();

	/**
	 * Adds a listener for this history.
	 * @param l Listener to be added.
	 */
	public void addListener(HistoryListener<? super PROVIDES> l);

	/**
	 * Removes the given listener.
	 * @param l Listener to remove.
	 */
	public void removeListener(HistoryListener<? super PROVIDES> l);

	/**
	 * Fires/sends the given history event to all listeners.
	 * @param type What happened.
	 * @param first First index of the range which changed. {@code -1} means that no items are relevant.
	 * @param last Last index of the range which changed. {@code -1} means that no items are relevant.
	 * @param firstTime Time of the first entry in the changed range.
	 * @param lastTime Time of the last entry in the changed range.
	 */
	public void fireHistChanged(HistoryListener.HistoryChange type, int first, int last, int firstTime, int lastTime);

	/**
	 * Gives access to an entry.
	 * @param index The index in the buffer.
	 * @return The entry.
	 */
	public PROVIDES get(int index);

	/**
	 * Size of the available entries.
	 * @return #available entries.
	 */
	public int size();

	/**
	 * All entries. <b>Modifications to the list will NOT influence the component nor notify any listeners.</b>
	 * @return List of entries.
	 */
	public List<PROVIDES> getEntries();

	/**
	 * Returns the id of the currently running request, or {@code -1} if no request is running. 
	 * @return Current request id.
	 */
	public int getRequestID();

	/**
	 * Returns if the history is marked as cached (valid) or not.
	 * @return {@code true} if the history is marked as cached.
	 * @see #setCached(boolean)
	 */
	public boolean isCached();

	/**
	 * Sets whether this history is cached (valid) or not.
	 * 
	 * @param isCached Should be {@code true} if this history buffer contains valid data.
	 */
	public void setCached(boolean isCached);

	/**
	 * Indicates a waiting request process.
	 * @return {@code true} if a request is running and data should be received. 
	 */
	public boolean isWaiting();

	/**
	 * Creates a clone of this history which has as range the range of its data points.
	 * @return Clone of this history.
	 */
	public History<PROVIDES> cloneWithRangeFromData();

}
