/*
 * Maps the visible columns of a GeneralTable's column model to display positions and pixel widths,
 * so that hidden columns take no space. calcColumns walks the column model in order and stores
 * each visible column with its model index, its position in the column model and a computed width.
 * The index conversions, cell rectangles and hit testing read only this cache, so it must be
 * rebuilt through doLayout or resizeColumn after columns, widths or the table width change.
 * Resizing writes new preferred widths back to the columns and then rebuilds the cache.
 */
package de.lorvivia.clienttoolkit.table;

import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

class GeneralTableColumnCache {
    /**
     * One visible column: modelIndex is its TableModel index, columnModelIndex its position in the
     * column model counting hidden columns, and width its displayed pixel width.
     */
    private static class CachedColumn {
        GeneralTableColumn tableColumn;
        public int modelIndex;
        public int width;
        public int columnModelIndex;
    }

    /**
     * Only the first ccachelen entries are valid; the array is reused and grown only when too
     * small, so later slots may hold stale columns.
     */
    private CachedColumn[] ccache;
    private int ccachelen;

    private GeneralTable table;

    public GeneralTableColumnCache(GeneralTable table) {
        this.table = table;
        calcColumns();
    }

    public int getColumnCount() {
        return ccachelen;
    }

    private GeneralTableColumnModel getColumnModel() {
        return table.getGeneralColumnModel();
    }

    protected int getTotalColumnPreferredWidth() {
        Enumeration<TableColumn> enumeration = getColumnModel().getColumns();
        int totalColumnWidth = 0;

        while (enumeration.hasMoreElements()) {
            GeneralTableColumn gColumn = (GeneralTableColumn) enumeration.nextElement();
            if (!gColumn.isVisible()) {
                continue;
            }
            totalColumnWidth += gColumn.getPreferredWidth();
        }

        return totalColumnWidth;
    }

    protected int getVisibleColumnCount() {
        Enumeration<TableColumn> enumeration = getColumnModel().getColumns();
        int count = 0;

        while (enumeration.hasMoreElements()) {
            GeneralTableColumn gColumn = (GeneralTableColumn) enumeration.nextElement();
            if (!gColumn.isVisible()) {
                continue;
            }
            count++;
        }
        return count;
    }


    /**
     * With auto-resize on, the preferred widths are scaled to fill the table exactly: table width
     * 600 and preferred widths 100 and 200 give scale 2.0 and widths 200 and 400. With auto-resize
     * off, each width is preferred width plus column margin, times the UI scale factor.
     */
    private CachedColumn[] calcColumns() {
        boolean fit = (table.getAutoResizeMode() != JTable.AUTO_RESIZE_OFF);
        int totalPreferredWidth = getTotalColumnPreferredWidth();
        int visibleCount = getVisibleColumnCount();
        int margin = table.getColumnMargin();
        double scale = ((double) table.getWidth()) / totalPreferredWidth;
        double scaleFactor = ScalableUISupport.getScaleFactorValue(table.getClientProperty("JComponent.scaleFactor"));

        int cachedIndex = 0;
        if (ccache == null || ccache.length < visibleCount) {
            ccache = new CachedColumn[visibleCount];
        }
        for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
            GeneralTableColumn gtc = getColumnModel().getGeneralColumn(i);
            if (gtc.isVisible()) {
                ccache[cachedIndex] = new CachedColumn();
                ccache[cachedIndex].modelIndex = gtc.getModelIndex();
                ccache[cachedIndex].columnModelIndex = i;
                if (fit) {
                    ccache[cachedIndex].width = (int) Math.round(scale * gtc.getPreferredWidth());
                } else {
                    ccache[cachedIndex].width = (int) Math.round(scaleFactor * (gtc.getPreferredWidth() + margin));
                }
                ccache[cachedIndex].tableColumn = gtc;
                cachedIndex++;
            }
        }

        // Set before the rounding correction because getTotalColumnWidth sums only ccachelen
        // entries.
        ccachelen = cachedIndex;

        // correct rounding errors
        int delta = table.getWidth() - getTotalColumnWidth();
        // The last column absorbs the difference to the table width, in both modes: width 500 with
        // three preferred widths of 100 rounds to 167 each, 501 in all, so the last becomes 166.
        if (delta != 0 && ccachelen > 0) {
            ccache[ccachelen - 1].width += delta;
        }

