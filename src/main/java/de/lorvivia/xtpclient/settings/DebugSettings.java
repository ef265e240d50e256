/*
 * Holds the debug-mode flag and its sticky flag, and sends each change to the menus through
 * MenuFactory. Changes to debug mode also go to the settings window when one exists. The flags are
 * saved only when both are true, so a mode that is off or not sticky is not written and keeps its
 * default of false on the next start.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.MenuFactory;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPSettings;

public class DebugSettings implements XTPSettings.SettingsStorable {
    private static final String DEBUG_EL = "debugMode";
    private static final String DEBUG_ENABLED_ATTR = "enabled";
    private static final String DEBUG_STICKY_ATTR = "sticky";

    private boolean isDebugMode = false;
    private boolean isDebugModeSticky = false;
    private final XTPEnvironment environment;

    public DebugSettings(XTPEnvironment environtment) {
        this.environment = environtment;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    /**
     * Changing the flag here also updates every menu and an open settings window, so outside code
     * should use this setter rather than set the field.
     */
    public void setDebugMode(boolean isDebugMode) {
        this.isDebugMode = isDebugMode;
        MenuFactory.setDebugModeEverywhere(isDebugMode);

        if(environment.getSettingsWin() != null)
            environment.getSettingsWin().setDebugMode(isDebugMode);
    }

    public boolean isDebugModeSticky() {
        return isDebugModeSticky;
    }

    public void setDebugModeSticky(boolean isDebugModeSticky) {
        this.isDebugModeSticky = isDebugModeSticky;
        MenuFactory.setDebugModeStickyEverywhere(isDebugModeSticky);
    }

    @Override
    public void save(UElement parentEl) {
        // When either flag is false, nothing is written; a later load then finds no element and
        // both flags stay false.
        if (isDebugModeSticky && isDebugMode) {
            UElement debugEl = parentEl.createChildElement(DEBUG_EL);
            debugEl.setAttribute(DEBUG_ENABLED_ATTR, isDebugMode);
            debugEl.setAttribute(DEBUG_STICKY_ATTR, isDebugModeSticky);
        }
    }

    @Override
    public boolean load(UElement currentEl) {
        // Returns false for any other element name and leaves the flags unchanged.
        if (!DEBUG_EL.equals(currentEl.getNodeName())) {
            return false;
        }

        // A missing attribute falls back to the current value, and the setters pass the loaded
        // values on to the menus.
        setDebugMode(currentEl.getBooleanAttribute(DEBUG_ENABLED_ATTR, isDebugMode));
        setDebugModeSticky(currentEl.getBooleanAttribute(DEBUG_STICKY_ATTR, isDebugModeSticky));
        
        return true;
    }
}
