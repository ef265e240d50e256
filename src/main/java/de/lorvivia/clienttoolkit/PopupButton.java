package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.plaf.sion.SionColors;
import de.lorvivia.niftywindow.NiftyUtilities;
import de.lorvivia.niftywindow.NiftyWindow;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.LookAndFeel;

/**
 * A button which pops up a component in a window. Subclasses choose what to
 * pop up.
 */
public abstract class PopupButton extends JButton {
    /** The component to pop up. */
    protected JComponent popup;
    /** The window in which the component might pop up. */
    protected JWindow popWindow;

    /**
     * Set when the popup closes while the button is pressed, so the click that closed it does not
     * reopen it.
     */
    private boolean ignoreNextClick;

    /** Handles popup window events */
    protected class PopupWindowHandler extends WindowAdapter {
        /**
         * When we lose window focus, close the popup window.
         * 
         * @param evt
         *          the event that caused this handler to be called
         */
        public void windowLostFocus(WindowEvent evt) {
            closePopup();
        }

        /**
         * If we close the popup window by clicking on the button, we don't want to
         * pop it back up again, so note what happened so that we know to ignore the
         * next popup request.
         * 
         * @param evt
         *          the event that caused this handler to be called
         */
        public void windowClosed(WindowEvent evt) {
            // Closing via a click on the button happens while the button model is pressed; lost
            // focus fires first and disposes the window.
            ignoreNextClick = getModel().isPressed();
        }
    }

    /**
     * A handler to be added to the popup window. The methods may be overridden to
     * get finer control of events.
     */
    protected PopupWindowHandler popupWindowHandler = new PopupWindowHandler();

    /**
     * Create a button ready to accept and show a popup component.
     * 
     * @param dialogOwner
     *          not used
     */
    @Deprecated
    public PopupButton(NiftyWindow dialogOwner) {
        this();
    }

    /**
     * Create a button ready to accept and show a popup component. The popup
     * component itself is created lazily by {@link #createPopup()}.
     */
    public PopupButton() {
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!ignoreNextClick) {
                    doPopup();
                }
                // Always reset, so only the one click after closing is swallowed.
                ignoreNextClick = false;
            }
        });
    }

    /**
     * Create the component that should be popped up.
     * 
     * @return the component to pop up. May return null, in which case nothing will
     *         happen.
     */
    protected abstract JComponent createPopup();

    /**
     * Get the desired location of the popup, relative to this button.
     * 
     * @return the desired location for the popup relative to this button.
     */
    protected Point getDesiredPopupLocation() {
        return new Point(0, getHeight());
    }

    /**
     * Set up the popup window before making it visible. This version does nothing,
     * but subclasses can do what they like.
     */
    protected void setupPopupWindow() {
    }

    /** Cause the popup window to appear. */
    protected void doPopup() {
        // The popup and its window are created once and reused; a null popup means the button does
        // nothing.
        if (popup == null) {
            popup = createPopup();
            if (popup == null) {
                return;
            }
        }
        if (popWindow == null) {
            // Owned by the button's window so the popup belongs to it.
            popWindow = new JWindow(NiftyUtilities.getWindowForComponent(this));
            popWindow.addWindowListener(popupWindowHandler);
            popWindow.addWindowFocusListener(popupWindowHandler);
            LookAndFeel.installBorder((JComponent) popWindow.getContentPane(),
                    "PopupMenu.border");
            popWindow.getContentPane().setBackground(
                    SionColors.getOpaqueParentBackgroundColor(this));
            popWindow.add(popup);
        }
        setupPopupWindow();
        popWindow.pack();
        Point p = getDesiredPopupLocation();
        popWindow.setLocation(Util.adjustPopupLocationToFitScreen(popWindow, this,
                p.x, p.y, false, true));
        // Disposed windows can be shown again, so the same window is reused on every popup.
        popWindow.setVisible(true);
        // re-add the popup while keeping the window's current default button.
        JButton defaultButton = popWindow.getRootPane().getDefaultButton();
        popWindow.remove(popup);
        popWindow.add(popup);
        popWindow.getRootPane().setDefaultButton(defaultButton);
    }

    /** Cause the popup window to disappear. */
    protected void closePopup() {
        if (popWindow != null) {
            popWindow.dispose();
        }
    }

    /**
     * Test if the popup window is visible.
     * 
     * @return true iff the window is popped up.
     */
    public boolean isPopupVisible() {
        return popWindow != null && popWindow.isVisible();
    }
}
