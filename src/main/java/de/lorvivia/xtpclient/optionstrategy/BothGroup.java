/*
 * Holds a group that tags its children with one ordering kind for expiries and one for strikes,
 * and exposes those children as SameBothGrouped items. Both tags are stored as given and only read
 * back through getters.
 */
package de.lorvivia.xtpclient.optionstrategy;

public class BothGroup implements Group {

    private final GroupType expiryGroupType;

    private final GroupType strikeGroupType;

    /**
     * The array passed to the constructor is stored as is, so later changes to it show through
     * getSubGroups.
     */
    private final SameBothGrouped[] legs;

    public BothGroup(GroupType expiryGroupType, GroupType strikeGroupType, SameBothGrouped[] legs) {
        this.expiryGroupType = expiryGroupType;
        this.strikeGroupType = strikeGroupType;
        this.legs = legs;
    }

    @Override
    public SameBothGrouped[] getSubGroups() {
        return legs;
    }

    public GroupType getExpiryGroupType() {
        return expiryGroupType;
    }

    public GroupType getStrikeGroupType() {
        return strikeGroupType;
    }
}
