package de.lorvivia.clienttoolkit.desktop;

import java.awt.Graphics;

import javax.swing.JInternalFrame;

/**
 * A JInternalFrame that records whether it painted itself while being
 * dragged in the faster drag mode of FixedDesktopManager.
 */
@SuppressWarnings("serial")
public class FixedInternalFrame extends JInternalFrame
{
    /**
     * dragDanger records that the frame painted while dragProcessing was true; FixedDesktopManager
     * reads and resets both flags.
     */
    protected boolean dragDanger = false;
    protected boolean dragProcessing = false;

    /**
     * Marks the frame as painted during a drag, then paints as usual.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        if (dragProcessing) {
            // The flag is set before painting, so the manager sees it on the next drag step.
            dragDanger = true;
        }
        super.paintComponent(g);
    }

}
