/*
 * Builds a panel for editing one Style: two combo boxes set the table's horizontal and vertical
 * grid-line flags, and a tabbed pane shows up to four CellStyleTable views, each over a contiguous
 * range of the style's cell styles. initComponents builds everything once, with the combos
 * disabled and no tabs. setStyle then points the tables and combos at a style, adds a tab only for
 * each range whose count is above zero, and restores the previously selected tab when it is still
 * present. The combo listeners write straight into the current style, so edits change that object
 * immediately.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.XTPComboBox;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.Style;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Allows editing of a {@link Style} object
 *
 */
public class StyleEditor extends JPanel {
    /**
     * Holds one tab per cell-style range; it starts empty and is filled by setStyle.
     */
    private JTabbedPane tabPane;
    private CellStyleTable standardTable;
    private CellStyleTable columnTable;
    private CellStyleTable specialTable;
    private CellStyleTable nonTableTable;
    private GeneralTableScrollPane standardTableSP;
    private GeneralTableScrollPane columnTableSP;
    private GeneralTableScrollPane specialTableSP;
    private GeneralTableScrollPane nonTableTableSP;
    private XTPComboBox horizontalGridLineCombo;
    private XTPComboBox verticalGridLineCombo;
    /**
     * Style being edited, or null; read by both combo listeners, which do nothing while it is
     * null.
     */
    private Style style;


    /**
     * Creates a new StyleEditor
     */
    public StyleEditor() {
        initComponents();
    }

