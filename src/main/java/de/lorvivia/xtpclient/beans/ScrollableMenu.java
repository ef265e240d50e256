package de.lorvivia.xtpclient.beans;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.Timer;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;

/**
 * Menu whose middle section shows a window of items from an ItemFactory, with an up button above
 * and a down button below; hidden items stay in the menu and are only toggled visible, so list
 * indices in items match child positions offset by the fixed top items plus the up button.
 */
public class ScrollableMenu extends JMenu {
	public interface ItemFactory {
		/**
		 * @return if the initializing was successful; if false the data may be outdated 
		 */
		public boolean init();
		/**
		 * generate an item for a given index;
		 * this means param < 0 may have a valid return value
		 * @param p index of table-wide item positions 
		 * (or relative position starting from 2nd element (1st element is already added))
		 * @return item for that position
		 */
		public JMenuItem getItem(int p);
		/**
		 * @return size of table-wide items put into this menu (may be less totally or relative (starting from 2nd element))
		 * (return value has to be >= 0)
		 */
		public int getSize();
		/**
		 * check for availability of more Items that don't exist currently but lead to entries 
		 * with lower indices (#elements less than about to be selected)
		 * @param p index of table-wide item positions or relative position starting from 2nd element (1st element is already added)
		 * @return true if there are more possible elements (0 based)
		 */
		public boolean hasNext(int p);
		/**
		 * generates the next Item, e.g., the one with one index less than the previous
		 * (may also be an item outdated or from before init (if cache items))
		 * @return JMenuItem
		 */
		public JMenuItem generateNext();
		/**
		 * check for availability of more Items that don't exist currently but lead to entries 
		 * with higher indices (#elements more than about to be selected)
		 * @param p index of table-wide item positions or relative position starting from 2nd element (1st element is already added)
		 * @return true if there are more possible elements (0 based)
		 */
		public boolean hasPrevious(int p);
		/**
		 * generates an item that follows the last item in the dataset prior to be added into the menu
		 * (may also be an item outdated or from before init (if cache items))
		 * @return JMenuItem
		 */
		public JMenuItem generatePrevious();
		/**
		 * return fix items to be added to the top of the menu, apart from the scrollable section
		 * @return set of menu items, the same instances will be used when ScrollableMenu is opened again
		 */
		public JMenuItem[] getFixTopItems();
		/**
		 * return fix items to be added to the bottom of the menu, apart from the scrollable section
		 * @return set of menu items, the same instances will be used when ScrollableMenu is opened again
		 */
		public JMenuItem[] getFixBottomItems();
	}
	/**
	 * Button that repeats its action while the mouse hovers: it fires every 100 ms after a 300 ms
	 * delay, and a click fires it once more through the same listener.
	 */
	private class ScrollButton extends JButton {
		private final Timer timer;

