/*
 * Common contract for lookups: a LOOKING, FOUND or FAILED state, the result's ID and symbol, and
 * ChangeListeners told of changes.
 */
package de.lorvivia.xtpclient.lookup;

public interface Lookup {
    enum State {
        LOOKING, FOUND, FAILED
    }

    public State getState();
    public String getID();
    public String getSymbol();
    
    public void addLookupChangeListener(ChangeListener listener);
    public void removeLookupChangeListener(ChangeListener listener);

    interface ChangeListener {
        public void lookupChanged(Lookup lookup);
    }
}
