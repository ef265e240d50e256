package de.lorvivia.clienttoolkit.desktop.snapping;

import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Snapping Interface
 */
public interface Snapper {
	/**
	 * how should the snapper behave on drag
	 * @param sourceComponent the component which will be snapped
	 * @param newBoundRectangle the current bounds 
	 */
	void snapOnDrag(JComponent sourceComponent, Rectangle newBoundRectangle);
	
	
	/**
	 * how should the snapper behave on resize
	 * @param sourceComponent the component which will be snapped
	 * @param newBoundRectangle the current bounds 
	 */
	void snapOnResize(JComponent sourceComponent, Rectangle newBoundRectangle);
}
