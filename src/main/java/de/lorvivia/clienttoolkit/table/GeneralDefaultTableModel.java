package de.lorvivia.clienttoolkit.table;

import javax.swing.table.DefaultTableModel;

/**
 * Adds custom cell styles to the data model. Cell styles are based on bit 
 * patterns. To make use of special formatting, styling or customized rendering
 * of single cells implement the GeneralTableModel interface.
 * 
 * @see de.lorvivia.clienttoolkit.table.GeneralTableStyleConstants 
 * @see javax.swing.table.DefaultTableModel
 */
@SuppressWarnings("unused")
public class GeneralDefaultTableModel extends DefaultTableModel 
	implements GeneralTableModel {
	
	/**
	 * Define a column id. The header component uses this for subsequent 
	 * operations. Return null to prevent the usage of dynamic actions.
	 * 
	 * @param column The index of the column whose id is requested.
	 * @return null or the internal used names of this column
	 */
	public String getColumnID(int column) {
		// Default null disables dynamic header actions for every column.
		return null;
	}

	/**
	 * Define a column tooltip for the column header. Return null to prevent 
	 * setting a tooltip or return a tooltip name to use localization.
	 * 
	 * @param column The column index of the cell whose tooltip is requested.
	 * @return null or the tooltip of the column
	 */
	public String getColumnDescription(int column) {
		// Default null means no header tooltip.
		return null;
	}

	/**
	 * Return a association class for this cell. The default will return
	 * the column association class.
	 * 
	 * @param row The row index of the cell whose class is requested.
	 * @param column The column index of the cell whose class is requested.
	 * @return classname which is associated with this cell
	 */
	public Class<?> getCellClass(int row, int column) {
		// Per-cell class falls back to the column class, so subclasses overriding only
		// getColumnClass stay consistent.
		return getColumnClass(column);
	}

	/**
	 * Returns the background, the foreground and the font style for this 
	 * cell. The style specifies the bit pattern of constants definend in 
	 * GeneralTableStyleConstant
	 * 
	 * @param row The row index of the cell whose style is requested
	 * @param column The column index of the cell whose style is requested
	 * @return the styling of the cell
	 * @see de.lorvivia.clienttoolkit.table.GeneralTableStyleConstants
	 */
	public int getCellStyle(int row, int column) {
		// Style 0 is the default for every specialised style getter below, which delegate here
		// unless overridden.
		return 0;
	}

	/**
	 * Returns the background style for this cell. The style specifies the 
	 * bit pattern of constants definend in GeneralTableStyleConstant.
	 * 
	 * @param row The row index of the cell whose background style is requested
	 * @param column The column index of the cell whose background style is requested
	 * @return the background styling of the cell
	 * @see de.lorvivia.clienttoolkit.table.GeneralTableStyleConstants
	 */
	public int getCellBackgroundStyle(int row, int column) {
		// Overriding getCellStyle changes all aspects together; override this method to change
		// background alone.
		return getCellStyle(row, column);
	}

	/**
	 * Returns the foreground style for this cell. The style specifies the bit 
	 * pattern of constants definend in GeneralTableStyleConstant
	 * 
	 * @param row The row index of the cell whose foreground style is requested
	 * @param column The column index of the cell whose foreground style is requested
	 * @return the foreground styling of the cell
	 * @see de.lorvivia.clienttoolkit.table.GeneralTableStyleConstants
	 */
	public int getCellForegroundStyle(int row, int column) {
		return getCellStyle(row, column);
	}

	/**
	 * Returns the font style for this cell. The style specifies the bit pattern 
	 * of constants definend in GeneralTableStyleConstant
	 * 
	 * @param row The row index of the cell whose font style is requested
	 * @param column The column index of the cell whose font style is requested
	 * @return the font styling of the cell
	 * @see de.lorvivia.clienttoolkit.table.GeneralTableStyleConstants
	 */
	public int getCellFontStyle(int row, int column) {
		return getCellStyle(row, column);
	}

	/**
	 * Returns the alternation style for this cell. An alternation style is 
	 * only apply if the background is alternating.
	 * 
	 * @param row The row index of the cell whose alternation style is requested
	 * @param column The column index of the cell whose alternation style is requested
	 * @return the alternation style of the cell
	 */
	public int getCellAlternatingStyle(int row, int column) {
		// Falls back to the background style, so the alternate rows look the same unless this is
		// overridden.
		return  getCellBackgroundStyle(row, column);
	}

	/**
	 * Returns the formatting style for this cell. An formatting style will 
	 * determine how to show the content of this cell. It specifies the bit 
	 * pattern of constants definend in GeneralTableStyleConstant
	 * 
	 * @param row The row index of the cell whose formatting style is requested
	 * @param column The column index of the cell whose formatting style is requested
	 * @return the formatting styling of the cell
	 * @see de.lorvivia.clienttoolkit.table.GeneralTableStyleConstants
	 */
	public int getCellFormattingStyle(int row, int column) {
		// Follows getCellStyle unless overridden.
		return getCellStyle(row, column);
	}
}
