/*
 * Table model that lists settings items by time and name and is updated in place from a fresh
 * list. setSettingsList drops items with a version above 14 and sorts the rest with
 * TIME_NAME_VERSION_COMPARATOR. It then removes entries no longer present and inserts new ones at
 * their sorted positions, firing one row event per run of touched rows instead of replacing the
 * whole table.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.xtpclient.net.LoginNetHandler;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SettingsRestoreModel extends XTPTableModel {
    public static final int IX_TIME = 0;
    public static final int IX_NAME = 1;
    public static final ColumnDef<?>[] COLUMN_DEFS = {
            new ColumnDef<String>("time",  // $NON-NLS-1$
                                  "SettingsRestoreModel.timeColumnName",  // $NON-NLS-1$
                                  "SettingsRestoreModel.timeColumnDescription",  // $NON-NLS-1$
                                  String.class, null, ColumnDef.FLAGS_COMPACTDATE),
            new ColumnDef<String>("name",  // $NON-NLS-1$
                                  "SettingsRestoreModel.nameColumnName",  // $NON-NLS-1$
                                  "SettingsRestoreModel.nameColumnDescription",  // $NON-NLS-1$
                                  String.class)
    };

    /**
     * Kept sorted by TIME_NAME_VERSION_COMPARATOR, which the binary search in setSettingsList
     * depends on.
     */
    private final List<LoginNetHandler.SettingsListItem> entries = new ArrayList<LoginNetHandler.SettingsListItem>();

    public SettingsRestoreModel() {
        super(COLUMN_DEFS);
    }

    @Override
    public int getRowCount() {
        return entries.size();
    }

    public LoginNetHandler.SettingsListItem getSettingsListItem(int rowIx) {
        return entries.get(rowIx);
    }

    public void setSettingsList(List<LoginNetHandler.SettingsListItem> settingsList) {
        // Filtering and sorting happen on a copy, so the caller's list is not altered.
        settingsList = new ArrayList<LoginNetHandler.SettingsListItem>(settingsList);
        for (Iterator<LoginNetHandler.SettingsListItem> it = settingsList.iterator(); it.hasNext(); ) {
            if (it.next().version > 14)
                it.remove();
        }
        Collections.sort(settingsList, LoginNetHandler.SettingsListItem.TIME_NAME_VERSION_COMPARATOR);
        int firstDeleted = -1;
        int lastDeleted = -1;
        // Deletion pass, with presence judged by equals through contains. Missing entries gather
        // into a run of adjacent indices; a missing entry that is not next to the run removes and
        // announces the run and restarts the scan at its start. Example: with old A,B,C,D and A
        // and C gone, A forms run 0 to 0, C flushes it, and rescanning finds C at index 1, removed
        // after the loop.
        for (int i = 0; i < entries.size(); ++i) {
            LoginNetHandler.SettingsListItem oldEntry = entries.get(i);
            if (!settingsList.contains(oldEntry)) {
                if (firstDeleted < 0) {
                    firstDeleted = lastDeleted = i;
                } else if (lastDeleted == i - 1) {
                    lastDeleted = i;
                } else {
                    for (int j = firstDeleted; j <= lastDeleted; ++j) {
                        entries.remove(firstDeleted);
                    }
                    fireTableRowsDeleted(firstDeleted, lastDeleted);
                    i = firstDeleted - 1; // rescan from the first removed position
                    firstDeleted = lastDeleted = -1;
                }
            }
        }
        // Removes and announces the last pending run.
        if (firstDeleted >= 0) {
            for (int j = firstDeleted; j <= lastDeleted; ++j) {
                entries.remove(firstDeleted);
            }
            fireTableRowsDeleted(firstDeleted, lastDeleted);
        }
        int firstInserted = -1;
        int lastInserted = -1;
        // Insertion pass: items the binary search finds are already present and are skipped; a
        // missing one goes to the insertion point -(result + 1).
        for (int i = 0; i < settingsList.size(); ++i) {
            LoginNetHandler.SettingsListItem newEntry = settingsList.get(i);
            int insertPos = Collections.binarySearch(entries, newEntry,
                                                     LoginNetHandler.SettingsListItem.TIME_NAME_VERSION_COMPARATOR);
            if (insertPos < 0) {
                insertPos = -(insertPos + 1);
                if (firstInserted < 0) {
                    entries.add(insertPos, newEntry);
                    firstInserted = lastInserted = insertPos;
                } else if (insertPos >= firstInserted && insertPos <= lastInserted) {
                    entries.add(insertPos, newEntry);
                    ++lastInserted;
                } else {
                    fireTableRowsInserted(firstInserted, lastInserted);
                    entries.add(insertPos, newEntry);
                    firstInserted = lastInserted = insertPos;
                }
            }
        }
        // Announces the final pending run of inserted rows.
        if (firstInserted >= 0)
            fireTableRowsInserted(firstInserted, lastInserted);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        LoginNetHandler.SettingsListItem item = entries.get(rowIndex);
        switch (columnIndex) {
        case IX_TIME:
            return item.time;
        case IX_NAME:
            return item.name;
        default:
            // Column indexes other than time and name yield null.
            return null;
        }
    }

}
