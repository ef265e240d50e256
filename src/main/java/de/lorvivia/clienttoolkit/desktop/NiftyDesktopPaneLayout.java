package de.lorvivia.clienttoolkit.desktop;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.lang.ref.WeakReference;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * <tt>javax.swing.JDesktopPane</tt> layout manager.
 *
 * The preferred size is the bounding box of all non-maximized internal frames. On layout, frames are
 * translated back into view if they lie outside the container, and maximized frames are resized to the
 * size of the container.
 *
 * @see NiftyDesktopPane
 */
public class NiftyDesktopPaneLayout implements LayoutManager2 {
    /**
     * One shared instance is used by every NiftyDesktopPane, yet it keeps per-layout state in
     * fields, so the cached bounds belong to whichever pane was calculated last.
     */
    public static NiftyDesktopPaneLayout INSTANCE = new NiftyDesktopPaneLayout();
    private static final boolean MINIMISE_DESKTOP_SIZE = true;
    private static final Dimension MIN_SIZE = new Dimension(0, 0);
    private static final Dimension MAX_SIZE = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);

    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    private Dimension prefD;
    private Dimension desktopSize;
    private Dimension tmpD;
    private boolean invalid;
    private WeakReference<Component> cachedFor;

    public NiftyDesktopPaneLayout() {
        prefD = new Dimension();
        desktopSize = new Dimension();
        tmpD = new Dimension();

        invalid = true;
    }

    public void calcPreferredSize(Component desktopPane) {
        // The bounds are only recomputed after invalidateLayout or for a different pane; until then
        // minX, maxX, minY and maxY hold the last result.
        if (!invalid && cachedFor != null && cachedFor.get() == desktopPane)   // don't have to run through the loop below if we're valid
            return;

        invalid = false;
        cachedFor = new WeakReference<Component>(desktopPane);

        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;

        // figure out the preferred size (minimum so that all internal frames are visible)
        JInternalFrame[] frames = ((JDesktopPane) desktopPane).getAllFrames();
        for (int i = 0; i < frames.length; i++) {
            JInternalFrame f = frames[i];

            if (f.isMaximum())  // ignore maximum-frames for the preferred-size calculation
                continue;

            int x = f.getX();
            int y = f.getY();

            minX = Math.min(x, minX);
            maxX = Math.max(x + f.getWidth(), maxX);
            minY = Math.min(y, minY);
            maxY = Math.max(y + f.getHeight(), maxY);
        }

        // With no non-maximized frames the bounds stay at MAX_VALUE and MIN_VALUE, and the
        // overflowing difference is negative, so the size clamps to 0.
        prefD.width = Math.max(0, (maxX - minX));
        prefD.height = Math.max(0, (maxY - minY));
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        calcPreferredSize(parent);

        // A copy, since the container keeps the returned object and prefD is shared by all panes.
        return new Dimension(prefD);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return MIN_SIZE;
    }

    /**
     * Important part: translates all the non-maximized internal frames so that they are moved back into
     * the visible desktop-pane-space, and resizes maximized frames to the container size.
     */
    public void layoutContainer(Container parent) {
        calcPreferredSize(parent);

        int xTranslate = 0;
        int yTranslate = 0;

        Dimension parentSize = parent.getSize(desktopSize);

        // Frames left of 0 are shifted right so the leftmost one starts at 0; frames frame x=-30
        // moves every frame by +30.
        if (minX < 0)   // element out of sight: top-left
            xTranslate = -minX;
        else
            if (maxX > parentSize.width) // element out of sight: bottom-right
                xTranslate = -Math.min(minX, (maxX - parentSize.width));

        if (minY < 0)   // element out of sight: top-left
            yTranslate = -minY;
        else
            if (maxY > parentSize.height) // element out of sight: bottom-right
                yTranslate = -Math.min(minY, (maxY - parentSize.height));

        JInternalFrame[] frames = ((JDesktopPane) parent).getAllFrames();
        for (int i = 0; i < frames.length; i++) {
            JInternalFrame f = frames[i];

            if (f.isMaximum()) {    // maximum frames have to be resized
                // Maximized frames track the container size and are not translated, matching their
                // exclusion from the bounds.
                if (!f.getSize(tmpD).equals(parentSize)) {
                    f.setSize(parentSize);
                }
            } else {
                // All non-maximized frames move by the same amount, so their relative positions
                // are kept.
                if (xTranslate != 0 || yTranslate != 0) {
                    // move the frame
                    f.setLocation((f.getX() + xTranslate), (f.getY() + yTranslate));
                }
            }
        }
    }

    public void addLayoutComponent(Component comp, Object constraints) {
    }

    public Dimension maximumLayoutSize(Container target) {
        return MAX_SIZE;
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.0f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.0f;
    }

    public void invalidateLayout(Container target) {
        invalid = true; // preferred size must be recalculated
    }

}
