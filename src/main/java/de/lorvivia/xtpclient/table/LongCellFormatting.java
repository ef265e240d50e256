/*
 * Formats whole numbers: by default no grouping and zero fraction digits, with the fraction
 * settings hidden.
 */
package de.lorvivia.xtpclient.table;

public class LongCellFormatting extends NumberCellFormatting {

    public LongCellFormatting(String styleID, String columnID) {
        super(styleID, columnID, false, 0, 0, false, true, false);
    }

}
