package de.lorvivia.clienttoolkit.table;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Cell editor that uses
 * {@link de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer} to configure the editor component.
 *
 * @see javax.swing.JTable
 * @see de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer
 */
public class GeneralDefaultCellEditor extends DefaultCellEditor {

    private boolean useFocusColors = false;

    /**
     * Creates a new instance for a boolean type.
     *
     * @param checkBox the editor component
     */
    public GeneralDefaultCellEditor(JCheckBox checkBox) {
        super(checkBox);
        // Flat border painting keeps the checkbox consistent with the table's cell look while
        // editing.
        checkBox.setBorderPaintedFlat(true);
        checkBox.setBorderPainted(true);
    }

    /**
     * Creates a new instance for a enumeration type.
     *
     * @param comboBox the editor component
     */
    public GeneralDefaultCellEditor(JComboBox comboBox) {
        super(comboBox);
    }

    /**
     * Creates a new instance for a editable type.
     *
     * @param textField the editor component
     */
    public GeneralDefaultCellEditor(JTextField textField) {
        super(textField);
        // Only text fields use focus colours; checkbox and combo box editors keep the normal cell
        // colours.
        useFocusColors = true;
    }

    /**
     * {@inheritDoc}
     */
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value, boolean isSelected, int row, int column) {
        Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);

        // Styling is applied after the base editor sets up the component, so the table's cell
        // styles override the default editor look; the argument true marks the cell as focused.
        GeneralTableCellRenderer.configureComponent(c, table, isSelected, true, row, column, useFocusColors);

        return c;
    }

}
