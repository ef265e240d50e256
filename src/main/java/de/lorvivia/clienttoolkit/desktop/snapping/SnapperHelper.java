/*
 * Holds the snapping primitives: SnapRectangle keeps the best candidate per edge, and snapBorders
 * scores a candidate edge by how far inside the threshold it lies and keeps it when it scores at
 * least the current best.
 */
package de.lorvivia.clienttoolkit.desktop.snapping;

import java.awt.Rectangle;

public class SnapperHelper {

	/**
	 * Default for the no-argument snapper constructors.
	 */
	public static final int SNAP_THRESHOLD = 10;

	public static class SnapRectangle {
		private final SnapBorder left;
		private final SnapBorder right;
		private final SnapBorder top;
		private final SnapBorder bottom;
		
		
		public SnapRectangle() {
			this.left = new SnapBorder();
			this.right = new SnapBorder();
			this.top = new SnapBorder();
			this.bottom = new SnapBorder();
		}
		/**
		 * Each border restarts at the proposed edge with proximity 0, so only candidates within
		 * the threshold replace it.
		 */
		public void init(final Rectangle r) {
			this.left.proximity = 0;
			this.left.location = r.x;
			this.right.proximity = 0;
			this.right.location = getRightX(r);
			this.top.proximity = 0;
			this.top.location = r.y;
			this.bottom.proximity = 0;
			this.bottom.location = getBottomY(r);
		}
		
		public SnapBorder getLeftBorder() {
			return this.left;
		}
		public SnapBorder getRightBorder() {
			return this.right;
		}
		public SnapBorder getTopBorder() {
			return this.top;
		}
		public SnapBorder getBottomBorder() {
			return this.bottom;
		}
	}

	public static class SnapBorder {
		private int proximity;
		private int location;
		private boolean snapped;
		
		public int getProximity() {
			return this.proximity;
		}
		public int getLocation() {
			return this.location;
		}
		public boolean isSnapped() {
			return this.snapped;
		}
	}

	/**
	 * 
	 * @param r Rectangle
	 * @return bottom y
	 */
	public static int getBottomY(final Rectangle r) {
		return 	r.y + r.height;
	}
	/**
	 * 
	 * @param r Rectangle
	 * @return right x
	 */
	public static int getRightX(final Rectangle r) {		
		return r.x + r.width;
	}
	
	
	/**
	 * 
	 * @param snappee
	 * @param snapTo
	 * @param threshold
	 * @return the new Snap Force
	 */
	public static int getSnapForce(final int snappee, final int snapTo, final int threshold) {
		// Threshold 10 with edges 100 and 104 gives 6; beyond the threshold the result is
		// negative.
		return threshold - Math.abs(snappee - snapTo);
	}
	
	
	/**
	 * 
	 * @param gravity
	 * @param snappee
	 * @param snapTo
	 * @param threshold
	 * @return true if snapped
	 */
	public static boolean snapBorders(final SnapBorder gravity, final int snappee, final int snapTo, final int threshold) {
		int newForce = getSnapForce(snappee, snapTo, threshold);
		// Ties go to the later call, and a distance equal to the threshold still beats the initial
		// 0; after force 6 at 104, a candidate at 102 scores 8 and wins.
		if (newForce >= gravity.proximity) {
			gravity.location = snapTo;
			gravity.proximity = newForce;
			gravity.snapped = true;
			return true;
		}
		return false;
	}
	
}
