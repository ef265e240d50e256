/*
 * A button that shows the text of the item its ThingPickerModel reports as selected, and opens a
 * popup menu listing every item for picking. Below the items, the menu has fixed entries to save,
 * delete, edit or toggle inline editing of the selection, each shown only when the model supports
 * it. configure() rebuilds both the text and the menu from the model; it runs in addNotify, in
 * createPopup and on each model change notification, so clicks only call into the model. The
 * nested popup keeps the items in a band between up and down arrows, hiding those that do not fit
 * the usable screen height.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.PopupButton;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.niftywindow.NiftyOptionPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/*
 * generic ThingPicker which can be configured with a ThingPickerModel
 * it is kind of mimic a ComboBox except for saving
 */
public class ThingPicker extends PopupButton implements ThingPickerModelListener {
	/**
	 * Source of the items, their texts and the supported actions; items are addressed by index
	 * from 0 to getThingCount()-1.
	 */
	public interface ThingPickerModel {
		public void addThingPickerModelListener(ThingPickerModelListener listener);
		public void removeThingPickerModelListener(ThingPickerModelListener listener);
	
		public String getThingTypeID();
		public String getThingType();
		public String getThingTitle();
		public Icon getThingPickerIcon();
		
		public int getThingCount();
		public String getThingName(int thingIndex);
		public String getThingNewButtonText();
		public String getThingDefaultButtonText();
		public String getThingButtonText(int thingIndex);
		public String getThingSaveAsTitle();
		public String getThingConfirmSaveTitle(int thingIndex);
		public String getThingConfirmSaveMessage(int thingIndex);
		public String getThingConfirmDeleteTitle(int thingIndex);
		public String getThingConfirmDeleteMessage(int thingIndex);
		public boolean isThingSelected(int thingIndex);
		public boolean isThingDefault(int thingIndex);
		public boolean isThingNew(int thingIndex);
		public boolean isThingEditable(int thingIndex);
		public boolean isThingEditedInline(int thingIndex);
		public void setSelectedThing(int thingIndex);
		public void editThing(int thingIndex);
		public void saveThing(int thingIndex, String name);
		public void deleteThing(int thingIndex);
		public void setThingEditedInline(int poiIndex, boolean editedInline);
		public String getThingSaveNameSuggestion(int poiIndex);
		public boolean isThingNameTaken(int poiIndex, String name);
		public boolean isThingNameOverwritable(int poiIndex, String name);
		public boolean supportsThingInlineEditing();
		public boolean supportsThingEditing();
		public boolean supportsThingSaving();
		public boolean supportsThingDeleting();
		
		public Object getThing(int index);
	}
	
	/**
	 * Supplies default texts from the Messages bundle, formatting the confirm texts with
	 * getThingType() and, for deletion, also getThingName(index).
	 */
	public abstract static class AbstractThingPickerModel implements ThingPickerModel {
		@Override
		public String getThingNewButtonText() {
			return Messages.getString("ThingPicker.newThingButtonText"); //$NON-NLS-1$
		}
	
		@Override
		public String getThingDefaultButtonText() {
			return Messages.getString("ThingPicker.defaultThingButtonText"); //$NON-NLS-1$
		}
	
		@Override
		public String getThingButtonText(int thingIndex) {
			return getThingName(thingIndex);
		}
		
		@Override
		public String getThingSaveAsTitle() {
			return Messages.getString("ThingPicker.saveAsTitle"); //$NON-NLS-1$
		}
	
		@Override
		public String getThingConfirmSaveTitle(int thingIndex) {
			return MessageFormat.format(Messages.getString("ThingPicker.saveConfirmTitle"), getThingType()); //$NON-NLS-1$
		}
	
		@Override
		public String getThingConfirmSaveMessage(int thingIndex) {
			// New items get a different confirm text from already saved ones.
			if(isThingNew(thingIndex))
			    return MessageFormat.format(Messages.getString("ThingPicker.saveNewConfirmMessage"), getThingType()); //$NON-NLS-1$
			return MessageFormat.format(Messages.getString("ThingPicker.saveConfirmMessage"), getThingType()); //$NON-NLS-1$
		}
	
		@Override
		public String getThingConfirmDeleteTitle(int thingIndex) {
			return MessageFormat.format(Messages.getString("ThingPicker.deleteConfirmTitle"), getThingType(), getThingName(thingIndex)); //$NON-NLS-1$
		}
	
