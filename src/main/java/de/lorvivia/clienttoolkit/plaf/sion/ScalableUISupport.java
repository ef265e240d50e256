/*
 * Keeps a Swing component's font and other scaled state in line with a scale factor that the
 * component can set itself or inherit from its root pane. installScalableUI stores a ScaleCache as
 * a client property and registers a PropertyChangeHandler. The handler then reacts to
 * scale-factor, ancestor and font events, and re-derives the font through updateFont.
 * uninstallScalableUI restores the unscaled font. The install must come first, because the handler
 * reads the cache from the component.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.ScalableIcon;
import de.lorvivia.niftywindow.NiftyRootPane;
import de.lorvivia.niftywindow.NiftyUtilities;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.plaf.UIResource;

/**
 * Handle and update UI for component scaling.
 */
public class ScalableUISupport {

    /**
     * Name of {@link javax.swing.JComponent#putClientProperty(Object, Object) client property} to specify
     * the <em>scale factor</em> for component. Scale factor is <p><code>currentSize = originalSize * scaleFactor</code>.</p>
     * <p>The value for this property has to be of type {@link Double}.</p>
     * <p>Components inside the content pane of a root pane use the root pane's value, unless they set their own.</p>
     */
    public static final String SCALE_FACTOR_PROPERTY = "JComponent.scaleFactor";

    /**
     * Key under which each component's ScaleCache is stored; the handler and uninstallScalableUI
     * expect it to be present.
     */
    public static final String SCALE_CACHE_PROPERTY = "scaleCache";

    public static final double SCALE_FACTOR_NO_SCALE = 1;

    public static class ScaledIconUIResource extends ScalableIcon implements UIResource {

    }

    /**
     * Per-component state: the factor last applied, the unscaled font, and the derived font
     * actually set on the component.
     */
    public static class ScaleCache {

        public double scaleFactor = SCALE_FACTOR_NO_SCALE;
        public boolean enableScalableFont;

        public Font originalFont;
        public Font scaledFont;

        public ScaleCache() {
            this(true);
        }

        public ScaleCache(boolean enableScalableFont) {
            this.enableScalableFont = enableScalableFont;
        }
    }

    public static class PropertyChangeHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            String name = e.getPropertyName();
            JComponent c = (JComponent) e.getSource();
            ScaleCache scaleCache = (ScaleCache) c.getClientProperty(SCALE_CACHE_PROPERTY);

            // A change of parent may change the inherited factor, so the event is refired with the
            // cached value as old value. PropertyChangeSupport drops it when both values are
            // equal.
            if ("ancestor".equals(name)) {

                // let property check this
                c.firePropertyChange(SCALE_FACTOR_PROPERTY, scaleCache.scaleFactor, getScaleFactor(c));

            } else if (SCALE_FACTOR_PROPERTY.equals(name)) {
                double newScaleFactor = getScaleFactorValue(e.getNewValue());
                if (newScaleFactor == scaleCache.scaleFactor) {
                    return;
                }
                double oldScaleFactor = scaleCache.scaleFactor;

                scaleCache.scaleFactor = newScaleFactor;

                // Scaling always starts from originalFont, so factors never compound: a 12pt font
                // set to 1.5 and then to 2 ends at 24pt, not 36pt.
                if (scaleCache.enableScalableFont) {
                    // update font
                    updateFont(c, scaleCache, scaleCache.originalFont);
                }

                scaleFactorChanged(c, scaleCache, oldScaleFactor);
            } else if (scaleCache.enableScalableFont && "font".equals(name)) {
                Font newFont = (Font) e.getNewValue();
                // updateFont's own setFont fires a font event carrying scaledFont. The identity
                // check recognises that event, so the font is not scaled a second time.
                if (newFont == scaleCache.scaledFont) {
                    // fired by own updating
                    return;
                }

                // ensure new font is also adjusted
                updateFont(c, scaleCache, newFont);
            }
        }

        /**
         * Hook run after every applied change; by default it forwards to the two-argument
         * overload, which does nothing.
         */
        public void scaleFactorChanged(JComponent c, ScaleCache scaleCache, double oldScaleFactor) {
            scaleFactorChanged(c, scaleCache);
        }

        public void scaleFactorChanged(JComponent c, ScaleCache scaleCache) {
        }
    }

    public static double getScaleFactorValue(Object value) {
        return value == null ? SCALE_FACTOR_NO_SCALE : ((Double) value).doubleValue();
    }

    public static double getScaleFactor(JComponent c) {
        Object scaleFactorPropertyValue = c.getClientProperty(SCALE_FACTOR_PROPERTY);
        // The component's own Double value wins; any other value type falls through to the
        // inherited one.
        if (scaleFactorPropertyValue instanceof Double) {
            return ((Double) scaleFactorPropertyValue);
        }

        NiftyRootPane rootPane = NiftyUtilities.getNiftyRootPane(c);
        // Only components inside the content pane inherit the root pane's factor; all others, or
        // having no root pane, give 1.
        return getScaleFactorValue(rootPane != null && rootPane.getContentPane().isAncestorOf(c) ? rootPane.getClientProperty(SCALE_FACTOR_PROPERTY) : null);
    }

    public static Font createScaledFont(Font font, double scaleFactor) {
        // Example: size 12 with factor 1.5 derives an 18pt font; factor 1 or a null font return
        // the argument unchanged.
        return font == null || scaleFactor == SCALE_FACTOR_NO_SCALE ? font : font.deriveFont((float) (font.getSize2D() * scaleFactor));
    }

    public static void updateFont(JComponent c, ScaleCache scaleCache, Font font) {
        scaleCache.originalFont = font;
        scaleCache.scaledFont = scaleCache.enableScalableFont ? createScaledFont(font, scaleCache.scaleFactor) : font;

        c.setFont(scaleCache.scaledFont);
    }

    public static void installScalableUI(JComponent c, ScaleCache scaleCache, PropertyChangeListener propertyChangeHandler) {
        // Both fonts start as the current unscaled font, which matches the cache's initial factor
        // of 1.
        scaleCache.scaledFont = scaleCache.originalFont = c.getFont();
        c.putClientProperty(SCALE_CACHE_PROPERTY, scaleCache);
        c.addPropertyChangeListener(propertyChangeHandler);

        // initialize property value with current from root pane
        double scaleFactor = ScalableUISupport.getScaleFactor(c);
        if (scaleFactor != SCALE_FACTOR_NO_SCALE) {
            // Fires the event instead of setting the property, so the factor stays inherited
            // rather than becoming the component's own value.
            c.firePropertyChange(SCALE_FACTOR_PROPERTY, SCALE_FACTOR_NO_SCALE, scaleFactor);
        }
    }

    public static void uninstallScalableUI(JComponent c, PropertyChangeListener propertyChangeHandler) {
        c.removePropertyChangeListener(propertyChangeHandler);
        ScaleCache scaleCache = (ScaleCache) c.getClientProperty(SCALE_CACHE_PROPERTY);
        // Puts back the last unscaled font before the cache is removed.
        c.setFont(scaleCache.originalFont);
        c.putClientProperty(SCALE_CACHE_PROPERTY, null);
    }

    private ScalableUISupport() {
    }
}
