/*
 * Pairs an expiry type, which may be null, with a mandatory expiry date, and compares two expiries
 * by both fields.
 */
package de.lorvivia.xtpclient.orders;

import de.lorvivia.toolkit.orders.OrderExpiryType;

import java.util.Date;

public class OrderExpiry
{
    public final OrderExpiryType expiryType;
    public final Date expiryDate;

    public OrderExpiry(OrderExpiryType expiryType, Date expiryDate)
    {
        this.expiryType = expiryType;
        // The date is required because hashCode, equals and isInvalidExpiry all dereference it
        // without a null check.
        if (expiryDate == null)
            throw new NullPointerException("expiryDate");
        this.expiryDate = expiryDate;
    }
    
    public boolean isInvalidExpiry()
    {
        // Returns true exactly when the date holds Long.MIN_VALUE milliseconds; every other date
        // counts as valid.
        return expiryDate.getTime() == Long.MIN_VALUE;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + expiryDate.hashCode();
        result = prime * result
                + ((expiryType == null) ? 0 : expiryType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OrderExpiry other = (OrderExpiry) obj;
        // Types are compared by reference and dates by their millisecond value through
        // Date.equals.
        return expiryType == other.expiryType
                    && expiryDate.equals(other.expiryDate);
    }

    @Override
    public String toString()
    {
        return "OrderExpiry [expiryType=" + expiryType + ", expiryDate=" + expiryDate + "]";
    }
}
