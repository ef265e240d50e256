package de.lorvivia.xtpclient.hotkey;

import de.lorvivia.xtpclient.XTPEnvironment;

/**
 * An abstract implementation of the {@linkplain HotkeyListener} that
 * has two additional responsibilities:
 * <p><ul>
 * <li>It remembers the corresponding {@linkplain HotkeyDefinition}</li>
 * <li>During construction it registers itself as hotkey listener at the {@linkplain HotkeyManager}
 *     associated with the {@linkplain XTPEnvironment}.
 */
public abstract class AbstractHotkeyListener implements HotkeyListener {
	private final HotkeyDefinition hotkeyDefinition;
	private final XTPEnvironment environment;

	/**
	 * @param environment the environment to which this listener is attached to
	 * @param definition the hotkey definition it listens on
	 */
	public AbstractHotkeyListener(XTPEnvironment environment, HotkeyDefinition definition) {
		this.environment = environment;
		this.hotkeyDefinition = definition;
		// Registration happens inside the constructor, so the manager gets this reference before
		// any subclass constructor has run; a hotkey fired that early would reach a half-built
		// subclass.
		environment.getHotkeyManager().addHotkeyListener(definition, this);
	}
	
	/**
	 * Cleans up and removes self-reference in {@linkplain HotkeyManager}. 
	 */
	public void cleanup() {
		// Must be given the same definition and instance used at registration, otherwise the
		// manager keeps a reference and the listener stays live.
		environment.getHotkeyManager().removeHotkeyListener(hotkeyDefinition, this);
	}
	
	/**
	 * @return the hotkey definition this listener listens on
	 */
	public HotkeyDefinition getHotkeyDefinition() {
		return hotkeyDefinition;
	}
}
