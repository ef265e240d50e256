package de.lorvivia.clienttoolkit.table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.beans.PropertyChangeListener;

/**
 * Interface for a table style class.<br>
 * <p/>
 */
public interface GeneralTableStyle {
    /**
     * Cell style indices returned here are the ones passed to the getTableCell methods below.
     */
    public int getNormalCellStyleIndex();
    public int getSelectedCellStyleIndex();

    public Color getTableCellBackground(int cellStyleIndex);
    public Color getTableCellForeground(int cellStyleIndex);
    public Font getTableCellFont(int cellStyleIndex);
    /**
     * The Boolean return values in this interface may be null; callers must handle null.
     */
    public Boolean getTableCellAlternating(int cellStyleIndex);
    public GeneralTableCellFormatting getTableCellFormatting(int cellStyleIndex);

    public int getTableRowHeight(Graphics g);
    /**
     * Returning null means the style has no column layout, and the table's column menu then leaves
     * out the style-layout toggle.
     */
    public GeneralTableColumnModel getTableColumnModel();

    public Dimension getTableIntercellSpacing();
    public Boolean getTableShowHorizontalLines();
    public Boolean getTableShowVerticalLines();


    /**
     * Adds a <code>PropertyChangeListener</code> to the listener list.
     * The listener is registered for all properties.
     *
     * @param listener The <code>PropertyChangeListener</code> to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) ;



    /**
     * Removes a <code>PropertyChangeListener</code> from the listener list.
     * This removes a <code>PropertyChangeListener</code> that was registered
     * for all properties.
     *
     * @param listener The <code>PropertyChangeListener</code> to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);
}
