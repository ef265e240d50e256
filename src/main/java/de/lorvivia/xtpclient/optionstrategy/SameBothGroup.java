/*
 * Holds SameBothGrouped members as given and returns that same array from getSubGroups.
 */
package de.lorvivia.xtpclient.optionstrategy;

public class SameBothGroup implements SameBothGrouped {
    private final SameBothGrouped[] legs;

    public SameBothGroup(SameBothGrouped[] legs) {
        this.legs = legs;
    }

    @Override
    public SameBothGrouped[] getSubGroups() {
        return legs;
    }
}
