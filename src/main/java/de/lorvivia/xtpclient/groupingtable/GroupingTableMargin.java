/*
 * Draws a narrow strip beside a GeneralTable that shows the level-0 grouping of the visible rows.
 * A click toggles a group's expansion, and a vertical drag changes how many sub-members a group
 * has. setTable attaches handlers to the table, its model and its row sorter; a "model" or
 * "sorter" property change re-attaches them, and structural changes repaint the strip. Hit-testing
 * and painting turn margin y values into table y values through the two components' screen
 * positions, so both must be showing. UIManager's "GroupingTable.showButtons" picks the drawing
 * style: boxed buttons on group heads, or a compact line mode with connectors between related
 * rows.
 */
package de.lorvivia.xtpclient.groupingtable;

import de.lorvivia.clienttoolkit.paintsource.PaintSource;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorterEvent;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorterListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class GroupingTableMargin extends JComponent {
    private static final int MARGIN_WIDTH = 14;

    /**
     * Uses the UIManager "GroupingTable.marginWidth" value only when it is an Integer; if it is
     * absent or of any other type, the width is 14.
     */
    public static int getMarginWidth() {
        Object marginWidthValue = UIManager.get("GroupingTable.marginWidth");
        return (marginWidthValue instanceof Integer) ? (Integer) marginWidthValue : MARGIN_WIDTH;
    }

    private GeneralTable table;
    private GroupingTableModel tableModel;
    private GeneralRowSorter<?> rowSorter;
    /**
     * A press records the group head and its starting sub-member count, a drag sets a new count
     * from the whole rows moved, and a release ends the drag.
     */
    private MouseInputListener mouseInputHandler = new MouseInputListener() {
        private int dragRowModelIx = -1;
        private int dragStartY;
        private int dragStartMaxLevels = -1;

        @Override
        public void mouseClicked(MouseEvent event) {
            if (event.getButton() != MouseEvent.BUTTON1) return;
            expandNodeAt(event.getY());
        }

        @Override
        public void mousePressed(MouseEvent event) {
            if (event.getButton() != MouseEvent.BUTTON1) return;
            int rowModelIx = getModelRowAt(event.getY());
            if (rowModelIx == -1) return;
            dragStartY = event.getY();
            // Moves to the group head by subtracting the member index, e.g. model row 7 with
            // member index 2 gives head 5.
            rowModelIx -= tableModel.getGroupMemberIndex(0, rowModelIx);
            dragRowModelIx = rowModelIx;
            // Baseline for the drag; each drag event sets an absolute count from this value, so
            // counts do not build up across events.
            dragStartMaxLevels = tableModel.getGroupSubMemberCount(0, rowModelIx);
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            // With -1 stored, later motion events are ignored until the next valid press.
            dragRowModelIx = -1;
        }

        @Override
        public void mouseEntered(MouseEvent event) {

        }

        @Override
        public void mouseExited(MouseEvent event) {

        }

        @Override
        public void mouseDragged(MouseEvent event) {
            if (tableModel == null || dragRowModelIx == -1) return;
            // Integer division truncates toward zero: with 16-pixel rows a 40-pixel drag down
            // gives 2, and a 10-pixel drag up gives 0.
            int extraRows = (event.getY() - dragStartY) / table.getRowHeight();
            // Clamped at zero, e.g. a start count of 1 dragged up 3 rows gives max(0, -2) = 0.
            int newMaxLevel = Math.max(0, dragStartMaxLevels + extraRows);
            tableModel.setGroupSubMemberCount(0, dragRowModelIx, newMaxLevel);
        }

        @Override
        public void mouseMoved(MouseEvent event) {

        }
    };
    private TableModelListener tableModelHandler = new TableModelListener() {
        @Override
        public void tableChanged(TableModelEvent e) {
            // Cell updates that name a specific column (type UPDATE or UPDATE_NO_RESORT) are skipped, since
            // they leave the grouping structure drawn here unchanged; everything else repaints.
            if (!((e.getType() == TableModelEvent.UPDATE || e.getType() == GeneralTableModel.TABLE_MODEL_EVENT_TYPE_UPDATE_NO_RESORT) && e.getColumn() != TableModelEvent.ALL_COLUMNS)) {
                repaint();
            }
        }
    };
    private GeneralRowSorterListener rowSorterHandler = new GeneralRowSorterListener() {
        @Override
        public void sorterChanged(GeneralRowSorterEvent event) {
            repaint();
        }
    };
    private PropertyChangeListener propertyChangeHandler = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("model".equals(evt.getPropertyName())) {
                // The cast throws ClassCastException if the table is given a model that is not a
                // GroupingTableModel.
                setModel((GroupingTableModel)table.getModel());
            }
            if ("sorter".equals(evt.getPropertyName())) {
                setRowSorter(table.getGeneralRowSorter());
            }
            // Repaints on every table property change, not only model or sorter changes.
            repaint();
        }
    };
    /**
     * Row positions are drawn relative to the table's screen position, so any resize, move or
     * visibility change of the table repaints the strip.
     */
    private ComponentListener componentHandler = new ComponentListener() {
        @Override
        public void componentResized(ComponentEvent e) {
            repaint();
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            repaint();
        }

        @Override
        public void componentShown(ComponentEvent e) {
            repaint();
        }

        @Override
        public void componentHidden(ComponentEvent e) {
            repaint();
        }
    };

    public GroupingTableMargin(GeneralTable table) {
        this.table = table;
        // Because table is assigned first, setTable runs its removal step on this same table
        // before it adds the handlers.
        setTable(table);
    }

    private int getModelRowAt(int y) {
        if (table == null) return -1;
        // Only y matters; it is shifted into table coordinates, and rowAtPoint returns -1 above or
        // below all rows.
        int rowViewIx = table.rowAtPoint(new Point(0, y - getTableY()));
        return rowViewIx == -1 ? -1 : table.convertRowIndexToModel(rowViewIx);
    }

    private int getViewRowAt(int y) {
        if (table == null) return -1;
        // Same lookup without model conversion, because painting walks rows in view order.
        return table.rowAtPoint(new Point(0, y - getTableY()));
    }

    public void expandNodeAt(int y) {
        int row = getModelRowAt(y);
        if (row == -1) return;
        tableModel.toggleGroupExpanded(0, row);
    }

    /**
     * Detaches every handler from the previous table before attaching to the new one, so no table
     * keeps calling this margin; null clears the model and sorter too.
     */
    public void setTable(GeneralTable table) {
        if (this.table != null) {
            this.table.removePropertyChangeListener(propertyChangeHandler);
            this.table.removeComponentListener(componentHandler);
            removeMouseListener(mouseInputHandler);
            removeMouseMotionListener(mouseInputHandler);
        }

        this.table = table;

        if (table != null) {
            table.addPropertyChangeListener(propertyChangeHandler);
            table.addComponentListener(componentHandler);
            addMouseListener(mouseInputHandler);
            addMouseMotionListener(mouseInputHandler);
            setModel((GroupingTableModel)table.getModel());
            setRowSorter(table.getGeneralRowSorter());
        } else {
            setModel(null);
            setRowSorter(null);
        }
    }

    /**
     * Moves the single model listener, so only the current model triggers repaints.
     */
    private void setModel(GroupingTableModel model) {
        if (tableModel != null) {
            tableModel.removeTableModelListener(tableModelHandler);
        }
        tableModel = model;
        if (model != null) {
            model.addTableModelListener(tableModelHandler);
        }
    }

    private void setRowSorter(GeneralRowSorter<?> rowSorter) {
        if (this.rowSorter != null) {
            this.rowSorter.removeRowSorterListener(rowSorterHandler);
        }
        this.rowSorter = rowSorter;
        if (rowSorter != null) {
            rowSorter.addRowSorterListener(rowSorterHandler);
        }
    }

    public void checkSize() {
        if (table == null) return;
        // Only sets the size; callers must invoke it again whenever the table height changes.
        setSize(new Dimension(getMarginWidth(), table.getHeight()));
    }

    private int getTableY() {
        // E.g. table top at screen y 120 and margin top at 100 gives 20; getLocationOnScreen
        // throws if either component is not showing.
        return table.getLocationOnScreen().y - getLocationOnScreen().y;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (table == null) return;
        // getBoolean yields false when the key is absent, which selects line mode.
        boolean showButtons = UIManager.getBoolean("GroupingTable.showButtons");
        Color buttonForeground = UIManager.getColor("GroupingTable.buttonForeground");
        Color buttonBorderColor = UIManager.getColor("GroupingTable.buttonBorderColor");
        PaintSource ps = SionUtilities.getPaintSource("GroupingTable.buttonBackgroundPaintSource");

        g.setColor(table.getBackground());
        int x = 1;
        int tableY = getTableY();
        if (!showButtons) {
            // for the line mode, we need a background
            g.fillRect(0, tableY, getWidth(), table.getHeight());
        }

        g.setColor(table.getGridColor());
        Rectangle clipBounds = g.getClipBounds();

        int firstRowViewIx = getViewRowAt(clipBounds.y);
        // Seeds the previous-row model index with the row just above the clip, so the first
        // painted row can still draw its connector upward; -1 when the clip starts at row 0 or
        // past the rows.
        int lastRowModelIx = (firstRowViewIx <= 0) ? -1
                : table.convertRowIndexToModel(firstRowViewIx - 1);
        if (firstRowViewIx != -1) {
            int lastRowViewIx = getViewRowAt(clipBounds.y + clipBounds.height);
            if (lastRowViewIx == -1) {
                // When the clip extends below the last row, painting runs to the final view row.
                lastRowViewIx = table.getRowCount() - 1;
            } else {
                // Paints one row past the clip bottom, clamped to the last index, e.g. with rows
                // 0-9 a clip ending on row 9 gives min(10, 9) = 9.
                lastRowViewIx = Math.min(lastRowViewIx + 1, table.getRowCount() - 1);
            }

            // Starting at -1 means the first painted row never trims the top of its connector.
            int lastChildIndex = -1;
            for (int viewIx = firstRowViewIx; viewIx <= lastRowViewIx; viewIx++) {
                int rowModelIx = table.convertRowIndexToModel(viewIx);
                int childIndex = tableModel.getGroupMemberIndex(0, rowModelIx);
                int childCount = tableModel.getGroupSubMemberCount(0, rowModelIx);
                // Vertical centre of the row in margin coordinates, e.g. tableY 20, view row 3,
                // height 16 gives 20 + 48 + 8 = 76.
                int y = tableY + viewIx * table.getRowHeight() + table.getRowHeight() / 2;

                // Ungrouped rows draw nothing but still become the previous row for the next
                // iteration.
                if (!tableModel.isGrouped(0, rowModelIx)) {
                    lastChildIndex = childIndex;
                    lastRowModelIx = rowModelIx;
                    continue;
                }
                if (showButtons) {
                    // Only group heads get a button; this continue also skips the previous-row
                    // update, which only line mode reads.
                    if (childIndex != 0) continue;
                    g.setColor(buttonBorderColor);
                    // The 12-pixel drawRect covers 13 pixels centred on y, and the fill is inset
                    // one pixel inside it.
                    g.drawRect(x + 0, y - 6, 12, 12);
                    Graphics2D g2d =  ((Graphics2D)g);
                    g2d.setPaint(ps.createPaint(new Rectangle(x + 1, y - 5, 11, 11), this));
                    g2d.fillRect(x + 1, y - 5, 11, 11);
                    g.setColor(buttonForeground);
                    g.drawLine(x + 3, y, x + 9, y);
                    // A sub-member count of 0 adds the vertical stroke, turning the minus into a
                    // plus.
                    if (childCount == 0) {
                        g.drawLine(x + 6, y - 3, x + 6, y + 3);
                    }
                } else {
                    if (childIndex == 0) {
                        g.drawRect(x + 0, y - 3, 6, 6);
                        g.drawLine(x + 2, y, x + 4, y);
                        if (childCount == 0) {
                            g.drawLine(x + 3, y - 1, x + 3, y + 1);
                        }
                    } else {
                        g.drawLine(x + 3, y, x + 5, y);
                        // The last member gets a diamond; e.g. with a count of 3 the members are
                        // indexed 1 to 3 and row 3 gets it.
                        if (childIndex == childCount) {
                            g.fillPolygon(new int[] {x + 6, x + 9, x + 12, x + 9},
                                    new int[] {y, y + 3, y, y - 3},
                                    4);
                        }
                    }
                    // Joins the centres of related consecutive rows, trimming 3 pixels at either
                    // end that is a head so the line stops at the edge of the 7-pixel box spanning
                    // y-3 to y+3.
                    if (viewIx != 0 && tableModel.isRelated(0, rowModelIx, lastRowModelIx)) {
                        int top = y - table.getRowHeight();
                        int bottom = y;
                        if (lastChildIndex == 0) {
                            top += 3;
                        }
                        if (childIndex == 0) {
                            bottom -= 3;
                        }
                        g.drawLine(x + 3, top, x + 3, bottom);
                    }
                }
                lastChildIndex = childIndex;
                lastRowModelIx = rowModelIx;
            }
        }
        // in line mode, close the margin with a bottom line when the table shows horizontal lines
        if (!showButtons && table.getShowHorizontalLines()) {
            // Drawn on the table's last pixel row across the full margin width.
            g.drawLine(0, tableY + table.getHeight() - 1, getWidth() - 1, tableY + table.getHeight() - 1);
        }
    }
}
