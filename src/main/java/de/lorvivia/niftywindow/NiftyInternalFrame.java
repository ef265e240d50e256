package de.lorvivia.niftywindow;

import de.lorvivia.clienttoolkit.desktop.FixedInternalFrame;
import de.lorvivia.niftywindow.plaf.basic.BasicNiftyInternalFrameUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.swing.DesktopManager;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JRootPane;
import javax.swing.TransferHandler;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.InternalFrameUI;

/**
 * A lightweight window based on the {@link javax.swing.JInternalFrame}
 * that implements the {@link NiftyWindow} interface.
 */
public class NiftyInternalFrame extends FixedInternalFrame implements NiftyWindow {

	/**
	 * Defines the directions in which the window can be moved
	 */
	int movable = MOVABLE_BOTH;
    private boolean locked=false;             // Indicates if the window is locked

	/**
	 *  Defines the component that is visible as the main title
	 */
	protected JComponent titleComponent;

	/**
	 *  Defines the component that is visible as the right title
	 */
	protected JComponent rightTitleComponent;

	/**
	 * Defines the icon that will be shown as the title in the main components
	 * when the window is active.
	 */
	protected Icon activeIcon;

	/**
	 * Defines the icon that will be shown as the title in the main components
	 * when the window is not active.
	 */
	protected Icon inactiveIcon;

	/**
	 * Property change handler of this frame; it ignores all events.
	 */
	protected PropertyChangeListener propertyChangeHandler;

	/**
	 * The short title of the window.
	 */
	protected String shortTitle;

	/**
	 * Defines the SkinID for this window
	 */
	private String skinID;

	/**
	 * Controls the JInternalFrame title visibility
	 */
	protected boolean titleVisible;

	/**
	 * The background color when the window is active
	 */
	private Color activeBackground;

	/**
	 * The background color when the window is inactive
	 */
	private Color inactiveBackground;

	/**
	 * the action listener for the escape key
	 */
	private ActionListener escapeActionListener = null;

	/**
	 * the shape to be handled for the hit test point inside the window
	 */
	private Shape shape;

	/**
	 * Creates a closable, iconifiable, maximizable and resizable internal frame.
	 */
	public NiftyInternalFrame() {
        propertyChangeHandler = new PropertyChangeHandler();
        initComponents();
	}

	/**
	 * Always reports undecorated, whatever decorations the UI paints; callers of the NiftyWindow
	 * interface see this frame as undecorated.
	 */
	public boolean isUndecorated() {
		return true;
	}

	/**
	 * Sizes the frame to its preferred size and does not validate or relocate it, unlike a
	 * top-level window's pack.
	 */
	public void pack() {
		setSize(getPreferredSize());
	}

	/**
	 * Brings the frame up from any state: an iconified frame is first restored (a vetoed restore
	 * is ignored and showing goes on), a visible but inactive frame is raised, and a hidden one is
	 * shown. If the frame ends up selected, focus returns to the last focused subcomponent.
	 */
	public void show() {
		if (isIcon()) {
			try {
				super.setIcon(false);
			} catch (PropertyVetoException e) {}
		}
		if (isVisible()) {
			if (!isActive()) {
				super.toFront();
			}
		} else {
			super.show();
		}
		if (isSelected()) {
			restoreSubcomponentFocus();
		}
	}

	@Override
	protected JRootPane createRootPane() {
		return new NiftyRootPane();
	}

	public NiftyRootPane getNiftyRootPane() {
		return (NiftyRootPane) getRootPane();
	}

	@Override
	public boolean isResizable() {
		// A maximized frame always reports resizable, even when resizing was switched off, so
		// maximized frames can still be resized by the UI; once restored, the stored flag applies
		// again.
		if (super.isMaximum()) {
			return true;
		} else {
			return super.isResizable();
		}
	}

	public JComponent getTitleComponent() {
		return titleComponent;
	}

	/**
	 * Keeps the frame's copy and the root pane's copy of the title component in step; the root
	 * pane fires its own property change before this frame fires its change.
	 */
	public void setTitleComponent(JComponent titleComponent) {
		JComponent oldValue = this.titleComponent;
		this.titleComponent = titleComponent;
		getNiftyRootPane().setTitleComponent(titleComponent);
		firePropertyChange(TITLECOMPONENT_PROPERTY, oldValue, titleComponent);
	}

