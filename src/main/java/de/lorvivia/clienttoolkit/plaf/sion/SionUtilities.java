package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.FontUtilites;
import de.lorvivia.clienttoolkit.paintsource.ColorPaintSource;
import de.lorvivia.clienttoolkit.paintsource.PaintSource;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

/**
 * Static helpers shared by the Sion UI delegates. Implementing SwingConstants makes the alignment
 * constants usable unqualified.
 */
public final class SionUtilities implements SwingConstants {

    /**
     * Client property identifying a {@link de.lorvivia.clienttoolkit.paintsource.PaintSource PaintSource} that defines the
     * background of this component. If this value is not set the color returned by {@link JComponent#getBackground()
     * getBackground()} used.
     *
     * @see #getBackgroundPaintSource(javax.swing.JComponent)
     */
    public static final String BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY = "backgroundPaintSource";

    /**
     * Client property identifying a {@link de.lorvivia.clienttoolkit.paintsource.PaintSource PaintSource} that defines the
     * background of this component when it is disabled. I this value is not set than {@link #BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY}
     * is used.
     *
     * @see #getBackgroundPaintSource(javax.swing.JComponent)
     * @see #BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY
     */
    public static final String DISABLED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY = "disabledBackgroundPaintSource";

    /**
     * Client property identifying a {@link de.lorvivia.clienttoolkit.paintsource.PaintSource PaintSource} that defines the
     * background of this component when it is disabled and selected. I this value is not set than {@link #BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY}
     * is used.
     *
     * @see #getBackgroundPaintSource(javax.swing.JComponent)
     * @see #BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY
     */
    public static final String DISABLED_SELECTED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY = "disabledSelectedBackgroundPaintSource";

    /**
     * Client property identifying a {@link de.lorvivia.clienttoolkit.paintsource.PaintSource PaintSource} that defines the
     * background of this component when it is selected. I this value is not set than {@link #BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY}
     * is used.
     *
     * @see #getBackgroundPaintSource(javax.swing.JComponent)
     * @see #BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY
     */
    public static final String SELECTED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY = "selectedBackgroundPaintSource";

    /**
     * Client property identifying a {@link de.lorvivia.clienttoolkit.paintsource.PaintSource PaintSource} that defines the
     * background of this component when it is pressed. I this value is not set than {@link #BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY}
     * is used.
     *
     * @see #getBackgroundPaintSource(javax.swing.JComponent)
     * @see #BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY
     */
    public static final String PRESSED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY = "pressedBackgroundPaintSource";

    /**
     * Client property identifying a {@link de.lorvivia.clienttoolkit.paintsource.PaintSource PaintSource} that defines the
     * background of this component when rollover is active. I this value is not set than {@link #BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY}
     * is used.
     *
     * @see #getBackgroundPaintSource(javax.swing.JComponent)
     * @see #BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY
     */
    public static final String ROLLOVER_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY = "rolloverBackgroundPaintSource";

    /**
     * Client property identifying a {@link de.lorvivia.clienttoolkit.paintsource.PaintSource PaintSource} that defines the
     * background of this component when it is selected and rollover is active. I this value is not set than  {@link #ROLLOVER_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY}
     * is used.
     *
     * @see #getBackgroundPaintSource(javax.swing.JComponent)
     * @see #ROLLOVER_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY
     */
    public static final String ROLLOVER_SELECTED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY = "rolloverSelectedBackgroundPaintSource";

    /**
     * Client property identifying the prefix used to lookup UI Property values.
     */
    public static final String UI_PROPERTY_PREFIX_CLIENT_PROPERTY_KEY = "uiPropertyPrefix";

    /**
     * Client property that determines if the background of the component has to be painted if the component is not
     * opaque (is overwritten for buttons).
     */
    public static final String PAINT_BACKGROUND_ENABLED = "paintBackgroundEnabled";

    /**
     * A NULL focus traversal policy.
     */
    public static final FocusTraversalPolicy NULL_FOCUS_TRAVERSAL_POLICY = new FocusTraversalPolicy() {
        // Every lookup returns null, so a container using this policy offers no component to focus
        // traversal.
        @Override
        public Component getLastComponent(Container aContainer) {
            return null;
        }

        @Override
        public Component getFirstComponent(Container aContainer) {
            return null;
        }

        @Override
        public Component getDefaultComponent(Container aContainer) {
            return null;
        }

        @Override
        public Component getComponentBefore(Container aContainer, Component aComponent) {
            return null;
        }

        @Override
        public Component getComponentAfter(Container aContainer, Component aComponent) {
            return null;
        }
    };

    /**
     * Return if the given <em>existingProperty</em> can be overwritten e.g. by an UI property.
     * This is true if the <em>existingProperty</em> is <em>null</em> or if it is a {@link javax.swing.plaf.UIResource UIResource}.
     *
     * @param existingProperty Property of perspective property value.
     * @return <em>true</em> if the property can be overwritten by an UI Property.
     */
    public static boolean canOverride(Object existingProperty) {
        // UIResource values were installed by a look and feel and may be replaced; anything else
        // was set by the application.
        return existingProperty == null || existingProperty instanceof UIResource;
    }

