/*
 * A Swing JFrame implementing NiftyWindow that keeps its own maximized state, normal bounds, icons
 * and title, skin and lock properties, reporting most changes as property-change events. init puts
 * the root pane into the frame under MaxRespectingBorderLayout and adds a listener that feeds
 * activation into setActive. Maximizing first sets the frame's maximized bounds to the screen less
 * its insets and then switches the native extended state, while restoring reapplies normalBounds.
 * getGraphicsConfiguration compares the reported screen with where the window actually lies,
 * re-querying it when another screen covers more of the window and scheduling antiLimbo when the
 * window lies off every screen.
 */
package de.lorvivia.niftywindow;

import com.kitfox.svg.app.beans.SVGIcon;

import de.lorvivia.clienttoolkit.TranslucencyUtilities;
import de.lorvivia.clienttoolkit.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class NiftyFrame extends JFrame implements NiftyWindow {
    private static final Logger L = Logger.getLogger(NiftyFrame.class.getName());

    // Frame and NiftyWindow both declare these (with equal values); this picks NiftyWindow's.
    public static final int MAXIMIZED_HORIZ = NiftyWindow.MAXIMIZED_HORIZ, MAXIMIZED_VERT = NiftyWindow.MAXIMIZED_VERT, MAXIMIZED_BOTH = NiftyWindow.MAXIMIZED_BOTH;

    /**
     * Ties setActive to the native window's activation, so the active property follows which
     * window has focus.
     */
    public static class WindowHandler extends WindowAdapter {
        private NiftyWindow window;

        WindowHandler(NiftyWindow window) {
            this.window = window;
        }

        public void windowActivated(WindowEvent ev) {
            window.setActive(true);
        }

        public void windowDeactivated(WindowEvent ev) {
            window.setActive(false);
        }
    }

    /**
     * Yields 0 when the rectangles don't overlap, since Rectangle.intersection then gives a
     * rectangle with no area. For example, 0,0,100,100 and 50,50,100,100 share a 50x50 square,
     * giving 2500.
     */
    public static int getIntersectArea(Rectangle bounds1, Rectangle bounds2) {
        Rectangle intersection = bounds1.intersection(bounds2);
        return intersection.isEmpty() ? 0
                : (intersection.width * intersection.height);
    }

    /** Returns whether no screen device's default GraphicsConfiguration
     * overlaps the given bounds by a larger area than the given
     * GraphicsConfiguration does.
     * @param gc the GraphicsConfiguration to examine.
     * @param bounds the window's bounds.
     * @return true if no default GraphicsConfiguration is closer to the bounds.
     */
    public static boolean isClosestDefaultGraphicsConfiguration(GraphicsConfiguration gc, Rectangle bounds) {
        // Returns true when gc ties with the best default configuration, because only a strictly
        // larger overlap returns false; with no screen devices it also returns true.
        Rectangle gcBounds = gc.getBounds();
        int interArea = getIntersectArea(gcBounds, bounds);

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (int j = 0; j < gs.length; j++) {
            GraphicsDevice gd = gs[j];
            GraphicsConfiguration testGC = gd.getDefaultConfiguration();
            if (getIntersectArea(testGC.getBounds(), bounds) > interArea) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Answers whether or not the frame is in 'limbo', that means outside of all
	 * screen regions.
	 */
	public static boolean isInLimbo(Rectangle bounds) {
        // Rectangle.intersects needs a real overlap, so bounds that only touch a screen's edge
        // count as in limbo, as does any bounds when there are no screen devices.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (int j = 0; j < gs.length; j++) {
            GraphicsDevice gd = gs[j];
            if (gd.getDefaultConfiguration().getBounds().intersects(bounds))
                return false;
        }
        return true;
    }

    /** Returns the GraphicsConfiguration of the given frame.
     * @param frame the frame.
     * @param fallBack currently unused.
     * @return the GraphicsConfiguration.
     */
    private static GraphicsConfiguration findGraphicsConfiguration(NiftyFrame frame, boolean fallBack) {
        return frame.getGraphicsConfiguration();
    }

    /**
     * Paints the icon at its own reported width and height into a premultiplied ARGB image, with
     * no component passed to paintIcon. A null icon yields null, and a zero width or height makes
     * the BufferedImage constructor throw IllegalArgumentException.
     */
    public static Image iconToImage(Icon icon) {
        if (icon == null)
            return null;
        BufferedImage bi = new java.awt.image.BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics g = bi.getGraphics();
        // paint the Icon to the BufferedImage.
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return bi;
    }

    /**
     * Converts the given icon to a list of images. If the icon is an SVGIcon,
     * the result additionally contains images for 16x16, 32x32 and 64x64 px
     * (each size that differs from the icon's preferred size).
     *
     * @param icon Icon to convert
     * @return An image or list of images for the icon
     */
    public static List<Image> iconToImages(Icon icon) {
        if (icon == null)
            return null;
        List<Image> imageIcons = new ArrayList<Image>(2);
        // paint the Icon to the BufferedImage.
        Image image = iconToImage(icon);
        imageIcons.add(image);
        // The preferred size is changed temporarily for each extra rendering and then set back to
        // oldPref, so the caller's icon keeps its size. For example, a 32x32 icon yields three
        // images (its own, 16 and 64), while a 48x48 one yields four.
        if (icon instanceof SVGIcon) {
            SVGIcon svgIcon = (SVGIcon)icon;
            Dimension oldPref = svgIcon.getPreferredSize();
            if (oldPref.width != 16 || oldPref.height != 16) {
                svgIcon.setPreferredSize(new Dimension(16, 16));
                imageIcons.add(iconToImage(icon));
            }
            if (oldPref.width != 32 || oldPref.height != 32) {
                svgIcon.setPreferredSize(new Dimension(32, 32));
                imageIcons.add(iconToImage(icon));
            }
            if (oldPref.width != 64 || oldPref.height != 64) {
                svgIcon.setPreferredSize(new Dimension(64, 64));
                imageIcons.add(iconToImage(icon));
            }
            svgIcon.setPreferredSize(oldPref);
        }
        return imageIcons;
    }

    private int movable = 3;
    private boolean locked = false;

    private Icon activeIcon;

    private Icon inactiveIcon;

    private JComponent titleComponent;

    private JComponent rightTitleComponent;

    /**
     * Starts at 0. getExtendedState adds its horizontal and vertical bits to the native state, and
     * setNormalBounds uses it to hold back bounds while maximized.
     */
    private int maximized = 0;

    /**
     * The bounds to return to when un-maximizing. They stay null until resizeFrame, pack or
     * setNormalBounds sets them, and dragFrame and antiLimbo use them without a null check, so
     * they must be set before either runs.
     */
    private Rectangle normalBounds;

    private String shortTitle;

    private String skinID;

    private boolean titleVisible = true;

    protected boolean active;

    // Window Color support
    private Color activeBackground;
    private Color inactiveBackground;

    private ActionListener escapeActionListener = null;

    /**
     * Each constructor calls init right after the JFrame constructor, which has already built the
     * root pane through createRootPane, so init can add it to the frame.
     */
    public NiftyFrame(String title) {
        super();
        init();
        setTitle(title);
    }

    public NiftyFrame(GraphicsConfiguration gc) {
        super(gc);
        init();
    }

    public NiftyFrame() {
        super();
        init();
    }

    /**
     * Computes the usable area of gc's screen, using the frame's own configuration when gc is
     * null, by removing the toolkit's screen insets after both are passed to Util.fixScreenInsets.
     * setMaximized passes true, which makes the origin just the insets; antiLimbo passes false,
     * which keeps the screen origin, so a screen at x=1920 with a 40 px left inset gives x=1960
     * instead of 40.
     */
    private Rectangle nastyHackGetMaxBounds(GraphicsConfiguration gc, boolean screenRelative) {
        if (gc == null)
            gc = findGraphicsConfiguration(this, true);
        Rectangle bounds = gc.getBounds();
        Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
        Insets insets = toolkit.getScreenInsets(gc);

        Util.fixScreenInsets(getToolkit(), bounds, insets);

        if (screenRelative) {
            bounds.x = insets.left;
            bounds.y = insets.top;
        } else {
            bounds.x += insets.left;
            bounds.y += insets.top;
        }
        System.out.println("bounds=" + bounds + ", insets=" + insets);
        // Both opposite insets are subtracted, e.g. left 40 and right 30 removes 70 px of width.
        bounds.width -= insets.left + insets.right;
        bounds.height -= insets.top + insets.bottom;
        return bounds;
    }

    private void init() {
        // Put the root pane into the frame itself using a layout that respects maximum sizes.
        final boolean wasRootPaneCheckingEnabled = isRootPaneCheckingEnabled();
        try {
            // With root-pane checking off, setLayout and add act on the frame itself instead of
            // being redirected to the content pane. The finally block restores the previous
            // setting even if adding fails.
            setRootPaneCheckingEnabled(false);
            setLayout(new MaxRespectingBorderLayout());
            if(getRootPane() != null)
                add(getRootPane(), BorderLayout.CENTER);
        }
        finally {
            setRootPaneCheckingEnabled(wasRootPaneCheckingEnabled);
        }

        // The FRAME decoration style makes the root pane's look and feel paint the title bar and
        // border.
        getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
        addWindowListener(new WindowHandler(this));
    }

    /**
     * Gives the replacement root pane the same FRAME decoration style that init gave the default
     * one.
     */
    public void setNiftyRootPane(NiftyRootPane rootPane) {
        super.setRootPane(rootPane);
        rootPane.setWindowDecorationStyle(JRootPane.FRAME);
    }

    public NiftyRootPane getNiftyRootPane() {
        // Throws ClassCastException if a root pane of another type was installed; by default
        // createRootPane supplies a NiftyRootPane.
        return (NiftyRootPane)getRootPane();
    }

    public JComponent getTitleComponent() {
        return titleComponent;
    }

    /**
     * Both title-component setters update the field and the root pane before firing the event, so
     * listeners see the root pane already updated.
     */
    public void setTitleComponent(JComponent titleComponent) {
        JComponent oldValue = this.titleComponent;
        this.titleComponent = titleComponent;
        getNiftyRootPane().setTitleComponent(titleComponent);
        firePropertyChange("titleComponent", oldValue, titleComponent);
    }

    public JComponent getRightTitleComponent() {
        return rightTitleComponent;
    }

    public void setRightTitleComponent(JComponent rightTitleComponent) {
        JComponent oldValue = this.rightTitleComponent;
        this.rightTitleComponent = rightTitleComponent;
        getNiftyRootPane().setRightTitleComponent(rightTitleComponent);
        firePropertyChange("rightTitleComponent", oldValue, rightTitleComponent);
    }

    public JRootPane createRootPane() {
        return new NiftyRootPane();
    }

    public boolean isClosable() {
        return true;
    }

    /**
     * Returns the first mode the toolkit supports, checking both directions, then horizontal, then
     * vertical; 0 means none. setMaximized uses the result as a mask of allowed values.
     */
    public int getMaximizable() {
        if (Toolkit.getDefaultToolkit().isFrameStateSupported(NiftyFrame.MAXIMIZED_BOTH))
            return NiftyFrame.MAXIMIZED_BOTH;
        if (Toolkit.getDefaultToolkit().isFrameStateSupported(NiftyFrame.MAXIMIZED_HORIZ))
            return NiftyFrame.MAXIMIZED_HORIZ;
        if (Toolkit.getDefaultToolkit().isFrameStateSupported(NiftyFrame.MAXIMIZED_VERT))
            return NiftyFrame.MAXIMIZED_VERT;
        return 0;
    }

    @Deprecated
    public void setExtendedState(int state) {
        super.setExtendedState(state);
    }

    @Deprecated
    public int getExtendedState() {
        // Merges the maximize bits recorded by setMaximized into the native state, so callers see
        // this frame's own maximize state even when the native state lacks it.
        int extState = super.getExtendedState();
        if ((this.maximized & (NiftyFrame.MAXIMIZED_HORIZ)) != 0)
            extState |= MAXIMIZED_HORIZ;
        if ((this.maximized & (NiftyFrame.MAXIMIZED_VERT)) != 0)
            extState |= MAXIMIZED_VERT;
        return extState;
    }

    @Deprecated
    public int getState() {
        return super.getState();
    }

    public boolean isIconifiable() {
        // Requires both the iconifiable flag and toolkit support for ICONIFIED.
        return iconifiable && Toolkit.getDefaultToolkit().isFrameStateSupported(ICONIFIED);
    }

    public void setClosable(boolean closable) {
        // no-op; we always return true
    }

    public void doDefaultCloseAction() {
        // Going through WINDOW_CLOSING lets the default close operation and the window listeners
        // decide the outcome, as for the native close button.
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    public boolean isIconified() {
        return (getExtendedState() & ICONIFIED) == ICONIFIED;
    }

    /**
     * Only the ICONIFIED bit is changed, so any maximize bits in the state are kept.
     */
    public void setIconified(boolean iconified) {
        if (iconified) {
            setExtendedState(getExtendedState() | ICONIFIED);
        } else {
            setExtendedState(getExtendedState() & ~ICONIFIED);
        }
    }

    public int getMaximized() {
        return this.maximized;
    }

    /**
     * Any value with a bit outside getMaximizable() is ignored without notice. For example, when
     * getMaximizable returns 0 a request for MAXIMIZED_HORIZ does nothing, while 0 always passes
     * the check.
     */
    public void setMaximized(int maximized) {
        int oldValue;

        //don't allow illegal values
        if ((getMaximizable() & maximized) != maximized)
            return;

        oldValue = this.maximized;
        if (oldValue != maximized) {
            if (maximized == NiftyFrame.MAXIMIZED_BOTH) {
                // The maximized bounds are set before the state change, so the native maximize
                // fills the usable screen area rather than the whole screen.
                Rectangle maxBounds = nastyHackGetMaxBounds(null, true);
                setMaximizedBounds(maxBounds);

                //get the current state
                super.setExtendedState(super.getExtendedState()
                    | NiftyFrame.MAXIMIZED_HORIZ
                    | NiftyFrame.MAXIMIZED_VERT);
            } else if (maximized == NiftyFrame.MAXIMIZED_HORIZ) {
                Rectangle maxBounds = nastyHackGetMaxBounds(null, true);
                setMaximizedBounds(maxBounds);

                //set the state bit to horizontal
                super.setExtendedState(
                    (super.getExtendedState() & ~(NiftyFrame.MAXIMIZED_BOTH))
                    | NiftyFrame.MAXIMIZED_HORIZ);
            } else if (maximized == NiftyFrame.MAXIMIZED_VERT) {
                Rectangle maxBounds = nastyHackGetMaxBounds(null, true);
                setMaximizedBounds(maxBounds);

                //set the state bit to vertical
                super.setExtendedState(
                    (getExtendedState() & ~(NiftyFrame.MAXIMIZED_BOTH))
                    | NiftyFrame.MAXIMIZED_VERT);
            } else {
                //set the state bit to normal
                setExtendedState((getExtendedState()
                    & ~(NiftyFrame.MAXIMIZED_BOTH
                        | NiftyFrame.MAXIMIZED_HORIZ
                        | NiftyFrame.MAXIMIZED_VERT)));

                //if the bounds have changed, restore the bounds
                if (!getBounds().equals(normalBounds))
                    setBoundsValid(normalBounds);
            }
            // The field is updated and the event fired only after the native state has changed,
            // and only when the value differs.
            this.maximized = maximized;
            firePropertyChange("maximized", oldValue, maximized);
        }
    }

    public Icon getActiveIcon() {
        return this.activeIcon;
    }

    public Icon getInactiveIcon() {
        return this.inactiveIcon;
    }

    public void setIconImage(Image iconImage) {
        // An image set through the Frame API becomes the inactive icon, which through
        // setInactiveIcon also replaces the native icon images.
        ImageIcon imageIcon = (iconImage == null) ? null : new ImageIcon(iconImage);
        setInactiveIcon(imageIcon);
    }

    /**
     * Only the inactive icon reaches the native window icons; the active icon is just stored.
     */
    public void setActiveIcon(Icon icon) {
        this.activeIcon = icon;
    }

    public void setInactiveIcon(Icon icon) {
        this.inactiveIcon = icon;
        super.setIconImages(iconToImages(icon));
    }

    public void setActive(boolean active) {
        boolean oldValue = this.active;
        this.active = active;
        // firePropertyChange sends nothing when the old and new values are equal, so repeated
        // activation events stay silent.
        firePropertyChange("active", oldValue, active);
    }

    public void beginDraggingFrame() {
        // no-op
    }

    public void endDraggingFrame() {
        // no-op
    }

    public void dragFrame(int newX, int newY) {
        // normalBounds moves with the frame, so a later restore returns to the dragged position.
        normalBounds.setLocation(newX, newY);
        setLocation(newX, newY);
    }

    public int getMovable() {
        return this.movable;
    }

    public void setMovable(int movable) {
        int oldValue = this.movable;
        this.movable = movable;
        firePropertyChange("movable", oldValue, movable);
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        boolean wasLocked = this.locked;
        this.locked = locked;
        firePropertyChange("locked", wasLocked, this.locked);
    }

    public Rectangle getNormalBounds() {
        return normalBounds;
    }

    public void setJMenuBar(JMenuBar menuBar) {
        //store off the old menu bar
        JMenuBar oldValue = getJMenuBar();

        //set the menu bar
        super.setJMenuBar(menuBar);

        //fire the property change
        firePropertyChange("jMenuBar", oldValue, menuBar);
    }

    public String getShortTitle() {
        return this.shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        String oldValue = this.shortTitle;
        this.shortTitle = shortTitle;
        firePropertyChange("shortTitle", oldValue, shortTitle);
    }

    public String getSkinID() {
        return this.skinID;
    }

    public void setSkinID(String skinID) {
        String oldValue = this.skinID;
        this.skinID = skinID;
        firePropertyChange("skinID", oldValue, skinID);
    }

    public boolean isTitleVisible() {
        return this.titleVisible;
    }

    public void setTitleVisible(boolean titleVisible) {
        boolean oldValue = this.titleVisible;
        this.titleVisible = titleVisible;
        firePropertyChange("titleVisible", oldValue, titleVisible);
    }

    public boolean isAlwaysOnTopSupported() {
        return true;
    }

    /** Let manager know that validation may be required. */
    private void maybeValidate() {
        validate(); // REVIEW: should do this only if we actually need to, after all this is expensive
    }

    public void beginResizingFrame(int resi) {
        // no-op
    }

    public void endResizingFrame() {
        maybeValidate();
    }

    /**
     * Reuses the existing normalBounds object when there is one, so a rectangle obtained earlier
     * from getNormalBounds sees the new values, then applies it through setNormalBounds.
     */
    public void resizeFrame(int newX, int newY, int newWidth, int newHeight) {
        if (normalBounds == null)
            normalBounds = new Rectangle(newX, newY, newWidth, newHeight);
        else
            normalBounds.setBounds(newX, newY, newWidth, newHeight);
        setNormalBounds(normalBounds);
    }

    /**
     * Makes the frame displayable first, so setBounds and validate act on a native peer, and lays
     * out the contents before Util.win32PeerDisplayChangedHack is called.
     */
    public void setBoundsValid(Rectangle r) {
        ensureDisplayable();
        setBounds(r);
        validate();
        Util.win32PeerDisplayChangedHack(this);
    }

    /**
     * The bounds are always stored, but while maximized shares a bit with MAXIMIZED_BOTH they are
     * not applied; restoring applies them later.
     */
    public void setNormalBounds(Rectangle r) {
        normalBounds = r;
        if ((getMaximized() & NiftyFrame.MAXIMIZED_BOTH) != 0)
            return;
        setBoundsValid(r);
    }

    public void restoreFrame() {
        // An iconified frame is only de-iconified and keeps its maximize state; any other frame is
        // un-maximized.
        if (isIconified()) {
            setIconified(false);
        } else {
            setMaximized(NiftyWindow.MAXIMIZED_NONE);
        }
    }

    public void iconifyFrame() {
        setIconified(true);
    }

    public void maximizeFrame() {
        setMaximized(NiftyFrame.MAXIMIZED_BOTH);
    }

    public void closeFrame() {
        // Only a visible frame is disposed.
        if (this.isVisible())
            dispose();
    }

    /**
     * The on-screen bounds last examined by getGraphicsConfiguration, so the screen comparison and
     * the reset run at most once per position.
     */
    private Rectangle lastHackedBounds;

    /** {@inheritDoc} Invocations to getGraphicsConfiguration() are
     * passed to the superclass. The result is checked against the
     * window's on-screen bounds and requeried if another screen
     * matches the window better.
     * @return the GraphicsConfiguration.
     */
    public GraphicsConfiguration getGraphicsConfiguration() {
        GraphicsConfiguration gc = super.getGraphicsConfiguration();
        // Hidden, iconified or zero-size frames return the superclass answer unchanged, because
        // their screen position says nothing about the right screen.
        if (!isVisible() || isIconified()) {
            return gc;
        }
        Rectangle bounds = getBounds();
        if (bounds.width == 0 || bounds.height == 0)
            return gc;
        // Verify that getLocationOnScreen doesn't return -32000,-32000 (which is documented to
        // indicate the info is unavailable), and use it if so.
        Point locationOnScreen = getLocationOnScreen();
        if (locationOnScreen.x == -32000 && locationOnScreen.y == -32000) {
            L.warning("getLocationOnScreen() returned (-32000,-32000); ignoring");
        } else {
            // Only the location is replaced by the on-screen one; width and height still come from
            // getBounds.
            bounds.x = locationOnScreen.x;
            bounds.y = locationOnScreen.y;
        }
        Rectangle gcBounds = gc.getBounds();
        Rectangle inter = bounds.intersection(gcBounds);
        int interArea = inter.isEmpty() ? 0 : (inter.width * inter.height);
        int area = bounds.width * bounds.height;
        // An intersection area of 0 alone is not limbo, because the window may lie on another
        // screen; that case falls through to the checks below.
        if (interArea == 0 && isInLimbo(bounds)) {
            L.info("NiftyFrame seems to be in limbo; invoking anti-limbo later."
                    + " NiftyFrame bounds=" + getBounds()
                    + ", NiftyFrame bounds on screen=" + bounds
                    + ", GC bounds=" + gcBounds);
            // We CANNOT call antiLimbo directly, since that would be infinitely recursive. We must
            // wait until our GC has actually been set. We can do that by calling later, since
            // if the event dispatch thread was calling us, we will shortly return and set our GC
            // before our queued-up anti-limbo snippet runs.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    antiLimbo(NiftyFrame.super.getGraphicsConfiguration());
                }
            });
            return gc;
        }
        // A configuration covering at least half the window is accepted. For example, an 800x600
        // window (area 480000) needs 240000 px on that screen.
        if (interArea >= area / 2)
            return gc;
        // Bounds that have already been checked are not checked again.
        if (lastHackedBounds != null && lastHackedBounds.equals(bounds))
            return gc;

        L.info("interArea < 50%: Our bounds=" + getBounds()
                + ", our location on screen=" + locationOnScreen
                + ", GC bounds=" + gcBounds + ", interArea=" + interArea);
        // Util.displayChangedHack is called and the configuration read again from the superclass
        // only when some screen device's default configuration overlaps the window more.
        if (!isClosestDefaultGraphicsConfiguration(gc, bounds)) {
            L.info("Possibly wrong GC, resetting. Our bounds=" + getBounds()
                    + ", our location on screen=" + locationOnScreen
                    + ", GC bounds=" + gcBounds
                    + ", interArea=" + interArea
                    + ", owner=" + getOwner());
            Util.displayChangedHack();
            gc = super.getGraphicsConfiguration();
        }
        // This is stored whether or not a reset happened. Component.getBounds returned a new
        // rectangle, so later moves don't alter the stored one.
        lastHackedBounds = bounds;
        return gc;
    }

    /**
     * Fixes the limbo problem. Called later by getGraphicsConfiguration.
     */
    private void antiLimbo(GraphicsConfiguration gc) {
        // Moves a copy of normalBounds onto gc's usable area one axis at a time, resetting an axis
        // to the area's origin only when the window lies wholly before or after the area on that
        // axis. For example, with a usable x range of 0..1920, a window at x=-900 with width 800
        // ends at -100 <= 0, so x becomes 0 while an overlapping y is kept. The copy leaves the
        // original for the log line.
        boolean fixed = false;
        Rectangle nb = nastyHackGetMaxBounds(gc, false);
        Rectangle ob = getNormalBounds();
        Rectangle wb = (Rectangle)ob.clone();
        if (wb.x + wb.width <= nb.x
                || wb.x >= nb.x + nb.width) {
            wb.x = nb.x;
            fixed = true;
        }
        if (wb.y + wb.height <= nb.y
                || wb.y >= nb.y + nb.height) {
            wb.y = nb.y;
            fixed = true;
        }
        if (fixed) {
            L.info("original=" + ob
                    + ", gc=" + nb + ", new=" + wb);
            setNormalBounds(wb);
        }
    }

    /**
     * Unlike JFrame.pack, this centres the preferred size on the default toolkit's screen size and
     * applies it through setNormalBounds, so while maximized it only updates the stored bounds.
     */
    public void pack() {
        ensureDisplayable();

        // get the preferred size of the window
        Dimension packSize = getPreferredSize();

        // get the size of the screen
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

        // compute the location of the center
        int iCenterX = screen.width/2;
        int iCenterY = screen.height/2;

        // create the bounds of the window
        Rectangle windowBounds = new Rectangle(packSize);
        // For example, a 400x300 preferred size on a 1920x1080 screen gives x = 960-200 = 760 and
        // y = 540-150 = 390.
        windowBounds.x = iCenterX - windowBounds.width/2;
        windowBounds.y = iCenterY - windowBounds.height/2;

        //set the normal bounds
        setNormalBounds(windowBounds);
    }

    /**
     * The parent, which for a window is its owner, is made displayable before the frame itself, so
     * the owner has a peer first.
     */
    private void ensureDisplayable() {
        Container parent = getParent();
        if (parent != null && !parent.isDisplayable()) {
            parent.addNotify();
        }
        if (!isDisplayable()) {
            addNotify();
        }
    }

    // Window Color support
    public Color getActiveBackground() {
        return activeBackground;
    }

    public void setActiveBackground(Color activeBackground) {
        this.activeBackground = activeBackground;
    }

    public Color getInactiveBackground() {
        return inactiveBackground;
    }

    public void setInactiveBackground(Color inactiveBackground) {
        this.inactiveBackground = inactiveBackground;
    }

    /**
     * Frames keep no z order here: -1 is returned and setZOrder ignores its argument.
     */
    public int getZOrder() {
        return -1;
    }

    public void setZOrder(int zOrder) {
        // no-op
    }

    /**
     * Only a different listener is processed. Registering again under ESC_KEYSTROKE replaces the
     * earlier binding, and null removes it.
     */
    public void setEscapeActionListener(ActionListener actionListener) {
        if (this.escapeActionListener != actionListener) {
            if (actionListener != null)
                getRootPane().registerKeyboardAction(actionListener, ESC_KEYSTROKE, JComponent.WHEN_IN_FOCUSED_WINDOW);
            else getRootPane().unregisterKeyboardAction(ESC_KEYSTROKE);
            this.escapeActionListener = actionListener;
        }
    }

    public ActionListener getEscapeActionListener() {
        return this.escapeActionListener;
    }

    public Shape getWindowShape() {
        return TranslucencyUtilities.getWindowShape(this);
    }

    public void setWindowShape(Shape shape) {
        TranslucencyUtilities.setWindowShape(this, shape);
    }

    /**
     * Checked by isIconifiable together with toolkit support, and each change is reported as an
     * "iconifiable" property event.
     */
    private boolean iconifiable = true;

    public void setIconifiable(boolean iconifiable) {
        boolean oldIconifiable = this.iconifiable;
        this.iconifiable = iconifiable;
        firePropertyChange("iconifiable", oldIconifiable, iconifiable);
    }
}
