/*
 * Holds the FX view's if-done order creation mode, which defaults to ALWAYS, and saves it in a
 * view settings element as the enum ordinal.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;

public class FXViewSettings {

    private static final String FX_IFDONECREATION_ATTR = "fxIfDoneCreation";

    private ViewSettings.IfDoneOrderCreationMode ifDoneOrderCreationMode =
        ViewSettings.IfDoneOrderCreationMode.ALWAYS;

    public ViewSettings.IfDoneOrderCreationMode getIfDoneOrderCreationMode() {
        return ifDoneOrderCreationMode;
    }

    public void setIfDoneOrderCreationMode(ViewSettings.IfDoneOrderCreationMode mode) {
        this.ifDoneOrderCreationMode = mode;
    }

    public void saveSettings(UElement viewSettingsEl) {
        // Stored by ordinal, so reordering the constants changes what saved values mean.
        viewSettingsEl.setAttribute(FX_IFDONECREATION_ATTR, getIfDoneOrderCreationMode().ordinal());
    }

    public void loadSettings(UElement viewSettingsEl) {
        // A missing attribute reads as 0, the first constant, which is not necessarily the ALWAYS
        // default.
        setIfDoneOrderCreationMode(ViewSettings.IfDoneOrderCreationMode.values()[viewSettingsEl.getIntegerAttribute(FX_IFDONECREATION_ATTR, 0)]);
    }
}
