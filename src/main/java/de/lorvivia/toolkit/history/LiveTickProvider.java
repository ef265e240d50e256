/*
 * Registration interface for adding and removing HistoryCache live-tick listeners.
 */
package de.lorvivia.toolkit.history;

public interface LiveTickProvider {
    void addLiveHistTickListener(HistoryCache liveHistTickListener);
    void removeLiveHistTickListener(HistoryCache liveHistTickListener);
}
