package de.lorvivia.xtpclient.news;

import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.CompositeNewsFilterer;
import de.lorvivia.xtpclient.filter.FilterCountry;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.filter.FilterNewsText;
import de.lorvivia.xtpclient.filter.FilterSet;
import de.lorvivia.xtpclient.filter.NewsFilterer;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Tracks news requests: each Request is backed by a NewsRequestNode that may be shared with other
 * requests, and arriving news is routed to every Request it concerns.
 */
public final class NewsRequestManager {

    private static final Logger LOGGER = Logger.getLogger(NewsRequestManager.class.getName());


    /**
     * Index of the instrument (Ticker) criteria
     */
    public static final int IX_INSTRUMENT = 0;
    /**
     * Index of the country criteria
     */
    public static final int IX_COUNTRY = 1;

    /**
     * Returns null when errorID is null; known codes map to their text from NEWS_ERRORS, others
     * give a generic "Error: <id> (Unknown)" message. The canceled flag is ignored.
     */
    public static String getError(Integer errorID, boolean canceled) {
        if (errorID == null) {
            return null;
        } else {
            String err = NEWS_ERRORS.get(errorID);
            if (err != null) {
                return err;
            } else {
                return "Error: " + errorID + " (" + ("Unknown") + ")";
            }
        }
    }

    public interface Listener {
        /**
         * Called when a NewsRequest finishes (this will be called even if there is
         * nothing to do, meaning that it will be called immediately)
         *
         * @param request  the NewsRequest that finished
         * @param errorID  null if there was no error, otherwise provides details about the error
         * @param canceled if the request was canceled or not
         */
        void newsRequestFinished(Request request, Integer errorID, boolean canceled);

        /**
         * Called when the NewsRequest is reset by a call to NewsRequestManager.rerequest()
         *
         * @param request the NewsRequest being reset
         */
        void newsRequestReset(Request request);

        /**
         * Called when the NewsRequest has changes (news added or removed or changed)
         *
         * @param request the NewsRequest being updated
         * @param news    the affected news, or null for a progress update
         * @param status  the kind of update
         */
        void newsRequestUpdated(Request request, News news, NewsUpdateType status);
    }

    public enum NewsUpdateType {
        /**
         * Represents no news update
         */
        NONE,
        /**
         * Represents an update where the news has changed (in some way; possibly not all changes allow it to be still displayed)
         */
        CHANGE,
        /**
         * Represents an addition of the news, since it was not already displayed but now fits the filter
         */
        ADD,
        /**
         * Represents the removal of the news, possibly because it has been modified to not fit the filter anymore
         */
        REMOVE,
        /**
         * Represents an update related to loading progress.
         * The news updateNews is null and the progress can be checked by calling getProgress()
         */
        PROGRESS
    }

    /**
     * One client's view of news: a time range plus a filter, the matching news set, and loading
     * progress computed from the nodes it waits on.
     */
    public static class Request {

        /**
         * Set by NewsRequestManager.request(); it stays null until then, which cancelRequest uses
         * to ignore requests that were never issued.
         */
        private List<NewsRequestNode> waitingFor;
        private double progress;

        /**
         * Number of nodes waited on when the request started; it is the divisor for progress and
         * is 0 when nothing was awaited.
         */
        private int initialWaitingForSize;
        /* guarded by unmodifiableNews */
        private final Set<News> news = new HashSet<News>();
        /**
         * An unmodifiable view of the news set. It is also the lock guarding the news set.
         */
        private final java.util.Set<News> unmodifiableNews = Collections.unmodifiableSet(news);
        private final Listener listener;
        private final Calendar calendar;
        private final HistoryRange range;
        private final AbsoluteHistoryRange absRange;
        private final CompositeNewsFilterer filter;
        private final String searchText;

