package de.lorvivia.clienttoolkit.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * This class provides a custom extended @see MouseListener to react to mouse clicks on table elements.
 *
 * It extends @see MouseAdapter.
 */
public abstract class TableClickListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {

        // Assumes the listener is only registered on a GeneralTable; on any other source this cast
        // throws ClassCastException.
        GeneralTable table =(GeneralTable) e.getSource();

        // check if click on row
        int rowViewIx = table.rowAtPoint(e.getPoint());
        // A negative index means the click fell outside every row, for example below the last row,
        // so no callback is made.
        if(rowViewIx<0) return;
        int rowModelIx = table.convertRowIndexToModel(rowViewIx);
        if(rowModelIx<0) return;

        // check if click on column
        int columnViewIx = table.columnAtPoint(e.getPoint());
        if(columnViewIx<0) return;
        // Converting to model coordinates keeps the callback correct after columns are reordered
        // or rows sorted in the view.
        int columnModelIx = table.convertColumnIndexToModel(columnViewIx);
        if(columnModelIx<0) return;

        // click on table: tableClicked call
        tableClicked(e, table, rowModelIx, columnModelIx);
    }

    /**
     * This method is called if a table row was clicked.
     *
     * @param e MouseEvent
     * @param table GeneralTable object
     * @param rowIndex int, row index of clicked table row
     * @param columnIndex int, column index of clicked table row
     */
    public abstract void tableClicked(MouseEvent e, GeneralTable table, int rowIndex, int columnIndex);
}
