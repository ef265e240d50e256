package de.lorvivia.xtpclient.news;

/**
 * Callback interface notified when a news item arrives or is updated.
 */
public interface NewsListener {
    /**
     * The request id is null for live updates and set for replies to a request.
     */
    public void newsArrived(Integer requestID, News news);
}
