/*
 * Label that shows the instrument chosen in order entry. It shows placeholder text when no
 * instrument has been entered or the entry was not recognised, and the instrument name otherwise.
 * When the name does not fit, a tooltip shows it in full.
 */
package de.lorvivia.xtpclient.cdorderentry;

import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.Messages;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.ToolTipManager;

public class InstrumentNameLabel extends JLabel {

    public static enum InstrumentEntryState {
        UNSPECIFIED, UNRECOGNISED, SPECIFIED
    }

    public InstrumentNameLabel() {
        update(InstrumentEntryState.UNSPECIFIED, null);
        // ToolTipManager is shared by the whole application, so the delay drops to 100 ms only
        // while the pointer is over this label, and the value saved on entry is restored on exit.
        addMouseListener(new MouseAdapter() {

            int standardTooltipDelay;

            @Override
            public void mouseExited(MouseEvent e) {
                ToolTipManager.sharedInstance().setInitialDelay(standardTooltipDelay);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                ToolTipManager manager = ToolTipManager.sharedInstance();
                standardTooltipDelay = manager.getInitialDelay();
                manager.setInitialDelay(100);
            }

        });
    }

    public void update(InstrumentEntryState state, Instrument instrument) {
        // The unknown text is the default; it is used for UNRECOGNISED and for SPECIFIED with a
        // null instrument.
        String text = Messages.getString("InstrumentNameLabel.instrumentUnknownText"); //$NON-NLS-1$
        switch (state) {
        case UNSPECIFIED:
            text = Messages.getString("InstrumentNameLabel.instrumentUnspecifiedText"); //$NON-NLS-1$
            break;
        case SPECIFIED:
            if (instrument != null) {
                text = instrument.getName();
            }
            break;
        }
        setText(text);
        // The tooltip is set only when the text is cut off; before layout the width is 0, so any
        // specified name gets a tooltip.
        if (state == InstrumentEntryState.SPECIFIED && getWidth() < getPreferredSize().width) {
            setToolTipText(text);
        } else {
            setToolTipText(null);
        }
    }

}
