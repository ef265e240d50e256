/*
 * Fills a shape in a given colour, with the component sized to the shape's bounds.
 */
package de.lorvivia.clienttoolkit.dnd;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;

public class DragShape extends JComponent
{
    private Shape targetShape;
    private Color targetColor;

    public void setTargetShape (Shape targetShape)
    {
        this.targetShape = targetShape;

        if (targetShape != null)
        {
            Rectangle shapeBounds = targetShape.getBounds();
            // Only the bounds' width and height are used, so the shape is painted at its own
            // coordinates relative to this component's origin.
            setSize(shapeBounds.width, shapeBounds.height);
        }
    }

    public void setTargetColor (Color targetColor)
    {
        this.targetColor = targetColor;
    }

    @Override
    protected void paintComponent (Graphics graphics)
    {
        Graphics2D g2 = (Graphics2D) graphics;

        // Nothing is painted until both shape and colour have been set.
        if (targetShape == null || targetColor == null)
            return;

        g2.setColor(targetColor);
        g2.fill(targetShape);
    }


}