        return ccache;
    }

    /**
     * Negative indices pass through unchanged and indices past the last visible column give -1.
     */
    public int convertColumnIndexToModel(int displayColumnIndex) {
        if (displayColumnIndex < 0) {
            return displayColumnIndex;
        }

        if (displayColumnIndex > ccachelen - 1) {
            return -1;
        }

        return ccache[displayColumnIndex].modelIndex;
    }

    public int convertColumnIndexToDisplay(int modelColumnIndex) {
        for (int i = 0; i < ccachelen; i++) {
            if (ccache[i].modelIndex == modelColumnIndex) {
                return i;
            }
        }
        return -1;
    }

    public GeneralTableColumn getColumn(int column) {
        if (column >= 0 && column < ccachelen) {
            return ccache[column].tableColumn;
        }
        return null;
    }

    public int displayIndexForColumn(TableColumn aColumn) {
        for (int column = 0; column < ccachelen; column++) {
            if (ccache[column].tableColumn == aColumn) {
                return column;
            }
        }
        return -1;
    }

    /**
     * No bounds check; displayIndex must be below getColumnCount.
     */
    public int getColumnModelIndex(int displayIndex) {
        return ccache[displayIndex].columnModelIndex;
    }

    /**
     * Converts both display positions to column-model positions, so hidden columns lying between
     * them are moved over as well.
     */
    public void moveColumn(int column, int targetColumn) {
        getColumnModel().moveColumn(ccache[column].columnModelIndex, ccache[targetColumn].columnModelIndex);
    }

    /**
     * Out-of-range rows or columns give an empty rectangle on the matching edge, placed at the
     * table height below the last row or at the table width beyond the trailing column. In
     * right-to-left tables x is the sum of the widths of the columns to the right.
     */
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        Rectangle r = new Rectangle();

        if (ccache == null) {
            return r;
        }

        boolean valid = true;

        if (row < 0) {
            valid = false;
        } else if (row >= table.getRowCount()) {
            r.y = table.getHeight();
            valid = false;
        } else {
            r.height = table.getRowHeight(row);
            r.y = row * r.height;
        }

        if (column < 0) {
            if (!table.getComponentOrientation().isLeftToRight()) {
                r.x = table.getWidth();
            }
            valid = false;
        } else if (column >= getColumnCount()) {
            if (table.getComponentOrientation().isLeftToRight()) {
                r.x = table.getWidth();
            }
            valid = false;
        } else {

            if (table.getComponentOrientation().isLeftToRight()) {
                for (int i = 0; i < column; i++) {
                    r.x += ccache[i].width;
                }
            } else {
                for (int i = table.getColumnCount() - 1; i > column; i--) {
                    r.x += ccache[i].width;
                }
            }
            r.width = ccache[column].width;
        }
        // Spacing is split evenly on both sides: a column margin of 2 moves x right by 1 and
        // shrinks the width by 2.
        if (valid && !includeSpacing) {
            int rm = table.getRowMargin();
            int cm = table.getColumnMargin();
            r.setBounds(r.x + cm / 2, r.y + rm / 2, r.width - cm, r.height - rm);
        }
        return r;
    }

    public int columnAtPoint(Point point) {
        return columnAtX(point.x);
    }

    /**
     * Subtracts widths from x until it goes negative: widths 100 and 150 with x = 120 leave 20,
     * then -130, so column 1. Right-to-left tables mirror x against the table width first. Points
     * past the last column give -1.
     */
    public int columnAtX(int x) {
        if (ccache == null) {
            return -1;
        }

        if (!table.getComponentOrientation().isLeftToRight()) {

            x = table.getWidth() - x;
        }

        for (int i = 0; i < ccachelen; i++) {
            x -= ccache[i].width;
            if (x < 0) {
                return i;
            }
        }

        return -1;
    }

    public int getTotalColumnWidth() {
        int width = 0;
        for (int i = 0; i < ccachelen; i++) {
            width += ccache[i].width;
        }
        return width;
    }

    public void resizeColumn(TableColumn column, int newWidth) {
        resizeColumn(column, displayIndexForColumn(column), newWidth);
    }

    //