		@Override
		public String getThingConfirmDeleteMessage(int thingIndex) {
			return MessageFormat.format(Messages.getString("ThingPicker.deleteConfirmMessage"), getThingType(), getThingName(thingIndex)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Children are ordered up arrow, scrollable items, down arrow, then fixed entries; items
	 * beyond the screen height are hidden and brought back by the arrows, the wheel, the arrow
	 * keys or type-to-select.
	 */
	private class ThingPopupMenu extends JPopupMenu {
		
		/**
		 * While the pointer rests on the button, the timer fires the scroll listener every 100 ms,
		 * from mouse entry until exit.
		 */
		private class ScrollButton extends JButton {
			private final Timer timer;
			public ScrollButton(String text, ActionListener listener) {
				super(text);
				timer = new Timer(100, listener);
				setMaximumSize(new Dimension(Integer.MAX_VALUE, 15));
				addMouseListener(new MouseAdapter(){
					public void mouseEntered(MouseEvent e) {
						timer.start();
					}
					
					public void mouseExited(MouseEvent e) {
						timer.stop();
					}
				});
			}
			
			/* (non-Javadoc)
			 * @see java.awt.Component#setVisible(boolean)
			 */
			public void setVisible(boolean aFlag) {
				super.setVisible(aFlag);
				// Scrolling hides the arrow at the end of the list while the pointer may still be
				// on it, so the timer is stopped here too.
				if(aFlag == false)
				    timer.stop();
			}
		}
		
		private int preferredWidth = 0;
		/**
		 * Index in scrollableItemsList of the first visible item; the window spans
		 * visibleItemsCount items, and each shown arrow takes the place of one item.
		 */
		private int visibleItemIndex = 0;
		private int visibleItemsCount = 0;
		private int fixItemsHeight = 0;
		private List<JComponent> scrollableItemsList = new ArrayList<JComponent>();
		private JButton upButton;
		private JButton downButton;
		
		/**
		 * Screen height seen by the last show(); a smaller height forces a fresh fit from the top.
		 */
		private int lastAvailableHeight = 0;
		private int lastMatchingItemIndex = 0;
		private String lastSearchStr = ""; //$NON-NLS-1$
		private List<JMenuItem> matchingItems = new ArrayList<JMenuItem>();
		
		public ThingPopupMenu() {
			upButton = new ScrollButton("\u25B2", new ActionListener(){
				public void actionPerformed(ActionEvent e) {
			    		scrollUp();
			   	}
			});
			
			downButton = new ScrollButton("\u25BC", new ActionListener(){
				public void actionPerformed(ActionEvent e) {
			    		scrollDown();
			   	}
			});
			addButtons();
			
			addMouseWheelListener(new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					if(e.getWheelRotation() > 0)
					    scrollDown();
					else
					    scrollUp();
				}
			});
			
			addMenuKeyListener(new MenuKeyListener() {
				public void menuKeyTyped(MenuKeyEvent e) {
					select(String.valueOf(e.getKeyChar()));
				}
				
				public void menuKeyReleased(MenuKeyEvent e) {
				}

				public void menuKeyPressed(MenuKeyEvent e) {
					// When the neighbour in the arrow direction is hidden, scrolls one step so the
					// keyboard selection can move onto a visible item.
					MenuElement[] mea = MenuSelectionManager.defaultManager().getSelectedPath();
					int ix = scrollableItemsList.indexOf(mea[mea.length-1]);
					if(ix > 0) {
						if(e.getKeyCode() == KeyEvent.VK_DOWN && scrollableItemsList.size() > (ix+1)) {
							Component c = scrollableItemsList.get(ix+1);
							if(c.isVisible() == false)
							    scrollDown();
						}
						else if(e.getKeyCode() == KeyEvent.VK_UP && (ix-1) >= 0) {
							Component c = scrollableItemsList.get(ix-1);
							if(c.isVisible() == false)
							    scrollUp();
						}
					}
				}
			});
		}

		/**
		 * Scrolls up if the item lies above the window, otherwise down, until it shows or a scroll
		 * returns false at an end; visible items and components outside the list return at once.
		 */
		private void ensureVisible(JMenuItem mi) {
			if(mi.isVisible())
			    return;
			int index = scrollableItemsList.indexOf(mi);
			if(index < 0)
			    return;
			if(index < visibleItemIndex) {
				while(mi.isVisible() == false && scrollUp())
				    ;
			}
			else {
				while(mi.isVisible() == false && scrollDown())
				    ;
			}
		}
		
		private void select(String searchStr) {
			// A new key rebuilds the match list; repeating it cycles, e.g. with items Alpha, beta,
			// Apple, pressing a three times selects Alpha, Apple, then Alpha again.
			if(lastSearchStr.equals(searchStr) == false) {
				matchingItems.clear();
				for(JComponent c : scrollableItemsList) {
					// separators share the scrollable list with the menu items
					if(!(c instanceof JMenuItem))
					    continue;
					JMenuItem mi = (JMenuItem)c;
					// Case-insensitive match on the first character; disabled items, such as the
					// current choice in radio mode, are skipped.
					if(mi.isEnabled() && mi.getText().substring(0, 1).equalsIgnoreCase(searchStr))
					    matchingItems.add(mi);
				}
				lastSearchStr = searchStr;
				lastMatchingItemIndex = 0;
			}
			
			if(matchingItems.size() <= 0)
			    return;
			
			JMenuItem mi = matchingItems.get(lastMatchingItemIndex++);
			ensureVisible(mi);
			MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[]{this, mi});
			
			if(lastMatchingItemIndex >= matchingItems.size())
			    lastMatchingItemIndex = 0;
		}
		
