package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.NetStatus;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Simple status panel that only shows one network state
 *
 */
public final class StatusPanel extends JPanel {

    // Status area
    private StatusButton sbut_simple;

    /**
     * Create the status area
     */
    public StatusPanel() {
        // initialize StatusPanel
        setLayout(new GridBagLayout());

        // COMPOSITE has no case of its own in StatusButton, so it shows
        // LoginManager.simpleNetStatus.
        sbut_simple = new StatusButton(NetStatus.NetType.COMPOSITE);
        sbut_simple.setName("sbut_simple");

        Insets insets = new Insets(2, 2, 2, 2);
        // weighty 1.0 with fill BOTH stretches the button vertically. weightx 0 leaves no extra
        // horizontal space to it.
        add(sbut_simple, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
    }

    // Never grow beyond the preferred size
    @Override
    public Dimension getMaximumSize() {
        // Containers such as BoxLayout honour the maximum size, so this panel never grows beyond
        // its preferred size.
        return getPreferredSize();
    }

}
