/*
 * Backs a Swing tree of filters with three levels: a fixed root label, one default filter per
 * filter type (a filter whose name is null), and under each default the named custom filters of
 * the same type. Defaults are kept both in an ordered list, which fixes their child indices, and
 * in a map keyed by type for lookup; custom filters live in per-type lists. Every mutator first
 * updates these collections and then notifies the registered listeners, building event paths
 * through getTreePath. Custom filters whose type has no default are stored but never reachable
 * from the root.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.xtpclient.filter.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FilterTreeModel implements TreeModel {

    private static final String ROOT = "Filters";

    /**
     * Parent path for every event about the root's direct children, the default filters.
     */
    private static final TreePath ROOT_PATH = new TreePath(ROOT);

    /**
     * Orders default filters by their type name, so root children appear sorted by type after each
     * default is added.
     */
    private static final Comparator<Filter> FILTER_TYPE_NAME_COMPARATOR = new Comparator<Filter>() {
        public int compare(
                Filter o1,
                Filter o2) {
            return o1.getFilterTypeName().compareTo(o2.getFilterTypeName());
        }
    };

    private List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

    /**
     * Child order of the root; indices reported to listeners are positions in this list.
     */
    private List<Filter> defaultFilters = new ArrayList<Filter>();

    private Map<String, Filter> defaultFiltersByType = new HashMap<String, Filter>();

    /**
     * Lists are sorted by filter name only when refreshCustomFilter finds a default for their
     * type.
     */
    private Map<String, List<Filter>> customFiltersByType = new HashMap<String, List<Filter>>();

    public Filter findFilter(
            String type,
            String name) {
        // A null name selects the default filter; otherwise the first custom filter of that type
        // with an equal name wins.
        if (name == null) return defaultFiltersByType.get(type);

        final List<Filter> customFiltersForType = customFiltersByType.get(type);
        if (customFiltersForType == null) return null;

        for (Filter filter : customFiltersForType) {
            if (name.equals(filter.getFilterName())) {
                return filter;
            }
        }

        return null;
    }

    /**
     * Returns a new array with defaults first, then custom filters grouped by type in HashMap
     * iteration order, which is unspecified.
     */
    public Filter[] getAllFilters() {
        List<Filter> filters = new ArrayList<Filter>();

        filters.addAll(defaultFilters);
        for (List<Filter> filter : customFiltersByType.values()) {
            filters.addAll(filter);
        }

        return filters.toArray(new Filter[filters.size()]);
    }

    public Filter getDefaultFilterForType(
            String type) {
        return defaultFiltersByType.get(type);
    }

    public Collection<Filter> getCustomFiltersForType(
            String type) {
        // Returns the model's own list, or null for a type with no custom filters; changing it
        // bypasses listener notification.
        return customFiltersByType.get(type);
    }

    public void addFilter(
            Filter filter) {
        if (filter.getFilterName() == null) {

            // === Default Filter ===

            final Filter oldDefault = defaultFiltersByType.get(filter.getFilterType());
            // Replacing in place keeps the indices of the other root children stable before the
            // resort below.
            if (oldDefault != null) {
                // replace default filter
                int ix = defaultFilters.indexOf(oldDefault);
                defaultFilters.remove(ix);
                defaultFilters.add(ix, filter);
            } else {
                defaultFilters.add(filter);
            }
            defaultFiltersByType.put(filter.getFilterType(), filter);
            if (oldDefault != null) {
                // replaced
                valueForPathChanged(getTreePath(filter), filter);
            } else {
                // new
                fireTreeNodesInserted(
                        new TreeModelEvent(this, ROOT_PATH, new int[]{defaultFilters.indexOf(filter)}, new Object[]{filter}));
            }
            // The insert event above carries the pre-sort index; the structure-changed event that
            // follows makes listeners reread all root children in sorted order.
            Collections.sort(defaultFilters, FILTER_TYPE_NAME_COMPARATOR);
            fireTreeStructureChanged(new TreeModelEvent(this, ROOT_PATH));

        } else {

            // === Custom Filter ===

            List<Filter> customFiltersForType = customFiltersByType.get(filter.getFilterType());
            if (customFiltersForType == null) {
                customFiltersForType = new ArrayList<Filter>();
                customFiltersByType.put(filter.getFilterType(), customFiltersForType);
            }
            // No duplicate check: a second filter with the same name is appended, and findFilter
            // keeps returning the first one.
            customFiltersForType.add(filter);
            refreshCustomFilter(filter);
        }
    }

    /**
     * Resorts the type's custom list and tells listeners to reload the subtree under its default;
     * if the type has no default in the tree, the list is left unsorted and no event fires.
     */
    private void refreshCustomFilter(Filter f) {
        List<Filter> customFiltersForType = customFiltersByType.get(f.getFilterType());
        if (customFiltersForType == null) return;

        Filter defaultFilter = defaultFiltersByType.get(f.getFilterType());
        if (defaultFilter != null) {
            TreePath defaultTreePath = getTreePath(defaultFilter);
            if (defaultTreePath != null) {
                Collections.sort(customFiltersForType, Filter.FILTER_NAME_COMPARATOR);
                fireTreeStructureChanged(new TreeModelEvent(this, defaultTreePath));
            }
        }
    }

    public void removeFilter(
            Filter filter) {
        if (filter.getFilterName() == null) {

            // === Default Filter ===

            int ix = defaultFilters.indexOf(filter);
            // Removing a default not in the list is a no-op.
            if (ix == -1) return;
            defaultFilters.remove(ix);
            // Custom filters of this type stay stored but become unreachable, since getChildren
            // only reaches them through a default in defaultFilters.
            defaultFiltersByType.remove(filter.getFilterType());
            fireTreeNodesRemoved(new TreeModelEvent(this, ROOT_PATH, new int[]{ix}, new Object[]{filter}));

        } else {

            // === Custom Filter ===

            List<Filter> customFiltersForType = customFiltersByType.get(filter.getFilterType());
            if (customFiltersForType == null) return;
            // The index is captured before removal because the removal event must report the
            // child's former position.
            int ix = customFiltersForType.indexOf(filter);
            if (ix == -1) return;
            customFiltersForType.remove(ix);
            Filter defaultFilter = defaultFiltersByType.get(filter.getFilterType());
            if (defaultFilter != null) {
                TreePath defaultTreePath = getTreePath(defaultFilter);
                if (defaultTreePath != null) {
                    TreeModelEvent event = new TreeModelEvent(
                            this,
                            defaultTreePath,
                            new int[]{ix},
                            new Object[]{filter});
                    // No event fires when the type has no default, matching the fact that such
                    // custom filters are not shown.
                    fireTreeNodesRemoved(event);
                }
            }
        }
    }

    /**
     * The name is changed even when the filter is not in the tree; only filters with a tree path
     * trigger a resort and subtree reload.
     */
    public void renameFilter(
            Filter filter,
            String name) {
        filter.setFilterName(name);
        TreePath treePath = getTreePath(filter);
        if (treePath == null) return;
        refreshCustomFilter(filter);
    }

    public void removeAllFilters() {
        defaultFilters.clear();
        defaultFiltersByType.clear();
        customFiltersByType.clear();
        fireTreeStructureChanged(new TreeModelEvent(this, ROOT_PATH));
    }

    public Object getRoot() {
        return ROOT;
    }

    /**
     * Root is matched by identity with the constant; a default is matched with contains (equals).
     * Custom filters and unknown objects get null, which callers treat as having no children.
     */
    private List<Filter> getChildren(Object parent) {
        if (parent == ROOT) {
            return defaultFilters;
        } else if (defaultFilters.contains(parent)) {
            return customFiltersByType.get(((Filter) parent).getFilterType());
        } else {
            return null;
        }
    }

    public Object getChild(
            Object parent,
            int index) {
        List<Filter> children = getChildren(parent);
        if (children == null) return null;
        // An out-of-range index throws IndexOutOfBoundsException from List.get.
        return children.get(index);
    }

    public int getChildCount(
            Object parent) {
        List<Filter> children = getChildren(parent);
        if (children == null) return 0;
        return children.size();
    }

    public boolean isLeaf(
            Object node) {
        List<Filter> children = getChildren(node);
        // A default filter with no custom filters of its type is a leaf, as is every custom
        // filter.
        return children == null || children.size() == 0;
    }

    private void fireTreeNodesChanged(
            TreeModelEvent tme) {
        // Dispatching over a snapshot lets a listener add or remove listeners during the callback
        // without disturbing the loop.
        TreeModelListener[] listenersA = listeners.toArray(new TreeModelListener[listeners.size()]);
        for (int i = 0; i < listenersA.length; i++) {
            listenersA[i].treeNodesChanged(tme);
        }
    }

    private void fireTreeNodesInserted(
            TreeModelEvent tme) {
        TreeModelListener[] listenersA = listeners.toArray(new TreeModelListener[listeners.size()]);
        for (int i = 0; i < listenersA.length; i++) {
            listenersA[i].treeNodesInserted(tme);
        }
    }

    private void fireTreeNodesRemoved(
            TreeModelEvent tme) {
        TreeModelListener[] listenersA = listeners.toArray(new TreeModelListener[listeners.size()]);
        for (int i = 0; i < listenersA.length; i++) {
            listenersA[i].treeNodesRemoved(tme);
        }
    }

    private void fireTreeStructureChanged(
            TreeModelEvent tme) {
        TreeModelListener[] listenersA = listeners.toArray(new TreeModelListener[listeners.size()]);
        for (int i = 0; i < listenersA.length; i++) {
            listenersA[i].treeStructureChanged(tme);
        }
    }

    /**
     * Only reports a change at the path with no child indices; the stored filter is not replaced
     * by newValue.
     */
    public void valueForPathChanged(
            TreePath path,
            Object newValue) {
        TreeModelEvent tme = new TreeModelEvent(this, path);
        fireTreeNodesChanged(tme);
    }

    public int getIndexOfChild(
            Object parent,
            Object child) {
        List<Filter> children = getChildren(parent);
        if (children == null) return -1;
        return children.indexOf(child);
    }

    /**
     * For a custom filter named x of type T, the path is [Filters, default of T, x]; null when the
     * filter is unknown or its type has no default.
     */
    public TreePath getTreePath(
            Filter filter) {
        if (filter == null) return null;

        if (defaultFilters.contains(filter)) {
            return new TreePath(new Object[]{ROOT, filter});
        }

        final List<Filter> customFiltersForType = customFiltersByType.get(filter.getFilterType());
        if (customFiltersForType != null && customFiltersForType.contains(filter)) {
            final Object defaultFilter = defaultFiltersByType.get(filter.getFilterType());
            if (defaultFilter != null) {
                return new TreePath(new Object[]{ROOT, defaultFilter, filter});
            }
        }

        return null;
    }

    public void addTreeModelListener(
            TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(
            TreeModelListener l) {
        listeners.remove(l);
    }

    /**
     * Returns null rather than an empty list when the type has no custom filters; order follows
     * the stored list.
     */
    public Collection<String> getNames(String filterType) {
        List<Filter> filters = customFiltersByType.get(filterType);
        if (filters == null) return null;

        List<String> names = new ArrayList<String>();
        for (Filter child : customFiltersByType.get(filterType)) {
            names.add(child.getFilterName());
        }

        return names;
    }
}
