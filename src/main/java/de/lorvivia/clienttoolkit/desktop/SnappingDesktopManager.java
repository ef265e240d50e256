package de.lorvivia.clienttoolkit.desktop;

import de.lorvivia.clienttoolkit.desktop.snapping.Snapper;
import de.lorvivia.clienttoolkit.desktop.snapping.SnapperFactory;

import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Desktop manager that lets a {@link Snapper} adjust the bounds of internal frames while they are
 * resized or dragged, and optionally prevents frames from moving beyond the top-left edge.
 *
 * @see NiftyDesktopPane
 * @see FixedDesktopManager
 */
public class SnappingDesktopManager extends FixedDesktopManager {
    /**
     * Reused on every drag and resize event to avoid allocating rectangles; this makes the manager
     * unsuitable for concurrent use outside the event thread.
     */
    private final transient Rectangle newBoundRectangle = new Rectangle();
    private final transient Rectangle tempRectangle = new Rectangle();


    private Snapper snapper;
    private boolean dragBeyondTopLeftAllowed;

    public SnappingDesktopManager() {
        // The default snapper is not null, matching the null check in setSnapper; the constructor
        // taking a snapper does not check.
        this(SnapperFactory.DEFAULT.create());
    }

    public SnappingDesktopManager(Snapper snapper) {
        this.snapper = snapper;
        this.dragBeyondTopLeftAllowed = true;
    }

    public void setSnapper(Snapper snapper) {
        if (null == snapper) {
            throw new IllegalArgumentException("Snapper can't be null!");
        }
        this.snapper = snapper;
    }

    public Snapper getSnapper() {
        return snapper;
    }

    public void setDragBeyondTopLeftAllowed(boolean dragBeyondTopLeftAllowed) {
        this.dragBeyondTopLeftAllowed = dragBeyondTopLeftAllowed;
    }

    public boolean isDragBeyondTopLeftAllowed() {
        return dragBeyondTopLeftAllowed;
    }

    /**
     * Snaps and clamps the requested bounds before resizing the frame.
     */
    public void resizeFrame(JComponent f, int newX, int newY, int newWidth, int newHeight) {
        newBoundRectangle.setBounds(newX, newY, newWidth, newHeight);

        snapper.snapOnResize(f, newBoundRectangle);
        int right = newBoundRectangle.x + newBoundRectangle.width;
        int bottom = newBoundRectangle.y + newBoundRectangle.height;
        // Clamping runs after snapping, so a snap position left of or above 0 is still pulled back
        // when top-left dragging is disallowed.
        clampEdges(newBoundRectangle);
        // Keep the right and bottom edges where they were when the position is clamped.
        newBoundRectangle.width = right - newBoundRectangle.x;
        newBoundRectangle.height = bottom - newBoundRectangle.y;

        // return immediately if stuff hasn't changed
        f.getBounds(tempRectangle);
        // Skipping unchanged bounds avoids repeated relayout and repaint while the mouse moves
        // within one snap position.
        if (tempRectangle.equals(newBoundRectangle)) {
            return;
        }

        super.resizeFrame(f, newBoundRectangle.x, newBoundRectangle.y, newBoundRectangle.width, newBoundRectangle.height);
    }

    public void dragFrame(JComponent f, int newX, int newY) {
        // A drag keeps the current size; only the position may be changed by the snapper and
        // clamping.
        newBoundRectangle.setBounds(newX, newY, f.getWidth(), f.getHeight());

        snapper.snapOnDrag(f, newBoundRectangle);
        clampEdges(newBoundRectangle);

        // return immediately if stuff hasn't changed
        f.getBounds(tempRectangle);
        if (tempRectangle.equals(newBoundRectangle)) {
            return;
        }

        super.dragFrame(f, newBoundRectangle.x, newBoundRectangle.y);
    }

    private void clampEdges(Rectangle r) {
        if (!dragBeyondTopLeftAllowed) {
            r.x = Math.max(0, r.x);
            r.y = Math.max(0, r.y);
        }
    }
}
