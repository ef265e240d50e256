package de.lorvivia.xtpclient.layout;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.ComponentCache;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Lays out the first two non-separator components of the container side by side or stacked, with
 * an optional separator between them, switching by available room.
 */
public class SeparatedLayout implements LayoutManager2
{
	/*  
	 *  The gap before the separator
	 */
	static final int SEPLEFT = 1;

	/*
	 *  The thickness of the separator
	 */
	static final int SEPSIZE = 1;

	/**
	 * The gap after the separator.
	 */
	static final int SEPRIGHT = 1;

	/*
	 * The size between the components in all directions
	 */
	static final int SEPALL = SEPLEFT+SEPSIZE+SEPRIGHT;

	/*  
	 *  First and Second Components
	 */
	private ComponentCache[] cinf = new ComponentCache[2];
	// whether we are laying out horizontally or not. 
	private boolean horizontal = false;
	/**
	 * Set by invalidateLayout; checkComponents rescans the container only while this is true.
	 */
	private volatile boolean invalid = true;
	/* whether a revalidate has already been scheduled (because the content is too large for
	   the container, or the container is too big for the content).

	   This flag is reset when the scheduled revalidate runs.

	   This is necessary to make sure we do not repeatedly add an invokeLater.
	 */
	private boolean revalidatePending = false;
	private final JSeparator sep;
	private final boolean fillLeft;
	private final boolean fillRight;
	private final boolean preferHorizontalLayout;

	public SeparatedLayout() {
		this(false, false, false, true);
	}
	public SeparatedLayout(boolean fillLeft, boolean fillRight, boolean preferHorizontalLayout, boolean separatorShown)
	{
		this.fillLeft = fillLeft;
		this.fillRight = fillRight;
		this.preferHorizontalLayout = preferHorizontalLayout;
		if (separatorShown) {
			sep = new JSeparator();
		} else {
			sep = null;
		}
	}

	/*
	 *  Adjust the first and second component references to point to the first and second
	 *  actual component in the container, whichever they may be (either horizontally or vertically)
	 */
	private void checkComponents(Container parent)
	{
		// Rescans only after invalidateLayout, so the cached component info is reused across
		// layout passes.
		if ( !invalid )
			return;
		invalid = false;

		Component[] cs = parent.getComponents();

		int cix = 0;
		// The separator is itself a child of the container once shown, so it is skipped wherever
		// it sits before or between the two components; a missing component is cached as null.
		for (int c = 0; c <= 1; ++c) {
			// skip separator
			if (cs.length > cix && sep != null && cs[cix] == sep) {
				cix++;
			}
			Component clin;
			if (cs.length > cix) {
				clin = cs[cix];
				cix++;
			} else {
				clin = null;
			}
			cinf[c] = new ComponentCache(clin);
		}
	}

	/*
	 *  Components are taken in container order; names are ignored.
	 */
	@Override
	public void addLayoutComponent(String s, Component component)
	{
		// by default, no action necessary
	}

	private int checkHorizontalRoom(Container parent) {
		int width = parent.getWidth();
		Insets insets = parent.getInsets();
		// With preferHorizontalLayout, minimum widths decide whether side by side fits, so
		// horizontal is kept longer. E.g. width 200, mins 80 and 90, no insets: 200 - (80+90+3) =
		// 27 of room.
		int cinf0Width = preferHorizontalLayout ? cinf[0].getMinSize().width : cinf[0].getPrefSize().width;
		int cinf1Width = preferHorizontalLayout ? cinf[1].getMinSize().width : cinf[1].getPrefSize().width;

		return width - (cinf0Width + cinf1Width + SEPALL + insets.left + insets.right);
	}

	private int checkVerticalRoom(Container parent) {
		int h = parent.getHeight();
		Insets insets = parent.getInsets();
		return h - (cinf[0].getPrefSize().height + cinf[1].getPrefSize().height + SEPALL + insets.top + insets.bottom);
	}

