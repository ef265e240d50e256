/*
 * Shows a header, a separator and three check boxes that edit the environment's CDEventSettings
 * directly; each click writes the new state to the settings object at once, with no separate apply
 * step. The repeat-sound box is visible only while both the play-sound and show-dialog boxes are
 * selected. That rule is recomputed in both of their listeners and once at construction, so the
 * initial visibility matches the loaded settings. Hiding the repeat box does not change its stored
 * value.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class CDEventSettingsEditor extends CDAbstractSettingsEditor implements SettingsEditor {
	public static final SettingsEditorDescriptor<CDEventSettingsEditor> DESCRIPTOR = new SettingsEditorDescriptor<>(
			"cdEvent", CDEventSettingsEditor.class, true); //$NON-NLS-1$

	private final JCheckBox playSoundCheckBox;
	private final JCheckBox showDialogCheckBox;
	private final JCheckBox repeatSoundCheckBox;

	public CDEventSettingsEditor(XTPEnvironment environment) {
		super(environment);
		// Two columns with a 50-unit gap and no outer insets; every check box uses span, so each
		// fills a whole row.
		setLayout(new MigLayout("fillx, wrap 2", "0[]50[]0", "0[]0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		JLabel label = new JLabel(Messages.getString("CDEventSettingsEditor.eventSettingsColumnName")); //$NON-NLS-1$
		maybeSetHeaderFont(label);
		add(label, "gapleft 9, wrap"); //$NON-NLS-1$
		addDefaultSeparator();

		// Final so the anonymous listeners can capture it. The initial box states are read from it
		// only once, here.
		final CDEventSettings cdEventSettings = environment.getCDEventSettings();
		playSoundCheckBox = new JCheckBox(Messages.getString("CDEventSettingsEditor.playSoundCheckBoxText"), //$NON-NLS-1$
				cdEventSettings.isPlaySoundEnabled());
		maybeSetFont(playSoundCheckBox);
		showDialogCheckBox = new JCheckBox(Messages.getString("CDEventSettingsEditor.showDialogCheckBoxText"), //$NON-NLS-1$
				cdEventSettings.isShowDialogEnabled());
		maybeSetFont(showDialogCheckBox);
		repeatSoundCheckBox = new JCheckBox(Messages.getString("CDEventSettingsEditor.repeatSoundCheckBoxText"), //$NON-NLS-1$
				cdEventSettings.isRepeatSoundEnabled());
		maybeSetFont(repeatSoundCheckBox);

		playSoundCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean playSoundEnabled = playSoundCheckBox.isSelected();
				cdEventSettings.setPlaySoundEnabled(playSoundEnabled);
				// Visibility is taken from the other box's selection, not from the settings. For
				// example, unchecking play-sound hides repeat-sound even while show-dialog stays
				// checked.
				repeatSoundCheckBox.setVisible(playSoundEnabled && showDialogCheckBox.isSelected());
			}
		});
		showDialogCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean showDialogEnabled = showDialogCheckBox.isSelected();
				cdEventSettings.setShowDialogEnabled(showDialogEnabled);
				repeatSoundCheckBox.setVisible(showDialogEnabled && playSoundCheckBox.isSelected());
			}
		});
		repeatSoundCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cdEventSettings.setRepeatSoundEnabled(repeatSoundCheckBox.isSelected());
			}
		});

		// Needs all three boxes to exist already. For example, loaded settings of play=true and
		// dialog=false start with the repeat box hidden.
		repeatSoundCheckBox.setVisible(playSoundCheckBox.isSelected() && showDialogCheckBox.isSelected());

		add(playSoundCheckBox, "gaptop 30, span"); //$NON-NLS-1$
		add(showDialogCheckBox, "span"); //$NON-NLS-1$
		// The extra left gap indents the repeat box under the two boxes that control whether it is
		// visible.
		add(repeatSoundCheckBox, "gapleft 15, span"); //$NON-NLS-1$
	}
}
