/*
 * Menu bar delegate that adds Sion standard defaults under the MenuBar. prefix on install and
 * removes them on uninstall. It applies an optional MenuBar.opaque UI default and routes update
 * through SionUtilities.paintUI.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuBarUI;

public class SionMenuBarUI extends BasicMenuBarUI
{

    public static ComponentUI createUI(JComponent c)
    {
        return new SionMenuBarUI();
    }

    @Override
    public void installUI(JComponent c)
    {
        super.installUI(c);
        SionUtilities.installStandardDefaults(c, "MenuBar.");
    }

    @Override
    public void uninstallUI(JComponent c)
    {
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    /**
     * Overridden to support the <code>MenuBar.opaque</code> UI default.
     * @see javax.swing.plaf.basic.BasicMenuBarUI#installDefaults()
     */
    @Override
    protected void installDefaults()
    {
        super.installDefaults();
        // support MenuBar.opaque UI default
        Object opaque = UIManager.get("MenuBar.opaque");
        // Without this default the basic opaque value stays. installProperty does not override an
        // opaque value the application has set itself.
        if (opaque != null)
        {
            LookAndFeel.installProperty(menuBar, "opaque", opaque);
        }
    }

    @Override
    public void update(Graphics g, JComponent c)
    {
        SionUtilities.paintUI(g, c, this);
    }
}
