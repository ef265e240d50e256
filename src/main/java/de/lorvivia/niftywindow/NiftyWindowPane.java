/*
 * Hosts a content panel that can be shown either as an internal frame on a desktop area or as a
 * top-level window, and creates that container only when the window is opened. Each window
 * property lives in a field of the pane and, when a container exists, is also pushed to it;
 * several getters prefer the container's live value, while others return the field. open() picks
 * the container type, creates the container, copies the stored properties onto it, attaches it to
 * the desktop and restores its size and maximized state before showing it. When the container is
 * closed or the pane is disposed, properties and bounds are copied back into the fields and the
 * container is dropped, so a later open() rebuilds one with the same state. A nested listener
 * routes both AWT window events and internal-frame events to overridable hook methods on the pane.
 */
package de.lorvivia.niftywindow;

import de.lorvivia.clienttoolkit.desktop.NiftyDesktopArea;
import de.lorvivia.clienttoolkit.dnd.DefaultTransferHandler;
import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.TransferHandler;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * You can place this component in a {@link java.awt.Window} or {@link javax.swing.JInternalFrame} which then
 * can host a window-ish area and be placed in a Desktop.
 */
public class NiftyWindowPane extends JPanel implements NiftyWindow {

    /**
     * Used only to log a vetoed maximize in configureWindowContainerBounds.
     */
    private static final Logger LOGGER = Logger.getLogger(NiftyWindowPane.class.getName());

    /**
     * NONE means no container type has been chosen; open() then picks INTERNAL when a desktop area
     * is set and EXTERNAL when it is not.
     */
    public static final int CONTAINER_NONE = 0;
    public static final int CONTAINER_INTERNAL = 1;
    public static final int CONTAINER_EXTERNAL = 2;

    /**
     * One instance is registered either as a WindowListener on an external container or as an
     * InternalFrameListener on an internal one. Each event of both kinds maps to the same hook on
     * the pane, so a subclass that overrides a hook handles both container types alike. The event
     * objects are not passed on.
     */
    private static final class WindowContainerListener implements WindowListener, InternalFrameListener {

        private NiftyWindowPane niftyWindowPane;

        private WindowContainerListener(NiftyWindowPane niftyWindowPane) {
            this.niftyWindowPane = niftyWindowPane;
        }

        /**
         * Invoked when the Window is set to be the active Window.
         */
        @Override
        public void windowActivated(WindowEvent windowEvent) {
            niftyWindowPane.windowActivated();
        }

        /**
         * Invoked when a Window has been closed.
         */
        @Override
        public void windowClosed(WindowEvent windowEvent) {
            niftyWindowPane.windowClosed();
        }

        /**
         * Invoked when a Window is in the process of being closed.
         * The close operation can be overridden at this point.
         */
        @Override
        public void windowClosing(WindowEvent windowEvent) {
            niftyWindowPane.windowClosing();
        }

        /**
         * Invoked when a Window is no longer the active Window.
         */
        @Override
        public void windowDeactivated(WindowEvent windowEvent) {
            niftyWindowPane.windowDeactivated();
        }

        /**
         * Invoked when a Window is changed from a minimized
         * to a normal state.
         */
        @Override
        public void windowDeiconified(WindowEvent windowEvent) {
            niftyWindowPane.windowDeiconified();
        }

        /**
         * Invoked when a Window is changed from a normal to a
         * minimized state. For many platforms, a minimized Window
         * is displayed as the icon specified in the Window's
         * iconImage property.
         */
        @Override
        public void windowIconified(WindowEvent windowEvent) {
            niftyWindowPane.windowIconified();
        }

        /**
         * Invoked the first time a Window is made visible.
         */
        @Override
        public void windowOpened(WindowEvent windowEvent) {
            niftyWindowPane.windowOpened();
        }

        /**
         * Invoked when an internal frame has been activated.
         */
        @Override
        public void internalFrameActivated(InternalFrameEvent internalFrameEvent) {
            niftyWindowPane.windowActivated();
        }

        /**
         * Invoked when an internal frame has been closed.
         */
        @Override
        public void internalFrameClosed(InternalFrameEvent internalFrameEvent) {
            niftyWindowPane.windowClosed();
        }

