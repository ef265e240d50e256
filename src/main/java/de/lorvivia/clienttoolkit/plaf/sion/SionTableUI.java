/*
 * Acts as the table delegate that adds scaling, copy support and an optional drag mode, and
 * forwards column geometry to GeneralTable when the table is one. installUI sets a shared
 * copy-only transfer handler unless the application chose its own. It also registers a shared
 * scale listener that rescales either the table style or the plain column widths. When the
 * UIManager flag Table.dragUnselectedChangesSelection is FALSE, the base mouse listener no longer
 * sees drags. A DnDSupport mouse handler is added instead, and it may start a drag only when the
 * transfer handler offers source actions.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.dnd.DnDSupport;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableColumn;
import de.lorvivia.clienttoolkit.table.GeneralTableStyle;
import de.lorvivia.clienttoolkit.table.ScalableGeneralTableStyle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableColumn;

public class SionTableUI extends ExtendedBasicTableUI {

    /**
     * Exports the table only as a copy; implementing UIResource marks it as installed by the look
     * and feel, so installUI may replace it later.
     */
    private static class SionTableTransferHandler extends TransferHandler implements UIResource {
        protected Transferable createTransferable(JComponent c) {
            if (c instanceof JTable) {
                JTable table = (JTable) c;
                return Util.createTableTransferable(table);
            }
            // Non-table components yield no transferable, so nothing is exported.
            return null;
        }

        public int getSourceActions(JComponent c) {
            return COPY;
        }
    }

    /**
     * The handler class has no fields, so one instance is shared by all tables.
     */
    private static final TransferHandler SION_TABLE_TRANSFER_HANDLER = new SionTableTransferHandler();

    private static PropertyChangeListener propertyChangeHandler = new ScalableUISupport.PropertyChangeHandler() {
        // One listener serves every table, so all state comes from the component and the cache
        // passed in. It records the new factor as a client property first. For a GeneralTable, a
        // scalable style rescales through the table's style cache and any other style is set
        // again. A plain table has each preferred width multiplied by new over old factor and
        // truncated, so 100 at 1.0 becomes 150 at 1.5.
        public void scaleFactorChanged(JComponent c, ScalableUISupport.ScaleCache scaleCache, double oldScaleFactor) {
            c.putClientProperty("JComponent.scaleFactor", scaleCache.scaleFactor);
            if (c instanceof GeneralTable) {
                GeneralTableStyle style = ((GeneralTable) c).getStyle();
                if (style instanceof ScalableGeneralTableStyle) {
                    ScalableGeneralTableStyle.ScaleCache styleScaleCache = ((GeneralTable) c).getStyleScaleCache();
                    ((ScalableGeneralTableStyle) style).scaleFactorChanged(styleScaleCache, scaleCache.scaleFactor);
                } else if (style != null) {
                    ((GeneralTable) c).setStyle(style);
                }
            } else {
                JTable table = (JTable) c;
                for (int i = 0; i < table.getColumnCount(); i++) {
                    TableColumn column = table.getColumnModel().getColumn(i);
                    int width = column.getPreferredWidth();
                    column.setPreferredWidth((int) (((double) width) * scaleCache.scaleFactor / oldScaleFactor));
                }
            }
        }
    };

    public static ComponentUI createUI(JComponent c) {
        return new SionTableUI();
    }

    /**
     * Per-UI scale state passed to installScalableUI; createTableSize reads its factor.
     */
    private final ScalableUISupport.ScaleCache scaleCache = new ScalableUISupport.ScaleCache();

    private MouseInputListener mouseInputHandler;

    public void installUI(JComponent c) {
        super.installUI(c);
        SionUtilities.installStandardDefaults(c, "Table.");
        TransferHandler th = table.getTransferHandler();
        // Keeps a handler the application set and replaces only a missing one or one installed by
        // a look and feel.
        if (th == null || (th instanceof UIResource)) {
            table.setTransferHandler(SION_TABLE_TRANSFER_HANDLER);
        }
        ScalableUISupport.installScalableUI(c, scaleCache, propertyChangeHandler);
        if (Boolean.FALSE.equals(UIManager.get("Table.dragUnselectedChangesSelection"))) {
            // canStartDrag reports the source actions of whatever handler the table has when the
            // drag begins, or NONE when there is none.
            mouseInputHandler = new DnDSupport.DefaultMouseInputHandler(0) {
                @Override
                public int canStartDrag(Point origin) {
                    TransferHandler th = table.getTransferHandler();
                    return th == null ? TransferHandler.NONE : th.getSourceActions(table);
                }
            };
            table.addMouseListener(mouseInputHandler);
            table.addMouseMotionListener(mouseInputHandler);
        }
    }

    public void uninstallUI(JComponent c) {
        // Removes the drag handler only when installUI added one.
        if (mouseInputHandler != null) {
            table.removeMouseListener(mouseInputHandler);
            table.removeMouseMotionListener(mouseInputHandler);
        }
        // Clears the scale client property that the scale listener sets.
        table.putClientProperty("JComponent.scaleFactor", null);
        ScalableUISupport.uninstallScalableUI(c, propertyChangeHandler);
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    /**
     * Each column hook below defers to GeneralTable when the table is one and otherwise keeps the
     * base behaviour.
     */
    protected int getColumnMargin() {
        if (table instanceof GeneralTable) {
            return ((GeneralTable) table).getColumnMargin();
        }
        return super.getColumnMargin();
    }

    protected TableColumn getColumn(int column) {
        if (table instanceof GeneralTable) {
            return ((GeneralTable) table).getColumn(column);
        }
        return super.getColumn(column);
    }

    protected int getColumnWidth(int column) {
        if (table instanceof GeneralTable) {
            return ((GeneralTable) table).getColumnWidth(column);
        }
        return super.getColumnWidth(column);
    }

    /**
     * Visibility is decided by the column type rather than the table type, so a GeneralTableColumn
     * is checked even in a plain table.
     */
    protected boolean isColumnVisible(TableColumn column) {
        if (column instanceof GeneralTableColumn) {
            return ((GeneralTableColumn) column).isVisible();
        }
        return super.isColumnVisible(column);
    }

    protected int displayIndexForColumn(TableColumn aColumn) {
        if (table instanceof GeneralTable) {
            return ((GeneralTable) table).displayIndexForColumn(aColumn);
        }
        return super.displayIndexForColumn(aColumn);
    }

    protected Dimension createTableSize(long width) {
        // Scales the requested width by the current factor before sizing: 200 at 1.25 becomes 250.
        return super.createTableSize(Math.round(width * scaleCache.scaleFactor));
    }

    protected boolean shouldRenderHorizontalLineBelow(int row) {
        if (table instanceof GeneralTable) {
            return ((GeneralTable) table).getShowHorizontalLineBelow(row);
        }
        // Plain tables draw a line below every row.
        return true;
    }

    /**
     * Creates the mouse listener for the JTable.
     */
    protected MouseInputListener createMouseInputListener() {
        // The base listener is built first, so it still handles clicks, presses, releases, enters,
        // exits and moves.
        final MouseInputListener delegateListener = super.createMouseInputListener();
        // Unless the flag is exactly Boolean.FALSE, including when it is unset, the base listener
        // is used unchanged.
        if (!Boolean.FALSE.equals(UIManager.get("Table.dragUnselectedChangesSelection"))) {
            return delegateListener;
        }
        return new MouseInputListener() {
            // Swallowing drags keeps the base listener's drag handling from running alongside the
            // drag-and-drop handler that installUI adds under the same flag.
            public void mouseDragged(MouseEvent e) {
                // don't pass this on to the super implementation
            }

            public void mouseClicked(MouseEvent e) {
                delegateListener.mouseClicked(e);
            }

            public void mousePressed(MouseEvent e) {
                delegateListener.mousePressed(e);
            }

            public void mouseReleased(MouseEvent e) {
                delegateListener.mouseReleased(e);
            }

            public void mouseEntered(MouseEvent e) {
                delegateListener.mouseEntered(e);
            }

            public void mouseMoved(MouseEvent e) {
                delegateListener.mouseMoved(e);
            }

            public void mouseExited(MouseEvent e) {
                delegateListener.mouseExited(e);
            }
        };
    }

    /**
     * Draws a line along the top of the first selected row and the bottom of the last, both inside
     * the rectangle: r.y 20 and height 16 put the bottom line at 35. Restores the colour
     * afterwards.
     */
    protected void paintSelected(Graphics g, Rectangle r, boolean firstSelected, boolean lastSelected) {
        Color oldColor = g.getColor();
        g.setColor(XTPSkin.getInstance().getListSelectionBorderColor());
        int bottom = r.y + r.height - 1;
        int right = r.x + r.width - 1;
        if (firstSelected) {
            g.drawLine(r.x, r.y, right, r.y);
        }
        if (lastSelected) {
            g.drawLine(r.x, bottom, right, bottom);
        }
        g.setColor(oldColor);
    }

    /**
     * Painting goes through SionUtilities.paintUI instead of the base update.
     */
    public void update(Graphics g, JComponent c) {
        SionUtilities.paintUI(g, c, this);
    }

}