    /**
     * Get a UI property value defining a paint source.
     *
     * @param key UI Manager key.
     * @return PaintSource object.
     */
    public static PaintSource getPaintSource(String key) {
        Object val = UIManager.get(key);
        // Values of any other type are treated as absent.
        if (val instanceof PaintSource) {
            return (PaintSource) val;
        }
        return null;
    }

    /**
     * Fetches a value with a specified name from the defaults table - and returns if the value if the type matches.
     *
     * Valuekeys are specified without name space.
     *
     * @param clazz Expected object type.
     * @param propertyKey UI property key.
     * @param <T> Type.
     * @return The UI property value if the type matches.
     */
    public static <T> T getUIProperty(Class<T> clazz, String propertyKey) {
        Object value = UIManager.get(propertyKey);
        // isInstance is false for null, so a missing key and a value of the wrong type both yield
        // null.
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        return null;
    }

    /**
     * Fetches a value with a specified name from the defaults table - and returns if the value if the type matches. If
     * not <em>defaultValue</em> is returned.
     * <p>
     * Valuekeys are specified without name space.
     *
     * @param clazz        Expected object type.
     * @param propertyKey  UI property key.
     * @param defaultValue The value to return if not UI property is found.
     * @param <T>          Type.
     * @return The UI property value if the type matches.
     */
    public static <T> T getUIProperty(Class<T> clazz, String propertyKey, T defaultValue) {
        T propertyValue = getUIProperty(clazz, propertyKey);
        // The default also applies when the stored value has the wrong type.
        return propertyValue != null ? propertyValue : defaultValue;
    }

    /**
     * Fetches a value named by the component name specific name or if not found the specified name from defaults table
     * and if type matches <em>clazz</em> returns this value.
     *
     * @param c            UI delegated component.
     * @param clazz        Expected object type.
     * @param propertyKey  UI property key.
     * @param <T>          Type.
     * @return The UI property value if the type matches and if <em>c</em> is name UI property value found for the joint
     * key <code><em>componentName</em>#<em>propertyKey</em></code> or if not found for <em>propertyKey</em> only.
     */
    public static <T> T getUIProperty(JComponent c, Class<T> clazz, String propertyKey) {
        String namedComponentPrefix = getNamedComponentPropertyPrefix(c);
        if (namedComponentPrefix != null) {
            T value = getUIProperty(clazz, namedComponentPrefix + propertyKey);
            if (value != null) {
                return value;
            }
        }
        return getUIProperty(clazz, propertyKey);
    }

    /**
     * Set <em>c</em> client property identified by <em>propertyKey</em> if the existing property is null or a UIResource.
     * The value is fetched from UI defaults using <em>propertyKey</em>
     * prefixed with <em>propertyPrefix</em>.
     *
     * @param c              Client component - UI delegate (mostly).
     * @param clazz          Value type.
     * @param propertyPrefix Property prefix.
     * @param propertyKey    The key used to identify the property.
     */
    public static <T> void installClientProperty(JComponent c, Class<T> clazz, String propertyPrefix, String propertyKey) {
        // Values set by the application (neither null nor a UIResource) are kept.
        if (!canOverride(c.getClientProperty(propertyKey))) {
            return;
        }
        // Lookup order example: name "ok", prefix "Button.", key "backgroundPaintSource" tries
        // "ok#Button.backgroundPaintSource", then "Button.backgroundPaintSource".
        T value = getUIProperty(c, clazz, propertyPrefix + propertyKey);
        // A null value removes the client property, so a key missing from the defaults clears an
        // earlier UI-installed value.
        c.putClientProperty(propertyKey, value);
    }

    /**
     * Return UI default value prefix using the componentName in the form <code><em>componentName</em>#</code> or
     * <code>null</code> if component name is empty (or null).
     *
     * @param c Component this request is referring to.
     * @return Prefix string or <code>null</code>.
     */
    private static String getNamedComponentPropertyPrefix(JComponent c) {
        String name = c.getName();
        // An empty name counts as no name, so no "#"-qualified lookup is made.
        if (name == null || name.isEmpty()) {
            return null;
        }
        // Example: name "ok" gives prefix "ok#".
        return name + "#";
    }

