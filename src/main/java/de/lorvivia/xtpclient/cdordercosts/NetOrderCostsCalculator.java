/*
 * Sends order cost calculation requests through TradeNetHandler and hands the answers, which
 * arrive separately, back to the caller's listener. calculate stores each sent request together
 * with the ID that the send returned. The success and failure handlers look that ID up, remove the
 * pending entry and notify its listener. The pending list is shared between callers and handlers,
 * so every access to it is synchronized on the list itself.
 */
package de.lorvivia.xtpclient.cdordercosts;

import de.lorvivia.xtpclient.net.TradeNetHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class NetOrderCostsCalculator implements OrderCostsCalculator {

    /**
     * Pairs a sent request with the listener to notify and the request ID used to match the
     * answer.
     */
    private class NetOrderCostsCalculationRequest {

        private final OrderCostsCalculationRequest request;

        private final Listener listener;

        private final Integer rid;

        public NetOrderCostsCalculationRequest(OrderCostsCalculationRequest request, Listener listener, Integer rid) {
            this.request = request;
            this.listener = listener;
            this.rid = rid;
        }

        public OrderCostsCalculationRequest getRequest() {
            return request;
        }

        public Listener getListener() {
            return listener;
        }

        public Integer getRequestID() {
            return rid;
        }

    }

    protected static final Logger L = Logger.getLogger(NetOrderCostsCalculator.class.getName());

    /**
     * Requests still waiting for an answer; an entry lives from a successful send until the first
     * success or failure callback for its ID.
     */
    private final List<NetOrderCostsCalculationRequest> netRequests = new ArrayList<NetOrderCostsCalculationRequest>();

    public NetOrderCostsCalculator() {
    }

    @Override
    public void calculate(OrderCostsCalculationRequest request, String clientSource, Listener listener) {
        Integer rid = TradeNetHandler.sendOrderCostsCalculationRequest(request, clientSource);
        // A null ID means the send failed; the request is only logged, never stored, and the
        // listener receives no callback.
        if (rid == null) {
            L.warning("Error sending order costs calculation request.");
            return;
        }
        synchronized (netRequests) {
            netRequests.add(new NetOrderCostsCalculationRequest(request, listener, rid));
        }
    }

    @Override
    public void handleCalculationSucceeded(Integer rid, OrderCostsCalculationResponse response) {
        NetOrderCostsCalculationRequest netRequest = getNetRequestForRequestID(rid);
        if (netRequest == null) {
            return;
        }
        // The entry is removed before the listener is notified, so a repeated answer for the same
        // ID finds nothing and is ignored.
        synchronized (netRequests) {
            netRequests.remove(netRequest);
        }
        netRequest.getListener().resultAvailable(netRequest.getRequest(), response);
    }

    @Override
    public void handleCalculationFailed(Integer rid, String errorCode, String errorMessage) {
        NetOrderCostsCalculationRequest netRequest = getNetRequestForRequestID(rid);
        if (netRequest == null) {
            return;
        }
        synchronized (netRequests) {
            netRequests.remove(netRequest);
        }
        netRequest.getListener().resultUnavailable(netRequest.getRequest(), errorCode, errorMessage);
    }

    /**
     * Linear search that compares IDs with equals, so boxed Integers match by value; returns the
     * first match, or null when no entry has the ID.
     */
    private NetOrderCostsCalculationRequest getNetRequestForRequestID(Integer rid) {
        NetOrderCostsCalculationRequest foundNetRequest = null;
        synchronized (netRequests) {
            for (NetOrderCostsCalculationRequest netRequest : netRequests) {
                if (rid.equals(netRequest.getRequestID())) {
                    foundNetRequest = netRequest;
                    break;
                }
            }
        }
        return foundNetRequest;
    }

}
