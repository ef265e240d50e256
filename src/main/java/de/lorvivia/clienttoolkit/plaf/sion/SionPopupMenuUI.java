package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.Util;

import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.Popup;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

public class SionPopupMenuUI extends BasicPopupMenuUI
{
    /**
     * Constructs a SionPopupMenuUI subclass.
     * <p/>
     * @param c the JPopupMenu widget to represent
     * @return a SionPopupMenuUI instance for the JPopupMenu
     */
    public static ComponentUI createUI(JComponent c) {
        // A new delegate per popup menu, since instances may hold state set up by the superclass.
        return new SionPopupMenuUI();
    }

    /**
     * Install and initialize any fields for this {@link javax.swing.plaf.ComponentUI} instance.
     * <p/>
     * @param c The popup menu to install the UI for; will not be {@code null}.
     */
    public void installUI(JComponent c) {
        super.installUI(c);
        SionUtilities.installStandardDefaults(c, "PopupMenu.");
    }

    /**
     * Uninstall the UI for the given component, and perform cleanup.
     * <p/>
     * @param c the JPopupMenu to uninstall the SionPopupMenuUI from (will not be {@code null}).
     */
    public void uninstallUI(JComponent c) {
        // Sion defaults are removed before super uninstalls, which is the reverse of installUI's
        // order.
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    public Popup getPopup(JPopupMenu popup, int x, int y) {
        // Moves the requested location so the popup fits on screen before super creates the Popup.
        Point p = Util.adjustPopupLocationToFitScreen(popup, popup.getInvoker(), x, y, true, true);
        return super.getPopup(popup, p.x, p.y);
    }

    public void update(Graphics g, JComponent c) {
        SionUtilities.paintUI(g, c, this);
    }
}
