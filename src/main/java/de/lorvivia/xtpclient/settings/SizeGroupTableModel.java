/*
 * Presents size groups as rows of an editable Swing table, with one extra blank row at the end
 * where typing a symbol creates a new group. Each row's symbol comes from an instrument lookup
 * that may still be running. The model registers itself as a change listener only on lookups in
 * the LOOKING state and drops itself once a lookup leaves that state. Every path that adds,
 * replaces or removes a lookup keeps that rule, so the symbol cell repaints when its lookup
 * finishes. The same list is written to and read from a "sizeGroups" settings element.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.table.GeneralAbstractTableModel;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;

import java.util.ArrayList;
import java.util.List;

public class SizeGroupTableModel extends GeneralAbstractTableModel implements Lookup.ChangeListener, XTPSettings.SettingsStorable
{

    private static final String       SIZEGROUPS_EL      = "sizeGroups";

    private static final String       SIZEGROUP_EL       = "sizeGroup";

    private static final int          IX_SYMBOL          = 0;

    private static final int          IX_SIZEA           = 1;

    private static final int          IX_SIZEB           = 2;

    private static final int          IX_SIZEC           = 3;

    private static final int          IX_SIZED           = 4;

    private static final int          IX_SWEEPMAXSIZE    = 5;

    private static final int          IX_SIZESTEP        = 6;

    private static final int          IX_PRICESTEP       = 7;
    
    /**
     * Backing rows in display order; the table shows one more row than this list holds.
     */
    private List<SizeGroup>         entries            = new ArrayList<SizeGroup>();

    public List<SizeGroup> getSizeGroups() {
        return entries;
    }
    
    /**
     * Detaches from lookups that are still LOOKING before dropping them. Lookups in other states
     * already had the listener removed in lookupChanged, or never had it added.
     */
    public void clear()
    {
        for (SizeGroup sg : entries)
        {
            if (sg.getLookup().getState() == Lookup.State.LOOKING)
            {
                sg.getLookup().removeLookupChangeListener(this);
            }
        }
        entries.clear();
        fireTableDataChanged();
    }

    public String getColumnName(int column)
    {
        switch (column)
        {
        case IX_SYMBOL:
            return Messages.getString("SizeGroupTableModel.symbolColumnName"); //$NON-NLS-1$
        case IX_SIZEA:
            return Messages.getString("SizeGroupTableModel.sizeAColumnName"); //$NON-NLS-1$
        case IX_SIZEB:
            return Messages.getString("SizeGroupTableModel.sizeBColumnName"); //$NON-NLS-1$
        case IX_SIZEC:
            return Messages.getString("SizeGroupTableModel.sizeCColumnName"); //$NON-NLS-1$
        case IX_SIZED:
            return Messages.getString("SizeGroupTableModel.sizeDColumnName"); //$NON-NLS-1$
        case IX_SWEEPMAXSIZE:
            return Messages.getString("SizeGroupTableModel.sweepMaxSizeColumnName"); //$NON-NLS-1$
        case IX_SIZESTEP:
            return Messages.getString("SizeGroupTableModel.sizeStepColumnName"); //$NON-NLS-1$
        case IX_PRICESTEP:
            return Messages.getString("SizeGroupTableModel.priceStepColumnName"); //$NON-NLS-1$
        default:
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * The trailing blank row accepts only a symbol, since there is no group yet to hold sizes or
     * steps; every cell of a real row is editable.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        if (rowIndex >= getRealRowCount() && columnIndex != IX_SYMBOL)
        {
            return false;
        }
        return true;
    }

    public int getColumnCount()
    {
        return 8;
    }

    /**
     * Number of actual size groups, as opposed to getRowCount, which adds the blank entry row.
     */
    public int getRealRowCount()
    {
        return entries.size();
    }

    public int getRowCount()
    {
        return entries.size() + 1;
    }

    /**
     * The blank row and out-of-range rows yield null. The four size columns map to size slots 0 to
     * 3 by subtracting one, so IX_SIZEC (3) reads slot 2. The NoInherit getters are used, so a
     * cell can show a value the group holds itself rather than one it would inherit.
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        SizeGroup sizeGroup = getSizeGroup(rowIndex);
        if (sizeGroup == null)
        {
            return null;
        }
        switch (columnIndex)
        {
        case IX_SYMBOL:
            return sizeGroup.getLookup().getSymbol();
        case IX_SIZEA:
        case IX_SIZEB:
        case IX_SIZEC:
        case IX_SIZED:
            return sizeGroup.getSizeNoInherit(columnIndex - 1);
        case IX_SWEEPMAXSIZE:
            return sizeGroup.getSweepMaxSizeNoInherit();
        case IX_SIZESTEP:
            return sizeGroup.getSizeStepNoInherit();
        case IX_PRICESTEP:
            return sizeGroup.getPriceStepOverrideNoInherit();
        }
        return null;
    }

    /**
     * Null values are ignored. Non-symbol edits on the blank row are dropped because there is no
     * group to change. Column values are cast to Integer or to Double, matching getColumnClass.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        SizeGroup sizeGroup = getSizeGroup(rowIndex);
        if (aValue == null)
            return;
        if (sizeGroup == null && columnIndex != IX_SYMBOL)
        {
            return;
        }
        
        switch (columnIndex)
        {
        case IX_SYMBOL:
            String lookupRequest = (String) aValue;
            // Editing the blank row appends a new group. After the add, index entries.size() is
            // the new trailing blank row, and that row gets refreshed.
            if (sizeGroup == null)
            {
                add(new SizeGroup(new SwingInstrumentExchangeLookup(lookupRequest, 3)));
                fireTableRowsUpdated(entries.size(), entries.size());
            }
            else
            {
                // The listener moves from the old lookup to the new one so the model only follows
                // lookups it still shows; the old lookup is only unregistered if it was still
                // LOOKING, matching where it was registered.
                if (sizeGroup.getLookup().getState() == Lookup.State.LOOKING)
                {
                    sizeGroup.getLookup().removeLookupChangeListener(this);
                }
                sizeGroup.setLookup(new SwingInstrumentExchangeLookup(lookupRequest, 3));
                if (sizeGroup.getLookup().getState() == Lookup.State.LOOKING)
                {
                    sizeGroup.getLookup().addLookupChangeListener(this);
                }
                fireTableCellUpdated(rowIndex, columnIndex);
            }
            break;
        case IX_SIZEA:
        case IX_SIZEB:
        case IX_SIZEC:
        case IX_SIZED:
            sizeGroup.setSize(columnIndex - 1, (Integer) aValue);
            fireTableCellUpdated(rowIndex, columnIndex);
            break;
        case IX_SWEEPMAXSIZE:
            sizeGroup.setSweepMaxSize((Integer) aValue);
            fireTableCellUpdated(rowIndex, columnIndex);
            break;
        case IX_SIZESTEP:
            sizeGroup.setSizeStep((Integer) aValue);
            fireTableCellUpdated(rowIndex, columnIndex);
            break;
        case IX_PRICESTEP:
            sizeGroup.setPriceStepOverride((Double) aValue);
            fireTableCellUpdated(rowIndex, columnIndex);
            break;
        }
    }

    public Class<?> getColumnClass(int columnIndex)
    {
        if (columnIndex == IX_SYMBOL)
        {
            return SwingInstrumentExchangeLookup.class;
        }
        else if (columnIndex == IX_PRICESTEP)
        {
            return Double.class;
        }
        else
        {
            return Integer.class;
        }
    }

    /**
     * The listener is registered only while the lookup is still running. A lookup that has already
     * finished needs no notification.
     */
    public void add(SizeGroup sizeGroup)
    {
        if (sizeGroup.getLookup().getState() == Lookup.State.LOOKING)
        {
            sizeGroup.getLookup().addLookupChangeListener(this);
        }
        entries.add(sizeGroup);
        fireTableRowsInserted(entries.size() - 1, entries.size() - 1);
    }

    /**
     * Out-of-range rows and the trailing blank row are ignored.
     */
    public void removeRow(int row)
    {
        if (row < 0 || row >= getRealRowCount())
            return;
        SizeGroup removed = entries.remove(row);
        if (removed.getLookup().getState() == Lookup.State.LOOKING)
        {
            removed.getLookup().removeLookupChangeListener(this);
        }
        fireTableRowsDeleted(row, row);
    }

    public Lookup getLookup(int rowIndex)
    {
        SizeGroup sg = getSizeGroup(rowIndex);
        if (sg != null)
            return sg.getLookup();
        else
            return null;
    }

    /**
     * Returns null for negative indexes and for the blank row (index equal to entries.size()),
     * which callers use to tell the entry row from real rows.
     */
    public SizeGroup getSizeGroup(int rowIndex)
    {
        if (rowIndex < 0 || rowIndex >= entries.size())
            return null;
        return entries.get(rowIndex);
    }

    /**
     * Repaints the symbol column of every row whose lookup is this exact object, compared by
     * reference, so a lookup shared by several rows refreshes all of them.
     */
    public void lookupChanged(Lookup lookup)
    {
        int entriesSize = getRealRowCount();
        for (int i = 0; i < entriesSize; i++)
        {
            SizeGroup sg = entries.get(i);
            if (lookup == sg.getLookup())
            {
                fireTableCellUpdated(i, 0);
            }
        }
        if (lookup.getState() != Lookup.State.LOOKING)
        {
            // stop listening once the lookup is no longer in progress
            lookup.removeLookupChangeListener(this);
        }
    }
    
    /**
     * Nothing is written when there are no groups, so an empty table leaves no "sizeGroups"
     * element.
     */
    @Override
    public void save(UElement parentEl)
    {
        List<SizeGroup> sizegroups = getSizeGroups();
        if (sizegroups.size() > 0)
        {
            UElement sizeGroupsEl = parentEl.createChildElement(SizeGroupTableModel.SIZEGROUPS_EL);
            for (SizeGroup sizeGroup : sizegroups)
            {
                sizeGroup.saveSettings(sizeGroupsEl.createChildElement(SizeGroupTableModel.SIZEGROUP_EL));
            }
        }
    }
    
    /**
     * Rejects elements not named "sizeGroups". Loaded groups are appended through add, so existing
     * rows are kept and running lookups get the listener.
     */
    @Override
    public boolean load(UElement sizeGroupsEl)
    {
        if (!SizeGroupTableModel.SIZEGROUPS_EL.equals(sizeGroupsEl.getNodeName()))
        {
            return false;
        }        
        for (UElement sizeGroupEl : sizeGroupsEl.getUElementsByTagName(SizeGroupTableModel.SIZEGROUP_EL))
        {  
            add(new SizeGroup(sizeGroupEl));
        }
        return true;
    }
}
