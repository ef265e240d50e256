package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table UI that paints and sizes the table through overridable hooks, so a table can decide which
 * column belongs to a view index, how wide it is, where horizontal grid lines are drawn and how
 * selected rows are outlined. The defaults serve a plain JTable.
 */
public class ExtendedBasicTableUI extends BasicTableUI {

    /**
     * Column margin used when painting.
     */
    protected int getColumnMargin() {
        // Subclasses that override getColumn or getColumnWidth should keep this in step, since
        // paintCells takes each cell's width as the column width minus this margin.
        return table.getColumnModel().getColumnMargin();
    }

    /**
     * Column shown at the view index.
     */
    protected TableColumn getColumn(int column) {
        return table.getColumnModel().getColumn(column);
    }

    /**
     * Painted width of the column at the view index, margin included.
     */
    protected int getColumnWidth(int column) {
        return getColumn(column).getWidth();
    }

    /**
     * Whether a column of the column model counts towards the table size.
     */
    protected boolean isColumnVisible(TableColumn column) {
        return true;
    }

    /**
     * View index of a column, or -1 if it is not shown.
     */
    protected int displayIndexForColumn(TableColumn aColumn) {
        // Columns are matched by identity. The default view index is the column's position in the
        // column model, consistent with getColumn.
        TableColumnModel cm = table.getColumnModel();
        for (int column = 0; column < cm.getColumnCount(); column++) {
            if (cm.getColumn(column) == aColumn) {
                return column;
            }
        }
        return -1;
    }

    /**
     * Size of the table for a total column width; the height covers all rows.
     */
    protected Dimension createTableSize(long width) {
        // Height stays 0 when there are no rows or no columns, because getCellRect needs a valid
        // column 0. Otherwise it is the bottom edge of the last row, e.g. 10 rows of 16 pixels
        // give 160.
        int height = 0;
        int rowCount = table.getRowCount();
        if (rowCount > 0 && table.getColumnCount() > 0) {
            Rectangle r = table.getCellRect(rowCount - 1, 0, true);
            height = r.y + r.height;
        }
        // Widths beyond the int range are clamped.
        return new Dimension((int) Math.min(Math.abs(width), Integer.MAX_VALUE), height);
    }

    /**
     * Whether the horizontal grid line below the row is drawn when horizontal lines are shown.
     */
    protected boolean shouldRenderHorizontalLineBelow(int row) {
        return true;
    }

