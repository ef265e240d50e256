package de.lorvivia.niftywindow;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

/**
 * Common API for nifty windows, both internal frames and top-level frames, so that the UI and
 * desktop code can treat them alike. Many methods match the signatures of Component and
 * JInternalFrame, so implementations get them by inheritance.
 */
public interface NiftyWindow  {

    /** The property name for the window title. */
    public static final String TITLE_PROPERTY = "title";

    /** The property name for the window short title. */
    public static final String SHORT_TITLE_PROPERTY = "shortTitle";

    /**
     *  Defines the skinID of the window.
     */
    public static final String SKIN_ID_PROPERTY = "skinID";

    /**
     * Defines whether the title of the window is visible or not.
     */
    public static final String TITLEVISIBLE_PROPERTY = "titleVisible";

    /** Bound property for {@code active}. */
    public static final String ACTIVE_PROPERTY = "active";

    /**
     * Controls whether or not this window can be closed by
     * the user.
     */
    public static final String CLOSABLE_PROPERTY = "closable";

    /**
     * Controls whether or not this window can be maximized
     * by the user.
     */
    public static final String MAXIMIZABLE_PROPERTY = "maximizable";

    /**
     * Controls whether or not this window can be minimized
     * by the user.
     */
    public static final String ICONIFIABLE_PROPERTY = "iconifiable";

    /**
     * Controls whether or not this window can be resized by
     * the user.
     */
    public static final String RESIZABLE_PROPERTY = "resizable";

    /**
     * Identifier for the maximized property.
     */
    public static final String MAXIMIZED_PROPERTY = "maximized";

    /**
     * Identifier for the movable property.
     */
    public static final String MOVABLE_PROPERTY = "movable";
	
	/**
	 * Identifies if the window is locked.
	 */
	public static final String LOCKED_PROPERTY = "locked";
    
    /**
     * Identifier for the "alwaysOnTop" property.
     */
    public static final String ALWAYS_ON_TOP_PROPERTY = "alwaysOnTop";

    /** The property name for the title component. */
    public static final String TITLECOMPONENT_PROPERTY = "titleComponent";

    /** The property name for the right title component. */
    public static final String RIGHT_TITLE_COMPONENT_PROPERTY = "rightTitleComponent";


    /** The property name for the menubar of the window. */
    public static final String JMENUBAR_PROPERTY = "jMenuBar";


    /**
     * Indicates the maximization state of the window, and the window is
     * not maximized, either horizontally or vertically.
     */
    public static final int MAXIMIZED_NONE = 0;

    /**
     * Indicates the maximization state of the window, and the window is
     * maximized horizontally.
     * <br>
     * {@code MAXIMIZED_HORIZ} can be or-ed with {@code MAXIMIZED_VERT}
     * to provide the full maximization state: {@code MAXIMIZED_BOTH}.
     */
    public static final int MAXIMIZED_HORIZ = 2;

    /**
     * Indicates the maximization state of the window, and the window is
     * maximized vertically.
     * <br>
     * {@code MAXIMIZED_VERT} can be or-ed with {@code MAXIMIZED_HORIZ}
     * to provide the full maximization state: {@code MAXIMIZED_BOTH}.
     */
    public static final int MAXIMIZED_VERT = 4;

    /**
     * Indicates the maximization state of the window, and the window is
     * maximized both vertically and horizontally.
     * <br>
     * {@code MAXIMIZED_BOTH} is equal to
     * {@code (MAXIMIZED_HORIZ | MAXIMIZED_VERT)} value.
     *
     * @see #MAXIMIZED_HORIZ
     * @see #MAXIMIZED_VERT
     * @see #MAXIMIZED_NONE
     */
    public static final int MAXIMIZED_BOTH = MAXIMIZED_HORIZ | MAXIMIZED_VERT;

    /**
     * Indicates that the window is not movable.
     */
    public static final int MOVABLE_NONE = 0;

    /**
     * Indicates the window is movable only horizontally.
     */
    public static final int MOVABLE_HORIZ = 1;

    /**
     * Indicates the window is movable only vertically.
     */
    public static final int MOVABLE_VERT = 2;

    /**
     * Indicates the window is movable both horizontal and vertical.
     */
    public static final int MOVABLE_BOTH = MOVABLE_HORIZ | MOVABLE_VERT;

    /**
     * The key stroke (release of the escape key) that triggers the
     * escape action listener of the window.
     */
    public static final KeyStroke ESC_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
    
    // ======================
    // Methods
    
    public NiftyRootPane getNiftyRootPane();
    
    /**
     * The getters and setters for content pane, title, size, bounds and listeners below mirror
     * Swing signatures on purpose, so that subclasses of JInternalFrame or JFrame satisfy them
     * without extra code.
     */
    public Container getContentPane();
    
