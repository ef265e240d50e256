/*
 * Base type for objects that turn a rectangle and an optional component into a java.awt Paint.
 * parsePaintSource maps a specification string to one of the implementations:
 * linear-gradient(...), component-background, color(...) or ui-color(...). Any other string gives
 * null. parseColor turns the text inside color(...) into a Color, from either an rgba(...) form or
 * a hex value.
 */
package de.lorvivia.clienttoolkit.paintsource;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

public abstract class PaintSource {
    
    private static final Logger L = Logger.getLogger(PaintSource.class.getName());
    
    /**
     * The alpha group also matches an empty string, which Double.parseDouble rejects, so the catch
     * below returns null.
     */
    private static final Pattern COLOR_RGBA_PATTERN = Pattern.compile("rgba\\(\\s*([0-9]+)\\s*,\\s*([0-9]+)\\s*,\\s*([0-9]+)\\s*,\\s*([0-9]*\\.?[0-9]*)\\s*\\)");
    
    
    public static Color parseColor(String colorStr) {
        
        try {
            
            Matcher m = COLOR_RGBA_PATTERN.matcher(colorStr);
            
            if (m.matches()) {

                int r = Integer.parseInt(m.group(1));
                int g = Integer.parseInt(m.group(2));
                int b = Integer.parseInt(m.group(3));
                double aFraction = Double.parseDouble(m.group(4));
                
                // The alpha fraction maps to 0 to 255 with rounding: 0.5 gives 128, and 1.5 gives
                // 383, which the Color constructor rejects, so null is returned.
                int a = (int)Math.round(aFraction * 255);
                
                return new Color(r, g, b, a);
                
            } else {
                
                // "#ff8000" and "ff8000" both parse to the same opaque colour; an empty string
                // throws here and ends in null.
                if (colorStr.charAt(0) == '#') {

                    // strip hash from RGB hex value
                    colorStr = colorStr.substring(1);
                }

                return new Color(Integer.parseInt(colorStr, 16));
            }
            
        } catch (Exception e) {
            
            L.log(Level.WARNING, "Input: " + colorStr, e);
            
            return null;
        }
    }
    
    /**
     * The wrapper text is stripped before delegating, so CSSLinearGradient receives only the
     * arguments inside the parentheses.
     */
    public static PaintSource parsePaintSource(String paintSourceSpec) {
        
        String linStart = "linear-gradient(";

        if (paintSourceSpec.startsWith(linStart) && paintSourceSpec.endsWith(")")) {
            
            String gradientParams = paintSourceSpec.substring(linStart.length(), paintSourceSpec.length() - 1);
            
            return CSSLinearGradient.parseCSSLinearGradient(gradientParams);
        }
        
        if ("component-background".equals(paintSourceSpec)) {
            
            return ComponentBackgroundPaintSource.INSTANCE;
        }
        
        String colorStart = "color(";
        
        if (paintSourceSpec.startsWith(colorStart) && paintSourceSpec.endsWith(")")) {

            // A colour that fails to parse still yields a ColorPaintSource, holding null.
            return new ColorPaintSource(parseColor(paintSourceSpec.substring(colorStart.length(), paintSourceSpec.length() - 1)));
        }
        
        String uiColorStart = "ui-color(";
        
        if (paintSourceSpec.startsWith(uiColorStart) && paintSourceSpec.endsWith(")")) {

            return new UIColorPaintSource(paintSourceSpec.substring(uiColorStart.length(), paintSourceSpec.length() - 1));
        }
        
        return null;
    }
    
    
    /**
     * The component may be null, as ComponentBackgroundPaintSource checks.
     */
    public abstract Paint createPaint(Rectangle rect, JComponent component);
    
}