    /**
     * Paints the outline of a selected row after its cells. firstSelected and lastSelected tell
     * whether the row above or below is unselected. The default paints nothing.
     */
    protected void paintSelected(Graphics g, Rectangle r, boolean firstSelected, boolean lastSelected) {
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        // Summed in long so that many large minimums cannot wrap around; createTableSize clamps
        // the total.
        long width = 0;
        Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            TableColumn column = columns.nextElement();
            if (isColumnVisible(column)) {
                width += column.getMinWidth();
            }
        }
        return createTableSize(width);
    }

    /**
     * Preferred widths plus one column margin per column, the width the columns take when they are
     * not fitted to the table.
     */
    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Example: three visible columns with preferred width 75 and margin 1 give 228.
        long width = 0;
        Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            TableColumn column = columns.nextElement();
            if (isColumnVisible(column)) {
                width += column.getPreferredWidth() + getColumnMargin();
            }
        }
        return createTableSize(width);
    }

    @Override
    public Dimension getMaximumSize(JComponent c) {
        // Summed in long because TableColumn's default maximum width is Integer.MAX_VALUE, so two
        // such columns would already overflow an int.
        long width = 0;
        Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            TableColumn column = columns.nextElement();
            if (isColumnVisible(column)) {
                width += column.getMaxWidth();
            }
        }
        return createTableSize(width);
    }

    /**
     * Paints grid, cells, the dragged column and the selection outline of the rows and columns
     * inside the clip.
     */
    @Override
    public void paint(Graphics g, JComponent c) {
        Rectangle clip = g.getClipBounds();
        Rectangle bounds = new Rectangle(0, 0, table.getWidth(), table.getHeight());
        // Nothing to paint without rows or columns, or when the clip misses the table. The cell
        // lookups below need at least one row and one column.
        if (table.getRowCount() <= 0 || table.getColumnCount() <= 0 || !bounds.intersects(clip)) {
            return;
        }

        boolean ltr = table.getComponentOrientation().isLeftToRight();
        Point upperLeft = clip.getLocation();
        // This is the last pixel inside the clip, so a clip that ends exactly on a row or column
        // boundary does not pull in the next one.
        Point lowerRight = new Point(clip.x + clip.width - 1, clip.y + clip.height - 1);

        // A clip beyond the last row or column is limited to the existing ones.
        int rMin = table.rowAtPoint(upperLeft);
        int rMax = table.rowAtPoint(lowerRight);
        if (rMin == -1) {
            rMin = 0;
        }
        if (rMax == -1) {
            rMax = table.getRowCount() - 1;
        }
        // Right to left, the leftmost clip point lies in the highest column index, so the corners
        // swap.
        int cMin = table.columnAtPoint(ltr ? upperLeft : lowerRight);
        int cMax = table.columnAtPoint(ltr ? lowerRight : upperLeft);
        if (cMin == -1) {
            cMin = 0;
        }
        if (cMax == -1) {
            cMax = table.getColumnCount() - 1;
        }

        // The order matters: cells paint over the grid and the selection outline paints over the
        // cells.
        paintGrid(g, rMin, rMax, cMin, cMax);
        paintCells(g, rMin, rMax, cMin, cMax);
        paintSelection(g, rMin, rMax, cMin, cMax);

        // Renderer components were added to the renderer pane while painting; removing them keeps
        // them from staying on as its children.
        rendererPane.removeAll();
    }

    private void paintGrid(Graphics g, int rMin, int rMax, int cMin, int cMax) {
        g.setColor(table.getGridColor());

        // The union covers the painted block in either orientation, because it spans from the
        // first to the last cell.
        Rectangle damaged = table.getCellRect(rMin, cMin, true).union(table.getCellRect(rMax, cMax, true));

        if (table.getShowHorizontalLines()) {
            int right = damaged.x + damaged.width - 1;
            for (int row = rMin; row <= rMax; row++) {
                if (shouldRenderHorizontalLineBelow(row)) {
                    Rectangle r = table.getCellRect(row, cMin, true);
                    // The line lies on the last pixel row of the cell rectangle, inside the row's
                    // own height.
                    int y = r.y + r.height - 1;
                    g.drawLine(damaged.x, y, right, y);
                }
            }
        }
        if (table.getShowVerticalLines()) {
            int bottom = damaged.y + damaged.height - 1;
            boolean ltr = table.getComponentOrientation().isLeftToRight();
            // The line lies on the trailing edge of each column; right to left the columns run
            // from cMax at the left to cMin at the right.
            int x = damaged.x;
            for (int i = cMin; i <= cMax; i++) {
                x += getColumnWidth(ltr ? i : cMax - (i - cMin));
                g.drawLine(x - 1, damaged.y, x - 1, bottom);
            }
        }
    }

    private void paintCells(Graphics g, int rMin, int rMax, int cMin, int cMax) {
        JTableHeader header = table.getTableHeader();
        TableColumn draggedColumn = (header == null) ? null : header.getDraggedColumn();
        // The value is -1 without a header, without a drag, or when the dragged column is not
        // shown; every column is then painted in place.
        int draggedColumnIndex = (draggedColumn == null) ? -1 : displayIndexForColumn(draggedColumn);

        boolean ltr = table.getComponentOrientation().isLeftToRight();
        int columnMargin = getColumnMargin();
        for (int row = rMin; row <= rMax; row++) {
            // The first cell's position comes from the table and excludes the margin; the
            // following cells are stepped from it.
            Rectangle cellRect = table.getCellRect(row, cMin, false);
            for (int column = cMin; column <= cMax; column++) {
                int columnWidth = getColumnWidth(column);
                if (column > cMin) {
                    // Each further column lies beside the previous one.
                    if (ltr) {
                        cellRect.x += getColumnWidth(column - 1);
                    } else {
                        cellRect.x -= columnWidth;
                    }
                }
                cellRect.width = columnWidth - columnMargin;
                // The dragged column is skipped here and painted shifted in paintDraggedArea.
                if (column != draggedColumnIndex) {
                    paintCell(g, cellRect, row, column);
                }
            }
        }

        // The dragged column is painted last so it lies on top of the others.
        if (draggedColumnIndex != -1) {
            // header is non-null here, since a dragged column index other than -1 is only found
            // through it.
            paintDraggedArea(g, rMin, rMax, draggedColumnIndex, header.getDraggedDistance());
        }
    }

    private void paintDraggedArea(Graphics g, int rMin, int rMax, int draggedColumnIndex, int distance) {
        Rectangle vacated = table.getCellRect(rMin, draggedColumnIndex, true)
                .union(table.getCellRect(rMax, draggedColumnIndex, true));

        // The place the column left shows the background of the enclosing component.
        g.setColor(table.getParent() != null ? table.getParent().getBackground() : table.getBackground());
        g.fillRect(vacated.x, vacated.y, vacated.width, vacated.height);

        // The shifted area receives the table background before the dragged cells are painted into
        // it.
        vacated.x += distance;
        g.setColor(table.getBackground());
        g.fillRect(vacated.x, vacated.y, vacated.width, vacated.height);

        g.setColor(table.getGridColor());
        if (table.getShowVerticalLines()) {
            int x1 = vacated.x;
            int x2 = vacated.x + vacated.width - 1;
            // Lines sit just left of the moved column and on its last pixel, matching the
            // trailing-edge lines of paintGrid.
            g.drawLine(x1 - 1, vacated.y, x1 - 1, vacated.y + vacated.height - 1);
            g.drawLine(x2, vacated.y, x2, vacated.y + vacated.height - 1);
        }

        for (int row = rMin; row <= rMax; row++) {
            Rectangle r = table.getCellRect(row, draggedColumnIndex, false);
            r.x += distance;
            paintCell(g, r, row, draggedColumnIndex);

            // This follows the same rule as paintGrid, so the moved column lines up with its
            // neighbours. The line spans only the moved column.
            if (table.getShowHorizontalLines() && shouldRenderHorizontalLineBelow(row)) {
                Rectangle rcr = table.getCellRect(row, draggedColumnIndex, true);
                int y = rcr.y + rcr.height - 1;
                g.drawLine(vacated.x, y, vacated.x + vacated.width - 1, y);
            }
        }
    }

    private void paintCell(Graphics g, Rectangle cellRect, int row, int column) {
        if (table.isEditing() && table.getEditingRow() == row && table.getEditingColumn() == column) {
            // The editor is a child of the table; it only has to follow the cell.
            Component component = table.getEditorComponent();
            component.setBounds(cellRect);
            component.validate();
        } else {
            TableCellRenderer renderer = table.getCellRenderer(row, column);
            // The renderer is prepared for this cell's value and state. The final true lets the
            // renderer pane validate it at the cell size before painting.
            Component component = table.prepareRenderer(renderer, row, column);
            rendererPane.paintComponent(g, component, table, cellRect.x, cellRect.y, cellRect.width, cellRect.height,
                    true);
        }
    }

    /**
     * Outlines runs of selected rows when whole rows are selected; printouts show no selection.
     */
    private void paintSelection(Graphics g, int rMin, int rMax, int cMin, int cMax) {
        // The outline is painted only when whole rows are selected, and never while printing.
        if (!table.getRowSelectionAllowed() || table.getColumnSelectionAllowed() || table.isPaintingForPrint()) {
            return;
        }
        for (int row = rMin; row <= rMax; row++) {
            if (table.isRowSelected(row)) {
                Rectangle r = table.getCellRect(row, cMin, true).union(table.getCellRect(row, cMax, true));
                // Rows outside rMin..rMax are checked as well, so the ends of an outline do not
                // depend on the clip.
                boolean firstSelected = row == 0 || !table.isRowSelected(row - 1);
                boolean lastSelected = row == table.getRowCount() - 1 || !table.isRowSelected(row + 1);
                paintSelected(g, r, firstSelected, lastSelected);
            }
        }
    }
}
