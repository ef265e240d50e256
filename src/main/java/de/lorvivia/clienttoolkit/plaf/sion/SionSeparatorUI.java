/*
 * Look-and-feel delegate for separators that draws a one-pixel line in the component's foreground
 * color. The line is solid or dotted as read from Separator.solid when defaults are installed, and
 * layout is asked for a thickness of exactly one pixel.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * Paints a separator as a single line in the foreground color, either solid or dotted
 * depending on the {@code Separator.solid} property.
 */
public class SionSeparatorUI extends BasicSeparatorUI
{

    public static ComponentUI createUI(JComponent c) {
        return new SionSeparatorUI();
    }

    /**
     * Read once in installDefaults, so a later change to Separator.solid shows only after the UI
     * is installed again.
     */
    private boolean solid;

    public void installUI(JComponent c) {
        super.installUI(c);
        SionUtilities.installStandardDefaults(c, "Separator.");
    }

    public void uninstallUI(JComponent c) {
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    public Dimension getPreferredSize(JComponent c) {
        // One pixel across the separator and zero along it, leaving the length to the layout.
        return ((JSeparator) c).getOrientation() == JSeparator.VERTICAL
            ? new Dimension(1, 0)
            : new Dimension(0, 1);
    }

    protected void installDefaults(JSeparator s) {
        super.installDefaults(s);
        solid = UIManager.getBoolean("Separator.solid");
    }

    /**
     * Paints a simple line without borders.
     */
    public void paint(Graphics g, JComponent c) {
        Dimension s = c.getSize();

        g.setColor(c.getForeground());
        if (((JSeparator) c).getOrientation() == JSeparator.VERTICAL) {
            if (solid) {
                g.drawLine(0, 0, 0, s.height);
            } else {
                // The update adds 2 and then 1, so dots fall on every third pixel: a height of 7
                // gives dots at 0, 3 and 6.
                for (int i = 0; i < s.height; i += 2, i++) {
                    g.drawLine( 0, i, 0, i);
                }
            }
        } else { // Horizontal orientation
            if (solid) {
                g.drawLine( 0, 0, s.width, 0);
            } else {
                for (int i = 0; i < s.width; i += 2, i++) {
                    g.drawLine(i, 0, i, 0);
                }
            }
        }
    }

    public void update(Graphics g, JComponent c) {
        SionUtilities.paintUI(g, c, this);
    }
}
