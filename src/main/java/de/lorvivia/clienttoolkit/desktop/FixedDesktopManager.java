package de.lorvivia.clienttoolkit.desktop;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/*
 * A DefaultDesktopManager that revalidates the desktop after frame changes and
 * supports a faster drag mode for opaque FixedInternalFrames, which moves the
 * already painted area of the frame instead of repainting it.
 */
public class FixedDesktopManager extends DefaultDesktopManager
{
    /**
     * Neither flag is read in this class.
     */
    private static final boolean WORKING_JAVA_SE = false;

    private static final boolean REALTIME_DRAG_SCROLL = false;

    /**
     * Returns the visible rect of a component; for plain AWT components
     * its bounds located at the origin.
     *
     * @param c the component to find the visible rect for
     */
    public static Rectangle getVisibleRect(Component c)
    {
        if (c instanceof JComponent) {
            return ((JComponent)c).getVisibleRect();
        }
        else {
            Rectangle b = c.getBounds();
            b.y = 0;
            b.x = 0;
            return b;
        }
    }
    
    /**
     * Like SwingUtilities.computeDifference(), but returns the first
     * rectangle unchanged if the two rectangles do not intersect.
     */
    private static Rectangle [] saneComputeDifference(Rectangle a, Rectangle b)
    {
        // This returns a unchanged when the rectangles do not intersect, so the caller always gets
        // the area to repaint.
        return (a.intersects(b))
        ? SwingUtilities.computeDifference(a,b)
        : new Rectangle [] { a };
    }

    /**
     * Revalidates a container.  Saves us from unsightly casting.
     */
    private static void revalidateComponent(Container c)
    {
        if (c instanceof JComponent) {
            ((JComponent)c).revalidate();
        }
        else if (c != null) {
            c.validate();
        }
    }

    /**
     * Returns the first JDesktopPane in the given container and its ancestors, or null.
     */
    private static JDesktopPane getJDesktopPane(Container c)
    {
        while (c != null) { 
            if (c instanceof JDesktopPane) {
                return (JDesktopPane)c;
            }
            c = c.getParent();
        }
        return null;
    }

    /**
     * Returns the bounds of all items in the container located before
     * the given component.
     */
    private static Rectangle[] findFloatingItems(JComponent f)
    {
        Container desktop = f.getParent();
        Component[] children = desktop.getComponents();

        int i;
        // When f is not found, i equals children.length and every child counts. Children earlier
        // in the list paint above f, so these are the frames that can cover it.
        for (i=0;  i < children.length;  ++i) {
            if (children[i] == f) {
                break;
            }
        }

        Rectangle[] floaters = new Rectangle[i];
        for (i=0;  i < floaters.length;  ++i) {
            floaters[i] = children[i].getBounds();
        }
        return floaters;
    }

    protected static final int DEFAULT_DRAG_MODE = 0;
    protected static final int OUTLINE_DRAG_MODE = 1;
    protected static final int FASTER_DRAG_MODE  = 2;

    protected int dragMode = DEFAULT_DRAG_MODE;
    private transient boolean didDrag;
    private transient Graphics desktopGraphics;
    private transient Rectangle desktopBounds;
    private transient Rectangle[] floatingItems = new Rectangle[0];
    private transient Rectangle oldR = new Rectangle(), newR = new Rectangle();
    
// end smooth dragging vars


    public FixedDesktopManager() { }


    /**
     * Removes the frame, and, if necessary, the desktop.
     */  
    @Override
    public void closeFrame(JInternalFrame f)
    {
        // save it's parent, parent's children
        Container p = f.getParent();
        JDesktopPane d = getJDesktopPane(p);
        // remove it
        super.closeFrame(f);
        // if f was the last selected frame, select another one
        if (d != null && d.getSelectedFrame() == null) {
            d.selectFrame(false);
        }
        revalidateComponent(p);
    }

    private boolean isFloaterCollision(Rectangle moveFrom, Rectangle moveTo) {
        if (floatingItems.length == 0)
            return false;
        for (int i=0; i<floatingItems.length; i++) {
            boolean intersectsFrom = moveFrom.intersects(floatingItems[i]);
            // A floater over either the old or the new position means the copied pixels would
            // include or land under another frame, so copyArea cannot be used.
            if (intersectsFrom)
                return true;
            boolean intersectsTo = moveTo.intersects(floatingItems[i]);
            if (intersectsTo)
                return true;
        }

        return false;
    }

