package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.SortedList;

import javax.swing.AbstractListModel;

/**
 * List model view over a shared sorted list of quote sheets; it holds no copy, so callers must
 * fire events after changing that list.
 */
public class QuoteSheetListModel extends AbstractListModel {

    private final SortedList<QuoteSheetModel> quoteSheets;

    public QuoteSheetListModel(SortedList<QuoteSheetModel> quoteSheets) {
        this.quoteSheets = quoteSheets;
    }

    public Object getElementAt(int index) {
        return quoteSheets.get(index);
    }

    public int getSize() {
        return quoteSheets.size();
    }

    public void fireAdded() {
        // Reports the last index as added, then the whole range as changed, since the new sheet
        // may have been sorted to any position in the list.
        fireIntervalAdded(this, getSize() - 1, getSize() - 1);
        fireContentsChanged(this, 0, getSize() - 1);
    }

    public void fireRemoved() {
        // Reports the whole range as changed rather than the removed index; for an emptied list
        // this fires with index 0 to -1.
        fireContentsChanged(this, 0, getSize() -1);
    }

}
