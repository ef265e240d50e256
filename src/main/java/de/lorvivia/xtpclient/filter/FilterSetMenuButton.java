/*
 * A popup button that lets the user accept or reject each element of an AbstractFilterSet through
 * check boxes, with one "all" check box for the whole set and optional per-group check boxes. Each
 * click changes the set first and then fires a change on the owning filter. The listener, attached
 * only while the button is in a displayable hierarchy, calls update(), which redraws the icon and
 * every check mark from the set's current state. createPopup fills the two item maps and
 * allAcceptedItem that update() reads, and every walk over the master elements runs under the
 * set's master lock.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.CDPopupButton;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class FilterSetMenuButton<T extends Comparable<? super T>> extends CDPopupButton {
	private final AbstractFilter filter;
	private final AbstractFilterSet<T> filterSet;
	/**
	 * Runs on every change to the filter, including the ones this button fires itself, so check
	 * marks always follow the set and never the other way round.
	 */
	private final Filter.FilterListener filterListener = new Filter.FilterListener() {
		@Override
		public void filterChanged(Filter filter, int changeType) {
			update();
		}
	};
	/**
	 * Filled by createPopup. When groupCheckBoxOnly is true, elements that belong to a group get
	 * no item and so are missing here.
	 */
	private final Map<T, JCheckBoxMenuItem> elementToMenuItem = new HashMap<>();
	/**
	 * One check box per distinct group name, used by update() to show whether the whole group is
	 * accepted.
	 */
	private final Map<String, JCheckBoxMenuItem> groupToMenuItem = new HashMap<>();
	/**
	 * When true, each group appears as a single top-level check box. When false, it appears as a
	 * submenu holding an "all" check box and then one item per element.
	 */
	private final boolean groupCheckBoxOnly;
	/**
	 * Stays null until createPopup runs; update() uses it to tell whether the menu exists yet.
	 */
	private JCheckBoxMenuItem allAcceptedItem;

	public FilterSetMenuButton(AbstractFilter filter, AbstractFilterSet<T> filterSet) {
		this(filter, filterSet, false);
	}
	
	public FilterSetMenuButton(AbstractFilter filter, AbstractFilterSet<T> filterSet, boolean groupCheckBoxOnly) {
		this.filter = filter;
		this.filterSet = filterSet;
		this.groupCheckBoxOnly = groupCheckBoxOnly;
		setText(filter.getFilterTypeName());
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		// Registered here and removed in removeNotify, so the filter holds the listener only while
		// the button is displayable.
		filter.addFilterListener(filterListener);
		// Picks up any change that happened while the button was detached and not listening.
		update();
	}
	
	@Override
	public void removeNotify() {
		super.removeNotify();
		filter.removeFilterListener(filterListener);
	}
	
	/**
	 * Applies accept or reject to every master element whose group equals the given one, then
	 * fires a single change event for the whole batch. Elements with a null group never match,
	 * because group.equals(null) is false.
	 */
	private void setAllGroupElements(String group, boolean accept) {
		if (group == null) {
			throw new NullPointerException("group");
		}
		synchronized (filterSet.getMasterLock()) {
			Iterator<T> it = filterSet.getMasterIterator();

			while (it.hasNext()) {
				T element = it.next();
				if (group.equals(filterSet.getElementGroup(element))) {
					if (accept) {
						filterSet.accept(element);
					}
					else {
						filterSet.reject(element);
					}
				}
			}
		}
		if (accept) {
			// CHANGETYPE_EXPANSION follows an acceptance and CHANGETYPE_REFINEMENT a rejection, the
			// same convention as the per-element actions.
			filter.fireFilterChanged(Filter.CHANGETYPE_EXPANSION);
		}
		else {
			filter.fireFilterChanged(Filter.CHANGETYPE_REFINEMENT);
		}
	}
	
	@Override
	protected JPopupMenu createPopup() {
		JPopupMenu popup = new JPopupMenu();
		String allText = Messages.getString("FilterInstrumentTypeInlineEditor.allFilterText");
		AbstractAction allAcceptedAction = new AbstractAction(allText) {
			@Override
			public void actionPerformed(ActionEvent event) {
				JCheckBoxMenuItem item = (JCheckBoxMenuItem) event.getSource();
				if (item.isSelected()) {
					filterSet.acceptAll();
					filter.fireFilterChanged(Filter.CHANGETYPE_EXPANSION);
				}
				else {
					filterSet.rejectAll();
					filter.fireFilterChanged(Filter.CHANGETYPE_REFINEMENT);
				}
			}
		};
		allAcceptedItem = new JCheckBoxMenuItem(allAcceptedAction);
		allAcceptedItem.putClientProperty("menuClosedOnClick", Boolean.FALSE);
		popup.add(allAcceptedItem);
		
		popup.add(new JSeparator());

		// Maps each group name to its submenu, so later elements of the same group land in the
		// same submenu. In groupCheckBoxOnly mode the JMenu is never added to the popup; its only
		// job is to mark that the element has a group.
		Map<String, JMenu> groupToMenu = new HashMap<String, JMenu>();
		
		synchronized (filterSet.getMasterLock()) {
			Iterator<T> it = filterSet.getMasterIterator();
			
			while (it.hasNext()) {
				final T element = it.next();
				AbstractAction elementAction = new AbstractAction(filterSet.getElementDisplayName(element)) {
					@Override
					public void actionPerformed(ActionEvent event) {
						JCheckBoxMenuItem item = (JCheckBoxMenuItem) event.getSource();
						if (item.isSelected()) {
							filterSet.accept(element);
							filter.fireFilterChanged(Filter.CHANGETYPE_EXPANSION);
						}
						else {
							filterSet.reject(element);
							filter.fireFilterChanged(Filter.CHANGETYPE_REFINEMENT);
						}
					}
				};
				
				JMenu groupMenu = null;

				JCheckBoxMenuItem item;
				
				String group = filterSet.getElementGroup(element);
				
				if (group != null) {
					groupMenu = groupToMenu.get(group);
					if (groupMenu == null) {
						groupMenu = new JMenu(group);
						// A top-level group check box carries the group name. Inside a submenu the
						// menu already shows the name, so the check box carries the shared "all"
						// text instead.
						AbstractAction groupAcceptAllAction = new AbstractAction(groupCheckBoxOnly ? group : allText) {
							@Override
							public void actionPerformed(ActionEvent event) {
								JCheckBoxMenuItem item = (JCheckBoxMenuItem) event.getSource();
								setAllGroupElements(group, item.isSelected());
							}
						};
						
						JCheckBoxMenuItem groupAcceptAllMenuItem = new JCheckBoxMenuItem(groupAcceptAllAction);
						groupAcceptAllMenuItem.putClientProperty("menuClosedOnClick", Boolean.FALSE);
						
						if (groupCheckBoxOnly) {
							popup.add(groupAcceptAllMenuItem);
						}
						else {
							groupMenu.add(groupAcceptAllMenuItem);
							groupMenu.addSeparator();
							
							popup.add(groupMenu);
						}
						
						groupToMenuItem.put(group, groupAcceptAllMenuItem);
						
						groupToMenu.put(group, groupMenu);
					}
				}
				
				// An element gets its own item unless it is grouped in groupCheckBoxOnly mode. For
				// example, with the flag set, an element in group "X" gets no item, while an
				// element with a null group is added directly to the popup.
				if (!groupCheckBoxOnly || groupMenu == null) {
					item = new JCheckBoxMenuItem(elementAction);
					item.putClientProperty("menuClosedOnClick", Boolean.FALSE);
					if (groupMenu == null) {
						popup.add(item);
					}
					else {
						groupMenu.add(item);
					}
					
					elementToMenuItem.put(element, item);
				}
			}
		}
		
		// Sets the new check boxes to the set's current state before the popup is returned.
		update();
		
		return popup;
	}
	
	private void update() {
		// The icon shows whether the filter restricts anything, which holds whenever the set is
		// not full.
		setIcon(XTPSkin.getInstance().getFilterStateIcon(!filterSet.isFull()));
		
		// Before createPopup there are no items to sync, so only the icon is updated.
		if (allAcceptedItem == null) {
			return;
		}
		
		allAcceptedItem.setSelected(filterSet.isFull());

		Set<String> groupsWithAcceptedElements = new HashSet<>();
		Set<String> groupsWithRejectedElements = new HashSet<>();
		
		synchronized (filterSet.getMasterLock()) {
			Iterator<T> iterator = filterSet.getMasterIterator();
			while (iterator.hasNext()) {
				final T element = iterator.next();
				// Elements that have no item, such as grouped elements in groupCheckBoxOnly mode,
				// give null here and only count toward their group.
				JCheckBoxMenuItem menuItem = elementToMenuItem.get(element);
				boolean accepted = filterSet.isAccepted(element);
				if (menuItem != null) {
					menuItem.setSelected(filterSet.isAccepted(element));
				}
				
				String group = filterSet.getElementGroup(element);
				
				if (group != null) {
					if (accepted) {
						groupsWithAcceptedElements.add(group);
					}
					else {
						groupsWithRejectedElements.add(group);
					}
				}
			}
		}
		
		for (Map.Entry<String, JCheckBoxMenuItem> entry : groupToMenuItem.entrySet()) {
			JCheckBoxMenuItem menuItem = entry.getValue();
			String group = entry.getKey();
			
			// A group is checked unless at least one of its elements was found rejected. A group
			// none of whose elements turned up in this iteration therefore also shows as checked.
			boolean allAccepted = !groupsWithRejectedElements.contains(group);
			
			menuItem.setSelected(allAccepted);
		}
	}
}
