/*
 * Marks a drop target with a two-pixel outline in the look and feel's drop line colour. It does
 * this by placing itself in the drag layer of the target's root pane layered pane, over the
 * target's area. Showing adds the overlay if it is not yet in a hierarchy and then realigns it,
 * and hiding removes it again.
 */
package de.lorvivia.clienttoolkit.dnd;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DropLocationVisualizer extends JComponent
{
    private JComponent dropTargetComponent;

    public DropLocationVisualizer ()
    {
        this(null);
    }

    public DropLocationVisualizer (JComponent dropTargetComponent)
    {
        setDropTargetComponent(dropTargetComponent);
    }

    @Override
    protected void paintComponent (Graphics graphics)
    {
        if (dropTargetComponent != null)
        {
            graphics.setColor(UIManager.getColor("dropLineColor"));
            paintDropLocation(
                    graphics, new Rectangle(0, 0, getWidth(), getHeight())
            );
        }
    }

    public void showDropLocation ()
    {
        if (!isDisplayable())
        {
            // Not being displayable is taken to mean not yet added; install does nothing while the
            // target has no root pane.
            install();
        }

        updateBounds();

        if (isShowing())
        {
            repaint();
        }
    }

    public void hideDropLocation ()
    {
        if (isDisplayable())
            uninstall();
    }

    public JComponent getDropTargetComponent ()
    {
        return dropTargetComponent;
    }

    public void setDropTargetComponent (JComponent dropTargetComponent)
    {
        if (this.dropTargetComponent == dropTargetComponent)
        {
            return;
        }

        // Runs before the field changes, because uninstall finds the layered pane through the
        // current target.
        uninstall();
        this.dropTargetComponent = dropTargetComponent;
    }

    protected void install ()
    {
        if (dropTargetComponent == null || dropTargetComponent.getRootPane() == null)
        {
            return;
        }

        JLayeredPane layeredPane = dropTargetComponent.getRootPane().getLayeredPane();
        layeredPane.add(this, JLayeredPane.DRAG_LAYER);
        layeredPane.revalidate();
        layeredPane.repaint();
    }

    protected void uninstall ()
    {
        if (dropTargetComponent == null || dropTargetComponent.getRootPane() == null)
        {
            return;
        }

        JLayeredPane layeredPane = dropTargetComponent.getRootPane().getLayeredPane();
        layeredPane.remove(this);
        layeredPane.revalidate();
        layeredPane.repaint();
    }

    protected void updateBounds ()
    {
        if (dropTargetComponent == null || dropTargetComponent.getRootPane() == null || !dropTargetComponent.isShowing())
        {
            // A missing or hidden target collapses the overlay to zero size instead of leaving it
            // at an old position.
            setBounds(0, 0, 0, 0);
            return;
        }

        // Converts the target's top-left corner into layered pane coordinates, so the overlay
        // lines up with the target wherever it sits in the window.
        Point position = SwingUtilities.convertPoint(
                dropTargetComponent, new Point(),
                dropTargetComponent.getRootPane().getLayeredPane()
        );
        setBounds(
                position.x,
                position.y,
                dropTargetComponent.getWidth(),
                dropTargetComponent.getHeight()
        );
    }

    protected void paintDropLocation (Graphics graphics, Rectangle bounds)
    {
        // drawRect covers width + 1 pixels, hence the - 1; for a width of 100 the outer ring spans
        // x 0 to 99 and the inner ring 1 to 98.
        graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        graphics.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
    }
}
