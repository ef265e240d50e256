package de.lorvivia.clienttoolkit.table;

import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;

import java.awt.Font;
import java.awt.Graphics;

/**
 * Base class for a table style whose cell fonts can be scaled.<br>
 * <p/>
 */
public abstract class ScalableGeneralTableStyle implements GeneralTableStyle {
	
    /**
     * Per-table cache: styleCellFonts records the unscaled font each scaled entry was built from,
     * so a changed style font is detected by identity.
     */
    public static class ScaleCache {
        public double scaleFactor;
        public Font[] styleCellFonts;
        public Font[] scaledCellFonts;
    }

    public abstract int getTableRowHeight(Graphics g, ScaleCache scaleCache);
    public abstract int getCellStyleCount();

    /**
     * Notice a scale factor change.
     * @param scaleCache     the cache used by the table
     * @param scaleFactor    the new scale factor
     */
    public void scaleFactorChanged(ScaleCache scaleCache, double scaleFactor) {
        // Only a real change drops the scaled fonts, so they are rebuilt lazily on the next
        // lookup.
        if (scaleCache.scaleFactor != scaleFactor) {
            scaleCache.scaleFactor = scaleFactor;
            scaleCache.scaledCellFonts = null;
        }
    }

    /**
     * Return the font for the cell style index, scaled by scale factor.<br>
     *<br>
     * This method can either return:<br>
     *<br>
     * 1. The unscaled font.<br>
     * 2. The scaled font in scaleCache.scaledCellFonts.<br>
     *<br>
     * scaleCache can be null.
     *
     * @param cellStyleIndex   the cell style index
     * @param scaleCache       the cache to use
     * @return the table cell font
     */
    public Font getTableCellFont(int cellStyleIndex, ScaleCache scaleCache) {
        Font styleFont = getTableCellFont(cellStyleIndex);
        if (styleFont != null) {
            // A factor of 1.0 or a null cache returns the style font unscaled and allocates
            // nothing.
            if (scaleCache != null && scaleCache.scaleFactor != 1.0d) {
                if (scaleCache.styleCellFonts == null) {
                    // Sized by getCellStyleCount, so cellStyleIndex must be below that count.
                    scaleCache.styleCellFonts = new Font[getCellStyleCount()];
                }
                if (scaleCache.scaledCellFonts == null) {
                    scaleCache.scaledCellFonts = new Font[getCellStyleCount()];
                }
                Font scaledFont = scaleCache.scaledCellFonts[cellStyleIndex];
                // Rebuilds when the style's font object was replaced or no scaled font exists yet.
                if (scaleCache.styleCellFonts[cellStyleIndex] != styleFont || scaledFont == null) {
                    scaleCache.styleCellFonts[cellStyleIndex] = styleFont;
                    scaledFont = ScalableUISupport.createScaledFont(styleFont, scaleCache.scaleFactor);
                    scaleCache.scaledCellFonts[cellStyleIndex] = scaledFont;
                }
                return scaledFont;
            }
        }
        return styleFont;
    }
}