    /**
     * If the frame painted itself while being dragged, repaints it
     * completely later and resets the flag.
     */
    private void emergencyCleanup(final FixedInternalFrame f)
    {
        // dragDanger is set when the frame painted itself during the drag. That paint may have
        // gone to the old spot, so the whole frame is repainted later with dragProcessing cleared,
        // so that repaint does not set the flag again.
        if (f.dragDanger) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    f.dragProcessing = false;
                    f.paintImmediately(0,0,f.getWidth(),f.getHeight());
                    f.dragProcessing = true;
                }
            });

            f.dragDanger = false;
        }
    }

    private void dragFrameFaster(JComponent f, Rectangle oldR, Rectangle newR)
    {
        FixedInternalFrame frame = (FixedInternalFrame)f;
        // Only the first move of a drag resets dragDanger; later moves first clean up after any
        // paint since the previous move.
        if (didDrag) {
            emergencyCleanup(frame);
        }
        else {
            didDrag  = true;
            frame.dragDanger = false;
        }

        boolean floaterCollision = isFloaterCollision(oldR,newR);

        JComponent p = (JComponent)f.getParent();
        // Only the part of the old bounds inside the visible desktop holds pixels that can be
        // copied.
        Rectangle r = oldR.intersection(desktopBounds);
        RepaintManager currentManager = RepaintManager.currentManager(f);

        if (!floaterCollision) {
            if (desktopGraphics == null) {
                desktopGraphics = f.getParent().getGraphics();
            }
            // The visible pixels are shifted by the move delta, e.g. from (10,10) to (15,12)
            // copies by (5,2). The Graphics is obtained once per drag and disposed in
            // endDraggingFrame.
            desktopGraphics.copyArea(r.x,r.y,r.width,r.height,newR.x-oldR.x, newR.y-oldR.y);
        }

        // normal JInternalFrame move
        f.setBounds(newR);

        if (floaterCollision) {
            // With a collision no pixels were copied, so the new area is painted directly;
            // dragProcessing is cleared so this paint is not counted as dragDanger.
            frame.dragProcessing = false;
            p.paintImmediately(newR);
            frame.dragProcessing = true;
        }

        // clean the covered region since it's already moved
        currentManager.markCompletelyClean(p);
        currentManager.markCompletelyClean(f);

        // repaint the newly exposed or hidden parts
        Rectangle [] dirtyRects = null;
        // Only the areas uncovered by the move need painting.
        dirtyRects = saneComputeDifference(oldR,newR);

        for (int i = 0; i < dirtyRects.length; i++ ) {
            p.paintImmediately(dirtyRects[i]);
        }

        // Parts of the frame that were outside the visible desktop had no pixels to copy; they are
        // painted at their new position, offset by the move delta.
        if (!r.equals(oldR)) {
            // repaint the parts that were outside the visible desktop before the move
            dirtyRects = saneComputeDifference(oldR, desktopBounds);
            frame.dragProcessing = false;
            for (int i = 0; i < dirtyRects.length; i++ ) {
                dirtyRects[i].x += newR.x - oldR.x;
                dirtyRects[i].y += newR.y - oldR.y;
                p.paintImmediately(dirtyRects[i]);
            }
            frame.dragProcessing = true;
        }
    }


    /**
     * Moves the frame by copying its painted area in faster drag mode,
     * otherwise as the default desktop manager does.
     */
    @Override
    public void dragFrame(JComponent f, int newX, int newY)
    {
        if ( dragMode != FASTER_DRAG_MODE ) {
            super.dragFrame(f,newX,newY);
        }
        else {
            // oldR and newR are reused for each move to avoid allocating rectangles.
            oldR = f.getBounds(oldR);
            newR.setBounds(newX, newY, oldR.width, oldR.height);
            desktopBounds = getVisibleRect(f.getParent());
            dragFrameFaster(f,oldR,newR);
        }
    }

    /**
     * Revalidates the parent after resizing.
     */
    @Override
    public void resizeFrame(JComponent f, int newX, int newY, int newWidth, int newHeight)
    {
        super.resizeFrame(f, newX, newY, newWidth, newHeight);
        revalidateComponent(f.getParent());
    }

    private void setupDragMode(JComponent f)
    {
        JDesktopPane p = getJDesktopPane(f.getParent());

        // default to the slower JDK way
        dragMode = DEFAULT_DRAG_MODE;

        if (p != null) {
            // respect and lock to the current drag mode
            String mode = (String)p.getClientProperty("JDesktopPane.dragMode");
            // The "JDesktopPane.dragMode" client property has priority over getDragMode(). The
            // faster mode needs an opaque FixedInternalFrame, because copyArea only works when the
            // frame paints all its own pixels.
            if (mode != null && mode.equals("outline")) {
                dragMode = OUTLINE_DRAG_MODE;
            }
            else if (mode != null && mode.equals("faster") && f instanceof FixedInternalFrame &&  f.isOpaque()) {
                dragMode = FASTER_DRAG_MODE;
            }
            else if (p.getDragMode() == JDesktopPane.OUTLINE_DRAG_MODE) {
                dragMode = OUTLINE_DRAG_MODE;
            }
            else if (p.getDragMode() == JDesktopPane.LIVE_DRAG_MODE &&
                    f instanceof FixedInternalFrame && f.isOpaque()) {
                dragMode = FASTER_DRAG_MODE;
            }
        }
    }


    /**
     * Prepares the faster drag mode, if it applies to the frame.
     */
    @Override
    public void beginDraggingFrame(JComponent f)
    {
        setupDragMode(f);
        if (dragMode != FASTER_DRAG_MODE) {
            super.beginDraggingFrame(f);
            return;
        }

        Component c = f.getParent();
        floatingItems = findFloatingItems(f);
        desktopBounds = getVisibleRect(c);
        desktopGraphics = null;

        ((FixedInternalFrame)f).dragProcessing = true;
        didDrag = false;
    }


    /**
     * Ends the drag, releases the faster drag mode resources and revalidates the parent.
     */
    @Override
    public void endDraggingFrame(JComponent f)
    {
        super.endDraggingFrame(f);
        // The faster mode resources are released and the desktop is repainted once so any leftover
        // pixels from copying are replaced.
        if (dragMode == FASTER_DRAG_MODE) {
            if (desktopGraphics != null) {
                desktopGraphics.dispose();
                desktopGraphics = null;
            }

            ((FixedInternalFrame)f).dragProcessing = false;
            f.getParent().repaint();
        }
        revalidateComponent(f.getParent());
    }

    @Override
    public void openFrame( JInternalFrame f )
    {
        super.openFrame( f );
        revalidateComponent(f.getParent());
    }

}
