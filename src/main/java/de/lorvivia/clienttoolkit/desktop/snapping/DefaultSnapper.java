/*
 * Lets a frame abut a sibling only across the axis where the two overlap, and aligns their other
 * edges only after such an abutment has snapped.
 */
package de.lorvivia.clienttoolkit.desktop.snapping;

import java.awt.Rectangle;

import de.lorvivia.clienttoolkit.desktop.snapping.SnapperHelper.SnapRectangle;

/**
 * default snapping behavior
 * snapping different JInternalFrames inside one JDesktopPane
 *
 */
public class DefaultSnapper extends AbstractSnapper {
	public DefaultSnapper() {
		super();
	}
	public DefaultSnapper(final int snapThreshold) {
		super(snapThreshold);
	}
	
	@Override
	protected void snapRectangles(final SnapRectangle snapR, final Rectangle snapee, final Rectangle snapTo, final int threshold) {
		// Vertical spans overlap, e.g. snapee y 50..150 and snapTo 100..300, so the frames sit
		// side by side and the left edge may snap to snapTo's right or the right edge to its left.
		if (SnapperHelper.getBottomY(snapee) > snapTo.y && snapee.y < SnapperHelper.getBottomY(snapTo)) {
			boolean xSnapped = SnapperHelper.snapBorders(snapR.getLeftBorder(), snapee.x, SnapperHelper.getRightX(snapTo), threshold);
			// The call stands before || so the right edge is tried even when the left already
			// snapped.
			xSnapped = (SnapperHelper.snapBorders(snapR.getRightBorder(), SnapperHelper.getRightX(snapee), snapTo.x, threshold)) || xSnapped;
			if (xSnapped) {
				SnapperHelper.snapBorders(snapR.getTopBorder(), snapee.y, snapTo.y, threshold);
				SnapperHelper.snapBorders(snapR.getBottomBorder(), SnapperHelper.getBottomY(snapee), SnapperHelper.getBottomY(snapTo), threshold);
			}
		}
		// Same rule for frames stacked above and below each other.
		if (SnapperHelper.getRightX(snapee) > snapTo.x && snapee.x < SnapperHelper.getRightX(snapTo)) {
			boolean ySnapped = SnapperHelper.snapBorders(snapR.getTopBorder(), snapee.y, SnapperHelper.getBottomY(snapTo), threshold);
			ySnapped = (SnapperHelper.snapBorders(snapR.getBottomBorder(), SnapperHelper.getBottomY(snapee), snapTo.y, threshold)) || ySnapped;
			if (ySnapped) {
				SnapperHelper.snapBorders(snapR.getLeftBorder(), snapee.x, snapTo.x, threshold);
				SnapperHelper.snapBorders(snapR.getRightBorder(), SnapperHelper.getRightX(snapee), SnapperHelper.getRightX(snapTo), threshold);
			}
		}
	}
}
