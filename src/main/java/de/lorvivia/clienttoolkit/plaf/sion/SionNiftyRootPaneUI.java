package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.outline.Outline;
import de.lorvivia.niftywindow.NiftyRootPane;
import de.lorvivia.niftywindow.NiftyWindow;
import de.lorvivia.niftywindow.plaf.basic.BasicNiftyTitlePane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRootPaneUI;

/**
 * Root pane UI of the Sion look and feel for {@link NiftyRootPane}s. A decorated root pane (any
 * window decoration style but NONE) gets a title pane above its content, which shows the window
 * controls, the title and title components and the menu bar.
 * <p>
 * An {@link Outline} put into the root pane's "outline" client property is painted as the root
 * pane's border and gives the window its shape; with the client property "titleOutlineEnabled"
 * set to TRUE the title pane is clipped to it as well. The title pane switches the outline off
 * while the window is maximized, locked or fixed, and back on afterwards.
 * <p>
 * Changes of the root pane's "JComponent.scaleFactor" are passed on to every component in the
 * content pane.
 */
public class SionNiftyRootPaneUI extends BasicRootPaneUI {

    /**
     * Border keys indexed by window decoration style.
     */
    private static final String[] BORDER_KEYS = new String[] {
        null, "RootPane.frameBorder", "RootPane.plainDialogBorder", "RootPane.informationDialogBorder",
        "RootPane.errorDialogBorder", "RootPane.colorChooserDialogBorder", "RootPane.fileChooserDialogBorder",
        "RootPane.questionDialogBorder", "RootPane.warningDialogBorder"
    };

    private static final String TITLE_OUTLINE_ENABLED_PROPERTY = "titleOutlineEnabled";
    private static final String OVERRIDDEN_TITLE_ICON_PROPERTY = "overriddenTitleIcon";

    public static ComponentUI createUI(JComponent c) {
        // Each root pane gets its own instance, because the UI holds per-pane state.
        return new SionNiftyRootPaneUI();
    }