        public Request(final Listener listener, final Calendar calendar, final HistoryRange range, final CompositeNewsFilterer filter) {
            assert listener != null;
            this.listener = listener;
            this.calendar = calendar;
            this.range = range;
            // The range is resolved once against the calendar, so relative ranges stay fixed for
            // the lifetime of this request.
            this.absRange = range.resolveAbsolute(calendar);
            this.filter = filter;
            if (filter != null) {
                final FilterNewsText textFilter =
                        (FilterNewsText) filter.getSubFilter("newsText");
                if (textFilter != null) {
                    final String text = textFilter.getFilterText();
                    // A blank or whitespace-only text filter counts as no search, so the request
                    // is served by age instead of by headline.
                    if (text != null && text.trim().length() > 0) {
                        searchText = textFilter.getFilterText();
                    } else {
                        searchText = null;
                    }
                } else {
                    searchText = null;
                }
            } else {
                searchText = null;
            }
        }

        public NewsFilterer getFilter() {
            return filter;
        }

        public Calendar getCalendar() {
            return calendar;
        }

        public HistoryRange getRange() {
            return range;
        }

        /**
         * Returns the progress, between 0 and 1.0 (inclusive).
         *
         * @return the progress, as a number from 0 to 1.0 (inclusive)
         */
        public double getProgress() {
            return progress;
        }

        /**
         * A marker that is "now" leaves that end open, so a range starting now accepts any start
         * time and one ending now accepts any end time.
         */
        protected boolean shouldIncludeNews(final News n) {
            final HistoryMarker startMarker;
            final HistoryMarker endMarker;
            long startCutoff, endCutoff;
            startMarker = absRange.getStart();
            endMarker = absRange.getEnd();
            startCutoff = startMarker.isNow() ? Long.MIN_VALUE : startMarker.getTime();
            endCutoff = endMarker.isNow() ? Long.MAX_VALUE : endMarker.getTime();
            if (!n.isActiveInRange(startCutoff, endCutoff)) {
                return false;
            }
            // filter must be non-null here even though the constructor allows a null filter.
            return filter.filterNews(n);
        }

        /**
         * Get news for this request that passes through the filter. The returned set
         * is unmodifiable.
         *
         * @return the news set, matching this request
         */
        public java.util.Set<News> getNews() {
            return unmodifiableNews;
        }

        /**
         * Adds, updates or removes a News according to this request and notifies the listener.
         *
         * @param n        the News to process
         * @param progress whether the listener gets a progress update instead of the news change
         */
        protected void processNews(final News n, final boolean progress) {
            // shouldIncludeNews is evaluated outside the lock, so the filter is never called while
            // the news set is held.
            NewsUpdateType event = null;
            final boolean shouldInclude = shouldIncludeNews(n);
            synchronized (unmodifiableNews) {
                if (news.contains(n)) {
                    if (!shouldInclude) {
                        news.remove(n);
                        event = NewsUpdateType.REMOVE;
                    } else {
                        event = NewsUpdateType.CHANGE;
                    }
                } else {
                    if (!shouldInclude) {
                        // News that neither was nor should be included produces no listener call,
                        // even when progress is true.
                        return;
                    }
                    news.add(n);
                    event = NewsUpdateType.ADD;
                }
            }
            // For a progress update the listener gets null instead of the news, but the set has
            // already been changed above.
            listener.newsRequestUpdated(this, progress ? null : n, progress ? NewsUpdateType.PROGRESS : event);
        }

        /**
         * @param errorID  null if there was no error, otherwise provides details about the error
         * @param canceled if the request was canceled or not
         */
        protected void processFinished(final Integer errorID, final boolean canceled) {
            listener.newsRequestFinished(this, errorID, canceled);
        }

        /**
         * Clears the wait list, progress and news before notifying, so the listener sees an empty
         * request. waitingFor must be non-null, which holds only after request().
         */
        private void reset() {
            waitingFor.clear();
            progress = 0d;
            initialWaitingForSize = 0;
            synchronized (unmodifiableNews) {
                news.clear();
            }
            listener.newsRequestReset(this);
        }

        @Override
        public String toString() {
            return "[" + this.getClass().getName() + ": range=" + absRange + ", filter=" + filter + ", listener=" + listener + "]";
        }
    }