	public JComponent getRightTitleComponent() {
		return rightTitleComponent;
	}

	/**
	 * Same order as setTitleComponent: the root pane is updated first, then this frame's listeners
	 * get the change.
	 */
	public void setRightTitleComponent(JComponent rightTitleComponent) {
		JComponent oldValue = this.rightTitleComponent;
		this.rightTitleComponent = rightTitleComponent;
		getNiftyRootPane().setRightTitleComponent(rightTitleComponent);
		firePropertyChange(RIGHT_TITLE_COMPONENT_PROPERTY, oldValue, rightTitleComponent);
	}

	public void setNormalBounds(Rectangle bounds) {
		// null is passed to the default implementation; other bounds are
		// applied as current bounds only while the window is neither
		// maximized nor iconified, otherwise they are ignored
		if (bounds == null) {
			// With bounds set, this method moves the frame at once instead of only recording
			// restore bounds, so a call on a normal frame changes its visible position and size.
			super.setNormalBounds(bounds);
		} else {
			if (!isMaximum() && !isIcon()) {
				setBounds(bounds);
			}
		}
	}

	/**
	 * Always installs the basic nifty UI, whatever look and feel is active, then asks the root
	 * pane for frame decorations.
	 */
	public void updateUI() {
		setUI((InternalFrameUI)BasicNiftyInternalFrameUI.createUI(this));
		getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
	}

