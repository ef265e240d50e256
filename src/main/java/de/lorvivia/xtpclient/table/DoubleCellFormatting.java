/*
 * Number formatting with fraction digits always enabled; the short constructor defaults to no
 * grouping, 2 to 6 fraction digits, zeros shown and no percent sign.
 */
package de.lorvivia.xtpclient.table;

public class DoubleCellFormatting extends NumberCellFormatting {

    public DoubleCellFormatting(String styleID, String columnID) {
        super(styleID, columnID, false, 2, 6, false, false, false);
    }

    public DoubleCellFormatting(String styleID, String columnID, boolean defaultGroupingUsed, int defaultFractionMinDigits, int defaultFractionMaxDigits, boolean defaultHideZero, boolean percent) {
        super(styleID, columnID, defaultGroupingUsed, defaultFractionMinDigits, defaultFractionMaxDigits, defaultHideZero, false, percent);
    }
}
