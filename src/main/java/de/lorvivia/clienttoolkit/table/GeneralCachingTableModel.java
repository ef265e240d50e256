/*
 * Wraps a GeneralTableModel and remembers each getValueAt result in a flat row-major array, with a
 * parallel boolean array per PropertyType marking which entries are valid. The cache is sized and
 * the wrapped model subscribed to only when this model gains its first listener. From then on,
 * each event from the wrapped model is turned into a cache operation (rebuild, row shift or
 * invalidation) before being re-fired to this model's listeners. Styles, classes, names and
 * editing pass straight through uncached.
 */
package de.lorvivia.clienttoolkit.table;

import java.util.Arrays;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/** Caching model of the wrapped {@link GeneralTableModel}.
 * The values are cached per row and column.
 * If values have changed but the change is not forwarded to this model the values will not be updated.
 */
public class GeneralCachingTableModel<T extends GeneralTableModel> extends AbstractTableModel implements GeneralTableModel {

    protected T underlying;
    private int rowCount;
    private int columnCount;
    /**
     * One inner array per PropertyType, indexed like values; true means the entry at the same
     * index in values holds the wrapped model's current value.
     */
    private boolean cached[][];
    /**
     * Row-major cell values indexed by getCacheIndex; an entry only counts when its flag in cached
     * is set.
     */
    private Object values[];
    /**
     * Tracks whether listener is registered on the wrapped model, so it is attached only while
     * this model has listeners of its own.
     */
    private boolean subscribed;

    /** Type of the values in the {@link #cached} arrays.
     *
     */
    private enum PropertyType {
        VALUE
    }

