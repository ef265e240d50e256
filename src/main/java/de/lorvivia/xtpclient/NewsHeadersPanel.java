/*
 * Renders one row of a GeneralTableModel as a vertical list of name/value pairs, one for each
 * visible column in the column model's current order, and keeps a parallel list of print Header
 * objects. recreate discards and rebuilds every child component from scratch. It runs after any
 * change of row, column model or style, on style property changes, and on column add, move, remove
 * and margin events. The style supplies the column model, colours, fonts and value formatting;
 * model columns 1 and 2 use a separate date formatting and foreground from the theme. Without a
 * column model or a row in range the panel stays empty.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.print.Header;
import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.clienttoolkit.table.GeneralTableColumn;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.xtpclient.settings.CellStyleTable;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.DateFormatCellFormatting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * Shows the visible column values of one table row as a list of headers.
 */
public class NewsHeadersPanel extends JPanel
{
    private GeneralTableModel tableModel;

    /**
     * Model row index shown; it starts at 0 and is range-checked in recreate, so a negative or too
     * large value simply empties the panel.
     */
    private int rowModelIx;
    private Style style;
    private GeneralTableColumnModel columnModel;
    private List<Header> headers;

    private Color bodyDateForeground;
    private GeneralTableCellFormatting bodyDateFormatting;

    private static JComponent makeL(final String title)
    {
        // The HTML label text makes the column name bold with a trailing colon, so "Date" becomes
        // a bold "Date: ".
        return new JLabel("<html><b>"+ title +": </b></html>");
    }

    private PropertyChangeListener styleChangeHandler = new PropertyChangeListener()
    {
        public void propertyChange(final PropertyChangeEvent evt)
        {
            recreate();
        }
    };

    private TableColumnModelListener columnModelHandler = new TableColumnModelListener()
    {
        public void columnAdded(final TableColumnModelEvent e) { recreate(); }
        public void columnMoved(final TableColumnModelEvent e) { recreate(); }
        public void columnRemoved(final TableColumnModelEvent e) { recreate(); }
        public void columnMarginChanged(final ChangeEvent e) { recreate(); }
        // Column selection does not change what is shown, so it triggers no rebuild.
        public void columnSelectionChanged(final ListSelectionEvent e) { /* ignored */ }
    };

    public NewsHeadersPanel(final GeneralTableModel tableModel)
    {
        this.tableModel = tableModel;
        this.headers = new ArrayList<Header>();
        this.setLayout(new Lameout());
        recreate();
    }

