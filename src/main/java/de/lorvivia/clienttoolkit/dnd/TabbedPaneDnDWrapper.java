/*
 * Wraps a JTabbedPane in a layered pane so its tabs can be reordered by dragging, with a snapshot
 * of the dragged tab and an insertion line drawn above it on the drag layer. Internal frames
 * dropped on a tab are passed to a Handler, and a popup-trigger drop offers move or copy.
 * canStartDrag records dragTabIndex and builds the tab image. dragOver turns the cursor into an
 * insertion slot through getTargetTabIndex and places the line with configureTargetShape.
 * handleDrop hands the slot to handler.moveTab, and dragDropEnd resets the shared drag state.
 */
package de.lorvivia.clienttoolkit.dnd;

import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.desktop.DesktopInternalFrameSwitcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

public class TabbedPaneDnDWrapper extends JLayeredPane {
    /**
     * Thickness in pixels of the insertion line across the tab strip.
     */
    private static final int LINEWIDTH = 3;

    /**
     * Reorders tabs with the static moveTab and declines every internal-frame drop by returning
     * false.
     */
    public static class DefaultHandler implements Handler {
        @Override
        public void moveTab(JTabbedPane tabbedPane, int oldTabIndex, int newTabIndex) {
            TabbedPaneDnDWrapper.moveTab(tabbedPane, oldTabIndex, newTabIndex);
        }

        @Override
        public boolean handleInternalFrameDrop(int dropAction, JInternalFrame frame, int dropTabIndex) {
            return false;
        }
    }

    /**
     * The boolean from handleInternalFrameDrop becomes the drop result in handleDrop; from the
     * popup menu it is ignored.
     */
    public interface Handler {
        void moveTab(JTabbedPane tabbedPane, int oldTabIndex, int newTabIndex);
        boolean handleInternalFrameDrop(int dropAction, JInternalFrame frame, int dropTabIndex);
    }

    /**
     * newTabIndex is an insertion slot numbered before removal, from 0 to tabCount. Example: tabs
     * A B C D, moveTab(0, 3) removes A to give B C D, lowers the slot to 2 and inserts, giving B C
     * A D. A negative slot or one equal to oldTabIndex does nothing.
     */
    public static void moveTab(JTabbedPane tabbedPane, int oldTabIndex, int newTabIndex) {
        if (newTabIndex < 0 || oldTabIndex == newTabIndex) {
            return;
        }
        // Every per-tab property is read before removal, because removeTabAt discards them and
        // insertTab restores only title, icon, component and tooltip.
        Component component = tabbedPane.getComponentAt(oldTabIndex);
        String title = tabbedPane.getTitleAt(oldTabIndex);
        Icon icon = tabbedPane.getIconAt(oldTabIndex);
        Icon disabledIcon = tabbedPane.getDisabledIconAt(oldTabIndex);
        String toolTipText = tabbedPane.getToolTipTextAt(oldTabIndex);
        boolean enabled = tabbedPane.isEnabledAt(oldTabIndex);
        int mnemonic = tabbedPane.getMnemonicAt(oldTabIndex);
        int displayedMnemonicIndex = tabbedPane.getDisplayedMnemonicIndexAt(oldTabIndex);
        Color foreground = tabbedPane.getForegroundAt(oldTabIndex);
        Color background = tabbedPane.getBackgroundAt(oldTabIndex);
        Component tabComponent = tabbedPane.getTabComponentAt(oldTabIndex);
        boolean selected = tabbedPane.getSelectedIndex() == oldTabIndex;
        // Removing the tab shifts every later index down by one, so a slot past the old position
        // must drop by one.
        tabbedPane.removeTabAt(oldTabIndex);
        // adjust index
        if (oldTabIndex < newTabIndex) {
            newTabIndex--;
        }
        // add tab to new index
        tabbedPane.insertTab(title, icon, component, toolTipText, newTabIndex);
        tabbedPane.setDisabledIconAt(newTabIndex, disabledIcon);
        tabbedPane.setEnabledAt(newTabIndex, enabled);
        tabbedPane.setMnemonicAt(newTabIndex, mnemonic);
        tabbedPane.setDisplayedMnemonicIndexAt(newTabIndex, displayedMnemonicIndex);
        tabbedPane.setForegroundAt(newTabIndex, foreground);
        tabbedPane.setBackgroundAt(newTabIndex, background);
        tabbedPane.setTabComponentAt(newTabIndex, tabComponent);
        // Removal can move the selection elsewhere, so it is restored explicitly when the moved
        // tab was selected.
        if (selected) {
            tabbedPane.setSelectedIndex(newTabIndex);
        }
    }

