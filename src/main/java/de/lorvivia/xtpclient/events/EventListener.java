package de.lorvivia.xtpclient.events;

/**
 * EventManager registers this on events whose actions were not all done and queues each one again
 * once it signals ready.
 */
public interface EventListener
{
	/**
	 * Signals that the given event, whose actions could not all be performed yet, is ready to be
	 * processed again.
	 *
	 * @param evt the event that became ready
	 */
	public void eventReady(TBMXEvent evt);
}
