package de.lorvivia.xtpclient.hotkey;

import de.lorvivia.xtpclient.XTPView;

import javax.swing.KeyStroke;

/**
 * This interface represents a hotkey listener.
 * It's used with the HotkeyManager so components can
 * listen and act on specific hotkeys.
 * 
 * @see HotkeyManager
 */
public interface HotkeyListener {
	
	/**
	 * Called by the HotkeyManager if a hotkey has been triggered.
	 * 
	 * @param hotkeyDefinition
	 *            the triggered definition
	 * @param owner
	 *            the active view
	 * @param keyStroke
	 *            the keystroke that triggered the event
	 * @return if true the event is consumed. if false other listeners may be triggered.
	 */
	public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition,
			XTPView owner, KeyStroke keyStroke);
}
