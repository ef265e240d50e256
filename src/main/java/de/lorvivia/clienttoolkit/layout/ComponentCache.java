/*
 * Caches one component's minimum, maximum and preferred sizes, reading each from the component on
 * first request and reusing it until invalidate runs or setComponent gets a different instance. A
 * null component reports zero sizes and is never visible, and setBounds does nothing for it.
 */
package de.lorvivia.clienttoolkit.layout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;

public class ComponentCache {
	
	/**
	 * Shared zero size that each getter returns while no component is set.
	 */
	static Dimension emptyD = new Dimension(0,0);
	
	private Component component;

	private Dimension minSize;
	private Dimension maxSize;
	private Dimension prefSize;

	public ComponentCache(Component component) {
		this.component = component;
	}

	public void setComponent(Component component) {
		if (component != this.component) {
			this.component = component;
			invalidate();
		}
	}

	public void invalidate() {
		prefSize = null;
		maxSize = null;
		minSize = null;
	}

	public Component getComponent() {
		return this.component;
	}

	public Dimension getMinSize() {
		if (component == null) {
			return emptyD;
		}
		if (minSize == null) {
			minSize = component.getMinimumSize();
		}
		return minSize;
	}

	public Dimension getMaxSize() {
		if (component == null) {
			return emptyD;
		}
		if (maxSize == null) {
			maxSize = component.getMaximumSize();
		}
		return maxSize;
	}

	public Dimension getPrefSize() {
		if (component == null) {
			return emptyD;
		}
		if (prefSize == null) {
			prefSize = component.getPreferredSize();
		}
		return prefSize;
	}

	public boolean isVisible() {
		if (component == null) {
			return false;
		}
		if (!component.isVisible()) return false;

		// This reads a fresh preferred size, not the cached one, and subtracts insets; e.g.
		// preferred 10x20 with insets 5 on every side leaves 0x10, so the component counts as not
		// visible.
		Dimension c1size = component.getPreferredSize();

		if (component instanceof JComponent) {
			JComponent c1 = (JComponent) component;
			Insets c1Insets = c1.getInsets();
			c1size.width -= c1Insets.left + c1Insets.right;
			c1size.height -= c1Insets.top + c1Insets.bottom;
		}
		return c1size.width > 0 && c1size.height > 0;
	}
	
	public void setBounds(int x, int y, int w, int h) {
		if (component != null) {
			component.setBounds(x, y, w, h);
		}
	}
	
}
