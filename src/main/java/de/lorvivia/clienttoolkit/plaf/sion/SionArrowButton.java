package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Flat arrow button of the Sion look and feel, used by combo boxes, scroll bars and split pane
 * dividers. Unlike its superclass it paints no 3D frame and fills its background only when
 * opaque, so a transparent button shows its parent; the arrow size is a fraction of the button.
 */
public class SionArrowButton extends BasicArrowButton {

    /**
     * Width of the arrow's base relative to the smaller side of the button.
     */
    private double arrowSize = 0.5;

    /**
     * The colors are passed on unchanged; paint uses the superclass's paintTriangle with them.
     */
    public SionArrowButton(int direction, Color background, Color shadow, Color darkShadow, Color highlight) {
        super(direction, background, shadow, darkShadow, highlight);
    }

    /**
     * Sets the arrow's base width as a fraction of the smaller button side, e.g. 0.6 on a 16 pixel
     * button gives a base of about 9 pixels.
     */
    public void setArrowSize(double arrowSize) {
        // Any value is accepted. Sizes that round below 2 still paint the smallest arrow.
        this.arrowSize = arrowSize;
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        // getSize() rather than the fields, since subclasses may report a fixed size.
        Dimension size = getSize();
        Color oldColor = g.getColor();
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, size.width, size.height);
        }
        if (getBorder() != null) {
            paintBorder(g);
        }
        // The triangle's base is 2 * triangleSize - 1 pixels wide; it needs at least 2 to show.
        int triangleSize = Math.max(2, (int) (Math.min(size.width, size.height) * arrowSize / 2));
        // While pressed with the mouse over it, the arrow shifts one pixel right and down.
        int offset = getModel().isArmed() && getModel().isPressed() ? 1 : 0;
        // Example: a 16 x 16 button at 0.5 gives a triangle size of 4, placed at 6, 6.
        paintTriangle(g, (size.width - triangleSize) / 2 + offset, (size.height - triangleSize) / 2 + offset,
                triangleSize, getDirection(), isEnabled());
        g.setColor(oldColor);
    }
}
