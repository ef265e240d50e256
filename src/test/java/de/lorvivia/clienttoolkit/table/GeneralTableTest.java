/*
 * Tests GeneralTable over a three-row model of names and quantities. Sorting must keep the
 * selected model row selected and place new rows by the sort order. CSV export must write only
 * visible columns in view order, with quoting and locale number formats. A cloned column model's
 * columns must notify only their own listeners. Each test builds a fresh table with createTable,
 * so the only shared state is the default locale, which the export test restores.
 */
package de.lorvivia.clienttoolkit.table;

import static org.junit.Assert.assertEquals;

import de.lorvivia.clienttoolkit.table.rowsorter.GeneralDefaultRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class GeneralTableTest {

    private static GeneralTable createTable() {
        GeneralDefaultTableModel model = new GeneralDefaultTableModel();
        model.setColumnIdentifiers(new Object[] { "Name", "Qty" });
        model.addRow(new Object[] { "b", Integer.valueOf(2) });
        model.addRow(new Object[] { "say \"a\";x", Integer.valueOf(3) });
        model.addRow(new Object[] { "c", Integer.valueOf(1) });
        GeneralTable table = new GeneralTable(model);
        table.setRowSorter(new GeneralDefaultRowSorter<GeneralDefaultTableModel>(model));
        return table;
    }

    @Test
    public void sortsViewRowsAndKeepsTheSelectedModelRow() {
        GeneralTable table = createTable();
        table.setRowSelectionInterval(0, 0); // "b"

        // Descending by Qty (3, 2, 1) gives "say...", "b", "c", so the selected "b" moves from
        // view row 0 to view row 1.
        table.setSortColumn(1, GeneralSortOrder.DESCENDING);

        assertEquals("say \"a\";x", table.getValueAt(0, 0));
        assertEquals("b", table.getValueAt(1, 0));
        assertEquals("c", table.getValueAt(2, 0));
        assertEquals(1, table.getSelectedRow());

        // A new row is placed by the sort order.
        ((GeneralDefaultTableModel) table.getModel()).addRow(new Object[] { "d", Integer.valueOf(5) });
        // Qty 5 sorts above 3, which pushes "b" down to view row 2, and the selection follows it.
        assertEquals("d", table.getValueAt(0, 0));
        assertEquals(2, table.getSelectedRow());
    }

    @Test
    public void exportsVisibleColumnsInViewOrderAsCSV() {
        Locale defaultLocale = Locale.getDefault();
        // The German locale uses a comma as decimal separator, so 1.5 must export as 1,5.
        Locale.setDefault(Locale.GERMANY);
        try {
            GeneralTable table = createTable();
            ((GeneralDefaultTableModel) table.getModel()).setValueAt(Double.valueOf(1.5), 2, 1);
            // Ascending by name gives b, c, s, which is the row order the expected text shows.
            table.setSortColumn(0, GeneralSortOrder.ASCENDING);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(bytes, true);
            // Strings are quoted and numbers are not. The quotes inside "say "a";x" are doubled,
            // which also keeps its ';' from splitting the field. The true argument makes the
            // header line appear, and false in the second call leaves it out.
            table.exportCSV(out, ';', '"', true);

            String nl = System.lineSeparator();
            assertEquals("\"Name\";\"Qty\"" + nl
                    + "\"b\";2" + nl
                    + "\"c\";1,5" + nl
                    + "\"say \"\"a\"\";x\";3" + nl, bytes.toString());

            // With Name hidden only Qty is exported, still in the name order: 2, 1,5, 3.
            table.getGeneralColumnModel().hideColumn(0);
            bytes.reset();
            table.exportCSV(out, ';', '"', false);
            assertEquals("2" + nl + "1,5" + nl + "3" + nl, bytes.toString());
        } finally {
            Locale.setDefault(defaultLocale);
        }
    }

    /**
     * A copy of the column model, as a table makes when it leaves its style's columns, gets copies
     * of the columns: widening a copied column reaches only the copy's listeners.
     */
    @Test
    public void copiedColumnTellsOnlyItsOwnListeners() {
        GeneralTable table = createTable();
        GeneralTableColumn column = table.getGeneralColumnModel().getGeneralColumn(0);
        GeneralTableColumn copy = table.getGeneralColumnModel().clone().getGeneralColumn(0);
        List<Object> heardByOriginal = new ArrayList<>();
        List<Object> heardByCopy = new ArrayList<>();
        column.addPropertyChangeListener(e -> heardByOriginal.add(e.getSource()));
        copy.addPropertyChangeListener(e -> heardByCopy.add(e.getSource()));

        // Widening by 40 must reach only the copy's listener, once, with the copy as source. The
        // copy must keep the original's preferred width and header value.
        copy.setWidth(column.getWidth() + 40);
        assertEquals(0, heardByOriginal.size());
        assertEquals(List.of(copy), heardByCopy);
        assertEquals(column.getPreferredWidth(), copy.getPreferredWidth());
        assertEquals(column.getHeaderValue(), copy.getHeaderValue());
    }
}
