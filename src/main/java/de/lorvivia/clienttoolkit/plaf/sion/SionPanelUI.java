/*
 * Look-and-feel delegate for panels that hands one shared instance to every panel. It installs the
 * standard Sion defaults under the "Panel." prefix after the basic setup, removes them after the
 * basic teardown, and sends update painting through SionUtilities.paintUI.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.PanelUI;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * The Sion UI delegate for Panel.
 */
public class SionPanelUI extends BasicPanelUI
{
    private static final String PROPERTY_PREFIX = "Panel.";

    private static PanelUI panelUI;

    public static ComponentUI createUI(JComponent c) {
        // Built on the first request; later calls return the same object.
        if (panelUI == null) panelUI = new SionPanelUI();
        return panelUI;
    }

    public String getPropertyPrefix() {
        return PROPERTY_PREFIX;
    }

    public void installUI(JComponent c) {
        super.installUI(c);
        SionUtilities.installStandardDefaults(c, getPropertyPrefix());
    }

    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        SionUtilities.uninstallStandardDefaults(c);
    }

    public void update(Graphics g, JComponent c) { SionUtilities.paintUI(g, c, this); }
}
