/*
 * Always returns the colour given at construction, ignoring rectangle and component; it may be
 * null when parseColor failed.
 */
package de.lorvivia.clienttoolkit.paintsource;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class ColorPaintSource extends PaintSource {

    private final Color color;


    public ColorPaintSource(Color color) {

        this.color = color;
    }

    @Override
    public Paint createPaint(Rectangle rect, JComponent component) {
        return color;
    }
}
