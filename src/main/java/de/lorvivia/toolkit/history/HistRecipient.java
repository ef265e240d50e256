package de.lorvivia.toolkit.history;

/**
 * A class that may receive history data.
 *
 * @param <T> Which type of data this may receive. Possibly a subclass of the real history.
 */
public interface HistRecipient<T extends Hist> {

	/**
	 * Receives a batch of history data.
	 * 
	 * @param receiveID the id of the request.
	 * @param reply the reply, either data or an error.
	 */
	public void histReceived(Integer receiveID, HistReply<? extends T> reply);

}