	@Override
	public void setSelected(boolean b) throws PropertyVetoException {
		boolean oldValue = isSelected();

		// Reselecting a selected frame only puts focus back on its last focused subcomponent; no
		// veto check is made and no events are fired.
		if ( b && oldValue ) {
			restoreSubcomponentFocus();
			return;
		}

		if ( oldValue == b ) {
			return;
		}

		Boolean oldValueObj = oldValue;
		Boolean newValueObj = b;

		// A veto throws here before any state has changed, so a vetoed change leaves selection,
		// focus and events untouched.
		fireVetoableChange(IS_SELECTED_PROPERTY, oldValueObj, newValueObj);

		// Focus is restored before the selected flag is set, and only while the frame or, when
		// iconified, its desktop icon is on screen; asking for focus on a hidden component would
		// not succeed.
		if ( b && ( isIcon() ? getDesktopIcon().isShowing() : isShowing() ) ) {
			restoreSubcomponentFocus();
		}

		isSelected = b;

		firePropertyChange(IS_SELECTED_PROPERTY, oldValue, isSelected);

		if (isSelected()) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_ACTIVATED);
		} else {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_DEACTIVATED);
		}
		repaint();

		// ACTIVE_PROPERTY is fired last, after the selection change, the activation event and the
		// repaint, so listeners of "active" see the frame already in its new state.
		firePropertyChange(ACTIVE_PROPERTY, oldValueObj, newValueObj);
	}

	/**
	 * Clears the selected flag for the duration of the superclass call, so the superclass looks up
	 * the recorded focus owner and does not take the selected-frame path; the finally block puts
	 * the flag back even if the call throws.
	 */
	public Component getMostRecentFocusOwner() {
		boolean oldIsSelected = isSelected;
		isSelected = false;
		try {
			return super.getMostRecentFocusOwner();
		} finally {
			isSelected = oldIsSelected;
		}
	}

	public boolean isActive() {
		return isSelected();
	}

	public boolean isIconified() {
		return isIcon();
	}

	public void setIconified(boolean iconified) throws PropertyVetoException {
		setIcon(iconified);
	}

	public int getMaximized() {
		return isMaximum() ? MAXIMIZED_BOTH : MAXIMIZED_NONE;
	}

	public void setMaximum(boolean b) throws PropertyVetoException {
		// Reads the old state before anything changes, since super.setMaximum alters isMaximum.
		int oldValue = getMaximized();
		// Stores the current bounds as restore bounds only when going from normal to maximized.
		// Calling this again while already maximized keeps the stored bounds, which are not the
		// maximized ones.
		if (b && !isMaximum()) {
			super.setNormalBounds(getBounds());
		}
		super.setMaximum(b);
		// The change event is fired even when the state is unchanged; Component.firePropertyChange
		// drops events whose old and new values are equal.
		firePropertyChange(MAXIMIZED_PROPERTY, oldValue, b ? MAXIMIZED_BOTH : MAXIMIZED_NONE);
	}

	public void setMaximized(int maximized) throws PropertyVetoException {
		// Any value other than MAXIMIZED_NONE, MAXIMIZED_HORIZ alone too, maximizes in both
		// directions; this frame has no partial maximization.
		setMaximum(maximized != MAXIMIZED_NONE);
	}

	public int getMaximizable() {
		return isMaximizable() ? MAXIMIZED_BOTH : MAXIMIZED_NONE;
	}

	public Icon getActiveIcon() {
		return activeIcon;
	}

	public void setActiveIcon(Icon icon) {
		activeIcon = icon;
	}

	public Icon getInactiveIcon() {
		return inactiveIcon;
	}

	public void setInactiveIcon(Icon icon) {
		inactiveIcon = icon;
        // The inactive icon is also set as the frame icon. setActiveIcon only stores its icon, and
        // the frame icon is left unchanged.
        setFrameIcon(icon);
	}

	public boolean isAlwaysOnTopSupported() {
		return false;
	}

	public boolean isAlwaysOnTop() {
		return false;
	}

	public void setAlwaysOnTop(boolean b) {
	}

	/**
	 * The returned index is relative to the parent container; -1 means the frame has no parent.
	 */
	public int getZOrder() {
		Container parent = getParent();
		if (parent != null) {
			return parent.getComponentZOrder(this);
		}
		return -1;
	}

	public void setZOrder(int index) {
		Container parent = getParent();
		if (parent != null) {
			parent.setComponentZOrder(this, index);
		}
	}

    private void initComponents() {
        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        setTitle("NiftyInternalFrame");
        // A transfer handler that refuses every import stops drops onto the frame itself.
        setTransferHandler(new TransferHandler(null) {
			@Override
			public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
				return false;
			}
		});
    }

	/**
	 * Returns null when the frame is not on a desktop pane. The drag and resize methods below call
	 * into the result without a check, so they throw NullPointerException for a frame that has no
	 * desktop.
	 */
	public DesktopManager getDesktopManager() {
		JDesktopPane desktopPane;
		desktopPane = getDesktopPane();
		if (desktopPane != null) {
			return desktopPane.getDesktopManager();
		}
		return null;
	}

	public void beginDraggingFrame() {
		getDesktopManager().beginDraggingFrame(this);
	}

	public void endDraggingFrame() {
		getDesktopManager().endDraggingFrame(this);
	}

	public void dragFrame(int newX, int newY) {
		getDesktopManager().dragFrame(this, newX, newY);
	}

	public void beginResizingFrame(int direction) {
		getDesktopManager().beginResizingFrame(this, direction);
	}

	public void endResizingFrame() {
		getDesktopManager().endResizingFrame(this);
	}

	public void resizeFrame(int newX, int newY, int newWidth, int newHeight) {
		getDesktopManager().resizeFrame(this, newX, newY, newWidth, newHeight);
	}


	// ==========================================
	// NiftyWindow implementations

	public int getMovable() {
		return movable;
	}

	public void setMovable(int movable) {
		int oldValue = this.movable;
		this.movable = movable;
		firePropertyChange(MOVABLE_PROPERTY, oldValue, movable);
	}
	
	public boolean isLocked() {
        return locked;
    }

	/**
	 * Fires LOCKED_PROPERTY; when the value has not changed, no listener is told.
	 */
	public void setLocked(boolean locked) {
		boolean wasLocked = this.locked;
        this.locked=locked;
        firePropertyChange(LOCKED_PROPERTY, wasLocked, this.locked);
    }

	public String getShortTitle() {
		return shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		String oldValue = this.shortTitle;
		this.shortTitle = shortTitle;
		firePropertyChange(SHORT_TITLE_PROPERTY, oldValue, shortTitle);
	}

	public String getSkinID() {
		return skinID;
	}

	public void setSkinID(String skinID) {
		String oldValue = this.skinID;
		this.skinID = skinID;
		firePropertyChange(SKIN_ID_PROPERTY, oldValue, skinID);
	}

	public boolean isTitleVisible() {
		return titleVisible;
	}

	public void setTitleVisible(boolean titleVisible) {
		boolean oldValue = this.titleVisible;
		this.titleVisible = titleVisible;
		firePropertyChange(TITLEVISIBLE_PROPERTY, oldValue, titleVisible);
	}

	// =========================================
	// Frame actions of NiftyWindow

	public void closeFrame() {
		try {
			setClosed(true);
		} catch(PropertyVetoException ignore) {}
	}

	/**
	 * Restores one step at a time: an iconified frame is only deiconified, even if it was
	 * maximized before; a second call un-maximizes it.
	 */
	public void restoreFrame() {
		try {
			if (isIconified()) {
				setIconified(false);
			} else if (getMaximized() != MAXIMIZED_NONE) {
				setMaximized(MAXIMIZED_NONE);
			}
		} catch(PropertyVetoException ignore) {}
	}

	public void iconifyFrame() {
		try {
			setIconified(true);
		} catch(PropertyVetoException ignore) {}
	}

	public void maximizeFrame() {
		try {
			setMaximized(MAXIMIZED_BOTH);
		} catch(PropertyVetoException ignore) {}
	}

	/**
	 * A vetoed selection change is silently dropped; callers get no sign that the frame stayed in
	 * its old state.
	 */
	public void setActive(boolean active) {
		try {
			setSelected(active);
		} catch(PropertyVetoException ignore) {}
	}

	// ===============================================
	// Embedded Classes

	class PropertyChangeHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {

		}
	}

	/**
	 * Gets the background color when the NiftyInternalFrame is active
	 *
	 * @return the background color when active
	 */
	public Color getActiveBackground() {
		return activeBackground;
	}

	/**
	 * Sets the background color when the NiftyInternalFrame is active
	 *
	 * @param activeBackground the background color when active
	 */
	public void setActiveBackground(Color activeBackground) {
		this.activeBackground = activeBackground;
	}

	/**
	 * Gets the background color when the NiftyInternalFrame is inactive
	 *
	 * @return the background color when inactive
	 */
	public Color getInactiveBackground() {
		return inactiveBackground;
	}

	/**
	 * Sets the background color when the NiftyInternalFrame is inactive
	 *
	 * @param inactiveBackground the background color when inactive
	 */
	public void setInactiveBackground(Color inactiveBackground) {
		this.inactiveBackground = inactiveBackground;
	}

    /**
     * Sets the escape action listener for the trigger key escape
     *
     * @param actionListener the action listener to handle the escape key event
     */
    public void setEscapeActionListener(ActionListener actionListener) {
		// Rebinds the escape key only when the listener actually changes. Passing null removes the
		// binding from the root pane's focused-window input map.
		if (escapeActionListener != actionListener) {
			if (actionListener != null) {
				getRootPane().registerKeyboardAction(actionListener, ESC_KEYSTROKE, JComponent.WHEN_IN_FOCUSED_WINDOW);
			} else {
				getRootPane().unregisterKeyboardAction(ESC_KEYSTROKE);
			}
			escapeActionListener = actionListener;
		}
	}

    /**
     * Gets the escape action listener for the trigger key escape
     *
     * @return the action listener to handle the escape key event
     */
    public ActionListener getEscapeActionListener() {
		return escapeActionListener;
	}

	/**
	 * Gets the window shape. This is used to handle the hit test for the
	 * contains() method. If the shape is null, only the default bounds are
	 * checked.
	 *
	 * @return the window shape to be checked for the hit test, may be null
	 */
	public Shape getWindowShape() {
		return shape;
	}

	/**
	 * Defines the window shape. This is used to handle the hit test for the
	 * contains() method. If the shape is null, only the default bounds are
	 * checked.
	 *
	 * @param shape the window shape to be checked for the hit test, may be null
	 */
	public void setWindowShape(Shape shape) {
		this.shape = shape;
	}

	@Override
	public boolean contains(int x, int y) {
		// The shape can only narrow the hit area: a point has to be inside both the bounds and the
		// shape, and shape coordinates are frame-local, like x and y.
		return super.contains(x, y) && (shape == null || shape.contains(x, y));
	}
}
