package de.lorvivia.xtpclient.news;

/**
 * A recipient of a News object, to be used when searching for news.
 */
public interface NewsSearchRecipient {
    /**
     * Delivers one result for the given search text.
     */
    void newsSearchResult(String searchText, News news);
    void newsSearchFinished(String searchText);
}
