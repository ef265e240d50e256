package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.QuoteServerErrors;

import java.util.Collections;
import java.util.List;

/**
 * Immutable reply of one received request/feed.
 * <br>
 * <b>Attention: <br>
 * Either fields <em>hists</em> or <em>errorScope</em> + <em>error</em> are set. 
 * If this is an error all other fields aren't set. 
 * Examine this, but don't use a field unless you know it has been set.
 * </b>
 * 
 * 
 * @param <T> Type of data provided.
 */
public class HistReply<T> {

    /**
     * Send an error to receiver. {@link #isError()} returns true.
     * 
     * @param <T> Type of reply.
     * @param recipient The receiver this reply is generated for.
     * @param requestID The id gotten from the initial request.
     * @param errorScope scope of the error.
     * @param error The error.
     */
    public static <T extends Hist> void sendError(HistRecipient<T> recipient, Integer requestID, QuoteServerErrors.ErrorScope errorScope, String error) {
        recipient.histReceived(requestID, new HistReply<T>(errorScope, error));
    }

    /**
     * List of all history entries.
     * Only set if {@link #errorScope} and {@link #error} are not set.
     */
    public final List<T> hists;

    /**
     * The end time of the data in this reply.
     * Long.MIN_VALUE for an error.
     */
    public final long lastTime;

    /**
     * Scope of error. Only set if {@link #error} is set.
     */
    public final QuoteServerErrors.ErrorScope errorScope;

    /**
     * Error message. If this is set, then {@link #hists} not and {@link #lastTime} not set.
     */
    public final String error;

    /**
     * Construct the error variant.
     * 
     * @param errorScope Scope of this error, null for ErrorScope.PARAMETERS
     * @param error the error.
     */
    public HistReply(QuoteServerErrors.ErrorScope errorScope, String error) {
        this.hists = null;
        // Long.MIN_VALUE marks "no end time" on errors. isError decides by whether hists is null,
        // not by this value.
        this.lastTime = Long.MIN_VALUE;
        // A null scope defaults to PARAMETERS, so errorScope is never null in an error reply.
        this.errorScope = (errorScope == null) ? QuoteServerErrors.ErrorScope.PARAMETERS : errorScope;
        this.error = error;
    }

    /**
     * Give one set of hist to a recipient.
     *
     * @param hists List of histentries, null for none.
     * @param lastTime The end time of the data.
     */
    public HistReply(List<T> hists, long lastTime) {
        if (hists == null) {
            // A null list becomes an empty one, so a data reply is never mistaken for an error,
            // since isError tests for null hists.
            this.hists = Collections.emptyList();
        } else {
            // The list is wrapped, not copied, so later changes to the caller's list would show
            // through.
            this.hists = Collections.unmodifiableList(hists);
        }
        this.lastTime = lastTime;
        this.errorScope = null;
        this.error = null;
    }

    /**
     * Is this an error.
     * If {@code this} has an error, then {@link #hists} and {@link #lastTime} are not set.
     *
     * @return if {@code this} is an error.
     */
    public boolean isError() {
        return this.hists == null;
    }

    @Override
    public String toString() {
        if (isError()) {
            return "[HistReply: errorScope=" + this.errorScope + ", error=" + this.error + "]";
        }
        return "[HistReply: lastTime=" + this.lastTime + ", hists=" + this.hists.toString() + "]";
    }

}