    /**
     * With LEFT or RIGHT placement the tabs stack vertically, so slot and line calculations use
     * the y axis instead of x.
     */
    private static boolean isVertical(JTabbedPane tabbedPane) {
        boolean vertical;
        switch (tabbedPane.getTabPlacement()) {
            case SwingConstants.LEFT:
            case SwingConstants.RIGHT:
                vertical = true;
                break;

            default:
                vertical = false;
                break;
        }
        return vertical;
    }

    /**
     * Turns a point into an insertion slot: the hit tab's index in its first half, index + 1 past
     * its midpoint, and -1 off any tab. Example: a horizontal tab 2 at x=100 with width 60 has its
     * midpoint at 130, so x=140 gives slot 3. Past the last tab's midpoint the result is tabCount.
     */
    private static int getTargetTabIndex(JTabbedPane tabbedPane, Point p) {
        int index = tabbedPane.indexAtLocation(p.x, p.y);
        if (index == -1) {
            return index;
        }
        Rectangle rect = tabbedPane.getBoundsAt(index);
        if (isVertical(tabbedPane)) {
            if (p.y > rect.y + (rect.height / 2)) {
                index++;
            }
        } else {
            if (p.x > rect.x + (rect.width / 2)) {
                index++;
            }
        }
        return index;
    }

    /**
     * dragLayer takes the tab snapshot and follows the cursor; dragShape takes the insertion line.
     * Both sit on DRAG_LAYER above the tabs.
     */
    private DragImage dragLayer = new DragImage();
    private DragShape dragShape = new DragShape();
    /**
     * Index of the tab being dragged out of this pane, or -1 when no drag started here. It is set
     * in canStartDrag and cleared in dragDropEnd.
     */
    private int dragTabIndex = -1;
    private JTabbedPane tabbedPane;
    private Handler handler;
    /**
     * When true, the last tab cannot be dragged and no slot after it (tabCount) is accepted or
     * marked.
     */
    private boolean isLastTabFixed = false;

    public TabbedPaneDnDWrapper(JTabbedPane tabbedPane) {
        this(tabbedPane, null);
    }

