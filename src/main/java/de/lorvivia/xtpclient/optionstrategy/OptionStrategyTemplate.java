/*
 * Describes an option strategy: its id, name, tick count, legs in display order, and an optional
 * tree of groups that ties legs together.
 */
package de.lorvivia.xtpclient.optionstrategy;

public class OptionStrategyTemplate {

    public final String id;

    public final String name;

    public final int numTicks;

    public final LegTemplate[] legs;

    /**
     * May be null; the panel then links no spinners.
     */
    public final Group[] groups;

    public OptionStrategyTemplate(String id, String name, int numTicks, LegTemplate[] legs, Group[] groups) {
        this.id = id;
        this.name = name;
        this.numTicks = numTicks;
        this.legs = legs;
        this.groups = groups;
    }

    /**
     * Matches by reference, not by equals, and returns -1 when the leg is not in this template.
     */
    public int getLegIndex(LegTemplate leg) {
        for (int i=0; i<legs.length; i++)
            if (leg == legs[i])
                return i;
        return -1;
    }
    
    @Override
    public String toString() {
        return id + " (" + name + ")";
    }
}
