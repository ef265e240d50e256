package de.lorvivia.clienttoolkit.outline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

/**
 * An implementation of an outline shape used for Window and Dialog objects.
 *
 */
public abstract class ShapedOutline implements Outline {

    /**
     * Shared default bounds and fallback shape; it must never be modified, because every instance
     * and every null shape uses it.
     */
    private static Rectangle EMPTY_RECT = new Rectangle();

    /**
     * the inner shape used for calculating the inner background
     * color portion of the Window.
     */
    private Shape innerRegion;
    /**
     * the shape drawn as the window border.
     */
    private Shape shape;
    /**
     * the outer shape region for the Window
     */
    private Shape windowOuterShape;
    /**
     * Can be null when the UI key is missing; setColor then receives null.
     */
    private Color foreground;
    /**
     * Should we paint with anti-aliasing?
     */
    private boolean antialiased;
    /**
     * the region of the associated Window for which we will calculate the
     * shapes
     */
    private Rectangle bounds = EMPTY_RECT;

    @Override
    public void paint(Graphics2D g2D) {
        if (antialiased) {
            // Changes the caller's Graphics2D and is not reset afterwards, so later drawing on the
            // same context stays antialiased.
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        }
        // Paint only the outline of the shape.
        g2D.setColor(foreground);
        g2D.draw(getShape());
    }

    /**
     * Return true if x,y is within the inner region for a Window/Dialog.
     *
     * @param x the x-bounds pixel location to make inner region check
     * @param y the y-bounds pixel location to make inner region check
     */
    @Override
    public boolean contains(int x, int y) {
        // Uses the inner region, so points on the border or between the border and the inner inset
        // count as outside.
        Shape shape = getInnerRegion();
        return shape.contains(x, y);
    }

    /**
     * Return the inner region shape used for calculating the inner background
     * color portion of the Window.
     */
    @Override
    public Shape getInnerRegion() {
        // A subclass that returns null is asked again on every call, and the empty rectangle is
        // returned meanwhile.
        if (innerRegion == null) {
            innerRegion = createInnerRegionForBounds(bounds);
        }
        return checkShapeForNull(innerRegion);
    }

    /**
     * Return the shape drawn as the window border.
     */
    @Override
    public Shape getShape() {
        if (shape == null) {
            shape = createShapeForBounds(bounds);
        }
        return checkShapeForNull(shape);
    }

    /**
     * Return the outer shape of the Window.
     */
    @Override
    public Shape getWindowOuterShape() {
        if (windowOuterShape == null) {
            windowOuterShape = createWindowOuterShapeForBounds(bounds);
        }
        return checkShapeForNull(windowOuterShape);
    }

    /**
     * Notify the Outline object to clean out its internal data structures and
     * update it with the specified size Bounds.
     *
     * @param bounds the new size of the Window to use
     */
    @Override
    public void setBounds(Rectangle bounds) {
        // Stored without copying, so the caller must call setBounds again after changing the
        // Rectangle, otherwise the cached shapes go stale.
        this.bounds = bounds;
        innerRegion = null;
        shape = null;
        windowOuterShape = null;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public boolean isAntialiased() {
        return antialiased;
    }

    public void setAntialiased(boolean antialiased) {
        this.antialiased = antialiased;
    }

    /**
     * Callers never receive null; an empty rectangle stands in, so nothing is drawn and nothing is
     * contained.
     */
    private Shape checkShapeForNull(Shape shape) {
        return (shape == null) ? EMPTY_RECT : shape;
    }

    /*
     * Subclasses implement these three methods to provide the shapes
     * for the given bounds.
     */
    /**
     * Return the inner region shape used for calculating the inner background
     * color portion of the Window.
     */
    public abstract Shape createInnerRegionForBounds(Rectangle bounds);

    /**
     * Return the shape drawn as the window border.
     */
    public abstract Shape createShapeForBounds(Rectangle bounds);

    /**
     * Return the outer shape of the Window.
     */
    public abstract Shape createWindowOuterShapeForBounds(Rectangle bounds);

}
