/*
 * Builds rounded-rectangle shapes for ShapedOutline, which caches them per bounds, using the two
 * arc fields for the corners. The factory reads each setting from UIManager under one key prefix.
 */
package de.lorvivia.clienttoolkit.outline;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.UIManager;

public class RoundRectOutline extends ShapedOutline {

    private int arcWidth;
    private int arcHeight;

    public RoundRectOutline() {
    }

    /**
     * Returns null when the prefix's enabled key is false or unset; an unset arc key yields 0,
     * giving square corners.
     */
    public static Outline createRoundRectOutline(String prefix) {
        if (!UIManager.getBoolean(prefix + "enabled")) {
            return null;
        }
        RoundRectOutline outline = new RoundRectOutline();
        outline.setAntialiased(UIManager.getBoolean(prefix + "antialiased"));
        outline.setForeground(UIManager.getColor(prefix + "foreground"));
        outline.setArcWidth(UIManager.getInt(prefix + "arcWidth"));
        outline.setArcHeight(UIManager.getInt(prefix + "arcHeight"));

        return outline;
    }

    @Override
    public Shape createInnerRegionForBounds(Rectangle bounds) {
        // Bounds of 100x50 give a 93x43 box from (3,3) to (96,46), three pixels inside the drawn
        // border on every side.
        return new RoundRectangle2D.Float(3, 3, bounds.width - 7,
                bounds.height - 7, arcWidth, arcHeight);
    }

    @Override
    public Shape createShapeForBounds(Rectangle bounds) {
        // Width and height are one pixel smaller than bounds, so the stroked right and bottom
        // edges stay inside the window.
        return new RoundRectangle2D.Float(0, 0, bounds.width - 1,
                bounds.height - 1, arcWidth, arcHeight);
    }

    @Override
    public Shape createWindowOuterShapeForBounds(Rectangle bounds) {
        return new RoundRectangle2D.Float(0, 0, bounds.width, bounds.height,
                arcWidth, arcHeight);
    }

    public int getArcWidth() {
        return arcWidth;
    }

    public void setArcWidth(int arcWidth) {
        this.arcWidth = arcWidth;
    }

    public int getArcHeight() {
        return arcHeight;
    }

    public void setArcHeight(int arcHeight) {
        this.arcHeight = arcHeight;
    }

}
