package de.lorvivia.xtpclient;

public interface DatastateListener {

	/**
	 * When the datastate change has just started.
	 */
	public void datastateBeginChange();

	/**
	 * progress will be called until datastateEndChange will be called.
	 */
	public void datastateProgress(double progress);

	/**
	 * When the datastate change has ended.
	 */
	public void datastateEndChange();

	/**
	 * Reports a failed datastate change with a message.
	 */
	public void datastateError(String msg);
}
