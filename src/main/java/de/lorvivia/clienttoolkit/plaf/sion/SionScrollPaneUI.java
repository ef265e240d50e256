package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollPaneUI;

public class SionScrollPaneUI extends BasicScrollPaneUI
{
    /**
     * Creates the default scroll pane UI delegate.
     * <p>
     * @param c the JScrollPane component.
     * @return the default ScrollPaneUI
     */
    public static ComponentUI createUI(JComponent c) {
        return new SionScrollPaneUI();
    }

    /**
     * {@inheritDoc}
     */
    public void installUI(JComponent c) {
        super.installUI(c);
        // Only an explicit Boolean.FALSE makes the scroll pane non-opaque.
        if (UIManager.get("ScrollPane.opaque") == Boolean.FALSE) {
            LookAndFeel.installProperty(c, "opaque", Boolean.FALSE);
        }
        SionUtilities.installStandardDefaults(c, "ScrollPane.");

        // Apply 'opaque' to the viewport of the 'JScrollPane'.
        if (!c.isOpaque()) {
            ((JScrollPane) c).getViewport().setOpaque(false);
        }
    }

    public void uninstallUI(JComponent c) {
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    public void update(Graphics g, JComponent c) {
        SionUtilities.paintUI(g, c, this);
    }
}