    /**
     * Returns null when the set imposes no restriction (full, or still exclusive after clearing
     * the flag); otherwise the same set, changed in place to non-exclusive.
     */
    public static <T> FilterSet<T> prepareFilterSet(FilterSet<T> orig) {
        if (orig.isFull()) {
            return null;
        }
        if (orig.isExclusive()) {
            orig.setExclusive(false);
            if (orig.isExclusive()) {
                return null;
            }
        }
        return orig;
    }

    private static NewsRequestNode createNewsRequestNodeFromRequest(Request request) {


        // Fixed slots indexed by IX_* constants; only the instrument and country slots are filled
        // here.
        final FilterSet[] criteria = new FilterSet[6];

        final FilterInstrument filterInstrument = (FilterInstrument) request.filter.getSubFilter("instrument");
        if (filterInstrument != null) {
            criteria[IX_INSTRUMENT] = prepareFilterSet(filterInstrument.getFilterSet());
        }

        final FilterCountry filterCountry = (FilterCountry) request.filter.getSubFilter("country");
        if (filterCountry != null) {
            criteria[IX_COUNTRY] = prepareFilterSet(filterCountry.getFilterSet());
        }

        for (int i = 0; i < criteria.length; i++) {
            // A criterion that can match nothing makes the whole request empty; the null return
            // tells request() to finish it at once.
            if (criteria[i] != null && criteria[i].isEmpty()) {
                return null;
            }
        }

        return new NewsRequestNode(request.absRange, criteria, request.searchText);
    }

    private final NewsManager newsManager;
    private Map<Integer, NewsRequestNode> requestMap = new HashMap<Integer, NewsRequestNode>();
    private final List<Request> requests = new ArrayList<Request>();
    private final List<NewsRequestNode> cache = new ArrayList<NewsRequestNode>();
    private final Set<News> newsCache = new HashSet<News>();

    public NewsRequestManager(final NewsManager newsManager) {
        this.newsManager = newsManager;
    }

    /**
     * A map of error codes.
     */
    private final static Map<Integer, String> NEWS_ERRORS = new HashMap<Integer, String>(1);

    static {
        NEWS_ERRORS.put(-1, "Unable to send request");
    }

    private NewsListener newsHandler = new NewsListener() {
        @Override
        public void newsArrived(final Integer requestID, final News n) {
            fireNewsUpdated(requestID, n);
        }
    };

    /**
     * Drops all caches and node bookkeeping, then reissues every request. The manager lock is
     * released before resetting, so listener callbacks run unlocked.
     */
    public void rerequest() {
        Request[] iter;
        int iterIndex;

        synchronized (this) {
            newsCache.clear();
            cache.clear();
            requestMap.clear();
            iter = requests.toArray(new Request[requests.size()]);
            requests.clear();
            newsManager.removeNewsListener(newsHandler);
        }
        for (iterIndex = 0; iterIndex < iter.length; iterIndex++) {
            final Request request = iter[iterIndex];
            request.reset();
            request(request);
        }
    }

    public List<NewsRequestNode> debugGetCache() {
        return cache;
    }

    public List<Request> debugGetRequests() {
        return requests;
    }

