/*
 * Lays out a container as a vertical stack. An info pane sits at the top, then a filter and title
 * row, then the main view in the middle, with the order entry panel and progress bar pinned to the
 * bottom. Each child added is sorted by its runtime type into one of six slots and is read back
 * through its ComponentCache. invalidateLayout only raises a flag. Every add, remove, layout or
 * size query first calls checkInvalid, which clears the cached layout sizes and invalidates each
 * cache. When both a filter and a title component are present and the filter location is TOP, the
 * two share one row.
 */
package de.lorvivia.xtpclient.layout;

import de.lorvivia.clienttoolkit.layout.ComponentCache;
import de.lorvivia.xtpclient.FilterPanel;
import de.lorvivia.xtpclient.InfoPane;
import de.lorvivia.xtpclient.OrderEntryPanel;
import de.lorvivia.xtpclient.XTPTitleComponent;
import de.lorvivia.xtpclient.XTPView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JProgressBar;
import javax.swing.UIManager;

public class ViewWrapperLayout implements LayoutManager2 {

    /**
     * Slot indices into componentCache. The size methods visit slots in this order, so the
     * combined filter and title row is measured once, at IX_FILTER, and the IX_TITLE_COMPONENT
     * slot is then skipped.
     */
    private static final int IX_INFO = 0;
    private static final int IX_FILTER = 1;
    private static final int IX_VIEW = 2;
    private static final int IX_OEP = 3;
    private static final int IX_PROGRESS = 4;
    private static final int IX_TITLE_COMPONENT = 5;

    /**
     * Values for filterLocation. TOP gives the filter a full-width row; LEFT gives it a column on
     * the left under the top rows.
     */
    public static final int TOP = 0;
    public static final int LEFT = 1;

    private int filterLocation = TOP;

    /**
     * Set by invalidateLayout and cleared by checkInvalid, which does the actual reset lazily on
     * the next call that needs sizes.
     */
    private volatile boolean invalid;

    /**
     * One slot per role, null when that role is absent. Adding a second component of the same type
     * replaces the earlier slot.
     */
    private ComponentCache[] componentCache = new ComponentCache[6];

    /**
     * Padding around the filter and title rows. Its top and bottom parts are added to a row's
     * height only when that row's height is above zero, so an empty row takes no space.
     */
    private final Insets filterAndTitleComponentInsets;
    private final int filterAndTitleComponentGap;
    /**
     * Cached results of the three size queries; null means recompute on the next query.
     */
    private Dimension minSize;
    private Dimension maxSize;
    private Dimension prefSize;
    /**
     * Only layoutContainer reads this flag, to decide which side of a combined row gets the
     * filter.
     */
    private boolean placeFilterLeftIfCombinedWithTitleComponent;

    public ViewWrapperLayout() {
        // A missing look-and-feel entry falls back to zero insets. UIManager.getInt yields 0 for a
        // missing or non-Integer gap entry.
        Insets filterAndTitleComponentInsets = UIManager.getInsets("ViewWrapperLayout.filterAndTitleComponentInsets");
        if (filterAndTitleComponentInsets == null) {
            filterAndTitleComponentInsets = new Insets(0, 0, 0, 0);
        }
        this.filterAndTitleComponentInsets = filterAndTitleComponentInsets;
        this.filterAndTitleComponentGap = UIManager.getInt("ViewWrapperLayout.filterAndTitleComponentGap");
    }

    /**
     * Runs at the start of each entry point, so a size query after invalidateLayout never returns
     * a result computed from stale component sizes.
     */
    private void checkInvalid() {
        if (!invalid)
            return;
        invalid = false;
        prefSize = null;
        maxSize = null;
        minSize = null;
        // invalidate component cache
        for (int i = 0; i < componentCache.length; i++) {
            if (componentCache[i] != null)
                componentCache[i].invalidate();
        }
    }

