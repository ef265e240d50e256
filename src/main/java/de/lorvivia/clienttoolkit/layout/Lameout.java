/*
 * Lays out a container's visible components on a grid described by GridBagConstraints, keeping
 * each filled component between its minimum and maximum size. Each minimum or preferred size
 * query, and each layout, first runs collect to place the components on cells and read their size
 * hints. getLayoutInfo then folds those hints into per-column and per-row minimum, preferred,
 * maximum and weight arrays. layoutContainer passes those arrays through distribute for the
 * container's inner width and height, turns the resulting sizes into cell edges, and sets each
 * component's bounds inside its cell by fill, insets and anchor. The only state kept between calls
 * is the constraints map and the layout's anchor; nothing is cached, so every call recomputes from
 * the current components.
 */
package de.lorvivia.clienttoolkit.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid bag layout taking the same GridBagConstraints (usually built with GBCHelper). Unlike
 * GridBagLayout it honours minimum and maximum sizes: a short container shrinks the cells from
 * their preferred towards their minimum sizes (below those, the weighted cells shrink by weight
 * as in GridBagLayout), and extra space goes to the weighted cells only
 * until the filling components in them reach their maximum size. When the grid does not fill
 * the container, it is placed by the layout's anchor, north-west unless set otherwise.
 */
public class Lameout implements LayoutManager2 {

	/**
	 * Stands for no maximum. A quarter of Integer.MAX_VALUE leaves headroom, so adding insets or
	 * padding to it, as getLayoutInfo does with the maxima plus insets, cannot overflow an int.
	 */
	private static final int UNBOUNDED = Integer.MAX_VALUE / 4;

	/**
	 * Constraints per component, always held as this layout's own objects. A component added
	 * without constraints, or never registered, gets a default GridBagConstraints the first time
	 * collect or getConstraints sees it.
	 */
	private final Map<Component, GridBagConstraints> constraints = new HashMap<Component, GridBagConstraints>();

	/**
	 * Where the whole grid sits in the container's inner area when its columns and rows are
	 * smaller than that area. A grid that is larger always starts at the top-left inset corner.
	 */
	private int anchor = GridBagConstraints.NORTHWEST;

	public Lameout() {
	}

	/**
	 * Takes a GridBagConstraints anchor value. Nothing is revalidated here, so the change shows at
	 * the next layout.
	 */
	public void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	/**
	 * Fluent forms of setAnchor that return this, so the layout can be set up inside the
	 * expression that creates it.
	 */
	public Lameout center() {
		setAnchor(GridBagConstraints.CENTER);
		return this;
	}

	public Lameout north() {
		setAnchor(GridBagConstraints.NORTH);
		return this;
	}

	public Lameout west() {
		setAnchor(GridBagConstraints.WEST);
		return this;
	}

	private void setConstraints(Component comp, GridBagConstraints gbc) {
		// Stores a clone, so one GridBagConstraints object can be changed and reused for the next
		// component without moving the components already added.
		constraints.put(comp, (GridBagConstraints) gbc.clone());
	}

	/**
	 * @return a copy of the component's constraints
	 */
	public GridBagConstraints getConstraints(Component comp) {
		// A component never given constraints is registered with defaults here, so later layouts
		// see the same object. The caller only gets a clone, and editing it does not move the
		// component.
		GridBagConstraints gbc = constraints.get(comp);
		if (gbc == null) {
			gbc = new GridBagConstraints();
			constraints.put(comp, gbc);
		}
		return (GridBagConstraints) gbc.clone();
	}

	@Override
	public void addLayoutComponent(Component comp, Object cons) {
		// A null constraint means default GridBagConstraints: relative position, one cell, no
		// weight and no fill.
		if (cons == null) {
			constraints.put(comp, new GridBagConstraints());
		} else if (cons instanceof GridBagConstraints) {
			setConstraints(comp, (GridBagConstraints) cons);
		} else {
			throw new IllegalArgumentException("cannot add to layout: constraints must be a GridBagConstraint"); //$NON-NLS-1$
		}
	}

