package de.lorvivia.xtpclient.settings;

import de.lorvivia.xtpclient.Messages;

/**
 * A value out of a fixed set, as offered in a settings combo box: its ID, which is what is stored,
 * and the message key of its shown name.
 */
public class EnumEntry {
	public final int id;
	private final String key;

	public EnumEntry(int id, String key) {
		this.id = id;
		this.key = key;
	}

	/**
	 * Returns the entry with the ID, or null if there is none.
	 */
	public static EnumEntry getEntryForID(EnumEntry[] entries, int id) {
		// Linear search in array order; if two entries share an ID, the first one wins.
		for (EnumEntry entry : entries) {
			if (entry.id == id) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Returns the shown name, looked up on every call.
	 */
	@Override
	public String toString() {
		// Combo boxes show this text, so a change of locale or bundle shows on the next repaint.
		return Messages.getString(key);
	}
}
