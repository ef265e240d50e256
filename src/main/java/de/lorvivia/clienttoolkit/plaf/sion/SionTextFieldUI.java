/*
 * Renders Swing text fields with a prompt: while a field is unfocused and empty, the text stored
 * under the promptText client property is drawn in place of the background, in a prompt color and
 * at insets taken from client properties or UIManager defaults. installUI adds look-and-feel
 * defaults, scalable-UI support, a shared focus listener and the prompt client properties, and
 * uninstallUI removes them in reverse order. Every focus change triggers a repaint, because both
 * the prompt and the chosen background paint source depend on focus. Other code can call
 * getCurrentBackgroundPaintSource to pick a background by prompt, focus and enabled state.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.paintsource.AdaptiveColorPaintSource;
import de.lorvivia.clienttoolkit.paintsource.PaintSource;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

public class SionTextFieldUI extends BasicTextFieldUI {
    /**
     * The application sets this key and getCurrentPromptText reads it. Unlike the other prompt
     * keys, installUIClientProperties does not install it from defaults.
     */
    public static final String PROMPT_TEXT_PROPERTY = "promptText";
    public static final String PROMPT_TEXT_INSETS_PROPERTY_KEY = "promptTextInsets";
    public static final String PROMPT_FOREGROUND_PROPERTY_KEY = "promptForeground";
    public static final String PROMPT_BACKGROUND_PAINT_SOURCE_PROPERTY_KEY = "promptBackgroundPaintSource";
    public static final String FOCUSED_BACKGROUND_PAINT_SOURCE_PROPERTY_KEY = "focusedBackgroundPaintSource";

    /**
     * Each field gets its own instance rather than a shared one.
     */
    @SuppressWarnings("all")
    public static ComponentUI createUI(JComponent c) {
        return new SionTextFieldUI();
    }

    /**
     * Shared by all text fields; reinstalls the client properties when the component name changes.
     */
    private static PropertyChangeListener propertyChangeHandler = new ScalableUISupport.PropertyChangeHandler() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // A name change re-runs installUIClientProperties so the prompt properties are
            // installed again. Every other property event goes to the scalable-UI handler. The
            // cast assumes the field's UI is a SionTextFieldUI.
            if ("name".equals(e.getPropertyName())) {
                JTextComponent tc = (JTextComponent) e.getSource();
                SionTextFieldUI ui = (SionTextFieldUI) tc.getUI();

                ui.installUIClientProperties(tc);
            } else super.propertyChange(e);
        }
    };
    private static FocusListener focusListener = new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {
            ((JComponent) e.getSource()).repaint();
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Losing focus needs the same repaint as gaining it, so this method delegates.
            focusGained(e);
        }
    };

    /**
     * Get the current prompt text - depending on the focus and input status of the given text component.
     *
     * @param c Text component
     * @return Returns the prompt text if a prompt text should be visible or <code>null</code> if no prompt
     * text should be painted.
     */
    private static String getCurrentPromptText(JTextComponent c) {
        // The prompt shows only while the field lacks focus and its text is null or empty. For
        // example, a focused empty field yields null, and so does an unfocused field that has
        // text.
        boolean promptDisplayed = !c.hasFocus() && (c.getText() == null || c.getText().isEmpty());
        if (!promptDisplayed) return null;

        Object promptTextValue = c.getClientProperty(PROMPT_TEXT_PROPERTY);
        // A missing or non-String value means no prompt is shown.
        if (!(promptTextValue instanceof String)) return null;

        return (String) promptTextValue;
    }

    /**
     * This method decides which background paint source is used for a text component,
     * depending on the prompt text, focus or enabled status of the text component.
     *
     * @param c Text component
     * @return Returns the paint source to be used as a background; an
     * <code>AdaptiveColorPaintSource</code> if no paint source is set.
     */

    public static PaintSource getCurrentBackgroundPaintSource(JTextComponent c) {
        // Sources are checked from most to least specific, and the first non-null one wins: prompt
        // background while the prompt shows, then focused, disabled and plain background. For
        // example, a focused, enabled, empty field shows no prompt, so it gets
        // focusedBackgroundPaintSource if set, else backgroundPaintSource, else a new
        // AdaptiveColorPaintSource.
        String promptText = getCurrentPromptText(c);

        // suchen mit "Priorität"
        PaintSource backgroundPaintSource = null;
        if (promptText != null) // Decide, which paint source (focus, prompt-text,...) should be paint
            backgroundPaintSource = SionUtilities.getPaintSourceClientProperty(c, PROMPT_BACKGROUND_PAINT_SOURCE_PROPERTY_KEY);
        if (backgroundPaintSource == null && c.hasFocus())
            backgroundPaintSource = SionUtilities.getPaintSourceClientProperty(c, FOCUSED_BACKGROUND_PAINT_SOURCE_PROPERTY_KEY);
        if (backgroundPaintSource == null && !c.isEnabled())
            backgroundPaintSource = SionUtilities.getPaintSourceClientProperty(c, "disabledBackgroundPaintSource");
        if (backgroundPaintSource == null)
            backgroundPaintSource = SionUtilities.getPaintSourceClientProperty(c, "backgroundPaintSource");

        // PaintSource - Hierarchie zu Ende ..?
        if (backgroundPaintSource == null)
            return new AdaptiveColorPaintSource();
        else
            return backgroundPaintSource;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        SionUtilities.installStandardDefaults(c, getPropertyPrefix() + ".");
        // Each field gets its own ScaleCache, while the property handler is the static one shared
        // by all fields.
        ScalableUISupport.installScalableUI(c, new ScalableUISupport.ScaleCache(), propertyChangeHandler);

        c.addFocusListener(focusListener);

        installUIClientProperties(c);
    }


    @Override
    public void uninstallUI(JComponent c) {
        uninstallUIClientProperties(c);

        SionUtilities.uninstallStandardDefaults(c);

        c.removeFocusListener(focusListener);

        ScalableUISupport.uninstallScalableUI(c, propertyChangeHandler);
        super.uninstallUI(c);
    }

    /**
     * Install look&feel specific client properties.
     *
     * @param c Component
     */
    protected void installUIClientProperties(JComponent c) {
        String pp = getPropertyPrefix() + ".";
        SionUtilities.installClientProperty(c, Color.class, pp, PROMPT_FOREGROUND_PROPERTY_KEY);
        SionUtilities.installClientProperty(c, PaintSource.class, pp, PROMPT_BACKGROUND_PAINT_SOURCE_PROPERTY_KEY);
        SionUtilities.installClientProperty(c, PaintSource.class, pp, FOCUSED_BACKGROUND_PAINT_SOURCE_PROPERTY_KEY);
        SionUtilities.installClientProperty(c, Insets.class, pp, PROMPT_TEXT_INSETS_PROPERTY_KEY);
    }

    /**
     * Deinstall look&feel specific client properties.
     *
     * @param c Component
     */
    protected void uninstallUIClientProperties(JComponent c) {
        SionUtilities.uninstallUIClientProperty(c, PROMPT_FOREGROUND_PROPERTY_KEY);
        SionUtilities.uninstallUIClientProperty(c, PROMPT_BACKGROUND_PAINT_SOURCE_PROPERTY_KEY);
        SionUtilities.uninstallUIClientProperty(c, FOCUSED_BACKGROUND_PAINT_SOURCE_PROPERTY_KEY);
        SionUtilities.uninstallUIClientProperty(c, PROMPT_TEXT_INSETS_PROPERTY_KEY);
    }

    @Override
    protected void paintBackground(Graphics g) {
        JTextComponent c = getComponent();
        String promptText = getCurrentPromptText(c);
        if (promptText != null) paintPromptText(g, c, promptText);
    }

    protected void paintPromptText(Graphics g, JTextComponent c, String promptText) {
        // Get prompt text foreground color
        Color promptForeground = (Color) c.getClientProperty(PROMPT_FOREGROUND_PROPERTY_KEY);
        // The color falls back from the client property to the UIManager key built from the
        // property prefix (TextField.promptForeground for the inherited prefix), and then to the
        // field's own foreground.
        if (promptForeground == null) {
            promptForeground = UIManager.getColor(getPropertyPrefix() + "." + PROMPT_FOREGROUND_PROPERTY_KEY);
            if (promptForeground == null) promptForeground = c.getForeground();
        }
        SionColors.getButtonForeground(c, promptForeground);
        g.setColor(promptForeground);

        Insets promptTextInsets = (Insets) c.getClientProperty(PROMPT_TEXT_INSETS_PROPERTY_KEY);
        // The text box starts at the field's left inset and y = 0 with the full component size,
        // then shrinks by the prompt insets. For example, width 200 with prompt insets left 4 and
        // right 6 gives x = left inset + 4 and width 190.
        int x = c.getInsets().left;
        int y = 0;
        int width = c.getWidth();
        int height = c.getHeight();
        if (promptTextInsets != null) {
            x += promptTextInsets.left;
            y += promptTextInsets.top;
            width -= promptTextInsets.left + promptTextInsets.right;
            height -= promptTextInsets.top + promptTextInsets.bottom;
        }
        // Width and height are clamped at 0 because ComponentUI.getBaseline rejects negative
        // sizes, which large prompt insets could produce. A negative result means no baseline, so
        // the fallback places the text one font ascent below the top inset.
        int baseline = getBaseline(c, Math.max(0, width), Math.max(0, height));
        if (baseline < 0) baseline = c.getInsets().top + g.getFontMetrics(c.getFont()).getAscent();
        y += baseline;

        SionUtilities.updateTextAntialiasingHints((Graphics2D) g, true);

        g.drawString(promptText, x, y);
    }

    @Override
    public void update(Graphics g, JComponent c) {
        // This method works on the installed component rather than the parameter. It passes the
        // prefix's .foreground default to installButtonForeground, then hands painting to
        // SionUtilities.paintUI.
        JTextComponent tc = getComponent();
        SionUtilities.installButtonForeground(tc, UIManager.getColor(getPropertyPrefix() + ".foreground"));
        SionUtilities.paintUI(g, tc, this);
    }
}