    public void setContentPane(Container contentPane);
    
    /**
     * Returns <code>true</code>, if this window is active;
     * otherwise, {@code false} is returned.
     *
     * @return true if this window is active
     * @see #setActive
     */
    public boolean isActive();

    /**
     * If <code>b==true</code>, attempts to make this window
     * active; otherwise, attempts to deactivate this window.
     *
     * @param b whether or not this window should become active or not
     * @see #isActive
     */
    public void setActive(boolean b);

    /**
     * Returns whether or not this window can be closed by the user.
     *
     * @return {@code true} if this window can be closed by the user; {@code false} otherwise
     * @see #setClosable
     */
    public boolean isClosable();

    /**
     * Sets whether this window can be closed by the user.
     *
     * @param closable {@code true} to allow the window to be
     *             closed; {@code false} otherwise
     * @see #isClosable
     */
    public void setClosable(boolean closable);
    
    /**
     * Returns whether this window can be iconified.
     *
     * @return {@code true} if this window can be iconified by
     *     the user; {@code false} otherwise
     */
    public boolean isIconifiable();
    
    /**
     * Returns whether the window is currently iconified.
     *
     * @return {@code true} if this window is currently iconified;
     *     {@code false} otherwise
     * @see #setIconified
     */
    public boolean isIconified();
    
    /**
     * Attempts to iconify the window.
     *
     * @param iconified a {@code boolean} specifying whether
     *     the window should be iconified
     * @throws PropertyVetoException if the change is vetoed
     * @see #isIconified
     */
    public void setIconified(boolean iconified) throws PropertyVetoException;
    
    /**
     * Returns whether the window is resizable.
     *
     * @return {@code true} if this window is resizable by
     *          the user; {@code false} otherwise
     * @see #setResizable
     */
    public boolean isResizable();
    
    /**
     * Sets whether this window can be resized by the user.
     *
     * @param resizable {@code true} to allow the window to be
     *                  sizable; {@code false} otherwise
     * @see #isResizable
     */
    public void setResizable(boolean resizable);

    /**
     * Retrieves the directions in which the window can be moved.
     * @return one of the {@code MOVABLE_*} values
     */
    public int getMovable();
    
    /**
     * Sets the directions in which this window can be moved by the user.
     * @param movable one of the {@code MOVABLE_*} values
     */
    public void setMovable(int movable);
	
	/**
     * Retrieves the window locked value.
     *
     * @return the window locked boolean
     */
    public boolean isLocked();

    /**
     * Sets whether this window is locked.
     *
     * @param locked {@code true} to lock the window; {@code false} otherwise
     * @see #isLocked
     */
    public void setLocked(boolean locked);
    
    /**
     * Returns in which directions this window can be maximized.
     *
     * @return one of the {@code MAXIMIZED_*} values
     */
    public int getMaximizable();
    
    /**
     * Returns the maximization state of the window.
     *
     * @return one of the {@code MAXIMIZED_*} values
     */
    public int getMaximized();
    
    /**
     * Sets the maximization state of the window.
     *
     * @param maximized <code>MAXIMIZED_BOTH</code> to maximize the
     *        window; <code>MAXIMIZED_NONE</code> otherwise
     * @throws PropertyVetoException if the change is vetoed
     */
    public void setMaximized(int maximized) throws PropertyVetoException;
    
    /**
     * Indicates whether this window can always be on the top of other windows.
     * @return {@code true} if the always on top functionality is supported
     * @see #setAlwaysOnTop(boolean)
     */
    public boolean isAlwaysOnTopSupported();

    /**
     * Indicates whether this window is always on the top of other windows.
     *
     * @return {@code true} if the window is always on top
     */
    public boolean isAlwaysOnTop();

    /**
     * Sets this window to be always on top.
     *
     * @param alwaysOnTop {@code true} to place the window always on top;
     *                    {@code false} otherwise.
     * @see #isAlwaysOnTop
     */
    public void setAlwaysOnTop(boolean alwaysOnTop);
    
    /**
     * Returns {@code true} if the window is undecorated.
     *
     * @return {@code true} if the window is undecorated;
     *     {@code false} otherwise
     */
    public boolean isUndecorated();
    
    /**
     * Returns the icon shown when the window is active.
     *
     * @return the {@code Icon} of this window when it is active.
     * @see #setActiveIcon
     * @see #getInactiveIcon
     */
    public Icon getActiveIcon();
    
    /**
     * Sets the icon shown when the window is active.
     *
     * @param active the {@code Icon} to display when the window is selected (active).
     * @see #getActiveIcon
     * @see #getInactiveIcon
     */
    public void setActiveIcon(Icon active);
    
