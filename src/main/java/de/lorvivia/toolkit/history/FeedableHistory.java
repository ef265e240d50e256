package de.lorvivia.toolkit.history;

import java.util.List;

/**
 * A history able to feed from various sources.
 * <p>
 *     This is the internal interface required to implement advanced features of the
 *     history, like accumulating or reaccumulating date.
 * </p>
 *
 * @param <ACCEPTS> Which type of data this may receive. Possibly a subclass of the provided type.
 * @param <PROVIDES> Which type of data this may provide.
 */
public interface FeedableHistory<ACCEPTS extends Hist, PROVIDES extends ACCEPTS>
		extends History<PROVIDES>, HistRecipient<PROVIDES> {

    /**
     * Adds a source for incoming data.
     * 
     * @param source the source
     */
    public void addSource(History<? extends ACCEPTS> source);

    /**
     * All sources added by {@link #addSource(de.lorvivia.toolkit.history.History)}.
     *
     * @return the list of sources.
     */
    public List<History<? extends ACCEPTS>> getSources();

    /**
     * Adds live information.
     *
     * @param source the source.
     */
    public void addLiveHistory(History<HistTick> source);

    /**
     * Sets the id of the request this history is waiting for.
     *
     * @param requestID nonzero when this history is requested, zero otherwise.
     */
    public void setRequestID(int requestID);

    /**
     * Leech all data from all sources.
     */
    public void complete();
    
}
