/*
 * Keeps a list of TaskDataListeners and sends them change levels, guarded against recursion.
 * Adding and removing listeners always happens on the event dispatch thread, but dataChanged runs
 * on whichever thread calls it. CascadableDataObject is both a listener and a source: it forwards
 * each event it receives to its own listeners, so objects can be chained.
 */
package de.lorvivia.xtpclient.alerts;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * DataObject is a class to send {@link TaskDataListener}s information about cascaded data changes
 *  @see TaskDataListener
 */
public class DataObject {
    
    private static final Logger LOG = Logger.getLogger(DataObject.class.getName());
    
    private final List<TaskDataListener> listeners = new LinkedList<TaskDataListener>();
    
    public final void addTaskDataListener(final TaskDataListener toAdd) {
        // Off the event dispatch thread, invokeAndWait runs this same method on it and blocks
        // until it returns. An interruption or failure is only logged, so in that case the
        // listener may not have been added.
        if (SwingUtilities.isEventDispatchThread()) {
            listeners.add(toAdd);
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        addTaskDataListener(toAdd);
                    }
                });
            } catch (InterruptedException e) {
                LOG.log(Level.WARNING, "Adding TaskDataListener was interrupted", e);
            } catch (InvocationTargetException e) {
                LOG.log(Level.WARNING, "Adding TaskDataListener failed", e);
            }
        }
    }
    
    public final void removeTaskDataListener(final TaskDataListener toRemove) {
        if (SwingUtilities.isEventDispatchThread()) {
            listeners.remove(toRemove);
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        removeTaskDataListener(toRemove);
                    }
                });
            } catch (InterruptedException e) {
                LOG.log(Level.WARNING, "Removing TaskDataListener was interrupted", e);
            } catch (InvocationTargetException e) {
                LOG.log(Level.WARNING, "Removing TaskDataListener failed", e);
            }
        }
    }
    
    /** Prevent Recursion */
    private boolean changeing = false;
    /**
     * If a listener triggers dataChanged on this same object during notification, that nested call
     * is dropped and logged at FINE, not queued. Each listener gets its own new TaskDataEvent.
     */
    public final void dataChanged(int level) {
        if (changeing) {
            LOG.fine(level+", preventing recursive");
            return;
        }
        changeing = true;
        try {
            // A listener that adds or removes listeners on this object during the loop can make
            // the iterator throw ConcurrentModificationException.
            for (Iterator<TaskDataListener> it = listeners.iterator();it.hasNext();) {
                // An invalid level throws here; changeing is still reset afterwards, so later
                // notifications go through.
                it.next().taskDataChanged(new TaskDataEvent(level));
            }
        } finally {
            changeing = false;
        }
    }
    
    public static class CascadableDataObject extends DataObject implements TaskDataListener {
        
        /**
         * Guards the receiving side and is separate from the sending flag. For a chain A to B to
         * A: A sets changing and notifies B, B notifies A, and A sees changing set and returns, so
         * the cycle ends.
         */
        private boolean changing = false;
        
        public void taskDataChanged(TaskDataEvent event) {
            if (changing) {
                // The Exception used for the stack trace is only created when FINE logging is on.
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, event+", preventing recursive", new Exception("Stack Trace"));
                }
                return;
            }
            changing = true;
            try {
                dataChanged(event.level);
            } finally {
                changing = false;
            }
        }
        
    }
}
