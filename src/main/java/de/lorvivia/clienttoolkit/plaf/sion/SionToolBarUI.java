/*
 * Customizes Swing's basic tool bar. Standard defaults come from ToolBar. keys and are installed
 * after, and removed before, the parent's setup. No docking listener is created, and child buttons
 * keep their own borders because the border setters do nothing. Rollover and non-rollover borders
 * come from SionBorders, and painting goes straight to SionUtilities.paintUI.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarUI;

public class SionToolBarUI extends BasicToolBarUI {
    @SuppressWarnings("all")
    public static ComponentUI createUI(JComponent c) {
        return new SionToolBarUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        SionUtilities.installStandardDefaults(c, "ToolBar.");
    }

    @Override
    public void uninstallUI(JComponent c) {
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    @Override
    protected MouseInputListener createDockingListener() {
        return null; // no docking listener, so the tool bar cannot be dragged
    }

    @Override
    protected Border createRolloverBorder() {
        return new SionBorders.RolloverButtonBorder(Color.gray, Color.white, Color.gray, Color.gray);
    }

    @Override
    protected Border createNonRolloverBorder() {
        return SionBorders.getButtonBorder();
    }

    // The tool bar leaves the borders of its children unchanged.
    @Override
    protected void setBorderToRollover(Component c) {
    }

    @Override
    protected void setBorderToNonRollover(Component c) {
    }

    @Override
    protected void setBorderToNormal(Component c) {
    }

    /**
     * This replaces ComponentUI's default update, which fills an opaque component's background
     * before painting, with SionUtilities.paintUI.
     */
    @Override
    public void update(Graphics g, JComponent c) {
        SionUtilities.paintUI(g, c, this);
    }
}
