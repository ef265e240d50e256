/*
 * Renders a table cell as a progress bar that shows one size relative to a maximum size, with the
 * raw size as the bar text. The font is bold when the input is flagged as changed. Any value that
 * is not an `Input`, including null, gives an empty bar with no text.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

//======================================================================
//Renderer Klasse
//======================================================================
public class PriceDaySizeRenderer extends JProgressBar implements TableCellRenderer {

    public static class Input {

        long size;
        long maxSize;
        boolean changed;

        public Input(long size, long maxSize, boolean changed) {
            this.size = size;
            this.maxSize = maxSize;
            this.changed = changed;
        }
    }

    public PriceDaySizeRenderer() {
        // A scale of 10000 gives the bar a resolution of 0.01 % of the maximum.
        setMaximum(10000);
        setStringPainted(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        boolean makeBold = false;
        if (!(value instanceof Input)) {
            setValue(0);
            setString("");
        } else {
            Input pdsi = (Input)value;
            // The fraction is computed in `float`, then scaled: size 250 with maxSize 1000 gives
            // 0.25 × 10000 = 2500, a quarter-filled bar.
            setValue((int)(pdsi.size / (float)pdsi.maxSize * 10000f));
            setString(Long.toString(pdsi.size));
            makeBold = pdsi.changed;
        }
        GeneralTableCellRenderer.configureComponent(this, table, isSelected, hasFocus, row, column);
        // Bold is applied after `configureComponent`, so it is derived from the font that call
        // leaves on the component.
        if (makeBold)
            setFont(getFont().deriveFont(Font.BOLD));
        return this;
    }
}