    /**
     * Creates all needed components
     */
    private void initComponents() {
        tabPane = new JTabbedPane();
        // Only the column table is built with true. Each table is wrapped in a scroll pane, and
        // the panes, not the tables, become the tabs.
        standardTable = new CellStyleTable(false);
        standardTableSP = new GeneralTableScrollPane(standardTable);
        columnTable = new CellStyleTable(true);
        columnTableSP = new GeneralTableScrollPane(columnTable);
        specialTable = new CellStyleTable(false);
        specialTableSP = new GeneralTableScrollPane(specialTable);
        nonTableTable = new CellStyleTable(false);
        nonTableTableSP = new GeneralTableScrollPane(nonTableTable);

        setLayout(new Lameout());
        GBCHelper gbc = new GBCHelper();
        // Row 0 holds label, combo, label, combo across four columns; row 1 holds the tab pane,
        // which spans all four columns and takes all extra height.
        add(new JLabel(Messages.getString("StyleEditor.horizontalLinesLabelText")), gbc.xy(0, 0).insets(2, 2, 2, 2));
        add(horizontalGridLineCombo = new XTPComboBox(CellStyleTable.GRID_LINE_ITEMS), gbc.addX(1).weightx(1.0).fillH());
        // Stays disabled until setStyle receives a non-null style.
        horizontalGridLineCombo.setEnabled(false);
        horizontalGridLineCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (style != null) {
                    int idx = horizontalGridLineCombo.getSelectedIndex();
                    // Maps the combo index to a tri-state flag: 0 gives null, 1 gives TRUE and any
                    // other index gives FALSE; setStyle uses the reverse mapping.
                    style.setTableShowHorizontalLines(idx == 0 ? null : (idx == 1 ? Boolean.TRUE : Boolean.FALSE));
                }
            }
        });
        add(new JLabel(Messages.getString("StyleEditor.verticalLinesLabelText")), gbc.addX(1).weightx(0.0).fillNone());
        add(verticalGridLineCombo = new XTPComboBox(CellStyleTable.GRID_LINE_ITEMS), gbc.addX(1).weightx(1.0).fillH());
        verticalGridLineCombo.setEnabled(false);
        verticalGridLineCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (style != null) {
                    int idx = verticalGridLineCombo.getSelectedIndex();
                    // Same index mapping as the horizontal combo, written to the vertical-lines
                    // flag.
                    style.setTableShowVerticalLines(idx == 0 ? null : (idx == 1 ? Boolean.TRUE : Boolean.FALSE));
                }
            }
        });
        add(tabPane, gbc.x(0).addY(1).w(4).weighty(1.0).fillBoth());
    }

    /**
     * @param style the style object to edit (may be null)
     */
    public void setStyle(Style style) {
        // Assigned first so that any action event the combos fire while setStyle adjusts them
        // below reaches the new style, or is ignored when it is null.
        this.style = style;
        // Captured before any tab is removed, because removing the selected tab moves the
        // selection elsewhere.
        Component lastSelectedTabComponent = tabPane.getSelectedComponent();
        // A null style counts as zero for every range, so all four tabs are removed and each table
        // is cleared with setStyle(null, 0, 0).
        int standardStyleCount = (style == null ? 0 : style.getDescriptor().getStandardCellStyleCount());
        if (standardStyleCount > 0) {
            // Standard cells start at index 0. The other ranges start at the index the descriptor
            // reports for their first entry; for example, column styles start at
            // getColumnCellStyleIndex(0) and span columnStyleCount entries.
            standardTable.setStyle(style, 0, standardStyleCount);
            // JTabbedPane removes a component that is already present before adding it, so each
            // call re-appends the tab at the end; running the four blocks in this order keeps the
            // tabs ordered standard, column, special, non-table.
            tabPane.addTab(Messages.getString("StyleEditor.standardCellsTabTitle"), standardTableSP);
        } else {
            standardTable.setStyle(null, 0, 0);
            tabPane.remove(standardTableSP);
        }

        int columnStyleCount = (style == null ? 0 : style.getDescriptor().getColumnCellStyleCount());
        if (columnStyleCount > 0) {
            assert style != null;
            columnTable.setStyle(style, style.getDescriptor().getColumnCellStyleIndex(0), columnStyleCount);
            tabPane.addTab(Messages.getString("StyleEditor.columnCellsTabTitle"), columnTableSP);
        } else {
            columnTable.setStyle(null, 0, 0);
            tabPane.remove(columnTableSP);
        }

        int specialStyleCount = (style == null ? 0 : style.getDescriptor().getSpecialCellStyleCount());
        if (specialStyleCount > 0) {
            assert style != null;
            specialTable.setStyle(style, style.getDescriptor().getSpecialCellStyleIndex(0), specialStyleCount);
            tabPane.addTab(Messages.getString("StyleEditor.specialCellsTabTitle"), specialTableSP);
        } else {
            specialTable.setStyle(null, 0, 0);
            tabPane.remove(specialTableSP);
        }


        int nonTableCellStyleCount = (style == null ? 0 : style.getDescriptor().getNonTableCellStyleCount());
        if (nonTableCellStyleCount > 0) {
            assert style != null;
            nonTableTable.setStyle(style, style.getDescriptor().getNonTableCellStyleIndex(0), nonTableCellStyleCount);
            tabPane.addTab(Messages.getString("StyleEditor.nonTableTabTitle"), nonTableTableSP);
        } else {
            nonTableTable.setStyle(null, 0, 0);
            tabPane.remove(nonTableTableSP);
        }

        // indexOfComponent returns -1 when the earlier component was removed or was null, and in
        // that case the pane keeps its own selection.
        if (tabPane.indexOfComponent(lastSelectedTabComponent) != -1) {
            tabPane.setSelectedComponent(lastSelectedTabComponent);
        }

        if (style != null) {
            horizontalGridLineCombo.setEnabled(true);
            Boolean gridShown = style.getTableShowHorizontalLines(false);
            // Reverse of the listener mapping: null selects 0, true selects 1 and false selects 2.
            horizontalGridLineCombo.setSelectedIndex((gridShown == null ? 0 : (gridShown ? 1 : 2)));
            verticalGridLineCombo.setEnabled(true);
            gridShown = style.getTableShowVerticalLines(false);
            verticalGridLineCombo.setSelectedIndex((gridShown == null ? 0 : (gridShown ? 1 : 2)));

        } else {
            // With no style, the combos are disabled and reset to index 0; the listener's null
            // check stops this from writing anywhere.
            horizontalGridLineCombo.setEnabled(false);
            horizontalGridLineCombo.setSelectedIndex(0);
            verticalGridLineCombo.setEnabled(false);
            verticalGridLineCombo.setSelectedIndex(0);
        }
    }

}
