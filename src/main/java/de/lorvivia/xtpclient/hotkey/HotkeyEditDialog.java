/*
 * Modal dialog that lets the user choose a new key stroke for one hotkey definition. The
 * constructor reads the currently bound stroke from the environment's hotkey manager, builds the
 * picker, hint label and buttons, then packs and shows the dialog. Each key event in the picker
 * runs a conflict check that colours its border, shows or hides the hint and enables or disables
 * OK. OK writes the picked stroke back to the manager; Cancel and Escape close without changing
 * anything.
 */
package de.lorvivia.xtpclient.hotkey;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.settings.HotkeySettingsEditor;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;

/**
 * Dialog that is used to set the hotkey combination for a hotkey.
 */
public class HotkeyEditDialog extends NiftyDialog {

	private final HotkeyDefinition hotkeyDefinition;
	/**
	 * Captured once at construction; it seeds the picker and lets the conflict check accept the
	 * hotkey's own current binding.
	 */
	private final KeyStroke oldKeyStroke;

	private HotkeySettingsEditor.KeyStrokePicker ksPicker;
	private JButton okButton = new JButton("OK");
	private JLabel hint = new JLabel();
	private final XTPEnvironment environment;
	
	/**
	 * Shared by the Cancel button and the Escape action, so both close the dialog without saving.
	 */
	private ActionListener closeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	};

	public HotkeyEditDialog(XTPEnvironment environment, Frame owner, HotkeyDefinition hotkeyDefinition) {
		super(owner, "Set Hotkey Binding", true);
		this.environment = environment;
		this.hotkeyDefinition = hotkeyDefinition;
		this.oldKeyStroke = environment.getHotkeyManager().getKeyStroke(hotkeyDefinition);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setEscapeActionListener(closeActionListener);
		initComponents();
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	private void initComponents() {
		ksPicker = new HotkeySettingsEditor.KeyStrokePicker(environment) {
			protected void processKeyEvent(KeyEvent e) {
				// The superclass runs first so the picker's key stroke is updated before the
				// conflict check reads it.
				super.processKeyEvent(e);
				checkKeyStrokeAlreadyInUse();
			}

		};
		ksPicker.setKeyStroke(oldKeyStroke);
		hint.setVisible(false);
		
		okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				environment.getHotkeyManager().setKeyStroke(hotkeyDefinition, ksPicker.getKeyStroke());
				dispose();
			}
			
		});
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(closeActionListener);
		
		setLayout(new Lameout());
		GBCHelper gc = new GBCHelper().insets(5, 5, 5, 5);
		add(new JLabel("Enter Binding for: \""+hotkeyDefinition.getDescription()+"\""), gc.x(0).y(0).w(2).weightx(1d).fillH());
		add(ksPicker, gc.addY(1).insets(5,5,1,5));
		add(hint, gc.addY(1).insets(0,5,1,5));
		add(okButton, gc.addY(1).w(1).fillNone().east().insets(5,5,5,5));
		add(cancelButton, gc.addX(1).west());
	}

	private void checkKeyStrokeAlreadyInUse() {
		String alreadyInUseDescription;
		// A stroke is rejected only when the manager returns a non-null description and the stroke
		// differs from the old one. For example, re-entering the hotkey's current binding is
		// reported in use, but OK stays enabled.
		if ((alreadyInUseDescription = environment.getHotkeyManager().isKeyStrokeAlreadyInUse(ksPicker.getKeyStroke())) != null
			&& !ksPicker.getKeyStroke().equals(oldKeyStroke)) {
			ksPicker.setBorder(new LineBorder(Color.RED));
			okButton.setEnabled(false);
			hint.setText("<html><b>Already in use for:</b> "+ alreadyInUseDescription +"</html>");
			hint.setVisible(true);
		} else {
			ksPicker.setBorder(new LineBorder(Color.GRAY));
			okButton.setEnabled(true);
			hint.setVisible(false);
		}
		// Re-pack because showing or hiding the hint changes the dialog's preferred size.
		pack();
	}
}
