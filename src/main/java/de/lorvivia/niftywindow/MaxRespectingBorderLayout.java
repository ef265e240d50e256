/*
 * Extends BorderLayout so that the maximum layout size is built from the visible children's own
 * maximum sizes. getChild maps each compass region to the component added under either its
 * relative or its absolute constraint, following the container's orientation and skipping
 * invisible children. maximumLayoutSize then adds the middle row's widths and caps its height,
 * caps the width by north and south, stacks their heights, and adds the container insets.
 */
package de.lorvivia.niftywindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

public class MaxRespectingBorderLayout extends BorderLayout {
    /**
     * Prefers the component under the first constraint and falls back to the second. For example,
     * getChild(PAGE_START, NORTH) returns the NORTH component only when nothing was added as
     * PAGE_START.
     */
    private Component getChild(String key, String alt) {
        Component result = getLayoutComponent(key);
        if (result != null) {
            return result;
        } else {
            return getLayoutComponent(alt);
        }
    }

    /**
     * In right-to-left orientation WEST is filled by LINE_END and EAST by LINE_START. The ==
     * comparisons hold because callers pass the BorderLayout constants themselves, and any other
     * string yields null.
     */
    private Component getChild(String key, boolean ltr) {
        Component result = null;

        if (key == NORTH) {
            result = getChild(PAGE_START, NORTH);
        } else if (key == SOUTH) {
            result = getChild(PAGE_END, SOUTH);
        } else if (key == WEST) {
            if (ltr) {
                result = getChild(LINE_START, WEST);
            } else {
                result = getChild(LINE_END, WEST);
            }
        } else if (key == EAST) {
            if (ltr) {
                result = getChild(LINE_END, EAST);
            } else {
                result = getChild(LINE_START, EAST);
            }
        } else if (key == CENTER) {
            result = getLayoutComponent(CENTER);
        }
        // An invisible child counts as absent, so it adds no size and no gap.
        if (result != null && !result.isVisible()) {
            result = null;
        }
        return result;
    }

    public Dimension maximumLayoutSize(Container target) {
        boolean ltr = target.getComponentOrientation().isLeftToRight();
        Component c;
        long maxWidth = 0;
        // Height starts unbounded and each middle-row child can only lower it, while width starts
        // at 0 and grows. Longs keep sums of Integer.MAX_VALUE maxima from overflowing before the
        // final clamp.
        long maxHeight = Integer.MAX_VALUE;
        int hgap = getHgap();
        int vgap = getVgap();
        Dimension d;

        // Each side child adds its maximum width plus one horizontal gap. For example, EAST 100,
        // WEST 50, CENTER 300 and hgap 5 give 100+5+50+5+300 = 460.
        if ((c = getChild(EAST, ltr)) != null) {
            d = c.getMaximumSize();
            maxWidth += (long) d.width + hgap;
            maxHeight = Math.min(d.height, maxHeight);
        }

        if ((c = getChild(WEST, ltr)) != null) {
            d = c.getMaximumSize();
            maxWidth += (long) d.width + hgap;
            maxHeight = Math.min(d.height, maxHeight);
        }

        if ((c = getChild(CENTER, ltr)) != null) {
            d = c.getMaximumSize();
            maxWidth += d.width;
            maxHeight = Math.min(d.height, maxHeight);
        }

        // Width is capped by north and south, so a narrow top component limits the whole
        // container. With no middle row the width starts unbounded.
        if (getChild(EAST, ltr) == null && getChild(WEST, ltr) == null
                && getChild(CENTER, ltr) == null) {
            maxWidth = Integer.MAX_VALUE;
        }
        if ((c = getChild(NORTH, ltr)) != null) {
            d = c.getMaximumSize();
            maxWidth = Math.min(maxWidth, d.width);
            // North and south stack above and below the middle row. For example, a middle-row
            // height of 200 with a 30-high NORTH and vgap 4 gives 234.
            maxHeight += (long) d.height + vgap;
        }

        if ((c = getChild(SOUTH, ltr)) != null) {
            d = c.getMaximumSize();
            maxWidth = Math.min(maxWidth, d.width);
            maxHeight += (long) d.height + vgap;
        }

        Insets insets = target.getInsets();
        maxWidth += insets.left + insets.right;
        maxHeight += insets.top + insets.bottom;

        // With no middle-row child the height is still Integer.MAX_VALUE before north, south and
        // insets are added, so the sums can exceed the int range and are clamped back here; an
        // empty container yields MAX_VALUE in both directions.
        Dimension maxSize = new Dimension(
                (maxWidth > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)maxWidth,
                (maxHeight > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)maxHeight);
        return maxSize;
    }
}
