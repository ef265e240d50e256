/*
 * An event for one news item whose short and long messages may depend on script values that are
 * still updating. It counts as ready only when neither message resolves to an updatable value, and
 * until then performActions returns false. Listeners added while the event is not ready are held
 * by an UnreadyManager. The manager subscribes to the updatable message values, resolves again on
 * each update, and once both are settled notifies every held listener and detaches itself. All
 * manager state is guarded by the NewsEvent's own monitor.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.Substitutor;
import de.lorvivia.toolkit.scripting.ScriptGettable;
import de.lorvivia.toolkit.scripting.ScriptGettableClass;
import de.lorvivia.toolkit.scripting.ScriptUpdatableValue;
import de.lorvivia.xtpclient.news.News;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsEvent extends AbstractEvent {
    /**
     * Each method expects the NewsEvent's monitor to be held. A null eventListeners means no
     * listener is waiting and no subscriptions are held.
     */
    private class UnreadyManager implements ScriptUpdatableValue.UpdateListener<String> {
        private List<EventListener> eventListeners;
        private ScriptUpdatableValue<String> shortUpdatable, longUpdatable;
        /**
         * While set, recheck does nothing. addListener sets it around its two resolutions so that
         * listeners cannot be notified before both messages have been looked at.
         */
        private boolean noRecheck;

        public UnreadyManager() {
        }

        private void recheck() {
            // Notifies only when listeners are waiting and neither message value is still
            // updatable. It clears unreadyManager first so that a later addListener starts fresh,
            // then tells each listener once while the lock is held.
            assert Thread.holdsLock(NewsEvent.this);

            if (noRecheck)
                return;
            if (eventListeners == null)
                return;
            if (shortUpdatable != null || longUpdatable != null)
                return;

            unreadyManager = null;
            for (EventListener listener : eventListeners)
                listener.eventReady(NewsEvent.this);
        }

        public void addListener(EventListener listener) {
            assert Thread.holdsLock(NewsEvent.this);

            // Only the first listener triggers resolution and subscription. Later ones just join
            // the list and wait.
            boolean init = eventListeners == null;
            if (init)
                eventListeners = new ArrayList<EventListener>();

            eventListeners.add(listener);

            if (init) {
                noRecheck = true;
                updateShort();
                updateLong();
                noRecheck = false;
                // With both messages already settled, this fires at once. That is the case when
                // the event became ready between the isReady check and the lock in addListener.
                recheck();
            }
        }

        public void removeListener(EventListener listener) {
            assert Thread.holdsLock(NewsEvent.this);

            if (eventListeners == null)
                return;
            eventListeners.remove(listener);
            // When the last listener leaves, both subscriptions are dropped and the manager
            // returns to its empty state, so a later addListener resolves again.
            if (eventListeners.size() == 0) {
                if (shortUpdatable != null) {
                    shortUpdatable.removeUpdateListener(this);
                    shortUpdatable = null;
                }
                if (longUpdatable != null) {
                    longUpdatable.removeUpdateListener(this);
                    longUpdatable = null;
                }
                eventListeners = null;
            }
        }

        /**
         * The old subscription is dropped before resolving again, so at most one listener per
         * message is registered on an updatable value.
         */
        private void updateShort() {
            if (shortUpdatable != null)
                shortUpdatable.removeUpdateListener(this);

            ScriptUpdatableValue<String> newShortUpdatable = getUpdatableShortMessage();
            // Null marks the short message as settled; recheck needs both fields to be null.
            shortUpdatable = newShortUpdatable.isUpdatable() ? newShortUpdatable : null;

            if (shortUpdatable != null)
                shortUpdatable.addUpdateListener(this);
        }

        private void updateLong() {
            if (longUpdatable != null)
                longUpdatable.removeUpdateListener(this);

            ScriptUpdatableValue<String> newLongUpdatable = getUpdatableLongMessage();
            longUpdatable = newLongUpdatable.isUpdatable() ? newLongUpdatable : null;

            if (longUpdatable != null)
                longUpdatable.addUpdateListener(this);
        }

        @Override
        public void scriptValueUpdated(ScriptUpdatableValue<?> response, String value) {
            // Takes the same monitor as addListener and removeListener. Identity checks pick which
            // message to resolve again. An update from a value no longer held matches neither and
            // only leads to a recheck.
            synchronized (NewsEvent.this) {
                if (response == shortUpdatable)
                    updateShort();
                else if (response == longUpdatable)
                    updateLong();

                recheck();
            }
        }

    }

    public final NewsEventDefinition eventDefinition;

    @ScriptGettable
    public final News news;

    /**
     * Null while no listener is waiting, and set back to null by recheck once the event becomes
     * ready.
     */
    private UnreadyManager unreadyManager;

    public NewsEvent(Date date, NewsEventDefinition eventDefinition, News news) {
        super(date);
        this.eventDefinition = eventDefinition;
        this.news = news;
    }

    @Override
    public EventDefinition<NewsEvent> getAssociatedEventDefinition() {
        return eventDefinition;
    }

    public final ScriptUpdatableValue<String> getUpdatableShortMessage() {
        // Each call builds a new substitution from the current raw template. Nothing is cached, so
        // each call resolves again.
        return Substitutor.create(getRawShortMessage()).resolveUpdatable(getResolver());
    }

    @Override
    public String getShortMessage() {
        return getUpdatableShortMessage().getValue();
    }

    public final ScriptUpdatableValue<String> getUpdatableLongMessage() {
        return Substitutor.create(getRawLongMessage()).resolveUpdatable(getResolver());
    }

    @Override
    public String getLongMessage() {
        return getUpdatableLongMessage().getValue();
    }

    @Override
    public String getRawShortMessage() {
        return eventDefinition.getStandardEventActions().shortMessage;
    }

    @Override
    public String getRawLongMessage() {
        return eventDefinition.getStandardEventActions().longMessage;
    }

    @Override
    public Substitutor.Resolver getResolver() {
        return new Substitutor.ScriptGettableResolver<>(ScriptGettableClass.getScriptGettableClass(NewsEvent.class), this);
    }

    @Override
    public Color getStatusTapeOldColor() {
        return eventDefinition.getStandardEventActions().statusTapeOldColor;
    }

    @Override
    public Color getStatusTapeNewColor() {
        return eventDefinition.getStandardEventActions().statusTapeNewColor;
    }

    /**
     * Resolves both messages again on every call; readiness is never stored.
     */
    private boolean isReady() {
        if (getUpdatableShortMessage().isUpdatable())
            return false;
        if (getUpdatableLongMessage().isUpdatable())
            return false;

        return true;
    }

    @Override
    public boolean performActions() {
        // Nothing is performed while either message is still updating.
        if (!isReady())
            return false;

        return eventDefinition.performActions(this);
    }

    @Override
    public void addListener(EventListener eventListener) {
        // Checked before locking. A ready event notifies at once without creating a manager, and
        // the rest happens under the event's monitor.
        if (isReady())
            eventListener.eventReady(this);
        else
            synchronized (this) {
                if (unreadyManager == null)
                    unreadyManager = new UnreadyManager();
                unreadyManager.addListener(eventListener);
            }
    }

    @Override
    public void removeListener(EventListener eventListener) {
        synchronized (this) {
            // A listener that was already notified, or never added, finds no manager or is absent
            // from the list, so nothing changes.
            if (unreadyManager != null)
                unreadyManager.removeListener(eventListener);
        }
    }

    @Override
    public String toString() {
        // The identity hash tells apart separate events for the same news item.
        return "[NewsEvent: idHashCode=" + System.identityHashCode(this) + ", news=" + news + "]";
    }

}
