/*
 * Holds the state of one outgoing news request: its range, filter criteria, optional search text,
 * the result counts used for progress, and the requests waiting on it.
 */
package de.lorvivia.xtpclient.news;

import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.xtpclient.RequestNode;
import de.lorvivia.xtpclient.filter.FilterSet;

import java.util.ArrayList;

public class NewsRequestNode extends RequestNode<NewsRequestNode> {

    public long startTime;
    public int resultsExpected;
    /**
     * A waiter's progress share is resultsReceived divided by resultsExpected; while
     * resultsExpected is 0 the node adds nothing.
     */
    public int resultsReceived;
    /**
     * The requestID is the id passed to QuoteNetHandler when calling requestNewsByAge and its equivalent
     */
    public Integer requestID;
    public final String searchText;
    public ArrayList<NewsRequestManager.Request> waiters = new ArrayList<NewsRequestManager.Request>();

    public NewsRequestNode(final AbsoluteHistoryRange range, final FilterSet<?>[] criteria, String searchText) {
        super (range, criteria);
        this.searchText = searchText;
    }
    @Override
    protected NewsRequestNode createNew(final AbsoluteHistoryRange range, final FilterSet<?>[] criteria) {
        // Carries searchText over, so a derived node keeps the same headline search.
        return new NewsRequestNode(range, criteria, searchText);
    }
    @Override
    public NewsRequestNode clone() {
        NewsRequestNode nrn = super.clone();
        // Gives the copy its own waiters list, so adding or removing a waiter on one node leaves
        // the other unchanged.
        nrn.waiters = (ArrayList<NewsRequestManager.Request>) nrn.waiters.clone();
        return nrn;
    }
}
