package de.lorvivia.clienttoolkit.desktop;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DesktopManager;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A very Nifty desktop pane!
 *
 * <p /><br />
 * This class supports {@link Scrollable} to make it both viewport and viewportview aware.
 *
 * @see NiftyDesktopPaneLayout
 * @see SnappingDesktopManager
 * @see DesktopScrollPane
 */
public class NiftyDesktopPane extends JDesktopPane implements Scrollable {
    /**
     * Stores the internal frames in the order they were added.  {@link WeakReference}s are stored, and entries
     * whose frame has been collected are removed while iterating.
     */
    private final List<WeakReference<JInternalFrame>> frames = new ArrayList<WeakReference<JInternalFrame>>();

    /**
     * Create instance of {@link NiftyDesktopPane} with the {@link NiftyDesktopPaneLayout} and
     * a {@link SnappingDesktopManager}.
     */
    public NiftyDesktopPane() {
        this(new SnappingDesktopManager());
    }

    /**
     * Create instance of {@link NiftyDesktopPane} with the {@link NiftyDesktopPaneLayout} and
     * a provided {@link SnappingDesktopManager}.
     *
     * @param snappingDesktopManager desktop manager instance to use
     */
    public NiftyDesktopPane(SnappingDesktopManager snappingDesktopManager) {
        setLayout(NiftyDesktopPaneLayout.INSTANCE);
        setDesktopManager(snappingDesktopManager);
    }

    private InternalFrameCopier internalFrameCopier = null;

    /**
     * Sets an internal-frame-copy handler.  It may be necessary/useful to completely copy the functionality
     * of an internal frame yourself (not just copying the content - see
     * {@link javax.swing.JInternalFrame#getContentPane()}).  This gives you that option.
     *
     * @param handler {@link InternalFrameCopier} to copy frames, or <tt>null</tt> to disable copying
     */
    public void setInternalFrameCopier(InternalFrameCopier handler) {
        internalFrameCopier = handler;
    }

    /**
     * Copy the given internal frame using the provided {@link InternalFrameCopier}.
     *
     * @param frame the frame to copy
     * @return the copied internal frame or <tt>null</tt> if no copier is set.
     * @see #setInternalFrameCopier(InternalFrameCopier)
     */
    public JInternalFrame copyInternalFrame(JInternalFrame frame) {
        if (internalFrameCopier == null) {
            return null;
        }
        return internalFrameCopier.copyInternalFrame(frame);
    }

    private boolean containsOrderedFrame(JInternalFrame targetFrame) {
        for (Iterator<WeakReference<JInternalFrame>> it = frames.iterator(); it.hasNext(); ) {
            WeakReference<JInternalFrame> frameRef = it.next();
            JInternalFrame frame = frameRef.get();

            if (frame == null) {
                it.remove();
                continue;
            }
            if (frame == targetFrame) {
                return true;
            }
        }
        return false;
    }

    /**
     * Override this so that we can keep track of the its component order
     *
     * @param comp        the component to add
     * @param constraints the layout constraints
     * @param index       the position to add
     */
    protected void addImpl(Component comp, Object constraints, int index) {
        if (comp instanceof JInternalFrame) {
            JInternalFrame frame = (JInternalFrame) comp;
            if (!containsOrderedFrame(frame)) {
                // A frame added again, for example when restored from its icon, keeps its first
                // position in the order; weak references let closed frames be collected without
                // explicit removal.
                frames.add((WeakReference<JInternalFrame>) new WeakReference(frame));
            }
        }
        // The frame is tracked before the real add, so it is already in the order by the time
        // listeners run.
        super.addImpl(comp, constraints, index);
    }

