/*
 * Acts as the look and feel delegate for split panes: it creates the snapping divider and keeps
 * divider positions within limits set by the components' minimum sizes. getDividerSnapLocations,
 * used both here and by the divider's drag controller, returns four positions along the split
 * axis. When the pane is not one-touch expandable, drags and drops are clamped between the two
 * inner positions. When it is, a drop past the middle of an outer band collapses that side through
 * the divider's one-touch button.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class SionSplitPaneUI extends BasicSplitPaneUI {

    public static ComponentUI createUI(JComponent c) {
        return new SionSplitPaneUI();
    }

    public static int getWidthOrHeight(int orientation, Dimension size) {
        return orientation == JSplitPane.HORIZONTAL_SPLIT ? size.width : size.height;
    }

    /**
     * Returns inner start, start plus left minimum, end minus right minimum, and inner end. A
     * horizontal pane 500 wide with insets 5 and 5, divider 10, left minimum 100 and right minimum
     * 80 gives 5, 105, 405, 485. A missing or hidden component puts its limit at the outer bound.
     * Each limit is clamped to realMin..realMax, but the second can still exceed the third when
     * both minimums do not fit.
     */
    public static int[] getDividerSnapLocations(JSplitPane splitPane) {
        Insets insets = splitPane.getInsets();
        int orientation = splitPane.getOrientation();
        int leftTopInset;
        int rightBottomInset;
        if (insets != null) {
            leftTopInset = orientation == JSplitPane.HORIZONTAL_SPLIT ? insets.left : insets.top;
            rightBottomInset = orientation == JSplitPane.HORIZONTAL_SPLIT ? insets.right : insets.bottom;
        } else {
            leftTopInset = 0;
            rightBottomInset = 0;
        }
        int realMin = leftTopInset;
        int realMax = getWidthOrHeight(orientation, splitPane.getSize()) - splitPane.getDividerSize()
            - rightBottomInset;
        // Keeps realMax at least realMin when the pane is smaller than its divider and insets.
        realMax = Math.max(realMin, realMax);

        Component leftC = splitPane.getLeftComponent();
        Component rightC = splitPane.getRightComponent();
        int leftMax;
        if (leftC != null && leftC.isVisible()) {
            leftMax = Math.min(realMax, realMin + getWidthOrHeight(orientation, leftC.getMinimumSize()));
        } else {
            leftMax = realMin;
        }
        int rightMin;
        if (rightC != null && rightC.isVisible()) {
            rightMin = Math.max(realMin, realMax - getWidthOrHeight(orientation, rightC.getMinimumSize()));
        } else {
            rightMin = realMax;
        }
        return new int[] { realMin, leftMax, rightMin, realMax };
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        if (UIManager.get("SplitPane.opaque") == Boolean.FALSE) {
            // installProperty leaves alone an opacity the application set itself.
            LookAndFeel.installProperty(c, "opaque", Boolean.FALSE);
        }
        SionUtilities.installStandardDefaults(c, "SplitPane.");
    }

    @Override
    public void uninstallUI(JComponent c) {
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    @Override
    public BasicSplitPaneDivider createDefaultDivider() {
        // Links this UI to the snapping divider.
        return new SionSplitPaneDivider(this);
    }

    @Override
    public void update(Graphics g, JComponent c) {
        SionUtilities.paintUI(g, c, this);
    }

    @Override
    protected void dragDividerTo(int location) {
        // Without one-touch expansion the divider cannot pass a component's minimum size; when
        // leftMax exceeds rightMin, the left limit is checked first and wins.
        if (!splitPane.isOneTouchExpandable()) {
            int[] locations = getDividerSnapLocations(splitPane);
            if (location < locations[1]) {
                location = locations[1];
            } else if (location > locations[2]) {
                location = locations[2];
            }
        }
        super.dragDividerTo(location);
    }

    @Override
    protected void finishDraggingTo(int location) {
        int[] locations = getDividerSnapLocations(splitPane);
        if (!splitPane.isOneTouchExpandable()) {
            if (location < locations[1]) {
                location = locations[1];
            } else if (location > locations[2]) {
                location = locations[2];
            }
            super.finishDraggingTo(location);
            return;
        }
        // The thresholds lie halfway into each outer band: with 5, 105, 405, 485 they are 55 and
        // 445. A drop at 40 goes to 5 and hides the left side, 80 goes to 105, and 450 goes to 485
        // and hides the right side.
        int minThreshold = locations[0] + (locations[1] - locations[0]) / 2;
        int maxThreshold = locations[3] - (locations[3] - locations[2]) / 2;
        int hide = 0;
        if (location <= minThreshold) {
            hide = 1;
            location = locations[0];
        } else if (location >= maxThreshold) {
            hide = 2;
            location = locations[3];
        } else if (location < locations[1]) {
            location = locations[1];
        } else if (location > locations[2]) {
            location = locations[2];
        }
        super.finishDraggingTo(location);

        // The collapse is completed by clicking the divider's one-touch button after the location
        // is set.
        if (hide > 0 && divider instanceof SionSplitPaneDivider) {
            if (hide == 1) {
                ((SionSplitPaneDivider) divider).hideLeft();
            } else {
                ((SionSplitPaneDivider) divider).hideRight();
            }
        }
    }

    public void hideLeft() {
        // Insets are never negative, so 0 is at or below every minThreshold and this always
        // collapses the left side with one-touch expansion; without it, the location is clamped to
        // leftMax.
        finishDraggingTo(0);
    }

    public void hideRight() {
        // Integer.MAX_VALUE is at or above every maxThreshold, so this collapses the right side in
        // the same way.
        finishDraggingTo(Integer.MAX_VALUE);
    }
}
