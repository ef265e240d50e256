/*
 * A layered pane that lets the user reorder desktop toolbar items by dragging them. The toolbar
 * sits on the default layer, and a drop line and a floating drag image sit above it on the drag
 * layer. Items call attachDndWrapper to get a ComponentDnDSupport. Its canStartDrag records
 * dragIndex and takes a snapshot of the item. Its drag listener moves the image and the drop line.
 * A drop on the toolbar reaches handleDrop, which calls the abstract moveComponent. dragDropEnd
 * sets dragIndex back to -1, so a drop is accepted only while a drag started by one of these items
 * is running.
 */
package de.lorvivia.xtpclient.desktop;

import de.lorvivia.clienttoolkit.dnd.DataFlavorWrapper;
import de.lorvivia.clienttoolkit.dnd.DnDSupport;
import de.lorvivia.clienttoolkit.dnd.DragImage;
import de.lorvivia.clienttoolkit.dnd.DragShape;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

public abstract class DesktopToolbarDnDWrapper extends JLayeredPane {
    /**
     * One flavor is used both ways: ComponentDnDSupport exports it and the toolbar's drop support
     * imports it, so only items wired through this class can be dropped here.
     */
    private static final DataFlavor DESKTOP_TOOLBAR_COMPONENT_FLAVOR = DnDSupport.createLocalDataFlavor(DesktopToolbarComponent.class);

    private static final int LINEWIDTH = 3;
    
    private DesktopToolbar toolbar;
    private DragImage dragImage;
    private DragShape dropShape;
    /**
     * Index of the dragged item among the toolbar's children; -1 when no drag is running.
     */
    private int dragIndex;
    
    public DesktopToolbarDnDWrapper(DesktopToolbar toolbar) {
        dragImage = new DragImage();
        dropShape = new DragShape();
        dragIndex = -1;
        this.toolbar = toolbar;
        add(this.toolbar, DEFAULT_LAYER);
        add(dropShape, DRAG_LAYER);
        add(dragImage, DRAG_LAYER);
        dropShape.setTargetColor(UIManager.getColor("dropLineColor"));
        dragImage.setVisible(false);

        // The toolbar is only a drop target here (source action NONE); the items themselves are
        // the drag sources.
        new DnDSupport(toolbar, TransferHandler.NONE) {
            @Override
            protected DataFlavorWrapper[] createImportFlavors() {
                return new DataFlavorWrapper[] { new DataFlavorWrapper(DESKTOP_TOOLBAR_COMPONENT_FLAVOR, 2) };
            }
            
            @Override
            protected boolean canAcceptDropLocation(Point dropPoint, DataFlavor dataFlavor) {
                // Refuses drops when no item drag is running, or when the point is not over a
                // toolbar child.
                return dragIndex != -1 && getTargetIndex(toolbar, dropPoint) >= 0;
            }
            
            @Override
            protected boolean handleDrop(int dropAction, DataFlavorWrapper dataFlavor, Object data, TransferHandler.DropLocation dropLocation) {
                if (!dataFlavor.getDataFlavor().equals(DESKTOP_TOOLBAR_COMPONENT_FLAVOR)) {
                    return false;
                }
                // dropIndex is an insertion slot, not an item index. Example: dragging item 1 onto
                // the right half of item 3 gives slot 4, which is lowered to 3 before
                // moveComponent(1, 3), because slots after the dragged item count one less once
                // that item is taken out.
                int dropIndex = getTargetIndex(toolbar, dropLocation.getDropPoint());
                if (dragIndex >= 0 && dropIndex >= 0 && dropIndex != dragIndex) {
                    if (dropIndex > dragIndex) {
                        --dropIndex;
                    }
                    moveComponent(dragIndex, dropIndex);
                    return true;
                }
                return false;
            }
        };
        toolbar.setDndWrapper(this);
    }

    public abstract void moveComponent(int oldIndex, int newIndex);
    
    public DesktopToolbar getDesktopToolbar() {
        return toolbar;
    }

    /**
     * Maps a toolbar point to an insertion slot between children, or -1 when the point is over no
     * child. Example: for a child at index 2 with x=100 and width 40, x=125 is past 120 and gives
     * 3, while x=120 gives 2.
     */
    private static int getTargetIndex(DesktopToolbar toolbar, Point point) {
        Component component = toolbar.getComponentAt(point);
        if (component == null) {
            return -1;
        }
        int index = toolbar.getComponentIndex(component);
        if (index < 0) {
            return -1;
        }
        Rectangle rect = component.getBounds();
        if (point.x > rect.x + rect.width / 2) {
            ++index;
        }
        return index;
    }

