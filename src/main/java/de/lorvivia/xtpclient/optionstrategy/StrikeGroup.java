/*
 * Strike group carrying a GroupType; its members are SameStrikeGrouped, but it is itself only a
 * Group, so it cannot be nested inside an untyped strike group.
 */
package de.lorvivia.xtpclient.optionstrategy;

public class StrikeGroup implements Group {
    private final GroupType groupType;
    private final SameStrikeGrouped[] legs;

    public StrikeGroup(GroupType groupType, SameStrikeGrouped[] legs) {
        this.groupType = groupType;
        this.legs = legs;
    }

    @Override
    public SameStrikeGrouped[] getSubGroups() {
        return legs;
    }

    public GroupType getStrikeGroupType() {
        return groupType;
    }
}
