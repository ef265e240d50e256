/*
 * Moves the edges of a proposed bounds rectangle onto nearby edges of sibling internal frames and
 * of the parent while a component is dragged or resized. Each call loads the edges into a shared
 * SnapRectangle, lets the subclass weigh each sibling, then weighs the parent's edges, and writes
 * the winners back into the caller's rectangle.
 */
package de.lorvivia.clienttoolkit.desktop.snapping;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

import de.lorvivia.clienttoolkit.desktop.snapping.SnapperHelper.SnapRectangle;

/**
 * default snapping behavior
 * snapping different JInternalFrames inside one DesktopPane
 *
 */
public abstract class AbstractSnapper implements Snapper {
	/**
	 * Scratch objects reused and overwritten on every call.
	 */
	private final transient Rectangle tempRectangle;
	private final transient Rectangle desktopRectangle;
	private final transient SnapRectangle snapRect;
	private final int snapThreshold;

	protected AbstractSnapper() {
		this(SnapperHelper.SNAP_THRESHOLD);
	}

	protected AbstractSnapper(final int snapThreshold) {
		this.tempRectangle = new Rectangle();
		this.desktopRectangle = new Rectangle();
		this.snapRect = new SnapRectangle();
		this.snapThreshold = snapThreshold;
	}

	@Override
	public void snapOnDrag(final JComponent sourceComponent, final Rectangle newBoundRectangle) {
		final Container desktop = sourceComponent.getParent();
		this.snapRect.init(newBoundRectangle);
		snapInternalFrameSiblings(sourceComponent, newBoundRectangle);
		desktop.getBounds(this.desktopRectangle); // get Desktop dimensions
		// Zeroing the origin puts the parent's bounds in the same coordinates as the child bounds
		// being snapped.
		this.desktopRectangle.x = 0;
		this.desktopRectangle.y = 0;
		// Runs after the siblings; since snapBorders gives ties to the later candidate, a parent
		// edge beats a sibling edge at equal distance.
		snapParent(newBoundRectangle);
		
		// Width is kept, so one horizontal edge places the rectangle. Example with threshold 10:
		// width 200, x 95, parent width 300 gives the right edge force 10-5=5 against the left's
		// 0, so x becomes 300-200=100.
		if ((this.snapRect.getRightBorder().isSnapped() && !this.snapRect.getLeftBorder().isSnapped())
				|| (this.snapRect.getRightBorder().getProximity() > this.snapRect.getLeftBorder().getProximity())) {
			newBoundRectangle.x = this.snapRect.getRightBorder().getLocation() - newBoundRectangle.width;
		} else {
			newBoundRectangle.x = this.snapRect.getLeftBorder().getLocation();
		}
		if ((this.snapRect.getBottomBorder().isSnapped() && !this.snapRect.getTopBorder().isSnapped())
				|| (this.snapRect.getBottomBorder().getProximity() > this.snapRect.getTopBorder().getProximity())) {
			newBoundRectangle.y = this.snapRect.getBottomBorder().getLocation() - newBoundRectangle.height;
		} else {
			newBoundRectangle.y = this.snapRect.getTopBorder().getLocation();
		}
	}

	@Override
	public void snapOnResize(final JComponent sourceComponent, final Rectangle newBoundRectangle) {
		this.snapRect.init(newBoundRectangle);
		snapInternalFrameSiblings(sourceComponent, newBoundRectangle);
		sourceComponent.getParent().getBounds(this.desktopRectangle);
		this.desktopRectangle.x = 0;
		this.desktopRectangle.y = 0;
		snapParent(newBoundRectangle);
		
		// A resize sets each edge independently, e.g. left pulled from 3 to 0 with right at 203
		// gives width 203.
		newBoundRectangle.x = this.snapRect.getLeftBorder().getLocation();
		newBoundRectangle.y = this.snapRect.getTopBorder().getLocation();
		newBoundRectangle.width = this.snapRect.getRightBorder().getLocation() - this.snapRect.getLeftBorder().getLocation();
		newBoundRectangle.height = this.snapRect.getBottomBorder().getLocation() - this.snapRect.getTopBorder().getLocation();
	}

	protected abstract void snapRectangles(SnapRectangle snapR, Rectangle snapee, Rectangle snapTo, int threshold);

	private void snapInternalFrameSiblings(final JComponent c, final Rectangle newBoundRectangle) {
		final Container parent = c.getParent();
		for (int i = 0; i < parent.getComponentCount(); i++) {
			Component sibling = parent.getComponent(i);
			// Skips the component itself and non-frame children; each sibling is compared with the
			// unchanged proposed bounds, not with earlier snaps.
			if (sibling != c && sibling instanceof JInternalFrame) {
				snapRectangles(this.snapRect, newBoundRectangle, sibling.getBounds(this.tempRectangle), this.snapThreshold);
			}
		}
	}

	private void snapParent(final Rectangle newBoundRectangle) {
		SnapperHelper.snapBorders(this.snapRect.getLeftBorder(), newBoundRectangle.x, this.desktopRectangle.x, this.snapThreshold);
		SnapperHelper.snapBorders(this.snapRect.getRightBorder(), SnapperHelper.getRightX(newBoundRectangle), SnapperHelper.getRightX(this.desktopRectangle), this.snapThreshold);
		SnapperHelper.snapBorders(this.snapRect.getTopBorder(), newBoundRectangle.y, this.desktopRectangle.y, this.snapThreshold);
		SnapperHelper.snapBorders(this.snapRect.getBottomBorder(), SnapperHelper.getBottomY(newBoundRectangle), SnapperHelper.getBottomY(this.desktopRectangle), this.snapThreshold);
	}
}
