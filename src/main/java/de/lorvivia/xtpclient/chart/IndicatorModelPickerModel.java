/*
 * Adapts the shared indicator model list and an IndicatorModelView to a ThingPicker model. Index 0
 * is always the view's new indicator model, and indices 1 to n map to list entries at index minus
 * one. Changes in the list, or in the view's indicatorModel property, are relayed to one
 * ThingPickerModelListener. Selecting sets the view's model, and saving either adds a named clone
 * or overwrites the existing model with that name.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.IndicatorModelView;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.ThingPicker;
import de.lorvivia.xtpclient.ThingPickerModelListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class IndicatorModelPickerModel extends ThingPicker.AbstractThingPickerModel {
    private static final Logger L = Logger.getLogger(IndicatorModelPickerModel.class.getName());

    /**
     * Relays only changes to the view's indicatorModel property to the picker listener.
     */
    private PropertyChangeListener pcl = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("indicatorModel".equals(evt.getPropertyName()))
                notifyListener();
        }
    };

    /**
     * For changes and removals it first checks whether the view's selected model vanished from the
     * list; if so, the view is switched back to the new model and no separate list update is sent
     * here.
     */
    private ListDataListener ldl = new ListDataListener() {
        @Override
        public void contentsChanged(ListDataEvent e) {
            if (!checkRemoved())
                updateList();
        }
        @Override
        public void intervalAdded(ListDataEvent e) {
            updateList();
        }
        @Override
        public void intervalRemoved(ListDataEvent e) {
            if (!checkRemoved())
                updateList();
        }
    };

    private ThingPickerModelListener listener;
    private IndicatorModelView view;

    public IndicatorModelPickerModel(IndicatorModelView view) {
        this.view = view;
    }

    /**
     * Returns true after switching the view to its new model when the selected model is neither
     * that new model nor still in the list; otherwise it changes nothing.
     */
    public boolean checkRemoved() {
        IndicatorModel im = view.getIndicatorModel();
        if ((im != view.getNewIndicatorModel()) &&
                (!view.getEnvironment().getIndicatorModelListModel().contains(im))) {
            view.setIndicatorModel(view.getNewIndicatorModel());
            return true;
        }
        return false;
    }

    private void updateList() {
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null)
            listener.thingPickerModelChanged(this);
    }

    /**
     * Supports one listener: a second call logs a warning and replaces the first. Registers on the
     * list model and the view, then sends an initial update so the listener can fill itself.
     */
    @Override
    public void addThingPickerModelListener(ThingPickerModelListener listener) {
        if (this.listener != null)
            L.warning("Only one listener is supported");
        this.listener = listener;
        view.getEnvironment().getIndicatorModelListModel().addListDataListener(ldl);
        view.addPropertyChangeListener(pcl);
        updateList();
    }

    @Override
    public void removeThingPickerModelListener(ThingPickerModelListener listener) {
        // The argument is ignored; whichever listener is set is cleared and both registrations are
        // removed.
        this.listener = null;
        view.getEnvironment().getIndicatorModelListModel().removeListDataListener(ldl);
        view.getEnvironment().removePropertyChangeListener(pcl);
        view.removePropertyChangeListener(pcl);
    }

    @Override
    public String getThingTypeID() {
        return "indicatorModel";
    }

    @Override
    public String getThingType() {
        return Messages.getString("IndicatorModelPickerModel.thingType");
    }

    @Override
    public String getThingTitle() {
        return Messages.getString("IndicatorModelPickerModel.thingTitle");
    }

    @Override
    public Icon getThingPickerIcon() {
        return null;
    }

    @Override
    public int getThingCount() {
        // One more than the list size for the new-model entry at index 0: three saved models give
        // a count of 4.
        return view.getEnvironment().getIndicatorModelListModel().getSize() + 1;
    }

    @Override
    public IndicatorModel getThing(int thingIndex) {
        if (thingIndex == 0)
            return view.getNewIndicatorModel();
        // Picker index 3 maps to list element 2.
        return view.getEnvironment().getIndicatorModelListModel().getElementAt(thingIndex - 1);
    }

    @Override
    public String getThingName(int thingIndex) {
        return getThing(thingIndex).getName();
    }

    @Override
    public boolean isThingSelected(int thingIndex) {
        // Compares by reference with the view's current model.
        return getThing(thingIndex) == view.getIndicatorModel();
    }

    @Override
    public boolean isThingNew(int thingIndex) {
        return thingIndex == 0;
    }

    @Override
    public boolean isThingEditable(int thingIndex) {
        return false;
    }

    @Override
    public boolean isThingEditedInline(int thingIndex) {
        return true;
    }

    @Override
    public void setSelectedThing(int thingIndex) {
        view.setIndicatorModel(getThing(thingIndex));
    }

    @Override
    public void editThing(int thingIndex) {

    }

    @Override
    public void setThingEditedInline(int thingIndex, boolean thingEditedInline) {

    }

    @Override
    public boolean supportsThingInlineEditing() {
        return false;
    }

    @Override
    public boolean supportsThingEditing() {
        return false;
    }

    @Override
    public boolean isThingDefault(int thingIndex) {
        return false;
    }

    /**
     * If no model has this name, the selected thing is cloned, renamed and added to the list. If a
     * model with that name exists and is the thing itself, nothing happens. Otherwise its
     * indicators and price map are replaced through copyTo while its name is kept. In both
     * changing paths the view then selects the named model, so saving the new model as an existing
     * name overwrites that model.
     */
    @Override
    public void saveThing(int thingIndex, String name) {
        IndicatorModel indicatorModel = getThing(thingIndex);
        IndicatorModel newIndicatorModel = view.getEnvironment().getIndicatorModelListModel().findIndicatorModel(name);
        if (newIndicatorModel == null) {
            newIndicatorModel = indicatorModel.clone();
            newIndicatorModel.setName(name);
            view.getEnvironment().getIndicatorModelListModel().addIndicatorModel(newIndicatorModel);
        } else {
            if (indicatorModel == newIndicatorModel) return;
            indicatorModel.copyTo(newIndicatorModel);
        }
        view.setIndicatorModel(newIndicatorModel);
    }

    @Override
    public void deleteThing(int thingIndex) {
        // Removing fires a contents change, and ldl then runs checkRemoved to fall back to the new
        // model if the deleted one was selected.
        view.getEnvironment().getIndicatorModelListModel().removeIndicatorModel(getThing(thingIndex));
    }

    @Override
    public boolean supportsThingSaving() {
        return true;
    }

    @Override
    public boolean supportsThingDeleting() {
        return true;
    }

    @Override
    public boolean isThingNameTaken(int thingIndex, String name) {
        // Any existing model with the name counts as taken, whatever the index;
        // isThingNameOverwritable then lets saveThing overwrite it.
        return view.getEnvironment().getIndicatorModelListModel().findIndicatorModel(name) != null;
    }

    @Override
    public boolean isThingNameOverwritable(int thingIndex, String name) {
        return true;
    }

    @Override
    public String getThingSaveNameSuggestion(int thingIndex) {
        return getThing(thingIndex).getName();
    }
}
