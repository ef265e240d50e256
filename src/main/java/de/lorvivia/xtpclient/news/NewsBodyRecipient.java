package de.lorvivia.xtpclient.news;

/**
 * Callback interface used to obtain the content of the news.
 */
public interface NewsBodyRecipient {
    /**
     * May be called synchronously, under the News lock, when the body is already cached.
     */
    public void newsBodyArrived(News news, String body);
}
