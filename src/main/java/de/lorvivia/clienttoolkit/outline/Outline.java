package de.lorvivia.clienttoolkit.outline;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * An outline provides a class-type API to perform painting operations on the
 * outlines of Window and Dialog objects.
 *
 */
public interface Outline {

    /**
     * Return true if x,y is within the inner region for a Window/Dialog.
     *
     * @param x the x-bounds pixel location to make inner region check
     * @param y the y-bounds pixel location to make inner region check
     */
    public boolean contains(int x, int y);

    /**
     * Return the inner region shape used to delineate the inner Window area.
     */
    public Shape getInnerRegion();

    /**
     * Return the shape drawn as this Outline object's border.
     */
    public Shape getShape();

    /**
     * Return the outer shape of the Window.
     */
    public Shape getWindowOuterShape();

    /**
     * Paint this outline into the specified Graphics context.
     *
     * @param g2D
     */
    public void paint(Graphics2D g2D);

    /**
     * Notify the Outline object to clean out its internal data structures and
     * update it with the specified size Bounds.
     *
     * @param bounds the new size of the Window to use when updating this
     * Outline object
     */
    public void setBounds(Rectangle bounds);
}
