/*
 * Keeps an ordered list of export settings and persists it as a "dataExportSettings" element with
 * one "dataExportSetting" child per entry, loaded and saved in list order.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPSettings;

import java.util.ArrayList;
import java.util.List;

public class ExportSettings implements XTPSettings.SettingsStorable {
	
	private static final String DATA_EXPORT_SETTINGS_EL = "dataExportSettings"; //$NON-NLS-1$
	private static final String DATA_EXPORT_SETTING_EL = "dataExportSetting"; //$NON-NLS-1$
	
	private List<ExportSetting> exportsettings = new ArrayList<>();

	public ExportSetting addNew() {
		ExportSetting s = new ExportSetting(Messages.getString("ExportSettings.newExportSettingName"));
		exportsettings.add(s);

		return s;
	}
	
	@Override
	public boolean load(UElement exportDataSettingsEl) {
		if(!DATA_EXPORT_SETTINGS_EL.equals(exportDataSettingsEl.getNodeName())) {
			return false;
		}
		exportsettings.clear();
		for(UElement exportDataSettingEl : exportDataSettingsEl.getUElementsByTagName(DATA_EXPORT_SETTING_EL)) {
			exportsettings.add(new ExportSetting(exportDataSettingEl));
		}
		return true;
	}
	
	@Override
	public void save(UElement parentEL) {
		// An empty list writes no element at all.
		if(exportsettings.size()>0) {
			UElement exportDataSettingsEl = parentEL.createChildElement(DATA_EXPORT_SETTINGS_EL);
			for(ExportSetting exportSetting : exportsettings) {
				exportSetting.saveSettings(exportDataSettingsEl.createChildElement(DATA_EXPORT_SETTING_EL));
			}
		}
	}
	public void reset() {
		exportsettings.clear();
	}

	/**
	 * Returns the live list, so a caller's changes alter these settings directly.
	 * setExportSettings likewise keeps the given list itself rather than copying it.
	 */
	public List<ExportSetting> getExportSettings() {
		return exportsettings;
	}
	public void setExportSettings(List<ExportSetting> exports) {
		this.exportsettings = exports;
	}
}
