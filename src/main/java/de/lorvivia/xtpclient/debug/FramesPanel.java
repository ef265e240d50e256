/*
 * Debug table of every AWT frame, showing its bounds, on-screen location, graphics device and
 * configuration, and how much of its area lies inside the configuration's bounds. This helps trace
 * window placement across screens. Rows are filled only when Update is pressed.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.clienttoolkit.table.GeneralDefaultTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

public class FramesPanel extends JPanel
{
    private GeneralDefaultTableModel framesModel;
    
    public FramesPanel(XTPEnvironment environment) {
        setLayout(new BorderLayout());

        framesModel = new GeneralDefaultTableModel();
        // Fifteen column identifiers. Their order must match the row array built in update.
        framesModel.setColumnIdentifiers(new Object[] {
                "Title",
                "XoS", "YoS",
                "X", "Y", "Width", "Height",
                "GD", "GC", "GC.toString()",
                "GC X", "GC Y", "GC W", "GC H",
                "%Within GC"
        });

        GeneralTable table = new GeneralTable(framesModel);
        table.setAutoResizeMode(GeneralTable.AUTO_RESIZE_OFF);
        
        add(new GeneralTableScrollPane(table), BorderLayout.CENTER);
        
        JButton updateButton = new JButton(new AbstractAction("Update") {
            public void actionPerformed(ActionEvent e) {
                update();
            }
        });
        add(updateButton, BorderLayout.SOUTH);
    }

    @SuppressWarnings("deprecation")
    private void update() {
        Frame[] frames = Frame.getFrames();
        framesModel.getDataVector().removeAllElements();
        for (Frame frame: frames) {
            Rectangle bounds = frame.getBounds();
            boolean visible = frame.isVisible();
            // The on-screen location is requested only for visible frames, because
            // getLocationOnScreen needs a component that is showing. Hidden frames get "-".
            Point los = visible ? frame.getLocationOnScreen() : null;
            GraphicsConfiguration gc = frame.getGraphicsConfiguration();
            Rectangle gcBounds = gc.getBounds();
            // Example: a frame at (1800,0) sized 800x600 on a configuration at (0,0) sized
            // 1920x1080 intersects in a 120x600 strip. That is 72000 of 480000 pixels, or 15%.
            Rectangle intersection = bounds.intersection(gcBounds);
            int frameArea = bounds.width * bounds.height;
            int intersectionArea = intersection.width * intersection.height;
            // A frame with zero area yields -1 instead of a division by zero.
            double percentWithinGC = frameArea == 0 ? -1 : (double)intersectionArea / (double)frameArea * 100.0;
            framesModel.addRow(new Object[] {
                    frame.getTitle(),
                    los == null ? "-" : Integer.toString(los.x),
                    los == null ? "-" : Integer.toString(los.y),
                    bounds.x,
                    bounds.y,
                    bounds.width,
                    bounds.height,
                    System.identityHashCode(gc.getDevice()),
                    System.identityHashCode(gc),
                    gc.toString(),
                    gcBounds.x,
                    gcBounds.y,
                    gcBounds.width,
                    gcBounds.height,
                    percentWithinGC
            });
        }
        // Notifies the table after the direct data-vector edits; without this the view keeps
        // showing stale rows.
        framesModel.fireTableDataChanged();
    }
}
