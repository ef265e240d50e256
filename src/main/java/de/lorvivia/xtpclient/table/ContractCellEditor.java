/*
 * Edits a table cell's text in a reusable JTextField and renders the cell through a general table
 * renderer. Editing starts by copying the cell value into the field, and pressing Enter stops
 * editing. An empty field is returned as null, and null cells render as "...", so a cleared cell
 * and an unset cell look the same.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell editor and renderer.
 * 
 * Used for editing contract text fields while displaying them as labels
 * 
 */
public class ContractCellEditor extends AbstractCellEditor
		implements TableCellEditor, TableCellRenderer {
	/**
	 * The one text field shared by every edited cell; its text holds the edit between the start
	 * and the end of editing.
	 */
	JTextField delegate = new JTextField();
	GeneralTableCellRenderer renderDelegate = new GeneralTableCellRenderer();
	private String lookupRequest;

	public ContractCellEditor() {
		delegate.setName("delegate"); //$NON-NLS-1$
		
		delegate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Enter commits the edit through stopCellEditing, which leads the table to read
				// getCellEditorValue.
				stopCellEditing();
			}
		});
	}
	
	@Override
	public Object getCellEditorValue() {
		// Empty text becomes null so that the renderer shows the "..." placeholder rather than a
		// blank cell.
		if ("".equals(delegate.getText()))
			return null;
		return delegate.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// The cast requires the column's values to be String or null; any other type throws
		// ClassCastException.
		lookupRequest = (String) value;
		delegate.setText(lookupRequest);
		// Focus is requested on a later event-thread turn, after the table has added the returned
		// field.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				delegate.requestFocusInWindow();
			}
		});
		return delegate;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value == null)
			value = "..."; //$NON-NLS-1$
		return renderDelegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
