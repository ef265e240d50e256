package de.lorvivia.clienttoolkit.table;

import javax.swing.table.AbstractTableModel;

/**
 * Adds custom cell styles to the data model. Cell styles are based on bit 
 * patterns. 
 * To make use of special formatting, styling or customized rendering of 
 * single cells implement the {@link de.lorvivia.clienttoolkit.table.GeneralTableModel} 
 * interface. 
 *
 * @see de.lorvivia.clienttoolkit.table.GeneralTableStyleConstants
 * @see javax.swing.table.AbstractTableModel
 */
@SuppressWarnings("unused")
public abstract class GeneralAbstractTableModel extends AbstractTableModel implements GeneralTableModel {
	/**
	 * Define a column id. The header component uses this for subsequent operations. 
	 * Return null to prevent the usage of dynamic actions.
	 * 
	 * @param columnIndex The index of the column whose id is requested.
	 * @return null or the internal used names of this column
	 */
	public String getColumnID(int columnIndex) {
		// Default null disables dynamic header actions for every column.
		return null;
	}

	/**
	 * Define a column tooltip for the column header.
	 * Return null to prevent setting a tooltip or return a tooltip name to 
	 * use localization.
	 * 
	 * @param columnIndex The index of the column whose tooltip is requested.
	 * @return null or the tooltip of the column
	 */
	public String getColumnDescription(int columnIndex) {
		// Default null means no header tooltip.
		return null;
	}

	/**
	 * Return a association class for this cell. The default will return
	 * the column association class.
	 * 
	 * @param rowIndex The row index of the cell whose class is requested.
	 * @param columnIndex The column index of the cell whose class is requested.
	 * @return classname which is associated with this cell
	 */
	public Class<?> getCellClass(int rowIndex, int columnIndex) {
		// Per-cell class falls back to the column class, so subclasses overriding only
		// getColumnClass stay consistent.
		return getColumnClass(columnIndex);
	}

	/**
	 * Returns the background, the foreground and the font
	 * style for this cell. The style specifies the bit pattern
	 * of constants definend in
	 * {@link de.lorvivia.clienttoolkit.table.GeneralTableStyleConstants}
	 * 
	 * @param rowIndex The row index of the cell whose style is requested
	 * @param columnIndex The column index of the cell whose style is requested
	 * @return the styling of the cell
	 */
	public int getCellStyle(int rowIndex, int columnIndex) {
		// Style 0 is the shared default for all specialised style getters below, which delegate
		// here unless overridden.
		return 0;
	}

	/**
	 * Returns the background style for this cell. The style specifies the 
	 * bit pattern of constants definend in 
	 * {@link de.lorvivia.clienttoolkit.table.GeneralTableStyleConstants}
	 * 
	 * @param rowIndex The row index of the cell whose background style is requested
	 * @param columnIndex The column index of the cell whose background style is requested
	 * @return the background styling of the cell
	 */
	public int getCellBackgroundStyle(int rowIndex, int columnIndex) {
		// Overriding getCellStyle changes background, foreground, font and formatting together;
		// override this method to change background alone.
		return getCellStyle(rowIndex, columnIndex);
	}

	/**
	 * Returns the foreground style for this cell. The style specifies the bit 
	 * pattern of constants definend in 
	 * {@link de.lorvivia.clienttoolkit.table.GeneralTableStyleConstants}
	 * 
	 * @param rowIndex The row index of the cell whose foreground style is requested
	 * @param columnIndex The column index of the cell whose foreground style is requested
	 * @return the foreground styling of the cell
	 */
	public int getCellForegroundStyle(int rowIndex, int columnIndex) {
		return getCellStyle(rowIndex, columnIndex);
	}

	/**
	 * Returns the font style for this cell. The style specifies the bit pattern 
	 * of constants definend in {@link de.lorvivia.clienttoolkit.table.GeneralTableStyleConstants}
	 * 
	 * @param rowIndex The row index of the cell whose font style is requested
	 * @param columnIndex The column index of the cell whose font style is requested
	 * @return the font styling of the cell
	 */
	public int getCellFontStyle(int rowIndex, int columnIndex) {
		return getCellStyle(rowIndex, columnIndex);
	}

	/**
	 * Returns the alternation style for this cell. An alternation style is only 
	 * apply if the background is alternating.
	 * 
	 * @param rowIndex The row index of the cell whose alternation style is requested
	 * @param columnIndex The column index of the cell whose alternation style is requested
	 * @return the alternation style of the cell
	 */
	public int getCellAlternatingStyle(int rowIndex, int columnIndex) {
		// Falls back to the background style, so the alternate rows look the same unless this is
		// overridden.
		return getCellBackgroundStyle(rowIndex, columnIndex);
	}

	/**
	 * Returns the formatting style for this cell. An formatting style will 
	 * determine how to show the content of this cell. It specifies the bit 
	 * pattern of constants definend in 
	 * {@link de.lorvivia.clienttoolkit.table.GeneralTableStyleConstants}
	 * 
	 * @param rowIndex The row index of the cell whose formatting style is requested
	 * @param columnIndex The column index of the cell whose formatting style is requested
	 * @return the formatting styling of the cell
	 */
	public int getCellFormattingStyle(int rowIndex, int columnIndex) {
		// Like the other getters, follows getCellStyle unless overridden.
		return getCellStyle(rowIndex, columnIndex);
	}
}