        /**
         * Invoked when an internal frame is in the process of being closed.
         * The close operation can be overridden at this point.
         */
        @Override
        public void internalFrameClosing(InternalFrameEvent internalFrameEvent) {
            niftyWindowPane.windowClosing();
        }

        /**
         * Invoked when an internal frame has been deactivated.
         */
        @Override
        public void internalFrameDeactivated(InternalFrameEvent internalFrameEvent) {
            niftyWindowPane.windowDeactivated();
        }

        /**
         * Invoked when an internal frame has been de-iconified.
         */
        @Override
        public void internalFrameDeiconified(InternalFrameEvent internalFrameEvent) {
            niftyWindowPane.windowDeiconified();
        }

        /**
         * Invoked when an internal frame has been iconified.
         */
        @Override
        public void internalFrameIconified(InternalFrameEvent internalFrameEvent) {
            niftyWindowPane.windowIconified();
        }

        /**
         * Invoked when a internal frame has been opened.
         */
        @Override
        public void internalFrameOpened(InternalFrameEvent internalFrameEvent) {
            niftyWindowPane.windowOpened();
        }
    }

    // current interior window
    protected NiftyWindow windowContainer = null;
    /**
     * Reset to CONTAINER_NONE by removeWindowContainer; ensureWindowContainer reads it to decide
     * which container class to build.
     */
    protected int containerType = CONTAINER_NONE;
    protected JComponent titleComponent;
    protected JComponent rightTitleComponent;
    protected boolean windowModal;
    /**
     * True from the end of a successful open() until removeWindowContainer runs. While it is true,
     * open() only shows the container again and setDesktopPane moves the container to the new
     * desktop.
     */
    protected boolean open;
    /**
     * Package-private, unlike the other fields; read back from the container on removal and
     * applied on open only when non-null.
     */
    JMenuBar jMenuBar;

    // window container properties
    protected String name;
    protected String title;
    protected String shortTitle;
    private String skinID;
    protected boolean titleVisible = true;
    protected boolean resizable = true;
    /**
     * An int, not a boolean. It is passed to and read from the container unchanged.
     */
    protected int movable = 3;
    private boolean locked = false;
    protected boolean closable = true;
    protected boolean iconifiable = true;
    /**
     * Saved from the container by storeWindowContainerBounds and applied after pack() by
     * configureWindowContainerBounds.
     */
    protected int maximized = 0;
    protected boolean iconified = false;
    protected boolean alwaysOnTop = false;
    /**
     * When null, pack() sizes the container to its preferred size; otherwise these bounds are
     * applied instead, and attachWindowContainer uses x and y as the position on the desktop.
     */
    protected Rectangle normalBounds = null;
    protected Icon activeIcon = null;
    protected Icon inactiveIcon = null;
    private Color activeBackground;
    private Color inactiveBackground;
    /**
     * Null means no scale factor property is placed on the root pane; setScaleFactor stores null
     * for a factor of exactly 1.
     */
    private Double scaleFactor;
    private Integer fixedTitleWidth;
    private Icon overriddenIcon;
    protected NiftyDesktopArea desktopPane = null;
    /**
     * Created once per pane and reused for every container, so each add and remove call pairs with
     * the same listener instance.
     */
    private WindowContainerListener windowContainerListener = new WindowContainerListener(this);
    private ActionListener escapeActionListener = null;

    /**
     * BorderLayout because the pane itself serves as the content pane that getContentPane hands to
     * the container.
     */
    public NiftyWindowPane() {
        setLayout(new BorderLayout());
    }

    /**
     * Factory hook for the right-hand title component, called lazily by getRightTitleComponent;
     * the default supplies none.
     */
    protected JComponent createRightTitleComponent() {
        return null;
    }

    /**
     * Restored normal bounds take precedence over packing, so a window reopened after being closed
     * keeps its previous size and position. Without a container the call does nothing.
     */
    @Override
    public void pack() {
        if (windowContainer != null) {
            if (normalBounds != null) {
                windowContainer.setNormalBounds(normalBounds);
            } else {
                windowContainer.pack();
            }
        }
    }

    @Override
    public JComponent getTitleComponent() {
        return titleComponent;
    }

