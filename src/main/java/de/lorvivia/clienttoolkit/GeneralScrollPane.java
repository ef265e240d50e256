package de.lorvivia.clienttoolkit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;
import javax.swing.Scrollable;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

/**
 * Scroll pane whose layout sizes itself from the viewport's preferred and minimum sizes, and which
 * is not a validate root, so a change in its content size reaches the enclosing containers.
 */
public class GeneralScrollPane extends JScrollPane {
	/**
	 * Implements UIResource so that a look-and-feel update treats this layout as its own and may
	 * replace it.
	 */
	public static class Layout extends ScrollPaneLayout implements UIResource {
		@Override
		public Dimension preferredLayoutSize(Container target) {
			JScrollPane scrollPane = (JScrollPane) target;

			// The policies are read again on each call because the pane's policies may have
			// changed since the layout was installed.
			vsbPolicy = scrollPane.getVerticalScrollBarPolicy();
			hsbPolicy = scrollPane.getHorizontalScrollBarPolicy();

			Insets insets = target.getInsets();
			int prefWidth = insets.left + insets.right;
			int prefHeight = insets.top + insets.bottom;

			Dimension extentSize = null;
			Dimension viewportPrefSize = null;
			Component view = null;
			// Starts at zero so that a viewport without a view adds no scrollbar space.
			Dimension viewPrefSize = new Dimension(0, 0);

			if (viewport != null) {
				extentSize = viewport.getExtentSize();
				viewportPrefSize = viewport.getPreferredSize();
				view = viewport.getView();
				if (view != null)
					viewPrefSize = view.getPreferredSize();
			}

			if (viewportPrefSize != null) {
				prefWidth += viewportPrefSize.width;
				prefHeight += viewportPrefSize.height;
			}

			/*
			 * If there's a JScrollPane.viewportBorder, include its insets.
			 */
			Border viewportBorder = scrollPane.getViewportBorder();
			if (viewportBorder != null) {
				Insets vpbInsets = viewportBorder.getBorderInsets(target);
				prefWidth += vpbInsets.left + vpbInsets.right;
				prefHeight += vpbInsets.top + vpbInsets.bottom;
			}

			/*
			 * If a header exists and it's visible, factor its preferred size
			 * into the result.
			 */
			if (rowHead != null && rowHead.isVisible())
				prefWidth += rowHead.getPreferredSize().width;

			if (colHead != null && colHead.isVisible())
				prefHeight += colHead.getPreferredSize().height;

			/*
			 * If a vertical scrollbar is going to appear, factor its preferred
			 * size into the result. If the vertical scroll policy is
			 * VERTICAL_SCROLLBAR_ALWAYS, we also need the scrollbar width.
			 * Otherwise, we only need the width if the viewports preferred size
			 * is larger than its extent size.
			 */
			if (vsb != null && (vsbPolicy != VERTICAL_SCROLLBAR_NEVER)) {
				if (vsbPolicy == VERTICAL_SCROLLBAR_ALWAYS)
					prefWidth += vsb.getPreferredSize().width;
				else {
					if (viewPrefSize != null && extentSize != null) {
						boolean canScroll = true;
						if (view instanceof Scrollable) {
							// A view that tracks the viewport height never scrolls vertically, so
							// no vertical scrollbar width is reserved for it.
							canScroll = !((Scrollable) view).getScrollableTracksViewportHeight();
						}
						if (canScroll) {
							// For example, a view 500 high in an extent 300 high adds the vertical
							// scrollbar's preferred width.
							if (viewPrefSize.height > extentSize.height)
								prefWidth += vsb.getPreferredSize().width;
						}
					}
				}
			}

			/*
			 * If a horizontal scrollbar is going to appear, factor its
			 * preferred size into the result. If the horizontal scroll policy
			 * is HORIZONTAL_SCROLLBAR_ALWAYS, we also need the scrollbar height.
			 * Otherwise, we only need the height if the viewports preferred
			 * size is wider that its extent size.
			 */
			if (hsb != null && (hsbPolicy != HORIZONTAL_SCROLLBAR_NEVER)) {
				if (hsbPolicy == HORIZONTAL_SCROLLBAR_ALWAYS)
					prefHeight += hsb.getPreferredSize().height;
				else {
					if (viewPrefSize != null && extentSize != null) {
						boolean canScroll = true;
						if (view instanceof Scrollable) {
							// A view that tracks the viewport width never scrolls horizontally, so
							// no horizontal scrollbar height is reserved for it.
							canScroll = !((Scrollable) view).getScrollableTracksViewportWidth();
						}
						if (canScroll) {
							if (viewPrefSize.width > extentSize.width)
								prefHeight += hsb.getPreferredSize().height;
						}
					}
				}
			}

			return new Dimension(prefWidth, prefHeight);
		}

