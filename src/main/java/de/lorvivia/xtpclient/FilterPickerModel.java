/*
 * Adapts an XTPView's filters to a thing-picker list. Index 0 is always the view's new filter, and
 * indices from 1 map to a name-sorted list of the default and custom filters for the view's filter
 * type. Registering a listener subscribes one shared property change listener on both the
 * environment and the view, then builds the list. A "filters" event rebuilds the list, while a
 * "filter" event only notifies. Selecting, inline editing, saving and deleting go to the view or
 * its environment, and only one listener is held at a time.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.filter.Filter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Icon;

public class FilterPickerModel extends ThingPicker.AbstractThingPickerModel {

    private static final Logger logger = Logger.getLogger(FilterPickerModel.class.getName());

    /**
     * Both the environment and the view get this same instance, so removeThingPickerModelListener
     * can unregister it from each; rebuilding happens only for "filters" events.
     */
    private PropertyChangeListener pcl = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if ("filters".equals(evt.getPropertyName())) {
                updateList();
            } else if ("filter".equals(evt.getPropertyName())) {
                notifyListener();
            }
        }
    };
    private ThingPickerModelListener listener;

    private XTPView view;
    private List<Filter> filterList = null;

    public FilterPickerModel(XTPView view) {
        this.view = view;
    }

    /**
     * While the view has no filter type, the previous list, or null, stays in place. The default
     * filter is added first, but the name sort afterwards decides its final position.
     */
    private void updateList() {
        if (view.getFilterType() == null) {
            return;
        }

        filterList = new ArrayList<Filter>();
        Filter defaultFilterForType = view.getEnvironment().getDefaultFilterForType(view.getFilterType());
        if (defaultFilterForType != null) {
            filterList.add(defaultFilterForType);
        }
        Collection<Filter> customFiltersForType = view.getEnvironment().getCustomFiltersForType(view.getFilterType());
        if (customFiltersForType != null) {
            filterList.addAll(customFiltersForType);
        }
        Collections.sort(filterList, Filter.FILTER_NAME_COMPARATOR);
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.thingPickerModelChanged(FilterPickerModel.this);
        }
    }

    public void addThingPickerModelListener(ThingPickerModelListener listener) {
        if (this.listener != null) {
            logger.warning("Only one listener is supported");
        }
        this.listener = listener;
        view.getEnvironment().addPropertyChangeListener(pcl);
        view.addPropertyChangeListener(pcl);
        updateList();
    }

    public void removeThingPickerModelListener(ThingPickerModelListener listener) {
        this.listener = null;
        view.getEnvironment().removePropertyChangeListener(pcl);
        view.removePropertyChangeListener(pcl);
        // After removal filterList is null, so getThingCount reports only the new-filter entry and
        // isThingNameTaken reports no name as taken.
        filterList = null;
    }

    public String getThingTypeID() {
        return "filter";
    }

    public String getThingType() {
        return Messages.getString("FilterPickerModel.thingType");
    }

    public String getThingTitle() {
        return Messages.getString("FilterPickerModel.thingTitle");
    }

    public Icon getThingPickerIcon() {
        return XTPSkin.getInstance().getFilterIcon();
    }

    /**
     * The extra one counts the new-filter entry at index 0, so three listed filters give a count
     * of 4, with indices 1 to 3 mapping to filterList positions 0 to 2.
     */
    public int getThingCount() {
        if (filterList == null) {
            return 1;
        }
        return filterList.size() + 1;
    }

    /**
     * Any index other than 0 needs a built filterList, because it reads filterList at index minus
     * one.
     */
    public Filter getThing(int thingIndex) {
        if (thingIndex == 0) {
            return view.getNewFilter();
        }
        return filterList.get(thingIndex - 1);
    }

    public String getThingName(int thingIndex) {
        return getThing(thingIndex).getFilterName();
    }

    public boolean isThingSelected(int thingIndex) {
        // Compares by identity, so only the very object the view holds counts as selected.
        return getThing(thingIndex) == view.getFilter();
    }

    public boolean isThingNew(int thingIndex) {
        return thingIndex == 0;
    }

    public boolean isThingEditable(int thingIndex) {
        return !isThingNew(thingIndex);
    }

    public boolean isThingEditedInline(int thingIndex) {
        if (isThingSelected(thingIndex)) {
            return view.isFilterInline();
        } else {
            return false;
        }
    }

    public void setSelectedThing(int thingIndex) {
        view.setFilter(getThing(thingIndex));
    }

    public void editThing(int thingIndex) {
        view.getEnvironment().editFilter(getThing(thingIndex));
    }

    public void setThingEditedInline(int thingIndex, boolean thingEditedInline) {
        view.setFilterInline(thingEditedInline);
        notifyListener();
    }

    public boolean supportsThingInlineEditing() {
        return true;
    }

    public boolean supportsThingEditing() {
        return true;
    }

    /**
     * A listed filter with a null name counts as the default; the new-filter entry at index 0
     * never does.
     */
    public boolean isThingDefault(int thingIndex) {
        return !isThingNew(thingIndex) && getThingName(thingIndex) == null;
    }

    public void deleteThing(int thingIndex) {
        view.getEnvironment().removeFilter(getThing(thingIndex));
    }

    public boolean supportsThingSaving() {
        return true;
    }

    public boolean supportsThingDeleting() {
        return true;
    }

    /**
     * Looks up a stored filter with the same type and the given name. If none exists, a renamed
     * clone is added to the environment. If saving onto itself, nothing changes. Otherwise the
     * found filter takes over this filter's settings. For example, saving the new filter as "A"
     * while "A" exists copies its settings into "A", and the view then switches to "A".
     */
    public void saveThing(int thingIndex, String name) {
        Filter filter = getThing(thingIndex);
        Filter newFilter = view.getEnvironment().findFilter(filter.getFilterType(), name);
        if (newFilter == null) {
            newFilter = getThing(thingIndex).clone();
            newFilter.setFilterName(name);
            view.getEnvironment().addFilter(newFilter);
        } else {
            if (filter == newFilter) {
                return;
            }
            newFilter.copyFrom(filter);
        }
        view.setFilter(newFilter);
    }

    public String getThingSaveNameSuggestion(int thingIndex) {
        return getThing(thingIndex).getFilterName();
    }

    /**
     * Matching is exact and case-sensitive, and name must not be null. Filters with a null name,
     * such as defaults, never match.
     */
    public boolean isThingNameTaken(int thingIndex, String name) {
        if (filterList == null) {
            return false;
        }
        for (Filter filter : filterList) {
            if (name.equals(filter.getFilterName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isThingNameOverwritable(int thingIndex, String name) {
        return true;
    }
}
