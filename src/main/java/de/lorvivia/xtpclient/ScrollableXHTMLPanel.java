package de.lorvivia.xtpclient;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.simple.XHTMLPanel;

/**
 * XHTML panel for a plain JScrollPane: it takes the width of the viewport, so the text is laid
 * out to that width and wraps instead of scrolling sideways, and it scrolls vertically by lines
 * and by pages of the visible height.
 */
public class ScrollableXHTMLPanel extends XHTMLPanel implements Scrollable {
	/**
	 * Distance of one scroll step (arrow button or mouse wheel notch).
	 */
	private static final int UNIT_INCREMENT = 16;

	public ScrollableXHTMLPanel(UserAgentCallback userAgentCallback) {
		super(userAgentCallback);
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return UNIT_INCREMENT;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	/**
	 * A document shorter than the viewport is stretched to the viewport's height, so the
	 * background fills it.
	 */
	@Override
	public boolean getScrollableTracksViewportHeight() {
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}
}
