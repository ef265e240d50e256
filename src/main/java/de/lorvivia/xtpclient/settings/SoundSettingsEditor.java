/*
 * Settings panel with a single check box bound two ways to the shared mute flag. Toggling the box
 * writes to SoundSettings. Every settings change, including a load, writes back into the box. The
 * loop ends there because JCheckBox.setSelected fires no item event when the state is unchanged.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class SoundSettingsEditor extends JPanel implements SettingsEditor
{
    public static final SettingsEditorDescriptor<SoundSettingsEditor> DESCRIPTOR  = new SettingsEditorDescriptor<SoundSettingsEditor>("sounds", SoundSettingsEditor.class, false); //$NON-NLS-1$

    private final SoundSettings                              soundSettings;

    private final JCheckBox                                  allMutedCheckBox;

    public SoundSettingsEditor(final XTPEnvironment env)
    {
        soundSettings = env.getSoundSettings();

        setLayout(new Lameout());

        allMutedCheckBox = new JCheckBox(Messages.getString("SoundSettingsEditor.allMutedCheckBoxText")); //$NON-NLS-1$
        allMutedCheckBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e)
            {
                soundSettings.setAllMuted(allMutedCheckBox.isSelected());
            }});
        add(allMutedCheckBox, new GBCHelper());
        
        // Registered before the initial sync so changes made elsewhere, such as loading settings,
        // also update the box.
        soundSettings.addChangeListener(new SoundSettings.ChangeListener() {

            @Override
            public void soundSettingsChanged()
            {
                syncFromSettings();
            }});
        syncFromSettings();
    }
    

    private void syncFromSettings()     
    {
        allMutedCheckBox.setSelected(soundSettings.isAllMuted());
    }
    
    
}