		public ScrollButton(String label, ActionListener al) {
			super(label);
			timer = new Timer(100, al);
			timer.setInitialDelay(300);
			setOpaque(false);
			setRolloverEnabled(true);
			addActionListener(al);
			setMaximumSize(new Dimension(Integer.MAX_VALUE, 15));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					timer.start();
				}
				@Override
				public void mouseExited(MouseEvent e) {
					timer.stop();
				}
			});
		}
	
		/**
		 * Stops the repeat timer when hidden, so a button hidden at the end of the list cannot
		 * keep scrolling.
		 */
		@Override
		public void setVisible(boolean aFlag) {
			super.setVisible(aFlag);
			if (!aFlag){
				timer.stop();
			}
		}
	}
	private final ItemFactory itemFactory;
	private List<JComponent> items = new ArrayList<>();
	
	private JButton upButton, downButton;
	/**
	 * Index in items of the first visible entry; entries from firstVisibleIx to firstVisibleIx +
	 * visibleAmount - 1 are the visible window.
	 */
	private int firstVisibleIx;
	private int visibleAmount;
	private int fixTopItemCount = 0;
	private int fixBottomItemCount = 0;
	
	public ScrollableMenu(String text, ItemFactory itemFactory) {
		super(text);
		this.itemFactory = itemFactory;
	}
	
	/**
	 * Adds the up button, the initial items and the down button in that order, then hides
	 * whichever button has nothing beyond it.
	 */
	private void initScrollableItems() {
		upButton = new ScrollButton("\u25B2", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scrollUp();	
			}
		});
		downButton = new ScrollButton("\u25BC", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scrollDown();
			}
		});
		add(upButton);
		for (int i = 0; i < itemFactory.getSize(); i++) 
			items.add(add(itemFactory.getItem(i)));
		add(downButton);
		
		if (!itemFactory.hasNext(0))
			upButton.setVisible(false);
		if (!itemFactory.hasPrevious(firstVisibleIx + visibleAmount))
			downButton.setVisible(false);
		
		//for keyboard support (up/down) automatically set visibility of previous or next element
		addMenuKeyListener(new MenuKeyListener() {
			
			@Override
			public void menuKeyTyped(MenuKeyEvent e) {
			}
			
			@Override
			public void menuKeyReleased(MenuKeyEvent e) {
			}
			
			@Override
			public void menuKeyPressed(MenuKeyEvent e) {
				final MenuElement[] mea = e.getMenuSelectionManager().getSelectedPath();
				// Only key presses on a scrollable item are handled; fixed items, buttons and
				// separators give -1 and are ignored.
				final int currentItemIx = items.indexOf(mea[mea.length - 1]);
				if (currentItemIx < 0) return;
				
				if (e.getKeyCode() == KeyEvent.VK_UP) {
					//check if scrolling is needed
					if (currentItemIx - 1 >= 0) {
						if (!items.get(currentItemIx - 1).isVisible()) {
							scrollUp();
						}
					} else if (currentItemIx == 0) {
						if (itemFactory.hasNext(currentItemIx)) {
							scrollUp();
						}
					}
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					//check if scrolling is needed
					if (currentItemIx + 1 < items.size()) {
						if (!items.get(currentItemIx + 1).isVisible()) {
							scrollDown();
						}
					} else if (currentItemIx == items.size() - 1) {
						if (itemFactory.hasPrevious(currentItemIx)) {
							scrollDown();
						}
					}
				}
			}
		});
	}
	
	/**
	 * A null array from the factory means no fixed items on that side.
	 */
	private void initFixItems() {
		JMenuItem[] topItems = itemFactory.getFixTopItems();
		if (topItems != null) {
			for (JMenuItem mi : topItems) {
				addFixTopItem(mi);
			}
		}
		
		JMenuItem[] bottomItems = itemFactory.getFixBottomItems();
		if (bottomItems != null)
			for (JMenuItem mi : bottomItems) {
				addFixBottomItem(mi);
			}
	}
	
	/**
	 * Shows one entry above the window and hides the bottom one; when the list is already at index
	 * 0 a new item is created, inserted just after the fixed top items and the up button, and
	 * firstVisibleIx is increased so the indices still point at the same items.
	 */
	private void scrollUp() {
		//check whether there are new elements to be displayed on top
		if (itemFactory.hasNext(firstVisibleIx)) {
			if (firstVisibleIx == 0) {
				final JMenuItem item = itemFactory.generateNext();
				item.setVisible(false);
				add(item, fixTopItemCount + 1);
				items.add(0, item);
				firstVisibleIx++;
			}
			//if the down button is hidden, show it and hide one item
			//at the bottom, then scroll up again so that only
			//an item was exchanged, not two
			if (!downButton.isVisible()) {
				downButton.setVisible(true);
				visibleAmount--;
				items.get(items.size() - 1).setVisible(false);
				scrollUp();
			}
			//actually scroll
			if (firstVisibleIx > 0) 
				firstVisibleIx--;
			// With nothing left above, the up button is hidden and its space is used by one more
			// visible item instead of hiding the bottom one.
			if (!itemFactory.hasNext(firstVisibleIx)) {
				upButton.setVisible(false);
				visibleAmount++;
				items.get(firstVisibleIx).setVisible(true);
			} else {
				items.get(firstVisibleIx).setVisible(true);
				items.get(firstVisibleIx + visibleAmount).setVisible(false);
			}
		}
	}
	
	/**
	 * Mirrors scrollUp: shows the entry below the window and hides the top one, adding a new item
	 * at the end of the list when the window already reaches it.
	 */
	private void scrollDown() {
		//check whether there are new elements to be displayed below
		if (itemFactory.hasPrevious(firstVisibleIx + visibleAmount)) {
			if (firstVisibleIx + visibleAmount == items.size()) {
				final JMenuItem item = itemFactory.generatePrevious();
				item.setVisible(false);
				// The + 1 skips the up button, which sits directly after the fixed top items.
				add(item, fixTopItemCount + firstVisibleIx + visibleAmount + 1);
				items.add(item);
			}
			//if the up button is hidden, show it and hide the top item,
			//then scroll down again so that only an item was exchanged, not two
			if (!upButton.isVisible()) {
				upButton.setVisible(true);
				visibleAmount--;
				items.get(0).setVisible(false);
				scrollDown();
			}
			//actually scroll
			items.get(firstVisibleIx + visibleAmount).setVisible(true);
			// With nothing left below, the down button is hidden and the window grows by one
			// instead of hiding the top item.
			if (!itemFactory.hasPrevious(firstVisibleIx + visibleAmount + 1)) {
				downButton.setVisible(false);
				items.get(firstVisibleIx + visibleAmount).setVisible(true);
				visibleAmount++;
			} else 
				items.get(firstVisibleIx).setVisible(false);
			firstVisibleIx++;
		}
	}

	/**
	 * The first bottom item also adds a separator, which counts in fixBottomItemCount. The + 2
	 * skips the up and down buttons, which exist only when visibleAmount > 0.
	 */
	public void addFixBottomItem(JMenuItem mi){
		if (fixBottomItemCount == 0){
			add(new JPopupMenu.Separator(), fixTopItemCount+visibleAmount+fixBottomItemCount + (visibleAmount > 0?2:0));
			fixBottomItemCount++;
		}
		add(mi, fixTopItemCount+visibleAmount+fixBottomItemCount + (visibleAmount > 0?2:0));
		fixBottomItemCount++;
	}

	/**
	 * The first top item adds a separator at position 0. Later items go just before the last top
	 * entry, so the separator ends up last, just above the scrollable part.
	 */
	public void addFixTopItem(JMenuItem mi){
		if (fixTopItemCount == 0){
			add(new JPopupMenu.Separator(), fixTopItemCount);
			fixTopItemCount++;
		}
		add(mi, fixTopItemCount-1);
		fixTopItemCount++;
	}

	/**
	 * Items are built when the popup opens and init() succeeds; if init() fails (the order menu's
	 * factories succeed only on the first opening), nothing is added and the popup shows its
	 * existing content.
	 */
	@Override
	public void setPopupMenuVisible(boolean aFlag) {
		if (aFlag) {
			if (itemFactory.init()) {
				visibleAmount = itemFactory.getSize();
				if (visibleAmount > 0)
					initScrollableItems();
				initFixItems();
			}
		}
		super.setPopupMenuVisible(aFlag);
	}
	
	public JComponent getTopmostVisibleItem(){
		if (visibleAmount > 0)
			for (JComponent comp : items)
				if (comp.isVisible())
					return comp;
		return null;
	}
	
	public JComponent getBottommostVisibleItem(){
		if (visibleAmount > 0)
			for (int i = items.size() - 1; i >= 0; i--)
				if (items.get(i).isVisible())
					return items.get(i);
		return null;
	}
}
