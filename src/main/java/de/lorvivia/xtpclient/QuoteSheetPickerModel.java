/*
 * Presents the quote view's sheets to a ThingPicker. Index 0 is always the view's new quote sheet,
 * and each index i above it is entry i - 1 of the environment's quote sheet list model, so three
 * saved sheets give a count of 4 and index 2 reads list entry 1. Selecting, saving and deleting go
 * through the view and the environment. Registering the single listener hooks list data events and
 * view property events, and both become thingPickerModelChanged calls.
 */
package de.lorvivia.xtpclient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class QuoteSheetPickerModel extends ThingPicker.AbstractThingPickerModel {

    private static final Logger logger = Logger.getLogger(QuoteSheetPickerModel.class.getName());

    /**
     * Forwards only changes of the view's quote sheet property, so the picker can redraw which
     * entry is selected.
     */
    private PropertyChangeListener pcl = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (QuoteView.QUOTESHEET_PROPERTY.equals(evt.getPropertyName())) {
                notifyListener();
            }
        }
    };

    /**
     * After a contents change or a removal, the selected sheet may have left the environment. In
     * that case checkRemoved switches the view to the new sheet and the notification here is
     * skipped. Additions always notify.
     */
    private ListDataListener ldl = new ListDataListener() {
        @Override
        public void contentsChanged(ListDataEvent e) {
            if (!checkRemoved()) {
                updateList();
            }
        }

        @Override
        public void intervalAdded(ListDataEvent e) {
            updateList();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            if (!checkRemoved()) {
                updateList();
            }
        }
    };

    private final QuoteView view;

    private ThingPickerModelListener listener;

    public QuoteSheetPickerModel(QuoteView view) {
        this.view = view;
    }

    /**
     * Returns true and selects the view's new sheet when the current sheet is not that new sheet
     * and the environment's collection no longer contains it; otherwise it changes nothing.
     */
    public boolean checkRemoved() {
        QuoteSheetModel qs = view.getQuoteSheet();
        if (qs != view.getNewQuoteSheet() && !view.getEnvironment().getQuotesheets().contains(qs)) {
            view.setQuoteSheet(view.getNewQuoteSheet());
            return true;
        }
        return false;
    }

    private void updateList() {
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.thingPickerModelChanged(this);
        }
    }

    @Override
    public void addThingPickerModelListener(ThingPickerModelListener listener) {
        // Holds one listener only: a second call logs a warning and replaces the first. The call
        // then attaches to the list model and the view, and notifies at once so the picker fills
        // its entries.
        if (this.listener != null) {
            logger.warning("Only one listener is supported");
        }
        this.listener = listener;
        view.getEnvironment().getQuoteSheetListModel().addListDataListener(ldl);
        view.addPropertyChangeListener(pcl);
        updateList();
    }

    @Override
    public void removeThingPickerModelListener(ThingPickerModelListener listener) {
        this.listener = null;
        view.getEnvironment().getQuoteSheetListModel().removeListDataListener(ldl);
        view.getEnvironment().removePropertyChangeListener(pcl);
        view.removePropertyChangeListener(pcl);
    }

    @Override
    public String getThingTypeID() {
        return "quoteSheet";
    }
    
    @Override
    public String getThingType() {
        return Messages.getString("QuoteSheetPickerModel.thingType");
    }

    @Override
    public String getThingTitle() {
        return Messages.getString("QuoteSheetPickerModel.thingTitle");
    }

    @Override
    public Icon getThingPickerIcon() {
        return null;
    }

    @Override
    public int getThingCount() {
        // The extra one is the new-sheet entry at index 0.
        return view.getEnvironment().getQuoteSheetListModel().getSize() + 1;
    }

    @Override
    public QuoteSheetModel getThing(int thingIndex) {
        if (thingIndex == 0) {
            return view.getNewQuoteSheet();
        }
        // Shifts past the new-sheet entry; the list model returns Object, hence the cast.
        return (QuoteSheetModel) view.getEnvironment().getQuoteSheetListModel().getElementAt(thingIndex - 1);
    }

    @Override
    public String getThingNewButtonText() {
        return QuoteSheetView.getNewQuoteSheetName();
    }

    @Override
    public String getThingName(int thingIndex) {
        return getThing(thingIndex).getName();
    }

    @Override
    public boolean isThingSelected(int thingIndex) {
        return getThing(thingIndex) == view.getQuoteSheet();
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
        view.setQuoteSheet(getThing(thingIndex));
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

    @Override
    public void saveThing(int thingIndex, String name) {
        // There are three cases by name. If no sheet has the name, a clone of the source under
        // that name is added. If the name already belongs to the source, nothing happens.
        // Otherwise the source's ticker entries are copied into the sheet that has it.
        QuoteSheetModel quoteSheet = getThing(thingIndex);
        QuoteSheetModel targetQuoteSheet = view.getEnvironment().findQuotesheet(name);
        if (targetQuoteSheet == null) {
            targetQuoteSheet = (QuoteSheetModel) quoteSheet.clone();
            targetQuoteSheet.setName(name);
            view.getEnvironment().addQuotesheet(targetQuoteSheet);
        } else if (quoteSheet == targetQuoteSheet) {
            return; // nothing to do
        } else {
            quoteSheet.cloneTickerEntriesTo(targetQuoteSheet);
        }

        view.setQuoteSheet(targetQuoteSheet);
        // Saving from index 0 also empties the new sheet and resets its changed state, so it
        // starts blank next time.
        if (isThingNew(thingIndex)) {
            // everything has been moved to the new quote sheet
            quoteSheet.clearTickers();
            quoteSheet.resetChanged();
        }
    }

    @Override
    public void deleteThing(int thingIndex) {
        view.getEnvironment().removeQuotesheet(getThing(thingIndex));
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
        // The index is ignored, so the name of the sheet being saved also counts as taken;
        // saveThing treats that case as nothing to do.
        return view.getEnvironment().findQuotesheet(name) != null;
    }

    @Override
    public boolean isThingNameOverwritable(int thingIndex, String name) {
        return true;
    }

    @Override
    public String getThingSaveNameSuggestion(int thingIndex) {
        return getThing(thingIndex).getName();
    }

    @Override
    public String getThingSaveAsTitle() {
        return Messages.getString("QuoteSheetPickerModel.saveAsTitle");
    }

}