	/**
	 * Name strings carry no constraints here; such components get default constraints when collect
	 * first meets them.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		// Both size queries take the tree lock, so the component list and its sizes cannot change
		// while collect walks them.
		synchronized (parent.getTreeLock()) {
			GridBagLayoutInfo info = getLayoutInfo(parent);
			return size(parent, info.minWidth, info.minHeight, info);
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			GridBagLayoutInfo info = getLayoutInfo(parent);
			return size(parent, info.prefWidth, info.prefHeight, info);
		}
	}

	/**
	 * Unbounded like GridBagLayout's, so containers using this layout still stretch in a filled
	 * cell; the maximum sizes of the components inside are honoured when laying them out.
	 */
	@Override
	public Dimension maximumLayoutSize(Container parent) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	/**
	 * Nothing is cached, so there is nothing to drop: every size query and every layout works the
	 * grid out again.
	 */
	@Override
	public void invalidateLayout(Container target) {
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			GridBagLayoutInfo info = getLayoutInfo(parent);
			Insets in = parent.getInsets();
			int availW = parent.getWidth() - in.left - in.right;
			int availH = parent.getHeight() - in.top - in.bottom;

			// Example: two columns with preferred widths 100 and 50, minimum widths 60 and 50, and
			// an inner width of 120. distribute cuts the first column to 70 and leaves the second
			// at 50.
			int[] widths = distribute(availW, info.gridWidth, info.minWidth, info.prefWidth, info.maxWidth, info.weightX);
			int[] heights = distribute(availH, info.gridHeight, info.minHeight, info.prefHeight, info.maxHeight, info.weightY);

			int usedW = sum(widths, info.gridWidth);
			int usedH = sum(heights, info.gridHeight);
			boolean ltr = parent.getComponentOrientation().isLeftToRight();
			// Leftover space is split by the layout's anchor: with CENTER and 40 spare pixels, the
			// grid starts 20 pixels in. When the grid is too large, align gives 0, so the grid
			// starts at the inset and runs past the right or bottom edge.
			info.startX = in.left + align(availW - usedW, horizontalPart(anchor, ltr));
			info.startY = in.top + align(availH - usedH, verticalPart(anchor));

			// xs holds the gridWidth+1 column edges, so a cell spanning columns a to a+n runs from
			// xs[a] to xs[a+n]. ys does the same for rows.
			int[] xs = new int[info.gridWidth + 1];
			xs[0] = info.startX;
			for (int i = 0; i < info.gridWidth; i++)
				xs[i + 1] = xs[i] + widths[i];
			int[] ys = new int[info.gridHeight + 1];
			ys[0] = info.startY;
			for (int i = 0; i < info.gridHeight; i++)
				ys[i + 1] = ys[i] + heights[i];

			List<Component> components = new ArrayList<Component>();
			// collect runs again over the same components, in the same order and under the same
			// lock. Its entries therefore match those getLayoutInfo used, and index ix in extras
			// matches index ix in components.
			List<GridBagConstraintsExtra> extras = collect(parent, components);
			for (int ix = 0; ix < extras.size(); ix++) {
				GridBagConstraintsExtra e = extras.get(ix);
				GridBagConstraints gbc = e.gbc;
				int cellX = xs[e.tempGridX];
				int cellW = xs[e.tempGridX + e.tempGridWidth] - cellX;
				int cellY = ys[e.tempGridY];
				int cellH = ys[e.tempGridY + e.tempGridHeight] - cellY;

				int areaX = cellX + gbc.insets.left;
				int areaY = cellY + gbc.insets.top;
				// Insets larger than the cell leave a zero-size area rather than a negative one.
				int areaW = Math.max(0, cellW - gbc.insets.left - gbc.insets.right);
				int areaH = Math.max(0, cellH - gbc.insets.top - gbc.insets.bottom);

				boolean fillX = gbc.fill == GridBagConstraints.BOTH || gbc.fill == GridBagConstraints.HORIZONTAL;
				boolean fillY = gbc.fill == GridBagConstraints.BOTH || gbc.fill == GridBagConstraints.VERTICAL;
				// A filling component grows with its area up to its maximum size, while a
				// non-filling one keeps its preferred size. Both are cut down to the area when the
				// area is smaller, even below their minimum.
				int w = fillX ? Math.min(areaW, e.maxWidth) : Math.min(areaW, e.prefWidth);
				int h = fillY ? Math.min(areaH, e.maxHeight) : Math.min(areaH, e.prefHeight);

				// Any space the component leaves in its area is split by its own anchor, just as
				// the grid's spare space is split by the layout's anchor.
				int x = areaX + align(areaW - w, horizontalPart(gbc.anchor, ltr));
				int y = areaY + align(areaH - h, verticalPart(gbc.anchor));
				components.get(ix).setBounds(x, y, w, h);
			}
		}
	}

	/**
	 * @return the column and row sizes this layout works out for the container, for debugging
	 */
	public GridBagLayoutInfo debugGetLayoutInfo(Container parent) {
		synchronized (parent.getTreeLock()) {
			GridBagLayoutInfo info = getLayoutInfo(parent);
			// A container not yet sized, with both width and height zero, gets only the grid
			// sizes; its start point is left untouched.
			if (parent.getWidth() > 0 || parent.getHeight() > 0) {
				Insets in = parent.getInsets();
				int[] widths = distribute(parent.getWidth() - in.left - in.right, info.gridWidth, info.minWidth,
						info.prefWidth, info.maxWidth, info.weightX);
				int[] heights = distribute(parent.getHeight() - in.top - in.bottom, info.gridHeight, info.minHeight,
						info.prefHeight, info.maxHeight, info.weightY);
				info.startX = in.left + align(parent.getWidth() - in.left - in.right - sum(widths, info.gridWidth),
						horizontalPart(anchor, parent.getComponentOrientation().isLeftToRight()));
				info.startY = in.top + align(parent.getHeight() - in.top - in.bottom - sum(heights, info.gridHeight),
						verticalPart(anchor));
			}
			return info;
		}
	}

	/**
	 * @return an HTML table of the column and row sizes and weights
	 */
	public static String debugGetHTML(GridBagLayoutInfo info) {
		StringBuilder sb = new StringBuilder();
		// The start point means something only after debugGetLayoutInfo has worked on a sized
		// container.
		sb.append("start ").append(info.startX).append(',').append(info.startY).append("<br>"); //$NON-NLS-1$
		appendTable(sb, "Column", info.gridWidth, info.minWidth, info.prefWidth, info.maxWidth, info.weightX); //$NON-NLS-1$
		appendTable(sb, "Row", info.gridHeight, info.minHeight, info.prefHeight, info.maxHeight, info.weightY); //$NON-NLS-1$
		return sb.toString();
	}

	private static void appendTable(StringBuilder sb, String title, int n, int[] min, int[] pref, int[] max, double[] weight) {
		sb.append("<table border=1><tr><th>").append(title).append("</th><th>min</th><th>pref</th><th>max</th><th>weight</th></tr>"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < n; i++) {
			// Maxima at UNBOUNDED, meaning cells no filling component limited, print as a dash.
			sb.append("<tr><td>").append(i) //$NON-NLS-1$
					.append("</td><td>").append(min[i]) //$NON-NLS-1$
					.append("</td><td>").append(pref[i]) //$NON-NLS-1$
					.append("</td><td>").append(max[i] >= UNBOUNDED ? "-" : String.valueOf(max[i])) //$NON-NLS-1$ //$NON-NLS-2$
					.append("</td><td>").append(weight[i]).append("</td></tr>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sb.append("</table>"); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------- grid

	/**
	 * Places the visible components on the grid, resolving RELATIVE positions and REMAINDER
	 * sizes in component order as GridBagLayout does, and reads their size hints. The placed
	 * components are added to components in the same order.
	 */
	private List<GridBagConstraintsExtra> collect(Container parent, List<Component> components) {
		List<GridBagConstraintsExtra> list = new ArrayList<GridBagConstraintsExtra>();
		// Occupancy on a grid capped at 511 cells each way. rowEnd[r] is the column just past the
		// last component in row r, and colEnd[c] is the row just past the last component in column
		// c.
		int[] rowEnd = new int[512];
		int[] colEnd = new int[512];
		int curX = 0, curY = 0;
		boolean newRow = false;
		int maxX = 0;
		List<GridBagConstraintsExtra> remainderX = new ArrayList<GridBagConstraintsExtra>();
		List<GridBagConstraintsExtra> remainderY = new ArrayList<GridBagConstraintsExtra>();

		for (Component c : parent.getComponents()) {
			if (!c.isVisible())
				continue;
			GridBagConstraints gbc = constraints.get(c);
			if (gbc == null) {
				gbc = new GridBagConstraints();
				constraints.put(c, gbc);
			}
			GridBagConstraintsExtra e = new GridBagConstraintsExtra();
			e.gbc = gbc;
			components.add(c);

			// REMAINDER (0) and RELATIVE (-1) spans count as one cell for now; REMAINDER spans are
			// widened once all components are placed.
			int w = gbc.gridwidth > 0 ? gbc.gridwidth : 1;
			int h = gbc.gridheight > 0 ? gbc.gridheight : 1;
			int x = gbc.gridx;
			int y = gbc.gridy;
			// A fully relative component follows the previous one in the same row. After a row
			// ended by a REMAINDER width, it starts at column 0 of the first row below every
			// placed component. Example: three default components, the third with REMAINDER width,
			// fill (0,0), (1,0) and (2,0), and a fourth goes to (0,1).
			if (x < 0 && y < 0) {
				if (newRow) {
					curY = nextFreeRow(colEnd);
					curX = 0;
					newRow = false;
				}
				x = Math.max(curX, 0);
				y = curY;
			} else if (x < 0) {
				// Fixed row with a relative column: the component is placed just right of the last
				// component already in that row.
				x = rowEnd[Math.min(y, 511)];
			} else if (y < 0) {
				// Fixed column with a relative row: the component is placed just below the last
				// component already in that column.
				y = colEnd[Math.min(x, 511)];
			}
			// Clamping keeps x+w and y+h at most 511, so the loops below stay inside the 512-entry
			// arrays. Positions past that edge are squeezed onto the last cells.
			x = Math.min(x, 510);
			y = Math.min(y, 510);
			w = Math.min(w, 511 - x);
			h = Math.min(h, 511 - y);
			e.tempGridX = x;
			e.tempGridY = y;
			e.tempGridWidth = w;
			e.tempGridHeight = h;
			if (gbc.gridwidth == GridBagConstraints.REMAINDER)
				remainderX.add(e);
			if (gbc.gridheight == GridBagConstraints.REMAINDER)
				remainderY.add(e);

			for (int i = y; i < y + h; i++)
				rowEnd[i] = Math.max(rowEnd[i], x + w);
			for (int i = x; i < x + w; i++)
				colEnd[i] = Math.max(colEnd[i], y + h);
			curX = x + w;
			curY = y;
			// Only the next component sees this flag, because each component overwrites it.
			newRow = gbc.gridwidth == GridBagConstraints.REMAINDER;
			maxX = Math.max(maxX, x + w);

			// Padding is added to all three hints, and each hint is raised to at least the one
			// below it. So min <= pref <= max holds for every entry, even when a component reports
			// its sizes out of order.
			Dimension min = c.getMinimumSize();
			Dimension pref = c.getPreferredSize();
			Dimension max = c.getMaximumSize();
			e.minWidth = min.width + gbc.ipadx;
			e.minHeight = min.height + gbc.ipady;
			e.prefWidth = Math.max(e.minWidth, pref.width + gbc.ipadx);
			e.prefHeight = Math.max(e.minHeight, pref.height + gbc.ipady);
			// The long sum and the cap stop a maximum of Integer.MAX_VALUE plus padding from
			// overflowing.
			e.maxWidth = Math.max(e.prefWidth, (int) Math.min(UNBOUNDED, (long) max.width + gbc.ipadx));
			e.maxHeight = Math.max(e.prefHeight, (int) Math.min(UNBOUNDED, (long) max.height + gbc.ipady));
			list.add(e);
		}
		// maxX and maxY are the grid's used extent. REMAINDER spans are measured against them only
		// here, because later components can still widen the grid.
		int maxY = 0;
		for (GridBagConstraintsExtra e : list)
			maxY = Math.max(maxY, e.tempGridY + e.tempGridHeight);
		// REMAINDER spans reach to the last column or row in use.
		for (GridBagConstraintsExtra e : remainderX)
			e.tempGridWidth = Math.max(1, maxX - e.tempGridX);
		for (GridBagConstraintsExtra e : remainderY)
			e.tempGridHeight = Math.max(1, maxY - e.tempGridY);
		return list;
	}

	/**
	 * Returns the first row below every component placed so far, whatever its column.
	 */
	private static int nextFreeRow(int[] colEnd) {
		int row = 0;
		for (int end : colEnd)
			row = Math.max(row, end);
		return row;
	}

	/**
	 * Works out the minimum, preferred and maximum sizes and the weights of each column and row.
	 */
	private GridBagLayoutInfo getLayoutInfo(Container parent) {
		// The component list is thrown away; only the placed entries are needed to work out the
		// sizes.
		List<GridBagConstraintsExtra> list = collect(parent, new ArrayList<Component>());
		GridBagLayoutInfo info = new GridBagLayoutInfo();
		for (GridBagConstraintsExtra e : list) {
			info.gridWidth = Math.max(info.gridWidth, e.tempGridX + e.tempGridWidth);
			info.gridHeight = Math.max(info.gridHeight, e.tempGridY + e.tempGridHeight);
		}
		// -1 marks a cell no filling component has limited yet.
		java.util.Arrays.fill(info.maxWidth, -1);
		java.util.Arrays.fill(info.maxHeight, -1);

		// Single cells first, then the spanning components spread what they lack over their cells.
		for (int pass = 0; pass < 2; pass++) {
			for (GridBagConstraintsExtra e : list) {
				GridBagConstraints gbc = e.gbc;
				int insetsW = gbc.insets.left + gbc.insets.right;
				int insetsH = gbc.insets.top + gbc.insets.bottom;
				boolean fillX = gbc.fill == GridBagConstraints.BOTH || gbc.fill == GridBagConstraints.HORIZONTAL;
				boolean fillY = gbc.fill == GridBagConstraints.BOTH || gbc.fill == GridBagConstraints.VERTICAL;
				// This test picks single-cell components in pass 0 and spanning ones in pass 1.
				// Spanning components therefore add only what the single cells have not already
				// supplied.
				if ((e.tempGridWidth == 1) == (pass == 0)) {
					// Insets count toward the cell size. Non-filling components pass -1 as their
					// maximum, so they never limit how far a cell may grow.
					apply(e.tempGridX, e.tempGridWidth, e.minWidth + insetsW, e.prefWidth + insetsW,
							fillX ? e.maxWidth + insetsW : -1, gbc.weightx,
							info.minWidth, info.prefWidth, info.maxWidth, info.weightX);
				}
				if ((e.tempGridHeight == 1) == (pass == 0)) {
					apply(e.tempGridY, e.tempGridHeight, e.minHeight + insetsH, e.prefHeight + insetsH,
							fillY ? e.maxHeight + insetsH : -1, gbc.weighty,
							info.minHeight, info.prefHeight, info.maxHeight, info.weightY);
				}
			}
		}
		// Cells that no filling component limited stay unbounded. The others are raised to their
		// preferred size, so a larger non-filling neighbour still fits. Example: a filling
		// component whose maximum width plus insets is 80, alone in its column, caps that column
		// at 80.
		for (int i = 0; i < info.gridWidth; i++)
			info.maxWidth[i] = info.maxWidth[i] < 0 ? UNBOUNDED : Math.max(info.maxWidth[i], info.prefWidth[i]);
		for (int i = 0; i < info.gridHeight; i++)
			info.maxHeight[i] = info.maxHeight[i] < 0 ? UNBOUNDED : Math.max(info.maxHeight[i], info.prefHeight[i]);
		return info;
	}

	private static void apply(int start, int span, int min, int pref, int max, double weight,
			int[] mins, int[] prefs, int[] maxs, double[] weights) {
		int end = start + span;
		// A single cell takes the largest minimum, preferred, maximum and weight among its
		// components.
		if (span == 1) {
			mins[start] = Math.max(mins[start], min);
			prefs[start] = Math.max(prefs[start], pref);
			// A cell grows until its largest filling component reaches its maximum.
			if (max >= 0)
				maxs[start] = Math.max(maxs[start], max);
			weights[start] = Math.max(weights[start], weight);
			return;
		}
		// Spanning components add to the minimum, preferred size and weight only; their maximum is
		// not applied to the cells. Example: a component with preferred width 150 over two columns
		// of 60 and 40 adds 50 to the second column, making it 90.
		spread(start, end, min, mins);
		spread(start, end, pref, prefs);
		double sumWeight = 0;
		for (int i = start; i < end; i++)
			sumWeight += weights[i];
		// As with the sizes, only the missing weight is added, to the last spanned cell. Example:
		// a weight of 1.0 over cells weighted 0 and 0.25 adds 0.75 to the second cell.
		if (weight > sumWeight)
			weights[end - 1] += weight - sumWeight;
	}

	/**
	 * Adds what the spanned cells lack of the needed size, to the last cell.
	 */
	private static void spread(int start, int end, int needed, int[] sizes) {
		int have = 0;
		for (int i = start; i < end; i++)
			have += sizes[i];
		if (needed > have)
			sizes[end - 1] += needed - have;
	}

	/**
	 * Sizes the cells for the available space: between minimum and preferred the cells shrink in
	 * proportion to their give; past the preferred size the weighted cells grow by weight until
	 * they reach their maximum.
	 */
	private static int[] distribute(int avail, int n, int[] min, int[] pref, int[] max, double[] weight) {
		int[] sizes = new int[n];
		int prefSum = sum(pref, n);
		// When space is short, the cells shrink from preferred towards minimum, each in proportion
		// to its give (preferred minus minimum).
		if (avail <= prefSum) {
			int minSum = sum(min, n);
			int give = prefSum - minSum;
			// shrink is the amount to take off, never more than the total give. When avail is
			// below minSum, every cell goes to its minimum and the rest is taken by weight below.
			int shrink = Math.min(give, prefSum - Math.max(avail, minSum));
			int left = shrink;
			for (int i = 0; i < n; i++) {
				int cellGive = pref[i] - min[i];
				// Example: preferred 100 and 50, minimum 60 and 50, avail 120. Then give is 40 and
				// shrink is 30, so the first cell loses 30*40/40 = 30 and the second loses 0,
				// totalling 120. The long product avoids overflow on large sizes.
				int cut = give == 0 ? 0 : (int) ((long) shrink * cellGive / give);
				sizes[i] = pref[i] - cut;
				left -= cut;
			}
			// Truncation can leave a few pixels uncut. They are taken from the last cells first,
			// never below a cell's minimum.
			for (int i = n - 1; i >= 0 && left > 0; i--) {
				int cut = Math.min(left, sizes[i] - min[i]);
				sizes[i] -= cut;
				left -= cut;
			}
			// Below the minimum the weighted cells give up the rest by weight, as in GridBagLayout.
			double totalWeight = 0;
			for (int i = 0; i < n; i++)
				totalWeight += weight[i];
			// lack is positive only when avail is below the summed minima, so this step runs only
			// then. Example: minimums 60 and 50, weights 1 and 0, avail 80 give a lack of 30, and
			// the first cell drops to 30. Rounding up can cut a pixel more than lack, and sizes
			// never go below 0.
			int lack = minSum - avail;
			for (int i = 0; i < n && lack > 0 && totalWeight > 0; i++)
				sizes[i] = Math.max(0, sizes[i] - (int) Math.ceil(lack * weight[i] / totalWeight));
			return sizes;
		}
		// With spare space, every cell starts at its preferred size, and only weighted cells below
		// their maximum grow.
		System.arraycopy(pref, 0, sizes, 0, n);
		int extra = avail - prefSum;
		boolean[] done = new boolean[n];
		// Each round shares the remaining extra by weight among the cells still growing. Cells
		// that hit their maximum drop out, and their unused share goes round again. Example:
		// preferred 100 and 100, weights 1 and 3, maxima unbounded and 130, avail 300. Round one
		// gives 25 and 30 (capped); round two gives the remaining 45 to the first cell, ending at
		// 170 and 130.
		while (extra > 0) {
			double totalWeight = 0;
			for (int i = 0; i < n; i++)
				if (!done[i] && weight[i] > 0 && sizes[i] < max[i])
					totalWeight += weight[i];
			// When no weighted cell can grow, the remaining space stays unused and the layout's
			// anchor decides where the grid sits.
			if (totalWeight == 0)
				break;
			int given = 0;
			int last = -1;
			for (int i = 0; i < n; i++) {
				if (done[i] || weight[i] <= 0 || sizes[i] >= max[i])
					continue;
				int add = (int) (extra * weight[i] / totalWeight);
				if (sizes[i] + add >= max[i]) {
					add = max[i] - sizes[i];
					done[i] = true;
				}
				sizes[i] += add;
				given += add;
				last = i;
			}
			if (given == 0) {
				// Rounding left less than one pixel per cell; the last growing cell takes the rest.
				if (last >= 0) {
					int add = Math.min(extra, max[last] - sizes[last]);
					sizes[last] += add;
					given = add;
				}
				if (given == 0)
					break;
			}
			extra -= given;
		}
		return sizes;
	}

	/**
	 * Sums in long and caps at Integer.MAX_VALUE, so many large entries cannot wrap to a negative
	 * total.
	 */
	private static int sum(int[] a, int n) {
		long s = 0;
		for (int i = 0; i < n; i++)
			s += a[i];
		return (int) Math.min(Integer.MAX_VALUE, s);
	}

	/**
	 * Insets are added in long and the result is capped, so an oversized grid cannot overflow
	 * either.
	 */
	private Dimension size(Container parent, int[] widths, int[] heights, GridBagLayoutInfo info) {
		Insets in = parent.getInsets();
		long w = (long) sum(widths, info.gridWidth) + in.left + in.right;
		long h = (long) sum(heights, info.gridHeight) + in.top + in.bottom;
		return new Dimension((int) Math.min(Integer.MAX_VALUE, w), (int) Math.min(Integer.MAX_VALUE, h));
	}

	private static int align(int space, int part) {
		// When there is no spare room, the content starts at the near edge rather than at a
		// negative offset.
		if (space <= 0)
			return 0;
		// Centring takes the floor of half, so an odd spare pixel goes after the content.
		return part == 0 ? 0 : part == 1 ? space / 2 : space;
	}

	/**
	 * @return 0 for left, 1 for centre and 2 for right
	 */
	private static int horizontalPart(int anchor, boolean ltr) {
		// Absolute compass anchors ignore orientation. The LINE, FIRST_LINE and LAST_LINE anchors,
		// and the leading or trailing baseline anchors, swap sides in right-to-left containers.
		switch (anchor) {
			case GridBagConstraints.NORTHWEST:
			case GridBagConstraints.WEST:
			case GridBagConstraints.SOUTHWEST:
				return 0;
			case GridBagConstraints.NORTHEAST:
			case GridBagConstraints.EAST:
			case GridBagConstraints.SOUTHEAST:
				return 2;
			case GridBagConstraints.FIRST_LINE_START:
			case GridBagConstraints.LINE_START:
			case GridBagConstraints.LAST_LINE_START:
			case GridBagConstraints.BASELINE_LEADING:
			case GridBagConstraints.ABOVE_BASELINE_LEADING:
			case GridBagConstraints.BELOW_BASELINE_LEADING:
				return ltr ? 0 : 2;
			case GridBagConstraints.FIRST_LINE_END:
			case GridBagConstraints.LINE_END:
			case GridBagConstraints.LAST_LINE_END:
			case GridBagConstraints.BASELINE_TRAILING:
			case GridBagConstraints.ABOVE_BASELINE_TRAILING:
			case GridBagConstraints.BELOW_BASELINE_TRAILING:
				return ltr ? 2 : 0;
			// CENTER, NORTH, SOUTH, PAGE_START, PAGE_END and the plain baseline anchors centre
			// horizontally.
			default:
				return 1;
		}
	}

	/**
	 * @return 0 for top, 1 for centre and 2 for bottom
	 */
	private static int verticalPart(int anchor) {
		// Orientation never affects the vertical part.
		switch (anchor) {
			case GridBagConstraints.NORTHWEST:
			case GridBagConstraints.NORTH:
			case GridBagConstraints.NORTHEAST:
			case GridBagConstraints.FIRST_LINE_START:
			case GridBagConstraints.PAGE_START:
			case GridBagConstraints.FIRST_LINE_END:
			case GridBagConstraints.ABOVE_BASELINE:
			case GridBagConstraints.ABOVE_BASELINE_LEADING:
			case GridBagConstraints.ABOVE_BASELINE_TRAILING:
				return 0;
			case GridBagConstraints.SOUTHWEST:
			case GridBagConstraints.SOUTH:
			case GridBagConstraints.SOUTHEAST:
			case GridBagConstraints.LAST_LINE_START:
			case GridBagConstraints.PAGE_END:
			case GridBagConstraints.LAST_LINE_END:
			case GridBagConstraints.BELOW_BASELINE:
			case GridBagConstraints.BELOW_BASELINE_LEADING:
			case GridBagConstraints.BELOW_BASELINE_TRAILING:
				return 2;
			// CENTER, WEST, EAST, LINE_START, LINE_END and the baseline anchors without ABOVE or
			// BELOW centre vertically.
			default:
				return 1;
		}
	}
}