    /**
     * Both alignments report centered.
     */
    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
        invalid = true;
    }

    /**
     * The instanceof checks run in order and the first match wins. A component matching none of
     * the six types gets no slot and is never positioned by this layout.
     */
    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        checkInvalid();
        if (comp instanceof XTPView) {
            componentCache[IX_VIEW] = new ComponentCache(comp);
        } else if (comp instanceof InfoPane) {
            componentCache[IX_INFO] = new ComponentCache(comp);
        } else if (comp instanceof FilterPanel) {
            componentCache[IX_FILTER] = new ComponentCache(comp);
        } else if (comp instanceof OrderEntryPanel) {
            componentCache[IX_OEP] = new ComponentCache(comp);
        } else if (comp instanceof JProgressBar) {
            componentCache[IX_PROGRESS] = new ComponentCache(comp);
        } else if (comp instanceof XTPTitleComponent) {
            componentCache[IX_TITLE_COMPONENT] = new ComponentCache(comp);
        }
    }

    /**
     * Matches by identity and clears every slot that holds the component.
     */
    @Override
    public void removeLayoutComponent(Component comp) {
        checkInvalid();
        for (int i = 0; i < componentCache.length; i++) {
            if (componentCache[i] != null && comp == componentCache[i].getComponent()) {
                componentCache[i] = null;
            }
        }
    }

    /**
     * y is the top edge of the next row, and height is the vertical space still free between the
     * top rows and the bottom rows. Bottom rows take from height without moving y.
     */
    @Override
    public void layoutContainer(Container parent) {
        checkInvalid();
        int y = 0;
        int componentHeight;
        Dimension size = parent.getSize();
        int height = size.height;
        int width = size.width;
        // layout info pane
        boolean infoPaneVisible = componentCache[IX_INFO] != null;
        // Any info pane that is present gets its preferred height across the full width.
        if (infoPaneVisible) {
            componentHeight = componentCache[IX_INFO].getPrefSize().height;
            componentCache[IX_INFO].setBounds(0, 0, width, componentHeight);
            height -= componentHeight;
            y += componentHeight;
        }
        // layout filter
        if (isFilterAndTitleComponentCombined()) {
            int leftComponentIx;
            int rightComponentIx;
            if (placeFilterLeftIfCombinedWithTitleComponent) {
                leftComponentIx = IX_FILTER;
                rightComponentIx = IX_TITLE_COMPONENT;
            } else {
                leftComponentIx = IX_TITLE_COMPONENT;
                rightComponentIx = IX_FILTER;
            }
            // try to use preferred sizes and space them in a way that all fits
            Dimension leftComponentPref = componentCache[leftComponentIx].getPrefSize();
            Dimension rightComponentPref = componentCache[rightComponentIx].getPrefSize();
            int maxPrefHeight = Math.max(leftComponentPref.height, rightComponentPref.height);
            int leftComponentHeight = maxPrefHeight;
            int rightComponentHeight = maxPrefHeight;
            int rowHeight = maxPrefHeight;
            if (rowHeight > 0) {
                rowHeight += filterAndTitleComponentInsets.top + filterAndTitleComponentInsets.bottom;
            }
            int availWidth = width - filterAndTitleComponentInsets.left - filterAndTitleComponentInsets.right;
            int leftComponentX = filterAndTitleComponentInsets.left;
            int leftComponentWidth;
            // If both preferred widths plus the gap fit, the left component keeps its preferred
            // width and the right gets the rest. Example: availWidth 500, preferred widths 200 and
            // 150, gap 10: 500 > 360, so left is 200 and right is 500-200-10 = 290.
            if (availWidth > leftComponentPref.width + rightComponentPref.width + filterAndTitleComponentGap) {
                leftComponentWidth = leftComponentPref.width;
            } else {
                // reduce both components so available space is used fully in case we have to bridge the gap
                int leftComponentMinWidth = componentCache[leftComponentIx].getMinSize().width;
                int rightComponentMinWidth = componentCache[rightComponentIx].getMinSize().width;
                int totalMinWidth = leftComponentMinWidth + rightComponentMinWidth;
                int extraWidth = availWidth - totalMinWidth;
                leftComponentWidth = Math.max(leftComponentMinWidth,
                        leftComponentMinWidth + (int) ((double) leftComponentMinWidth / totalMinWidth * extraWidth));
            }
            // The right component starts after the gap and takes all remaining inner width, so the
            // row always spans availWidth.
            int rightComponentX = leftComponentX + leftComponentWidth + filterAndTitleComponentGap;
            int rightComponentWidth = availWidth - leftComponentWidth - filterAndTitleComponentGap;
            componentCache[leftComponentIx].setBounds(leftComponentX,
                    y + filterAndTitleComponentInsets.top, leftComponentWidth, leftComponentHeight);
            componentCache[rightComponentIx].setBounds(rightComponentX,
                    y + filterAndTitleComponentInsets.top, rightComponentWidth, rightComponentHeight);

            height -= rowHeight;
            y += rowHeight;
        } else {
            // layout title component
            if (componentCache[IX_TITLE_COMPONENT] != null) {
                componentHeight = componentCache[IX_TITLE_COMPONENT].getPrefSize().height;
                componentCache[IX_TITLE_COMPONENT].setBounds(filterAndTitleComponentInsets.left,
                        y + filterAndTitleComponentInsets.top,
                        width - filterAndTitleComponentInsets.left - filterAndTitleComponentInsets.right,
                        componentHeight);
                if (componentHeight > 0) {
                    componentHeight += filterAndTitleComponentInsets.top + filterAndTitleComponentInsets.bottom;
                }
                height -= componentHeight;
                y += componentHeight;
            }
            // layout filter
            if (componentCache[IX_FILTER] != null) {
                // At TOP the filter is a full-width inset row like the title. Otherwise it becomes
                // a column of its preferred width spanning the free height. The shrunken width
                // then narrows the progress bar, order entry panel and view laid out below.
                if (filterLocation == TOP) {
                    componentHeight = componentCache[IX_FILTER].getPrefSize().height;
                    componentCache[IX_FILTER].setBounds(filterAndTitleComponentInsets.left,
                            y + filterAndTitleComponentInsets.top,
                            width - filterAndTitleComponentInsets.left - filterAndTitleComponentInsets.right,
                            componentHeight);
                    if (componentHeight > 0) {
                        componentHeight += filterAndTitleComponentInsets.top + filterAndTitleComponentInsets.bottom;
                    }
                    height -= componentHeight;
                    y += componentHeight;
                } else {
                    int componentWidth = componentCache[IX_FILTER].getPrefSize().width;
                    componentCache[IX_FILTER].setBounds(0, y, componentWidth, height);
                    width -= componentWidth;
                }
            }
        }
        // layout progress bar
        if (componentCache[IX_PROGRESS] != null) {
            componentHeight = componentCache[IX_PROGRESS].getPrefSize().height;
            componentCache[IX_PROGRESS].setBounds(0, y + height - componentHeight, width, componentHeight);
            height -= componentHeight;
        }
        // layout order entry
        if (componentCache[IX_OEP] != null) {
            componentHeight = componentCache[IX_OEP].getPrefSize().height;
            componentCache[IX_OEP].setBounds(0, y + height - componentHeight, width, componentHeight);
            height -= componentHeight;
        }
        // layout component
        if (componentCache[IX_VIEW] != null) {
            componentCache[IX_VIEW].setBounds(0, y, width, height);
        }
    }

    /**
     * The string constraint is ignored; placement depends only on the component's type.
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, null);
    }

    /**
     * The width is the smallest maximum width among contributing slots, starting from
     * Integer.MAX_VALUE, while heights are summed. Sums use long because component maxima are
     * often Integer.MAX_VALUE, and results are clamped back to int. Example: view maximum width
     * Integer.MAX_VALUE and info pane maximum width 800 give 800.
     */
    @Override
    public Dimension maximumLayoutSize(Container target) {
        checkInvalid();
        if (maxSize == null) {
            maxSize = new Dimension(Integer.MAX_VALUE, 0);
            boolean filterAndTitleComponentCombined = isFilterAndTitleComponentCombined();
            for (int i = 0; i < componentCache.length; i++) {
                if (componentCache[i] != null) {
                    boolean maxHeightFromPref = false;
                    boolean ignoreMaxWidth = false;
                    switch (i) {
                        // Info pane, order entry panel, progress bar, title and top filter use
                        // preferred height as their maximum, so extra height goes only to the view
                        // or a left filter column.
                        case IX_INFO:
                        case IX_OEP:
                        case IX_PROGRESS:
                            maxHeightFromPref = true;
                            break;
                        // The title component never caps the container's width.
                        case IX_TITLE_COMPONENT:
                            maxHeightFromPref = true;
                            ignoreMaxWidth = true;
                            break;
                        case IX_FILTER:
                            if (filterLocation != LEFT) {
                                maxHeightFromPref = true;
                            }
                            break;
                    }
                    long maxWidth = 0;
                    long maxHeight = 0;
                    // In a combined row, the title slot is skipped here and its size is counted
                    // together with the filter at the filter slot.
                    if (!filterAndTitleComponentCombined || i != IX_TITLE_COMPONENT) {
                        if (!filterAndTitleComponentCombined || i != IX_FILTER) {
                            Dimension cMaxSize = componentCache[i].getMaxSize();
                            maxWidth += (long) cMaxSize.width;
                            if (maxHeightFromPref) {
                                cMaxSize = componentCache[i].getPrefSize();
                            }
                            maxHeight += (long) cMaxSize.height;
                        }
                        else {
                            // calculate a reasonable maximum size for the combined top components
                            Dimension tcMaxSize = componentCache[IX_TITLE_COMPONENT].getMaxSize();
                            Dimension filterMaxSize = componentCache[IX_FILTER].getMaxSize();
                            maxWidth += (long) tcMaxSize.width + filterAndTitleComponentGap + filterMaxSize.width;
                            maxHeight += (long) Math.max(tcMaxSize.height, filterMaxSize.height);
                        }
                        // Only the title and a top filter are drawn inside the insets, so only
                        // their sizes get them.
                        if (i == IX_TITLE_COMPONENT || (i == IX_FILTER && filterLocation == TOP)) {
                            maxWidth += filterAndTitleComponentInsets.left + filterAndTitleComponentInsets.right;
                            if (maxHeight > 0) {
                                maxHeight += filterAndTitleComponentInsets.top + filterAndTitleComponentInsets.bottom;
                            }
                        }
                        if (!ignoreMaxWidth) {
                            maxSize.width = (int) Math.min(maxSize.width, maxWidth);
                        }
                        // Clamped so that summing many large heights cannot overflow int.
                        maxSize.height = (int) Math.min((long) maxSize.height + maxHeight, Integer.MAX_VALUE);
                    }
                }
            }
        }
        return maxSize;
    }

    /**
     * The container's minimum width is the widest contributing row, and its minimum height is the
     * sum of row heights. Rows other than the view and a left filter use preferred height as their
     * minimum, so the stack cannot be squeezed below those rows' natural height.
     */
    @Override
    public Dimension minimumLayoutSize(Container parent) {
        checkInvalid();
        if (minSize == null) {
            minSize = new Dimension(0, 0);
            boolean filterAndTitleComponentCombined = isFilterAndTitleComponentCombined();
            for (int i = 0; i < componentCache.length; i++) {
                if (componentCache[i] != null) {
                    boolean minHeightFromPref = false;
                    switch (i) {
                        case IX_INFO:
                        case IX_OEP:
                        case IX_PROGRESS:
                        case IX_TITLE_COMPONENT:
                            minHeightFromPref = true;
                            break;
                        case IX_FILTER:
                            if (filterLocation != LEFT) {
                                minHeightFromPref = true;
                            }
                            break;
                    }
                    int minWidth = 0;
                    int minHeight = 0;
                    if (!filterAndTitleComponentCombined || i != IX_TITLE_COMPONENT) {
                        if (!filterAndTitleComponentCombined || i != IX_FILTER) {
                            Dimension cMinSize = componentCache[i].getMinSize();
                            minWidth += cMinSize.width;
                            if (minHeightFromPref) {
                                cMinSize = componentCache[i].getPrefSize();
                            }
                            minHeight += cMinSize.height;
                        }
                        else {
                            // The combined row needs both minimum widths plus the gap, and the
                            // taller of the two minimum heights.
                            Dimension tcMinSize = componentCache[IX_TITLE_COMPONENT].getMinSize();
                            Dimension filterMinSize = componentCache[IX_FILTER].getMinSize();
                            minWidth += tcMinSize.width + filterAndTitleComponentGap + filterMinSize.width;
                            minHeight += Math.max(tcMinSize.height, filterMinSize.height);
                        }
                        if (i == IX_TITLE_COMPONENT || (i == IX_FILTER && filterLocation == TOP)) {
                            minWidth += filterAndTitleComponentInsets.left + filterAndTitleComponentInsets.right;
                            if (minHeight > 0) {
                                minHeight += filterAndTitleComponentInsets.top + filterAndTitleComponentInsets.bottom;
                            }
                        }
                        // Widths are maxed because rows stack vertically; heights are summed with
                        // a long, then clamped.
                        minSize.width = Math.max(minSize.width, minWidth);
                        minSize.height = (int) Math.min(minSize.height + (long) minHeight, Integer.MAX_VALUE);
                    }
                }
            }
        }
        return minSize;
    }

    /**
     * Takes effect on the next layoutContainer call. The cached sizes do not depend on this flag,
     * so they need no reset.
     */
    public void setPlaceFilterLeftIfCombinedWithTitleComponent(boolean enable) {
        placeFilterLeftIfCombinedWithTitleComponent = enable;
    }

    /**
     * Combining needs both components present and the filter at the top. A left filter column
     * keeps the title on its own row.
     */
    private boolean isFilterAndTitleComponentCombined() {
        return componentCache[IX_FILTER] != null && componentCache[IX_TITLE_COMPONENT] != null && filterLocation == TOP;
    }

    /**
     * The preferred width is the widest row and the preferred height is the sum of rows. Example:
     * info pane 600x20; title 200x24 and filter 300x30 with gap 8 and insets 4 on every side; view
     * 400x300. The combined row is 200+8+300+8 = 516 by 30+8 = 38, so the result is 600 wide and
     * 20+38+300 = 358 high.
     */
    @Override
    public Dimension preferredLayoutSize(Container parent) {
        checkInvalid();
        if (prefSize == null) {
            prefSize = new Dimension(0, 0);
            boolean filterAndTitleComponentCombined = isFilterAndTitleComponentCombined();
            for (int i = 0; i < componentCache.length; i++) {
                if (componentCache[i] != null) {
                    int prefWidth = 0;
                    int prefHeight = 0;
                    if (!filterAndTitleComponentCombined || i != IX_TITLE_COMPONENT) {
                        if (!filterAndTitleComponentCombined || i != IX_FILTER) {
                            Dimension cPrefSize = componentCache[i].getPrefSize();
                            prefWidth += cPrefSize.width;
                            prefHeight += cPrefSize.height;
                        }
                        else {
                            Dimension tcPrefSize = componentCache[IX_TITLE_COMPONENT].getPrefSize();
                            Dimension filterPrefSize = componentCache[IX_FILTER].getPrefSize();
                            prefWidth += tcPrefSize.width + filterAndTitleComponentGap + filterPrefSize.width;
                            prefHeight += Math.max(tcPrefSize.height, filterPrefSize.height);
                        }
                        // A zero-height row gets horizontal insets but no vertical ones, matching
                        // how layoutContainer advances y.
                        if (i == IX_TITLE_COMPONENT || (i == IX_FILTER && filterLocation == TOP)) {
                            prefWidth += filterAndTitleComponentInsets.left + filterAndTitleComponentInsets.right;
                            if (prefHeight > 0) {
                                prefHeight += filterAndTitleComponentInsets.top + filterAndTitleComponentInsets.bottom;
                            }
                        }
                        prefSize.width = Math.max(prefSize.width, prefWidth);
                        prefSize.height = (int) Math.min(prefSize.height + (long) prefHeight, Integer.MAX_VALUE);
                    }
                }
            }
        }
        return prefSize;
    }

}