    /**
     * Install UI defaults for <em>c</em> client properties. The properties are prefixed with <em>propertyPrefix</em> to
     * fetch values from the UI defaults table. The set of the installed UI default properties is chosen by type.
     *
     * @param c              Client component - UI delegate (mostly).
     * @param propertyPrefix Property prefix.
     */
    public static void installComponentDefaults(JComponent c, String propertyPrefix) {
        // Background paint sources
        installClientProperty(c, PaintSource.class, propertyPrefix, BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        installClientProperty(c, PaintSource.class, propertyPrefix, DISABLED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        installClientProperty(c, PaintSource.class, propertyPrefix, DISABLED_SELECTED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        installClientProperty(c, PaintSource.class, propertyPrefix, SELECTED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        installClientProperty(c, PaintSource.class, propertyPrefix, PRESSED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        installClientProperty(c, PaintSource.class, propertyPrefix, ROLLOVER_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        installClientProperty(c, PaintSource.class, propertyPrefix, ROLLOVER_SELECTED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);

        // General defaults
        Color overrideBackground = getUIProperty(c, Color.class, propertyPrefix + "background");
        if (overrideBackground != null && canOverride(c.getBackground())) {
            // If the defaults hold a plain Color rather than a ColorUIResource, later installs
            // treat it as application-set and never replace it again.
            c.setBackground(overrideBackground);
        }

        Color overrideForeground = getUIProperty(c, Color.class, propertyPrefix + "foreground");
        if (overrideForeground != null && canOverride(c.getForeground())) {
            c.setForeground(overrideForeground);
        }

        Font overrideFont = getUIProperty(c, Font.class, propertyPrefix + "font");
        if (overrideFont != null && canOverride(c.getFont())) {
            c.setFont(overrideFont);
        }

        Border overrideBorder = getUIProperty(c, Border.class, propertyPrefix + "border");
        if (overrideBorder != null && canOverride(c.getBorder())) {
            c.setBorder(overrideBorder);
        }

        // General overrides
        Boolean overrideOpaque = getUIProperty(c, Boolean.class, propertyPrefix + "opaque");
        if (overrideOpaque != null) {
            // installProperty leaves opacity alone if the application set it explicitly.
            LookAndFeel.installProperty(c, "opaque", overrideOpaque);
        }

        // Abstract button specific defaults
        if (c instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) c;

            Boolean contentAreaFilled = getUIProperty(c, Boolean.class, propertyPrefix + "contentAreaFilled");
            if (contentAreaFilled != null) {
                // Set directly, unlike opacity and rollover, so this replaces a value the
                // application set.
                b.setContentAreaFilled(contentAreaFilled);
                // Whenever a contentAreaFilled value is configured, true or false, the button is
                // marked so shouldRenderBackground no longer paints it for rollover, selection or
                // press while it is not opaque.
                b.putClientProperty(PAINT_BACKGROUND_ENABLED, Boolean.FALSE);
            }

            Insets overrideMargin = getUIProperty(c, Insets.class, propertyPrefix + "margin");
            if (overrideMargin != null && canOverride(b.getMargin())) {
                b.setMargin(overrideMargin);
            }

            Boolean overrideRollover = getUIProperty(c, Boolean.class, propertyPrefix + "rollover");
            if (overrideRollover != null) {
                // Like opacity, rollover is only installed if the application has not set it.
                LookAndFeel.installProperty(b, "rolloverEnabled", overrideRollover);
            }
        }
    }

    /**
     * Uninstall a client property identified by <em>propertyKey</em> that has be set in
     * {@link #installClientProperty(JComponent, Class, String, String)}. This routine only removes the client property
     * if it is an instance of {@link javax.swing.plaf.UIResource UIResource}.
     *
     * @param c           Component which implements <em>propertyName</em>
     * @param propertyKey Client property.
     */
    public static void uninstallUIClientProperty(JComponent c, String propertyKey) {
        Object propertyValue = c.getClientProperty(propertyKey);
        // Application-set values are not UIResources and so stay on the component.
        if (propertyValue instanceof UIResource) {
            c.putClientProperty(propertyKey, null);
        }
    }

    private static final PropertyChangeListener SION_STANDARD_NAME_CHANGE_LISTENER = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // One shared listener serves all components, so it keeps no state and reads the prefix
            // from the component itself; it must only be registered on JComponents.
            JComponent component = (JComponent) evt.getSource();
            Object propertyPrefix = component.getClientProperty(UI_PROPERTY_PREFIX_CLIENT_PROPERTY_KEY);
            if (propertyPrefix instanceof String) {
                // Re-runs the whole install with the stored prefix, so a new name can pick up
                // "name#"-qualified defaults. Values installed for the old name are replaced only
                // where canOverride allows, and client properties with no entry for the new name
                // fall back to the unqualified key.
                installComponentDefaults((JComponent) evt.getSource(), (String) propertyPrefix);
            }
        }
    };

    /**
     * Install standard default values (see {@link #installComponentDefaults(javax.swing.JComponent, String)}) and
     * install a property change listener for name changes which re-installs all standard defaults if a change is
     * detected.
     *
     * @param c              Component to install standard defaults.
     * @param propertyPrefix Prefix used to fetch defaults from UI defaults table.
     * @see #uninstallStandardDefaults(javax.swing.JComponent)
     */
    public static void installStandardDefaults(JComponent c, String propertyPrefix) {
        installComponentDefaults(c, propertyPrefix);
        // Stored so the name listener can find the prefix later; without it a rename would install
        // nothing.
        c.putClientProperty(UI_PROPERTY_PREFIX_CLIENT_PROPERTY_KEY, propertyPrefix);
        c.addPropertyChangeListener("name", SION_STANDARD_NAME_CHANGE_LISTENER);
    }

    /**
     * Uninstall all standard property values that where installed in {@link #installComponentDefaults(javax.swing.JComponent, String)}.
     * The remove of a single property value depends on its type.
     *
     * @param c Component to uninstall standard defaults.
     * @see #installStandardDefaults(javax.swing.JComponent, String)
     */
    public static void uninstallStandardDefaults(JComponent c) {
        // Removed first so no rename re-installs defaults during or after uninstall. Only the
        // paint source client properties are cleared; background, foreground, font, border,
        // margin, opacity and rollover keep their installed values.
        c.removePropertyChangeListener("name", SION_STANDARD_NAME_CHANGE_LISTENER);
        c.putClientProperty(UI_PROPERTY_PREFIX_CLIENT_PROPERTY_KEY, null);
        uninstallUIClientProperty(c, BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        uninstallUIClientProperty(c, DISABLED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        uninstallUIClientProperty(c, DISABLED_SELECTED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        uninstallUIClientProperty(c, SELECTED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        uninstallUIClientProperty(c, PRESSED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        uninstallUIClientProperty(c, ROLLOVER_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        uninstallUIClientProperty(c, ROLLOVER_SELECTED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
    }

    /**
     * Get an <em>instanceof</em> {@link javax.swing.plaf.ColorUIResource ColorUIResource} for <em>color</em> and
     * return it. If <em>color</em> is already an {@link javax.swing.plaf.ColorUIResource ColorUIResource} <em>color</em>
     * is returned directly.
     *
     * @param color A java color.
     * @return An {@link javax.swing.plaf.ColorUIResource ColorUIResource} for <em>color</em>.
     */
    public static ColorUIResource getColorUIResource(Color color) {
        // An existing ColorUIResource is returned as is, so no new object is created.
        return color instanceof ColorUIResource ? (ColorUIResource) color : new ColorUIResource(color);
    }

    /**
     * Install a button foreground color for component <em>c</em>. If <em>c</em> currently has a foreground color that
     * cannot be overwritten (see {@link #canOverride(Object)}) nothing is changed.
     *
     * @param c               UI delegated button component.
     * @param newForeground   New foreground color.
     */
    public static void installButtonForeground(Component c, Color newForeground) {
        Color oldForeground = c.getForeground();
        if (canOverride(oldForeground)) {
            Color fg = SionColors.getButtonForeground(c, newForeground);
            // Wrapped as a ColorUIResource so a later install still counts it as replaceable.
            c.setForeground(getColorUIResource(fg));
        }
    }

    /**
     * Fetch the <em>instanceof</em> {@link de.lorvivia.clienttoolkit.paintsource.PaintSource PaintSource} from the client
     * property identified by <em>propertyKey</em> in <em>c</em>. Return null if such an PaintSource is not part of the
     * client properties of <em>c</em>.
     *
     * @param c           Component to fetch requested background paint source from.
     * @param propertyKey The key used to identify the paint source client property.
     * @return Paint source client property identified by <em>propertyKey</em> or <code>null</code> if such a object
     * cannot be found.
     */
    public static PaintSource getPaintSourceClientProperty(JComponent c, String propertyKey) {
        Object value = c.getClientProperty(propertyKey);
        if (value instanceof PaintSource) {
            return (PaintSource) value;
        }
        return null;
    }

    /**
     * Return if the background of <em>c</em> has to be rendered or not. If opaque this is true.
     * Otherwise there are some implementation specific cases where a background has to be rendered. For example if
     * a push button is pressed.
     *
     * @param c Component.
     * @return <em>true</em> if the background has to be rendered.
     */
    private static boolean shouldRenderBackground(JComponent c) {
        // Opaque components always get a full background fill.
        if (c.isOpaque()) {
            return true;
        }

        Object paintBackgroundEnabledValue = c.getClientProperty(PAINT_BACKGROUND_ENABLED);
        // An explicit Boolean.TRUE forces a fill even for non-opaque components of any type.
        if (paintBackgroundEnabledValue == Boolean.TRUE) {
            return true;
        }

        // Compared by identity, so only the Boolean.TRUE and Boolean.FALSE constants have an
        // effect; any other value counts as unset. An unset marker lets non-opaque buttons paint
        // by state.
        if (c instanceof AbstractButton && paintBackgroundEnabledValue != Boolean.FALSE) {
            AbstractButton b = (AbstractButton) c;
            ButtonModel m = b.getModel();
            if (b instanceof JMenuItem) {
                // Menu items ignore the rollover flag: they paint while armed, and a JMenu also
                // paints while selected, which is how an open menu shows.
                return m.isArmed() || (b instanceof JMenu && m.isSelected());
            }
            // Rollover only counts when enabled on the button, and a press only while the mouse is
            // still over the button (armed).
            return (b.isRolloverEnabled() && m.isRollover()) // Rollover update
                    || m.isSelected() // Latching
                    || (m.isPressed() && m.isArmed()); // Non latching
        }

        return false;
    }

    /**
     * Return a {@link de.lorvivia.clienttoolkit.paintsource.PaintSource PaintSource} that is used to paint the
     * background of <em>c</em> or <code>null</code> if no background has to be rendered for <em>c</em>.
     * <p>
     * The <em>paintSource</em> is fetched from the client properties of <em>c</em> (based on <em>c</em> state) or from
     * the background color of <em>c</em>.
     *
     * @param c Component.
     * @return Paint to use when renderering background of <em>c</em>.
     */
    public static PaintSource getBackgroundPaintSource(JComponent c) {
        // Null means paint nothing; the delegate's own paint runs on an unfilled area.
        if (!shouldRenderBackground(c)) {
            return null;
        }

        PaintSource paintSource;
        if (c instanceof AbstractButton) {
            paintSource = getCurrentButtonBackgroundPaintSource((AbstractButton) c);
        } else if (c instanceof JTextComponent) {
            // Text components pick their state paint source in SionTextFieldUI.
            paintSource = SionTextFieldUI.getCurrentBackgroundPaintSource((JTextComponent) c);
        } else {
            paintSource = getPaintSourceClientProperty(c, BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
        }

        if (paintSource == null) {
            // Any rendered component without a state paint source still gets its background color.
            return new ColorPaintSource(c.getBackground());
        }
        return paintSource;
    }

    /**
     * Return border box for component to render background, border or both.
     * This is the component retangle without insets. This means the origin is <code>[0,0]</code>
     *
     * @param c Component to get layout rectangle for.
     * @return Border box.
     */
    public static Rectangle getBorderBox(Component c) {
        Rectangle bounds = c.getBounds();
        // getBounds returns a fresh rectangle, so zeroing its origin does not move c. Example:
        // bounds (40,10,100,20) become (0,0,100,20).
        bounds.y = 0;
        bounds.x = 0;
        return bounds;
    }

    /**
     * Return padding box for component. This is the component rectangle without the border insets.
     *
     * @param c Component to get layout rectangle for.
     * @return Border box.
     */
    public static Rectangle getPaddingBox(JComponent c) {
        // This is the same as the content box, because no explicit
        // padding is supported.
        return getContentBox(c);
    }

    /**
     * Return content box for component. This is the component rectangle without the border insets and the padding.
     *
     * @param c Component to get layout rectangle for.
     * @return Border box.
     */
    public static Rectangle getContentBox(JComponent c) {
        Rectangle r = c.getBounds();

        Border border = c.getBorder();
        // No border means the content box equals the border box.
        if (border == null) {
            r.y = 0;
            r.x = 0;
            return r;
        }
        Insets insets = border.getBorderInsets(c);

        // Example: insets top 2, left 3, bottom 4, right 5 on a 100x20 component give (3,2,92,14).
        // Width or height can go negative when the insets exceed the size.
        r.x = insets.left;
        r.width -= insets.left + insets.right;
        r.y = insets.top;
        r.height -= insets.top + insets.bottom;
        return r;
    }

    /**
     * Render the background of <em>c</em> using <em>g</em> Graphics context. The calling routing is responsible, that
     * the translation on <em>g</em> is set in such a way <code>[0,0]</code> is the top left corner of <em>c</em>.
     *
     * @param g Graphics context.
     * @param c Component to paint the background.
     */
    private static void paintBackground(Graphics g, JComponent c) {
        PaintSource backgroundPaintSource = getBackgroundPaintSource(c);
        if (backgroundPaintSource != null) {

            Rectangle origin = getBorderBox(c);

            // The cast requires a Graphics2D context.
            Graphics2D g2 = (Graphics2D) g;

            Paint oldPaint = g2.getPaint();
            Shape oldClip = g2.getClip();

            // The paint gets the border box at origin [0,0], matching the filled area, so
            // gradients line up with the component edges.
            g2.setPaint(backgroundPaintSource.createPaint(origin, c));
            g2.fillRect(0, 0, c.getWidth(), c.getHeight());

            // Paint and clip are restored so the delegate paints with the caller's state.
            g2.setPaint(oldPaint);
            g2.setClip(oldClip); // TODO: Only if fillrect extends the given clip
        }
    }

    /**
     * A UI delegate paint call. This routine calls
     * {@link #paintBackground(Graphics, JComponent)} and then {@link ComponentUI#paint(Graphics, JComponent)}
     * of <em>componentUI</em>.
     *
     * @param g          Graphics context.
     * @param c          UI delegated component.
     * @param componentUI UI delegate that paints <em>c</em>.
     */
    public static void paintUI(Graphics g, JComponent c, ComponentUI componentUI) {
        // Background first, so the delegate paints its content on top of it.
        paintBackground(g, c);
        componentUI.paint(g, c);
    }

    /**
     * Return if the button <em>b</em> is in rollover state. This is determined by checking
     * {@link ButtonModel#isRollover() rollover} of <em>b</em> if rollover is enabled. If <em>b</em> is a
     * {@link JMenuItem} or a subclass then the model can be armed that indicates a {@link JMenuItem} rollover. If
     * <em>b</em> is a {@link JMenu} or a subclass the {@link ButtonModel#setSelected(boolean) selected} property of the
     * model may be set to indicate a rollover.
     *
     * @param b Button.
     * @return <em>true</em> if <em>b</em> is in rollover state.
     */
    private static boolean isRollover(AbstractButton b) {
        ButtonModel model = b.getModel();
        // Rollover from the model counts only when the button has rollover enabled.
        if ((b.isRolloverEnabled() && b.getModel().isRollover())) {
            return true;
        }

        // Menu items signal rollover by arming, and a JMenu also by being selected.
        if (b instanceof JMenuItem) {
            if (model.isArmed()) {
                return true;

            }
            if (b instanceof JMenu && model.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return <em>b</em> icon representing the current state of the button e.g. pressed, rollover, disabled etc.
     *
     * @param button Button.
     * @return Icon representing current state.
     */
    public static Icon getCurrentButtonIcon(AbstractButton button) {
        ButtonModel model = button.getModel();
        Icon icon;

        // Disabled beats pressed, pressed beats rollover. Any missing state icon falls through to
        // the selected icon when selected, then to the default icon, which may be null.
        if (!model.isEnabled()) {
            if (model.isSelected()) {
                icon = button.getDisabledSelectedIcon();
                if (icon != null) {
                    return icon;
                }
            }
            icon = button.getDisabledIcon();
            if (icon != null) {
                return icon;
            }
        } else if (model.isArmed() && model.isPressed()) {
            icon = button.getPressedIcon();
            if (icon != null) {
                return icon;
            }
        } else if (isRollover(button)) {
            if (model.isSelected()) {
                icon = button.getRolloverSelectedIcon();
                if (icon != null) {
                    return icon;
                }
            }

            icon = button.getRolloverIcon();
            if (icon != null) {
                return icon;
            }
        }

        if (model.isSelected()) {
            icon = button.getSelectedIcon();
            if (icon != null) {
                return icon;
            }
        }

        return button.getIcon();
    }

    /**
     * Return a paint source defining the background of <em>button</em> based on it current state (enabled, rollover,
     * selected etc.).
     *
     * @param button Button to get paint information for.
     * @return Paint to use when painting the background of <em>button</em> or <code>null</code>.
     */
    private static PaintSource getCurrentButtonBackgroundPaintSource(AbstractButton button) {
        ButtonModel model = button.getModel();
        PaintSource paintSource;

        // Same state order as getCurrentButtonIcon: disabled, then pressed, then rollover. A state
        // without its own entry falls through to selected and finally to the plain background,
        // e.g. disabled+selected tries disabled-selected, disabled, selected, plain.
        if (!model.isEnabled()) {
            if (model.isSelected()) {
                paintSource = getPaintSourceClientProperty(button, DISABLED_SELECTED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
                if (paintSource != null) {
                    return paintSource;
                }
            }
            paintSource = getPaintSourceClientProperty(button, DISABLED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
            if (paintSource != null) {
                return paintSource;
            }
        } else if (model.isArmed() && model.isPressed()) {
            paintSource = getPaintSourceClientProperty(button, PRESSED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
            if (paintSource != null) {
                return paintSource;
            }
        } else if (isRollover(button)) {
            if (model.isSelected()) {
                paintSource = getPaintSourceClientProperty(button, ROLLOVER_SELECTED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
                if (paintSource != null) {
                    return paintSource;
                }
            }
            paintSource = getPaintSourceClientProperty(button, ROLLOVER_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
            if (paintSource != null) {
                return paintSource;
            }
        }

        if (model.isSelected()) {
            paintSource = getPaintSourceClientProperty(button, SELECTED_BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
            if (paintSource != null) {
                return paintSource;
            }
        }

        return getPaintSourceClientProperty(button, BACKGROUND_PAINT_SOURCE_CLIENT_PROPERTY_KEY);
    }

    /**
     * Renders a <em>gv</em> and paints an underline at x,y corresponding to <em>underlineCharAt</em> and
     * rendered by the glyph vector.
     *
     * @param g2              {@link Graphics2D} object to render to. This
     *                        parameter must not be <code>null</code>.
     * @param gv              {@link GlyphVector} object to render. This parameter
     *                        may be null.
     * @param textX           The x coordinate.
     * @param textY           The y coordinate.
     * @param underlineCharAt The character index to underline. Ignored if gv is null.
     */
    public static void drawGlyphVectorUnderlineCharAt(Graphics2D g2, GlyphVector gv, int textX, int textY, int underlineCharAt) {
        if (gv == null) {
            return;
        }

        g2.drawGlyphVector(gv, textX, textY);

        // An underlined font underlines the whole visual run and the mnemonic index is then
        // ignored. The index is used directly as a glyph index and must be in [0, glyph count) to
        // draw anything.
        if (FontUtilites.isFontUnderline(g2.getFont()) && gv.getNumGlyphs() > 0) {
            // Visual bounds are relative to the glyph vector origin, so textX is added; leading
            // side bearing shifts the line start.
            int lineX = textX + (int) gv.getVisualBounds().getX();
            // One pixel below the baseline, so the line does not touch the glyphs.
            int lineY = textY + 1;
            int lineWidth = (int) gv.getVisualBounds().getWidth();
            g2.drawLine(lineX, lineY, lineX + lineWidth, lineY);
        } else if (underlineCharAt >= 0 && underlineCharAt < gv.getNumGlyphs()) {
            GlyphMetrics ugm = gv.getGlyphMetrics(underlineCharAt);
            int lineY = textY + 1;
            int lineX = textX + (int) gv.getGlyphPosition(underlineCharAt).getX();
            g2.drawLine(lineX, lineY, lineX + (int) ugm.getAdvanceX(), lineY);
        }
    }

    /**
     * Calculate and return the preffered button size. This implementation tries to mimic
     * {@link javax.swing.plaf.basic.BasicGraphicsUtils#getPreferredButtonSize(javax.swing.AbstractButton, int) getPreferredButtonSize}
     * behavior and uses {@link CompoundLayoutCalculator CompoundLayoutCalculator} instead.
     *
     * @param b           Button to perform the calculation for.
     * @param textIconGap The text icon gap.
     * @return Preferred size of <em>b</em> or <code>null</code>, when the button has child components, because the
     * button is then handled as a container.
     */
    public static Dimension getPreferredButtonSize(AbstractButton b, int textIconGap) {
        return getPreferredButtonSize(b, textIconGap, null);
    }

    /**
     * Calculate and return the preffered button size. This implementation tries to mimic
     * {@link javax.swing.plaf.basic.BasicGraphicsUtils#getPreferredButtonSize(javax.swing.AbstractButton, int) getPreferredButtonSize}
     * behavior and uses {@link CompoundLayoutCalculator CompoundLayoutCalculator} instead.
     *
     * @param b            Button to perform the calculation for.
     * @param textIconGap  The text icon gap.
     * @param overrideIcon Icon to use instead of {@link AbstractButton#getIcon()} unconditionally
     * @return Preferred size of <em>b</em> or <code>null</code>, when the button has child components, because the
     * button is then handled as a container.
     */
    public static Dimension getPreferredButtonSize(AbstractButton b, int textIconGap, Icon overrideIcon) {
        // A button with child components is sized as a container, so callers must handle null.
        if (b.getComponentCount() > 0) {
            return null;
        }

        CompoundLayoutCalculator layoutCalc = new CompoundLayoutCalculator();
        Rectangle layoutViewR = new Rectangle();
        Insets viewInsets = new Insets(0, 0, 0, 0);

        String text = b.getText();
        // An override icon wins regardless of state; otherwise a disabled button is measured with
        // its disabled icon.
        Icon icon = overrideIcon != null ? overrideIcon : (b.isEnabled() ? b.getIcon() : b.getDisabledIcon());
        // Fills and returns the passed Insets instead of allocating a new one.
        Insets insets = b.getInsets(viewInsets);
        Font font = b.getFont();

        int dx = (insets.left + insets.right);
        int dy = (insets.top + insets.bottom);

        // Without text or font the size is the icon plus insets. Example: a 16x16 icon with 2
        // pixel insets on every side gives 20x20; with no icon it is just the insets.
        if ((text == null) || (font == null)) {
            if (icon == null) {
                return new Dimension(dx, dy);
            } else {
                return new Dimension(icon.getIconWidth() + dx, icon.getIconHeight() + dy);
            }
        }

        // The view is huge so the calculator never truncates or wraps; only the extent of the
        // union of icon and text is used, so its origin cancels out.
        layoutViewR.x = dx;
        layoutViewR.y = dy;
        layoutViewR.height = Short.MAX_VALUE;
        layoutViewR.width = Short.MAX_VALUE;

        layoutCalc.set(b, null /* graphics */, text, getTextTruncationPostfix(b, "Button"), icon,
                b.getVerticalAlignment(), b.getHorizontalAlignment(),
                b.getVerticalTextPosition(), b.getHorizontalTextPosition(),
                textIconGap, layoutViewR);


        Rectangle iconR = layoutCalc.getIconR();
        Rectangle textR = layoutCalc.getTextR();

        // Union of icon and text rectangles. Example: icon x 0..16 and text x 20..60 give width 60
        // before insets.
        int x1 = Math.min(iconR.x, textR.x);
        int x2 = Math.max(iconR.x + iconR.width, textR.x + textR.width);
        int y1 = Math.min(iconR.y, textR.y);
        int y2 = Math.max(iconR.y + iconR.height, textR.y + textR.height);

        Dimension rv = new Dimension(x2 - x1, y2 - y1);

        // Insets are added back once here, so the result is content union plus border and margin
        // insets.
        rv.width += dx;
        rv.height += dy;

        return rv;
    }

    /**
     * Convert a {@link Point Point} in {@link JComponent JComponent} perspective to a {@link Point Point} on the screen.
     *
     * @param p Point to convert (origin is top left corner of <em>c</em>)
     * @param c Component.
     */
    public static void convertPointToScreen(Point p, Component c) {
        do {
            int x;
            int y;

            // Windows and applets report their screen position directly;
            // IllegalComponentStateException is thrown while they are not showing, and then their
            // plain bounds position is used instead.
            if (c instanceof Applet || c instanceof Window) {
                try {
                    Point pp = c.getLocationOnScreen();
                    x = pp.x;
                    y = pp.y;
                } catch (IllegalComponentStateException icse) {
                    x = c.getX();
                    y = c.getY();
                }
            } else {
                x = c.getX();
                y = c.getY();
            }

            // p is changed in place; callers that need the original point must copy it first.
            p.x += x;
            p.y += y;

            // Stops at the first window or applet, whose location is already on screen. Example:
            // (5,5) in a component at (10,20) whose parent is a showing window at screen (100,200)
            // gives (115,225).
            if (c instanceof Window || c instanceof Applet) {
                return;
            }
            c = c.getParent();
        } while (c != null);
    }

    /**
     * Return the client property string value for <code>truncationPostfix</code>. If there is no such value then the
     * UI defaults <code><em>prefix</em>.truncationPostfix</code> and <code>Text.truncationPostfix</code> are consulted,
     * and <code>"..."</code> is returned if neither is set.
     *
     * @param component Component to get a text postfix for.
     * @param prefix    UI delegate name prefix.
     * @return Truncation postfix text.
     */
    public static String getTextTruncationPostfix(JComponent component, String prefix) {
        if (component != null) {
            // If set, the property must be a String; any other type makes the cast fail.
            String s = (String) component.getClientProperty("truncationPostfix");
            if (s != null) {
                return s;
            }
        }

        if (prefix != null && !prefix.isEmpty()) {
            // Example: prefix "Button" reads "Button.truncationPostfix".
            String s = UIManager.getString(prefix + ".truncationPostfix");
            if (s != null) {
                return s;
            }
        }

        String s = UIManager.getString("Text.truncationPostfix");
        if (s != null) {
            return s;
        }

        return "..."; // Hardcoded default
    }

    private static boolean desktophintsInitialised;

    private static Map<?, ?> desktophints;

    /**
     * Update <em>g2d</em> such a rendering hint for {@link RenderingHints#KEY_TEXT_ANTIALIASING KEY_TEXT_ANTIALIASING}
     * is set. If rendering hints are available from desktop properties (key name: {@code awt.font.desktophints}), then
     * these are used to update the rendering hints of <em>g2d</em>.
     * If there are no rendering hints available in the desktop properties then a
     * {@link RenderingHints#KEY_TEXT_ANTIALIASING KEY_TEXT_ANTIALIASING} hint using the given <em>defaultEnabled</em>
     * is used.
     *
     * @param g2d            Graphics object.
     * @param defaultEnabled The default anti aliasing flag to use if nothing can found in desktop properties for
     *                       {@code awt.font.desktophints}
     */
    public static void updateTextAntialiasingHints(Graphics2D g2d, boolean defaultEnabled) {
        // Lazily set up on first use; the listener keeps desktophints current afterwards.
        if (!desktophintsInitialised) {
            final Toolkit tk = Toolkit.getDefaultToolkit();

            PropertyChangeListener pcl = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    Object hints = tk.getDesktopProperty("awt.font.desktophints");
                    if (hints instanceof Map) {
                        desktophints = (Map<?, ?>) hints;
                    } else {
                        desktophints = null;
                    }
                }
            };

            tk.addPropertyChangeListener("awt.font.desktophints", pcl);
            // The listener ignores its event argument, so calling it with null reads the current
            // desktop hints once before any change event arrives. Without this call the first
            // paints would fall back to defaultEnabled until the toolkit fires a change.
            pcl.propertyChange(null);
            // Set only after the listener is registered and primed, so the toolkit listener is
            // added once per class load and later calls go straight to applying the cached hints.
            desktophintsInitialised = true;
        }

        if (desktophints == null) {
            Object value = defaultEnabled ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, value);
        } else {
            // When desktop hints exist, defaultEnabled is ignored; the hints map decides
            // antialiasing and may also set other text hints.
            g2d.addRenderingHints(desktophints);
        }
    }

    /**
     * Only static members, so no instances are made.
     */
    private SionUtilities() {
    }
}
