/*
 * Snaps against each sibling frame on every edge pair regardless of where the frames lie: left and
 * right edges go to the sibling's same edge or to its opposite edge so the frames abut, and top
 * and bottom likewise.
 */
package de.lorvivia.clienttoolkit.desktop.snapping;

import java.awt.Rectangle;

import de.lorvivia.clienttoolkit.desktop.snapping.SnapperHelper.SnapRectangle;

/**
 *  plain snapping, every border is checked without conditions
 *
 */
public class CDSnapper extends AbstractSnapper {
	public CDSnapper() {
		super();
	}
	public CDSnapper(final int snapThreshold) {
		super(snapThreshold);
	}
	
	@Override
	protected void snapRectangles(final SnapRectangle snapR, final Rectangle snapee, final Rectangle snapTo, final int threshold) {
		// There is no overlap test, so a frame far below a sibling can still align its left edge
		// with that sibling's.
		snapX(snapR, snapee, snapTo, threshold);
		snapY(snapR, snapee, snapTo, threshold);
	}
	
	
	private void snapX(final SnapRectangle snapR, final Rectangle newR, final Rectangle r, final int threshold) {
		SnapperHelper.snapBorders(snapR.getLeftBorder(), newR.x, r.x, threshold);
		SnapperHelper.snapBorders(snapR.getRightBorder(), SnapperHelper.getRightX(newR), SnapperHelper.getRightX(r), threshold);
		// Checked after the same-edge match, so when both are equally close the abutting position
		// wins.
		SnapperHelper.snapBorders(snapR.getLeftBorder(), newR.x, SnapperHelper.getRightX(r), threshold);
		SnapperHelper.snapBorders(snapR.getRightBorder(), SnapperHelper.getRightX(newR), r.x, threshold);
	}
	
	private void snapY(final SnapRectangle snapR, final Rectangle newR, final Rectangle r, final int threshold) {
		SnapperHelper.snapBorders(snapR.getTopBorder(), newR.y, r.y, threshold);
		SnapperHelper.snapBorders(snapR.getBottomBorder(), SnapperHelper.getBottomY(newR), SnapperHelper.getBottomY(r), threshold);
		SnapperHelper.snapBorders(snapR.getTopBorder(), newR.y, SnapperHelper.getBottomY(r), threshold);
		SnapperHelper.snapBorders(snapR.getBottomBorder(), SnapperHelper.getBottomY(newR), r.y, threshold);
	}
}
