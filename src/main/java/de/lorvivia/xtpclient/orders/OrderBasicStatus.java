/*
 * Gives an order a coarse status by mapping each constant onto one OrderStatus and forwarding the
 * terminal check and both display texts to it.
 */
package de.lorvivia.xtpclient.orders;

public enum OrderBasicStatus
{
    UNKNOWN(OrderStatus.UNKNOWN),
    CREATED(OrderStatus.CREATED),
    ACTIVE(OrderStatus.ACTIVE),
    INACTIVE(OrderStatus.INACTIVE),
    /**
     * Terminated orders are split only by whether any execution happened, and are shown as FILLED
     * or CANCELED respectively.
     */
    TERMINATED_WITH_EXECS(OrderStatus.FILLED),
    TERMINATED_WITHOUT_EXECS(OrderStatus.CANCELED);
    
    private final OrderStatus orderStatus;
    
    private OrderBasicStatus(OrderStatus orderStatus)
    {
        this.orderStatus = orderStatus;
    }
    
    public boolean isTerminal()
    {
        return orderStatus.isTerminal();
    }

    public String getShortDisplayText()
    {
        return orderStatus.getShortDisplayText();
    }
    
    public String getDisplayText()
    {
        return orderStatus.getDisplayText();
    }
}
