/*
 * Shows and edits a Style's table cell styles, one row per style index, through a
 * CellStyleTableModel. The constructor routes color, font and formatting cells to one shared
 * PropertyCellEditor, installs a button-based position editor and a three-state combo editor for
 * the alternation column, and hides some columns. setStyle loads a range of style indexes into the
 * model and shows only those property columns that at least one style in the range may set. A
 * right-click popup resets the selected rows, or all rows, by setting their cell style to null.
 * The menu entries are enabled only when some affected row is not completely inherited.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.PropertyCellEditor;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.propertyeditors.SwingFontEditor;
import de.lorvivia.clienttoolkit.table.GeneralDefaultCellEditor;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.clienttoolkit.table.GeneralTableColumn;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.Style;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.NumberCellFormatting;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class CellStyleTable extends GeneralTable
{

    /**
     * A three-state boolean for editing: ON and OFF are explicit values, INHERITED means no own
     * value, and INHERITED_ON and INHERITED_OFF label the inherited entry with the effective value
     * it inherits; each toString returns the localized text shown in the combo box and the
     * renderer.
     */
    private enum InheritableBooleanValue
    {
        INHERITED_ON
        {
            @Override
            public String toString ()
            {
                return Messages.getString ("CellStyleTable.inheritOnValue");
            }
        },
        INHERITED_OFF
        {
            @Override
            public String toString ()
            {
                return Messages.getString ("CellStyleTable.inheritOffValue");
            }
        },
        INHERITED
        {
            @Override
            public String toString ()
            {
                return Messages.getString ("CellStyleTable.inheritValue");
            }
        },
        ON
        {
            @Override
            public String toString ()
            {
                return Messages.getString ("CellStyleTable.onValue");
            }
        },
        OFF
        {
            @Override
            public String toString ()
            {
                return Messages.getString ("CellStyleTable.offValue");
            }
        },
    }

    /**
     * Initial contents of the alternation combo box; the editor replaces them each time an edit
     * starts.
     */
    public static final InheritableBooleanValue[] GRID_LINE_ITEMS =
            new InheritableBooleanValue[] {
    InheritableBooleanValue.INHERITED,
    InheritableBooleanValue.ON,
    InheritableBooleanValue.OFF, };

    /**
     * Forwards every mouse callback to maybePopup, which acts only on popup-trigger events, so the
     * menu opens on whichever press or release the platform uses as the trigger.
     */
    private static class MouseHandler implements MouseListener
    {

        /**
         * Set from the event source each time the popup opens; the menu actions later read it to
         * find the table they act on.
         */
        private GeneralTable table;

        private JPopupMenu popup;
        private JMenuItem inheritSelected;
        private JMenuItem inheritAll;

        private void inheritSelected ()
        {
            CellStyleTableModel model = (CellStyleTableModel) table.getModel ();
            Style style = model.getStyle ();
            // Selected rows are view indexes, so each is converted to a model row before asking
            // the model for its style index; skipping the conversion would reset the wrong styles
            // once the table is sorted.
            int[] selectedRows = table.getSelectedRows ();
            for (int i = 0; i < selectedRows.length; i++)
            {
                int cellStyleIndex =
                        model.getStyleIndex (table.convertRowIndexToModel (selectedRows[i]));
                style.setTableCellStyle (cellStyleIndex, null);
            }
            // A single full-data event after the loop refreshes every row, including inherited
            // values that other rows may show.
            model.fireTableDataChanged ();
        }

        private void inheritAll ()
        {
            CellStyleTableModel model = (CellStyleTableModel) table.getModel ();
            Style style = model.getStyle ();
            // All model rows are reset, so no view-to-model conversion is needed.
            for (int i = 0; i < model.getRowCount (); i++)
            {
                int cellStyleIndex = model.getStyleIndex (i);
                style.setTableCellStyle (cellStyleIndex, null);
            }
            model.fireTableDataChanged ();
        }

        private void maybePopup (final MouseEvent e)
        {
            if (!e.isPopupTrigger ())
            {
                return;
            }

            table = (GeneralTable) e.getComponent ();
            // An empty table has no row to select or reset, so no menu is shown.
            if (table.getRowCount () == 0)
            {
                return;
            }

            int rowViewIx = table.rowAtPoint (e.getPoint ());
            // Right-clicking an unselected row selects only that row so the menu acts on it;
            // right-clicking inside an existing selection keeps the multi-row selection.
            if (!table.isRowSelected (rowViewIx))
            {
                table.setRowSelectionInterval (rowViewIx, rowViewIx);
            }

            // The menu is built once and reused; its actions work on whichever table the latest
            // popup event came from.
            if (popup == null)
            {
                popup = new JPopupMenu ();
                inheritSelected = popup.add (Messages.getString ("CellStyleTable.inheritSelectedMenuText"));
                inheritAll = popup.add (Messages.getString ("CellStyleTable.inheritAllMenuText"));
                inheritSelected.addActionListener (new ActionListener ()
                {
                    public void actionPerformed (ActionEvent e)
                    {
                        inheritSelected ();
                    }
                });
                inheritAll.addActionListener (new ActionListener ()
                {
                    public void actionPerformed (ActionEvent e)
                    {
                        inheritAll ();
                    }
                });
            }

            CellStyleTableModel model = (CellStyleTableModel) table.getModel ();
            Style style = model.getStyle ();
            boolean selectedNotInherited = false;
            boolean anyNotInherited = false;
            int modelRowCount = model.getRowCount ();
            // anyNotInherited is always set before the break, so stopping at the first selected
            // non-inherited row leaves both flags true; for example, with rows 0 and 2 overridden
            // and only row 2 selected, the loop sets anyNotInherited at row 0 and then stops at
            // row 2.
            for (int modelRowIx = 0; modelRowIx < modelRowCount; modelRowIx++)
            {
                boolean selected =
                        table.isRowSelected (table.convertRowIndexToView (modelRowIx));
                int styleIndex = model.getStyleIndex (modelRowIx);
                if (!style.isTableCellStyleCompletelyInherited (styleIndex))
                {
                    anyNotInherited = true;
                    if (selected)
                    {
                        selectedNotInherited = true;
                        break;
                    }
                }
            }
            // Entries are disabled when they would change nothing, for example when every selected
            // row is already completely inherited.
            inheritSelected.setEnabled (selectedNotInherited);
            inheritAll.setEnabled (anyNotInherited);

            popup.show (table, e.getX (), e.getY ());
        }

        public void mouseClicked (MouseEvent e)
        {
            maybePopup (e);
        }

        public void mousePressed (MouseEvent e)
        {
            maybePopup (e);
        }

        public void mouseReleased (MouseEvent e)
        {
            maybePopup (e);
        }

        public void mouseEntered (MouseEvent e)
        {
            maybePopup (e);
        }

        public void mouseExited (MouseEvent e)
        {
            maybePopup (e);
        }

    }

    /**
     * Combo-box editor and renderer for Boolean-or-null cells: null maps to INHERITED, TRUE to ON
     * and FALSE to OFF, and the editor maps the choice back the same way.
     */
    public static class InheritableBooleanEditor extends GeneralDefaultCellEditor
            implements TableCellRenderer
    {

        private GeneralTableCellRenderer delegate;

        private DefaultComboBoxModel comboBoxModel;

        public InheritableBooleanEditor ()
        {
            super (new JComboBox (new DefaultComboBoxModel (GRID_LINE_ITEMS)));
            // The combo's model is kept so getTableCellEditorComponent can refill it for each
            // edit.
            comboBoxModel = (DefaultComboBoxModel) ((JComboBox) editorComponent).getModel ();
        }

        /**
         * Only ON and OFF produce a Boolean; INHERITED, INHERITED_ON and INHERITED_OFF all return
         * null, so picking the inherited entry clears the cell's own value.
         */
        public Object getCellEditorValue ()
        {
            Object value = super.getCellEditorValue ();
            if (value == InheritableBooleanValue.ON)
            {
                return Boolean.TRUE;
            }
            if (value == InheritableBooleanValue.OFF)
            {
                return Boolean.FALSE;
            }
            return null;
        }

        private int getInheritance (JTable table, int row, int column)
        {
            // The model reports inheritance per cell, using model indexes, so the view row and
            // column passed in are converted first.
            int inheritance = PropertyCellEditor.INHERITANCE_IRRELEVANT;
            // INHERITANCE_IRRELEVANT is used when the model cannot report inheritance.
            if (table.getModel () instanceof PropertyCellEditor.InheritanceTableModel)
            {
                inheritance =
                        ((PropertyCellEditor.InheritanceTableModel) table.getModel ()).getInheritanceAt (
                                table.convertRowIndexToModel (row),
                                table.convertColumnIndexToModel (column));
            }
            return inheritance;
        }

        public Component getTableCellRendererComponent (JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The delegate renderer is created on first use and then reused for every cell.
            if (delegate == null)
            {
                delegate = new GeneralTableCellRenderer ();
            }
            // Values other than null, TRUE and FALSE are passed to the delegate unchanged.
            if (value == null)
            {
                value = InheritableBooleanValue.INHERITED;
            }
            else if (value == Boolean.TRUE)
            {
                value = InheritableBooleanValue.ON;
            }
            else if (value == Boolean.FALSE)
            {
                value = InheritableBooleanValue.OFF;
            }
            return delegate.getTableCellRendererComponent (table, value, isSelected, hasFocus,
                    row, column);
        }

        /**
         * Rebuilds the combo box for each edit so the first entry can show the effective inherited
         * value. When the cell is inherited (INHERITANCE_ENABLED), a non-null value is the inherited
         * one, so the inherited entry is preselected instead of ON or OFF.
         */
        public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected,
                int row, int column)
        {
            int inheritance = getInheritance (table, row, column);
            // The list is always three entries in the order inherited, ON, OFF; only the text of
            // the first entry changes, for example INHERITED_ON when an inherited cell's value is
            // TRUE.
            comboBoxModel.removeAllElements ();
            Object inheritedValue = InheritableBooleanValue.INHERITED;
            if (inheritance == PropertyCellEditor.INHERITANCE_ENABLED)
            {
                if (value == Boolean.TRUE)
                {
                    inheritedValue = InheritableBooleanValue.INHERITED_ON;
                }
                else if (value == Boolean.FALSE)
                {
                    inheritedValue = InheritableBooleanValue.INHERITED_OFF;
                }
            }
            comboBoxModel.addElement (inheritedValue);
            comboBoxModel.addElement (InheritableBooleanValue.ON);
            comboBoxModel.addElement (InheritableBooleanValue.OFF);
            // An inherited cell preselects the first entry even though its value is non-null, so
            // opening the editor and closing it again keeps the cell inherited instead of storing
            // that value as its own.
            if (inheritance == PropertyCellEditor.INHERITANCE_ENABLED)
            {
                value = inheritedValue;
            }
            else if (value == Boolean.TRUE)
            {
                value = InheritableBooleanValue.ON;
            }
            else if (value == Boolean.FALSE)
            {
                value = InheritableBooleanValue.OFF;
            }
            return super.getTableCellEditorComponent (table, value, isSelected, row, column);
        }

    }

    /**
     * Renders and edits an Integer position as a pair of up and down arrow buttons; one instance
     * serves as both the column's renderer and its editor, and each call builds a fresh panel.
     */
    public static class PositionCellEditor extends AbstractCellEditor implements TableCellEditor,
            TableCellRenderer
    {

        /**
         * The value handed back when editing stops; it is reset to the current position whenever a
         * panel is built, and an arrow click then moves it one step.
         */
        int newPos;

        private static Insets zeroInsets = new Insets (0, 0, 0, 0);

        private JButton makeBut (Icon icon)
        {
            JButton but = new JButton (icon);
            but.setMargin (zeroInsets);
            but.setBorder (null);
            // The preferred and maximum sizes are pinned to the minimum size so the icon buttons
            // stay as small as their content.
            but.setPreferredSize (but.getMinimumSize ());
            but.setMaximumSize (but.getMinimumSize ());
            but.setOpaque (false);
            return but;
        }

        private JPanel makeComponent (JTable table, Object value)
        {
            JPanel c = new JPanel (new GridLayout (1, 0, 0, 0));
            c.setBackground (Color.PINK);
            JButton upBut;
            c.add (upBut = makeBut (XTPSkin.getInstance ().getL2ArrowButton (1, false)));
            JButton downBut;
            c.add (downBut = makeBut (XTPSkin.getInstance ().getL2ArrowButton (-1, false)));
            upBut.setPreferredSize (upBut.getMinimumSize ());
            upBut.setBorder (null);
            upBut.setMargin (new Insets (0, 0, 0, 0));
            // The cell value must be a non-null Integer; unboxing a null here throws.
            final int val = (Integer) value;
            // Up is disabled at position 0 and down at the last row; with 5 rows, position 4 can
            // only move up and position 0 can only move down.
            upBut.setEnabled (val > 0);
            downBut.setEnabled (val < table.getRowCount () - 1);
            newPos = val;
            upBut.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    // The final val captures the position at build time, so a click on this panel
                    // always moves relative to the value it showed; stopCellEditing then commits
                    // newPos.
                    newPos = val - 1;
                    stopCellEditing ();
                }
            });
            downBut.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    newPos = val + 1;
                    stopCellEditing ();
                }
            });
            return c;
        }

        public Component getTableCellEditorComponent (JTable table, Object value,
                boolean isSelected, int row, int column)
        {
            JPanel c = makeComponent (table, value);
            // The editor panel is always styled as focused, while the renderer passes the real
            // focus state.
            GeneralTableCellRenderer.configureComponent (c, table, isSelected, true, row, column);
            return c;
        }

        public Object getCellEditorValue ()
        {
            return newPos;
        }

        public Component getTableCellRendererComponent (JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            JPanel c = makeComponent (table, value);
            GeneralTableCellRenderer.configureComponent (c, table, isSelected, hasFocus, row, column);
            return c;
        }
    }

    /**
     * Text renderer that builds a marker from the possible moves: with 3 rows, position 0 shows
     * "-Down-", position 1 shows "-Up-Down-" and position 2 shows "-Up-"; a single row shows "-".
     */
    public static class PositionCellRenderer extends GeneralTableCellRenderer
    {
        GeneralTable table;

        public PositionCellRenderer (GeneralTable table)
        {
            this.table = table;
        }

        public void setValue (Object value)
        {
            String foo = "-";
            int val = (Integer) value;
            if (val > 0)
            {
                foo += "Up-";
            }
            if (val < table.getRowCount () - 1)
            {
                foo += "Down-";
            }
            super.setValue (foo);
        }
    }

    public CellStyleTable (boolean columns)
    {
        CellStyleTableModel model = new CellStyleTableModel ();
        setModel (model);
        // The model is given a back-reference to this table after it is installed.
        model.setTable (this);
        addMouseListener (new MouseHandler ());

        // A single PropertyCellEditor renders and edits every cell whose column class is a color,
        // a font, a fixed or proportional font, or either formatting type, so these types share
        // one editing path.
        PropertyCellEditor pce = new PropertyCellEditor ();
        setCellEditor (pce);
        setDefaultRenderer (Color.class, pce);
        setDefaultRenderer (Font.class, pce);
        setDefaultEditor (Color.class, pce);
        setDefaultEditor (Font.class, pce);
        setDefaultRenderer (SwingFontEditor.FixedFont.class, pce);
        setDefaultRenderer (SwingFontEditor.PropFont.class, pce);
        setDefaultEditor (SwingFontEditor.FixedFont.class, pce);
        setDefaultEditor (SwingFontEditor.PropFont.class, pce);
        setDefaultRenderer (GeneralTableCellFormatting.class, pce);
        setDefaultEditor (GeneralTableCellFormatting.class, pce);
        setDefaultRenderer (NumberCellFormatting.class, pce);
        setDefaultEditor (NumberCellFormatting.class, pce);
        
        GeneralTableColumnModel cm = getGeneralColumnModel ();

        PositionCellEditor positionCellEditor = new PositionCellEditor ();
        // findModelIndex turns a model column index into its place in the column model; the column
        // is then fetched from that place.
        TableColumn positionColumn = cm.getColumn (cm.findModelIndex (CellStyleTableModel.IX_POSITION));
        positionColumn.setCellRenderer (positionCellEditor);
        positionColumn.setCellEditor (positionCellEditor);

        InheritableBooleanEditor ibe = new InheritableBooleanEditor ();
        TableColumn alternationColumn =
                cm.getColumn (cm.findModelIndex (CellStyleTableModel.IX_ALTERNATION));
        alternationColumn.setCellRenderer (ibe);
        alternationColumn.setCellEditor (ibe);

        // Dragging is enabled in both modes, but only the columns mode installs
        // CellStyleTransferHandler.
        setDragEnabled (true);
        if (columns)
        {
            setDragEnabled (true);
            setTransferHandler (new CellStyleTransferHandler ());
        }
        else
        {
            // Without columns, the visible column is hidden.
            setColumnVisible (CellStyleTableModel.IX_VISIBLE, false);
        }
        // Width and position are always hidden, so the position editor installed above appears
        // only if that column is shown later.
        setColumnVisible (CellStyleTableModel.IX_WIDTH, false);
        setColumnVisible (CellStyleTableModel.IX_POSITION, false);
    }

    public void setColumnVisible (int modelIndex, boolean visible)
    {
        // Columns are looked up by model index, so this works even after the user moves columns
        // around.
        GeneralTableColumn gtc =
                getGeneralColumnModel ().getGeneralColumn (
                        getGeneralColumnModel ().findModelIndex (modelIndex));

        // A model index with no matching column in the column model is ignored without error.
        if (gtc != null)
        {
            gtc.setVisible (visible);
        }
    }

    public void setStyle (Style style, int startStyle, int styleCount)
    {
        setStyle (style, startStyle, styleCount, null);
    }

    /**
     * columnModel is passed to the model as is; the shorter overload passes null.
     */
    public void setStyle (Style style, int startStyle, int styleCount,
            GeneralTableColumnModel columnModel)
    {
        CellStyleTableModel model = (CellStyleTableModel) getModel ();
        model.setStyle (style, startStyle, styleCount, columnModel);

        // Combines the settable bitmasks of every style in the range with bitwise OR; a null style
        // leaves 0, which hides every property column below.
        int usedSettable = 0;
        if (style != null)
        {
            for (int i = startStyle; i < startStyle + styleCount; i++)
            {
                usedSettable |=
                        style.getDescriptor ().getCellStyleDescriptor (i).getSettable ();
            }
        }

        // only show the columns whose properties are settable for at least one of the styles
        setColumnVisible (CellStyleTableModel.IX_BACKGROUND,
                (usedSettable & CellStyleDescriptor.SETTABLE_BACKGROUND) != 0);
        // For example, if one style may set only the background and another only a fixed font, the
        // background and font columns are shown and the foreground, alternation and formatting
        // columns are hidden.
        setColumnVisible (CellStyleTableModel.IX_FOREGROUND,
                (usedSettable & CellStyleDescriptor.SETTABLE_FOREGROUND) != 0);
        // The font column covers all three font kinds, so any one of their flags is enough to show
        // it.
        setColumnVisible (
                CellStyleTableModel.IX_FONT,
                (usedSettable & CellStyleDescriptor.SETTABLE_FONT) != 0 ||
                (usedSettable & CellStyleDescriptor.SETTABLE_FONT_FIXED) != 0 ||
                (usedSettable & CellStyleDescriptor.SETTABLE_FONT_PROP) != 0);
        setColumnVisible (CellStyleTableModel.IX_ALTERNATION,
                (usedSettable & CellStyleDescriptor.SETTABLE_ALTERNATING) != 0);
        setColumnVisible (CellStyleTableModel.IX_FORMATTING,
                (usedSettable & CellStyleDescriptor.SETTABLE_FORMATTING) != 0);
    }

}
