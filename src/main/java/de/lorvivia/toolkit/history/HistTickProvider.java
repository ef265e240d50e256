package de.lorvivia.toolkit.history;

/**
 * Provides historical tick requests.
 */
public interface HistTickProvider {

	/**
	 * Requests for a history of ticks.
	 * 
	 * @param rec Where the data should be send to.
	 * @param period The period the ticks are related to.
	 * @param range The time range for the history request.
	 * @return Request identifier.
	 */
	public int requestHistTicks(HistRecipient<? super HistTick> rec, HistoryPeriod period, AbsoluteHistoryRange range);

}
