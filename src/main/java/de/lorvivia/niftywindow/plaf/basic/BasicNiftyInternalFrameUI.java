package de.lorvivia.niftywindow.plaf.basic;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Internal frame UI for nifty internal frames. The title bar of a nifty window is the title pane
 * of its NiftyRootPane, so this UI adds no north pane of its own; border, resizing and activation
 * are those of the basic internal frame UI. Minimum and maximum size are the root pane's plus the
 * frame's insets, as MaxRespectingBorderLayout gives them to frames and dialogs.
 */
public class BasicNiftyInternalFrameUI extends BasicInternalFrameUI {

    public static ComponentUI createUI(JComponent c) {
        return new BasicNiftyInternalFrameUI((JInternalFrame) c);
    }

    public BasicNiftyInternalFrameUI(JInternalFrame frame) {
        super(frame);
    }

    @Override
    protected JComponent createNorthPane(JInternalFrame w) {
        // Without a north pane the basic UI lays out no title bar of its own; the NiftyRootPane's
        // title pane is the only one.
        return null;
    }

    @Override
    public Dimension getMinimumSize(JComponent x) {
        // Derived from the root pane, as the basic UI's north pane is null here.
        return withInsets(frame.getRootPane().getMinimumSize());
    }

    @Override
    public Dimension getMaximumSize(JComponent x) {
        return withInsets(frame.getRootPane().getMaximumSize());
    }

    /** Sums in long so that a root pane maximum of Integer.MAX_VALUE plus insets stays clamped. */
    private Dimension withInsets(Dimension d) {
        Insets i = frame.getInsets();
        // E.g. a width of 2147483647 plus insets 4 and 4 would wrap to a negative int; in long it
        // is clamped to 2147483647.
        return new Dimension((int) Math.min(Integer.MAX_VALUE, (long) d.width + i.left + i.right),
                (int) Math.min(Integer.MAX_VALUE, (long) d.height + i.top + i.bottom));
    }
}
