/*
 * Delivers lookup results on the Swing event dispatch thread, so the listeners fired by setElement
 * run there. A reply arriving on the requesting thread during doRequest, or already on the
 * dispatch thread, is applied directly. Any other reply is stored in lastEvent, and run is queued
 * with invokeLater.
 */
package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.LookupElement;
import de.lorvivia.xtpclient.LookupEvent;

import javax.swing.SwingUtilities;

public abstract class SwingLookup extends AbstractLookup implements Runnable {
    private volatile LookupEvent lastEvent;

    public SwingLookup(String request, int requestType, boolean doRequest) {
        super(request, requestType, doRequest);
    }
    public SwingLookup(LookupElement element) {
        super(element);
    }

    protected void handleEvent(LookupEvent lookupEvent) {
        if (Thread.currentThread() == immediateThread || SwingUtilities.isEventDispatchThread())
            setElement(lookupEvent.getReply());
        else {
            lastEvent = lookupEvent;
            SwingUtilities.invokeLater(this);
        }
    }

    public void run() {
        final LookupEvent event = lastEvent;
        setElement(event.getReply());
    }
}
