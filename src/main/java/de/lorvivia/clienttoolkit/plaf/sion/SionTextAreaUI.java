/*
 * Paints a text area background that depends on focus: a focused area uses its own background, and
 * an unfocused one uses a colour that SionColors derives from an opaque parent's background. A
 * focus listener repaints on every focus change so the background follows. installUI also applies
 * standard defaults and scaling support, which uninstallUI removes.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.JTextComponent;

public class SionTextAreaUI extends BasicTextAreaUI {

    public static ComponentUI createUI(JComponent c) {
        return new SionTextAreaUI();
    }

    /**
     * One handler serves all text areas, while each install gets its own scale cache.
     */
    private static PropertyChangeListener propertyChangeHandler = new ScalableUISupport.PropertyChangeHandler();

    public FocusListener focusListener = new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {
            ((JComponent) e.getSource()).repaint();
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Losing focus needs the same repaint as gaining it.
            focusGained(e);
        }
    };

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // The keys use the getPropertyPrefix value followed by a dot.
        SionUtilities.installStandardDefaults(c, getPropertyPrefix() + ".");
        ScalableUISupport.installScalableUI(c, new ScalableUISupport.ScaleCache(), propertyChangeHandler);
        c.addFocusListener(focusListener);
    }

    @Override
    public void uninstallUI(JComponent c) {
        SionUtilities.uninstallStandardDefaults(c);
        c.removeFocusListener(focusListener);
        ScalableUISupport.uninstallScalableUI(c, propertyChangeHandler);
        super.uninstallUI(c);
    }

    protected void paintBackground(Graphics g) {
        JTextComponent c = getComponent();
        if (c.hasFocus()) {
            g.setColor(c.getBackground());
        } else {
            g.setColor(SionColors.deriveNormalColor(SionColors.getOpaqueParentBackgroundColor(c)));
        }
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
    }

    @Override
    public void update(Graphics g, JComponent c) {
        SionUtilities.paintUI(g, c, this);
    }

}
