package de.lorvivia.clienttoolkit.table;

/**
 * Allows customizing the determination of cell level alternation. 
 */
public interface CellAlternation {
	/** Does the cell at <code>rowIndex</code>, <code>columnIndex</code> belong to the alternative cells?
	 *
	 * @param table The table whose cell state is requested.
	 * @param rowIndex Row of the cell whose state is requested.
	 * @param columnIndex Column of the cell whose state is requested.
	 * @return whether the referenced GeneralTable cell belongs to the alternative cells.
	 */
	public boolean isCellAlternate(GeneralTable table, int rowIndex, int columnIndex);
}
