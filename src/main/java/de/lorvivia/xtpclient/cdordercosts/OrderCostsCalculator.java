/*
 * Contract for order cost calculation: calculate sends a request and registers a listener, and the
 * two handle methods deliver the outcome by request ID to that listener.
 */
package de.lorvivia.xtpclient.cdordercosts;

public interface OrderCostsCalculator {

    public static interface Listener {

        public void resultAvailable(OrderCostsCalculationRequest request, OrderCostsCalculationResponse response);

        public void resultUnavailable(OrderCostsCalculationRequest request, String errorCode, String errorMessage);

    }

    public void calculate(OrderCostsCalculationRequest request, String clientSource, Listener listener);

    public void handleCalculationSucceeded(Integer rid, OrderCostsCalculationResponse response);

    public void handleCalculationFailed(Integer rid, String errorCode, String errorMessage);

}
