package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * Icons of the Sion look and feel. They are painted in the Sion button foreground of the component
 * they are painted on, so they follow its background and enabled state.
 */
public final class SionIconFactory {

    /**
     * One instance serves all components, since the color is taken from the component on each
     * paint.
     */
    private static final Icon MENU_ARROW_ICON = new MenuArrowIcon();

    /**
     * Returns the shared arrow pointing right, as shown beside sub menus; it is 4 x 8 pixels.
     */
    public static Icon getMenuArrowIcon() {
        return MENU_ARROW_ICON;
    }

    private static class MenuArrowIcon implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Color oldColor = g.getColor();
            g.setColor(SionColors.getButtonForeground(c));
            // Columns of 8, 6, 4 and 2 pixels, centered vertically, form the triangle.
            for (int i = 0; i < getIconWidth(); i++) {
                // Column i runs from y + i to y + 7 - i, e.g. i = 0 covers 8 pixels and i = 3
                // covers 2.
                g.drawLine(x + i, y + i, x + i, y + getIconHeight() - 1 - i);
            }
            g.setColor(oldColor);
        }

        @Override
        public int getIconWidth() {
            return 4;
        }

        @Override
        public int getIconHeight() {
            return 8;
        }
    }

    /**
     * A round radio button mark: a ring, with a dot inside while the button is selected. The
     * state is read from the button the icon is painted on, so one icon serves all states.
     */
    public static class RadioButtonIcon implements Icon {
        private static final int SIZE = 13;

        private final Color color;

        /**
         * @param color the color of ring and dot while the button is enabled, or null for the
         *              button's foreground
         */
        public RadioButtonIcon(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // A disabled button gets the Sion disabled shade of its background, whatever the color.
            Color col = SionColors.getButtonForeground(c, c.isEnabled() ? (color != null ? color : c.getForeground()) : null);
            // Components other than buttons always paint the unselected ring.
            boolean selected = c instanceof AbstractButton && ((AbstractButton) c).getModel().isSelected();
            // A copy is used so the antialiasing hint does not leak to the caller; it is disposed
            // below.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(col);
            // The ring covers pixels 1 to 11 of the 13, centered at 6. The 5 pixel dot at 4 to 8
            // shares that center.
            g2.drawOval(x + 1, y + 1, SIZE - 3, SIZE - 3);
            if (selected) {
                g2.fillOval(x + 4, y + 4, SIZE - 8, SIZE - 8);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }

    /**
     * This class only holds static members and is never instantiated.
     */
    private SionIconFactory() {
    }
}
