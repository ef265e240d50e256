/*
 * Wraps a NiftyDesktopPane in a borderless scroll pane and adds internal frames to it. Frames get
 * either the given location or one found automatically by stepping diagonally from the visible
 * area's top-left until no existing frame is too close.
 */
package de.lorvivia.clienttoolkit.desktop;

import de.lorvivia.clienttoolkit.paintsource.PaintSource;

import java.beans.PropertyVetoException;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

@SuppressWarnings("serial")
public class DesktopScrollPane extends JScrollPane {

	private static final int    X_OFF=20,    Y_OFF=20;
	/**
	 * A frame conflicts with a candidate point when both its x and y lie strictly within 20 pixels
	 * of it.
	 */
	private static final int X_CONFLICT=20, Y_CONFLICT=20;

	private final NiftyDesktopPane desktopPane;
	
	public DesktopScrollPane() {
		this(new NiftyDesktopPane());
	}
	
	public DesktopScrollPane(final NiftyDesktopPane niftyDesktopPane) {
		this.desktopPane = niftyDesktopPane;
		setViewportView(desktopPane);
		setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_AS_NEEDED);
		setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_AS_NEEDED);
		setBorder(BorderFactory.createEmptyBorder());
		final PaintSource backgroundPaintSource = (PaintSource)UIManager.get("Desktop.backgroundPaintSource");
		putClientProperty("backgroundPaintSource", backgroundPaintSource);
		// With a background paint source set, the viewport and desktop become non-opaque so the
		// scroll pane's background shows through.
		boolean opaque = backgroundPaintSource == null;
		setOpaque(true);
		getViewport().setOpaque(opaque);
		desktopPane.setOpaque(opaque);
	}

	public NiftyDesktopPane getDesktopPane() {
		return desktopPane;
	}

	private boolean isConflict(final JInternalFrame[] frames, final int x, final int y) {
		for (JInternalFrame frame : frames) {
			int frameX = frame.getX();
			int frameY = frame.getY();
			// Example: a frame at (30,30) conflicts with (20,20), since 30 < 40 and 50 > 20.
			if (frameX + X_CONFLICT > x && frameX < x + X_CONFLICT && frameY + Y_CONFLICT > y && frameY < y + Y_CONFLICT) return true;
		}
		return false;
	}

    public void add(final JInternalFrame f, int x, int y) {
		// A -1 in either coordinate discards both and auto-places, e.g. visible origin (0,0) tries
		// (20,20), then (40,40).
		if (x == -1 || y == -1) {
			JInternalFrame[] frames = desktopPane.getAllFrames();
			x = desktopPane.getVisibleRect().x + X_OFF;
			y = desktopPane.getVisibleRect().y + Y_OFF;
			while (isConflict(frames, x, y)) {
				x += X_OFF;
				y += Y_OFF;
			}
		}
		f.setLocation(x, y);
		desktopPane.add(f);
		try {
			f.setSelected(true);
		} catch (PropertyVetoException e) {
		}
		desktopPane.revalidate();
		desktopPane.repaint();
    }

}