    public void request(final Request request) {
        // A null node means the criteria can never match.
        NewsRequestNode requestNode = createNewsRequestNodeFromRequest(request);

        if (requestNode == null) {
            request.processFinished(null, false);
            return;
        }

        Integer requestID = null;
        Iterator<NewsRequestNode> iter;
        boolean complete = false;

        request.waitingFor = new ArrayList<NewsRequestNode>();

        // A range starting now needs no history: the request only listens to live news and
        // finishes immediately.
        if (requestNode.range.isStartNow()) {
            complete = true;
            synchronized (this) {
                requests.add(request);
                if (requests.size() == 1) {
                    newsManager.addNewsListener(newsHandler);
                }
            }
        } else {
            synchronized (this) {
                boolean foundInCache = false;
                if (requestNode.searchText == null) {
                    // reuse the first cached non-search node that starts no later than this request
                    for (iter = cache.iterator(); iter.hasNext(); ) {
                        final NewsRequestNode lrn = iter.next();
                        if (lrn.searchText != null) continue;
                        // Any cached age node starting at or before this start already covers this
                        // range, e.g. a node from 09:00 serves a request from 10:00. Its results
                        // are copied from newsCache.
                        if (lrn.range.getStart().compareTo(requestNode.range.getStart()) <= 0) {
                            requestNode = lrn;
                            foundInCache = true;
                            for (News n : newsCache) {
                                synchronized (request.unmodifiableNews) {
                                    if (request.shouldIncludeNews(n)) {
                                        request.news.add(n);
                                    }
                                }
                            }
                            // A null requestID means the cached node has already finished loading,
                            // so nothing is left to wait for.
                            if (lrn.requestID == null) {
                                complete = true;
                            }
                            break;
                        }
                    }
                }
                if (!complete) {
                    requestNode.waiters.add(request);
                    request.waitingFor.add(requestNode);
                    request.initialWaitingForSize = 1;
                }
                requests.add(request);
                // No reusable node was found, so this one gets a fresh ID and is sent to the
                // server after the lock is released.
                if (!foundInCache) {
                    requestID = QuoteNetHandler.getNextRequestID();
                    requestNode.requestID = requestID;
                    requestMap.put(requestID, requestNode);
                    cache.add(requestNode);
                }
                // The live-news listener is registered only when the first request appears, and
                // removed when the last one goes.
                if (requests.size() == 1) {
                    newsManager.addNewsListener(newsHandler);
                }
            }
        }
        if (complete) {
            request.processFinished(null, false);
        } else {
            if (requestID != null) {
                requestNode.startTime = System.currentTimeMillis();
                boolean success;
                if (request.searchText != null) {
                    success = QuoteNetHandler.requestNewsByHeadline(requestID, request.searchText);
                } else {
                    success = QuoteNetHandler.requestNewsByAge(requestID, request.absRange.getStart().getTime());
                }
                // A failed send finishes the node at once; success is reported later through
                // fireNewsRequestFinished.
                if (!success) {
                    fireNewsRequestFinished(requestID, -1, false);
                }
            }
        }
    }

    /**
     * Cancels the specified request. If no such request exists, nothing should happen.
     *
     * @param request the request to cancel
     */
    public void cancelRequest(final Request request) {
        // Requests that were never issued, or whose node was null, have no waitingFor and are
        // ignored.
        if (request == null || request.waitingFor == null) return;
        synchronized (this) {
            requests.remove(request);
            // With no requests left, cached nodes and news are dropped so that later requests
            // query the server again.
            if (requests.size() == 0) {
                newsManager.removeNewsListener(newsHandler);
                cache.clear();
                newsCache.clear();
            }
            // Go through all the objects which we are waiting for
            for (final NewsRequestNode node : request.waitingFor) {
                if (node.waiters.size() == 0) {
                    LOGGER.warning("This request is still registered as waiting for a node which has completed");
                    // An empty waiter list means the node has finished. The method returns,
                    // leaving any remaining nodes in waitingFor untouched.
                    return;
                }
                if (!node.waiters.remove(request)) {
                    // Go ahead and cancel the request even if we're in a bad state.
                    LOGGER.warning("This request is registered as waiting for a node which does not have it on its waiters list");
                }
                // no request is waiting for this node anymore
                if (node.waiters.size() == 0) {
                    // The node is dropped from requestMap, so a late finish for this ID is logged
                    // and ignored.
                    LOGGER.info("Canceling request, ID: " + node.requestID);
                    cache.remove(node);
                    requestMap.remove(node.requestID);
                }
            }
        }
    }

    public void fireNewsRequestStarted(final Integer requestID, final Integer count) {
        if (count == null) return;
        synchronized (this) {
            final NewsRequestNode node = requestMap.get(requestID);
            if (node != null) node.resultsExpected = count;
        }
    }

