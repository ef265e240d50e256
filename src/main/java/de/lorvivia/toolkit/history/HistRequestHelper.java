package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.QuoteServerErrors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Helper class for calling {@link HistRecipient} from a set/list of {@link Hist}.
 *
 * @param <T> The type of hist.
 */
public class HistRequestHelper<T extends Hist> {
    private final static Logger logger = Logger.getLogger(HistRequestHelper.class.getName());
	
    /**
     * Compares two Hist by begin time.
     */
    public static Comparator<Hist> HIST_BEGIN_TIME_COMPARATOR = new Comparator<Hist>() {
        @Override
        public int compare(Hist hist1, Hist hist2) {
            long time1 = hist1.getTimeInMillis();
            long time2 = hist2.getTimeInMillis();
            if (time1 < time2) {
                return -1;
            }
            if (time1 > time2) {
                return 1;
            }
            return 0;
        }
    };
    
    /**
     * The receiver to call.
     */
    private final HistRecipient<? super T> histRecipient;

    /**
     * The id to send back.
     */
    protected final Integer requestID;

    /**
     * Temp space for all hist items.
     */
    private List<T> hists;

    /**
     * Already sent?
     */
    private boolean sent;

    /**
     * Any hist add not in chronological order, we need to sort before sending.
     */
    private boolean sortNeeded;

    /**
     * Constructor.
     * 
     * @param histRecipient Instance of {@link HistRecipient} that has to be called.
     * @param requestID The id to provide to HistRecipient.
     */
    public HistRequestHelper(HistRecipient<? super T> histRecipient, Integer requestID) {
        this.histRecipient = histRecipient;
        this.requestID = requestID;
    }

    /**
     * Adds a {@link Hist}.
     *
     * @param hist the hist to add.
     */
    public void addHist(T hist) {
        if (sent) {
            throw new IllegalStateException("Already sent");
        }
        if (hist == null) {
            throw new NullPointerException("hist may not be null");
        }
        if (hists == null) {
            hists = new ArrayList<T>();
        } else if ((hist.getTimeInMillis() < hists.get(hists.size() - 1).getTimeInMillis()) && !sortNeeded) {
            logger.warning("Adding a hist in non-chronological order: " + hist + " < " + hists.get(hists.size() - 1));
            sortNeeded = true;
        }
        hists.add(hist);
    }

    /**
     * Send this history back to the history requester.
     *
     * @param lastTime the end time of the data, must be >= 0.
     */
    public void sendHists(long lastTime) {
        if (sent) {
            throw new IllegalStateException("Already sent");
        }
        if (lastTime < 0) {
            throw new IllegalArgumentException("lastTime must be >= 0");
        }
        if (sortNeeded) {
            // The sort is stable, so hists with equal times keep their insertion order.
            Collections.sort(hists, HIST_BEGIN_TIME_COMPARATOR);
        }
        sent = true;
        // If nothing was added, hists is null here, and the reply turns it into an empty list
        // rather than an error.
        histRecipient.histReceived(requestID, new HistReply<T>(hists, lastTime));
        // Dropping the list after sending lets it be freed. Sending twice is refused by the sent
        // flag.
        hists = null;
    }

    /**
     * Send an error back to this requester.
     * 
     * @param errorScope scope of the error.
     * @param error error message to send.
     */
    public void sendError(QuoteServerErrors.ErrorScope errorScope, String error) {
        if (sent) {
            throw new IllegalStateException("Already sent");
        }
        sent = true;
        histRecipient.histReceived(requestID, new HistReply<T>(errorScope, error));
        hists = null;
    }
}
