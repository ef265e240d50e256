/*
 * Swing dialog that plays the NiftyWindow role by keeping the title pane's properties in its own
 * fields and firing a property change for each setter that has one, while the NiftyRootPane made
 * in createRootPane takes the left and right title components directly. All three constructors run
 * init, which places the root pane in the dialog under a MaxRespectingBorderLayout, sets the plain
 * dialog decoration style and attaches NiftyFrame's window handler. Drag and resize callbacks move
 * and size the dialog at once. Iconify, maximize and z-order calls are ignored and report fixed
 * values, and the window shape goes straight to TranslucencyUtilities.
 */
package de.lorvivia.niftywindow;

import de.lorvivia.clienttoolkit.TranslucencyUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;

/**
 * A dialog that implements the {@link NiftyWindow} interface, the dialog counterpart of
 * {@link NiftyFrame}: its NiftyRootPane shows the title pane with title components and menu bar.
 * A dialog cannot be iconified or maximized, so those requests are ignored.
 */
public class NiftyDialog extends JDialog implements NiftyWindow {

    /**
     * Creates a dialog for any owner window; Frame and Dialog owners are the usual ones.
     */
    public static NiftyDialog createDialog(Window owner, String title, boolean modal) {
        // True maps to Dialog.DEFAULT_MODALITY_TYPE, which is application modal, so the dialog
        // blocks every window of the application, not only its owner. Going through the protected
        // Window constructor is what lets any Window be the owner.
        return new NiftyDialog(owner, title, modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
    }

    /**
     * setMovable stores any int it gets; nothing checks it against the MOVABLE constants.
     */
    private int movable = MOVABLE_BOTH;
    private boolean locked = false;
    private boolean closable = true;

    private Icon activeIcon;

    private Icon inactiveIcon;

    private JComponent titleComponent;

    private JComponent rightTitleComponent;

    private String shortTitle;

    private String skinID;

    private boolean titleVisible = true;

    /**
     * Subclasses can assign this field directly, but only setActive fires ACTIVE_PROPERTY, so a
     * direct assignment reaches no listener.
     */
    protected boolean active;

    // Window Color support
    private Color activeBackground;
    private Color inactiveBackground;

    /**
     * Null means no ESC binding is registered; setEscapeActionListener compares against this field
     * by identity.
     */
    private ActionListener escapeActionListener = null;

    public NiftyDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    public NiftyDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    protected NiftyDialog(Window owner, String title, Dialog.ModalityType modalityType) {
        super(owner, title, modalityType);
        init();
    }

    /**
     * As in NiftyFrame, the root pane goes into the dialog itself under a layout that respects
     * maximum sizes; the finally restores the old flag even if layout setup throws.
     */
    private void init() {
        // While root pane checking is on, JDialog forwards setLayout and add to the content pane.
        // Turning it off makes both calls act on the dialog itself.
        final boolean wasRootPaneCheckingEnabled = isRootPaneCheckingEnabled();
        try {
            setRootPaneCheckingEnabled(false);
            setLayout(new MaxRespectingBorderLayout());
            // JDialog has already added the root pane under its first layout. Adding it again
            // removes it and re-adds it, so the new layout records it as the CENTER component.
            if (getRootPane() != null)
                add(getRootPane(), BorderLayout.CENTER);
        }
        finally {
            setRootPaneCheckingEnabled(wasRootPaneCheckingEnabled);
        }

        getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
        addWindowListener(new NiftyFrame.WindowHandler(this));
    }

    @Override
    protected JRootPane createRootPane() {
        // JDialog calls this during its own construction, so the cast in getNiftyRootPane holds
        // unless setRootPane later installs some other JRootPane, in which case it throws
        // ClassCastException.
        return new NiftyRootPane();
    }

    public NiftyRootPane getNiftyRootPane() {
        return (NiftyRootPane) getRootPane();
    }

    public JComponent getTitleComponent() {
        return titleComponent;
    }

    public void setTitleComponent(JComponent titleComponent) {
        // Each setter reads the old value before assigning it, so the event carries both.
        // Component.firePropertyChange sends nothing when the old and new values are equal.
        JComponent oldValue = this.titleComponent;
        this.titleComponent = titleComponent;
        // The root pane is updated before listeners hear of the change, so a listener already sees
        // the new title component in place.
        getNiftyRootPane().setTitleComponent(titleComponent);
        firePropertyChange(TITLECOMPONENT_PROPERTY, oldValue, titleComponent);
    }

    public JComponent getRightTitleComponent() {
        return rightTitleComponent;
    }

    public void setRightTitleComponent(JComponent rightTitleComponent) {
        JComponent oldValue = this.rightTitleComponent;
        this.rightTitleComponent = rightTitleComponent;
        getNiftyRootPane().setRightTitleComponent(rightTitleComponent);
        firePropertyChange(RIGHT_TITLE_COMPONENT_PROPERTY, oldValue, rightTitleComponent);
    }

    public boolean isClosable() {
        return closable;
    }

    /**
     * Without closable the title pane offers no close button and doDefaultCloseAction does
     * nothing; the dialog can still be disposed by its own buttons.
     */
    public void setClosable(boolean closable) {
        boolean oldValue = this.closable;
        this.closable = closable;
        firePropertyChange(CLOSABLE_PROPERTY, oldValue, closable);
    }

    /**
     * The event is dispatched like a user's close click, so the default close operation and the
     * window listeners decide the outcome; this method never disposes the dialog itself.
     */
    public void doDefaultCloseAction() {
        if (closable)
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    public boolean isIconifiable() {
        return false;
    }

    public boolean isIconified() {
        return false;
    }

    public void setIconified(boolean iconified) {
        // no-op; dialogs cannot be iconified
    }

    public int getMaximizable() {
        return MAXIMIZED_NONE;
    }

    public int getMaximized() {
        return MAXIMIZED_NONE;
    }

    public void setMaximized(int maximized) {
        // no-op; dialogs cannot be maximized
    }

    public Icon getActiveIcon() {
        return this.activeIcon;
    }

    public Icon getInactiveIcon() {
        return this.inactiveIcon;
    }

    public void setIconImage(Image iconImage) {
        // A null image gives a null icon. Going through setInactiveIcon keeps inactiveIcon and the
        // window's icon images in step, and it leaves the active icon untouched.
        ImageIcon imageIcon = (iconImage == null) ? null : new ImageIcon(iconImage);
        setInactiveIcon(imageIcon);
    }

    public void setActiveIcon(Icon icon) {
        this.activeIcon = icon;
    }

    public void setInactiveIcon(Icon icon) {
        // The inactive icon also drives the OS window icons; the active icon does not.
        this.inactiveIcon = icon;
        super.setIconImages(NiftyFrame.iconToImages(icon));
    }

    public void setActive(boolean active) {
        boolean oldValue = this.active;
        this.active = active;
        firePropertyChange(ACTIVE_PROPERTY, oldValue, active);
    }

    public void beginDraggingFrame() {
        // no-op
    }

    public void endDraggingFrame() {
        // no-op
    }

    public void dragFrame(int newX, int newY) {
        // movable and locked are not consulted here; the location is applied as given.
        setLocation(newX, newY);
    }

    public void beginResizingFrame(int direction) {
        // no-op
    }

    public void endResizingFrame() {
        // resizeFrame only sets bounds during the drag, so the children are laid out once, when
        // the resize ends.
        validate();
    }

    public void resizeFrame(int newX, int newY, int newWidth, int newHeight) {
        setBounds(newX, newY, newWidth, newHeight);
    }

    public int getMovable() {
        return this.movable;
    }

    public void setMovable(int movable) {
        int oldValue = this.movable;
        this.movable = movable;
        firePropertyChange(MOVABLE_PROPERTY, oldValue, movable);
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        boolean wasLocked = this.locked;
        this.locked = locked;
        firePropertyChange(LOCKED_PROPERTY, wasLocked, this.locked);
    }

    /**
     * A dialog is never maximized, so its normal bounds are its bounds.
     */
    public Rectangle getNormalBounds() {
        // Component.getBounds returns a new Rectangle, so changing the result does not move the
        // dialog.
        return getBounds();
    }

    public void setNormalBounds(Rectangle bounds) {
        setBounds(bounds);
    }

    public String getShortTitle() {
        return this.shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        String oldValue = this.shortTitle;
        this.shortTitle = shortTitle;
        firePropertyChange(SHORT_TITLE_PROPERTY, oldValue, shortTitle);
    }

    public String getSkinID() {
        return this.skinID;
    }

    public void setSkinID(String skinID) {
        String oldValue = this.skinID;
        this.skinID = skinID;
        firePropertyChange(SKIN_ID_PROPERTY, oldValue, skinID);
    }

    public boolean isTitleVisible() {
        return this.titleVisible;
    }

    public void setTitleVisible(boolean titleVisible) {
        boolean oldValue = this.titleVisible;
        this.titleVisible = titleVisible;
        firePropertyChange(TITLEVISIBLE_PROPERTY, oldValue, titleVisible);
    }

    public void restoreFrame() {
        // no-op; a dialog is never iconified or maximized
    }

    public void iconifyFrame() {
        // no-op
    }

    public void maximizeFrame() {
        // no-op
    }

    public void closeFrame() {
        // A hidden dialog is left alone. Unlike doDefaultCloseAction, this ignores closable and
        // sends no WINDOW_CLOSING, so the default close operation is bypassed.
        if (this.isVisible())
            dispose();
    }

    // Window Color support
    public Color getActiveBackground() {
        return activeBackground;
    }

    /**
     * The two colour setters fire no property change, unlike the other setters here, so no
     * listener learns of a new colour.
     */
    public void setActiveBackground(Color activeBackground) {
        this.activeBackground = activeBackground;
    }

    public Color getInactiveBackground() {
        return inactiveBackground;
    }

    public void setInactiveBackground(Color inactiveBackground) {
        this.inactiveBackground = inactiveBackground;
    }

    public int getZOrder() {
        // The value is fixed at -1 whatever setZOrder received.
        return -1;
    }

    public void setZOrder(int zOrder) {
        // no-op
    }

    /**
     * Registering only on change avoids duplicate bindings; null removes the ESC binding.
     */
    public void setEscapeActionListener(ActionListener actionListener) {
        // Setting the same listener again does nothing. A different non-null listener replaces the
        // root pane's entry for ESC_KEYSTROKE, so no unregister is needed first.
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
}
