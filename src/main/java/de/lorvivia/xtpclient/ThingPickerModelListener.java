/*
 * Model-change callback; ThingPicker answers it by rebuilding its text and menu.
 */
package de.lorvivia.xtpclient;

public interface ThingPickerModelListener {
	public void thingPickerModelChanged(ThingPicker.ThingPickerModel model);
}