	/*
	 *  Lays out the container in the specified panel.
	 *  Uses checkHorizontalRoom() and checkVerticalRoom() to
	 *  check whether a horizontal or vertical layout is best...
	 */
	@Override
	public void layoutContainer(final Container parent)
	{
		checkComponents(parent);
		if ( cinf[0].getComponent() == null )
			return;
		int w = parent.getWidth();
		int h = parent.getHeight();

		Insets insets = parent.getInsets();

		// Only the first component is shown: it fills the container up to its maximum size, and
		// the separator is removed so it takes no space.
		if ( !cinf[1].isVisible() )
		{
			cinf[0].setBounds(insets.left, insets.top,
			                  Math.min(w, cinf[0].getMaxSize().width),
			                  Math.min(h, cinf[0].getMaxSize().height));
			cinf[1].setBounds(0, 0, 0, 0);
			if (sep != null && sep.getParent() == parent) {
				parent.remove(sep);
			}
			return;
		}
		// Re-adds a separator that was removed while the second component was hidden.
		if (sep != null && sep.getParent() == null) {
			parent.add(sep);
		}
		boolean needsRevalidate = false;
		final int horiz = checkHorizontalRoom(parent);
		final int vert = checkVerticalRoom(parent);

		// Vertical is checked first, so when neither layout fits the components still go side by
		// side.
		if ( vert < 0 || horiz >= 0 ) // not enough space for vertical layout, or room to go side by side
		{
			Dimension new0 = new Dimension();
			new0.width = cinf[0].getPrefSize().width;
			new0.height = Math.min(cinf[0].getPrefSize().height, h);
			Dimension new1 = new Dimension();
			new1.width = cinf[1].getPrefSize().width;
			new1.height = Math.min(h, cinf[1].getPrefSize().height);
			// Spare width beyond both preferred widths and the separator; negative means shrinking
			// is needed. E.g. w 150, prefs 80 and 90: 150 - 3 - 90 - 80 = -23.
			int additionalWidth = w - SEPALL-new1.width-new0.width;
			int leftAdditionalWidth;
			int rightAdditionalWidth;
			if (additionalWidth < 0) {
				// split the shortfall between both sides, but not below their minimum sizes
				leftAdditionalWidth = cinf[0].getMinSize().width - new0.width;
				rightAdditionalWidth = cinf[1].getMinSize().width - new1.width;
				// if rightAdditionalWidth < additionalWidth / 2,
				// probably need at least additionalWidth / 2 for the right
				if (rightAdditionalWidth < additionalWidth / 2) {
					rightAdditionalWidth = additionalWidth / 2;
					// maybe left also?
					if (leftAdditionalWidth < additionalWidth / 2) {
						leftAdditionalWidth = additionalWidth / 2;
					} else {
						// left keeps its minimum, right gets what remains
						rightAdditionalWidth = additionalWidth - leftAdditionalWidth;
					}
				} else {
					// if right gets rightAdditionalWidth, leftAdditionalWidth is what remains
					leftAdditionalWidth = additionalWidth - rightAdditionalWidth;
				}
			} else {
				// With room to spare, only sides flagged to fill grow; with both flagged each gets
				// half, and the odd pixel is left unused.
				if (fillLeft && fillRight) {
					// equal distribution
					additionalWidth /= 2;
				}
				leftAdditionalWidth = fillLeft ? additionalWidth : 0;
				rightAdditionalWidth = fillRight ? additionalWidth : 0;
			}

			cinf[0].setBounds(0, 0, new0.width + leftAdditionalWidth, new0.height);
			cinf[1].setBounds(new0.width + SEPALL + leftAdditionalWidth, 0, new1.width + rightAdditionalWidth, new1.height);
			if (sep != null) {
				sep.setOrientation(JSeparator.VERTICAL);
				sep.setBounds(new0.width + SEPLEFT + leftAdditionalWidth, 0, SEPSIZE, h - 1 );
			}
			// Fits neither way, so another pass is requested once the container may have changed
			// size.
			if ( horiz < 0 )
				needsRevalidate = true;
		}
		else
		{
			// Stacked layout: each component keeps its preferred height, and the separator sits
			// SEPLEFT below the first.
			if ( horiz < 0 ) // not enough space for horizontal layout
			{
				cinf[0].setBounds(0, 0, Math.min(w, cinf[0].getMaxSize().width), cinf[0].getPrefSize().height);
				if (sep != null) {
					sep.setOrientation(JSeparator.HORIZONTAL);
					sep.setBounds(0, cinf[0].getPrefSize().height+SEPLEFT, w, SEPSIZE);
				}
				cinf[1].setBounds(0, cinf[0].getPrefSize().height + SEPALL,
				                  Math.min(w, cinf[1].getMaxSize().width),
				                  cinf[1].getPrefSize().height);

				if ( vert < 0 )
					needsRevalidate =  true;
			}
			else
			{
				// Enough room for either layout.
				// Request the container to re-layout itself.
				needsRevalidate = true;
			}
		}
		// Revalidating inside layoutContainer would run during the current pass, so it is
		// deferred, and the pending flag keeps repeated layouts from queueing more than one.
		if(needsRevalidate && !revalidatePending) {
			// revalidate later, outside of the current layout pass
			revalidatePending = true;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					revalidatePending = false;
					((JComponent)parent).revalidate();
				}
			});

		}
		// Remembered for the next minimum and preferred size queries, which shape their size from
		// the last layout.
		horizontal = horiz >= 0;
	}

	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		checkComponents(parent);
		Insets targetInsets = parent.getInsets();

		if ( cinf[0].getComponent() == null )
		{
			Dimension d = new Dimension( 0, 0 );
			Util.addInsets( d, targetInsets );
			return d;
		}

		// Cloned so that growing d does not change the cached size of the first component.
		Dimension d = (Dimension)cinf[0].getMinSize().clone();

		if ( cinf[1].isVisible() )
		{
			if ( horizontal )
			{
				// A preferred horizontal layout may also stack, so its minimum width counts only
				// the wider component.
				if (preferHorizontalLayout) {
					d.width = Math.max(d.width, cinf[1].getMinSize().width);
				} else {
					d.width += cinf[1].getMinSize().width + SEPALL;
				}
				d.height = Math.max(d.height, cinf[1].getMinSize().height);
			}
			else
			{
				d.width = Math.max(d.width, cinf[1].getMinSize().width);
				d.height += cinf[1].getMinSize().height + SEPALL;
			}
		}

		Util.addInsets(d, targetInsets);
		return d;
	}

	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		checkComponents(parent);
		Insets targetInsets = parent.getInsets();

		if ( cinf[0].getComponent() == null ) {
			Dimension d = new Dimension(0, 0);
			Util.addInsets(d, targetInsets);
			return d;
		}

		Dimension d = (Dimension)cinf[0].getPrefSize().clone();

		if ( cinf[1].isVisible() ) {
			if ( horizontal ) {
				d.width += cinf[1].getPrefSize().width + SEPALL;
				d.height = Math.max(d.height, cinf[1].getPrefSize().height);
			} else {
				// Preferred width allows side by side even when the current layout is stacked, so
				// the container can grow wide enough to switch.
				if (preferHorizontalLayout) {
					d.width += cinf[1].getPrefSize().width + SEPALL;
				} else {
					d.width = Math.max(d.width,  cinf[1].getPrefSize().width);
				}
				d.height += cinf[1].getPrefSize().height + SEPALL;
			}
		}

		Util.addInsets(d, targetInsets);
		return d;
	}

	@Override
	public void removeLayoutComponent(Component component)
	{
	}

	// ------------------------------------  LayoutManager2 Implementation below

	@Override
	public void addLayoutComponent(Component component, Object constraints)
	{
	}

	@Override
	public float getLayoutAlignmentX(Container target)
	{ return 0.5f; }

	@Override
	public float getLayoutAlignmentY(Container target)
	{ return 0.5f; }

	@Override
	public void invalidateLayout(Container target)
	{ invalid = true; }

	@Override
	public Dimension maximumLayoutSize(Container target)
	{ return new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE ); }
}
