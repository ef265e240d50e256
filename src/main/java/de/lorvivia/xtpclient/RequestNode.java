package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.FilterSet;
import de.lorvivia.xtpclient.filter.FilterSetUtilities;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Request described by an update range and one filter set per criterion slot; a null filter set
 * means all values.
 */
public abstract class RequestNode<T extends RequestNode<?>>
        implements Cloneable {
    private static final Logger logger =
            Logger.getLogger(RequestNode.class.getName());

    /**
     * The update range of this request.
     */
    public AbsoluteHistoryRange range;
    /**
     * The match criteria of this request.
     */
    public FilterSet[] criteria;

    /**
     * Create a new RequestNode.
     * @param range The update range of the new request.
     * @param criteria The match criteria of the new request.
     */
    public RequestNode(AbsoluteHistoryRange range,
            FilterSet<?>[] criteria) {
        this.range = range;
        this.criteria = criteria;
    }

    /**
     * Create a list of all requests that must be performed in order to add
     * a request that results in the same data as request with this
     * request already present. The new requests are a result of splitting
     * according to the range and each element of criteria[].
     * @param request Specifies the request this request is subtracted from.
     * @return A list of split requests, or null if nothing remains.
     */
    public List<T> subtractFromRequest(T request) {
        List<T> reqList = null;
        AbsoluteHistoryRange[] outputs =
                HistoryRange.subtract(request.range, range);
        // First split: the parts of the other request's range outside this range, each with the
        // other request's full criteria.
        for (int i = 0; i < outputs.length; i++) {
            if (outputs[i] != null && !outputs[i].isEmpty()) {
                if (reqList == null) {
                    reqList = new ArrayList<T>();
                }
                reqList.add(createNew(outputs[i], request.criteria));
            }
        }
        // Then, inside the overlap of both ranges, one request per criterion slot i: slots before
        // i use this request's criteria, slot i the remainder, slots after i the other request's,
        // so the parts do not overlap.
        AbsoluteHistoryRange inner = range.intersect(request.range);
        for (int i = 0; inner != null && !inner.isEmpty() && i < criteria.length; i++) {
            if (request.criteria[i] == criteria[i] || criteria[i] == null) {
                continue;
            }
            FilterSet<?> sub =
                    FilterSetUtilities.subtract(request.criteria[i], criteria[i]);
            // A null remainder means unrestricted and is kept; only an empty remainder is skipped.
            if (sub == null || !sub.isEmpty()) {
                FilterSet<?>[] newReqCrit =
                        new FilterSet[criteria.length];
                for (int j = 0; j < i; j++) {
                    newReqCrit[j] = criteria[j];
                }
                newReqCrit[i] = sub;
                for (int j = i + 1; j < criteria.length; j++) {
                    newReqCrit[j] = request.criteria[j];
                }
                if (reqList == null) {
                    reqList = new ArrayList<T>();
                }
                reqList.add(createNew(inner, newReqCrit));
            }
        }
        return reqList;
    }

    /**
     * Create a match request that matches the intersection of this request
     * and the request given. The new request will have the intersecting
     * update range, and each field of the new request filter criteria will be
     * the intersection of the filter of this request and the request given.
     * @param other The other request to intersect with.
     * @return The newly created match request, or null if the two requests have
     * no intersection.
     */
    public T createIntersectEach(T other) {
        AbsoluteHistoryRange newRange = range.intersect(other.range);
        if (newRange == null) {
            return null;
        }
        FilterSet<?>[] newCriteria =
                new FilterSet[criteria.length];
        for (int i = 0; i < criteria.length; i++) {
            newCriteria[i] =
                    FilterSetUtilities.intersect(criteria[i],
                            other.criteria[i]);
            // An empty intersection in any slot means the requests share nothing; null here means
            // all values and does not end the intersection.
            if (newCriteria[i] != null && newCriteria[i].isEmpty()) {
                return null;
            }
        }
        return createNew(newRange, newCriteria);
    }

    /**
     * Create a new match request
     * @param range The update range of the new match request.
     * @param criteria The filter criteria of the new match request.
     * @return The newly created match request.
     */
    protected abstract T createNew(AbsoluteHistoryRange range,
            FilterSet<?>[] criteria);

    /**
     * Calculate the clone of this request.
     * @return A clone of this request.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T clone() {
        try {
            T clone = (T) super.clone();
            if (criteria != null) {
                // Filter sets are cloned so the copy's criteria can be changed without affecting
                // this request; range stays shared.
                clone.criteria = new FilterSet[criteria.length];
                for (int i = 0; i < criteria.length; i++) {
                    if (criteria[i] != null) {
                        clone.criteria[i] = criteria[i].clone();
                    }
                }
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            logger.log(Level.WARNING, "THROW", e); //$NON-NLS-1$
            return null;
        }
    }

    @Override
    public String toString() {
        String result = "(";
        boolean firstCriterion = true;
        for (int i = 0; i < criteria.length; i++) {
            if (firstCriterion) {
                firstCriterion = false;
            } else {
                result += "*";
            }
            if (criteria[i] == null) {
                result += "All";
            } else {
                if (criteria[i].isExclusive()) {
                    result += "-";
                }
                result += "(";
                boolean first = true;
                Collection<?> collection = criteria[i].getCollection();
                if (collection != null) {
                    for (Object obj: collection) {
                        if (first) {
                            first = false;
                        } else {
                            result += "+";
                        }
                        result += obj;
                    }
                }
                result += ")";
            }
        }
        result += ")";
        return result;
    }

    /**
     * Diagnostic function: Dump the filter criteria of this match request to
     * the given print stream.
     * @param out The print stream to dump information to.
     */
    public void dump(PrintStream out) {
        for (int i = 0; i < criteria.length; i++) {
            out.println(i + ": " + criteria[i]);
        }
    }
}
