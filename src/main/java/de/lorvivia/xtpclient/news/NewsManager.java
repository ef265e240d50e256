/*
 * Receives news records and bodies and keeps one News object per news ID in a softly referenced
 * cache, so repeated records update the same object in place. It also tracks the latest item for
 * each ISIN an item lists. handleNews updates the cache and that map under the newsCache lock,
 * then broadcasts the item to the registered listeners outside it. bodyArrived finds the cached
 * item and forwards the body, and the listener list is guarded by its own lock.
 */
package de.lorvivia.xtpclient.news;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsManager {
    private List<NewsListener> listeners = new ArrayList<NewsListener>();
    /**
     * Soft references let unused items be collected and recreated from their next record; this
     * map's lock also guards latestNewsByInstrumentID, whose strong references keep their items,
     * and so their cache entries, alive.
     */
    private Map<Integer, SoftReference<News>> newsCache = new HashMap<Integer, SoftReference<News>>();
    /**
     * Mapping from instrument IDs to the latest news item created or modified
     * for the given instrument.
     */
    private Map<String, News> latestNewsByInstrumentID = new HashMap<String, News>();

    public void addNewsListener(NewsListener nl) {
        synchronized(listeners) {
            listeners.add(nl);
        }
    }

    public void removeNewsListener(NewsListener nl) {
        synchronized(listeners) {
            listeners.remove(nl);
        }
    }

    /**
     * Listeners run on the caller's thread, in registration order.
     */
    public void broadcastNews(Integer requestID, News n) {
        NewsListener[] list;
        // Copy under the lock so listeners may be added or removed while
        // broadcasting.
        synchronized(listeners) {
            list = listeners.toArray(new NewsListener[listeners.size()]);
        }
        for (NewsListener l : list) {
            l.newsArrived(requestID, n);
        }
    }

    public News getLatestNewsByInstrumentID(String instrumentID) {
        synchronized (newsCache) {
            return latestNewsByInstrumentID.get(instrumentID);
        }
    }

    /**
     * An existing item is updated through set rather than replaced, so anyone holding it sees the
     * change and waiting pretty-headline recipients carry over to the new headline.
     */
    public void handleNews(Integer reqID, int newsID, String providerID, Date created, Date modified, int prio, String products, String source, String keywords, String[] isins, String country, String headline) {
        News n;
        Integer nID = newsID;
        synchronized (newsCache) {
            SoftReference<News> srn = newsCache.get(nID);
            n = (srn == null ? null : srn.get());
            if (n != null) {
                assert n.id == newsID;
                n.set(providerID, created, modified, prio, products, source, keywords, isins, country, headline);
            } else {
                n = new News(newsID, providerID, created, modified, prio, products, source, keywords, isins, country, headline);
                newsCache.put(nID, new SoftReference<News>(n));
            }

            String[] nISINs = n.getISINs();
            if (nISINs != null) {
                for (String instrumentID : nISINs) {
                    News latest = latestNewsByInstrumentID.get(instrumentID);
                    if (latest != n) {
                        if (latest != null) {
                            // For example, an entry modified at 2000 ms beats an incoming 1000 ms,
                            // so it stays; at equal times, a live update with a null reqID
                            // replaces the entry.
                            int cmp = latest.getModified().compareTo(n.getModified());
                            // Keep the existing entry if it is newer, or if it
                            // is equally new and this news is a request reply
                            // rather than a live update.
                            if (cmp > 0 || (cmp == 0 && reqID != null)) {
                                continue;
                            }
                        }

                        latestNewsByInstrumentID.put(instrumentID, n);
                    }
                }
            }
        }

        // Broadcast outside the lock.
        broadcastNews(reqID, n);
    }

    /**
     * Bodies for IDs not in the cache, or whose item was collected, are dropped; the body is
     * delivered outside the cache lock.
     */
    public void bodyArrived(int id, String body) {
        News n;
        synchronized (newsCache) {
            SoftReference<News> nr = newsCache.get(id);
            if (nr == null) {
                return;
            }
            n = nr.get();
            if (n == null) {
                return;
            }
        }

        n.bodyArrived(body);
    }
}
