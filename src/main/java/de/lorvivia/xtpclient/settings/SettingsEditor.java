/*
 * Marker interface for settings panels that SettingsEditorDescriptor instantiates.
 */
package de.lorvivia.xtpclient.settings;

public interface SettingsEditor {
	// marker
}
