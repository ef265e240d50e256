package de.lorvivia.xtpclient.hotkey;

import de.lorvivia.xtpclient.Messages;

import javax.swing.KeyStroke;

/**
 * Hotkey definition identified by an id instead of a type.
 * It uses {@code ConflictHotkeyDefinition.[id]Description},
 * {@code ConflictHotkeyDefinition.[id]Target} and
 * {@code ConflictHotkeyDefinition.[id]Action} for internationalization.
 */
public class ConflictHotkeyDefinition extends HotkeyDefinition {
	
	private final String id;
	
	/**
	 * @param id the id defining the internationalization resource
	 * @param defaultKeyStroke the default key stroke for this hotkey
	 */
	public ConflictHotkeyDefinition(String id, KeyStroke defaultKeyStroke) {
		// A null type makes the base class skip saving this hotkey and look up its default key
		// stroke with a null type.
		super(null, defaultKeyStroke);
		this.id = id;
	}

	@Override
	public String getDescription() {
		// The id replaces the type in the message key, e.g. id "Foo" reads
		// "ConflictHotkeyDefinition.FooDescription".
		return Messages.getString("ConflictHotkeyDefinition." + id + "Description");
	}

	@Override
	public String getTarget() {
		return Messages.getString("ConflictHotkeyDefinition." + id + "Target");
	}

	@Override
	public String getAction() {
		return Messages.getString("ConflictHotkeyDefinition." + id + "Action");
	}

	public String getID() {
		return id;
	}
}
