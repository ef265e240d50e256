package de.lorvivia.xtpclient.hotkey;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPView;

import javax.swing.KeyStroke;

/**
 * This encapsulates a hotkey definition.
 * It uses "HotkeyDefinition.*Description", "HotkeyDefinition.*Target",
 * and "HotkeyDefinition.*Action" for internationalization.
 */
public class HotkeyDefinition {
	protected static final String ATTRIBUTE_HOTKEY_TYPE = "type";
	
	private final String type;
	private final KeyStroke defaultKeyStroke;

	/**
	 * @param type the hotkey type, may be null
	 * @param defaultKeyStroke the default key stroke for this hotkey
	 */
	public HotkeyDefinition(String type, KeyStroke defaultKeyStroke) {
		this.type = type;
		this.defaultKeyStroke = defaultKeyStroke;
	}
	
	/**
	 * @return The description of the hotkey.
	 */
	public String getDescription() {
		// A null type is concatenated as the text "null", giving the key
		// "HotkeyDefinition.nullDescription".
		return Messages.getString("HotkeyDefinition." + type + "Description");
	}
	
	/**
	 * @return The target of the hotkey.
	 */
	public String getTarget() {
		return Messages.getString("HotkeyDefinition." + type + "Target");
	}
	
	/**
	 * @return The action that gets triggered by this hotkey.
	 */
	public String getAction() {
		return Messages.getString("HotkeyDefinition." + type + "Action");
	}
	
	/**
	 * @return The type of the hotkey.
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * @return The default keystroke where this hotkey should be attached to.
	 */
	public KeyStroke getDefaultKeyStroke() {
		// A key stroke supplied by XTPMain for this type wins; the one passed to the constructor
		// is only the fallback when that lookup returns null.
		KeyStroke keyStroke = XTPMain.getDefaultKeyStrokeForHotkey(this.type);
		return keyStroke != null ? keyStroke : defaultKeyStroke;
	}
	
	/**
	 * This method must be sub classed for specific hotkey definitions.
	 * @param owner the XTPView that triggered this hotkey. 
	 * @param triggerKeyStroke the keystroke that triggered this hotkey. 
	 * @return if true the event is consumed. if false other listeners may be triggered.
	 */
	public boolean perform(XTPView owner, KeyStroke triggerKeyStroke) {
		// Returning false leaves the event unconsumed, so other listeners may still be triggered.
		return false;
	}
	
	/**
	 * Returns null and writes nothing when the type is null, so callers must handle a null
	 * element.
	 */
	UElement save(UElement settingsEl) {
		if (type != null) {
			UElement hotkeyEl = settingsEl.createChildElement("hotkey");
			hotkeyEl.setAttribute(ATTRIBUTE_HOTKEY_TYPE, getType());
			return hotkeyEl;
		} 
		return null;
	}
}
