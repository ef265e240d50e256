/*
 * Shows a two-list Swing panel: available items on the left and the chosen, ordered items on the
 * right. Both lists use the same model type, which keeps an end marker entry after the real items.
 * Items move between the models by the arrow buttons (moveToSet, moveToAvail) or by drag and drop
 * (ItemTransferHandler). User moves notify the registered ChangeListeners, and every selection
 * change re-runs verifyButtonActivations. Call setAvailableItems before setSelectedItems, since
 * selecting an object takes its multi-use flag from the available entry and removes that entry;
 * call setDefaultItem after both, as it only searches the selected list.
 */
package de.lorvivia.xtpclient.beans;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.niftywindow.NiftyOptionPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

/**
 * The Class ActiveItemSelector offers an element that shows two lists of items.
 * The box on the left is treated as available items while the box on the right
 * is the selector. The items can be added to or removed from the selected items
 * via buttons or drag and drop.
 * @param <E> the element type
 */
public class ActiveItemSelector<E extends ActiveItemSelector.CloneableItemContent<E>> extends JPanel
		implements ListSelectionListener {

	/** Logger. */
	private static final Logger L = Logger.getLogger(ActiveItemSelector.class.getName());

	/*
	 * This one is used to mark the end of a list. It is necessary for
	 * inserting items.
	 */
	private final Item<E> END_ITEM = new Item<E>(null);

	/**
	 * Base class that must be extended by every list element.
	 */
	public static abstract class CloneableItemContent<G> implements Cloneable, Comparable<G> {

		/**
		 * Clone.
		 * @return the cloned element
		 */
		@Override
		public abstract G clone();
		
		/**
		 * Orders contents by their toString text, so two different objects with equal text compare
		 * as 0.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(G o) {
			return toString().compareTo(o.toString());
		}
	}
	
	/**
	 * This class serves as a container for any objects that should be
	 * displayed or moved in this ItemSelector.
	 */
	private static class Item<F extends CloneableItemContent<F>> implements Cloneable, Comparable<Item<F>> {

		/**
		 * Null only for the end marker.
		 */
		private final F contents;

		/**
		 * An item flagged this way stays in the selected list: moveToAvail, the drag handler and
		 * the back buttons all leave it in place.
		 */
		private boolean alwaysSelected;

		/**
		 * A multi-use item keeps its available entry when selected; the selected list receives a
		 * clone, so it can be picked several times.
		 */
		private boolean multipleUsable;


		/**
		 * Used for the end marker, whose contents are null.
		 */
		public Item(F contents) {
			this.contents = contents;
		}


		public Item(F contents, boolean alwaysThere, boolean multiUsable) {
			this.contents = contents;
			alwaysSelected = alwaysThere;
			multipleUsable = multiUsable;
		}


		/**
		 * The end marker renders as an empty row.
		 */
		@Override
		public String toString() {
			if (contents == null) {
				return "";
			}
			return contents.toString();
		}


		/**
		 * Copies both flags and takes the contents from the contents' own clone; the end marker is
		 * filtered out before every call shown here.
		 */
		@Override
		public Item<F> clone() {
			return new Item<F>(contents.clone(), alwaysSelected, multipleUsable);
		}
		
		/**
		 * The end marker compares as 0 with anything, so the sorted insert never chooses the
		 * marker's slot by comparison.
		 */
		@Override
		public int compareTo(Item<F> o) {
			if (contents != null)
				return contents.compareTo(o.contents);
			else
				return 0;
		}
		
	}

	/**
	 * This list model is used in both lists.
	 */
	private class ItemListModel extends AbstractListModel {

		/**
		 * The end marker is kept as the last element, and getSize counts it, so each list shows
		 * one extra blank row that can be selected to mean "insert at the end".
		 */
		private List<Item<E>> data;
		
		/**
		 * Only affects later inserts; turning it on does not re-sort items already present.
		 */
		private boolean keepSorting = false;

		public ItemListModel() {
			data = new ArrayList<Item<E>>();
			data.add(END_ITEM);
		}
		
		public void setKeepSorting(boolean keepSorting) {
			this.keepSorting = keepSorting;
		}

		/**
		 * Reports the inclusive range 0..oldSize, so with three items it covers four rows: the old
		 * items and the old marker row.
		 */
		public void removeAll() {
			int oldSize = getSizeWithOutEndItem();
			data.clear();
			data.add(END_ITEM);
			fireIntervalRemoved(data, 0, oldSize);
		}


		/**
		 * Stops one short of the size so the trailing marker's null contents are not returned.
		 */
		public List<E> getAllContentObjects() {
			List<E> list = new ArrayList<E>();
			for (int i = 0; i < data.size() - 1; i++) {
				list.add(data.get(i).contents);
			}
			return list;
		}


		/**
		 * Returns the first entry whose contents equal the object, or null for a null argument or
		 * no match; the marker is skipped before its null contents are touched.
		 */
		public Item<E> getItemForObject(Object o) {
			Item<E> item;
			if (o != null) {
				for (Iterator<Item<E>> it = data.iterator(); it.hasNext();) {
					item = it.next();
					if (!item.equals(END_ITEM) && item.contents.equals(o)) {
						return item;
					}
				}
			}
			return null;
		}


		public void addElement(Item<E> o) {
			insertElementAt(o, getSizeWithOutEndItem());
		}


		/**
		 * With sorting on, the given index is ignored. For example, with data [B, D, END],
		 * inserting C stops at D and lands at index 1. The real index is returned so callers can
		 * select the new row.
		 */
		public int insertElementAt(Item<E> o, int index) {
			// If no element compares greater, the item goes to the end-marker position.
			if (keepSorting) { // sort this
				index = getSizeWithOutEndItem();
				for (int i = 0; i < data.size(); i++) {
					if (data.get(i).compareTo(o) > 0) {
						index = i;
						break;
					}
				}
			}
			data.add(index, o);
			fireIntervalAdded(data, index, index);
			return index;
		}


		@Override
		public Item<E> getElementAt(int index) {
			return data.get(index);
		}


		@Override
		public int getSize() {
			return data.size();
		}


		/**
		 * Also the index of the end marker.
		 */
		public int getSizeWithOutEndItem() {
			return data.size() - 1;
		}


		/**
		 * The marker is never removed; any other item is located with indexOf, which matches by
		 * identity because Item does not override equals.
		 */
		public boolean removeElement(Item<E> item) {
			if (END_ITEM.equals(item)) {
				return false;
			}
			if (remove(data.indexOf(item)) != null) {
				return true;
			}
			return false;
		}


		/**
		 * Asking for the marker's index returns the marker without removing it.
		 */
		public Item<E> remove(int index) {
			Item<E> item = getElementAt(index);
			if (item != null && !item.equals(END_ITEM)) {
				data.remove(index);
				fireIntervalRemoved(data, index, index);
			}
			return item;
		}


		/**
		 * Includes the end marker, which the move methods skip.
		 */
		public Object[] toArray() {
			return data.toArray(new Object[0]);
		}
	}

	/**
	 * This class is used for drag and drop events.
	 */
	private class ItemTransferable implements java.awt.datatransfer.Transferable {

		/**
		 * The dragged Items, with the end marker already left out.
		 */
		List<Object> items;


		/**
		 * Remembers the source list so importData can find the source model.
		 */
		public ItemTransferable(JList src) {
			items = new ArrayList<Object>();
			srcList = src;
		}


		/**
		 * Hands back this object itself, so the receiver gets both the items and the source list.
		 */
		@Override
		public Object getTransferData(DataFlavor flavor) throws java.awt.datatransfer.UnsupportedFlavorException,
				java.io.IOException {
			if (!flavor.equals(item_flavor)) {
				throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
			}
			return this;
		}


		@Override
		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] flavours = new DataFlavor[1];
			flavours[0] = item_flavor;
			return flavours;
		}


		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(item_flavor);
		}


		public void addItem(Object l) {
			items.add(l);
		}

		JList srcList;
	}


	/**
	 * The Class ItemTransferHandler is used for drag and drop interactions.
	 */
	private class ItemTransferHandler extends TransferHandler {

		/**
		 * Only moves are offered, never copies.
		 */
		@Override
		public int getSourceActions(JComponent comp) {
			return MOVE;
		}


		@Override
		protected Transferable createTransferable(JComponent comp) {
			ItemTransferable it = new ItemTransferable((JList) comp);
			for (Object o : ((JList) comp).getSelectedValues()) {
				if (o != END_ITEM) {
					it.addItem(o);
				}
			}
			return it;
		}


		/**
		 * Accepts a drop on either list, including the list the drag started from.
		 */
		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			for (int c = 0; c < transferFlavors.length; c++) {
				if (transferFlavors[c].equals(item_flavor)) {
					return true;
				}
			}
			return false;
		}


		/**
		 * Works in two passes. First, clones are inserted into the target and selected. Then the
		 * originals are removed from the source by identity. Dropping on the source list therefore
		 * reorders it. Always-selected items dragged back are dropped from the transfer list in
		 * the first pass, so the second pass leaves them in place. Multi-use items dragged back
		 * are only removed. Multi-use items dragged into the selection keep their available entry.
		 * Any exception is logged and reported as a failed import.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public boolean importData(JComponent destObj, Transferable t) {
			try {
				JList destList = (JList) destObj;
				ItemTransferable it = (ItemTransferable) t.getTransferData(item_flavor);
				ItemListModel src = (ItemListModel) it.srcList.getModel();
				ItemListModel dest = (ItemListModel) destList.getModel();
				// Items go in before the target's selected row, or at the top when nothing is
				// selected; with sorting on the position is recomputed per item.
				int insertPosition = destList.getSelectedIndex();
				if (insertPosition < 0) {
					insertPosition = 0;
				}

				// Cleared so that only the newly inserted rows end up selected.
				destList.clearSelection();
				Iterator<Object> items = it.items.iterator();
				while (items.hasNext()) {
					Item<E> item = (Item<E>) items.next();

					if (item.alwaysSelected && src == selectedItemsModel && dest == availableItemsModel) {
						items.remove();
						continue; // always selected objects cannot be moved to
						// the available list
					} else if (item.multipleUsable && dest == availableItemsModel && src == selectedItemsModel) {
						// multiple usable items are never removed from the available list
					} else {
						// A clone is inserted so the later identity-based removal from the source
						// cannot hit the new copy when both lists are the same.
						int insertedIndex = dest.insertElementAt(item.clone(), insertPosition);
						destList.addSelectionInterval(insertedIndex, insertedIndex);
						insertPosition++;
					}
				}

				for (items = it.items.iterator(); items.hasNext();) {
					Item<E> item = (Item<E>) items.next();
					if (item.multipleUsable && src == availableItemsModel && dest == selectedItemsModel) {
						continue; // do not remove the always available items
						// from the source
					}
					src.removeElement(item);
				}
				// Runs once after all items have moved.
				fireChanged();
				return true;
			} catch (Exception e) {
				L.log(Level.WARNING, "THROW", e);
				return false;
			}
		}
	}


	/**
	 * Shows the default item in bold, matched by identity with the Item instance.
	 */
	private class HighLightRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value == defaultItem) {
				c.setFont(c.getFont().deriveFont(Font.BOLD));
			}
			return c;
		}
	}

	/**
	 * The MIME type carries the creation time in milliseconds, so selectors created at different
	 * moments do not accept each other's drags.
	 */
	private DataFlavor item_flavor = new DataFlavor("application/x-tradebase-tempitem-" + System.currentTimeMillis(),
			"OEP Column");

	private JButton bt_toset = new JButton("►");
	private JButton bt_toset_all = new JButton("►►");
	private JButton bt_toavail = new JButton("◄");
	private JButton bt_toavail_all = new JButton("◄◄");
	private JButton bt_up = new JButton("▲");
	private JButton bt_down = new JButton("▼");

	/**
	 * When null, "add all" moves items without asking.
	 */
	private String warningMessage_addAll = null;

	private boolean isItemDefaultable = true;

	/**
	 * Points at an Item instance of the selected list; moving that item away does not clear it.
	 */
	private Item<E> defaultItem;

	private ItemListModel availableItemsModel;

	private ItemListModel selectedItemsModel;

	private ItemTransferHandler itth = new ItemTransferHandler();

	private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

	private JList list_avail;
	
	private JList list_set;


	/**
	 * Instantiates a new active item selector.
	 * @param titleAvailable the title available
	 * @param titleSelected the title selected
	 */
	public ActiveItemSelector(String titleAvailable, String titleSelected) {
		// Runs after the lists exist, so every button starts disabled while both lists are empty.
		initComponents(titleAvailable, titleSelected);
		verifyButtonActivations();
	}


	/**
	 * An object listed twice keeps one entry and takes the last flag given. So an object present
	 * in both collections of setAvailableItems ends up multi-use.
	 */
	private void addOrUpdateAvailableItem(E o, boolean multiUsable) {
		Item<E> item = availableItemsModel.getItemForObject(o);
		if (item == null) {
			availableItemsModel.addElement(new Item<E>(o, false, multiUsable));
		} else {
			item.multipleUsable = multiUsable;
		}
	}


	/**
	 * If the object is on offer, a new selected entry inherits its multi-use flag. Otherwise an
	 * existing selected entry just gets its always-selected flag updated. Afterwards the first
	 * matching available entry is removed unless it is multi-use.
	 */
	private void addOrUpdateSelectedItem(E o, boolean alwaysThere) {
		Item<E> _item, item;
		_item = availableItemsModel.getItemForObject(o);
		if (_item == null) {
			item = selectedItemsModel.getItemForObject(o);
			if (item == null) {
				selectedItemsModel.addElement(new Item<E>(o, alwaysThere, false));
			} else {
				item.alwaysSelected = alwaysThere;
			}
		} else {
			selectedItemsModel.addElement(new Item<E>(o, alwaysThere, _item.multipleUsable));
		}
		for (int i = 0; i < availableItemsModel.getSizeWithOutEndItem(); i++) {
			Item<E> it = availableItemsModel.getElementAt(i);
			if (it.contents.equals(o) && !it.multipleUsable) {
				availableItemsModel.remove(i);
				break;
			}
		}
	}


	/**
	 * Selects the items without marking any of them as always selected.
	 */
	public void setSelectedItems(Collection<E> selectedItems) {
		setSelectedItems(selectedItems, null);
	}


	/**
	 * Clears only the selected list; previously selected items are not returned to the available
	 * list. No change event is fired.
	 */
	public void setSelectedItems(Collection<E> selectedItems, Collection<E> alwaysSelectedItems) {
		selectedItemsModel.removeAll();
		for (Iterator<E> it = selectedItems.iterator(); it.hasNext();) {
			addOrUpdateSelectedItem(it.next(), false);
		}
		if (alwaysSelectedItems != null) {
			for (Iterator<E> it = alwaysSelectedItems.iterator(); it.hasNext();) {
				addOrUpdateSelectedItem(it.next(), true);
			}
		}
		verifyButtonActivations();
	}


	/**
	 * Offers the items without marking any of them as multi-use.
	 */
	public void setAvailableItems(Collection<E> availableItems) {
		setAvailableItems(availableItems, null);
	}


	/**
	 * Clears only the available list; if it runs after setSelectedItems, objects already selected
	 * reappear as available. No change event is fired.
	 */
	public void setAvailableItems(Collection<E> availableItems, Collection<E> alwaysAvailableItems) {
		availableItemsModel.removeAll();
		for (Iterator<E> it = availableItems.iterator(); it.hasNext();) {
			addOrUpdateAvailableItem(it.next(), false);
		}
		if (alwaysAvailableItems != null) {
			for (Iterator<E> it = alwaysAvailableItems.iterator(); it.hasNext();) {
				addOrUpdateAvailableItem(it.next(), true);
			}
		}
		verifyButtonActivations();
	}


	/**
	 * In the order shown in the right list, end marker excluded.
	 */
	public List<E> getSelectedItems() {
		return selectedItemsModel.getAllContentObjects();
	}


	/**
	 * @return Returns the defaultItem.
	 */
	public E getDefaultItem() {
		// Null when no default is set.
		return defaultItem != null ? defaultItem.contents : null;
	}


	/**
	 * @param o The defaultItem to set.
	 */
	public void setDefaultItem(E o) {
		// Becomes null when the object is not in the selected list (or is null); neither a repaint
		// nor a change event follows.
		defaultItem = null;
		for (int i = 0; i < selectedItemsModel.getSizeWithOutEndItem(); i++) {
			Item<E> item = selectedItemsModel.getElementAt(i);
			if (item.contents.equals(o)) {
				defaultItem = item;
				break;
			}
		}
	}


	/**
	 * Inserts before the selected row of the right list, or before its end marker when nothing is
	 * selected. Multi-use items are cloned and stay available; others move as the same Item
	 * object. Always-selected status is not checked here.
	 */
	private void moveToSet(Object[] items) {
		int insertPosition = list_set.getSelectedIndex();
		if (insertPosition < 0) {
			insertPosition = selectedItemsModel.getSizeWithOutEndItem();
		}
		list_set.clearSelection();
		for (Object o : items) {
			Item<E> item = (Item<E>) o;
			if (item != END_ITEM) {
				int addedIndex;
				if (item.multipleUsable) {
					addedIndex = selectedItemsModel.insertElementAt(item.clone(), insertPosition++);
				} else {
					addedIndex = selectedItemsModel.insertElementAt(item, insertPosition++);
					availableItemsModel.removeElement(item);
				}
				list_set.addSelectionInterval(addedIndex, addedIndex);
			}
		}
		fireChanged();
	}


	/**
	 * The item is removed from the selected list before the multi-use test, so a multi-use item
	 * simply disappears there, its available entry being still present.
	 */
	private void moveToAvail(Object[] items) {
		int insertPosition = list_avail.getSelectedIndex();
		if (insertPosition < 0) {
			insertPosition = availableItemsModel.getSizeWithOutEndItem();
		}
		list_avail.clearSelection();
		for (Object o : items) {
			Item<E> item = (Item<E>) o;
			if (item == END_ITEM || item.alwaysSelected) {
				continue;
			}
			selectedItemsModel.removeElement(item);
			if (item.multipleUsable) {
				continue;
			}
			int addedIndex = availableItemsModel.insertElementAt(item, insertPosition++);
			list_avail.addSelectionInterval(addedIndex, addedIndex);
		}
		fireChanged();
	}


	/**
	 * Handle the popup in the set list. To be overridden by subclasses.
	 * @param mouseEvent the mouse event
	 * @param selectedItem the selected item
	 */
	public void popupTriggered(MouseEvent mouseEvent, E selectedItem) {
	}


	/**
	 * Both lists share one transfer handler and report selection changes to this panel.
	 */
	private void initComponents(String available, String selected) {
		JLabel lab_available = new JLabel(available);
		JLabel lab_selected = new JLabel(selected);
		lab_selected.setMinimumSize(new Dimension(150, lab_selected.getPreferredSize().height));
		lab_selected.setHorizontalAlignment(SwingConstants.CENTER);
		lab_available.setMinimumSize(new Dimension(150, lab_available.getPreferredSize().height));
		lab_available.setHorizontalAlignment(SwingConstants.CENTER);

		availableItemsModel = new ItemListModel();
		selectedItemsModel = new ItemListModel();

		list_avail = new JList(availableItemsModel);
		list_avail.setTransferHandler(itth);
		list_avail.setDragEnabled(true);
		list_avail.addListSelectionListener(this);
		list_avail.setMinimumSize(new Dimension(50, 50));

		list_set = new JList(selectedItemsModel);
		list_set.setTransferHandler(itth);
		list_set.setDragEnabled(true);
		list_set.setCellRenderer(new HighLightRenderer());
		list_set.addListSelectionListener(this);
		list_set.setMinimumSize(new Dimension(50, 50));

		list_set.addMouseListener(new java.awt.event.MouseAdapter() {

			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				// Reacts to even click counts (2, 4, ...), making the selected row the default.
				// This can be the end marker, in which case getDefaultItem returns null.
				if (isItemDefaultable) {
					if (e.getClickCount() % 2 == 0) {
						defaultItem = (Item<E>) list_set.getSelectedValue();
						list_set.repaint();
						fireChanged();
					}
				}
			}
		});
		list_set.addMouseListener(new MousePopupAdapter() {

			@Override
			public void popupTriggered(MouseEvent e) {
				// Relies on mousePressed below having selected the row under the pointer; on the
				// marker row the subclass receives null contents.
				Item<E> item = selectedItemsModel.getElementAt(list_set.getSelectedIndex());
				ActiveItemSelector.this.popupTriggered(e, item.contents);
			}


			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {

					// Selects the row under a right click before the superclass handling runs, so
					// the popup refers to that row.
					list_set.setSelectedIndex(list_set.locationToIndex(e.getPoint()));
				}
				super.mousePressed(e);
			}
		});

		bt_toset.setName("bt_toset");
		bt_toset.addActionListener(new ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				moveToSet(list_avail.getSelectedValues());
			}
		});
		bt_toset_all.setName("bt_toset_all");
		bt_toset_all.addActionListener(new ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Starts at 0, the value of YES_OPTION, so without a warning message the move
				// happens at once.
				int answer = 0;
				if (warningMessage_addAll != null) {
					answer = NiftyOptionPane.showConfirmDialog(ActiveItemSelector.this, warningMessage_addAll,
							"Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, "addAllWarning");
				}
				if (answer == JOptionPane.YES_OPTION) {
					moveToSet(availableItemsModel.toArray());
				}
			}
		});
		bt_toavail.setName("bt_toavail");
		bt_toavail.addActionListener(new ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				moveToAvail(list_set.getSelectedValues());
			}
		});
		bt_toavail_all.setName("bt_toavail_all");
		bt_toavail_all.addActionListener(new ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				moveToAvail(selectedItemsModel.toArray());
			}
		});
		bt_up.setName("bt_up");
		bt_up.addActionListener(new ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Moves the row above the selection to just after its last selected row, shifting
				// the block up one. Example: rows 2..3 selected, row 1 is taken out, the block
				// becomes rows 1..2, row 1's item is reinserted at 3, and rows 1..2 are
				// reselected.
				int sel = list_set.getSelectedIndex();
				int endix = selectedItemsModel.getSizeWithOutEndItem();
				if (sel > 0 && sel != endix) {
					int[] sels = list_set.getSelectedIndices();
					int maxsel = 0;
					for (int c = 0; c < sels.length; c++) {
						if (sels[c] != endix) {
							maxsel = Math.max(maxsel, sels[c]);
						}
					}
					Item<E> moveItem = selectedItemsModel.remove(sel - 1);
					selectedItemsModel.insertElementAt(moveItem, maxsel);
					list_set.clearSelection();
					list_set.addSelectionInterval(sel - 1, maxsel - 1);
					fireChanged();
				}
			}
		});
		bt_down.setName("bt_down");
		bt_down.addActionListener(new ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Moves the row below the selection to the first selected index, shifting the
				// block down one. Example with five items: rows 1..2 selected, row 3 is taken out
				// and reinserted at 1, and rows 2..3 are reselected.
				int sel = list_set.getSelectedIndex();
				int endix = selectedItemsModel.getSizeWithOutEndItem();
				if (sel >= 0 && sel != endix) {
					int[] sels = list_set.getSelectedIndices();
					int maxsel = -1;
					for (int c = 0; c < sels.length; c++) {
						// The end marker is excluded, so a selection that already reaches the last
						// real item yields maxsel endix - 1 and nothing moves.
						if (sels[c] != endix) {
							maxsel = Math.max(maxsel, sels[c]);
						}
					}
					if (maxsel == -1 || maxsel >= endix - 1) {
						return;
					}
					Item<E> moveItem = selectedItemsModel.remove(maxsel + 1);
					selectedItemsModel.insertElementAt(moveItem, sel);
					list_set.clearSelection();
					list_set.addSelectionInterval(sel + 1, maxsel + 1);
					fireChanged();
				}
			}
		});

		// One column of six equal cells, one per button.
		JPanel buttonPanel = new JPanel(new GridLayout(6, 1, 1, 1));
		buttonPanel.add(bt_toset);
		buttonPanel.add(bt_toset_all);
		buttonPanel.add(bt_toavail);
		buttonPanel.add(bt_toavail_all);
		buttonPanel.add(bt_up);
		buttonPanel.add(bt_down);

		// Available list on the left, the button column in the middle with no extra weight,
		// selected list on the right; both lists share the spare space.
		setLayout(new Lameout());
		GBCHelper gbh = new GBCHelper().insets(1, 1, 1, 1);
		add(lab_available, gbh.xy(0, 0).center());
		add(lab_selected, gbh.addX(2));
		JScrollPane sp1 = new JScrollPane(list_avail);
		sp1.setMinimumSize(new Dimension(50, 50));
		JScrollPane sp2 = new JScrollPane(list_set);
		sp2.setMinimumSize(new Dimension(50, 50));
		add(sp1, gbh.x(0).addY(1).weightxy(1, 1).fillBoth());
		add(buttonPanel, gbh.addX(1).weightx(0).fillNone());
		add(sp2, gbh.addX(1).weightxy(1, 1).fillBoth());
	}


	/**
	 * The add button needs a real selected item, and add-all needs at least one available item.
	 * The remove buttons ignore always-selected items. Up and down only need some row selected,
	 * even the marker, because their handlers check again.
	 */
	private void verifyButtonActivations() {
		Object[] sels;
		boolean nonEndSelected;
		sels = list_avail.getSelectedValues();
		nonEndSelected = false;
		for (int c = 0; c < sels.length; c++) {
			if (sels[c] != END_ITEM) {
				nonEndSelected = true;
				break;
			}
		}
		bt_toset.setEnabled(nonEndSelected);
		bt_toset_all.setEnabled(availableItemsModel.getSizeWithOutEndItem() > 0);
		sels = list_set.getSelectedValues();
		nonEndSelected = false;
		for (Object o : list_set.getSelectedValues()) {
			if (o != END_ITEM && !((Item) o).alwaysSelected) {
				nonEndSelected = true;
				break;
			}
		}
		bt_toavail.setEnabled(nonEndSelected);
		boolean nonEndThere = false;
		for (int c = 0; c < selectedItemsModel.getSizeWithOutEndItem(); c++) {
			Item<E> i = selectedItemsModel.getElementAt(c);
			if (!i.alwaysSelected) {
				nonEndThere = true;
				break;
			}
		}
		bt_toavail_all.setEnabled(nonEndThere);
		boolean isUpDown = list_set.getSelectedIndex() >= 0;
		bt_up.setEnabled(isUpDown);
		bt_down.setEnabled(isUpDown);
	}


	/**
	 * Called for selection changes in either list.
	 */
	public void valueChanged(javax.swing.event.ListSelectionEvent e) {
		verifyButtonActivations();
	}


	public void addChangeListener(ChangeListener cl) {
		changeListeners.add(cl);
	}


	public void removeChangeListener(ChangeListener cl) {
		changeListeners.remove(cl);
	}


	/**
	 * Creates a new event per listener; only user moves and default changes call this, not the
	 * setters.
	 */
	private void fireChanged() {
		for (ChangeListener cl : changeListeners) {
			cl.stateChanged(new ChangeEvent(this));
		}
	}


	/**
	 * @param isItemDefaultable The isItemDefaultable to set.
	 */
	public void setItemDefaultable(boolean isItemDefaultable) {
		this.isItemDefaultable = isItemDefaultable;
	}


	/**
	 * Sets the message shown when adding all items is initiated.
	 * @param s the new warning for add all
	 */
	public void setWarningForAddAll(String s) {
		warningMessage_addAll = s;
	}


	/**
	 * Keep the available items sorted.
	 * @param keepSorted <code>true</code> if they should be kept sorted and <code>false</code> if not
	 */
	public void setKeepAvailableItemsSorted(boolean keepSorted) {
		// Affects only later inserts into the available list.
		availableItemsModel.setKeepSorting(keepSorted);
	}
}