    private NiftyRootPane root;
    private JComponent titlePane;
    private LayoutManager savedLayout;
    /**
     * The border painting the current outline, or null without an outline; while the outline is
     * disabled it is kept here but not installed.
     */
    private OutlineBorder outlineBorder;
    private boolean outlineDisabled;

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // Only NiftyRootPanes are supported. The title pane is created before the outline, because
        // updateOutline reads titlePane.
        root = (NiftyRootPane) c;
        installClientDecorations();
        installOutline();
    }

    @Override
    public void uninstallUI(JComponent c) {
        // The border is removed only if it is the outline's own, so a border set by the
        // application stays.
        if (hasOutline()) {
            root.setBorder(null);
        }
        if (outlineBorder != null) {
            // Shapes are cleared while the title pane is still installed, so it loses its clip as
            // well.
            applyShapes(null, null);
        }
        outlineBorder = null;
        uninstallClientDecorations();
        super.uninstallUI(c);
        // This is cleared last, since the steps above still use root.
        root = null;
    }

    /**
     * Creates the title pane of a decorated root pane whose parent is a NiftyWindow.
     */
    protected JComponent createTitlePane(NiftyRootPane root) {
        return new SionNiftyTitlePane(root, this);
    }

    /**
     * The title pane needs the window, so a root pane not yet inside a NiftyWindow stays
     * undecorated until its decoration style is set again.
     */
    private void installClientDecorations() {
        if (root.getWindowDecorationStyle() == JRootPane.NONE || !(root.getParent() instanceof NiftyWindow)) {
            return;
        }
        JComponent newTitlePane = createTitlePane(root);
        Icon overriddenIcon = (Icon) root.getClientProperty(OVERRIDDEN_TITLE_ICON_PROPERTY);
        if (overriddenIcon != null && newTitlePane instanceof BasicNiftyTitlePane) {
            ((BasicNiftyTitlePane) newTitlePane).setOverriddenIcon(overriddenIcon);
        }
        titlePane = newTitlePane;
        // The title pane goes on the same layer as the content pane, inside the layered pane.
        root.getLayeredPane().add(titlePane, JLayeredPane.FRAME_CONTENT_LAYER);
        // The previous layout is restored on uninstall.
        savedLayout = root.getLayout();
        root.setLayout(new TitlePaneRootLayout());
    }

    private void uninstallClientDecorations() {
        if (titlePane == null) {
            return;
        }
        root.getLayeredPane().remove(titlePane);
        titlePane = null;
        // Only a look and feel border is removed; one set by the application is kept.
        LookAndFeel.uninstallBorder(root);
        root.setLayout(savedLayout);
        savedLayout = null;
    }

    /**
     * Installs the look and feel border of the root pane's decoration style. Only undecorated
     * top-level windows get one: the system draws the frame of the others, and internal frames
     * have their own border.
     */
    public void installBorder(JRootPane root) {
        Container parent = root.getParent();
        int style = root.getWindowDecorationStyle();
        if (style != JRootPane.NONE && parent instanceof Window && parent instanceof NiftyWindow
                        && ((NiftyWindow) parent).isUndecorated()) {
            // Decoration styles 1 to 8 map to the entries of BORDER_KEYS in order; NONE is
            // excluded above.
            LookAndFeel.installBorder(root, BORDER_KEYS[style]);
        }
    }

    /**
     * Takes the outline from the "outline" client property; any other value there, FALSE for
     * example, means no outline. The outline replaces a missing or look and feel border, never one
     * set by the application.
     */
    private void installOutline() {
        // This is recorded before the reset so a removed outline can still clear the window shape.
        boolean hadOutline = outlineBorder != null;
        if (hasOutline()) {
            // The old outline border is taken off first, so the check below sees it as a missing
            // border.
            root.setBorder(null);
        }
        outlineBorder = null;
        outlineDisabled = false;
        Object outline = root.getClientProperty(NiftyRootPane.OUTLINE_PROPERTY);
        if (outline instanceof Outline) {
            outlineBorder = new OutlineBorder((Outline) outline);
            Border border = root.getBorder();
            if (border == null || border instanceof javax.swing.plaf.UIResource) {
                root.setBorder(outlineBorder);
            } else {
                // An application border wins: the outline exists but stays disabled, and
                // enableOutline will not install it while that border remains.
                outlineDisabled = true;
            }
            // Called even when the outline is disabled, so that shapes become null.
            updateOutline();
        } else if (hadOutline) {
            applyShapes(null, null);
        }
    }

    /**
     * Whether the outline is installed and painted.
     */
    public boolean hasOutline() {
        return outlineBorder != null && root.getBorder() == outlineBorder;
    }

    /**
     * Whether there is an outline that is switched off at the moment.
     */
    public boolean isOutlineDisabled() {
        return outlineBorder != null && outlineDisabled;
    }

    public void disableOutline() {
        if (hasOutline()) {
            root.setBorder(null);
            // The flag is set before updateOutline, which then clears the shapes.
            outlineDisabled = true;
            updateOutline();
        }
    }

    public void enableOutline() {
        // Only a missing or look and feel border may be replaced by the outline.
        if (isOutlineDisabled() && (root.getBorder() == null || root.getBorder() instanceof javax.swing.plaf.UIResource)) {
            root.setBorder(outlineBorder);
            outlineDisabled = false;
            updateOutline();
        }
    }

    /**
     * Fits the outline to the root pane's current size and applies its shape to the window and,
     * if enabled, to the title pane; without an installed outline both get no shape. Called after
     * every layout of the root pane.
     */
    public void updateOutline() {
        if (outlineBorder == null) {
            return;
        }
        Outline outline = outlineBorder.outline;
        // The outline covers the whole root pane, insets included.
        outline.setBounds(new Rectangle(0, 0, root.getWidth(), root.getHeight()));
        Shape windowShape = null;
        Shape titleShape = null;
        if (hasOutline()) {
            // The shape is in root pane coordinates; the window's own insets or border come first.
            Shape outerShape = outline.getWindowOuterShape();
            // The window shape is translated by the root pane's position in the window.
            windowShape = AffineTransform.getTranslateInstance(root.getX(), root.getY()).createTransformedShape(outerShape);
            if (titlePane != null && Boolean.TRUE.equals(root.getClientProperty(TITLE_OUTLINE_ENABLED_PROPERTY))) {
                Point titleLocation = SwingUtilities.convertPoint(titlePane, 0, 0, root);
                // The title shape is expressed in the title pane's own coordinates.
                titleShape = AffineTransform.getTranslateInstance(-titleLocation.x, -titleLocation.y).createTransformedShape(outerShape);
            }
        }
        applyShapes(windowShape, titleShape);
    }

    private void applyShapes(Shape windowShape, Shape titleShape) {
        NiftyWindow window = getWindow();
        if (window != null) {
            window.setWindowShape(windowShape);
        }
        // setShape repaints even when null is set again, so an unchanged null is skipped.
        if (titlePane instanceof BasicNiftyTitlePane && (titleShape != null || ((BasicNiftyTitlePane) titlePane).getShape() != null)) {
            ((BasicNiftyTitlePane) titlePane).setShape(titleShape);
        }
    }

    private NiftyWindow getWindow() {
        return root.getParent() instanceof NiftyWindow ? (NiftyWindow) root.getParent() : null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);
        String name = e.getPropertyName();
        if ("windowDecorationStyle".equals(name)) {
            // The title pane is rebuilt for the new style. installClientDecorations skips it for
            // NONE or outside a NiftyWindow.
            uninstallClientDecorations();
            installClientDecorations();
            root.revalidate();
            root.repaint();
        } else if (NiftyRootPane.OUTLINE_PROPERTY.equals(name)) {
            installOutline();
            root.repaint();
        } else if (TITLE_OUTLINE_ENABLED_PROPERTY.equals(name)) {
            updateOutline();
        } else if (OVERRIDDEN_TITLE_ICON_PROPERTY.equals(name)) {
            if (titlePane instanceof BasicNiftyTitlePane) {
                ((BasicNiftyTitlePane) titlePane).setOverriddenIcon((Icon) e.getNewValue());
            }
        } else if (NiftyRootPane.TITLE_PANE_FIXED_WIDTH_PROPERTY.equals(name)) {
            root.revalidate();
        } else if (ScalableUISupport.SCALE_FACTOR_PROPERTY.equals(name) && root.getContentPane() != null) {
            fireScaleFactorChange(root.getContentPane(),
                            ScalableUISupport.getScaleFactorValue(e.getOldValue()),
                            ScalableUISupport.getScaleFactorValue(e.getNewValue()));
        }
    }

    /**
     * Tells every component below the container about the new scale factor; the scalable UIs and
     * components listen for it on themselves. Equal values fire nothing.
     */
    private static void fireScaleFactorChange(Container container, double oldValue, double newValue) {
        for (Component child : container.getComponents()) {
            // Descendants are visited depth-first, each notified before its children.
            child.firePropertyChange(ScalableUISupport.SCALE_FACTOR_PROPERTY, oldValue, newValue);
            if (child instanceof Container) {
                fireScaleFactorChange((Container) child, oldValue, newValue);
            }
        }
    }

    /**
     * Paints the outline as the root pane's border; one pixel is kept free for it on each side.
     */
    private static class OutlineBorder implements Border {
        private final Outline outline;

        OutlineBorder(Outline outline) {
            this.outline = outline;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // A copy is used so the translation does not affect the caller's graphics.
            Graphics2D g2D = (Graphics2D) g.create();
            g2D.translate(x, y);
            outline.paint(g2D);
            g2D.dispose();
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return new Insets(1, 1, 1, 1);
        }

        @Override
        public boolean isBorderOpaque() {
            // Only the outline is painted, so the border area is not guaranteed to be filled.
            return false;
        }
    }

    /**
     * Lays the title pane out above the content pane, both inside the root pane's insets. The
     * menu bar is part of the title pane, so it takes no room of its own. A title pane fixed width
     * (see NiftyRootPane.setTitlePaneFixedWidth) narrows the title pane.
     */
    private class TitlePaneRootLayout implements LayoutManager2 {

        private int getTitlePaneHeight() {
            return titlePane == null ? 0 : titlePane.getPreferredSize().height;
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Insets i = root.getInsets();
            Dimension content = root.getContentPane() == null ? new Dimension() : root.getContentPane().getPreferredSize();
            int titleWidth = titlePane == null ? 0 : titlePane.getPreferredSize().width;
            // Title and content are stacked, so widths take the maximum and heights add up.
            return new Dimension(Math.max(content.width, titleWidth) + i.left + i.right,
                            content.height + getTitlePaneHeight() + i.top + i.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            Insets i = root.getInsets();
            Dimension content = root.getContentPane() == null ? new Dimension() : root.getContentPane().getMinimumSize();
            int titleWidth = titlePane == null ? 0 : titlePane.getMinimumSize().width;
            return new Dimension(Math.max(content.width, titleWidth) + i.left + i.right,
                            content.height + getTitlePaneHeight() + i.top + i.bottom);
        }

        @Override
        public Dimension maximumLayoutSize(Container target) {
            if (root.getContentPane() == null) {
                // Without a content pane the size is unbounded.
                return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
            Dimension content = root.getContentPane().getMaximumSize();
            Insets i = root.getInsets();
            // Summed in long, since a content maximum of Integer.MAX_VALUE would overflow.
            long maxWidth = (long) content.width + i.left + i.right;
            long maxHeight = (long) content.height + getTitlePaneHeight() + i.top + i.bottom;
            return new Dimension((int) Math.min(Integer.MAX_VALUE, maxWidth), (int) Math.min(Integer.MAX_VALUE, maxHeight));
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets i = root.getInsets();
            // These are negative when the insets exceed the root pane's size.
            int w = root.getWidth() - i.left - i.right;
            int h = root.getHeight() - i.top - i.bottom;
            if (root.getLayeredPane() != null) {
                root.getLayeredPane().setBounds(i.left, i.top, w, h);
            }
            if (root.getGlassPane() != null) {
                root.getGlassPane().setBounds(i.left, i.top, w, h);
            }
            int titleHeight = 0;
            if (titlePane != null) {
                titleHeight = getTitlePaneHeight();
                int fixedWidth = root.getTitlePaneFixedWidth();
                // Title and content panes are children of the layered pane, so their bounds start
                // at 0, 0. Example: a fixed width of 300 gives 300 on a 500 pixel pane and 200 on
                // a 200 pixel one.
                titlePane.setBounds(0, 0, fixedWidth > 0 ? Math.min(fixedWidth, w) : w, titleHeight);
            }
            if (root.getContentPane() != null) {
                // Content height is clamped at 0 when the title pane is taller than the room left.
                root.getContentPane().setBounds(0, titleHeight, w, Math.max(0, h - titleHeight));
            }
        }

        /**
         * The layout uses the root pane's fields, not registered components, so nothing is
         * recorded here.
         */
        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public void addLayoutComponent(Component comp, Object constraints) {
        }

        @Override
        public float getLayoutAlignmentX(Container target) {
            return 0.0f;
        }

        @Override
        public float getLayoutAlignmentY(Container target) {
            return 0.0f;
        }

        @Override
        public void invalidateLayout(Container target) {
        }
    }
}
