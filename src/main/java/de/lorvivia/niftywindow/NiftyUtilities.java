package de.lorvivia.niftywindow;

import de.lorvivia.clienttoolkit.desktop.NiftyDesktopArea;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public final class NiftyUtilities {

    /**
	 * Returns the <code>NiftyDesktopArea</code> containing the specified component
	 * or <code>null</code> if no <code>NiftyDesktopArea</code> is a parent of the
	 * component.
	 * @param c the component to start the search
	 * @return <code>NiftyDesktopArea</code> from the hierarchy or <code>null</code> if no
	 * parent is a <code>NiftyDesktopArea</code>
	 */
	public static NiftyDesktopArea getNiftyDesktopPane(JComponent c) {
		// The search starts at the parent, so c itself is never returned even when it is a
		// NiftyDesktopArea; c must not be null.
		Component next = c;
		do {
			next = next.getParent();
			if (next instanceof NiftyDesktopArea) {
				return (NiftyDesktopArea)next;
			}
		} while (next != null);
		return null;
	}

    /**
     * Returns the specified component's window. For
     * a <code>null</code> component, the result is
     * the same as calling {@link JOptionPane#getRootFrame()}.
     */
    public static Window getWindowForComponent(Component parentComponent) {
           // Recurses up the parent chain; a component with no Window ancestor ends at null and
           // gets the shared root frame of JOptionPane.
           if (parentComponent == null) {
            return JOptionPane.getRootFrame();
        }
        if (parentComponent instanceof Window) {
            return (Window)parentComponent;
        }
        return getWindowForComponent(parentComponent.getParent());
    }

    /**
     * Returns the specified component's <code>Frame</code> or <code>Dialog</code>.
     * For <code>null</code>, or <code>Component</code>s that aren't
     * within a <code>Frame</code> nor <code>Dialog</code>, the result is
     * the same as calling {@link JOptionPane#getRootFrame()}.
     *
     * @param parentComponent The <code>Component</code> to check
     * @return the <code>Component</code>'s <code>Frame</code> or <code>Dialog</code>
     * @throws HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
     *                           returns <code>true</code>
     */
    public static Window getFrameOrDialogForComponent(Component parentComponent) {
        if (parentComponent == null) return JOptionPane.getRootFrame();
        // Windows that are neither Frame nor Dialog are passed over and the search goes on to
        // their parents.
        if (parentComponent instanceof Frame || parentComponent instanceof Dialog) {
            return (Window)parentComponent;
        }
        return getFrameOrDialogForComponent(parentComponent.getParent());
    }


	/**
	 * Returns the <code>NiftyRootPane</code> for the specified component or <code>null</code>
	 * if no parent container is a <code>NiftyRootPane</code> instance or a
	 * <code>NiftyInternalFrame</code> or <code>NiftyFrame</code> instance.
	 * @param c the component to start the search
	 * @return the <code>NiftyRootPane</code> or <code>null</code> if no parent
	 * component is a <code>NiftyRootPane</code>
	 */
	public static NiftyRootPane getNiftyRootPane(JComponent c) {
		// Checks the root pane first, then the two window types, which have their own root panes;
		// c itself is never checked, and c must not be null.
		Component next = c;
		do {
			next = next.getParent();
			if (next instanceof NiftyRootPane) {
				return (NiftyRootPane)next;
			}
			if (next instanceof NiftyFrame) {
				return (NiftyRootPane) ((NiftyFrame)next).getRootPane();
			}
			if (next instanceof NiftyInternalFrame) {
				return (NiftyRootPane) ((NiftyInternalFrame)next).getRootPane();
			}
		} while (next != null);
		return null;
	}

	/**
	 * Returns the <code>NiftyWindow</code> that contains the
	 * <code>NiftyRootPane</code> found for the given component.<br>
	 * If no <code>NiftyRootPane</code> can be found, <code>null</code>
	 * will be returned.
	 *
	 * @param c the component instance in the component hierarchy
	 * @return the <code>NiftyWindow</code> that contains the given component
	 * or <code>null</code>
	 */
	public static NiftyWindow getNiftyWindow(JComponent c) {
		NiftyRootPane rootPane = getNiftyRootPane(c);
		if (rootPane != null) {
			// Throws ClassCastException when the root pane's parent is not a NiftyWindow, for
			// example a NiftyRootPane that was placed directly in a plain container.
			return (NiftyWindow) rootPane.getParent();
		}
		return null;
	}

	// Prevents this class from being instantiated
	private NiftyUtilities() {
	}
}
