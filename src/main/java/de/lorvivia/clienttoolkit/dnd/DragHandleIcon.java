/*
 * Draws a grip pattern of dotted vertical lines across the whole host component, inside its
 * insets, in one colour, while reporting no icon size of its own.
 */
package de.lorvivia.clienttoolkit.dnd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.Icon;

public class DragHandleIcon implements Icon
{
    private static final Insets ZERO_INSETS = new Insets(0, 0, 0, 0);

    private final Color foreground;

    public DragHandleIcon ()
    {
        this(Color.BLUE);
    }

    public DragHandleIcon (Color foreground)
    {
        this.foreground = foreground;
    }

    @Override
    public void paintIcon (Component component, Graphics graphics, int x, int y)
    {
        Graphics2D g2 = (Graphics2D) graphics;
        Insets insets = component instanceof Container
                ? ((Container) component).getInsets()
                : ZERO_INSETS;
        int w = component.getWidth();
        int h = component.getHeight();

        g2.setColor(foreground);
        // The dash array {1} alternates one pixel drawn and one skipped, so each vertical line
        // comes out dotted.
        g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{1}, 0));
        // Lines start at the left inset and step 3 pixels, and the x and y arguments are ignored;
        // for a width of 10 with no insets, lines fall at 0, 3, 6 and 9.
        for (int i = insets.left; i < w - insets.right; i = i + 3)
        {
            g2.drawLine(i, insets.top, i, h - insets.bottom);
        }
    }

    @Override
    public int getIconWidth ()
    {
        return 0;
    }

    @Override
    public int getIconHeight ()
    {
        return 0;
    }
}