		/**
		 * Both arrows start hidden; show() and the scroll methods reveal them.
		 */
		public void addButtons() {
			add(upButton);
			add(downButton);
			upButton.setVisible(false);
			downButton.setVisible(false);
		}
		
		/**
		 * Returns false when already at the top; otherwise moves one step up and returns true,
		 * recursing where an arrow appears or disappears.
		 */
		private boolean scrollUp() {
			if(visibleItemIndex > 0) {
				// With the last item visible there is no down arrow yet; showing it costs one
				// slot, so the last visible item is hidden and the recursive call does the shift.
				if((visibleItemIndex+visibleItemsCount) >= scrollableItemsList.size()) {
					/* last entry visible */
					downButton.setVisible(true);
					visibleItemsCount--;
					scrollableItemsList.get(visibleItemIndex+visibleItemsCount).setVisible(false);
					
					scrollUp();
				}
				else {
					// Reaching index 0 removes the up arrow, freeing its slot, so item 0 appears
					// and the count grows by one.
					if(visibleItemIndex-1 <= 0) {
						upButton.setVisible(false);
						visibleItemsCount++;
						visibleItemIndex--;
						scrollableItemsList.get(visibleItemIndex).setVisible(true);
					}
					else {
						visibleItemIndex--;
						scrollableItemsList.get(visibleItemIndex+visibleItemsCount).setVisible(false);
						scrollableItemsList.get(visibleItemIndex).setVisible(true);
					}
				}
				
				// At index 1 only one item is left above, so the call repeats to reach the top
				// instead of leaving an arrow for a single item.
				if(visibleItemIndex-1 <= 0)
				    scrollUp();
                
                return true;
			}
			return false;
		}
		
		/**
		 * Mirror of scrollUp, returning false when the last item is already visible. Example with
		 * 10 items, items 0..4 visible and the down arrow shown: the call hides item 0 for the up
		 * arrow, recurses and shifts once more, leaving items 2..5.
		 */
		private boolean scrollDown() {
			if(visibleItemIndex+visibleItemsCount < scrollableItemsList.size()) {
				if(visibleItemIndex == 0) {
					/* first entry visible */
					upButton.setVisible(true);
					visibleItemsCount--;
					scrollableItemsList.get(visibleItemIndex).setVisible(false);
					visibleItemIndex++;
					
					scrollDown();
				}
				else {
					// Only one item is hidden below, so it replaces the down arrow and the count
					// grows by one.
					if(visibleItemIndex+1+visibleItemsCount >= scrollableItemsList.size()) {
						scrollableItemsList.get(visibleItemIndex+visibleItemsCount).setVisible(true);
						downButton.setVisible(false);
						visibleItemsCount++;
					}
					else {
						scrollableItemsList.get(visibleItemIndex).setVisible(false);
						scrollableItemsList.get(visibleItemIndex+visibleItemsCount).setVisible(true);
						visibleItemIndex++;
					}
				}
				
				// Repeats when just one hidden item is left below, so the list ends with that item
				// rather than an arrow.
				if((visibleItemIndex+1+visibleItemsCount) >= scrollableItemsList.size())
				    scrollDown();
				
				return true;
			}
			return false;
		}
		
