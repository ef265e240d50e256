/*
 * Menu item delegate that colours text through SionColors, paints no background of its own and
 * keeps items within one screen width. getPreferredSize caps the width at the width of the screen
 * holding the enclosing popup plus room for the accelerator. paintText clips text wider than that
 * screen and draws a truncation marker at the right. A client property lets an item be clicked
 * without closing its menu.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.text.View;

public class SionMenuItemUI extends BasicMenuItemUI
{
    /**
     * Client property key: only Boolean.FALSE keeps the menu open when the item is clicked; any
     * other value, or no value, closes it.
     */
    public static final String MENU_CLOSED_ON_CLICK = "menuClosedOnClick";
    private static final int RIGHT_BORDER = 5;

    public static boolean isMenuClosedOnClick(JMenuItem menuItem)
    {
        return menuItem.getClientProperty(MENU_CLOSED_ON_CLICK) != Boolean.FALSE;
    }

    public static ComponentUI createUI(JComponent c)
    {
        return new SionMenuItemUI();
    }

    @Override
    public void installUI(JComponent c)
    {
        super.installUI(c);
        SionUtilities.installStandardDefaults(c, getPropertyPrefix() + ".");
    }

    @Override
    public void uninstallUI(JComponent c)
    {
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    /**
     * Paints the text and truncates it if it is wider than the available screen width.
     */
    @Override
    protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text)
    {
        super.installDefaults();
        Color oldColor = g.getColor();
        g.setColor(SionColors.getButtonForeground(menuItem));
        // Replacing selectionForeground before the basic painter runs makes an armed item use the
        // Sion selection colour.
        selectionForeground =
            SionUtilities.getColorUIResource(
                SionColors.getButtonForeground(menuItem, UIManager.getColor(getPropertyPrefix() + ".selectionForeground")));

        int availableWidth = getAvailableWidthOnScreen(menuItem);
        FontMetrics fm = g.getFontMetrics();
        int strWidth = fm.stringWidth(text);
        // For example, on a 1280-pixel screen with text 1400 wide and a marker 12 wide, w is 17,
        // so the text is clipped at x 1263 and the marker is drawn at x 1263.
        if (strWidth > availableWidth)
        {
            String truncationString = SionUtilities.getTextTruncationPostfix(menuItem, "Menu");
            Shape oldClip = g.getClip();
            int w = fm.stringWidth(truncationString) + RIGHT_BORDER;
            g.setClip(0, 0, availableWidth - w, 20);
            super.paintText(g, menuItem, textRect, text);
            g.setClip(oldClip);
            g.drawString(truncationString, availableWidth - w, fm.getHeight() - 1);
        } else
        {
            super.paintText(g, menuItem, textRect, text);
        }

        g.setColor(oldColor);
    }

    @Override
    protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor)
    {
    }

    /**
     * Overridden to set the foreground color for the <code>View</code> (if HTML).
     * @param g Graphics
     * @param component JComponent
     */
    @Override
    public void paint(Graphics g, JComponent component)
    {
        Color foreground = SionColors.getButtonForeground(component);
        View v = (View)component.getClientProperty(BasicHTML.propertyKey);
        if (v != null && foreground.getRGB()!=component.getForeground().getRGB()) component.setForeground(foreground);
        // Paints with the Sion foreground instead of the stored one. For HTML items the component
        // foreground is first set to that colour, only when its RGB differs, so the HTML view
        // draws in it.
        super.paintMenuItem(g, component, checkIcon, arrowIcon, selectionBackground, foreground, defaultTextIconGap);
    }

    @Override
    public Dimension getPreferredSize(JComponent c)
    {
        int ksWidth = 0;
        KeyStroke ks = ((JMenuItem)c).getAccelerator();
        if (ks != null)
        {
            // Room for the accelerator text, the truncation marker and RIGHT_BORDER; it is added
            // to the screen-width cap below.
            ksWidth = c.getFontMetrics(c.getFont()).stringWidth(Util.keyStrokeToString(ks) + SionUtilities.getTextTruncationPostfix(c, "Menu")) + RIGHT_BORDER;
        }

        Dimension d = super.getPreferredSize(c);
        // The height is at least the default under the prefix plus minHeight; UIManager.getInt
        // gives 0 when that default is absent.
        d.height = Math.max(d.height, UIManager.getInt(getPropertyPrefix() + "minHeight"));

        // Limit width of menu, so text will be clipped in paintText() method
        d.width = Math.min(d.width, getAvailableWidthOnScreen(c) + ksWidth);
        return d;
    }

    /**
     * Returns available width where this MenuItem can be painted.
     *
     * @param c current component
     * @return available with
     */
    private int getAvailableWidthOnScreen(JComponent c)
    {
        Component comp = c;
        // Walks up to the enclosing popup menu; if there is none, comp ends as null.
        while (comp != null && !(comp instanceof JPopupMenu))
        {
            comp = comp.getParent();
        }

        // narrowest screen width as default
        GraphicsDevice[] graphicDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        // Starts from the narrowest screen, e.g. screens 1920 and 1280 wide give 1280. This value
        // is kept when no popup is found or when the popup origin lies on no screen.
        int availableWidth = Integer.MAX_VALUE;
        for (GraphicsDevice gd : graphicDevices)
        {
            availableWidth = Math.min(availableWidth, gd.getDefaultConfiguration().getBounds().width);
        }

        if (comp != null)
        {
            // find screen for this menu
            Point p = new Point();
            // The popup's origin in screen coordinates selects the screen; the first screen that
            // contains it wins.
            SwingUtilities.convertPointToScreen(p, comp);
            for (int i = 0; i < graphicDevices.length; i++)
            {
                Rectangle screenBounds = graphicDevices[i].getDefaultConfiguration().getBounds();
                if (screenBounds.contains(p))
                {
                    availableWidth = screenBounds.width;
                    break;
                }
            }
        }

        return availableWidth;
    }

    @Override
    public void update(Graphics g, JComponent c)
    {
        SionUtilities.paintUI(g, c, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doClick(MenuSelectionManager msm)
    {
        // To keep the menu open, the item's own doClick fires the action without passing through
        // msm, so the selection path stays in place.
        if (isMenuClosedOnClick(menuItem))
        {
            super.doClick(msm);
        } else
        {
            menuItem.doClick(0);
        }
    }
}
