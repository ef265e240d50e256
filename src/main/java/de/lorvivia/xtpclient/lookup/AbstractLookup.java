/*
 * Base for lookups that send a request through QuoteNetHandler and get the reply back through
 * quoteLookup, which passes it to the subclass's handleEvent. The subclass stores the reply with
 * setElement. setElement sets the state under the object's lock: FOUND for a non-null element,
 * FAILED for null. It then notifies change listeners outside that lock. The request constructor
 * starts in LOOKING, while the element constructor settles the state at once. waitCompleted blocks
 * a caller until the state leaves LOOKING or a time limit passes.
 */
package de.lorvivia.xtpclient.lookup;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.LookupElement;
import de.lorvivia.xtpclient.LookupEvent;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractLookup implements QuoteNetHandler.LookupListener, Lookup {
    private static final Logger logger = Logger.getLogger(AbstractLookup.class.getName());

    protected final String request;
    protected final int requestType;
    protected State state;
    protected LookupElement element;
    protected Thread immediateThread;

    /**
     * A simple Lookup.ChangeListener that simply calls notifyAll() when
     * a Lookup changed. Useful for waiting for a Lookup that uses threads
     * to fire a change event.
     *
     * @see #waitCompleted(Lookup,long)
     */
    public static class LookupWaiter implements ChangeListener {
	public synchronized void lookupChanged(Lookup lookup) {
		notifyAll();
	}
    };

    /**
     * Convenience method for waiting for a Lookup to complete.
     *
     * @param lookup the Lookup to wait on
     * @param waitLimit timeout value in milliseconds
     *
     * @see LookupWaiter
     */
    public static void waitCompleted(Lookup lookup, long waitLimit) {
	// The deadline is fixed once, so wakeups share one budget: with waitLimit 5000 and a wakeup
	// after 2000 ms, the next wait is about 3000 ms.
	final long endTime = System.currentTimeMillis() + waitLimit;

	// already completed?
	if (lookup.getState() != State.LOOKING) return;

	LookupWaiter waiter = new LookupWaiter();
	lookup.addLookupChangeListener(waiter);

	synchronized (waiter) {
		// The state is re-checked after every wakeup. The method returns the same way on FOUND,
		// FAILED or timeout, so callers must read getState afterwards.
		while (lookup.getState() == State.LOOKING) {
			final long thisWait = endTime - System.currentTimeMillis();
			if (thisWait <= 0) break;
			
			try {
				waiter.wait(thisWait);
			} catch (InterruptedException e) {
				logger.log(Level.WARNING, "THROW", e);
			}
		}
	}

	lookup.removeLookupChangeListener(waiter);
    }

    protected final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public AbstractLookup(String request, int requestType, boolean doRequest)
    {
	this.request = request;
	this.requestType = requestType;

	state = State.LOOKING;
	
	// doRequest runs inside this constructor, before any subclass field is assigned. Subclasses
	// whose overrides read their own fields pass false and call doRequest themselves.
	if (doRequest) doRequest(request, requestType);
    }
    public AbstractLookup(LookupElement element) {
	this.request = null;
	this.requestType = 0;
	
	setElement(element);
    }

    protected abstract void handleEvent(LookupEvent event);

    public String getRequest() {
        return request;
    }

    public int getRequestType() {
	return requestType;
    }

    protected void reallyDoRequest(String request, int requestType) {
	QuoteNetHandler.doLookup(this, requestType, request);
    }
    protected void doRequest(String request, int requestType) {
	// A null, empty or whitespace-only request such as "  " fails at once without any network
	// call.
	if (request == null || request.length() == 0 || Util.containsOnlyWhitespace(request)) {
		// don't do useless request
		setElement(null);
		return;
	}

	// The calling thread is recorded while the request is sent, so subclasses can recognise a
	// reply delivered synchronously on that same thread.
	immediateThread = Thread.currentThread();
	reallyDoRequest(request, requestType);
	immediateThread = null;
    }
    protected void setElement(LookupElement element)
    {
	synchronized (this) {
		this.element = element;
		state = (element == null) ? State.FAILED : State.FOUND;
	}

	fireLookupChanged();
    }

    public synchronized String getSymbol() {
	// With no element, the raw request stands in as the symbol. An InstrumentExchange uses
	// XTPMain's preferred symbol instead of its own.
	if (element == null) return request;
	if (element instanceof InstrumentExchange) return XTPMain.getPreferredSymbol((InstrumentExchange) element);
	return element.getSymbol();
    }
    public synchronized String getID() {
	if (element == null) return request;
	return element.getID();
    }
    public synchronized State getState() { return state; }

    public void quoteLookup(LookupEvent lookupEvent) {
	handleEvent(lookupEvent);
    }
    public void quoteDisconnected() {
    }

    public void addLookupChangeListener(ChangeListener listener) {
	synchronized (listeners) {
		listeners.add(listener);
	}
    }
    public void removeLookupChangeListener(ChangeListener listener) {
	synchronized (listeners) {
		listeners.remove(listener);
	}
    }
    public void fireLookupChanged() {
	ChangeListener[] listenerArray;

	synchronized (listeners) {
		if (listeners.isEmpty()) return;

		// Listeners are copied under the lock and called outside it, so a callback may add or
		// remove listeners, as waitCompleted does, without disturbing the loop.
		listenerArray = listeners.toArray(new ChangeListener[listeners.size()]);
	}

	for (int i = 0; i < listenerArray.length; ++i) listenerArray[i].lookupChanged(this);
    }

    public String toString() {
	return "[" + getClass().getName() +
		": request=" + request + ", requestType=" + requestType + ", state=" + state + ", element=" + element +
		"]";
    }
}
