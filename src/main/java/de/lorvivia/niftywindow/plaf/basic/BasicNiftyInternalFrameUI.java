package de.lorvivia.niftywindow.plaf.basic;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Internal frame UI for nifty internal frames. The title bar of a nifty window is the title pane
 * of its NiftyRootPane, so this UI adds no north pane of its own; border, resizing and activation
 * are those of the basic internal frame UI.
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
        return null;
    }
}
