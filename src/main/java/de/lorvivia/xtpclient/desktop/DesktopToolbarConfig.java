/*
 * Holds one named toolbar's description and ordered list of item definitions, loaded from and
 * saved to a settings element. Each change to the description or the items notifies the registered
 * listeners; the ID is fixed at construction. Loading creates items through
 * DesktopSettings.createToolbarItem from each element's type attribute, and saving writes them
 * back as one child element per item.
 */
package de.lorvivia.xtpclient.desktop;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.xtpclient.settings.DesktopSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class DesktopToolbarConfig implements Comparable<DesktopToolbarConfig> {
  private static final Logger logger = Logger.getLogger(DesktopToolbarConfig.class.getName());

  public static final String DESKTOP_SETTINGS_TOOLBAR_NAME_ATTR = "name";
  private static final String DESKTOP_SETTINGS_TOOLBAR_DESCRIPTION_ATTR = "description";
  private static final String DESKTOP_SETTINGS_TOOLBAR_ITEM_EL = "item";
  public static final String DESKTOP_SETTINGS_TOOLBAR_ITEM_TYPE_ATTR = "type";

  private final DesktopSettings desktopSettings;
  private final String name;
  private String description;

  private List<DesktopToolbarItemDefinition> items = new ArrayList<>();

  private List<Listener> listeners = new ArrayList<>();

  public DesktopToolbarConfig(DesktopSettings desktopSettings, UElement toolbarEl) {
    this.desktopSettings = desktopSettings;
    name = toolbarEl.getAttribute(DESKTOP_SETTINGS_TOOLBAR_NAME_ATTR, null);
    load(toolbarEl);
  }

  public DesktopToolbarConfig(DesktopSettings desktopSettings, String id, String description) {
    this.desktopSettings = desktopSettings;
    name = id;
    this.description = description;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  private void fireToolbarConfigChanged() {
    // Iterates a copy, so a listener may add or remove listeners during the callback without a
    // ConcurrentModificationException.
    Listener[] listenersA = listeners.toArray(new Listener[listeners.size()]);
    for (Listener listener : listenersA) {
      listener.toolbarConfigChanged();
    }
  }

  public String getID() {
    return name;
  }

  public void setDescription(String description) {
    this.description = description;
    fireToolbarConfigChanged();
  }

  public String getDescription() {
    return description;
  }

  /**
   * add the given <code>item</code> to this toolbar
   *
   * @param item item to be added
   * @return a clone of the given item, or null if item is null
   */
  public DesktopToolbarItemDefinition addItem(DesktopToolbarItemDefinition item) {
    if (item != null) {
      // Stores and returns the clone, so the caller's item stays separate from the stored one.
      DesktopToolbarItemDefinition newComp = item.clone();
      // For single-use types every existing item of that type is removed first, which may fire its
      // own change event before the one below.
      if (!item.isMultipleUseable()) {
        removeAll(item.getType());
      }
      items.add(newComp);
      fireToolbarConfigChanged();
      return newComp;
    }
    return null;
  }

  /**
   * remove all items with the specified type
   *
   * @param typeID type of the item to be removed
   */
  public void removeAll(String typeID) {
    boolean changed = false;
    Iterator<DesktopToolbarItemDefinition> it = items.iterator();
    while (it.hasNext()) {
      if (it.next().getType().equals(typeID)) {
        // Removing through the iterator avoids ConcurrentModificationException; one change event
        // is fired however many items are removed, and none if no item matched.
        it.remove();
        changed = true;
      }
    }
    if (changed) {
      fireToolbarConfigChanged();
    }
  }

  /**
   * move the item on the old index to the given new index
   *
   * @param oldIndex old index of the item to be moved
   * @param newIndex new index
   */
  public void moveItem(int oldIndex, int newIndex) {
    // [A,B,C,D] with moveItem(0, 2): removing A gives [B,C,D], inserting at 2 gives [B,C,A,D];
    // newIndex counts in the list after removal, and out-of-range indices throw
    // IndexOutOfBoundsException.
    DesktopToolbarItemDefinition item = items.remove(oldIndex);
    items.add(newIndex, item);
    fireToolbarConfigChanged();
  }

  public void setItemParameter(int index, String name, String value) {
    DesktopToolbarItemDefinition item = getItem(index);
    // Changes the stored item's parameter map in place.
    item.getParameters().put(name, value);
    fireToolbarConfigChanged();
  }

  public int indexOf(DesktopToolbarItemDefinition item) {
    return items.indexOf(item);
  }

  public DesktopToolbarItemDefinition getItem(int index) {
    return items.get(index);
  }

  public List<DesktopToolbarItemDefinition> getItems() {
    // Returns a new list, so callers can reorder it without affecting this config; the item
    // objects themselves are shared.
    return new ArrayList<>(items);
  }

  public void setItems(List<DesktopToolbarItemDefinition> activeComponents) {
    items.clear();
    // Stores the given objects as they are, unlike addItem, which stores clones.
    items.addAll(activeComponents);
    fireToolbarConfigChanged();
  }

  @Override
  public String toString() {
    return description == null ? "" : description;
  }

  @Override
  public int compareTo(DesktopToolbarConfig o) {
    // Orders null descriptions first and compares the rest case-sensitively.
    if (description == o.description) { // same reference, e.g. both null
      return 0;
    }
    if (description == null) {
      return -1;
    }
    if (o.description == null) {
      return 1;
    }
    return description.compareTo(o.description);
  }

  public void load(UElement toolbarEl) {
    // Replaces the current items; unknown types are logged and skipped, and listeners are notified
    // once after all items are read.
    items.clear();
    description = toolbarEl.getAttribute(DESKTOP_SETTINGS_TOOLBAR_DESCRIPTION_ATTR, null);
    UNodeList itemsNL = toolbarEl.getUElementsByTagName(DESKTOP_SETTINGS_TOOLBAR_ITEM_EL);
    if (itemsNL != null) {
      for (UElement itemEl : itemsNL) {
        String itemType = itemEl.getAttribute(DESKTOP_SETTINGS_TOOLBAR_ITEM_TYPE_ATTR, null);
        DesktopToolbarItemDefinition item = desktopSettings.createToolbarItem(itemType);
        if (item != null) {
          item.loadParameters(itemEl);
          items.add(item);
        } else {
          logger.warning("Unknown item type: " + itemType);
        }
      }
    }
    fireToolbarConfigChanged();
  }

  public void save(UElement toolbarEl) {
    toolbarEl.setAttribute(DESKTOP_SETTINGS_TOOLBAR_NAME_ATTR, getID());
    toolbarEl.setAttribute(DESKTOP_SETTINGS_TOOLBAR_DESCRIPTION_ATTR, getDescription());
    // Appends one item child per item in list order, so the saved order is the toolbar order.
    for (DesktopToolbarItemDefinition activeItem : items) {
      UElement itemEl = toolbarEl.createChildElement(DESKTOP_SETTINGS_TOOLBAR_ITEM_EL);
      itemEl.setAttribute(DESKTOP_SETTINGS_TOOLBAR_ITEM_TYPE_ATTR, activeItem.getType());
      activeItem.saveParameters(itemEl);
    }
  }

  public interface Listener {
    void toolbarConfigChanged();
  }
}
