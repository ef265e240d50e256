/*
 * Looks up a colour in the Swing UIManager defaults under the stored key on every paint request,
 * so changes to those defaults take effect at once; a missing or non-colour entry paints black.
 */
package de.lorvivia.clienttoolkit.paintsource;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class UIColorPaintSource extends PaintSource {

    private final Object uiPropertyKey;


    public UIColorPaintSource(Object uiPropertyKey) {

        this.uiPropertyKey = uiPropertyKey;
    }

    @Override
    public Paint createPaint(Rectangle rect, JComponent component) {

        Color color = UIManager.getColor(uiPropertyKey);
        return color == null ? Color.BLACK : color;
    }
}
