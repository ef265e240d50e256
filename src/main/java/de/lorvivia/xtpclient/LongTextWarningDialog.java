package de.lorvivia.xtpclient;

import de.lorvivia.niftywindow.NiftyOptionPane;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;

public class LongTextWarningDialog {
    /**
     * Show a window that displays a warning dialog for important multi-line texts.
     */
    public static void show(Component parentComponent, String errorText, String title, String name) {
        JTextPane pane = new JTextPane() {
            @Override
            public Dimension getPreferredSize() {
                Dimension pref = super.getPreferredSize();
                return new Dimension(Math.min(500, pref.width), pref.height);
            }
        };
        pane.setEditable(false);
        // The pane stays in plain-text mode, so the error text is shown as is and keeps its line
        // breaks.
        pane.setText(errorText);
        NiftyOptionPane.showMessageDialog(
                parentComponent,
                pane,
                title,
                JOptionPane.WARNING_MESSAGE,
                name);
    }
}
