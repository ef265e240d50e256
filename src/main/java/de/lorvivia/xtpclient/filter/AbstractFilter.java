/*
 * Holds the state shared by filters, namely the listener list, the user-editable flag and the
 * display name. It also supplies defaults for optional features: no settable text, no inline
 * editor, and a type name equal to the type id. Listeners are notified through fireFilterChanged,
 * which subclasses call when their acceptance rules change. Both clone variants drop the listener
 * list, so a copy starts with no listeners, and subclasses extend clone to copy their own deeper
 * state.
 */
package de.lorvivia.xtpclient.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public abstract class AbstractFilter implements Filter {

    private static final Logger logger = Logger.getLogger(AbstractFilter.class.getName());

    /**
     * Null until the first listener is added; fireFilterChanged and removeFilterListener treat
     * null as no listeners.
     */
    protected List<FilterListener> filterListeners;
    /**
     * Starts true; AbstractCompositeFilter may clear it when the filter is added as a sub-filter.
     */
    protected boolean userEditable = true;
    protected String name;

    @Override
    public boolean isUserEditable() {
        return userEditable;
    }

    @Override
    public void setUserEditable(boolean userEditable) {
        this.userEditable = userEditable;
    }

    @Override
    public void setFilterText(String filterText) {
        // do nothing by default
    }

    @Override
    public String getFilterName() {
        return name;
    }

    @Override
    public String getFilterTypeName() {
        return getFilterType();
    }

    @Override
    public void setFilterName(String name) {
        this.name = name;
    }

    @Override
    public boolean supportsSetFilterText() {
        return false;
    }

    @Override
    public boolean supportsCreateInlineFilterEditor() {
        return false;
    }

    @Override
    public JComponent createInlineFilterEditor() {
        throw new UnsupportedOperationException("createInlineFilterEditor(): implementation missing");
    }

    /**
     * Fires events to registered FilterListeners with changeType.
     */
    public void fireFilterChanged(int changeType) {
        if (filterListeners == null)
            return;
        // Iterating over an array snapshot lets a listener add or remove listeners during its
        // callback without disturbing this loop.
        FilterListener[] filterListenersA = filterListeners.toArray(
                new FilterListener[filterListeners.size()]);
        for (int i = 0; i < filterListenersA.length; i++) {
            filterListenersA[i].filterChanged(this, changeType);
        }
    }

    @Override
    public void addFilterListener(FilterListener listener) {
        if (filterListeners == null) {
            filterListeners = new ArrayList<>();
        }
        // The same listener may be added twice and is then called twice per event;
        // removeFilterListener drops one occurrence.
        filterListeners.add(listener);
    }

    @Override
    public void removeFilterListener(FilterListener listener) {
        if (filterListeners == null) {
            return;
        }
        filterListeners.remove(listener);
    }

    /**
     * Does the same as clone at this level. Subclasses that deep-copy in clone therefore leave
     * those fields shared here, such as the filter set of AbstractFilterOrderType.
     */
    public Filter shallowClone() {
        try {
            AbstractFilter clone = (AbstractFilter) super.clone();
            clone.filterListeners = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            logger.log(Level.WARNING, "THROW", e);
            return null;
        }
    }

    @Override
    public AbstractFilter clone() {
        AbstractFilter clone;
        try {
            clone = (AbstractFilter)super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
        clone.filterListeners = null;
        return clone;
    }

    @Override
    public abstract void copyFrom(Filter f);

    @Override
    public String toString() {
        return '[' + getClass().getName()
                + ": type=" + getFilterType()
                + ", name="+ getFilterName()
                + ']';
    }

}
