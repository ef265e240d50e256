/*
 * Stands in as a view that shows only a fixed label. It keeps the settings element it was loaded
 * from and, on save, writes a deep copy of it back while refreshing only the container type and
 * window state. If the stored window rectangle is present, its size pins the preferred, minimum
 * and maximum sizes.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.UElement;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.EnumSet;

import javax.swing.JLabel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UnavailableView extends XTPView {

	public static final XTPView.Description<UnavailableView> VIEW_DESCRIPTION = new XTPView.Description<>("unavailable", "UnavailableView.viewName", UnavailableView.class, EnumSet.of(XTPView.Description.Flag.OEPROHIBIT), null, null);
	
	private UElement loadedSettingsEl;
	private Dimension dimensions;
	
	public UnavailableView(XTPEnvironment environment, UElement viewEl) {
		super(environment, VIEW_DESCRIPTION);
		
		JLabel lab = new JLabel("View unavailable", JLabel.CENTER);
		add(lab, BorderLayout.CENTER);
		
		loadSettings(viewEl);
	}
	
	@Override
	public void loadSettings(UElement viewEl) {
		// The superclass gets null, so the window state comes only from XTPSettings.loadToWindow
		// on the original element.
		super.loadSettings(null);
		XTPSettings.loadToWindow(viewEl, this);
		Rectangle winRect = XTPSettings.loadRectangleAttrs(viewEl);
		// With no stored rectangle dimensions stays null and the three size getters fall back to
		// the superclass.
		dimensions = (winRect == null ? null : winRect.getSize());
		loadedSettingsEl = viewEl;
	}
	
	@Override
	public UElement saveSettings(UElement parentEl) {
		// write back the originally loaded settings unchanged, updating only the window state
		Node importNode = parentEl.getOwnerDocument().importNode(loadedSettingsEl.getElement(), true);
		UElement viewEl = new UElement((Element) importNode);
		parentEl.appendChild(viewEl);
		viewEl.setAttribute("containerType", getWindowContainerType());
		XTPSettings.saveFromWindow(viewEl, getWindowContainer());
		return viewEl;
	}
	
	@Override
	public Dimension getPreferredSize() {
		// All three size getters return the same stored size when it exists, so layouts cannot
		// make the view larger or smaller than it.
		if (dimensions != null)
			return dimensions;
		else
			return super.getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		if (dimensions != null)
			return dimensions;
		else
			return super.getMinimumSize();
	}

	@Override
	public Dimension getMaximumSize() {
		if (dimensions != null)
			return dimensions;
		else
			return super.getMaximumSize();
	}

}
