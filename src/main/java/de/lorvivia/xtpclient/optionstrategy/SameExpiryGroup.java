/*
 * Stores SameExpiryGrouped members unchanged and hands back that same array, so nested groups stay
 * shared.
 */
package de.lorvivia.xtpclient.optionstrategy;

public class SameExpiryGroup implements SameExpiryGrouped {
    private final SameExpiryGrouped[] legs;

    public SameExpiryGroup(SameExpiryGrouped[] legs) {
        this.legs = legs;
    }

    @Override
    public SameExpiryGrouped[] getSubGroups() {
        return legs;
    }
}
