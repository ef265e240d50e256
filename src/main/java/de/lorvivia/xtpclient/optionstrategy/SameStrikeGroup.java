/*
 * Stores SameStrikeGrouped members unchanged and hands back that same array, so nested groups stay
 * shared.
 */
package de.lorvivia.xtpclient.optionstrategy;

public class SameStrikeGroup implements SameStrikeGrouped {
    private final SameStrikeGrouped[] legs;

    public SameStrikeGroup(SameStrikeGrouped[] legs) {
        this.legs = legs;
    }

    @Override
    public SameStrikeGrouped[] getSubGroups() {
        return legs;
    }
}
