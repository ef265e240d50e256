/*
 * Lists hotkey actions with a key-stroke picker beside each one and writes accepted changes
 * straight into the environment's HotkeyManager. Rows are added in a fixed order: instrument
 * search, one row per plugin view description, general settings, the two layout entries only when
 * worksheet layouts are supported, and quit. Each picker is registered in centeredRowComponents,
 * so the base class shades every second picker row. A key stroke already in use is rejected and
 * the picker reverts to its old stroke. A warning label then appears under the table until the
 * next picker action or a picker losing focus removes it.
 */
package de.lorvivia.xtpclient.settings;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.Plugins;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.hotkey.HotkeyDefinition;
import de.lorvivia.xtpclient.hotkey.HotkeyManager;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class CDHotkeySettingsEditor extends CDAbstractSettingsEditor implements SettingsEditor {
	/**
	 * The anonymous subclass overrides the display name and builds the editor with a direct
	 * constructor call.
	 */
	public static final SettingsEditorDescriptor<CDHotkeySettingsEditor> DESCRIPTOR = new SettingsEditorDescriptor<CDHotkeySettingsEditor>(
			"cdHotkeys", CDHotkeySettingsEditor.class, true) { //$NON-NLS-1$
		@Override
		public String getName() {
			return Messages.getString("SettingsEditorDescriptor.hotkeysEditorName"); //$NON-NLS-1$
		}

		@Override
		public Component createEditor(XTPEnvironment environment) {
			return new CDHotkeySettingsEditor(environment);
		}
	};

	private final JLabel warningLabel;

	public CDHotkeySettingsEditor(XTPEnvironment environment) {
		super(environment);
		setLayout(new MigLayout("fillx, wrap 2", "0[]50lp[]0", "0[]0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		JLabel label = new JLabel(Messages.getString("CDHotkeySettingsEditor.actionColumnName")); //$NON-NLS-1$
		maybeSetHeaderFont(label);
		add(label, "gapleft 9lp"); //$NON-NLS-1$
		label = new JLabel(Messages.getString("CDHotkeySettingsEditor.bindingColumnName")); //$NON-NLS-1$
		maybeSetHeaderFont(label);
		add(label, "gapleft 3lp, gapright 18lp"); //$NON-NLS-1$
		addDefaultSeparator();

		addRow(HotkeyManager.DESKTOP_SEARCHINSTRUMENT.getAction(), HotkeyManager.DESKTOP_SEARCHINSTRUMENT);
		// The loop stops at the first null description, so any descriptions after it get no row.
		for (XTPView.Description<?> viewDescription : Plugins.getViewDescriptions()) {
			if (viewDescription == null) {
				break;
			}
			addRow(viewDescription.getName(), viewDescription.getHotkeyDefinition());
		}
		addRow(HotkeyManager.MENU_OPENGENERALSETTINGS.getAction(), HotkeyManager.MENU_OPENGENERALSETTINGS);
		if (environment.getWorksheetLayouts().isWorksheetLayoutsSupportEnabled()) {
			addRow(HotkeyManager.MENU_MANAGELAYOUTS.getAction(), HotkeyManager.MENU_MANAGELAYOUTS);
			addRow(HotkeyManager.MENU_SAVEACTIVELAYOUT.getAction(), HotkeyManager.MENU_SAVEACTIVELAYOUT);
		}
		addRow(HotkeyManager.MENU_QUIT.getAction(), HotkeyManager.MENU_QUIT);

		// The label is created here but not added. Its null text marks it as not shown, and
		// showWarning depends on that.
		warningLabel = new JLabel();
		warningLabel.setText(null);
		Font warningFont = UIManager.getFont("CDHotkeySettingsEditor.warningFont"); //$NON-NLS-1$
		if (warningFont != null) {
			warningLabel.setFont(warningFont);
		}
	}

	private void addRow(String labelText, HotkeyDefinition definition) {
		JLabel label = new JLabel(labelText);
		maybeSetFont(label);
		add(label, "aligny 4lp, gapleft 9lp"); //$NON-NLS-1$

		HotkeySettingsEditor.KeyStrokePicker picker = new HotkeySettingsEditor.KeyStrokePicker(environment);
		// The picker starts with the manager's current stroke for this definition, which may be
		// null.
		picker.setKeyStroke(environment.getHotkeyManager().getKeyStroke(definition));
		maybeSetFont(picker);

		Border border = UIManager.getBorder("CDHotkeySettingsEditor.pickerBorder"); //$NON-NLS-1$
		if (border != null) {
			picker.setBorder(border);
		}
		add(picker, "growx, width 192lp::, gapright 50lp, gaptop 3lp, gapbottom 3lp"); //$NON-NLS-1$
		// The picker's bounds, padded by the base class gaps, decide where this row's shaded band
		// is drawn.
		centeredRowComponents.add(picker);

		picker.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Any focus loss from any picker clears a visible warning.
				showWarning(null);
			}
		});
		picker.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				HotkeyManager hotkeyManager = environment.getHotkeyManager();
				KeyStroke oldKeyStroke = hotkeyManager.getKeyStroke(definition);
				KeyStroke newKeyStroke = picker.getKeyStroke();

				showWarning(null);

				// An unchanged stroke writes nothing. When both strokes are null, this test fails,
				// so clearing an already empty binding still stores null.
				if (oldKeyStroke != null && oldKeyStroke.equals(newKeyStroke)) {
					return;
				}

				// A null stroke clears the binding, skips the conflict check and is stored as is.
				if (newKeyStroke != null) {
					// A non-null result describes the binding that already holds the stroke. That
					// description goes into the warning, and the picker is set back to the old
					// stroke.
					String conflictHotkeyDescription = hotkeyManager.isKeyStrokeAlreadyInUse(newKeyStroke);
					if (conflictHotkeyDescription != null) {
						picker.setKeyStroke(oldKeyStroke);
						showWarning(MessageFormat
								.format(Messages.getString("CDHotkeySettingsEditor.warningLabelFormat"), //$NON-NLS-1$
										HotkeyManager.keyStrokeToString(newKeyStroke),
										conflictHotkeyDescription));
						return;
					}
				}

				hotkeyManager.setKeyStroke(definition, newKeyStroke);
			}
		});
	}

	/**
	 * Null or empty text hides the warning. The label is removed only when its text is non-null,
	 * and its text is reset to null so the next check stays accurate. Non-empty text adds the
	 * label across a full row. revalidate then lays out the panel again.
	 */
	private void showWarning(String text) {
		if (text == null || text.isEmpty()) {
			if (warningLabel.getText() != null) {
				remove(warningLabel);
				warningLabel.setText(null);
				revalidate();
			}
		} else {
			warningLabel.setText(text);
			add(warningLabel, "width pref::, gaptop 4lp, growx, span"); //$NON-NLS-1$
			revalidate();
		}
	}
}
