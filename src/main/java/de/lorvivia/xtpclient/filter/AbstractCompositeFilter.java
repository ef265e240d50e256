/*
 * Base for filters built from a list of sub-filters, holding at most one per filter type. A single
 * shared listener re-fires every sub-filter change from the composite itself. Sub-filters are
 * added, replaced and removed by type id, and adding one whose type is already present first drops
 * the older one. Deep clone and copyFrom rebuild the list from clones of each sub-filter, while
 * shallowClone copies the list but shares the sub-filter objects. The list stays null until the
 * first add; getSubFilter and both remove methods check for that.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.xtpclient.XTPMain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractCompositeFilter<T extends Filter>
        extends AbstractFilter implements CompositeFilter<T> {

    protected List<T> subFilters;
    /**
     * Created on the first add and reused for every sub-filter, so removing it from one sub-filter
     * detaches only that one.
     */
    private FilterListener subFilterListener;

    @Override
    public AbstractCompositeFilter<T> clone() {
        @SuppressWarnings("unchecked")
        AbstractCompositeFilter<T> clone =
                (AbstractCompositeFilter<T>) super.clone();

        // The copied field would still be the anonymous listener bound to the original, which
        // re-fires on the original; clearing it lets addSubFilter create one bound to the clone.
        clone.subFilterListener = null;

        if (subFilters != null) {
            // Needed because super.clone leaves the clone holding the original's list object.
            clone.subFilters = new ArrayList<>();
            for (T subFilter : subFilters) {
                @SuppressWarnings("unchecked")
                T subFilterClone = (T)subFilter.clone();
                clone.addSubFilter(subFilterClone);
            }
        }

        return clone;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void copyFrom(Filter f) {
        // The element type is unchecked, so only the class is verified; f must be an
        // AbstractCompositeFilter or the cast throws ClassCastException. If f has no sub-filters,
        // this filter keeps its current list.
        AbstractCompositeFilter<T> acf = (AbstractCompositeFilter<T>)f;

        subFilterListener = null;

        if (acf.subFilters != null) {
            subFilters = new ArrayList<>();
            for (T subFilter : acf.subFilters) {
                T subFilterClone = (T) subFilter.clone();
                addSubFilter(subFilterClone);
            }
        }

        // CHANGETYPE_EXPANSION is reported because the new set may accept more orders than before.
        fireFilterChanged(CHANGETYPE_EXPANSION);
    }

    @Override
    public AbstractCompositeFilter<T> shallowClone() {
        @SuppressWarnings("unchecked")
        AbstractCompositeFilter<T> clone =
                (AbstractCompositeFilter<T>)super.shallowClone();

        clone.subFilterListener = null;
        // Copies the list but shares the sub-filters; subFilters must be non-null, since the
        // ArrayList copy constructor throws NullPointerException on null.
        clone.subFilters = new ArrayList<>(subFilters);

        return clone;
    }

    @Override
    public T getSubFilter(String id) {
        if (subFilters == null)
            return null;
        for (T subFilter : subFilters) {
            // Matches on getFilterType, so id must be non-null.
            if (id.equals(subFilter.getFilterType())) {
                return subFilter;
            }
        }
        return null;
    }

    protected T removeSubFilter(String id) {
        if (subFilters == null) {
            return null;
        }
        Iterator<T> it = subFilters.iterator();
        while (it.hasNext()) {
            T subFilter = it.next();
            if (id.equals(subFilter.getFilterType())) {
                it.remove();
                subFilter.removeFilterListener(subFilterListener);
                return subFilter;
            }
        }
        return null;
    }

    @Override
    public T replaceUserEditableSubFilter(T subFilter) {
        if (subFilter == null) {
            return null;
        }
        T oldFilter = getSubFilter(subFilter.getFilterType());
        if (oldFilter != null && oldFilter.isUserEditable()) {
            oldFilter.copyFrom(subFilter);
        }
        return oldFilter;
    }

    @Override
    public T replaceSubFilter(T subFilter) {
        if (subFilter == null) {
            return null;
        }
        T oldFilter = getSubFilter(subFilter.getFilterType());
        if (oldFilter != null) {
            int oldIndex = removeSubFilter(oldFilter);
            addSubFilter(oldIndex, subFilter);
        }
        return oldFilter;
    }

    protected void addSubFilter(T subFilter) {
        // XTPMain decides from this composite, the sub-filter and its current flag whether editing
        // stays allowed; this step can only clear the flag, never set it.
        if (!XTPMain.isSubFilterUserEditable(this, subFilter, subFilter.isUserEditable())) {
            subFilter.setUserEditable(false);
        }
        addSubFilter(-1, subFilter);
    }

    protected void addSubFilter(int index, T subFilter) {
        if (subFilters != null) {
            for (Iterator<T> it = subFilters.iterator(); it.hasNext();) {
                T f = it.next();
                if (f.getFilterType().equals(subFilter.getFilterType())) {
                    it.remove();
                    f.removeFilterListener(subFilterListener);
                    break;
                }
            }
        } else {
            subFilters = new ArrayList<>();
        }

        // Any out-of-range index, such as the -1 from the one-argument overload, appends at the
        // end. The index applies after a same-type filter was removed, so it refers to the
        // shortened list.
        if (index >= 0 && index <= subFilters.size()) {
            subFilters.add(index, subFilter);
        } else {
            subFilters.add(subFilter);
        }

        if (subFilterListener == null) {
            subFilterListener = new FilterListener() {
                @Override
                public void filterChanged(Filter filter, int changeType) {
                    fireFilterChanged(changeType);
                }
            };
        }

        subFilter.addFilterListener(subFilterListener);
    }

    /**
     * Looks the filter up with indexOf (equals) and returns its position so that replaceSubFilter
     * can reinsert at the same place.
     */
    protected int removeSubFilter(T subFilter) {
        int index = -1;
        if (subFilters != null) {
            index = subFilters.indexOf(subFilter);
            subFilters.remove(index);
            subFilter.removeFilterListener(subFilterListener);
        }
        return index;
    }

    @Override
    public Collection<T> getSubFilters() {
        // Returns the internal list itself, which is null before the first add.
        return subFilters;
    }

    @Override
    public boolean isFull() {
        // True only when each sub-filter is full, so an empty list gives true.
        for (T subFilter : subFilters) {
            if (!subFilter.isFull())
                return false;
        }
        return true;
    }

    @Override
    public String getFilterText() {
        return "";
    }

    @Override
    public String getFilterLongText() {
        return "";
    }

}
