/*
 * A single-row desktop toolbar whose items come from a DesktopToolbarConfig, with items that do
 * not fit moved into a dropdown window opened from an overflow arrow. Head components (search,
 * panic button and one per plugin view) are built once in the constructor and reused, while
 * refresh rebuilds activeComponents from the config, creating new clock and filler instances each
 * time, and then re-adds everything. A config change triggers refresh through a listener. Each
 * layout pass records which items overflowed. showDropdownBox moves those items into a JWindow,
 * and hideDropdownBox disposes the window and re-adds all active items to the toolbar.
 */
package de.lorvivia.xtpclient.desktop;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.SionColors;
import de.lorvivia.xtpclient.Plugins;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSearchComboBox;
import de.lorvivia.xtpclient.XTPView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DesktopToolbar extends JToolBar {
    /**
     * Lays items out left to right at minimum size. MAX_OF_ALL items all get the widest minimum
     * width among them, and FILLER items share any spare width.
     */
    private static final class DesktopToolbarLayout implements LayoutManager {
        /**
         * Gives 0 when there are no MAX_OF_ALL items. Invisible components are counted too.
         */
        private static int getMaxOfAllWidth(DesktopToolbar toolbar) {
            int maxOfAllWidth = 0;

            for (DesktopToolbarComponent dtc : toolbar.activeComponents) {
                if (dtc.getWidthType() != DesktopToolbarComponent.WidthType.MAX_OF_ALL)
                    continue;
                JComponent c = (JComponent) dtc;
                Dimension d = c.getMinimumSize();
                maxOfAllWidth = Math.max(maxOfAllWidth, d.width);
            }

            return maxOfAllWidth;
        }

        private static int getNumberOfFillers(DesktopToolbar toolbar) {
            int numOfFillers = 0;

            for (DesktopToolbarComponent dtc : toolbar.activeComponents) {
                if (dtc.getWidthType() == DesktopToolbarComponent.WidthType.FILLER)
                    numOfFillers++;
            }

            return numOfFillers;
        }

        /**
         * The sum of all item widths with every MAX_OF_ALL item at the shared width. This is the
         * width needed to show everything without the arrow.
         */
        private static int getMinimumLayoutWidth(DesktopToolbar toolbar) {
            int maxOfAllWidth = getMaxOfAllWidth(toolbar);
            int minimumWidth = 0;

            for (DesktopToolbarComponent dtc : toolbar.activeComponents) {
                JComponent c = (JComponent) dtc;
                if (dtc.getWidthType() == DesktopToolbarComponent.WidthType.MAX_OF_ALL) {
                    minimumWidth += maxOfAllWidth;
                } else {
                    Dimension d = c.getMinimumSize();
                    minimumWidth += d.width;
                }
            }

            return minimumWidth;
        }

        private static int getLayoutHeight(DesktopToolbar toolbar) {
            int height = 0;

            for (DesktopToolbarComponent dtc : toolbar.activeComponents) {
                JComponent c = (JComponent) dtc;
                Dimension d = c.getMinimumSize();
                height = Math.max(height, d.height);
            }
            // The row is at least as tall as the overflow arrow, so the arrow fits even when items
            // are shorter.
            height = Math.max(height, toolbar.overflowArrow.getMinimumSize().height);

            return height;
        }

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public void layoutContainer(Container target) {
            final DesktopToolbar toolbar = (DesktopToolbar) target;
            List<DesktopToolbarComponent> overflowedComponents = new ArrayList<>();

            Insets insets = toolbar.getInsets();
            int minimumWidth = getMinimumLayoutWidth(toolbar) + insets.left + insets.right;
            int toolbarWidth = toolbar.getWidth() - insets.left - insets.right;
            int x = insets.left;
            int y = insets.top;
            int maxOfAllWidth = getMaxOfAllWidth(toolbar);
            int height = toolbar.getHeight() - insets.top - insets.bottom;
            int extraWidth = toolbarWidth - minimumWidth;
            boolean overflow = false;
            Dimension overflowArrowSize = toolbar.overflowArrow.getMinimumSize();
            boolean showOverflowArrow;

            // When the items do not all fit, fillers get nothing extra and the arrow's width is
            // taken from the room left for items.
            if (extraWidth < 0) {
                extraWidth = 0;
                showOverflowArrow = true;
                toolbarWidth -= overflowArrowSize.width;
            } else
                showOverflowArrow = false;

            int numberOfFillers = getNumberOfFillers(toolbar);

            for (DesktopToolbarComponent dtc : toolbar.activeComponents) {
                JComponent c = (JComponent) dtc;

                if (!c.isVisible()) {
                    c.setBounds(0, 0, 0, 0);
                    continue;
                }

                int width;

                switch (dtc.getWidthType()) {
                    case FILLER:
                        // The post-decrement divides the remaining spare width by the fillers
                        // still to come, so the last filler takes the rounding remainder. For
                        // example, 10 pixels over 3 fillers gives 3, then 7/2=3, then 4/1=4. The
                        // count includes this filler, so the divisor is never zero here.
                        int fillerWidth = extraWidth / numberOfFillers--;
                        extraWidth -= fillerWidth;
                        width = c.getMinimumSize().width + fillerWidth;
                        break;
                    case MAX_OF_ALL:
                        width = maxOfAllWidth;
                        break;
                    case OWN_WIDTH:
                        width = c.getMinimumSize().width;
                        break;
                    default:
                        assert false : "Unsupported WidthType: " + dtc.getWidthType();
                        c.setBounds(0, 0, 0, 0);
                        continue;
                }

                // Once one item fails to fit, every later item also overflows, so the dropdown
                // keeps the toolbar order. Bounds are only set on items still parented to the
                // toolbar, since overflowed items may currently sit in the dropdown panel.
                if (!overflow && x + width <= toolbarWidth) {
                    if (c.getParent() == target)
                        c.setBounds(x, y, width, height);
                    x += width;
                } else {
                    overflow = true;
                    if (c.getParent() == target)
                        c.setBounds(0, 0, 0, 0);
                    overflowedComponents.add(dtc);
                }
            }

            // The arrow goes right after the last fitted item and is centred vertically. When it
            // is not needed it gets zero size, which paintComponent and the focus policy treat as
            // hidden.
            if (showOverflowArrow)
                toolbar.overflowArrow.setBounds(x,
                        y + (height - overflowArrowSize.height) / 2,
                        overflowArrowSize.width,
                        overflowArrowSize.height);
            else
                toolbar.overflowArrow.setBounds(x - 1, 0, 0, 0);

            // When the set of overflowed items changes, any open dropdown is out of date. It is
            // closed on a later event, so its removeAll and revalidate run after this layout pass
            // rather than within it.
            if (!toolbar.overflowedComponents.equals(overflowedComponents)) {
                toolbar.overflowedComponents.clear();
                toolbar.overflowedComponents.addAll(overflowedComponents);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        toolbar.hideDropdownBox();
                    }
                });
            }
        }

        public Dimension minimumLayoutSize(Container target) {
            DesktopToolbar toolbar = (DesktopToolbar) target;

            int height = getLayoutHeight(toolbar);

            // With items present, the minimum is just the arrow plus insets, since every item can
            // overflow.
            if (toolbar.activeComponents.size() == 0)
                return new Dimension(0, 0);
            else {
                Dimension d = toolbar.overflowArrow.getMinimumSize();
                Insets insets = toolbar.getInsets();
                return new Dimension(d.width + insets.left + insets.right, height + insets.top + insets.bottom);
            }
        }

        /**
         * The preferred size fits all items at their minimum widths without the arrow.
         */
        public Dimension preferredLayoutSize(Container target) {
            DesktopToolbar toolbar = (DesktopToolbar) target;

            int height = getLayoutHeight(toolbar);
            int width = getMinimumLayoutWidth(toolbar);
            Insets insets = toolbar.getInsets();

            return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
        }
    }

    /**
     * Keyed by item type, or by view ID for plugin views. refresh looks items up here, so these
     * instances are shared across refreshes.
     */
    private Map<String, DesktopToolbarComponent> allHeadComponents = new HashMap<>();
    private List<DesktopToolbarComponent> activeComponents = new ArrayList<>();
    /**
     * Written by the layout and read by showDropdownBox to decide what goes into the popup.
     */
    private List<DesktopToolbarComponent> overflowedComponents = new ArrayList<>();
    /**
     * Non-null only while the dropdown window is open.
     */
    private JWindow dropdownBox;
    private DesktopToolbarOverflowArrow overflowArrow;
    private DesktopToolbarSearch search;
    private final XTPDesktop desktop;
    private final DesktopToolbarConfig toolbarConfig;
    private DesktopToolbarDnDWrapper dndWrapper = null;

    public DesktopToolbar(XTPDesktop desktop, DesktopToolbarConfig toolbarConfiguration) {
        this.desktop = desktop;
        setFloatable(false);
        setRollover(true);
        setOpaque(false);
        setBorder(null);

        setLayout(new DesktopToolbarLayout());

        overflowArrow = new DesktopToolbarOverflowArrow(this);

        XTPEnvironment environment = desktop.getEnvironment();

        allHeadComponents.put(DesktopToolbarSearch.DEFAULT_DEFINITION.getType(),
                search = new DesktopToolbarSearch(environment));
        allHeadComponents.put(DesktopToolbarPanicButton.DEFAULT_DEFINITION.getType(),
                new DesktopToolbarPanicButton(environment));
        for (XTPView.Description<?> descr : Plugins.getViewDescriptions()) {
            if (descr != null)
                allHeadComponents.put(descr.getID(), new DesktopToolbarViewButton(environment, descr));
        }
        if (XTPMain.customer_cd) {
            setBorder(BorderFactory.createEmptyBorder());
            overflowArrow.putClientProperty("paintBackgroundEnabled", Boolean.FALSE);
        }

        setFocusTraversalPolicyProvider(true);
        // Zero-width components are skipped, which keeps focus away from overflowed or hidden
        // items and from a hidden arrow.
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            @Override
            protected boolean accept(Component component) {
                return component.getWidth() > 0 ? super.accept(component) : false;
            }
        });

        this.toolbarConfig = toolbarConfiguration;

        toolbarConfiguration.addListener(new DesktopToolbarConfig.Listener() {
            @Override
            public void toolbarConfigChanged() {
                refresh();
            }
        });
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Color fg = XTPSkin.getInstance().getDesktopToolbarSeparatorForeground();
        g.setColor(fg);

        // separator shadow
        Color shadow = UIManager.getColor("XTP.desktopToolbarSeparatorShadow");

        int width = getWidth() - 1;
        int height = getHeight();

        // Draws a separator at each item's left edge. With a shadow colour, the shadow is drawn at
        // the left edge and the normal colour at the right edge. Drawing stops at the first
        // component that starts past the right edge, and zero-width components are ignored.
        for (Component c : getComponents()) {
            int componentWidth = c.getWidth();
            if (componentWidth > 0) {
                int x = c.getX();

                if (width < x)
                    break;

                if (shadow != null) {
                    g.setColor(shadow);
                    g.drawLine(x, 0, x, height);
                    x += componentWidth - 1;
                    g.setColor(fg);
                    g.drawLine(x, 0, x, height);
                } else
                    g.drawLine(x, 0, x, height);
            }
        }

        // The arrow gets one closing line at its right edge in the normal separator colour.
        if (overflowArrow.getWidth() > 0) {
            int x = overflowArrow.getX() + overflowArrow.getWidth() - 1;
            g.drawLine(x, 0, x, height);
        }
    }

    /**
     * The DnDWrapper can be set only once over the whole lifetime of this object.
     */
    void setDndWrapper(DesktopToolbarDnDWrapper dndWrapper) {
        // Null is ignored, and so is every call after the first.
        if ((dndWrapper == null) || this.dndWrapper != null)
            return;

        this.dndWrapper = dndWrapper;

        // refresh runs after the field is set, so the clocks it creates receive the wrapper. Head
        // components are not rebuilt by refresh, so they are given the wrapper explicitly below.
        refresh();

        for (DesktopToolbarComponent dtc : allHeadComponents.values())
            dtc.attachDndWrapper(dndWrapper);
    }

    public void refresh() {
        List<DesktopToolbarItemDefinition> definitions = toolbarConfig.getItems();

        activeComponents.clear();

        if (definitions.size() > 0) {
            DesktopToolbarComponent dtc = null;

            for (int i = 0; i < definitions.size(); i++) {
                final int currentIndex = i;
                final DesktopToolbarItemDefinition current = definitions.get(i);

                // Clocks and fillers are new instances per config item, so several can appear and
                // each clock keeps its own index and parameters.
                if (DesktopToolbarClock.DEFAULT_DEFINITION.equals(current)) {
                    DesktopToolbarClock dtClock = new DesktopToolbarClock(current);
                    dtClock.attachDndWrapper(dndWrapper);
                    dtClock.addMouseListener(new MousePopupAdapter() {
                        @Override
                        public void popupTriggered(MouseEvent e) {
                            if (current != null && current.getType() == DesktopToolbarClock.DEFAULT_DEFINITION.getType()) {
                                new DesktopToolbarClock.ClockContextMenu(current) {
                                    @Override
                                    protected void setClockTimeZone(TimeZone newTimezone) {
                                        // The chosen zone is stored as its ID in the settings
                                        // entry for this item's position in the config.
                                        DesktopToolbar.this.desktop.getEnvironment().getDesktopSettings().changeToolbarItemParameter(DesktopToolbar.this.toolbarConfig, currentIndex, "timezone", newTimezone.getID());
                                    }

                                    @Override
                                    protected void setClockForeground(Color newColor) {
                                        // The colour is stored as the decimal string of its packed
                                        // getRGB value.
                                        DesktopToolbar.this.desktop.getEnvironment().getDesktopSettings().changeToolbarItemParameter(DesktopToolbar.this.toolbarConfig, currentIndex, "color", String.valueOf(newColor.getRGB()));
                                    }
                                }.show(e.getComponent(), e.getX(),
                                        e.getY());
                            }
                        }
                    });
                    dtc = dtClock;
                } else if (DesktopToolbarFiller.DEFAULT_DEFINITION.equals(current))
                    dtc = new DesktopToolbarFiller();
                else
                    dtc = allHeadComponents.get(current.getType());

                // An item type with no head component leaves dtc null, and it is skipped when
                // assertions are off.
                assert dtc != null;
                // When the head component is missing, the item is dropped, so activeComponents can
                // hold fewer entries than the config has items.
                if (dtc == null)
                    continue;

                activeComponents.add(dtc);
                if (XTPMain.customer_cd && dtc instanceof JComponent)
                    ((JComponent) dtc).putClientProperty("paintBackgroundEnabled", Boolean.FALSE);
            }
        }

        addActiveComponents();
    }

    public void activateSearch() {
        search.getSearchComboBox().requestFocusInWindow();
    }

    public XTPSearchComboBox getSearchComboBox() {
        return search.getSearchComboBox();
    }

    public XTPDesktop getDesktop() {
        return desktop;
    }

    private void addActiveComponents() {
        // Everything is removed first, so items moved into the dropdown or dropped from the config
        // do not linger. Each item then re-adds itself, and buttons recompute icon and text on the
        // way in.
        removeAll();

        for (DesktopToolbarComponent dtc : activeComponents)
            dtc.addToToolbar(this);
        // The arrow is only added when there are items, matching the zero minimum size of an empty
        // toolbar.
        if (activeComponents.size() > 0)
            overflowArrow.addToToolbar(this);

        // Revalidation triggers a new layout, which recomputes which items overflow.
        revalidate();
    }

    public void hideDropdownBox() {
        // Does nothing when no dropdown is open, so repeated calls from focus loss, Escape and
        // layout changes are harmless.
        if (dropdownBox == null)
            return;
        dropdownBox.dispose();
        dropdownBox = null;

        // Re-adding puts the items that showDropdownBox moved into the popup back on the toolbar.
        addActiveComponents();

        requestFocusInWindow();
    }

    public void showDropdownBox() {
        // Without overflowed items there is nothing to show and no window is created.
        if (overflowedComponents.isEmpty())
            return;

        JWindow popupWindow = new JWindow(SwingUtilities.windowForComponent(this));
        final JPanel popupBox = new JPanel(new Lameout());

        popupWindow.setContentPane(popupBox);

        popupBox.setBackground(SionColors.getOpaqueParentBackgroundColor(this));
        popupBox.setBorder(UIManager.getBorder("PopupMenu.border"));

        GBCHelper gbc = new GBCHelper().xy(0, -1).fillH().insets(2, 2, 2, 2);
        for (DesktopToolbarComponent dtc : overflowedComponents) {
            JComponent c = (JComponent) dtc;
            // Each item is taken out of the toolbar before being added to the popup column.
            // hideDropdownBox puts it back.
            remove(c);
            popupBox.add(c, gbc.addY(1));
        }

        popupWindow.addWindowFocusListener(new WindowFocusListener() {
            public void windowLostFocus(WindowEvent e) {
                hideDropdownBox();
                // reset the arrow button's pressed state later on the event queue
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Only an arrow left armed is reset, cleared back to a rollover look
                        // instead of staying pressed.
                        if (overflowArrow.getModel().isArmed()) {
                            overflowArrow.getModel().setArmed(false);
                            overflowArrow.getModel().setPressed(false);
                            overflowArrow.getModel().setRollover(true);
                        }
                    }
                });
            }

            public void windowGainedFocus(WindowEvent e) {
                Action escAction = new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        hideDropdownBox();
                    }
                };
                escAction.putValue(Action.NAME, "hideDropdownBox");
                // The trailing true binds the key on release, so releasing Escape closes the
                // dropdown.
                escAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true));
                Util.addKeyAction(popupBox, escAction, JComponent.WHEN_IN_FOCUSED_WINDOW);
            }
        });

        popupWindow.pack();

        Point p = overflowArrow.getLocation();
        // The popup opens just below the arrow and is shifted as needed to stay on screen.
        p = Util.adjustPopupLocationToFitScreen(popupWindow, this, p.x, p.y + overflowArrow.getHeight(), false, true);
        popupWindow.setLocation(p);

        popupWindow.setVisible(true);

        // The window is stored only after it is shown, and hideDropdownBox uses this field to find
        // and dispose it.
        dropdownBox = popupWindow;
    }
}
