/*
 * Paints with the background colour of the component being drawn, or black when none is given;
 * parsePaintSource hands out the one shared INSTANCE.
 */
package de.lorvivia.clienttoolkit.paintsource;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class ComponentBackgroundPaintSource extends PaintSource {
    
    public static final ComponentBackgroundPaintSource INSTANCE = new ComponentBackgroundPaintSource();
    
    
    @Override
    public Paint createPaint(Rectangle rect, JComponent component) {

        if (component == null) {
            
            return Color.BLACK;
        }
        
        // Read on every call, so a later background change is picked up.
        return component.getBackground();
    }

}