		public void show(Component invoker, int x, int y) {
			Toolkit kit = Toolkit.getDefaultToolkit();
            Insets insets = kit.getScreenInsets(invoker.getGraphicsConfiguration());
            int availableHeight = kit.getScreenSize().height - insets.top - insets.bottom;
			
            // Otherwise a window scrolled during an earlier opening is kept.
            if(availableHeight < lastAvailableHeight)
            	visibleItemIndex = 0;
            
            // Items are shown while their summed preferred heights fit the height left after the
            // fixed entries and menu border; an item that would overflow is hidden and brings in
            // the down arrow.
            if(visibleItemIndex == 0) {
				upButton.setVisible(false);
				Insets popupMenuBorderInsets = getBorder().getBorderInsets(this);
				int maxScrollableMenuItemsHeight = availableHeight - fixItemsHeight - popupMenuBorderInsets.bottom - popupMenuBorderInsets.top;
				visibleItemsCount = 0;
				int scrollableMenuItemsHeight = 0;
				JComponent lastVisibleComponent = null;
				for(JComponent comp : scrollableItemsList) {
					int newScrollableMenuItemsHeight = scrollableMenuItemsHeight + (int)comp.getPreferredSize().getHeight();
					if(newScrollableMenuItemsHeight > maxScrollableMenuItemsHeight) {
						comp.setVisible(false);
						downButton.setVisible(true);
						continue;
					}
					
					comp.setVisible(true);
					lastVisibleComponent = comp;
					scrollableMenuItemsHeight = newScrollableMenuItemsHeight;
					visibleItemsCount++;
				}
				
				// Arrow heights are not in the sum, so the last fitting item gives its place to
				// the down arrow.
				if(downButton.isVisible()) {
					visibleItemsCount--;
					if(lastVisibleComponent != null)
					    lastVisibleComponent.setVisible(false);
				}
			}
            
            lastAvailableHeight = availableHeight;
            lastMatchingItemIndex = 0;
            lastSearchStr = ""; //$NON-NLS-1$
            
			// The first item's width becomes the menu width through getPreferredSize.
			if(scrollableItemsList.size() > 0)
			    preferredWidth = scrollableItemsList.get(0).getPreferredSize().width;
			super.show(invoker, x, y);
		}
		
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			if(preferredWidth > 0)
			    d.width = preferredWidth;
			return d;
		}
		
		public void addToScrollable(JComponent mi) {
			// Index size+1 skips the up arrow at 0 and places the item just before the down arrow.
			add(mi, scrollableItemsList.size()+1);
			scrollableItemsList.add(mi);
		}
		
		/**
		 * Goes with the fixed entries; separators inside the item list must use addToScrollable.
		 */
		public void addSeparator() {
			addFixToBottom(new Separator());
		}
		
		public void addFixToBottom(JComponent c) {
			super.add(c);
			fixItemsHeight += (int)c.getPreferredSize().getHeight();
		}
		
		public JMenuItem add(JMenuItem menuItem) {
			addToScrollable(menuItem);
			return menuItem;
		}
		
