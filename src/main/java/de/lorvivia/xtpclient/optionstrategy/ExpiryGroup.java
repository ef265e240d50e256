/*
 * Holds a group tagged with one ordering kind for expiries, whose children are SameExpiryGrouped
 * items returned as given.
 */
package de.lorvivia.xtpclient.optionstrategy;

public class ExpiryGroup implements Group {

    private final GroupType groupType;

    private final SameExpiryGrouped[] legs;

    public ExpiryGroup(GroupType groupType, SameExpiryGrouped[] legs) {
        this.legs = legs;
        this.groupType = groupType;
    }

    @Override
    public SameExpiryGrouped[] getSubGroups() {
        return legs;
    }

    public GroupType getExpiryGroupType() {
        return groupType;
    }
}
