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

	/**
	 * Width, in columns of the panel's font, that the viewport asks for at least.
	 */
	private static final int PREFERRED_COLUMNS = 30;

	public ScrollableXHTMLPanel(UserAgentCallback userAgentCallback) {
		super(userAgentCallback);
	}

	/**
	 * The document is laid out only when first painted, to the viewport's width, and its preferred
	 * size follows from that; so a window packed around the panel would give it no width. The
	 * viewport asks for at least PREFERRED_COLUMNS columns of the panel's font.
	 */
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		Dimension size = getPreferredSize();
		// With an 'm' 8 pixels wide, the viewport asks for at least 240 pixels.
		size.width = Math.max(size.width, PREFERRED_COLUMNS * getFontMetrics(getFont()).charWidth('m'));
		return size;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return UNIT_INCREMENT;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// One block is the whole visible height or width, so a page step leaves no overlap.
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		// Always as wide as the viewport, so there is never a horizontal scroll bar.
		return true;
	}

	/**
	 * A document shorter than the viewport is stretched to the viewport's height, so the
	 * background fills it.
	 */
	@Override
	public boolean getScrollableTracksViewportHeight() {
		// Outside a viewport, or once the document is taller than it, this gives false and the
		// panel scrolls at its own height.
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}
}