    public void showStyleEditDialog()
    {
        if (style != null)
        {
            final NiftyDialog dialog = new NiftyDialog(JOptionPane.getFrameForComponent(this),"Edit Columns",true);
            CellStyleTable editor = new CellStyleTable(true);
            // The editor covers the descriptor's column cell styles, starting at the index for
            // column 0, and receives the column model used by this panel.
            editor.setStyle(style,style.getDescriptor().getColumnCellStyleIndex(0),style.getDescriptor().getColumnCellStyleCount(),columnModel);
            dialog.getContentPane().add(new GeneralTableScrollPane(editor),BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        }
    }

    public void recreate()
    {
        // Components and headers are cleared together so they stay in step: after a rebuild
        // headers holds exactly one entry per visible column, or none.
        removeAll();
        headers.clear();
        if (rowModelIx >= 0 && rowModelIx < tableModel.getRowCount() && columnModel != null)
        {
            GBCHelper gbc = new GBCHelper();
            for (int i=0;i< columnModel.getColumnCount();i++)
            {
                final GeneralTableColumn column = columnModel.getColumn(i);
                if (column.isVisible())
                {
                    final int colModelIx = column.getModelIndex();
                    final String headerName = tableModel.getColumnName(colModelIx);
                    // In cdStyle mode no name label is added; the larger bold font applied further
                    // down sets the values apart instead.
                    if (!XTPMain.newsHeaders_cdStyle)
                    {
                        add(makeL(headerName),gbc.x(0).fillNone().weightx(0).east());
                    }
                    JTextArea ta = new JTextArea()
                    {
                        @Override
                        public Dimension getMinimumSize()
                        {
                            // A zero minimum width lets the value wrap to the panel width instead
                            // of forcing the panel wider.
                            return new Dimension(0,super.getMinimumSize().height);
                        }
                    };
                    ta.setBorder(null);
                    ta.setName("newsHeadersPanel.header");
                    ta.setLineWrap(true);
                    ta.setWrapStyleWord(true);
                    ta.setEditable(false);
                    GeneralTableCellFormatting formatting;
                    Object value = tableModel.getValueAt(rowModelIx,colModelIx);
                    // Styling and formatting apply only when a style is set and the cell has a
                    // value; otherwise the text area keeps its defaults.
                    if (style != null && value != null)
                    {
                        Color foreground = null;
                        // Model columns 1 and 2 use the bodyDate formatting and theme foreground
                        // prepared in setStyle instead of the row's formatting style.
                        if (colModelIx == 1 || colModelIx == 2)
                        {
                            formatting = bodyDateFormatting;
                            foreground = bodyDateForeground;
                        }
                        else
                        {
                            formatting = style.getTableCellFormatting(tableModel.getCellFormattingStyle(rowModelIx,colModelIx));
                        }
                        final int foregroundStyle = tableModel.getCellForegroundStyle(rowModelIx,colModelIx);
                        final int backgroundStyle = tableModel.getCellBackgroundStyle(rowModelIx,colModelIx);
                        final int fontStyle = tableModel.getCellFontStyle(rowModelIx,colModelIx);
                        if (formatting != null)
                        {
                            value = formatting.processValue(value);
                        }
                        final Color background = style.getTableCellBackground(backgroundStyle);
                        if (background != null)
                        {
                            ta.setBackground(background);
                        }
                        // A theme foreground, when present, wins over the row's foreground style;
                        // the style colour is only a fallback.
                        if (foreground == null)
                        {
                            foreground = style.getTableCellForeground(foregroundStyle);
                        }
                        if (foreground != null)
                        {
                            ta.setForeground(foreground);
                        }
                        Font font = style.getTableCellFont(fontStyle);
                        if (font != null)
                        {
                            if (XTPMain.newsHeaders_cdStyle && colModelIx != 1 && colModelIx != 2)
                            {
                                // In cdStyle mode the font of every column except model columns 1
                                // and 2 grows by two points and turns bold, so a 12 pt cell font
                                // becomes 14 pt bold.
                                font = font.deriveFont(Font.BOLD,font.getSize()+2);
                            }
                            ta.setFont(font);
                        }
                    }
                    // A null value leaves both the text area and the header value empty, yet
                    // headers still gets an entry for the column.
                    String headerValue = "";
                    if (value != null)
                    {
                        String s = value.toString();
                        headerValue = s;
                        ta.setText(s);
                    }
                    // Grid column 1 holds the value and takes all extra width, while the label
                    // sits right-aligned in grid column 0.
                    add(ta,gbc.x(1).fillH().weightx(1).west());
                    headers.add(new Header(headerValue,headerName));
                }
            }
        }
        // revalidate makes the layout pick up the replaced children.
        revalidate();
    }

    public void setRow(final int rowModelIx)
    {
        this.rowModelIx = rowModelIx;
        recreate();
    }

    public void setColumnModel(final GeneralTableColumnModel columnModel)
    {
        // The listener moves only on a real change, so it is never registered twice on the same
        // model.
        if (this.columnModel != columnModel)
        {
            if (this.columnModel != null)
            {
                this.columnModel.removeColumnModelListener(columnModelHandler);
            }
            this.columnModel = columnModel;
            if (columnModel != null)
            {
                columnModel.addColumnModelListener(columnModelHandler);
            }
            recreate();
        }
    }

    public Style getStyle()
    {
        return style;
    }

    public void setStyle(final Style style)
    {
        if (this.style != style)
        {
            if (this.style != null)
            {
                this.style.removePropertyChangeListener(styleChangeHandler);
            }
            this.style = style;
            if (style != null)
            {
                style.addPropertyChangeListener(styleChangeHandler);
            }
            // The column model is taken from the style, so the visible columns and their order
            // follow the style.
            setColumnModel(style == null ? null : style.getTableColumnModel());

            bodyDateForeground = style == null ? null : CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(),"bodyDate",null);
            bodyDateFormatting = style == null ? null : new DateFormatCellFormatting(style.getDescriptor().getID(),"bodyDate");

            // Runs after the date settings are updated, because setColumnModel may already have
            // rebuilt the panel with the previous ones.
            recreate();
        }
    }

    public List<Header> getHeaders()
    {
        // Returns the same list instance that recreate clears and refills, so callers see the
        // result of later rebuilds.
        return headers;
    }
}
