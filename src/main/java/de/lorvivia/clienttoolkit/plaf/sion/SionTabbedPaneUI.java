/*
 * A Swing tabbed-pane look built on the basic tabbed-pane UI. It paints tab backgrounds and
 * borders either as antialiased rounded shapes that reach 4 pixels past the content-facing edge,
 * or as straight rectangles shrunk by the tab insets. Per-tab client properties on each tab's
 * component can change the border color or switch the border off. installUI runs the base setup
 * first, then copies the unscaled text-icon gap into a per-instance scale cache and registers one
 * shared listener. That listener rescales the gap when the scale factor changes and re-reads
 * prefixed UI properties when the pane's name changes. paint() picks the selected-tab colour
 * before the base class paints.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.ScalableIcon;
import de.lorvivia.clienttoolkit.paintsource.PaintSource;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class SionTabbedPaneUI extends BasicTabbedPaneUI {

    /**
     * Keys for client properties read from the tabbed pane itself (rollover, top-edge-only, fill
     * title, label shift) or from each tab's content component (border colour, border enable).
     */
    public static final String DISABLE_ROLLOVER_EFFECT_PROPERTY = "disableRolloverEffect";
    public static final String TAB_BORDER_COLOR_PROPERTY = "tabBorderColor";
    public static final String TAB_BORDER_ENABLE_PROPERTY = "tabBorderEnabled";
    public static final String TAB_BORDER_TOP_EDGE_ONLY_PROPERTY = "tabBorderTopEdgeOnly";
    public static final String HORIZONTALLY_FILL_TITLE = "horizontallyFillTabTitle";
    public static final String LABEL_SHIFT_Y = "labelShiftY";

    public static final String CONTENT_TOP_EDGE_COLOR_KEY = "contentTopEdgeColor";

    /**
     * One-pixel content border insets returned for every tab placement by getContentBorderInsets;
     * this single static instance is shared by all panes.
     */
    private static final Insets INSETS = new Insets(1, 1, 1, 1);
    /**
     * Arc width and height, in pixels, used by both fillRoundRect and drawRoundRect so rounded
     * backgrounds and borders line up.
     */
    private static final int XARC = 12;
    private static final int YARC = 12;

    /**
     * Holds the unscaled textIconGap captured at install, so each scale change computes the gap
     * from this base value and repeated changes do not compound.
     */
    private static class TabbedPaneScaleCache extends ScalableUISupport.ScaleCache {
        public int textIconGap;
    }

    /**
     * A single static listener shared by every pane using this UI. It finds the UI through the
     * event source's getUI(), so the source must be a JTabbedPane currently using
     * SionTabbedPaneUI. On a "name" change it looks up each prefixed property, and only a non-null
     * value replaces the current field.
     */
    private static final PropertyChangeListener propertyChangeHandler = new ScalableUISupport.PropertyChangeHandler() {
        public void propertyChange(PropertyChangeEvent e) {
            super.propertyChange(e);

            if ("name".equals(e.getPropertyName())) {
                JTabbedPane tp = (JTabbedPane) e.getSource();
                SionTabbedPaneUI ui = ((SionTabbedPaneUI) tp.getUI());

                // When this client property is unset, pp is null and Java string concatenation
                // produces keys that begin with the text "null".
                String pp = (String) tp.getClientProperty("uiPropertyPrefix");

                PaintSource ps = SionUtilities.getUIProperty(tp, PaintSource.class, pp+"selectedBackgroundPaintSource");
                if (ps != null) {
                    ui.selectedBackgroundPaintSource = ps;
                    tp.repaint();
                }

                ps = SionUtilities.getUIProperty(tp, PaintSource.class, pp+"unselectedBackgroundPaintSource");
                if (ps != null) {
                    ui.unselectedBackgroundPaintSource = ps;
                    tp.repaint();
                }

                Insets tabInsets = SionUtilities.getUIProperty(tp, Insets.class, pp+"tabInsets");
                if (tabInsets != null) {
                    ui.tabInsets = tabInsets;
                    tp.repaint();
                }

                Insets tabAreaInsets = SionUtilities.getUIProperty(tp, Insets.class, pp+"tabAreaInsets");
                if (tabAreaInsets != null) {
                    ui.tabAreaInsets = tabAreaInsets;
                    tp.repaint();
                }

                Boolean unselectedTabsBorderEnabledValue = SionUtilities.getUIProperty(tp, Boolean.class, pp+"unselectedTabsBorderEnabled");
                if (unselectedTabsBorderEnabledValue != null) {
                    ui.unselectedTabsBorderEnabled = unselectedTabsBorderEnabledValue;
                    tp.repaint();
                }

                Boolean unselectedTabsOpaqueValue = SionUtilities.getUIProperty(tp, Boolean.class, pp+"unselectedTabsOpaque");
                if (unselectedTabsOpaqueValue != null) {
                    ui.unselectedTabsOpaque = unselectedTabsOpaqueValue;
                    tp.repaint();
                }

                // The value also becomes defaultSelectColor because paint() resets selectColor to
                // defaultSelectColor whenever the selected tab has no background of its own;
                // setting only selectColor would be undone on the next paint.
                Color selectedColorValue = SionUtilities.getUIProperty(tp, Color.class, pp+"selected");
                if (selectedColorValue != null) {
                    ui.selectColor = selectedColorValue;
                    ui.defaultSelectColor = selectedColorValue;
                    tp.repaint();
                }

                Color shadowColorValue = SionUtilities.getUIProperty(tp, Color.class, pp+"shadow");
                if (shadowColorValue != null) {
                    ui.shadow = shadowColorValue;
                    tp.repaint();
                }

                Color contentTopEdgeColorValue = SionUtilities.getUIProperty(tp, Color.class, pp+"contentTopEdgeColor");
                if (contentTopEdgeColorValue != null) {
                    ui.contentTopEdgeColor = contentTopEdgeColorValue;
                    tp.repaint();
                }
            }
        }

        // Recomputes the gap from the cached base value, e.g. a base gap of 3 at scale factor 1.5
        // gives Math.round(4.5) = 5, and a base of 4 gives 6.
        public void scaleFactorChanged(JComponent c, ScalableUISupport.ScaleCache scaleCache) {
            ((SionTabbedPaneUI) ((JTabbedPane) c).getUI()).textIconGap = (int) Math.round((((TabbedPaneScaleCache) scaleCache).textIconGap) * scaleCache.scaleFactor);
        }
    };

    /**
     * Fallback colour for the selected tab when it has no background of its own; paint() fills it
     * lazily from selectColor on the first paint that has a selection.
     */
    private Color defaultSelectColor;
    /**
     * Look-and-feel colour that replaces any UIResource background of an unselected tab; null
     * leaves the tab's own background in use.
     */
    private Color defaultUnselectedBackground;
    private Color selectColor;
    private Color contentTopEdgeColor;
    /**
     * Chooses the rounded or straight painting path for backgrounds and borders, and also makes
     * applyTabInsets return bounds unchanged.
     */
    private boolean roundedTabBorders;
    private boolean focusIndicatorEnabled;
    private boolean unselectedTabsBorderEnabled;
    private boolean unselectedTabsOpaque;
    private PaintSource selectedBackgroundPaintSource;
    private PaintSource unselectedBackgroundPaintSource;

    public static ComponentUI createUI(JComponent x) {
        return new SionTabbedPaneUI();
    }

    /**
     * Per-instance cache; installUI fills textIconGap and ScalableUISupport keeps scaleFactor,
     * which getIconForTab also reads.
     */
    private final TabbedPaneScaleCache scaleCache = new TabbedPaneScaleCache();

    /**
     * @see javax.swing.plaf.basic.BasicTabbedPaneUI#installUI(javax.swing.JComponent)
     */
    public void installUI(JComponent c) {
        // super.installUI runs installDefaults, which sets textIconGap, so the copy into the cache
        // on the next lines sees the look-and-feel value before scaling support is registered.
        super.installUI(c);
        SionUtilities.installStandardDefaults(c, "TabbedPane.");
        scaleCache.textIconGap = textIconGap;
        ScalableUISupport.installScalableUI(c, scaleCache, propertyChangeHandler);
    }

    /**
     * @see javax.swing.plaf.basic.BasicTabbedPaneUI#uninstallUI(javax.swing.JComponent)
     */
    public void uninstallUI(JComponent c) {
        // Undoes installUI in reverse order: the listener and scaling support first, the base UI
        // last.
        ScalableUISupport.uninstallScalableUI(c, propertyChangeHandler);
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    protected void installDefaults() {
        super.installDefaults();
        defaultUnselectedBackground = UIManager.getColor("TabbedPane.unselectedBackground");
        selectColor = UIManager.getColor("TabbedPane.selected");
        roundedTabBorders = (UIManager.getBoolean("TabbedPane.roundedTabBorders"));
        selectedBackgroundPaintSource = SionUtilities.getPaintSource("TabbedPane.selectedBackgroundPaintSource");
        unselectedBackgroundPaintSource = SionUtilities.getPaintSource("TabbedPane.unselectedBackgroundPaintSource");
        // Comparing against Boolean.FALSE makes a missing key (null) count as enabled; only an
        // explicit false turns the feature off. The next two flags follow the same rule.
        focusIndicatorEnabled = UIManager.get("TabbedPane.focusIndicatorEnabled") != Boolean.FALSE;
        unselectedTabsBorderEnabled = UIManager.get("TabbedPane.unselectedTabsBorderEnabled") != Boolean.FALSE;
        unselectedTabsOpaque = UIManager.get("TabbedPane.unselectedTabsOpaque") != Boolean.FALSE;
        contentTopEdgeColor = UIManager.getColor("TabbedPane.contentTopEdgeColor");
    }

    protected void uninstallDefaults() {
        super.uninstallDefaults();
    }

    /**
     * Chooses selectColor for this paint pass before the base class paints. If the selected tab's
     * background is a different object from the pane's background, that tab colour is used;
     * otherwise the default is restored. With no selection (index -1), selectColor is left as it
     * was.
     */
    public void paint(Graphics g, JComponent c) {
        JTabbedPane tp = (JTabbedPane) c;
        if (tp.getSelectedIndex() != -1) {
            if (defaultSelectColor == null) {
                defaultSelectColor = selectColor;
            }
            Color sBack = tp.getBackgroundAt(tp.getSelectedIndex());
            if (sBack != tp.getBackground()) {
                selectColor = sBack;
            } else {
                selectColor = defaultSelectColor;
            }
        }
        super.paint(g, c);
    }

    /**
     * Colours that come from the look and feel (UIResource) give way to
     * TabbedPane.unselectedBackground when that key is set, while colours set by the application
     * are kept as they are.
     */
    private Color getUnselectedBackgroundAt(int index) {
        Color color = tabPane.getBackgroundAt(index);
        if (color instanceof UIResource && defaultUnselectedBackground != null) {
            return defaultUnselectedBackground;
        }

        return color;
    }

    /**
     * Wraps the base icon in a ScalableIcon carrying the current scale factor; a new wrapper is
     * made on every call.
     */
    protected Icon getIconForTab(int tabIndex) {
        Icon icon = super.getIconForTab(tabIndex);
        return new ScalableIcon(icon, scaleCache.scaleFactor);
    }

    //this is used in paintTabBackground() when roundedTabBorders is false
    protected void paintTabBackgroundStraight(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        // The rectangle is shrunk by the tab insets on all sides but the one facing the content.
        // Only one of the two paint-source branches can run, since isSelected picks one, so
        // oldPaint holds the paint from before the fill.
        Rectangle tabRect = applyTabInsets(tabPlacement, tabIndex, new Rectangle(x, y, w, h));
        Graphics2D g2 = null;
        Paint oldPaint = null;

        if (isSelected && selectedBackgroundPaintSource != null) {
            g2 = (Graphics2D) g;
            oldPaint = g2.getPaint();
            g2.setPaint(selectedBackgroundPaintSource.createPaint(tabRect, null));
        }

        if (!isSelected && unselectedBackgroundPaintSource != null) {
            g2 = (Graphics2D) g;
            oldPaint = g2.getPaint();
            g2.setPaint(unselectedBackgroundPaintSource.createPaint(tabRect, null));
        }

        // Without a paint source this fills with the colour paintTabBackground set just before.
        g.fillRect(tabRect.x, tabRect.y, tabRect.width, tabRect.height);

        if (g2 != null) {
            g2.setPaint(oldPaint);
        }

    }

    /**
     * Returns early for a tab whose border is switched off, and also for unselected tabs when
     * unselectedTabsOpaque is false. The fill colour is set before that second check.
     */
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        //don't paint if tab border is disabled
        if (getEdgeColor(tabIndex) == null) {
            return;
        }

        if (isSelected) {
            g.setColor(selectColor);
        } else {
            g.setColor(getUnselectedBackgroundAt(tabIndex));
        }

        if (!isSelected && !unselectedTabsOpaque) {
            return;
        }

        if (!roundedTabBorders) {
            paintTabBackgroundStraight(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
            return;
        }

        // Cases fall through on purpose: BOTTOM shifts y by -4 and then also grows h like TOP,
        // RIGHT shifts x by -4 and then also grows w like LEFT, so the rounded shape extends 4
        // pixels past the edge facing the content and its corners there are hidden.
        switch (tabPlacement) {
            case BOTTOM:
                y -= 4;
            case TOP:
                h += 4;
                break;
            case RIGHT:
                x -= 4;
            case LEFT:
                w += 4;
                break;
            default:
                break;
        }

        // The antialiasing hint is saved and restored around the rounded fills so later painting
        // with the same Graphics is not affected.
        Graphics2D g2 = (Graphics2D) g;
        Object oldAntialising = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.fillRoundRect(x, y, w, h, XARC, YARC);

        // A hovered unselected tab gets selectColor laid over its background at 60% opacity, e.g.
        // a blue selection colour over a white tab yields a light blue rounded shape. Setting the
        // client property to true turns this off.
        Boolean disableHoverEffect = (Boolean)tabPane.getClientProperty(DISABLE_ROLLOVER_EFFECT_PROPERTY);

        if ((disableHoverEffect == null || !disableHoverEffect) && !isSelected && getRolloverTab() == tabIndex) {
            Composite oldCS = g2.getComposite();
            g.setColor(selectColor);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
            g.fillRoundRect(x, y, w, h, XARC, YARC);

            g2.setComposite(oldCS);
        }

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialising);
    }

    /**
     * Returns null only when the tab's component has the border-enable property set to Boolean
     * false. Callers treat null as "no border" and skip background, border and content edge, and
     * make the tab 2 pixels shorter. Index -1, a component that is not a JComponent, or no Color
     * property all fall back to shadow.
     */
    private Color getEdgeColor(int tabIndex) {
        if (tabIndex == -1) {
            return shadow;
        }

        Component c = tabPane.getComponentAt(tabIndex);
        if (!(c instanceof JComponent)) {
            return shadow;
        }

        Object enableTabBorder = ((JComponent)c).getClientProperty(TAB_BORDER_ENABLE_PROPERTY);
        if (enableTabBorder instanceof Boolean && ! (Boolean)enableTabBorder) {
            return null;
        }

        Object borderColorO = ((JComponent)c).getClientProperty(TAB_BORDER_COLOR_PROPERTY);

        if (!(borderColorO instanceof Color)) {
            return shadow;
        }

        return (Color)borderColorO;
    }

    protected void paintContentBorderTopEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
        // With the top-edge-only property set, an edge is drawn only when it is the one the tabs
        // sit on. The same test guards the bottom, left and right edges.
        if (tabPane.getClientProperty(TAB_BORDER_TOP_EDGE_ONLY_PROPERTY) == Boolean.TRUE && tabPlacement != TOP) {
            return;
        }

        // A configured content top edge colour wins over everything below: a plain unbroken line
        // with no gap under the selected tab.
        if (contentTopEdgeColor != null) {
            g.setColor(contentTopEdgeColor);
            g.drawLine(x, y, x + w - 1, y);

            return;
        }

        Color edgeColor = getEdgeColor(selectedIndex);
        if (edgeColor == null) {
            return;
        }

        g.setColor(edgeColor);
        // calcRect is the base class's shared scratch rectangle; getTabBounds fills it and
        // applyTabInsets changes it in place.
        Rectangle selRect = (selectedIndex < 0) ? null :
                getTabBounds(selectedIndex, calcRect);
        if (selRect != null) {
            applyTabInsets(tabPlacement, selectedIndex, selRect);
        }

        // Draw unbroken line if tabs are not on TOP, OR
        // selected tab is not in run adjacent to content, OR
        // selected tab is not visible (SCROLL_TAB_LAYOUT)
        //
        if (tabPlacement != TOP ||
                selRect == null ||
                (selRect.y + selRect.height + 1 < y) ||
                (selRect.x < x || selRect.x > x + w)) {
            g.drawLine(x, y, x + w - 1, y);
        } else {
            // Break line to show visual connection to selected tab
            g.drawLine(x, y, selRect.x, y);
            // E.g. content from x=0 with w=200 and a selected tab at x=10, width 50: edge colour
            // covers 0..10 and 60..199. The selectColor line drawn next covers 11..59, so the tab
            // looks open into the content.
            if (selRect.x + selRect.width < x + w - 1) {
                g.drawLine(selRect.x + selRect.width, y,
                        x + w - 1, y);
            }
            g.setColor(selectColor);
            g.drawLine(selRect.x + 1, y, selRect.x + selRect.width - 1, y);
        }
    }

    /**
     * Mirror of the top edge for tabs placed at BOTTOM. The line runs along y + h - 1 and gets the
     * same gap filled with selectColor under the selected tab.
     */
    protected void paintContentBorderBottomEdge(Graphics g, int tabPlacement,
                                                int selectedIndex, int x, int y, int w, int h) {
        if (tabPane.getClientProperty(TAB_BORDER_TOP_EDGE_ONLY_PROPERTY) == Boolean.TRUE && tabPlacement != BOTTOM) {
            return;
        }

        Color edgeColor = getEdgeColor(selectedIndex);
        if (edgeColor == null) {
            return;
        }

        g.setColor(edgeColor);
        Rectangle selRect = (selectedIndex < 0) ? null :
                getTabBounds(selectedIndex, calcRect);
        if (selRect != null) {
            applyTabInsets(tabPlacement, selectedIndex, selRect);
        }

        if (tabPlacement != BOTTOM || selRect == null ||
                (selRect.y - 1 > h) ||
                (selRect.x < x || selRect.x > x + w)) {
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        } else {
            // Break line to show visual connection to selected tab
            g.drawLine(x, y + h - 1, selRect.x, y + h - 1);
            if (selRect.x + selRect.width < x + w - 1) {
                g.drawLine(selRect.x + selRect.width, y + h - 1,
                        x + w - 1, y + h - 1);
            }
            g.setColor(selectColor);
            g.drawLine(selRect.x + 1, y + h - 1, selRect.x + selRect.width - 1, y + h - 1);
        }
    }

    /**
     * Vertical counterpart for tabs placed at LEFT. The line at x is broken between selRect.y and
     * its bottom, and the span in between is drawn in selectColor.
     */
    protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement,
                                              int selectedIndex,
                                              int x, int y, int w, int h) {
        if (tabPane.getClientProperty(TAB_BORDER_TOP_EDGE_ONLY_PROPERTY) == Boolean.TRUE && tabPlacement != LEFT) {
            return;
        }

        Color edgeColor = getEdgeColor(selectedIndex);
        if (edgeColor == null) {
            return;
        }

        g.setColor(edgeColor);
        Rectangle selRect = (selectedIndex < 0) ? null :
                getTabBounds(selectedIndex, calcRect);
        if (selRect != null) {
            applyTabInsets(tabPlacement, selectedIndex, selRect);
        }

        if (tabPlacement != LEFT || selRect == null ||
                (selRect.x + selRect.width + 1 < x) ||
                (selRect.y < y || selRect.y > y + h)) {
            g.drawLine(x, y, x, y + h - 1);
        } else {
            g.drawLine(x, y, x, selRect.y);
            if (selRect.y + selRect.height < y + h - 1) {
                g.drawLine(x, selRect.y + selRect.height,
                        x, y + h - 1);
            }
            g.setColor(selectColor);
            g.drawLine(x, selRect.y + 1, x, selRect.y + selRect.height - 1);
        }
    }

    /**
     * Always draws one unbroken line in the edge colour, with no gap under the selected tab, even
     * when tabs are placed at RIGHT.
     */
    protected void paintContentBorderRightEdge(Graphics g, int tabPlacement,
                                               int selectedIndex,
                                               int x, int y, int w, int h) {
        if (tabPane.getClientProperty(TAB_BORDER_TOP_EDGE_ONLY_PROPERTY) == Boolean.TRUE && tabPlacement != RIGHT) {
            return;
        }

        Color edgeColor = getEdgeColor(selectedIndex);
        if (edgeColor == null) {
            return;
        }

        g.setColor(edgeColor);
        g.drawLine(x + w - 1, y, x + w - 1, y + h);
    }

    //with rounded borders the tab insets are not applied
    private Rectangle applyTabInsets(int tabPlacement, int tabIndex, Rectangle rect) {

        // A null rectangle is replaced by fresh tab bounds. Otherwise the rectangle passed in is
        // changed in place and returned.
        if (rect == null) {
            rect = getTabBounds(tabIndex, new Rectangle());
        }

        if (roundedTabBorders) {
            return rect;
        }

        Insets insets = getTabInsets(tabPlacement, tabIndex);

        // Each placement shrinks three sides and leaves the side facing the content alone. E.g.
        // TOP with bounds (10,0,80,30) and insets top 2, left 4, bottom 3, right 4 gives
        // (14,2,72,28).
        switch (tabPlacement) {
            case TOP:
                rect.x += insets.left;
                rect.y += insets.top;
                rect.width -= (insets.left + insets.right);
                rect.height -= insets.top;
                break;
            case LEFT:
                rect.x += insets.left;
                rect.y += insets.top;
                rect.width -= insets.left;
                rect.height -= insets.top + insets.bottom;
                break;
            case RIGHT:
                rect.y += insets.top;
                rect.width -= insets.right;
                rect.height -= insets.top + insets.bottom;
                break;
            case BOTTOM:
                rect.x += insets.left;
                rect.width -= insets.left + insets.right;
                rect.height -= insets.bottom;
                break;
        }

        return rect;
    }

    //this is used in paintTabBorder() when roundedTabBorders is false
    protected void paintTabBorderStraight(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        // Graphics.drawRect covers width+1 by height+1 pixels, so the outline ends one pixel past
        // the inset rectangle on the right and bottom.
        Rectangle tabRect = applyTabInsets(tabPlacement, tabIndex, new Rectangle(x, y, w, h));

        g.drawRect(tabRect.x, tabRect.y, tabRect.width, tabRect.height);
    }

    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        // Unselected tabs lose their border when unselectedTabsBorderEnabled is false; a null edge
        // colour then removes the border from any tab.
        if (!isSelected && ! unselectedTabsBorderEnabled) {
            return;
        }

        Color edgeColor = getEdgeColor(tabIndex);
        if (edgeColor == null) {
            return;
        }

        g.setColor(edgeColor);

        if (!roundedTabBorders) {
            paintTabBorderStraight(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
            return;
        }

        // Same fall-through extension as in paintTabBackground, so the outline's content-facing
        // side and its corners lie 4 pixels beyond the tab bounds.
        switch (tabPlacement) {
            case BOTTOM:
                y -= 4;
            case TOP:
                h += 4;
                break;
            case RIGHT:
                x -= 4;
            case LEFT:
                w += 4;
                break;
            default:
                break;
        }

        Graphics2D g2 = (Graphics2D) g;
        Object oldAntialising = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.drawRoundRect(x, y, w, h, XARC, YARC);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialising);
    }

    @Override
    protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
        // With TabbedPane.focusIndicatorEnabled set to false, no focus indicator is drawn at all.
        if(focusIndicatorEnabled) {
            super.paintFocusIndicator(g, tabPlacement, rects, tabIndex, iconRect, textRect, isSelected);
        }
    }

    protected Insets getContentBorderInsets(int tabPlacement) {
        return INSETS;
    }

    /**
     * Scroll tab layout keeps the base manager. Wrap layout gets a subclass with its own size
     * calculation and optional repositioning of custom tab components.
     */
    protected LayoutManager createLayoutManager() {
        if (tabPane.getTabLayoutPolicy() == JTabbedPane.SCROLL_TAB_LAYOUT) {
            return super.createLayoutManager();
        } else { /* tabLayoutPolicy == JTabbedPane.WRAP_TAB_LAYOUT */
            return new TabbedPaneLayout() {
                // Size is the largest child's minimum or preferred size, plus the tab area along
                // the placement axis, plus pane and content insets. E.g. LEFT with a largest child
                // of 200x150 and a pane 100 high: height stays 150. The tab area width is computed
                // for 150 minus the top and bottom tab area insets and then added to the width.
                protected Dimension calculateSize(boolean minimum) {
                    int tabPlacement = tabPane.getTabPlacement();
                    Insets insets = tabPane.getInsets();
                    Insets contentInsets = getContentBorderInsets(tabPlacement);
                    Insets tabAreaInsets = getTabAreaInsets(tabPlacement);
                    Dimension zeroSize = new Dimension(0, 0);
                    int height = 0;
                    int width = 0;
                    int cWidth = 0;
                    int cHeight = 0;

                    // Determine minimum size required to display largest
                    // child in each dimension
                    //
                    for (int i = 0; i < tabPane.getTabCount(); i++) {
                        Component component = tabPane.getComponentAt(i);
                        // Null components and null sizes are skipped, so an empty pane sizes to
                        // its insets plus the tab extent.
                        if (component != null) {
                            Dimension size = zeroSize;
                            size = minimum
                                    ? component.getMinimumSize()
                                    : component.getPreferredSize();

                            if (size != null) {
                                cHeight = Math.max(size.height, cHeight);
                                cWidth = Math.max(size.width, cWidth);
                            }
                        }
                    }
                    width += cWidth;
                    height += cHeight;

                    int tabExtent = 0;

                    // Calculate how much space the tabs will need, based on the
                    // minimum size required to display largest child + content border
                    //
                    switch (tabPlacement) {
                        case LEFT:
                        case RIGHT:
                            height = Math.max(height, calculateMaxTabHeight(tabPlacement));
                            tabExtent = preferredTabAreaWidth(tabPlacement,
                                    Math.max(height,
                                            tabPane.getSize().height) - tabAreaInsets.top - tabAreaInsets.bottom);
                            width += tabExtent;
                            break;
                        case TOP:
                        case BOTTOM:
                        default:
                            width = Math.max(width, calculateMaxTabWidth(tabPlacement));
                            tabExtent = preferredTabAreaHeight(tabPlacement,
                                    Math.max(width,
                                            tabPane.getSize().width) - tabAreaInsets.left - tabAreaInsets.right);
                            height += tabExtent;
                            break;
                    }

                    return new Dimension(width + insets.left + insets.right + contentInsets.left + contentInsets.right,
                            height + insets.bottom + insets.top + contentInsets.top + contentInsets.bottom);
                }

                // After the base layout, and only if the fill-title property is true, each custom
                // tab component is stretched across its tab minus the insets. The base rects array
                // is cloned per tab so the tab bounds themselves stay unchanged.
                public void layoutContainer(Container parent) {
                    super.layoutContainer(parent);

                    Boolean horizontallyFillTabTitle = (Boolean) tabPane.getClientProperty(HORIZONTALLY_FILL_TITLE);
                    if (horizontallyFillTabTitle != null && horizontallyFillTabTitle) {
                        int yShift = 0;
                        Integer labelShiftY = (Integer) tabPane.getClientProperty(LABEL_SHIFT_Y);
                        if (labelShiftY != null) {
                            yShift = labelShiftY;
                        }

                        JTabbedPane tp = (JTabbedPane) parent;
                        int tabPlacement = tabPane.getTabPlacement();

                        for (int i = 0; i < rects.length; i++) {
                            boolean isSelected = (i == tabPane.getSelectedIndex());
                            Rectangle r = (Rectangle) rects[i].clone();
                            Component c = tp.getTabComponentAt(i);
                            if (c != null) {
                                Dimension prefSize = c.getPreferredSize();

                                // The vertical offset is tabInsets.top plus the label shift,
                                // capped so the component stays inside the tab. E.g. tab height
                                // 30, preferred height 20, top inset 2 and shift 12 give min(14,
                                // 10) = 10.
                                if (prefSize.height < r.height) {
                                    int offset = tabInsets.top + yShift;
                                    offset = Math.min(offset, r.height - prefSize.height);

                                    r.y += offset;
                                }

                                // The height is set to the preferred height even when that is
                                // taller than the tab.
                                r.height = prefSize.height;

                                // E.g. tab rect x=0, width=100 with left and right insets of 4
                                // gives x=5 and width=91; getTabLabelShiftX adds nothing here.
                                r.x += tabInsets.left + 1 + getTabLabelShiftX(tabPlacement, i, isSelected);
                                r.width -= tabInsets.left + tabInsets.right + 1;

                                c.setBounds (r);
                            }
                        }
                    }
                }
            };
        }
    }

    protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
        int res = super.calculateTabHeight(tabPlacement, tabIndex, fontHeight);
        // Tabs whose border is switched off are 2 pixels shorter than the base height.
        if (getEdgeColor(tabIndex) == null) {
            res-=2;
        }
        return res;
    }

    /**
     * Always 0, so selected tabs get no horizontal label shift.
     */
    protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected) {
        return 0;
    }

    protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected) {
        int additionalShift = 0;

        // An Integer stored under the client key "LabelShiftY" is added to the base vertical
        // shift; absent means no extra shift.
        Integer propertyLabelShiftY = (Integer) tabPane.getClientProperty("LabelShiftY");

        if (propertyLabelShiftY != null) {
            additionalShift = propertyLabelShiftY;
        }

        return super.getTabLabelShiftY(tabPlacement, tabIndex, isSelected) + additionalShift;
    }

    @Override
    protected void setRolloverTab(int index) {
        // Only the old and new tab areas are repainted, and only when the index really changes, so
        // the rollover overlay from paintTabBackground appears and disappears. The scratch
        // rectangle is reused, since each repaint call receives it right after it is filled.
        int oldIndex = getRolloverTab();

        Rectangle r = new Rectangle();

        if (oldIndex != -1 && oldIndex != index) {
            tabPane.repaint(getTabBounds(oldIndex, r));
        }

        super.setRolloverTab(index);

        if (index != -1 && oldIndex != index) {
            tabPane.repaint(getTabBounds(index, r));
        }

    }

    /**
     * Instead of the base update, all painting of this component goes through
     * SionUtilities.paintUI with this UI.
     */
    public void update(Graphics g, JComponent c) {
        SionUtilities.paintUI(g, c, this);
    }
}
