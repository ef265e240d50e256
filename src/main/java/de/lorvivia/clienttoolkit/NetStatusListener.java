package de.lorvivia.clienttoolkit;

/**
 * Listens for updates of a {@link NetStatus}. Invoked e.g.
 * when the last status text is updated via {@link NetStatus#setLastStatus(String)}.
 * @see NetStatus#addNetStatusListener(NetStatusListener)
 */
public interface NetStatusListener
{
	/**
	 * Any status at all.
	 */
	void netStatusUpdated(NetStatus netStatus);

	/**
	 * Connection state change.
	 */
	void netConnStateUpdated(NetStatus netStatus);

	/**
	 * Server latency info update.
	 */
	void netLatencyInfoUpdated(NetStatus netStatus);
}
