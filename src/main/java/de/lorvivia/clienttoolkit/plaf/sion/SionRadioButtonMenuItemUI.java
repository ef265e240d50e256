package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonMenuItemUI;

public class SionRadioButtonMenuItemUI extends BasicRadioButtonMenuItemUI
{
    /**
     * Creates the SionRadioButtonMenuItemUI implementation for a radio button menu item.
     *
     * @param c the menu item to render via the {@code SionRadioButtonMenuItemUI}
     */
    public static ComponentUI createUI(JComponent c) {
        return new SionRadioButtonMenuItemUI();
    }

    /**
     * Initializes the {@code SionRadioButtonMenuItemUI} instance and installs the standard defaults.
     * <p/>
     *
     * @param c the menu item component to install {@code SionRadioButtonMenuItemUI} in
     */
    public void installUI(JComponent c) {
        // The key prefix is the superclass's prefix plus a dot, for example
        // "RadioButtonMenuItem.".
        super.installUI(c);
        SionUtilities.installStandardDefaults(c, getPropertyPrefix() + ".");
    }

    /**
     * Uninstalls the {@code SionRadioButtonMenuItemUI}
     * <p/>
     *
     * @param c the menu item to uninstall the UI from
     */
    public void uninstallUI(JComponent c) {
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    /**
     * Overridden to paint the text with the Sion button foreground colors.
     */
    protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
        // The caller's color is saved and restored after painting, so later painting is
        // unaffected.
        Color oldColor = g.getColor();

        // Text might still be painted via super.
        g.setColor(SionColors.getButtonForeground(menuItem));

        // Note that 'selectionForeground' in super is used for painting 'text' when being armed or selected.
        selectionForeground = SionUtilities.getColorUIResource(
            SionColors.getButtonForeground(menuItem, UIManager.getColor(getPropertyPrefix() + ".selectionForeground")));

        // selectionForeground is recomputed on every paint, because the Sion button foreground
        // depends on the current item state.
        super.paintText(g, menuItem, textRect, text);
        g.setColor(oldColor);
    }

    /**
     * Overridden to do nothing, because super tends to paint a selection rectangle with 'selectionBackground'.
     */
    protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
    }

    /**
     * Delegates painting to {@code SionUtilities.paintUI}.
     * <p/>
     *
     * @param g the paint graphics
     * @param c Menu item to render to
     */
    public void update(Graphics g, JComponent c) {
        SionUtilities.paintUI(g, c, this);
    }

    /**
     * Method which actually does the work of handling how
     * the menu item was invoked (by keyboard versus mouse).
     * <p/>
     * @param msm {@code MenuSelectionManager} to delegate selection to.
     */
    protected void doClick(MenuSelectionManager msm) {
        // If the item keeps its menu open, it is clicked directly with zero press time. The
        // MenuSelectionManager is skipped, so the menu is not cleared.
        if (SionMenuItemUI.isMenuClosedOnClick(menuItem)) {
            super.doClick(msm);
        } else {
            menuItem.doClick(0);
        }
    }
}
