/*
 * Popup button that shows the icon of the view's current colour group and offers a menu to choose
 * a group or none. The choice is written to the view. While the button is displayable, a listener
 * on the view's "colourGroup" property updates the icon whenever the group changes. FilledOvalIcon
 * draws the round colour icons used here and by ColourGroup.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.CDPopupButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public class ColourGroupPicker extends CDPopupButton {

    /**
     * Source of the current colour group and, through its environment, of the group manager.
     */
    private final XTPView view;

    public ColourGroupPicker(XTPView view) {
        this.view = view;
    }

    /**
     * The icon is refreshed on attach because group changes made while the button was not
     * displayed reached no listener.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        this.view.addPropertyChangeListener("colourGroup", this.viewPropertyChangeListener); //$NON-NLS-1$
        updateIcon();
    }

    @Override
    public void removeNotify() {
        // Unregistering keeps the view from holding on to a button that is no longer displayed.
        super.removeNotify();
        this.view.removePropertyChangeListener("colourGroup", this.viewPropertyChangeListener); //$NON-NLS-1$
    }

    private void updateIcon() {
        ColourGroup colourGroup = this.view.getColourGroup();
        // A null group means no group, which is shown with the manager's grey no-group icon.
        if (colourGroup == null) {
            ColourGroup.Manager colourGroupManager = this.view.getEnvironment().getColourGroupManager();
            setIcon(colourGroupManager.getNoGroupIcon());
        } else {
            setIcon(colourGroup.getIcon());
        }
    }

    public static class FilledOvalIcon implements Icon {

        private final Color color;
        private final int width;
        private final int height;

        public FilledOvalIcon(Color color, int width, int height) {
            this.color = color;
            this.width = width;
            this.height = height;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g;
            // The previous antialiasing hint is saved and restored afterwards so later painting on
            // the same Graphics is not affected.
            Object oldAntialias = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(this.color);
            g.fillOval(x, y, this.width, this.height);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialias);
        }

        public int getIconWidth() {
            return this.width;
        }

        public int getIconHeight() {
            return this.height;
        }
    }

    /**
     * The first item sets the group to null, then there is one item per group in the manager's
     * order. Each item sets the view's group, which in turn updates the icon through the property
     * listener.
     */
    @Override
    protected JPopupMenu createPopup() {
        JPopupMenu popupMenu = new JPopupMenu();

        ColourGroup.Manager colourGroupManager = this.view.getEnvironment().getColourGroupManager();
        JMenuItem noGroupMenuItem = new JMenuItem(Messages.getString("ColourGroupPicker.noGroupText"), colourGroupManager.getNoGroupIcon()); //$NON-NLS-1$
        noGroupMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                view.setColourGroup(null);
            }
        });

        popupMenu.add(noGroupMenuItem);
        for (final ColourGroup colourGroup : colourGroupManager.getColourGroups()) {
            JMenuItem menuItem = new JMenuItem(colourGroup.getName(), colourGroup.getIcon());
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    view.setColourGroup(colourGroup);
                }
            });
            popupMenu.add(menuItem);
        }

        return popupMenu;
    }

    /**
     * An instance field initializer runs before the constructor body, so the listener exists
     * before addNotify can use it.
     */
    private final PropertyChangeListener viewPropertyChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            updateIcon();
        }
    };
}