    /**
     * A null handler becomes a DefaultHandler. The drag image stays hidden until a drag begins.
     */
    public TabbedPaneDnDWrapper(final JTabbedPane tabbedPane, Handler handler) {
        this.tabbedPane = tabbedPane;
        if (handler == null) {
            handler = new DefaultHandler();
        }
        this.handler = handler;
        add(tabbedPane, JLayeredPane.DEFAULT_LAYER);
        add(dragShape, JLayeredPane.DRAG_LAYER);
        add(dragLayer, JLayeredPane.DRAG_LAYER);
        // The line colour comes from the look-and-feel key "dropLineColor".
        dragShape.setTargetColor(UIManager.getColor("dropLineColor"));
        dragLayer.setVisible(false);
        new DnDSupport(tabbedPane, DnDConstants.ACTION_MOVE) {
            @Override
            protected DragSourceListener createDragSourceHandler() {
                return new DragSourceAdapter() {
                    public void dragEnter(DragSourceDragEvent e) {
                        dragOver(e);
                    }

                    public void dragExit(DragSourceEvent e) {
                        dragLayer.setVisible(false);
                        dragShape.setVisible(false);
                    }

                    public void dragOver(DragSourceDragEvent e) {
                        // convertPointFromScreen changes its argument in place, so a copy keeps
                        // the event's own location intact.
                        Point p = (Point) e.getLocation().clone();
                        SwingUtilities.convertPointFromScreen(p, tabbedPane);
                        int targetIndex = getTargetTabIndex(tabbedPane, p);
                        // Off the tabs, the line and image keep their last position rather than
                        // being hidden.
                        if (targetIndex == -1) {
                            return;
                        }
                        configureTargetShape(tabbedPane, targetIndex);
                        dragLayer.setImageLocation(p);
                        dragLayer.setVisible(true);
                        dragLayer.repaint();

                    }

                    // Runs whether or not the drop succeeded, so the pane is ready for the next
                    // drag.
                    public void dragDropEnd(DragSourceDropEvent e) {
                        dragTabIndex = -1;
                        dragLayer.setVisible(false);
                        dragShape.setVisible(false);
                    }
                };
            }

            @Override
            protected int canStartDrag(Point origin) {
                dragTabIndex = tabbedPane.indexAtLocation(origin.x, origin.y);
                if (dragTabIndex >= 0 && (!isLastTabFixed || dragTabIndex != tabbedPane.getTabCount() - 1)) {
                    Rectangle rect = tabbedPane.getBoundsAt(dragTabIndex);
                    BufferedImage dragTabImage = new BufferedImage(
                            rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
                    Graphics g = dragTabImage.getGraphics();
                    // Shifting by the tab's offset makes print paint the whole pane with the tab's
                    // top-left at the image origin; the rest falls outside the tab-sized image.
                    g.translate(-rect.x, -rect.y);
                    tabbedPane.print(g);
                    // The origin's slot is dragTabIndex or dragTabIndex + 1, both of which
                    // configureTargetShape hides, so the line only appears once the cursor reaches
                    // another slot.
                    configureTargetShape(tabbedPane, getTargetTabIndex(tabbedPane, origin));
                    dragLayer.setImage(dragTabImage);
                    dragLayer.setImageLocation(origin);
                    dragLayer.setVisible(true);
                    return supportedDnDActions;
                }
                return DnDConstants.ACTION_NONE;
            }

            @Override
            protected DataFlavorWrapper[] createImportFlavors() {
                return new DataFlavorWrapper[] {
                        defaultFlavor,
                        new DataFlavorWrapper(DesktopInternalFrameSwitcher.NIFTY_WINDOW_FLAVOR, 3)
                };
            }

            @Override
            protected boolean canAcceptDropLocation(Point dropPoint, DataFlavor flavor) {
                if (DesktopInternalFrameSwitcher.NIFTY_WINDOW_FLAVOR.equals(flavor)) {
                    return DnDSupport.isPopupTriggerEvent() || tabbedPane.indexAtLocation(dropPoint.x, dropPoint.y) != tabbedPane.getSelectedIndex();
                }
                if (defaultFlavor.getDataFlavor().equals(flavor) && dragTabIndex == -1) {
                    // prevent drag of external objects to the same tabbedPane.
                    return false;
                }
                int dropTabIndex = getTargetTabIndex(tabbedPane, dropPoint);
                return dropTabIndex >= 0 && (!isLastTabFixed || dropTabIndex != tabbedPane.getTabCount());
            }

            @Override
            protected boolean handleDrop(int dropAction, DataFlavorWrapper flavor, Object data, TransferHandler.DropLocation dropLocation) {
                Point dropPoint = dropLocation.getDropPoint();
                if (flavor.getDataFlavor() == DesktopInternalFrameSwitcher.NIFTY_WINDOW_FLAVOR) {
                    if (!(data instanceof JInternalFrame)) {
                        return false;
                    }
                    JInternalFrame frame = (JInternalFrame) data;
                    int dropTabIndex = tabbedPane.indexAtLocation(dropPoint.x, dropPoint.y);
                    if (DnDSupport.isPopupTriggerEvent()) {
                        showPopupMenu(frame, dropTabIndex, dropPoint);
                        return false;
                    }
                    return TabbedPaneDnDWrapper.this.handler.handleInternalFrameDrop(dropAction, frame, dropTabIndex);
                }
                if (!flavor.equals(defaultFlavor)) {
                    // we accept only the native data flavor for tab moving
                    return false;
                }
                int dropTabIndex = getTargetTabIndex(tabbedPane, dropPoint);
                // Example: dragging tab 1 to slot 3 calls moveTab(1, 3), which places it at index
                // 2. Slot dragTabIndex + 1 also passes, but moveTab then reinserts the tab where
                // it was.
                if (dragTabIndex >= 0 && dropTabIndex >= 0 && dropTabIndex != dragTabIndex && (!isLastTabFixed || dropTabIndex < tabbedPane.getTabCount())) {
                    TabbedPaneDnDWrapper.this.handler.moveTab(tabbedPane, dragTabIndex, dropTabIndex);
                    return true;
                }
                return false;
            }

            // The menu is shown at the drop point on this wrapper, which lines up with the tabbed
            // pane because doLayout places the pane at (0, 0).
            private void showPopupMenu(final JInternalFrame frame, final int dropTabIndex, final Point dropPoint) {
                JPopupMenu popupMenu = new JPopupMenu();
                // move
                popupMenu.add(new AbstractAction(CTMessages.getString("TabbedPaneDnDWrapper.moveMenuText")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        TabbedPaneDnDWrapper.this.handler.handleInternalFrameDrop(DnDConstants.ACTION_MOVE, frame, dropTabIndex);
                    }
                });
                // copy
                popupMenu.add(new AbstractAction(CTMessages.getString("TabbedPaneDnDWrapper.copyMenuText")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        TabbedPaneDnDWrapper.this.handler.handleInternalFrameDrop(DnDConstants.ACTION_COPY, frame, dropTabIndex);
                    }
                });
                // show menu
                popupMenu.show(TabbedPaneDnDWrapper.this, dropPoint.x, dropPoint.y);
            }
        };
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    /**
     * next is an insertion slot. The line is hidden for a negative slot, for a slot equal to
     * dragTabIndex or dragTabIndex + 1 (no movement), and for the slot after a fixed last tab.
     * Otherwise it is drawn at the trailing edge of tab next - 1, overlapping it by one pixel.
     * Example: a horizontal tab at x=40 with width 60 gives a 3-pixel line at x=99. Slot 0 uses
     * the leading edge of the first tab instead.
     */
    private void configureTargetShape(JTabbedPane tabbedPane, final int next) {
        Rectangle2D targetShape;
        int x;
        int y;
        boolean vertical = isVertical(tabbedPane);
        if (next < 0 || dragTabIndex == next || (next - dragTabIndex) == 1
                || (isLastTabFixed && next == tabbedPane.getTabCount())) {
            x = y = 0;
            targetShape = null;
        } else {
            if (next == 0) {
                Rectangle rect = tabbedPane.getBoundsAt(0);
                if (vertical) {
                    x = rect.x;
                    y = -1;
                    targetShape = new Rectangle2D.Double(0, 0, rect.width, LINEWIDTH);
                } else {
                    x = -1;
                    y = rect.y;
                    targetShape = new Rectangle2D.Double(0, 0, LINEWIDTH, rect.height);
                }
            } else {
                Rectangle rect = tabbedPane.getBoundsAt(next - 1);
                if (vertical) {
                    x = rect.x;
                    y = rect.y + rect.height - 1;
                    targetShape = new Rectangle2D.Double(0, 0, rect.width, LINEWIDTH);
                } else {
                    x = rect.x + rect.width - 1;
                    y = rect.y;
                    targetShape = new Rectangle2D.Double(0, 0, LINEWIDTH, rect.height);
                }
            }
        }
        dragShape.setLocation(x, y);
        dragShape.setTargetShape(targetShape);
        dragShape.setVisible(targetShape != null);
    }

    /**
     * The size methods return the tabbed pane's sizes, so layouts size the wrapper as if it were
     * the pane itself.
     */
    @Override
    public Dimension getMinimumSize() {
        return tabbedPane.getMinimumSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return tabbedPane.getMaximumSize();
    }

    @Override
    public Dimension getPreferredSize() {
        return tabbedPane.getPreferredSize();
    }

    /**
     * Stretches the tabbed pane over the whole wrapper after every layout pass; the drag
     * components are not resized here.
     */
    @Override
    public void doLayout() {
        super.doLayout();
        Dimension size = getSize();
        Rectangle childBounds = new Rectangle(0, 0, size.width, size.height);
        tabbedPane.setBounds(childBounds);
    }

    /**
     * Only affects later drag checks; existing tabs are left as they are.
     */
    public void setLastTabFixed(boolean fixLastTab) {
        this.isLastTabFixed = fixLastTab;
    }


}
