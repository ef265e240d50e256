package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Popup for use with Sion Combo Box ui delegates.
 */
public class SionComboPopup extends BasicComboPopup
{

	public SionComboPopup(JComboBox combo)
	{
		super(combo);
	}

	@Override
	public void show()
	{
		super.show();
		// Packing after the base show lets the popup resize to the scroller's widened preferred
		// size instead of keeping the size computed before showing.
		pack();
	}

	/**
	 * Creates a scroller whose preferred and maximum width is never smaller
	 * than the preferred width of the list.
	 * @see BasicComboPopup#createScroller() 
	 */
	@Override
	protected JScrollPane createScroller()
	{
		JScrollPane sp = new JScrollPane(list, ScrollPaneLayout.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneLayout.HORIZONTAL_SCROLLBAR_NEVER)
		{
			// The sizes handed in by the popup are kept here instead of being applied, so the
			// getters can widen them to the list's own preferred width.
			private Dimension ps, ms;
			@Override
			public void setPreferredSize(Dimension preferredSize)
			{
				ps = preferredSize;
			}
			@Override
			public void setMaximumSize(Dimension maximumSize)
			{
				ms = maximumSize;
			}
			@Override
			public Dimension getPreferredSize()
			{
				Dimension sps = super.getPreferredSize();
				if(ps==null) return sps;
				// The requested height is kept, but the width never drops below the list's
				// preferred width; for example, a requested width of 120 and a list width of 180
				// give 180.
				Dimension pref = new Dimension(Math.max(ps.width, sps.width), ps.height);
				return pref;
			}
			@Override
			public Dimension getMaximumSize()
			{
				// The maximum is derived from the preferred size, so it is never narrower than the
				// list's content.
				Dimension sms = super.getPreferredSize();
				if(ms==null) return sms;
				// The width is the largest of the requested preferred width, the requested maximum
				// width and the list width, and the height is the requested maximum height.
				Dimension max = new Dimension(Math.max(ps==null?0:ps.width, Math.max(ms.width, sms.width)), ms.height);
				return max;
			}
		};
		// remove horizontal scrollbar
		sp.setHorizontalScrollBar(null);
		return sp;
	}

	/**
	 * Sets the selected index to be visible when the popup is shown.
	 * @see BasicComboPopup#firePopupMenuWillBecomeVisible()
	 */
	@Override
	protected void firePopupMenuWillBecomeVisible()
	{
		super.firePopupMenuWillBecomeVisible();
		// Deferred so the scroll runs after the popup has been laid out and shown; scrolling
		// before that could be lost.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				int selectedIx = SionComboPopup.this.list.getSelectedIndex();
				if (selectedIx < 0)
				{
					// With no selection, an empty rectangle at the origin scrolls the list back to
					// its top.
					SionComboPopup.this.list.scrollRectToVisible(new Rectangle());
				}
				else
				{
					SionComboPopup.this.list.ensureIndexIsVisible(selectedIx);
				}
			}
		});
	}

}