		public void removeAll() {
			// Re-adds the arrows so new items land between them again.
			super.removeAll();
			addButtons();
			scrollableItemsList.clear();
			visibleItemIndex = 0;
			visibleItemsCount = 0;
			fixItemsHeight = 0;
		}
	}
	
	/**
	 * Created on the first popup; while null, configure updates only the button text.
	 */
	private ThingPopupMenu pan;
	private PopupMenuListener popupListener;
	private ThingPickerModel model;
	/**
	 * Selected index found by configure, or -1 when no item reports selected.
	 */
	private int selectedThingIndex = -1;
	
	public ThingPicker(ThingPickerModel model) {
		this.model = model;
		// customer_cd places the text left of a filter-state icon from the skin instead of the
		// model's icon.
		if(XTPMain.customer_cd == true) {
			setHorizontalTextPosition(SwingConstants.LEFT);
			setIcon(XTPSkin.getInstance().getFilterStateIcon(false));
		}
		else
		    setIcon(model.getThingPickerIcon());
	}
	
	public void addNotify() {
		super.addNotify();
		
		configure();
		
		model.addThingPickerModelListener(this);
		ToolTipManager.sharedInstance().registerComponent(this);
	}
	
	public void removeNotify() {
		super.removeNotify();
		
		model.removeThingPickerModelListener(this);
		ToolTipManager.sharedInstance().unregisterComponent(this);
	}
	
	public String getToolTipText() {
		// With no selection, index -1 is passed through to the model.
		return MessageFormat.format("{0}: {1}", model.getThingTitle(), getThingButtonText(selectedThingIndex)); //$NON-NLS-1$
	}
	
	private String getThingButtonText(int thingIndex) {
		// The new text wins over the default text, which wins over the item's own text.
		if(model.isThingNew(thingIndex))
		    return model.getThingNewButtonText();
		else if(model.isThingDefault(thingIndex))
		    return model.getThingDefaultButtonText();
		else
		    return model.getThingButtonText(thingIndex);
	}
	
	private JMenuItem makeThingButton(final int thingIndex) {
		final JMenuItem button;
		if(XTPMain.customer_cd == true)
		    button = new JMenuItem(getThingButtonText(thingIndex));
		else
		    button = new JRadioButtonMenuItem(getThingButtonText(thingIndex));
		// E.g. item 3 of a picker named p is named pthing3.
		button.setName(getName()+"thing"+thingIndex); //$NON-NLS-1$
		if(model.isThingDefault(thingIndex))
		    button.setFont(button.getFont().deriveFont(Font.BOLD));
		button.setSelected(thingIndex == selectedThingIndex);
		// Outside customer_cd mode the current item is disabled, so it can't be picked again.
		if(XTPMain.customer_cd == false)
		    button.setEnabled(thingIndex != selectedThingIndex); 
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				model.setSelectedThing(thingIndex);
				closePopup();
			}
		});
		return button;
	}

	private void configure() {
		int thingCount = model.getThingCount();
		// If several items report selected, the highest index wins.
		selectedThingIndex = -1;
		if(pan != null)
		    pan.removeAll();
		boolean lastWasNew = false;
		for(int i = 0; i < thingCount; i++) {
			if(model.isThingSelected(i))
			    selectedThingIndex = i;
			if(pan != null) {
				// customer_cd puts a separator into the item list right after each new item, so it
				// scrolls with the items.
				if(XTPMain.customer_cd == true) {
					if(lastWasNew == true)
					    pan.addToScrollable(new JPopupMenu.Separator());
					lastWasNew = model.isThingNew(i);
				}
				
				pan.add(makeThingButton(i));
			}
		}
		if(selectedThingIndex != -1)
		    setText(getThingButtonText(selectedThingIndex));
		else
		    setText(null);
		
		// no popup -> no menuitems to change in the popup
		if(pan == null)
		    return;
		
		// Fixed entries follow in order save as, delete, edit, inline edit; the separator appears
		// only if at least one is supported.
		if(model.supportsThingEditing() || model.supportsThingInlineEditing() || model.supportsThingSaving() || model.supportsThingDeleting())
		    pan.addSeparator();
		
		if(model.supportsThingSaving()) {
			JMenuItem saveBut = new JMenuItem(Messages.getString("ThingPicker.saveAsMenuText")); //$NON-NLS-1$
			saveBut.setName("saveBut"); //$NON-NLS-1$
			saveBut.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveThing(selectedThingIndex);
				}
			});
			if(isSelectedSavable() == false)
			    saveBut.setEnabled(false);
			pan.addFixToBottom(saveBut);
		}
		
		if(model.supportsThingDeleting()) {
			JMenuItem deleteBut = new JMenuItem(Messages.getString("ThingPicker.deleteMenuText")); //$NON-NLS-1$
			deleteBut.setName("deleteBut"); //$NON-NLS-1$
			deleteBut.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String message = model.getThingConfirmDeleteMessage(selectedThingIndex);
					String title = model.getThingConfirmDeleteTitle(selectedThingIndex);
					Object[] options = { UIManager.getString("OptionPane.yesButtonText"), //$NON-NLS-1$
					    UIManager.getString("OptionPane.noButtonText") }; //$NON-NLS-1$
					Object initialValue = XTPMain.customer_cd?options[1] : options[0];
					int selection = NiftyOptionPane.showOptionDialog(ThingPicker.this, message, title, JOptionPane.DEFAULT_OPTION,
					    JOptionPane.QUESTION_MESSAGE, null,
					    options, initialValue, "ThingDeleteDialog"); //$NON-NLS-1$
					// With custom options the dialog returns the chosen index, so YES_OPTION, 0,
					// means the first option, Yes.
					if(selection == JOptionPane.YES_OPTION) {
						model.deleteThing(selectedThingIndex);
					}
				}
			});
			// Nothing can be deleted without a selection, nor new or default items.
			if((selectedThingIndex == -1) || model.isThingNew(selectedThingIndex) ||
			        model.isThingDefault(selectedThingIndex))
			    deleteBut.setEnabled(false);
			pan.addFixToBottom(deleteBut);
		}
		
		if(model.supportsThingEditing()) {
			JMenuItem editBut = new JMenuItem(Messages.getString("ThingPicker.editMenuText")); //$NON-NLS-1$
			editBut.setName("editBut"); //$NON-NLS-1$
			editBut.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					model.editThing(selectedThingIndex);
				}
			});
			
			if((selectedThingIndex == -1) || (model.isThingEditable(selectedThingIndex) == false))
			    editBut.setEnabled(false);
			pan.addFixToBottom(editBut);
		}
		
		if(model.supportsThingInlineEditing()) {
			JMenuItem c = new JCheckBoxMenuItem(Messages.getString("ThingPicker.editInlineMenuText")); //$NON-NLS-1$
			c.setName("editInlineBut"); //$NON-NLS-1$
			if(selectedThingIndex != -1) {
				c.setSelected(model.isThingEditedInline(selectedThingIndex));
				c.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						model.setThingEditedInline(selectedThingIndex, c.isSelected());
						closePopup();
					}
				});
			}
			else
			    c.setEnabled(false);
			pan.addFixToBottom(c);
		}
	}
	
	protected boolean isSelectedSavable() {
		return selectedThingIndex != -1;
	}
	
	/**
	 * Returns whether the caller may go on: true when nothing is savable or on No, the save result
	 * on Yes, false for any other answer.
	 */
	public boolean offerSaveSelected() {
		if(isSelectedSavable() == false)
		    return true;
		else {
			// offer to save current thing even if unmodified
			int rc = NiftyOptionPane.showConfirmDialog(
					this,
					model.getThingConfirmSaveMessage(selectedThingIndex),
					model.getThingConfirmSaveTitle(selectedThingIndex),
					JOptionPane.YES_NO_CANCEL_OPTION, model.getThingTypeID() + "ThingSaveDialog"); //$NON-NLS-1$
			if(rc == JOptionPane.YES_OPTION)
				// abort the stuff if save did not happen
				return saveThing(selectedThingIndex);
			else if(rc == JOptionPane.NO_OPTION)
				// continue without saving
				return true;
			else
				// abort
				return false;
		}
	}
	
	protected boolean saveThing(int thingIndex) {
		// A null name skips the save and returns false.
		String name = UniqueNameUtil.createUniqueName(model, thingIndex, this);
		if(name != null) {
			model.saveThing(selectedThingIndex, name);
			return true;
		}
		return false;
	}

	@Override
	protected JComponent createPopup() {
		pan = new ThingPopupMenu();
		
		pan.setName(getName()+"PopupMenu"); //$NON-NLS-1$
		
		configure();
		
		return pan;
	}

	@Override
	protected void closePopup() {
		if(pan != null)
		    pan.setVisible(false);
	}

	@Override
	public void doPopup() {
		if(pan == null)
		    createPopup();
		
		// The listener of the previous opening is removed before a new one is added.
		if(popupListener != null)
		    pan.removePopupMenuListener(popupListener);
		popupListener = new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}
			
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
			
			public void popupMenuCanceled(PopupMenuEvent e) {
				// notify the window handler after the current event has been processed
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						popupWindowHandler.windowClosed(null);
					}
				});
			}
		};
		pan.addPopupMenuListener(popupListener);
		
		pan.show(this, 0, getHeight());
	}
	
	public void thingPickerModelChanged(ThingPickerModel model) {
		configure();
	}
}