// Resizing
//

    /**
     * Distributes {@code delta} over the preferred widths of the displayed columns
     * {@code start} to {@code end}, skipping {@code exclude} and respecting the
     * columns' minimum and maximum widths.
     *
     * @param start   the first display column to change
     * @param end     the last display column to change
     * @param exclude the display column to leave untouched
     * @param delta   the width in pixels to take away from the columns
     * @return the part of {@code delta} that could not be distributed
     */
    public int resizeColumns(final int start, final int end, final int exclude, int delta) {
        // The excluded column is not counted when it lies inside the range.
        int num = end - start + 1;            // Number of columns to consider.
        if (exclude >= start && exclude <= end) {
            num--;
        }

        if (num <= 0) {
            return delta;
        }

        // Spreads delta in equal steps; when delta is smaller than the column count the step is 1
        // or -1. Delta 10 over three columns gives steps of 3, each capped by the remaining delta
        // and by the column's minimum width, so what is left after the last column is returned.
        int diff = delta / num;
        if (diff == 0) {
            diff = delta < 0 ? -1 : 1;
        }

        for (int i = start; i <= end; i++) {
            if (i != exclude) {
                if (delta == 0) {
                    return delta;
                }
                if (Math.abs(diff) > Math.abs(delta)) {
                    diff = delta;
                }

                GeneralTableColumn col = getColumn(i);
                int colPref = col.getPreferredWidth();
                int thisdiff;

                // A positive step shrinks the column, no lower than its minimum; a negative step
                // grows it, no higher than its maximum.
                if (diff > 0) {
                    thisdiff = colPref - Math.max(colPref - diff, col.getMinWidth());
                } else {
                    thisdiff = colPref - Math.min(colPref - diff, col.getMaxWidth());
                }
                col.setPreferredWidth(colPref - thisdiff);
                delta -= thisdiff;
            }
        }

        return delta;
    }

    /**
     * Stops re-entrant calls to resizeColumn while one is running, and lets the cache be rebuilt
     * once at the end.
     */
    private boolean resizing = false;


    public void resizeColumn(TableColumn resizingColumn, int columnIndex, int newWidth) {
        if (resizing) {
            return;
        }
        resizing = true;

        // Converts the requested display width to preferred-width units: preferred 100 shown at
        // 200 gives scale 0.5, so a new width of 240 means delta 120 - 100 = 20, truncated toward
        // zero.
        int prevColumnWidth = getColumnWidth(columnIndex);
        double scale = ((double) resizingColumn.getPreferredWidth()) / prevColumnWidth;
        int delta = (int) (newWidth * scale - resizingColumn.getPreferredWidth());
        if (delta == 0) {
            resizing = false;
            return;
        }

        switch (table.getAutoResizeMode()) {
            case JTable.AUTO_RESIZE_OFF:
                // Inverts the non-fitting formula of calcColumns: divides by the UI scale factor
                // and subtracts the column margin.
                resizingColumn.setPreferredWidth((int) Math.round(newWidth / ScalableUISupport.getScaleFactorValue(
                        table.getClientProperty("JComponent.scaleFactor"))) - table.getColumnMargin());
                break;
            case JTable.AUTO_RESIZE_NEXT_COLUMN:
                // The next column gets the opposite change without any minimum or maximum check;
                // the last column has no neighbour and just changes its own width.
                resizingColumn.setPreferredWidth(resizingColumn.getPreferredWidth() + delta);
                if (columnIndex + 1 < getColumnCount()) {
                    GeneralTableColumn nextColumn = getColumn(columnIndex + 1);
                    nextColumn.setPreferredWidth(nextColumn.getPreferredWidth() - delta);
                }
                break;
            case JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS:
            case JTable.AUTO_RESIZE_LAST_COLUMN:
                // resizeColumns returns the part it could not place, so delta becomes the amount
                // actually taken from the later columns, and the resized column grows by exactly
                // that amount.
                delta -= resizeColumns(columnIndex + 1, getColumnCount() - 1, columnIndex, delta);
                if (delta != 0) {
                    resizingColumn.setPreferredWidth(resizingColumn.getPreferredWidth() + delta);
                }
                break;
            case JTable.AUTO_RESIZE_ALL_COLUMNS:
                // Same as above but takes the width from all other visible columns, on both sides.
                delta -= resizeColumns(0, getColumnCount() - 1, columnIndex, delta);
                if (delta != 0) {
                    resizingColumn.setPreferredWidth(resizingColumn.getPreferredWidth() + delta);
                }
                break;
            default:
                break;
        }
        // The preferred widths changed, so the cached display widths are recomputed before the
        // flag is cleared.
        calcColumns();


        resizing = false;

    }

    /**
     * Recalculates the cached column widths.
     */
    public void doLayout() {
        calcColumns();
    }


    /**
     * Matches by model index, whereas displayIndexForColumn matches the column object itself; -1
     * when the column is hidden or unknown.
     */
    public int getColumn(TableColumn column) {
        int modelIndex = column.getModelIndex();
        for (int i = 0; i < ccachelen; i++) {
            if (ccache[i].modelIndex == modelIndex) {
                return i;
            }
        }
        return -1;
    }

    public int getColumnWidth(int column) {
        if (column >= 0 && column < ccachelen) {
            return ccache[column].width;
        }
        return -1;
    }

}
