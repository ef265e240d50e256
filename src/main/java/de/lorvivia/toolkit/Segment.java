/*
 * Keeps a process-wide registry of named segments and the instrument IDs that belong to them,
 * filled from tokenized response lines that a SegmentProvider answers. requestSegments asks the
 * provider for the segment list once and queues listeners until the list ends;
 * requestInstrumentIDs does the same for one segment. handleSegmentMessage is where every response
 * arrives: lines starting with "*" create or update segments or end the list, and other lines add
 * an instrument ID to a named segment or complete it. Request state, pendingRequests and the
 * listener queues are guarded by the Segment.class lock, while the registry map has its own lock.
 * setSegmentProvider has to be called before any request or resubscribe, because the provider is
 * used without a null check.
 */
package de.lorvivia.toolkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Segment {

    private static final Logger L = Logger.getLogger(Segment.class.getName());

    private static SegmentProvider segmentProvider;

    /**
     * Registry keyed by segment name; the shown code only adds or updates entries and never
     * removes one.
     */
    private static final HashMap<String, Segment> segmentMap = new HashMap<String, Segment>();
    /**
     * Requests the provider has not yet answered: null for the segment list, a Segment for its
     * instrument IDs. Being a set, a repeated request is stored once, and resubscribe re-sends
     * exactly these.
     */
    private static final Set<Segment> pendingRequests = new HashSet<Segment>();
    private static final ArrayList<SegmentListener> segmentsListeners = new ArrayList<SegmentListener>();
    /**
     * The list request state only moves forward, from UNREQUESTED to REQUESTED to COMPLETED;
     * nothing shown resets it.
     */
    private static final int SEGMENTS_UNREQUESTED = 0;
    private static final int SEGMENTS_REQUESTED = 1;
    private static final int SEGMENTS_COMPLETED = 2;

    /**
     * Bit flag tested by getSegmentsSnapshotByPurpose.
     */
    public static final int PURPOSE_ALERT = 1;

    private static int segmentsRequestState = SEGMENTS_UNREQUESTED;

    public static void setSegmentProvider(SegmentProvider segmentProvider) {
        Segment.segmentProvider = segmentProvider;
    }

    /**
     * Listeners that arrive before the list ends are queued; once it has ended, the listener is
     * called at once in the caller's thread with a null segment. The call is made after the lock
     * is released, so listener code never runs while Segment.class is held.
     */
    public static void requestSegments(SegmentListener listener) {
        boolean notify = false;
        synchronized (Segment.class) {
            switch (segmentsRequestState) {
                case SEGMENTS_UNREQUESTED:
                    // null in pendingRequests stands for the request of the segment list itself
                    pendingRequests.add(null);
                    segmentProvider.requestSegmentInstrumentIDs(null);
                    segmentsRequestState = SEGMENTS_REQUESTED;
                    // fall through
                case SEGMENTS_REQUESTED:
                    segmentsListeners.add(listener);
                    break;
                case SEGMENTS_COMPLETED:
                    notify = true;
                    break;
            }
        }
        if (notify) {
            listener.segmentCompleted(null);
        }
    }

    /**
     * The first token picks the case. For "*", the tokens are name, exchange ID, member count,
     * description and an optional purpose that defaults to -1; a missing name or "-" ends the
     * segment list. For example, the tokens *, A1, EX, 40, text, 1 register segment A1 on exchange
     * EX with 40 members and purpose 1.
     */
    public static void handleSegmentMessage(CmdTokenizer cmd) {
        String seg = cmd.nextToken();
        if ("*".equals(seg)) {
            String name = cmd.nextToken();
            if (name == null || name.equals("-")) {
                SegmentListener[] snapshot;
                synchronized (Segment.class) {
                    // Listeners are copied and the queue emptied under the lock, then called
                    // outside it. requestSegments adds no listeners after COMPLETED, so the
                    // emptied list is trimmed.
                    segmentsRequestState = SEGMENTS_COMPLETED;
                    pendingRequests.remove(null);
                    snapshot = segmentsListeners.toArray(new SegmentListener[segmentsListeners.size()]);
                    segmentsListeners.clear();
                    segmentsListeners.trimToSize();
                }
                for (SegmentListener work: snapshot)
                    work.segmentCompleted(null);
                return;
            }
            String exchangeID = cmd.nextToken();
            int num = cmd.nextTokenAsInt();
            String description = cmd.nextToken();
            int purpose = cmd.nextTokenAsInt(-1);
            createSegment(name, exchangeID, num, description, purpose);
            return;
        }
        // Any other first token names a segment, and the next token is one instrument ID, or "-"
        // or nothing to mark that segment complete.
        Segment work = getSegment(seg);
        if (work == null)
            L.warning("Response for unknown Segment:'" + cmd + "'");
        else {
            String instrument = cmd.nextToken();
            if (instrument == null || instrument.equals("-")) {
                synchronized (Segment.class) {
                    // complete is written under the same lock that requestInstrumentIDs reads it
                    // with, so a listener either joins the queue before completion or is called
                    // directly.
                    work.complete = true;
                    pendingRequests.remove(work);
                }
                work.fireCompletion();
            } else
                work.addEntry(instrument);
        }
    }

    /**
     * An existing segment is updated in place, so callers holding the object see the new values. A
     * purpose of -1 means absent: a new segment then gets 0, and an existing one keeps its
     * purpose.
     */
    private static void createSegment(String name, String exchangeID, int numMembers, String description, int purpose) {
        synchronized (segmentMap) {
            Segment work = segmentMap.get(name);
            if (work == null) {
                work = new Segment(description, exchangeID, name, numMembers, purpose != -1 ? purpose : 0);
                segmentMap.put(name, work);
            } else {
                work.description = description;
                work.exchangeID = exchangeID;
                work.numMembers = numMembers;
                if (purpose != -1)
                    work.purpose = purpose;
            }
        }
    }

    /**
     * Returns null for a name that has not been registered.
     */
    public static Segment getSegment(String name) {
        synchronized (segmentMap) {
            return segmentMap.get(name);
        }
    }

    /**
     * The array is a copy, in HashMap order, which is unspecified.
     */
    public static Segment[] getSegmentsSnapshot() {
        synchronized (segmentMap) {
            Collection<Segment> values = segmentMap.values();
            return values.toArray(new Segment[values.size()]);
        }
    }

    /**
     * The whole name must match, because matches() is used and not find(). A single Matcher is
     * reused across segments via reset.
     */
    public static Segment[] getSegmentsSnapshot(Pattern regExp) {
        ArrayList<Segment> array = new ArrayList<Segment>();
        Matcher matcher = null;
        synchronized (segmentMap) {
            for (Segment work : segmentMap.values()) {
                if (matcher == null)
                    matcher = regExp.matcher(work.name);
                else
                    matcher.reset(work.name);
                if (matcher.matches())
                    array.add(work);
            }
        }
        return array.toArray(new Segment[array.size()]);
    }

    /**
     * A null pattern returns every segment.
     */
    public static Segment[] getSegmentsSnapshotByExchange(Pattern regExp) {
        if (regExp == null)
            return getSegmentsSnapshot();

        ArrayList<Segment> array = new ArrayList<Segment>();
        Matcher matcher = null;
        synchronized (segmentMap) {
            for (Segment work : segmentMap.values()) {
                if (matcher == null)
                    matcher = regExp.matcher(work.exchangeID);
                else
                    matcher.reset(work.exchangeID);
                if (matcher.matches())
                    array.add(work);
            }
        }
        return array.toArray(new Segment[array.size()]);
    }

    /**
     * A segment is kept when it has all the bits of purpose. For example, asking for 3 skips a
     * segment with purpose 1 (1 & 3 = 1), while asking for 1 keeps a segment with 3. Asking for 0
     * keeps every segment.
     */
    public static Segment[] getSegmentsSnapshotByPurpose(int purpose) {
        ArrayList<Segment> array = new ArrayList<Segment>();
        synchronized (segmentMap) {
            for (Segment work : segmentMap.values()) {
                if ((work.purpose & purpose) == purpose)
                    array.add(work);
            }
        }
        return array.toArray(new Segment[array.size()]);
    }

    /**
     * Exact string comparison against each given exchange; the break keeps a segment from being
     * added twice when exchanges repeats a value.
     */
    public static Segment[] getSegmentsSnapshotByExchanges(String[] exchanges) {
        if (exchanges == null)
            return getSegmentsSnapshot();

        ArrayList<Segment> array = new ArrayList<Segment>();
        synchronized (segmentMap) {
            for (Segment work : segmentMap.values()) {
                for (int i = 0; i < exchanges.length; i++) {
                    if (work.exchangeID.equals(exchanges[i])) {
                        array.add(work);
                        break;
                    }
                }
            }
        }

        return array.toArray(new Segment[array.size()]);
    }

    /**
     * Sends the provider every request still waiting for completion, while holding the lock.
     */
    public static void resubscribe() {
        synchronized (Segment.class) {
            for (Segment request : pendingRequests) {
                if (request == null)
                    segmentProvider.requestSegmentInstrumentIDs(null);
                else
                    segmentProvider.requestSegmentInstrumentIDs(request);
            }
        }
    }

    public static interface SegmentProvider {
        public void requestSegmentInstrumentIDs(Segment seg);
    }

    /**
     * segmentCompleted receives null when the segment list itself has finished.
     */
    public static interface SegmentListener {
        public void segmentCompleted(Segment seg);
    }

    /**
     * Public and mutable; createSegment changes these fields under the registry lock, but readers
     * access them without a lock.
     */
    public String description;
    public String exchangeID;
    public final String name;
    public int numMembers;
    public int purpose = -1;
    /**
     * Guarded by Segment.class; it only ever changes from false to true.
     */
    private boolean complete = false;
    /**
     * Filled under Segment.class and drained by fireCompletion under its own lock.
     */
    private final ArrayList<SegmentListener> listeners = new ArrayList<SegmentListener>();
    /**
     * A set, so an instrument ID that arrives twice is stored once; guarded by itself.
     */
    private final Set<String> instrumentIDs = new HashSet<String>();

    private Segment(String description, String exchangeID, String name, int numMembers, int purpose) {
        this.description = description;
        this.exchangeID = exchangeID;
        this.name = name;
        this.numMembers = numMembers;
        this.purpose = purpose;
    }

    private void addEntry(String instrumentID) {
        synchronized (instrumentIDs) {
            instrumentIDs.add(instrumentID);
        }
    }

    /**
     * The provider is called only when this segment was not already pending, because Set.add
     * returns false otherwise. Two callers before completion therefore cause one provider call,
     * and both listeners are notified when it completes.
     */
    public void requestInstrumentIDs(SegmentListener listener) {
        boolean notify = false;
        synchronized (Segment.class) {
            if (complete)
                notify = true;
            else {
                listeners.add(listener);
                if (pendingRequests.add(this))
                    segmentProvider.requestSegmentInstrumentIDs(this);
            }
        }
        if (notify)
            listener.segmentCompleted(this);
    }

    /**
     * Equality and hash use only the name, which matches the registry key.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Segment))
            return false;
        Segment other = (Segment) obj;
        return name.equals(other.name);
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "[Segment:" + name + ", " + numMembers + " members]";
    }


    public String[] getInstrumentIDs() {
        synchronized (instrumentIDs) {
            return instrumentIDs.toArray(new String[instrumentIDs.size()]);
        }
    }

    /**
     * The listeners are drained, so each is notified once, and callbacks run without holding the
     * lock.
     */
    private void fireCompletion() {
        SegmentListener[] snapshot;
        synchronized (listeners) {
            snapshot = listeners.toArray(new SegmentListener[listeners.size()]);
            listeners.clear();
            listeners.trimToSize();
        }
        for (SegmentListener work: snapshot)
            work.segmentCompleted(this);
    }
}
