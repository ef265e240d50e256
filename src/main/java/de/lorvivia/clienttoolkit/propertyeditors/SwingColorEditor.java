/*
 * Edits a java.awt.Color bean property, either as "r,g,b" text or through a GeneralColorChooser
 * that is built on first request. Each setValue updates the cached color and, once the chooser
 * exists, pushes that color back into it. This happens whether the value comes from a caller, from
 * parsed text or from the chooser's "selectedColor" event. Painting and text both read the cached
 * color, not getValue.
 */
package de.lorvivia.clienttoolkit.propertyeditors;

import de.lorvivia.clienttoolkit.AlphaColor;
import de.lorvivia.clienttoolkit.colorchooser.GeneralColorChooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditorSupport;

public class SwingColorEditor extends PropertyEditorSupport {

    /**
     * Cached copy of the value as a Color. A null value is kept here as white, so getAsText then
     * returns "255,255,255" while getValue stays null.
     */
    private Color color = Color.WHITE;
    private GeneralColorChooser generalChooser;

    @Override
    public boolean isPaintable() {
        return true;
    }

    @Override
    public void paintValue(Graphics g, Rectangle rect) {
        Color oldColor = g.getColor();
        g.setColor(Color.BLACK);
        // With a 20x10 rect at (0,0), the black outline spans (0,0) to (17,7) and the fill covers
        // (1,1) to (16,6), just inside the border.
        g.drawRect(rect.x, rect.y, rect.width - 3, rect.height - 3);
        // Alpha is dropped so that the swatch shows the opaque RGB, not a blend with the
        // background.
        Color paintColor = color.getAlpha() != 255 ? new Color(color.getRed(), color.getGreen(), color.getBlue()) : color;
        g.setColor(paintColor);
        g.fillRect(rect.x + 1, rect.y + 1, rect.width - 4, rect.height - 4);
        g.setColor(oldColor);
    }

    @Override
    public String getJavaInitializationString() {
        return "new java.awt.Color(" + getAsText() + ")";
    }

    @Override
    public String getAsText() {
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }

    @Override
    public void setAsText(String s) {
        // For "255,128,0", c1 is 3 and c2 is 7, giving r 255, g 128 and b 0. A third comma, as in
        // "1,2,3,4", leaves "3,4" for blue, which fails to parse.
        int c1 = s.indexOf(',');
        int c2 = s.indexOf(',', c1 + 1);
        if (c1 < 0 || c2 < 0) {
            throw new IllegalArgumentException(s);
        }
        int r;
        int g;
        int b;
        try {
            r = Integer.parseInt(s.substring(0, c1));
            g = Integer.parseInt(s.substring(c1 + 1, c2));
            b = Integer.parseInt(s.substring(c2 + 1));
            // An existing alpha is carried over only when the current value is an AlphaColor; a
            // plain Color is rebuilt opaque.
            if (color instanceof AlphaColor) {
                setValue(new AlphaColor(r, g, b, color.getAlpha()));
            } else {
                setValue(new Color(r, g, b));
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException(s);
        }
    }

    @Override
    public Component getCustomEditor() {
        if (generalChooser == null) {
            generalChooser = new GeneralColorChooser();
            generalChooser.addPropertyChangeListener("selectedColor", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    setValue(event.getNewValue());
                }
            });
            // Seeds the new chooser with the current color; after this, setValue keeps it in step.
            updateEditor();
        }
        return generalChooser;
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        color = (value == null) ? Color.WHITE : (Color) value;
        updateEditor();
    }

    private void updateEditor() {
        if (generalChooser == null) {
            return;
        }
        generalChooser.setSelectedColor(color);
    }

    public SwingColorEditor getSwingColorEditor() {
        return this;
    }
}