    /**
     * @return the tracked internal frames that belong to this desktop pane (directly or via their desktop icon),
     *         in tracked order.
     */
    public JInternalFrame[] getOrderedFrames() {
        // Collected entries are pruned while iterating, so indexes into the tracked order may
        // shift after this call.
        List<JInternalFrame> currentFrames = new ArrayList<JInternalFrame>();
        for (Iterator<WeakReference<JInternalFrame>> it = frames.iterator(); it.hasNext(); ) {
            WeakReference<JInternalFrame> frameRef = it.next();
            JInternalFrame frame = frameRef.get();

            if (frame == null) {
                it.remove();
                continue;
            }

            // An iconified frame is replaced in the pane by its desktop icon, so it still counts
            // as belonging here when only its icon is a child.
            if ((frame.getParent() == this) || (frame.getDesktopIcon() != null && frame.getDesktopIcon().getParent() == this)) {
                currentFrames.add(frame);
            }
        }
        return currentFrames.toArray(new JInternalFrame[currentFrames.size()]);
    }

    public JInternalFrame getFrameAt(int index) {
        // May return null if the frame was collected and not yet pruned; throws
        // IndexOutOfBoundsException for an index outside the tracked list.
        return frames.get(index).get();
    }

    /** Get the index of an internal frame.
     *
     * @param internalFrame the frame to look up
     * @return the index or -1 if the frame is not found.
     */
    public int getFrameIndex(JInternalFrame internalFrame) {
        int frameIndex = -1;
        int i = 0;
        for (WeakReference<JInternalFrame> frameRef : frames) {
            // Collected entries are not pruned here, so the index matches getFrameAt on the same
            // unpruned list; a null argument matches the first collected entry.
            if (frameRef.get() == internalFrame) {
                frameIndex = i;
                break;
            }
            i++;
        }
        return frameIndex;
    }

    public void reorderFrames(int oldIndex, int newIndex) {
        // Out-of-range or equal indexes are ignored rather than raising an exception.
        if (newIndex == oldIndex || frames.size() <= oldIndex || frames.size() <= newIndex || oldIndex < 0 || newIndex < 0) {
            return;
        }
        WeakReference<JInternalFrame> frame = frames.get(oldIndex);
        if (null == frame) {
            return;
        }
        // Removing first shifts later entries down, so newIndex is applied to the shortened list;
        // moving 0 to 2 in [A,B,C] gives [B,C,A].
        frames.remove(oldIndex);
        frames.add(newIndex, frame);
    }

    // following methods implement Scrollable interface
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 5;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A block scroll moves by one full visible page along the scrolled axis.
        return (orientation == SwingConstants.VERTICAL) ? visibleRect.height : visibleRect.width;
    }

    public boolean getScrollableTracksViewportWidth() {
        if (getParent() instanceof JViewport) {
            // Stretches to the viewport only while the viewport is wider than the frames need;
            // otherwise the pane keeps its preferred width and the scroll pane scrolls.
            return (((JViewport) getParent()).getWidth() > getPreferredSize().width);
        }
        return false;
    }

    public boolean getScrollableTracksViewportHeight() {
        if (getParent() instanceof JViewport) {
            return (((JViewport) getParent()).getHeight() > getPreferredSize().height);
        }
        return false;
    }

    /**
     * We insist that only our {@link javax.swing.DesktopManager} can be used!
     *
     * @param d the desktop manager -- must be a SnappingDesktopManager
     */
    public void setDesktopManager(DesktopManager d) {
        // The first call, made by the JDesktopPane constructor when no manager is set yet, accepts
        // any manager; every later call must pass a SnappingDesktopManager.
        if (getDesktopManager() != null)
            if (!(d instanceof SnappingDesktopManager))
                throw new IllegalArgumentException("SnappingDesktopManager must be used!");

        super.setDesktopManager(d);
    }

    public interface InternalFrameCopier {
        /**
         * Copy the given internal frame.
         *
         * @param frame the frame to copy
         * @return a copy of the frame, or <tt>null</tt> if copying is not possible.
         */
        public JInternalFrame copyInternalFrame(JInternalFrame frame);
    }

}
