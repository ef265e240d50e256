/*
 * Lists the kinds of order group, each of which supplies a localized symbol from Messages for a
 * member given its index within the group.
 */
package de.lorvivia.xtpclient.orders;

import de.lorvivia.xtpclient.Messages;

public enum OrderGroupType
{
    /**
     * Order group whose first member is the basis order
     */
    NEO
    {
        @Override
        public String getSymbol(int groupMemberIx)
        {
            // Index 0 is the basis order and gets its own text; every other index shares a single
            // text.
            if (groupMemberIx == 0)
                return Messages.getString("Order.groupType.neoBasisText");
            else
                return Messages.getString("Order.groupType.neoText");
        }
    },

    /**
     * One-cancels-other order group
     */
    OCO
    {
        @Override
        public String getSymbol(int groupMemberIx)
        {
            // OCO members are peers, so the index is ignored.
            return Messages.getString("Order.groupType.ocoText");
        }
    };
    
    public abstract String getSymbol(int groupMemberIx);
}
