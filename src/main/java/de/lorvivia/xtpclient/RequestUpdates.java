/*
 * Collects the element changes between two deliveries and folds opposite changes together. A
 * complete update replaces all per-element detail and turns later per-element calls into no-ops. A
 * reset clears everything, including any complete update, and sets the reset flag.
 */
package de.lorvivia.xtpclient;

import java.util.HashSet;
import java.util.Set;

public class RequestUpdates<T> {
    public static class CompleteUpdate {
        public final Integer errorID;
        public final boolean canceled;

        public CompleteUpdate(Integer errorID, boolean canceled) {
            this.errorID = errorID;
            this.canceled = canceled;
        }

        @Override
        public int hashCode() {
            // Canceled sets bit 32768 on top of the error ID's hash; equal objects still get equal
            // hashes.
            return (errorID == null ? 0 : errorID.hashCode())
                    | (canceled ? 32768 : 0);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            CompleteUpdate other = (CompleteUpdate) obj;
            if (canceled != other.canceled) {
                return false;
            }
            // The identity check also covers two null IDs.
            return (errorID == other.errorID)
                    || (errorID != null && errorID.equals(other.errorID));
        }
    }

    public boolean reset;
    public CompleteUpdate completeUpdate;
    public Set<T> elementsAdded;
    public Set<T> elementsRemoved;
    public Set<T> elementsUpdated;

    public void addElementAdded(T element) {
        if (completeUpdate != null) {
            return;
        }
        // An element removed and then added again within one batch nets out as an update.
        if (elementsRemoved != null && elementsRemoved.remove(element)) {
            if (elementsUpdated == null) {
                elementsUpdated = new HashSet<T>();
            }
            elementsUpdated.add(element);
            return;
        }
        // An element that was only updated is reported as added, which covers the update.
        if (elementsUpdated != null) {
            elementsUpdated.remove(element);
        }
        if (elementsAdded == null) {
            elementsAdded = new HashSet<T>();
        }
        elementsAdded.add(element);
    }

    public void addElementRemoved(T element) {
        if (completeUpdate != null) {
            return;
        }
        // An element added and then removed within one batch cancels out, leaving no entry.
        if (elementsAdded != null && elementsAdded.remove(element)) {
            return;
        }
        if (elementsUpdated != null) {
            elementsUpdated.remove(element);
        }
        if (elementsRemoved == null) {
            elementsRemoved = new HashSet<T>();
        }
        elementsRemoved.add(element);
    }

    public void addElementUpdated(T element) {
        if (completeUpdate != null) {
            return;
        }
        // An update to an element already reported as added is covered by the add.
        if (elementsAdded != null && elementsAdded.contains(element)) {
            return;
        }
        if (elementsUpdated == null) {
            elementsUpdated = new HashSet<T>();
        }
        elementsUpdated.add(element);
    }

    /**
     * Later per-element calls are ignored until addReset clears completeUpdate.
     */
    public void addAllUpdated(Integer errorID, boolean canceled) {
        completeUpdate = new CompleteUpdate(errorID, canceled);
        elementsAdded = null;
        elementsRemoved = null;
        elementsUpdated = null;
    }

    public void addReset() {
        reset = true;
        completeUpdate = null;
        elementsAdded = null;
        elementsRemoved = null;
        elementsUpdated = null;
    }
}