    private TableModelListener listener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
            // First row HEADER_ROW or last row Integer.MAX_VALUE marks a structural or whole-table change;
            // the cache is rebuilt from scratch.
            if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW || e.getLastRow() == Integer.MAX_VALUE) {
                // big change
                initialise();
            } else {
                switch (e.getType()) {
                    case TableModelEvent.DELETE:
                        // The event's row range is inclusive, so rows 2 to 4 give a count of 4 - 2
                        // + 1 = 3.
                        rowsDeleted(e.getFirstRow(), e.getLastRow() - e.getFirstRow() + 1);
                        break;
                    case TableModelEvent.UPDATE:
                        if (e.getLastRow() == Integer.MAX_VALUE) {
                            // big change
                            initialise();
                        } else if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
                            // Whole rows changed: every column of rows firstRow to lastRow is
                            // marked uncached.
                            rowsUpdated(e.getFirstRow(), e.getLastRow());
                        } else {
                            // A single column changed, so only that column's cells in the range
                            // are marked uncached.
                            rowsUpdated(e.getFirstRow(), e.getLastRow(), e.getColumn());
                        }
                        break;
                    case TableModelEvent.INSERT:
                        rowsInserted(e.getFirstRow(), e.getLastRow() - e.getFirstRow() + 1);
                        break;
                    default:
                        break;
                }
            }
            // Fired after the cache is adjusted, so listeners that read values while handling the
            // event get fresh data.
            fireTableChanged(e);
        }
    };

    /**
     * @param underlying the model to wrap
     */
    public GeneralCachingTableModel(T underlying) {
        this.underlying = underlying;
    }


    private int getAllocationSize(int rowCount, int colCount) {
        return rowCount * colCount;
    }

    // cache row and column count, and allocate cache
    private void initialise() {
        // New arrays start all false, so every previously cached value is dropped and refetched on
        // demand.
        columnCount = underlying.getColumnCount();
        rowCount = underlying.getRowCount();
        int allocationSize = getAllocationSize(rowCount, columnCount);
        if (cached == null) {
            // lazy allocate the cached array
            boolean cachedTmp[][] = new boolean[PropertyType.values().length][];
            cached = cachedTmp;
        }
        for (int i = 0; i < cached.length; i++) {
            cached[i] = new boolean[allocationSize];
        }
        values = new Object[allocationSize];
    }

    private int getCacheIndex(int rowIndex, int columnIndex) {
        // Example with columnCount 3: row 2, column 1 maps to 2 * 3 + 1 = 7.
        return rowIndex * columnCount + columnIndex;
    }

    private boolean isCached(int rowIndex, int cacheIndex, PropertyType propertyType) {
        return cached[propertyType.ordinal()][cacheIndex];
    }

    private void setRowsCached(int rowIndex0, int rowIndex1, PropertyType propertyType, boolean isCached) {
        // The range covers whole rows with rowIndex1 included: rows 1 to 2 with 3 columns clear
        // indices 3 up to 9 exclusive.
        Arrays.fill(cached[propertyType.ordinal()], rowIndex0 * columnCount, (rowIndex1 + 1) * columnCount, isCached);
    }

    private void setCellCached(int rowIndex, int cacheIndex, PropertyType propertyType, boolean isCached) {
        cached[propertyType.ordinal()][cacheIndex] = isCached;
    }

    private void rowsDeleted(int startRow, int numRows) {
        // Example with 5 rows, 3 columns, deleting 1 row at row 1: removal starts at 3, the
        // following row starts at 6, and 15 - 6 = 9 remaining entries move from 6..14 down to
        // 3..11.
        int cacheIxRemovalStart = startRow * columnCount; // inclusive
        int cacheIxAfterRemoval = getCacheIndex(startRow + numRows, 0); // exclusive
        int cacheIxRemainder = rowCount * columnCount - cacheIxAfterRemoval; // number of elements after the removed rows; might be 0
        for (boolean[] propertyCache : cached) {
            // don't allocate caches
            if (propertyCache != null) {
                // Flags move together with values so each flag stays beside the value it
                // describes.
                System.arraycopy(propertyCache, cacheIxAfterRemoval, propertyCache, cacheIxRemovalStart, cacheIxRemainder);
            }
        }
        System.arraycopy(values, cacheIxAfterRemoval, values, cacheIxRemovalStart, cacheIxRemainder);
        rowCount -= numRows;
    }

    private void rowsInserted(int startRow, int numRows) {
        // Example with 2 rows, 3 columns, inserting 1 row at row 1: the gap spans 3 to 6 exclusive
        // and the new length is 9.
        int cacheIxInsertionStart = startRow * columnCount; // inclusive
        int cacheIxInsertionEnd = (startRow + numRows) * columnCount; // exclusive
        int newCacheLength = (rowCount + numRows) * columnCount; // number of elements after insertion
        for (int propertyCacheIx = 0; propertyCacheIx < cached.length; propertyCacheIx++) {
            boolean[] propertyCache = cached[propertyCacheIx];
            // don't allocate caches
            if (propertyCache != null) {
                if (newCacheLength > propertyCache.length) {
                    // copy root, insert new cache elements, then copy tail
                    boolean[] newPropertyCache = new boolean[getAllocationSize(rowCount + numRows, columnCount)];
                    // Copies the rows before the gap, then the tail moved up by numRows *
                    // columnCount; the gap keeps the new array's false default. In the example, 3
                    // entries move from 3 to 6.
                    System.arraycopy(propertyCache, 0, newPropertyCache, 0, cacheIxInsertionStart);
                    System.arraycopy(propertyCache, cacheIxInsertionStart, newPropertyCache, cacheIxInsertionEnd, newCacheLength - cacheIxInsertionEnd);
                    cached[propertyCacheIx] = newPropertyCache;
                } else {
                    // The array is already long enough here, so the tail is shifted in place;
                    // System.arraycopy handles the overlap, and the gap is then cleared so the
                    // inserted rows read as uncached.
                    System.arraycopy(propertyCache, cacheIxInsertionStart, propertyCache, cacheIxInsertionEnd, newCacheLength - cacheIxInsertionEnd);
                    Arrays.fill(propertyCache, cacheIxInsertionStart, cacheIxInsertionEnd, false);
                }
            }
        }
        // Same growth or in-place shift for values, with the gap set to null.
        if (newCacheLength > values.length) {
            // copy root, insert new cache elements, then copy tail
            Object[] newValues = new Object[newCacheLength];
            System.arraycopy(values, 0, newValues, 0, cacheIxInsertionStart);
            System.arraycopy(values, cacheIxInsertionStart, newValues, cacheIxInsertionEnd, newCacheLength - cacheIxInsertionEnd);
            values = newValues;
        } else {
            System.arraycopy(values, cacheIxInsertionStart, values, cacheIxInsertionEnd, newCacheLength - cacheIxInsertionEnd);
            Arrays.fill(values, cacheIxInsertionStart, cacheIxInsertionEnd, null);
        }
        // Raised only after both arrays are shifted, since the shift lengths above use the old row
        // count.
        rowCount += numRows;
    }

    private void rowsUpdated(int rowIndex0, int rowIndex1) {
        setRowsCached(rowIndex0, rowIndex1, PropertyType.VALUE, false);
    }

    private void rowsUpdated(int rowIndex0, int rowIndex1, int columnIndex) {
        // Each cell is cleared on its own because a single column is not contiguous in the
        // row-major layout.
        for (int rowIndex = rowIndex0; rowIndex <= rowIndex1; rowIndex++) {
            setCellCached(rowIndex, getCacheIndex(rowIndex, columnIndex), PropertyType.VALUE, false);
        }
    }


    public int getCellAlternatingStyle(int rowIndex, int columnIndex) {
        return underlying.getCellAlternatingStyle(rowIndex, columnIndex);
    }

    public int getCellBackgroundStyle(int rowIndex, int columnIndex) {
        return underlying.getCellBackgroundStyle(rowIndex, columnIndex);
    }

    public Class<?> getCellClass(int rowIndex, int columnIndex) {
        return underlying.getCellClass(rowIndex, columnIndex);
    }

    public int getCellFontStyle(int rowIndex, int columnIndex) {
        return underlying.getCellFontStyle(rowIndex, columnIndex);
    }

    public int getCellForegroundStyle(int rowIndex, int columnIndex) {
        return underlying.getCellForegroundStyle(rowIndex, columnIndex);
    }

    public int getCellFormattingStyle(int rowIndex, int columnIndex) {
        return underlying.getCellFormattingStyle(rowIndex, columnIndex);
    }

    public String getColumnID(int columnIndex) {
        return underlying.getColumnID(columnIndex);
    }

    public String getColumnDescription(int columnIndex) {
        return underlying.getColumnDescription(columnIndex);
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        super.addTableModelListener(l);
        // Only the first listener starts caching: the arrays are sized before subscribing, so
        // events from the wrapped model always find a cache that matches its counts.
        if (!subscribed && super.getTableModelListeners().length > 0) {
            initialise();
            underlying.addTableModelListener(listener);
            subscribed = true;
        }
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        super.removeTableModelListener(l);
        // When the last listener leaves, the wrapped model stops calling back here; the cache
        // arrays are kept and rebuilt on the next subscription.
        if (subscribed && super.getTableModelListeners().length == 0) {
            underlying.removeTableModelListener(listener);
            subscribed = false;
        }
    }

    public Class<?> getColumnClass(int columnIndex) {
        return underlying.getColumnClass(columnIndex);
    }

    public int getColumnCount() {
        // The refreshed columnCount is the stride that getCacheIndex uses.
        int columnCount = underlying.getColumnCount();
        if (this.columnCount != columnCount) {
            this.columnCount = columnCount;
        }
        return columnCount;
    }

    public String getColumnName(int columnIndex) {
        return underlying.getColumnName(columnIndex);
    }

    public int getRowCount() {
        // Not a live query: this is the count taken at the last initialise, adjusted by insert and
        // delete events.
        return rowCount;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        int cacheIndex = getCacheIndex(rowIndex, columnIndex);
        // The flag, not a null check on values, decides a hit, so a null cell value is cached like
        // any other.
        if (isCached(rowIndex, cacheIndex, PropertyType.VALUE)) {
            return values[cacheIndex];
        }
        // On a miss the wrapped model is asked once; the value and its flag are stored so later
        // reads of this cell skip the wrapped model.
        Object value = underlying.getValueAt(rowIndex, columnIndex);
        values[cacheIndex] = value;
        setCellCached(rowIndex, cacheIndex, PropertyType.VALUE, true);
        return value;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return underlying.isCellEditable(rowIndex, columnIndex);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Nothing is cached here; the stored value is refreshed only when the wrapped model fires
        // an update event that listener handles.
        underlying.setValueAt(aValue, rowIndex, columnIndex);
    }

}