    /**
     * Like the other title setters: the field is updated, a property change is fired from the
     * pane, and the value is forwarded when a container exists.
     */
    @Override
    public void setTitleComponent(JComponent titleComponent) {
        JComponent oldValue = this.titleComponent;
        this.titleComponent = titleComponent;
        firePropertyChange("titleComponent", oldValue, titleComponent);
        if (windowContainer != null) {
            windowContainer.setTitleComponent(titleComponent);
        }
    }

    /**
     * Lazy creation: if the factory returns null, it is called again on every later get until it
     * returns a component or a setter supplies one.
     */
    @Override
    public JComponent getRightTitleComponent() {
        if (rightTitleComponent == null) {
            rightTitleComponent = createRightTitleComponent();
        }
        return rightTitleComponent;
    }

    @Override
    public void setRightTitleComponent(JComponent rightTitleComponent) {
        JComponent oldValue = this.rightTitleComponent;
        this.rightTitleComponent = rightTitleComponent;
        firePropertyChange("rightTitleComponent", oldValue, rightTitleComponent);
        if (windowContainer != null) {
            windowContainer.setRightTitleComponent(rightTitleComponent);
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        String oldValue = this.title;
        this.title = title;
        firePropertyChange("title", oldValue, title);
        if (windowContainer != null) {
            windowContainer.setTitle(title);
        }
    }

    @Override
    public String getShortTitle() {
        return shortTitle;
    }

    @Override
    public void setShortTitle(String shortTitle) {
        String oldValue = this.shortTitle;
        this.shortTitle = shortTitle;
        firePropertyChange("shortTitle", oldValue, shortTitle);
        if (windowContainer != null) {
            windowContainer.setShortTitle(shortTitle);
        }
    }

    @Override
    public String getSkinID() {
        return skinID;
    }

    @Override
    public void setSkinID(String skinID) {
        String oldValue = this.skinID;
        this.skinID = skinID;
        firePropertyChange("skinID", oldValue, skinID);
        if (windowContainer != null) {
            windowContainer.setSkinID(skinID);
        }
    }

    @Override
    public boolean isTitleVisible() {
        return titleVisible;
    }

    /**
     * Unlike the title setters, no property change event is fired here.
     */
    @Override
    public void setTitleVisible(boolean titleVisible) {
        this.titleVisible = titleVisible;
        if (windowContainer != null) {
            windowContainer.setTitleVisible(titleVisible);
        }
    }

    /**
     * The pane's own Swing component name gets a suffix while the container gets the plain name;
     * for example, "editor" names the pane "editorWindowPane" and the container "editor". The
     * plain name is also kept in the field for containers created later.
     */
    @Override
    public void setName(String name) {
        super.setName(name + "WindowPane");
        this.name = name;
        if (windowContainer != null) {
            windowContainer.setName(name);
        }
    }

    /**
     * The container's icon takes precedence over the stored one; the field is refreshed from the
     * container only when it is removed.
     */
    @Override
    public javax.swing.Icon getActiveIcon() {
        return windowContainer != null ? windowContainer.getActiveIcon() : activeIcon;
    }

    @Override
    public void setActiveIcon(javax.swing.Icon icon) {
        activeIcon = icon;
        if (windowContainer != null) {
            windowContainer.setActiveIcon(icon);
        }
    }

    @Override
    public javax.swing.Icon getInactiveIcon() {
        return windowContainer != null ? windowContainer.getInactiveIcon() : inactiveIcon;
    }

    @Override
    public void setInactiveIcon(javax.swing.Icon icon) {
        inactiveIcon = icon;
        if (windowContainer != null) {
            windowContainer.setInactiveIcon(icon);
        }
    }

    /**
     * Acts only when the value changes. Only a container that is a NiftyDialog receives the flag;
     * for any other container, and while none exists, it is only kept in the field.
     */
    public void setWindowModal(boolean windowModal) {
        if (this.windowModal != windowModal) {
            this.windowModal = windowModal;
            if (windowContainer == null) {
                return;
            }
            if (windowContainer instanceof NiftyDialog) {
                ((NiftyDialog)windowContainer).setModal(windowModal);
            }
        }
    }

    public boolean isWindowModal() {
        return windowModal;
    }

    /**
     * Always true, whatever container is in use.
     */
    @Override
    public boolean isUndecorated() {
        return true;
    }

    @Override
    public boolean isResizable() {
        if (windowContainer != null) {
            return windowContainer.isResizable();
        } else {
            return resizable;
        }
    }

    @Override
    public void setResizable(boolean resizable) {
        this.resizable = resizable;
        if (windowContainer != null) {
            windowContainer.setResizable(resizable);
        }
    }

    /**
     * Without a container the pane reports itself inactive, and setActive below is ignored.
     */
    @Override
    public boolean isActive() {
        if (windowContainer != null) {
            return windowContainer.isActive();
        } else {
            return false;
        }
    }

    @Override
    public void setActive(boolean b) {
        if (windowContainer != null) {
            windowContainer.setActive(b);
        }
    }

    /**
     * Before the window is opened, the desktop is only stored and later lets open() choose an
     * internal container. Once the window is open, an internal frame is moved onto the new desktop
     * and its bounds and maximized state are reapplied; an external container is left where it is
     * because attachWindowContainer returns false for it.
     */
    public void setDesktopPane(NiftyDesktopArea desktopPane) {
        this.desktopPane = desktopPane;

        if (!open) {
            return;
        }

        if (attachWindowContainer()) {
            configureWindowContainerBounds();
        }
    }

    /**
     * Returns true only when an internal frame was actually placed on a desktop it was not already
     * on. Bounds are stored before the frame leaves its old desktop, so the new desktop receives
     * it at the same normal position and size. The frame is deactivated before being added. open()
     * ignores the result and reapplies bounds in every case.
     */
    private boolean attachWindowContainer() {
        if (windowContainer instanceof NiftyInternalFrame) {
            NiftyInternalFrame internalFrame = (NiftyInternalFrame)windowContainer;
            NiftyDesktopArea oldDesktopPane = NiftyUtilities.getNiftyDesktopPane(internalFrame);
            if (oldDesktopPane == desktopPane) {
                return false;
            }

            if (oldDesktopPane != null) {
                storeWindowContainerBounds();
                oldDesktopPane.remove(internalFrame);
            }

            internalFrame.setActive(false);

            if (normalBounds == null) {
                desktopPane.add(internalFrame);
            } else {
                desktopPane.add(internalFrame, normalBounds.x, normalBounds.y);
                // When both coordinates are -1, the location the frame has after being added is
                // written back into normalBounds, so later packing or storing uses that real
                // position rather than -1,-1.
                if (normalBounds.x == -1 && normalBounds.y == -1) {
                    normalBounds.setLocation(windowContainer.getLocation());
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Gets the inner window object which is either a {@link NiftyInternalFrame} or a {@link NiftyFrame}.
     */
    public NiftyWindow getWindowContainer() {
        return windowContainer;
    }

    /**
     * Returns the window container type being <code>CONTAINER_NONE</code>,
     * <code>CONTAINER_INTERNAL</code> or <code>CONTAINER_EXTERNAL</code>.
     */
    public int getWindowContainerType() {
        return containerType;
    }

    /**
     * State is saved first, while the container is still live. The listener is removed before
     * closeFrame, so events caused by the close itself are not routed to the hooks. The content
     * pane is then replaced with an empty panel, which takes this pane out of the old container so
     * that a new container can hold it, and the title component is cleared for the same reason.
     * Does nothing when no container exists.
     */
    private void removeWindowContainer() {
        if (windowContainer == null) {
            return;
        }

        storeWindowContainerProperties();
        storeWindowContainerBounds();

        if (containerType == CONTAINER_EXTERNAL) {
            java.awt.Window frame = (java.awt.Window)windowContainer;
            frame.removeWindowListener(windowContainerListener);
        } else if (containerType == CONTAINER_INTERNAL) {
            ((NiftyInternalFrame)windowContainer).removeInternalFrameListener(windowContainerListener);
        }

        windowContainer.closeFrame();
        windowContainer.setContentPane(new JPanel());
        windowContainer.setTitleComponent(null);
        windowContainer = null;
        containerType = CONTAINER_NONE;
        open = false;
    }

    /**
     * Reads every forwarded property back into its field so the next container starts from the
     * current state. The three client properties come from the root pane above this pane, so the
     * pane must still be inside a root pane when this runs; a value of another type in those
     * properties fails the casts.
     */
    private void storeWindowContainerProperties() {
        titleComponent = windowContainer.getTitleComponent();
        rightTitleComponent = windowContainer.getRightTitleComponent();
        activeIcon = windowContainer.getActiveIcon();
        inactiveIcon = windowContainer.getInactiveIcon();
        title = windowContainer.getTitle();
        shortTitle = windowContainer.getShortTitle();
        titleVisible = windowContainer.isTitleVisible();
        resizable = windowContainer.isResizable();
        movable = windowContainer.getMovable();
        locked = windowContainer.isLocked();
        closable = windowContainer.isClosable();
        escapeActionListener = windowContainer.getEscapeActionListener();
        iconified = windowContainer.isIconified();
        alwaysOnTop = windowContainer.isAlwaysOnTop();
        jMenuBar = windowContainer.getJMenuBar();
        activeBackground = windowContainer.getActiveBackground();
        inactiveBackground = windowContainer.getInactiveBackground();
        scaleFactor = (Double)getRootPane().getClientProperty("JComponent.scaleFactor");
        fixedTitleWidth = (Integer)getRootPane().getClientProperty("TitlePane.fixedWidth");
        overriddenIcon = (Icon)getRootPane().getClientProperty("overriddenTitleIcon");
    }

    /**
     * Normal bounds, not current bounds, are stored, so a maximized window is restored to its
     * unmaximized size and then maximized again through the saved state.
     */
    private void storeWindowContainerBounds() {
        maximized = windowContainer.getMaximized();
        normalBounds = windowContainer.getNormalBounds();
    }

    /**
     * Counterpart of storeWindowContainerProperties, run by open() before the frame is attached to
     * a desktop. A vetoed iconify leaves the container in its current state. The menu bar is set
     * only when one is stored. Calling setTransferHandler with the current handler runs the
     * override below, which chains the pane's handler into the new container. The client
     * properties are written to the root pane above this pane once it has become the container's
     * content pane.
     */
    private void configureWindowContainerProperties() {
        windowContainer.setTitleComponent(titleComponent);
        windowContainer.setRightTitleComponent(rightTitleComponent);
        windowContainer.setInactiveIcon(inactiveIcon);
        windowContainer.setActiveIcon(activeIcon);
        windowContainer.setTitle(title);
        windowContainer.setShortTitle(shortTitle);
        windowContainer.setSkinID(skinID);
        windowContainer.setTitleVisible(titleVisible);
        windowContainer.setResizable(resizable);
        windowContainer.setMovable(movable);
        windowContainer.setLocked(locked);
        windowContainer.setClosable(closable);
        windowContainer.setEscapeActionListener(escapeActionListener);
        windowContainer.setAlwaysOnTop(alwaysOnTop);
        try {
            windowContainer.setIconified(iconified);
        } catch (PropertyVetoException e) {
            // vetoed iconification is ignored
        }
        windowContainer.setActiveBackground(activeBackground);
        windowContainer.setInactiveBackground(inactiveBackground);
        windowContainer.setContentPane(getContentPane());
        if (jMenuBar != null) {
            windowContainer.setJMenuBar(jMenuBar);
        }
        setTransferHandler(getTransferHandler());
        getRootPane().putClientProperty("JComponent.scaleFactor", scaleFactor);
        getRootPane().putClientProperty("TitlePane.fixedWidth", fixedTitleWidth);
        getRootPane().putClientProperty("overriddenTitleIcon", overriddenIcon);
    }

    /**
     * Packing first means that a maximize starts from the restored normal bounds. A veto is only
     * logged.
     */
    public void configureWindowContainerBounds() {
        pack();
        try {
            windowContainer.setMaximized(maximized);
        } catch (PropertyVetoException e) {
            // does not happen
            LOGGER.log(Level.WARNING, "Shouldn't happen", e);
        }
    }

    @Override
    public JMenuBar getJMenuBar() {
        return jMenuBar;
    }

    @Override
    public void setJMenuBar(JMenuBar jMenuBar) {
        this.jMenuBar = jMenuBar;
        if (windowContainer != null) {
            windowContainer.setJMenuBar(jMenuBar);
        }
    }

    /**
     * Opens the window.
     */
    public void open() {
        if (open) {
            windowContainer.show();
            return;
        }

        if (containerType == CONTAINER_NONE) {
            if (desktopPane == null) {
                setWindowContainerType(CONTAINER_EXTERNAL);
            } else {
                setWindowContainerType(CONTAINER_INTERNAL);
            }
        }

        ensureWindowContainer();
        configureWindowContainerProperties();
        attachWindowContainer();
        configureWindowContainerBounds();

        windowContainer.show();
        open = true;
    }

    /**
     * Conceals the window.
     */
    public void conceal() {
        if (windowContainer != null) {
            windowContainer.hide();
        }
    }

    /**
     * Closes the window.
     */
    public void close() {
        if (windowContainer != null) {
            windowContainer.closeFrame();
        }
    }

    /**
     * If the <code>windowContainer</code> is null this
     * method creates one before we open the window for the first
     * time.
     */
    public void ensureWindowContainer() {
        if (windowContainer != null) {
            return;
        }

        NiftyWindow newWindowContainer;
        if (containerType == CONTAINER_INTERNAL) {
            newWindowContainer = new NiftyInternalFrame();
        } else {
            newWindowContainer = new NiftyFrame();
        }

        if (containerType == CONTAINER_INTERNAL) {
            ((NiftyInternalFrame)newWindowContainer).setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
            ((NiftyInternalFrame)newWindowContainer).addInternalFrameListener(windowContainerListener);
        } else {
            ((java.awt.Window)newWindowContainer).addWindowListener(windowContainerListener);
            ((NiftyFrame)newWindowContainer).setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        }

        if (name != null) {
            newWindowContainer.setName(name);
        }

        windowContainer = newWindowContainer;
    }

    /**
     * Use this method to override the default settings where the NiftyWindowPane
     * decides by looking for a NiftyDesktop how to display the window.
     *
     * <p>You can use {@link NiftyWindowPane#CONTAINER_NONE}, {@link NiftyWindowPane#CONTAINER_INTERNAL}
     * and {@link NiftyWindowPane#CONTAINER_EXTERNAL} to decide if you want your window to be
     * managed and moved by a desktop or if it should behave like a {@link java.awt.Window}.</p>
     */
    public void setWindowContainerType(int containerType) {
        if (this.containerType == containerType) {
            return;
        }
        removeWindowContainer();
        if (containerType == CONTAINER_NONE) {
            return;
        }
        this.containerType = containerType;
    }

    /**
     * Is invoked when a Window was activated.
     */
    public void windowActivated() {
    }

    /**
     * Is invoked when a Window has been closed. Removes the
     * current window container.
     */
    public void windowClosed() {
        removeWindowContainer();
    }

    /**
     * Is invoked when a Window is about to close and can be overridden to
     * customize close handling.
     */
    public void windowClosing() {
        if (windowContainer != null) {
            windowContainer.dispose();
        }
    }

    /**
     * Is invoked when a Window was deactivated.
     */
    public void windowDeactivated() {
    }

    /**
     * Is invoked when a Window was de-iconified.
     */
    public void windowDeiconified() {
    }

    /**
     * Is invoked when a Window was iconified.
     */
    public void windowIconified() {
    }

    /**
     * Invoked the first time a Window is made visible.
     */
    public void windowOpened() {
    }

    /**
     * Disposes the current interior window.
     */
    @Override
    public void dispose() {
        removeWindowContainer();
    }

    /**
     * Null whenever no container exists, which getScaleFactor and setScaleFactor check for.
     */
    @Override
    public NiftyRootPane getNiftyRootPane() {
        if (windowContainer != null) {
            return windowContainer.getNiftyRootPane();
        }
        return null;
    }
    /**
     * The pane is its own content; configureWindowContainerProperties installs it in each new
     * container.
     */
    @Override
    public Container getContentPane() {
        return this;
    }
    /**
     * Only forwards to a live container; getContentPane still returns this pane afterwards, and
     * the call is ignored while no container exists.
     */
    @Override
    public void setContentPane(Container contentPane) {
        if (windowContainer != null) {
            windowContainer.setContentPane(contentPane);
        }
    }
    /**
     * This and the following frame operations forward to the container and are silently ignored
     * while none exists; nothing is stored for later.
     */
    @Override
    public void beginDraggingFrame() {
        if (windowContainer != null) {
            windowContainer.beginDraggingFrame();
        }
    }
    @Override
    public void dragFrame(int newX, int newY) {
        if (windowContainer != null) {
            windowContainer.dragFrame(newX, newY);
        }
    }
    @Override
    public void endDraggingFrame() {
        if (windowContainer != null) {
            windowContainer.endDraggingFrame();
        }
    }
    @Override
    public void beginResizingFrame(int direction) {
        if (windowContainer != null) {
            windowContainer.beginResizingFrame(direction);
        }
    }
    @Override
    public void endResizingFrame() {
        if (windowContainer != null) {
            windowContainer.endResizingFrame();
        }
    }
    @Override
    public void closeFrame() {
        if (windowContainer != null) {
            windowContainer.closeFrame();
        }
    }
    @Override
    public void iconifyFrame() {
        if (windowContainer != null) {
            windowContainer.iconifyFrame();
        }
    }
    @Override
    public void restoreFrame() {
        if (windowContainer != null) {
            windowContainer.restoreFrame();
        }
    }
    @Override
    public void maximizeFrame() {
        if (windowContainer != null) {
            windowContainer.maximizeFrame();
        }
    }
    @Override
    public void resizeFrame(int newX, int newY, int newWidth, int newHeight) {
        if (windowContainer != null) {
            windowContainer.resizeFrame(newX, newY, newWidth, newHeight);
        }
    }
    @Override
    public void toFront() {
        if (windowContainer != null) {
            windowContainer.toFront();
        }
    }
    @Override
    public void doDefaultCloseAction() {
        if (windowContainer != null) {
            windowContainer.doDefaultCloseAction();
        }
    }
    /**
     * Returns the field rather than the container's value.
     */
    @Override
    public boolean isClosable() {
        return closable;
    }
    @Override
    public void setClosable(boolean b) {
        closable = b;
        if (windowContainer != null) {
            windowContainer.setClosable(b);
        }
    }
    @Override
    public boolean isIconifiable() {
        if (windowContainer != null) {
            return windowContainer.isIconifiable();
        } else {
            return iconifiable;
        }
    }
    @Override
    public boolean isIconified() {
        if (windowContainer != null) {
            return windowContainer.isIconified();
        } else {
            return iconified;
        }
    }
    @Override
    public void setIconified(boolean b) throws PropertyVetoException {
        iconified = b;
        if (windowContainer != null) {
            windowContainer.setIconified(b);
        }
    }
    @Override
    public int getMovable() {
        if (windowContainer != null) {
            return windowContainer.getMovable();
        } else {
            return movable;
        }
    }
    @Override
    public void setMovable(int movable) {
        this.movable = movable;
        if (windowContainer != null) {
            windowContainer.setMovable(movable);
        }
    }
    @Override
    public boolean isLocked() {
        if (windowContainer != null) {
            return windowContainer.isLocked();
        } else {
            return locked;
        }
    }
    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
        if (windowContainer != null) {
            windowContainer.setLocked(locked);
        }
    }
    /**
     * Without a container a fixed value of 6 is returned; nothing is stored for this property.
     */
    @Override
    public int getMaximizable() {
        if (windowContainer != null) {
            return windowContainer.getMaximizable();
        } else {
            return 6;
        }
    }
    @Override
    public int getMaximized() {
        if (windowContainer != null) {
            return windowContainer.getMaximized();
        } else {
            return maximized;
        }
    }
    /**
     * The field is kept so that configureWindowContainerBounds reapplies the state on the next
     * open(); a veto from the container propagates to the caller after the field has already been
     * updated.
     */
    @Override
    public void setMaximized(int maximized) throws PropertyVetoException {
        this.maximized = maximized;
        if (windowContainer != null) {
            windowContainer.setMaximized(maximized);
        }
    }
    @Override
    public boolean isAlwaysOnTopSupported() {
        if (windowContainer != null) {
            return windowContainer.isAlwaysOnTopSupported();
        } else {
            return true;
        }
    }
    @Override
    public boolean isAlwaysOnTop() {
        if (windowContainer != null) {
            return windowContainer.isAlwaysOnTop();
        } else {
            return alwaysOnTop;
        }
    }
    @Override
    public void setAlwaysOnTop(boolean b) {
        alwaysOnTop = b;
        if (windowContainer != null) {
            windowContainer.setAlwaysOnTop(b);
        }
    }
    /**
     * -1 is returned without a container. The order set below is not stored, so it is lost if no
     * container exists.
     */
    @Override
    public int getZOrder() {
        if (windowContainer != null) {
            return windowContainer.getZOrder();
        } else {
            return -1;
        }
    }
    @Override
    public void setZOrder(int zOrder) {
        if (windowContainer != null) {
            windowContainer.setZOrder(zOrder);
        }
    }
    @Override
    public Rectangle getNormalBounds() {
        if (windowContainer != null) {
            return windowContainer.getNormalBounds();
        } else {
            return normalBounds;
        }
    }
    /**
     * Because pack() prefers stored normal bounds, setting them here also fixes the size used on
     * the next open.
     */
    @Override
    public void setNormalBounds(Rectangle r) {
        normalBounds = r;
        if (windowContainer != null) {
            windowContainer.setNormalBounds(r);
        }
    }
    @Override
    public Color getActiveBackground() {
        if (windowContainer != null) {
            return windowContainer.getActiveBackground();
        } else {
            return activeBackground;
        }
    }
    @Override
    public void setActiveBackground(Color activeBackground) {
        this.activeBackground = activeBackground;
        if (windowContainer != null) {
            windowContainer.setActiveBackground(activeBackground);
        }
    }
    @Override
    public Color getInactiveBackground() {
        if (windowContainer != null) {
            return windowContainer.getInactiveBackground();
        } else {
            return inactiveBackground;
        }
    }
    @Override
    public void setInactiveBackground(Color inactiveBackground) {
        this.inactiveBackground = inactiveBackground;
        if (windowContainer != null) {
            windowContainer.setInactiveBackground(inactiveBackground);
        }
    }
    @Override
    public void removeNotify() {
        super.removeNotify();
    }
    @Override
    public void setEscapeActionListener(ActionListener actionListener) {
        escapeActionListener = actionListener;
        if (windowContainer != null) {
            windowContainer.setEscapeActionListener(actionListener);
        }
    }
    @Override
    public ActionListener getEscapeActionListener() {
        if (windowContainer != null) {
            return windowContainer.getEscapeActionListener();
        } else {
            return escapeActionListener;
        }
    }
    /**
     * The pane always keeps the handler itself. If the container's handler is a
     * DefaultTransferHandler, the new handler is set as its chained handler instead of replacing
     * it, so the container keeps its own handler; any other container handler is simply replaced.
     */
    @Override
    public void setTransferHandler(TransferHandler newHandler) {
        super.setTransferHandler(newHandler);
        if (windowContainer == null) {
            return;
        }
        javax.swing.TransferHandler containerHandler = windowContainer.getTransferHandler();
        if (containerHandler instanceof DefaultTransferHandler) {
            DefaultTransferHandler transferHandler = (DefaultTransferHandler)containerHandler;
            transferHandler.setChainedTransferHandler(newHandler);
        } else {
            windowContainer.setTransferHandler(newHandler);
        }
    }
    @Override
    public Shape getWindowShape() {
        return windowContainer != null ? windowContainer.getWindowShape() : null;
    }
    /**
     * Not stored on the pane, so a shape set while no container exists is lost.
     */
    @Override
    public void setWindowShape(Shape shape) {
        if (windowContainer != null)
            windowContainer.setWindowShape(shape);
    }

    /**
     * Reads the live root pane's client property when a container exists and the stored field
     * otherwise; ScalableUISupport turns that raw value, which may be null, into a double.
     */
    public double getScaleFactor() {
        NiftyRootPane rootPane = getNiftyRootPane();
        Object scaleFactorPropertyValue = rootPane != null ? rootPane.getClientProperty("JComponent.scaleFactor") : scaleFactor;
        return ScalableUISupport.getScaleFactorValue(scaleFactorPropertyValue);
    }

    /**
     * A factor of exactly 1 is stored as null, so no client property is kept for it; for example,
     * 1.0 stores null and 1.5 stores 1.5. Putting null on the root pane removes the property.
     * Without a container, only the field changes, and configureWindowContainerProperties applies
     * it on the next open().
     */
    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor == 1 ? null : scaleFactor;
        NiftyRootPane rootPane = getNiftyRootPane();
        if (rootPane != null)
            rootPane.putClientProperty("JComponent.scaleFactor", this.scaleFactor);
    }
}