    /**
     * Returns the icon shown when the window is inactive.
     *
     * @return the {@code Icon} of this window when it is inactive.
     * @see #setInactiveIcon
     * @see #getActiveIcon
     */
    public Icon getInactiveIcon();
    
    /**
     * Sets the icon shown when the window is inactive.
     *
     * @param inactive the {@code Icon} to display when the window is not selected (inactive)
     * @see #getInactiveIcon
     * @see #getActiveIcon
     */
    public void setInactiveIcon(Icon inactive);

    public ComponentOrientation getComponentOrientation();

    /**
     * Add a PropertyChangeListener to the listener list.
     *
     * @param listener  the PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Removes a PropertyChangeListener from the listener list.
     *
     * @param listener  the PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);

    public void addMouseListener(MouseListener listener);

    public void removeMouseListener(MouseListener listener);

    public void addMouseMotionListener(MouseMotionListener listener);

    public void removeMouseMotionListener(MouseMotionListener listener);

    public int getWidth();

    public int getHeight();

    public JComponent getTitleComponent();

    public void setTitleComponent(JComponent titleComponent);

    public JComponent getRightTitleComponent();

    public void setRightTitleComponent(JComponent titleComponent);

    public Insets getInsets();

    public String getShortTitle();

    public void setShortTitle(String shortTitle);

    public String getTitle();

    public void setTitle(String title);

    public String getName();

    public void setName(String name);

    public String getSkinID();

    public void setSkinID(String skinID);

    public boolean isTitleVisible();

    public void setTitleVisible(boolean visible);

    public Cursor getCursor();

    public void setCursor(Cursor cursor);

    public Dimension getMinimumSize();

    public Dimension getPreferredSize();

    public Dimension getMaximumSize();

    public boolean isValid();

    /**
     * The drag and resize methods pass moves made by the UI on to whatever manages the window's
     * placement; each begin call is expected to be followed by the matching end call.
     */
    public void beginDraggingFrame();

    public void endDraggingFrame();

    public void beginResizingFrame(int direction);

    public void endResizingFrame();

    public void dragFrame(int newX, int newY);

    public void resizeFrame(int newX, int newY, int newWidth, int newHeight);

    /**
     * The frame actions below catch vetoes themselves, so callers cannot tell whether the action
     * took place.
     */
    public void restoreFrame();

    public void iconifyFrame();

    public void maximizeFrame();

    public void closeFrame();

    public void validate();

    public void pack();

    public void show();

    public void toFront();

    public void hide();

    public void dispose();

    public void doDefaultCloseAction();

    public Rectangle getBounds();

    /**
     * Normal bounds are the bounds the window returns to when it is restored from the maximized
     * state.
     */
    public Rectangle getNormalBounds();

    public void setNormalBounds(Rectangle bounds);

    public Dimension getSize();

    public void setSize(Dimension size);

    public Point getLocation();

    public void setLocation(Point location);
    
    /**
     * Returns this window's z-order.
     *
     * @return the z-order of this window or {@code -1} if the
     *      window has no parent
     * @see #setZOrder
     */
    public int getZOrder();
    
    /**
     * Sets this window's z-order within its parent.
     *
     * @param index this window's new z-order
     * @see #getZOrder
     */
    public void setZOrder(int index);

    public JMenuBar getJMenuBar();

    public void setJMenuBar(JMenuBar menu);

    public Color getActiveBackground();

    public void setActiveBackground(Color activerBackground);

    public Color getInactiveBackground();

    public void setInactiveBackground(Color inactiveBackground);
	
	/**
	 * The listener is triggered by the release of ESC_KEYSTROKE while the window has focus; null
	 * removes the binding.
	 */
	public void setEscapeActionListener(ActionListener escapeActionListener);

    public ActionListener getEscapeActionListener();

	/**
	 * Defines the transfer handler for the window.
	 *
	 * @param transferHandler the transfer handler to be used
	 */
	public void setTransferHandler(TransferHandler transferHandler);

	/**
	 * Gets the transfer handler for the window.
	 *
	 * @return the transfer handler or {@code null} if there is no handler available for the window
	 */
	public TransferHandler getTransferHandler();

	/**
	 * Gets the window shape. This is used to handle the hit test for the
	 * contains() method. If the shape is null, only the default bounds are
	 * checked.
	 *
	 * @return the window shape to be checked for the hit test, may be null
	 */
	public Shape getWindowShape();

	/**
	 * Defines the window shape. This is used to handle the hit test for the
	 * contains() method. If the shape is null, only the default bounds are
	 * checked.
	 *
	 * @param shape the window shape to be checked for the hit test, may be null
	 */
	public void setWindowShape(Shape shape);
}
