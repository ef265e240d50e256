/*
 * Lists the tick types, each with its own single-bit mask so several can be combined in one int
 * with bitwise OR, plus a public name and two flags. Only BIDBOOK and ASKBOOK are not first level.
 * ERROR, PHASE, INDICATIVE_LAST, CORRECTION and both book types stay out of alert messages.
 */
package de.lorvivia.toolkit.alert;

/**
 * für alle erlaubten TickTypes
 *
 */
public enum TickType {
    LAST(0x1, "Last", true, true),
    BID(0x2, "Bid", true, true),
    ASK(0x4, "Ask", true, true),
    PRE(0x8, "Close", true, true),
    OPEN(0x10, "Open", true, true),
    ERROR(0x20, "Error", true, false),
    HIGH(0x40, "High", true, true),
    LOW(0x80, "Low", true, true),
    TOTAL(0x100, "Total", true, true),
    TRADE_LAST(0x800, "Trade_Last", true, true),
    PHASE(0x1000, "Phase", true, false),
    INDICATIVE_LAST(0x2000, "Indicative_Last", true, false),
    CORRECTION(0x4000, "Correction", true, false),
    /**
     * Share the public name "Last" with LAST, so publicname alone cannot identify a type.
     */
    BIDBOOK(0x200, "Last", false, false),
    ASKBOOK(0x400, "Last", false, false),

    ;
    public final int bits;
    public final String publicname;
    public final boolean isFirstLevel;
    public final boolean isInAlertMessage;

    private TickType(int bits, String publicname, boolean isFirstLevel, boolean isInMessage) {
        this.bits = bits;
        this.publicname = publicname;
        this.isFirstLevel = isFirstLevel;
        this.isInAlertMessage = isInMessage;
    }
}
