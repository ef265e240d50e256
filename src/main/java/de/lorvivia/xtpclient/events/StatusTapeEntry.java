/*
 * Read-only view of one status-tape item: its two colours, label, tooltip, and a click action with
 * a flag saying whether it is enabled.
 */
package de.lorvivia.xtpclient.events;

import java.awt.Color;
import java.awt.event.ActionListener;

public interface StatusTapeEntry {
    public Color getStatusTapeNewColor();
    
    public Color getStatusTapeOldColor();
    
    public String getStatusTapeLabel();
    
    public String getTooltipText();
    
    public boolean isClickActionEnabled();
    
    public ActionListener clickAction();
}
