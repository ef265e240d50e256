/*
 * Styles toggle buttons through SionButtonUI with ToggleButton. as the property prefix, and
 * createUI hands every toggle button the same single instance.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class SionToggleButtonUI extends SionButtonUI {
    private static final String PROPERTY_PREFIX = "ToggleButton.";
    private static final SionToggleButtonUI TOGGLE_BUTTON_UI = new SionToggleButtonUI();

    @SuppressWarnings("all")
    public static ComponentUI createUI(JComponent c) {
        return TOGGLE_BUTTON_UI;
    }

    @Override
    protected String getPropertyPrefix() {
        return PROPERTY_PREFIX;
    }
}
