package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.niftywindow.NiftyOptionPane;

import java.awt.Component;
import java.awt.Dimension;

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
        // The error text is escaped with Util.escapeHTML before it is shown in the pane.
        pane.setText(Util.escapeHTML(errorText));
        NiftyOptionPane.showMessageDialog(
                parentComponent,
                pane,
                title,
                2,
                name);
    }
}