    /**
     * Places the drop line for slot next, or hides it when a drop there would leave the order
     * unchanged: no slot, the slot just before the dragged item (next == dragIndex), or the slot
     * just after it (next == dragIndex + 1).
     */
    private void configureTargetShape(DesktopToolbar toolbar, int next) {
        int x, y;
        Rectangle2D targetShape;
        if (next < 0 || dragIndex == next || (next - dragIndex) == 1) {
            // either no next, current (moving issues) or next == (current + 1); no drop allowed
            targetShape = null;
            x = 0;
            y = 0;
        } else {
            if (next == 0) {
                // Slot 0 draws the line at the left edge of the first child; x = -1 moves it one
                // pixel left of that edge.
                Rectangle rect = toolbar.getComponent(0).getBounds();
                x = -1;
                y = rect.y;
                targetShape = new Rectangle2D.Double(0, 0, LINEWIDTH, rect.height);
            } else {
                // Any other slot draws the line on the right edge of the child before it. The
                // shape itself starts at 0,0 and is positioned only by the setLocation below.
                Rectangle rect = toolbar.getComponent(next - 1).getBounds();
                x = rect.x + rect.width - 1;
                y = rect.y;
                targetShape = new Rectangle2D.Double(0, 0, LINEWIDTH, rect.height);
            }
        }
        dropShape.setLocation(x, y);
        dropShape.setTargetShape(targetShape);
        dropShape.setVisible(targetShape != null);
    }

    /**
     * The wrapper reports the toolbar's sizes, so the parent layout treats it exactly like the
     * toolbar.
     */
    @Override
    public Dimension getMinimumSize() {
        return toolbar.getMinimumSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return toolbar.getMaximumSize();
    }

    @Override
    public Dimension getPreferredSize() {
        return toolbar.getPreferredSize();
    }

    @Override
    public void doLayout() {
        // JLayeredPane has no layout manager of its own, so the toolbar is stretched over the
        // whole pane here.
        super.doLayout();
        Dimension size = getSize();
        Rectangle childBounds = new Rectangle(0, 0, size.width, size.height);
        toolbar.setBounds(childBounds);
    }

    /**
     * Drag source support for one toolbar item, which exports the component itself and updates the
     * shared drag state of its wrapper.
     */
    static class ComponentDnDSupport extends DnDSupport {
        private final DesktopToolbarDnDWrapper wrapper;

        public ComponentDnDSupport(JComponent component, DesktopToolbarDnDWrapper wrapper) {
            super(component, TransferHandler.MOVE);
            this.wrapper = wrapper;
        }
        
        @Override
        protected DataFlavor[] createExportFlavors() {
            return new DataFlavor[] { DesktopToolbarDnDWrapper.DESKTOP_TOOLBAR_COMPONENT_FLAVOR };
        }

        @Override
        protected Object exportData(DataFlavor dataFlavor) {
            return component;
        }
        
        @Override
        protected TransferHandler createTransferHandler() {
            return null;
        }
        
        @Override
        protected DragSourceListener createDragSourceHandler() {
            return new DragSourceAdapter() {
                @Override
                public void dragEnter(DragSourceDragEvent e) {
                    // Entering a target draws the same feedback as moving over it.
                    dragOver(e);
                }
                
                @Override
                public void dragExit(DragSourceEvent e) {
                    // dragIndex is kept on exit, so the drag can re-enter and still be dropped.
                    wrapper.dragImage.setVisible(false);
                    wrapper.dropShape.setVisible(false);
                }
                
                @Override
                public void dragOver(DragSourceDragEvent e) {
                    // convertPointFromScreen changes its argument in place, so a copy is
                    // converted.
                    Point p = (Point)e.getLocation().clone();
                    SwingUtilities.convertPointFromScreen(p, wrapper.toolbar);
                    int targetIndex = getTargetIndex(wrapper.toolbar, p);
                    if (targetIndex == -1) {
                        // Over a gap between children, the previous line and image stay where they
                        // were.
                        return;
                    }
                    wrapper.configureTargetShape(wrapper.toolbar, targetIndex);
                    wrapper.dragImage.setImageLocation(p);
                    wrapper.dragImage.setVisible(true);
                    wrapper.dragImage.repaint();
                }
                
                @Override
                public void dragDropEnd(DragSourceDropEvent dsde) {
                    // Runs for both completed and cancelled drags, so the state is always cleared.
                    wrapper.dragIndex = -1;
                    wrapper.dragImage.setVisible(false);
                    wrapper.dropShape.setVisible(false);
                }
            };
        }

        @Override
        protected int canStartDrag(Point dragOrigin) {
            // reset the button state so the button is not left armed and pressed after the drag
            if (component instanceof AbstractButton) {
                ButtonModel model = ((AbstractButton)component).getModel();
                model.setArmed(false);
                model.setPressed(false);
            }
            
            // The point is converted to toolbar coordinates, so getComponentAt yields the toolbar
            // child that holds the pressed component, even when that component is nested inside
            // it.
            Point p = SwingUtilities.convertPoint(component, dragOrigin, wrapper.toolbar);
            Component c = wrapper.toolbar.getComponentAt(p);
            wrapper.dragIndex = wrapper.toolbar.getComponentIndex(c);
            if (wrapper.dragIndex < 0) {
                // A negative index refuses the drag, and dragIndex stays negative.
                return TransferHandler.NONE;
            }
            Rectangle rect = c.getBounds();
            // An ARGB snapshot keeps the see-through parts of non-opaque items transparent in the
            // drag image.
            BufferedImage dragBufferedImage = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
            c.paint(dragBufferedImage.getGraphics());
            wrapper.configureTargetShape(wrapper.toolbar, getTargetIndex(wrapper.toolbar, p));
            wrapper.dragImage.setImage(dragBufferedImage);
            wrapper.dragImage.setImageLocation(p);
            wrapper.dragImage.setVisible(true);
            return TransferHandler.MOVE;
        }
    }
}