		/**
		 * Computes the minimum size from the minimum content size, the
		 * viewport border, visible headers and any scrollbar that is not
		 * disabled by its policy.
		 *
		 * @param target the JScrollPane which needs a layout
		 */
		@Override
		public Dimension minimumLayoutSize(Container target) {
			JScrollPane scrollPane = (JScrollPane) target;

			vsbPolicy = scrollPane.getVerticalScrollBarPolicy();
			hsbPolicy = scrollPane.getHorizontalScrollBarPolicy();

			Dimension minSize = new Dimension();
			Insets insets = target.getInsets();
			minSize.width = insets.left + insets.right;
			minSize.height = insets.top + insets.bottom;

			Dimension minContentSize = getMinimumContentSize(scrollPane);
			minSize.width += minContentSize.width;
			minSize.height += minContentSize.height;

			Border viewportBorder = scrollPane.getViewportBorder();
			if (viewportBorder != null) {
				Insets vpbInsets = viewportBorder.getBorderInsets(target);
				minSize.width += vpbInsets.left + vpbInsets.right;
				minSize.height += vpbInsets.top + vpbInsets.bottom;
			}

			if (rowHead != null && rowHead.isVisible()) {
				Component view = rowHead.getView();
				if (view != null)
					minSize.width += view.getMinimumSize().width;
			}

			if (colHead != null && colHead.isVisible()) {
				Component view = colHead.getView();
				if (view != null)
					minSize.height += view.getMinimumSize().height;
			}

			// The vertical scrollbar adds its width, and the minimum height is raised to at least
			// its own minimum height.
			if (vsb != null && vsbPolicy != VERTICAL_SCROLLBAR_NEVER) {
				Dimension size = vsb.getMinimumSize();
				minSize.width += size.width;
				minSize.height = Math.max(minSize.height, size.height);
			}

			// Runs after the vertical case, so the horizontal scrollbar's minimum width is
			// compared against a width that already includes the vertical scrollbar.
			if (hsb != null && hsbPolicy != HORIZONTAL_SCROLLBAR_NEVER) {
				Dimension size = hsb.getMinimumSize();
				minSize.width = Math.max(minSize.width, size.width);
				minSize.height += size.height;
			}

			return minSize;
		}

		/**
		 * Subclasses may override this to report a different minimum for the content area; with no
		 * viewport it is zero by zero.
		 */
		protected Dimension getMinimumContentSize(JScrollPane target) {
			return viewport != null ? viewport.getMinimumSize() : new Dimension();
		}
	}

	public GeneralScrollPane() {
		super();
		// Each constructor installs this layout after the superclass constructor has set the
		// default one.
		setLayout(new GeneralScrollPane.Layout());
	}

	public GeneralScrollPane(final Component view, final int vsbPolicy, final int hsbPolicy) {
		super(view, vsbPolicy, hsbPolicy);
		setLayout(new GeneralScrollPane.Layout());
	}

	public GeneralScrollPane(final Component view) {
		super(view);
		setLayout(new GeneralScrollPane.Layout());
	}

	public GeneralScrollPane(final int vsbPolicy, final int hsbPolicy) {
		super(vsbPolicy, hsbPolicy);
		setLayout(new GeneralScrollPane.Layout());
	}

	/**
	 * Returning false makes revalidate work up past this pane, so parents see its new preferred
	 * size.
	 */
	@Override
	public boolean isValidateRoot() {
		return false;
	}
}
