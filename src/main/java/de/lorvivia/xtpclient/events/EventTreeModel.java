/*
 * Holds event definitions grouped under event types and exposes them to Swing as a three-level
 * tree: a fixed root string, one child per registered type, and each type's definitions as leaves.
 * A type must be registered with addEventType before definitions of that type can be added. Its
 * definition list is created lazily and reset to null when all definitions are removed. Adding,
 * removing, renaming and replacing all go through addEventDefinition and removeEventDefinition.
 * These keep names unique per type, fire the matching insert or remove events to listeners, and
 * start or stop each definition.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.SortedArrayList;
import de.lorvivia.toolkit.SortedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class EventTreeModel implements TreeModel {
    private final static Logger L = Logger.getLogger(EventTreeModel.class.getName());

    private final static String ROOT = "Event Definitions";
    /**
     * Shared path for the root; the structure-changed event after a full clear is reported against
     * it.
     */
    private static final TreePath ROOT_PATH = new TreePath(ROOT);
    /**
     * Orders types by display name, so types appear sorted by their localized text, and two types
     * with equal display names act as one map key.
     */
    public static final Comparator<EventType<?>> EVENT_TYPE_COMPARATOR = new Comparator<EventType<?>>()
    {
        public int compare(EventType<?> o1, EventType<?> o2)
        {
            return o1.getDisplayName().compareTo(o2.getDisplayName());
        }
    };

    /**
     * Node-changed event that also carries the node's previous name; valueForPathChanged builds it
     * so listeners can tell what the node was called before.
     */
    public class TreeModelChangeEvent extends TreeModelEvent {
        private String oldName;

        public TreeModelChangeEvent(Object source, TreePath path, String oldName) {
            super(source, path);
            this.oldName = oldName;
        }

        public String getOldName() {
            return oldName;
        }
    }

    /**
     * Registered listeners; each fire method copies this list before dispatching, so a listener
     * may add or remove listeners during a callback.
     */
    private List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
    /**
     * Registered types mapped to their definitions. A null value means the type is known but has
     * no definition list yet, which getChildCount and getChild treat as zero children.
     */
    private TreeMap<EventType<?>, SortedList<EventDefinition<?>>> eventDefinitionsByType = new TreeMap<EventType<?>, SortedList<EventDefinition<?>>>(EVENT_TYPE_COMPARATOR);

    /**
     * Registers a type with no definitions; an already registered type keeps its existing list. No
     * tree event is fired.
     */
    public void addEventType(EventType<?> eventType)
    {
        if (!eventDefinitionsByType.containsKey(eventType))
        {
            eventDefinitionsByType.put(eventType, null);
        }
    }

    /**
     * Reports whether any definition under the same type as eventDefinition already uses newName.
     * The type is taken from the definition's tree path, whose element 1 is the type node. The
     * comparison is exact and case-sensitive.
     */
    private boolean checkDefinitionNameExists(EventDefinition<?> eventDefinition, String newName) {
        Object[] elements = this.getTreePath(eventDefinition).getParentPath().getPath();

        SortedList<EventDefinition<?>> eventDefinitions = eventDefinitionsByType.get(elements[1]);

        if (eventDefinitions != null) {
            for (EventDefinition<?> current : eventDefinitions) {
                if (current.getName().equals(newName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void addEventDefinition(EventDefinition<?> eventDefinition) {
        // Definitions of unregistered types are dropped with a warning and never started.
        if (!eventDefinitionsByType.containsKey(eventDefinition.getType())) {
            L.warning("Couldn't add event definition: " + eventDefinition + ": Type " + eventDefinition.getType() + " not supported");
            return;
        }

        String baseName = eventDefinition.getName();
        String name = baseName;
        int i = 1;
        // Appends a counter to the original name until the name is free. With "Alert" and
        // "Alert(1)" taken, "Alert" becomes "Alert(1)" and then "Alert(2)", which is kept. The
        // counter is always appended to the base name, never to a previous suffix.
        while (checkDefinitionNameExists(eventDefinition, name)) {
            name = baseName + "(" + i + ")";
            i++;
        }

        eventDefinition.setName(name);

        SortedList<EventDefinition<?>> eventDefinitionsForType = eventDefinitionsByType.get(eventDefinition.getType());
        if (eventDefinitionsForType == null) {
            eventDefinitionsForType = new SortedArrayList<EventDefinition<?>>();
            eventDefinitionsByType.put(eventDefinition.getType(), eventDefinitionsForType);
        }
        eventDefinitionsForType.add(eventDefinition);

        TreePath defaultTreePath = this.getTreePath(eventDefinition.getType());

        if (defaultTreePath != null) {
            // The index is read after insertion, so listeners get the position the sorted list
            // gave the new definition under its type node.
            TreeModelEvent event = new TreeModelEvent(this, defaultTreePath, new int[]{eventDefinitionsForType.indexOf(eventDefinition)},
                    new Object[]{eventDefinition});

            this.fireTreeNodesInserted(event);
        }

        // Started only after the definition is stored and listeners have been told.
        eventDefinition.start();
    }

    public void removeEventDefinition(EventDefinition<?> eventDefinition) {
        // Stopped before the lookup, so the definition is stopped even when the model does not
        // contain it.
        eventDefinition.stop();

        SortedList<EventDefinition<?>> eventDefinitionsForType = eventDefinitionsByType.get(eventDefinition.getType());
        if (eventDefinitionsForType == null) return;

        // Captured before removal because the removal event must report where the node used to be.
        int ix = eventDefinitionsForType.indexOf(eventDefinition);
        if (ix == -1) return;

        eventDefinitionsForType.remove(ix);

        TreePath typeTreePath = this.getTreePath(eventDefinition.getType());
        if (typeTreePath != null) {
            TreeModelEvent event = new TreeModelEvent(this, typeTreePath, new int[]{ix},
                    new Object[]{eventDefinition});
            this.fireTreeNodesRemoved(event);
        }
    }

    /**
     * Returns false for a name already present under the type, including the definition's own
     * current name. Otherwise the definition is taken out, renamed and re-added. It therefore
     * moves to its new sorted position with a remove and an insert event, and is stopped and
     * restarted.
     */
    public boolean renameEventDefinition(EventDefinition<?> eventDefinition, String newName) {
        if (checkDefinitionNameExists(eventDefinition, newName)) {
            return false;
        }

        this.removeEventDefinition(eventDefinition);
        eventDefinition.setName(newName);
        this.addEventDefinition(eventDefinition);

        return true;
    }

    /**
     * Stops every definition and clears each type's list while keeping all types registered. Then
     * it tells listeners that everything below the root changed.
     */
    public void removeAllEventDefinitions() {
        for (Map.Entry<EventType<?>, SortedList<EventDefinition<?>>> entry : eventDefinitionsByType.entrySet()) {
            if (entry.getValue() != null) {
                for (EventDefinition<?> eventDefinition : entry.getValue()) {
                    eventDefinition.stop();
                }
            }
            entry.setValue(null);
        }

        this.fireTreeStructureChanged(new TreeModelEvent(this, ROOT_PATH));
    }

    /**
     * Removes the first definition of the same type whose name equals the new one's, so the new
     * definition keeps that name instead of receiving a numbered suffix. With no match it is
     * simply added.
     */
    public void replaceEventDefinition(EventDefinition<?> eventDefinition) {
        EventDefinition<?> currentDefinition;
        String name = eventDefinition.getName();

        SortedList<EventDefinition<?>> eventDefinitions = eventDefinitionsByType.get(eventDefinition.getType());

        if (eventDefinitions != null) {
            for (Iterator iterator = eventDefinitions.iterator(); iterator.hasNext(); ) {
                currentDefinition = (EventDefinition<?>) iterator.next();
                if (currentDefinition.getName().equals(name)) {
                    removeEventDefinition(currentDefinition);
                    break;
                }
            }
        }
        addEventDefinition(eventDefinition);
    }

    /**
     * Flattens all definitions into one array, grouped by type in display-name order.
     */
    public EventDefinition<?>[] getAllEventDefinitions() {
        List<EventDefinition<?>> eventDefinitions = new ArrayList<EventDefinition<?>>();
        for (SortedList<EventDefinition<?>> eventDefinitionsForType : eventDefinitionsByType.values()) {
            if (eventDefinitionsForType != null) {
                eventDefinitions.addAll(eventDefinitionsForType);
            }
        }
        return eventDefinitions.toArray(new EventDefinition[eventDefinitions.size()]);
    }

    /**
     * Returns a copy, so callers may change the list without affecting the model. An unknown type,
     * or one without definitions, gives an empty list. The raw cast only retypes the stored list.
     */
    public <T extends TBMXEvent> List<EventDefinition<T>> getAllEventDefinitions(EventType<? extends EventDefinition<T>> eventType) {
        SortedList<EventDefinition<T>> eventDefinitions = (SortedList<EventDefinition<T>>) (SortedList) eventDefinitionsByType.get(eventType);
        if (eventDefinitions == null) {
            return Collections.emptyList();
        }

        return new ArrayList<EventDefinition<T>>(eventDefinitions);
    }

    public Object getRoot() {
        return ROOT;
    }

    /**
     * Shared lookup for isLeaf and getIndexOfChild. The root is matched by identity with the ROOT
     * constant, and definitions have no children, so they get null.
     */
    @SuppressWarnings("unchecked")
    private List<?> getChildren(Object parent) {
        if (parent == ROOT) {
            return new ArrayList<EventType<?>>(eventDefinitionsByType.keySet());
        } else if (parent instanceof EventType) {
            SortedList<?> definitions = eventDefinitionsByType.get(parent);
            return definitions == null ? null : definitions.toUnmodifiableList();
        } else {
            return null;
        }
    }

    /**
     * Root children come from the type keys in display-name order, matching getChildCount; under a
     * type, an index past the end gives null.
     */
    public Object getChild(Object parent, int index) {
        if (parent == ROOT) {
            return eventDefinitionsByType.keySet().toArray()[index];
        } else if (parent instanceof EventType) {
            SortedList<EventDefinition<?>> eventDefinitionsForType = eventDefinitionsByType.get(parent);
            if (eventDefinitionsForType != null) {
                if (eventDefinitionsForType.size() > index) {
                    return eventDefinitionsForType.get(index);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public int getChildCount(Object parent) {
        if (parent == ROOT) {
            return eventDefinitionsByType.size();
        } else if (parent instanceof EventType) {
            SortedList<EventDefinition<?>> eventDefinitionsForType = eventDefinitionsByType.get(parent);
            if (eventDefinitionsForType == null) {
                return 0;
            }
            return eventDefinitionsForType.size();
        } else {
            return 0;
        }
    }

    /**
     * The root with no types, a type without definitions, and every definition count as leaves.
     */
    public boolean isLeaf(Object node) {
        List<?> children = this.getChildren(node);
        return children == null || children.size() == 0;
    }

    private void fireTreeNodesChanged(TreeModelChangeEvent tme) {
        // Dispatches over a snapshot array so listener changes during a callback do not disturb
        // the loop.
        TreeModelListener[] listenersA = listeners.toArray(new TreeModelListener[listeners.size()]);
        for (int i = 0; i < listenersA.length; i++) {
            listenersA[i].treeNodesChanged(tme);
        }
    }

    private void fireTreeNodesInserted(TreeModelEvent tme) {
        TreeModelListener[] listenersA = listeners.toArray(new TreeModelListener[listeners.size()]);
        for (int i = 0; i < listenersA.length; i++) {
            listenersA[i].treeNodesInserted(tme);
        }
    }

    private void fireTreeNodesRemoved(TreeModelEvent tme) {
        TreeModelListener[] listenersA = listeners.toArray(new TreeModelListener[listeners.size()]);
        for (int i = 0; i < listenersA.length; i++) {
            listenersA[i].treeNodesRemoved(tme);
        }
    }

    private void fireTreeStructureChanged(TreeModelEvent tme) {
        TreeModelListener[] listenersA = listeners.toArray(new TreeModelListener[listeners.size()]);
        for (int i = 0; i < listenersA.length; i++) {
            listenersA[i].treeStructureChanged(tme);
        }
    }

    /**
     * The second argument is treated as the node's previous name and must be a String. Nothing in
     * the model is changed; listeners are only notified.
     */
    public void valueForPathChanged(TreePath path, Object oldName) {
        TreeModelChangeEvent tme = new TreeModelChangeEvent(this, path, (String) oldName);
        fireTreeNodesChanged(tme);
    }

    /**
     * Returns -1 for nodes without children; under a parent, an unknown child also gives -1
     * through List.indexOf.
     */
    public int getIndexOfChild(Object parent, Object child) {
        List<?> children = this.getChildren(parent);
        if (children == null) return -1;
        return children.indexOf(child);
    }

    /**
     * Builds the path from the root to a type node without checking that the type is registered.
     */
    public TreePath getTreePath(EventType<?> eventType) {
        if (eventType == null) {
            return null;
        }
        return new TreePath(new Object[]{ROOT, eventType});
    }

    public TreePath getTreePath(EventDefinition<?> eventDefinition) {
        if (eventDefinition == null) {
            return null;
        }
        return new TreePath(new Object[]{ROOT, eventDefinition.getType(), eventDefinition});
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }

    /**
     * Unlike getAllEventDefinitions(eventType), returns null rather than an empty collection when
     * the type has no definition list. Names come in the list's order.
     */
    public Collection<String> getNames(EventType<?> eventType) {
        SortedList<EventDefinition<?>> eventDefinitions = eventDefinitionsByType.get(eventType);
        if (eventDefinitions == null) {
            return null;
        }

        List<String> names = new ArrayList<String>();
        for (EventDefinition<?> definition : eventDefinitions) {
            names.add(definition.getName());
        }

        return names;
    }
}
