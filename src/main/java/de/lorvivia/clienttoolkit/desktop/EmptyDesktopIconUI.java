package de.lorvivia.clienttoolkit.desktop;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.DesktopIconUI;

/**
 * Desktop icon UI that shows nothing: iconified internal frames leave no icon on the desktop.
 */
public class EmptyDesktopIconUI extends DesktopIconUI {

	private static final EmptyDesktopIconUI INSTANCE = new EmptyDesktopIconUI();

	/**
	 * Every desktop icon shares this one instance; it keeps no state per component, and all three
	 * sizes are zero.
	 */
	public static ComponentUI createUI(JComponent c) {
		return INSTANCE;
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		return new Dimension(0, 0);
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		return new Dimension(0, 0);
	}

	@Override
	public Dimension getMaximumSize(JComponent c) {
		return new Dimension(0, 0);
	}
}
