/*
 * Checks that java.sql.Date cells of a GeneralTable pick up an editor registered for
 * java.util.Date. It also checks that the property editor found for java.sql.Date shows a dash
 * when it is empty and stores a picked date as a java.sql.Date.
 */
package de.lorvivia.clienttoolkit.propertyeditors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import de.lorvivia.clienttoolkit.PropertyCellEditor;
import de.lorvivia.clienttoolkit.table.GeneralAbstractTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTable;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;

public class SwingDateTimeEditorTest {

    @Test
    public void dateCellsOfAGeneralTableAreEditedAsDates() {
        // As in main: the class of each cell picks its editor
        GeneralTable table = new GeneralTable(new GeneralAbstractTableModel() {
            public int getRowCount() {
                return 2;
            }

            public int getColumnCount() {
                return 1;
            }

            public Object getValueAt(int row, int column) {
                return null;
            }

            // Row 0 reports java.sql.Date, a subclass of java.util.Date. The editor is registered
            // for java.util.Date only, so the assertions below need the table's lookup to reach it
            // through the superclass.
            public Class<?> getCellClass(int row, int column) {
                return row == 0 ? java.sql.Date.class : String.class;
            }
        });
        PropertyCellEditor pce = new PropertyCellEditor();
        table.setDefaultEditor(Date.class, pce);
        table.setDefaultRenderer(Date.class, pce);
        assertSame(pce, table.getCellEditor(0, 0));
        assertSame(pce, table.getCellRenderer(0, 0));
        assertNotSame(pce, table.getCellEditor(1, 0));

        PropertyEditor editor = PropertyEditorManager.findEditor(java.sql.Date.class);
        assertEquals("-", editor.getAsText());
        // 259200000 ms is three days of 86400000 ms each after the epoch.
        Date picked = new Date(259200000L);
        ((SwingDateTimeEditor) editor).setValueFromEditor(picked);
        // A plain java.util.Date goes in, but the stored value must have the property's type,
        // java.sql.Date.
        assertEquals(java.sql.Date.class, editor.getValue().getClass());
        // The expected text follows the JVM's default locale and time zone.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(picked), editor.getAsText());
    }
}
