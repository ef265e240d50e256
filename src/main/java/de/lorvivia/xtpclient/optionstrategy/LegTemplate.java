package de.lorvivia.xtpclient.optionstrategy;

/**
 * One leg of an option strategy template: its side, option type and size as a multiple of the
 * strategy size. A leg is a leaf of the groups (no sub groups), and can be grouped by expiry,
 * strike or both; legs are told apart by identity.
 */
public class LegTemplate implements SameBothGrouped {
    public final OrderType orderType;
    public final OptionType optionType;
    public final int sizeFactor;

    public LegTemplate(OrderType orderType, OptionType optionType, int sizeFactor) {
        this.orderType = orderType;
        this.optionType = optionType;
        this.sizeFactor = sizeFactor;
    }

    @Override
    public Group[] getSubGroups() {
        // A leg is a leaf and returns null, not an empty array.
        return null;
    }
}