    /**
     * Completion from the server: the node is marked finished (null requestID) and listeners are
     * notified outside the lock.
     */
    public void fireNewsRequestFinished(final Integer requestID, final Integer errorID, final boolean canceled) {
        LOGGER.info("requestID=" + requestID + ", errorID=" + errorID + ", canceled=" + canceled);
        NewsRequestNode requestNode;
        List<Request> notifyList = null;
        synchronized (this) {
            requestNode = null;
            requestNode = requestMap.remove(requestID);
            if (requestNode != null) {
                requestNode.requestID = null;
                requestNode.waiters.clear();
                // A failed or canceled node is taken out of the cache so later requests do not
                // reuse partial results.
                if (errorID != null || canceled) {
                    cache.remove(requestNode);
                }
            }

            final Request[] iter;

            if (requestNode == null) {
                LOGGER.info(" requestID does not match a NewsRequestNode - possibly canceled");
                return;
            }

            LOGGER.info(" Time taken: " + (System.currentTimeMillis() - requestNode.startTime)
                    + " millis for expected: " + requestNode.resultsExpected + ", received: "
                    + requestNode.resultsReceived);

            iter = requests.toArray(new Request[requests.size()]);
            for (int iterIndex = 0; iterIndex < iter.length; iterIndex++) {
                if (iter[iterIndex].waitingFor.remove(requestNode)) {
                    // A request is notified only when its last awaited node has finished.
                    if (iter[iterIndex].listener != null && iter[iterIndex].waitingFor.isEmpty()) {
                        if (notifyList == null) notifyList = new ArrayList<Request>();
                        notifyList.add(iter[iterIndex]);
                    }
                }
            }
        }
        if (notifyList != null) {
            Request[] iter;

            iter = notifyList.toArray(new Request[notifyList.size()]);
            for (int iterIndex = 0; iterIndex < iter.length; iterIndex++) {
                iter[iterIndex].processFinished(errorID, canceled);
            }
        }
    }

    public void fireNewsUpdated(final Integer requestID, final News updateNews) {
        boolean progress;
        Request[] iter;
        int realIndex;
        NewsRequestNode lrn;

        boolean addNews;

        synchronized (this) {

            // A non-null requestID means the news answers a pending query and counts as progress;
            // null means live news, which goes to every request.
            progress = requestID != null;

            addNews = true;
            if (progress) {
                lrn = requestMap.get(requestID);
                if (lrn == null) {
                    addNews = true;
                    iter = null;
                } else {
                    lrn.resultsReceived++;

                    // if the news came as a part of a search on text,
                    // we do not want it in the cache
                    addNews = lrn.searchText == null;

                    iter = lrn.waiters.toArray(new Request[lrn.waiters.size()]);
                    int waitingCount;
                    Iterator<NewsRequestNode> i;
                    double nFactor;

                    for (realIndex = 0; realIndex < iter.length; realIndex++) {
                        // Each awaited node carries an equal share of progress: with 2 nodes, one
                        // at 50 of 100 results and one finished, progress is 0.5*0.5 + 0.5*1 =
                        // 0.75.
                        nFactor = 1d / iter[realIndex].initialWaitingForSize;
                        waitingCount = 0;
                        iter[realIndex].progress = 0d;
                        for (i = iter[realIndex].waitingFor.iterator(); i.hasNext(); ) {
                            lrn = i.next();
                            waitingCount++;
                            if (lrn.resultsExpected > 0) {
                                iter[realIndex].progress += (nFactor * lrn.resultsReceived / lrn.resultsExpected);
                            }
                        }

                        // Nodes already removed from waitingFor count as fully loaded.
                        iter[realIndex].progress += (nFactor * (iter[realIndex].initialWaitingForSize - waitingCount));
                    }
                }
            } else {
                iter = requests.toArray(new Request[requests.size()]);
            }
            if (addNews) {
                // News is cached only while some cached node could reuse it.
                if (!cache.isEmpty()) newsCache.add(updateNews);
            }
        }

        if (iter != null) {
            for (realIndex = 0; realIndex < iter.length; realIndex++) {
                iter[realIndex].processNews(updateNews, progress);
            }
        }
    }
}
