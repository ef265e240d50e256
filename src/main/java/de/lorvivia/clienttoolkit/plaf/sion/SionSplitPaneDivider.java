/*
 * Provides a split pane divider whose mouse dragging snaps to four positions from
 * SionSplitPaneUI.getDividerSnapLocations: the pane's inner start and end, and the points where
 * the left or right component reaches its minimum size. A press on the divider or the split pane
 * goes to the custom mouse handler, which builds a drag controller. That controller turns each
 * mouse position into split pane coordinates, adds the grab offset and snaps the result.
 * setBasicSplitPaneUI installs this handler in place of the base one, and the one-touch buttons
 * are small arrow buttons with a hand cursor.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class SionSplitPaneDivider extends BasicSplitPaneDivider {

    /**
     * Holds the snap positions taken when the press starts; they are final and not recomputed
     * during the drag.
     */
    private class SionDragController extends DragController {
        private final int dragOffset;
        private final int leftMax;
        private final int rightMax;
        private final int realMin;
        private final int realMax;
        private final boolean vertical;

        public SionDragController(MouseEvent e) {
            super(e);
            JSplitPane splitPane = splitPaneUI.getSplitPane();
            vertical = splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT;
            // Mouse coordinates are local to the event source, so a press on the divider itself is
            // shifted by the divider's location into split pane coordinates; other sources are
            // used as they are.
            int startLoc = vertical ? e.getY() : e.getX();
            if (e.getSource() == SionSplitPaneDivider.this) {
                startLoc += vertical ? getLocation().y : getLocation().x;
            }
            int[] snapLocations = SionSplitPaneUI.getDividerSnapLocations(splitPane);
            realMin = snapLocations[0];
            leftMax = snapLocations[1];
            rightMax = snapLocations[2];
            realMax = snapLocations[3];
            // Offset between the press point and the divider, so the divider keeps its grab point:
            // a divider at 200 and a press at 203 give -3, and a later mouse position of 250
            // becomes 247. The current location is capped at realMax first.
            dragOffset = Math.min(splitPane.getDividerLocation(), realMax) - startLoc;
        }

        @Override
        protected boolean isValid() {
            // getDividerSnapLocations never returns realMax below realMin, so this fails only when
            // the pane leaves no room to move the divider, and the mouse handler then starts no
            // drag.
            return realMax > realMin;
        }

        @Override
        protected void continueDrag(MouseEvent e) {
            super.continueDrag(e);
        }

        /**
         * Adds the grab offset, then moves to the nearest snap position closer than
         * SNAP_THRESHOLD; a later candidate wins only when strictly closer. With positions 0, 100,
         * 300 and 400, a raw 108 snaps to 100 and 200 stays 200. Values past realMin or realMax
         * give a negative distance and snap to that bound, and the final clamp keeps every result
         * between them.
         */
        private int snap(int val) {
            val += dragOffset;
            int bestPos = val;
            int best = SNAP_THRESHOLD;
            if (val - realMin < best) {
                bestPos = realMin;
                best = val - realMin;
            }
            if (Math.abs(val - leftMax) < best) {
                bestPos = leftMax;
                best = Math.abs(val - leftMax);
            }
            if (Math.abs(val - rightMax) < best) {
                bestPos = rightMax;
                best = Math.abs(val - rightMax);
            }
            if (realMax - val < best) {
                bestPos = realMax;
            }
            return Math.max(realMin, Math.min(realMax, bestPos));
        }

        private int getAdjustedLocation(MouseEvent e) {
            int val = vertical ? e.getY() : e.getX();
            if (e.getSource() == SionSplitPaneDivider.this) {
                val += vertical ? getLocation().y : getLocation().x;
            }
            return val;
        }

        @Override
        protected int positionForMouseEvent(MouseEvent e) {
            int val = getAdjustedLocation(e);
            return snap(val);
        }

        @Override
        protected int getNeededLocation(int x, int y) {
            return snap(vertical ? y : x);
        }
    }

    /**
     * Replaces only the press logic; drags and releases still go through the inherited handler,
     * which forwards them to the current dragger.
     */
    private class SionSplitPaneDividerMouseHandler extends MouseHandler {
        @Override
        public void mousePressed(MouseEvent e) {
            // Ignores presses on the non-continuous layout divider, presses while a drag is active
            // and presses on a disabled pane.
            if (e.getSource() == hiddenDivider || dragger != null ||
                !splitPane.isEnabled()) {
                return;
            }
            Component newHiddenDivider = splitPaneUI
                .getNonContinuousLayoutDivider();

            // The UI may hand out a different non-continuous divider, so the listeners move to the
            // current one and mouse events over it keep reaching this handler.
            if (hiddenDivider != newHiddenDivider) {
                if (hiddenDivider != null) {
                    hiddenDivider.removeMouseListener(this);
                    hiddenDivider.removeMouseMotionListener(this);
                }
                hiddenDivider = newHiddenDivider;
                if (hiddenDivider != null) {
                    hiddenDivider.addMouseListener(this);
                    hiddenDivider.addMouseMotionListener(this);
                }
            }
            // A drag needs both components; the event is consumed whether or not a drag starts.
            if (splitPane.getLeftComponent() != null &&
                splitPane.getRightComponent() != null) {
                SionDragController sdc = new SionDragController(e);
                if (sdc.isValid()) {
                    dragger = sdc;
                    // Puts the UI into its dragging state and then applies the press position at
                    // once, so the divider jumps to its snapped place on press.
                    prepareForDragging();
                    sdc.continueDrag(e);
                }
            }
            e.consume();
        }
    }

    /**
     * Width and height reported for each one-touch button.
     */
    private static final int DEFAULT_BUTTON_SIZE = 8;

    /**
     * Distance in pixels within which a drag position is pulled onto a snap position.
     */
    private static final int SNAP_THRESHOLD = 15;

    public SionSplitPaneDivider(BasicSplitPaneUI ui) {
        super(ui);
    }

    private JButton createDividerButton(int orientation) {
        SionArrowButton button = new SionArrowButton(orientation,
            UIManager.getColor("SplitPane.background"),
            UIManager.getColor("SplitPane.shadow"),
            UIManager.getColor("SplitPane.darkShadow"),
            UIManager.getColor("SplitPane.highlight")) {
            // Reports a fixed size whatever bounds the layout gives the button.
            public Dimension getSize() {
                return new Dimension(DEFAULT_BUTTON_SIZE, DEFAULT_BUTTON_SIZE);
            }
        };
        button.setBorder(null);
        button.setOpaque(false);

        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        return button;
    }

    protected JButton createLeftOneTouchButton() {
        // The left or top button points west in a horizontal split and north otherwise;
        // orientation is the inherited field holding the pane's orientation.
        return createDividerButton(orientation == JSplitPane.HORIZONTAL_SPLIT
            ? SwingConstants.WEST
            : SwingConstants.NORTH);
    }

    protected JButton createRightOneTouchButton() {
        return createDividerButton(orientation == JSplitPane.HORIZONTAL_SPLIT
            ? SwingConstants.EAST
            : SwingConstants.SOUTH);
    }

    /**
     * Simulates user clicking on the left button.
     */
    public void hideLeft() {
        // Does nothing when no left button has been created.
        if (leftButton != null) {
            leftButton.doClick();
        }
    }

    /**
     * Simulates user clicking on the right button.
     */
    public void hideRight() {
        if (rightButton != null) {
            rightButton.doClick();
        }
    }

    /**
     * Sets the new split pane UI, moving the listeners from the old split pane to the new one.
     */
    public void setBasicSplitPaneUI(BasicSplitPaneUI newUI) {
        // Listeners come off the old pane and this divider first, so a UI swap leaves no duplicate
        // or stale handlers.
        if (splitPane != null) {
            splitPane.removeMouseListener(mouseHandler);
            splitPane.removeMouseMotionListener(mouseHandler);
            splitPane.removePropertyChangeListener(this);
            this.removeMouseListener(mouseHandler);
            this.removeMouseMotionListener(mouseHandler);
        }
        splitPaneUI = newUI;
        splitPane = (newUI == null) ? null : newUI.getSplitPane();
        if (splitPane != null) {
            // One handler instance is created lazily and reused across UI changes.
            if (mouseHandler == null)
                mouseHandler = new SionSplitPaneDividerMouseHandler();
            splitPane.addMouseListener(mouseHandler);
            splitPane.addMouseMotionListener(mouseHandler);
            splitPane.addPropertyChangeListener(this);
            this.addMouseListener(mouseHandler);
            this.addMouseMotionListener(mouseHandler);
            // Creates the one-touch buttons at once when the pane already asks for them.
            if (splitPane.isOneTouchExpandable()) {
                oneTouchExpandableChanged();
            }
        }
    }

    public void paint(Graphics g) {
        // When the pane is not opaque, the divider fills itself with its own background before the
        // base painting and restores the graphics colour afterwards.
        if (!splitPane.isOpaque()) {
            Color oldColor = g.getColor();
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(oldColor);
        }
        super.paint(g);
    }

}
