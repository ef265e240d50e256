/*
 * Holds a fixed number of order slots under an id and a group type. Slots are filled one at a time
 * with setMember, and the group is complete once no slot is null.
 */
package de.lorvivia.xtpclient.orders;

public class OrderGroup
{
    public final String id;

    public final OrderGroupType type;
    
    private final Order[] orders;

    public OrderGroup(String id, OrderGroupType type, int memberCount)
    {
        this.id = id;
        this.type = type;
        
        orders = new Order[memberCount];
    }
    
    /**
     * Matches by reference rather than equals, and returns -1 when the order is in no slot.
     */
    public int getMemberIndex(Order member)
    {
        for (int i = 0; i < orders.length; ++i)
            if (orders[i] == member)
                return i;

        return -1;
    }
    
    public int getMemberCount()
    {
        return orders.length;
    }
    
    /**
     * An index outside 0 to memberCount-1 throws ArrayIndexOutOfBoundsException.
     */
    public synchronized void setMember(int memberIndex, Order member)
    {
        orders[memberIndex] = member;
    }
    
    public synchronized Order getMember(int memberIndex)
    {
        return orders[memberIndex];
    }
    
    public synchronized boolean isComplete()
    {
        for (Order order : orders)
            if (order == null)
                return false;
        return true;
    }
}
