/*
 * Shows a running tick count in a label that a repeating Swing timer refreshes every 500 ms, plus
 * the current GraphicsConfiguration of the frame given through setFrame.
 */
package de.lorvivia.niftywindow;

import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

public class GraphicsConfigurationDebugger extends JLabel {
    int tick = 0;
    JFrame frame = null;

    public void setFrame(JFrame frame) {
        this.frame = frame;
    }

    public GraphicsConfigurationDebugger() {
        // The timer starts in the constructor and its listener runs on the event dispatch thread.
        // The frame field is read on every tick, so setFrame can be called at any later time;
        // until then the label shows the count followed by a fixed text.
        Timer t = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (frame != null) {
                    GraphicsConfiguration gc =
                            frame.getGraphicsConfiguration();
                    // The html prefix makes the label render the br tags as line breaks.
                    setText("<html>" + tick + "<br>" + gc + "<br>");
                } else {
                    setText(tick + "Foo");
                }
                tick++;
            }
        });
        t.setRepeats(true);
        t.start();
    }
}
