/*
 * Binds a hotkey to opening a new view of one view description: its description and action texts
 * fill localized format strings with that description's name, and the key asks the active desktop
 * to open the view.
 */
package de.lorvivia.xtpclient.hotkey;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPView;

import javax.swing.KeyStroke;

public class ViewDescriptionHotkeyDefinition extends HotkeyDefinition {

	/**
	 * The view kind this hotkey opens; its name also fills the description and action texts.
	 */
	private final XTPView.Description<?> viewDescription;
	
	public ViewDescriptionHotkeyDefinition(XTPView.Description<?> viewDescription, String type, KeyStroke defaultKeyStroke) {
		super(type, defaultKeyStroke);
		this.viewDescription = viewDescription;
	}

	@Override
	public String getDescription() {
		return MessageFormat.format(Messages.getString("ViewDescriptionHotkeyDefinition.descriptionFormat"), viewDescription.getName());
	}

	@Override
	public String getTarget() {
		return Messages.getString("ViewDescriptionHotkeyDefinition.targetName");
	}

	@Override
	public String getAction() {
		return MessageFormat.format(Messages.getString("ViewDescriptionHotkeyDefinition.actionFormat"), viewDescription.getName());
	}

	@Override
	public boolean perform(XTPView owner, KeyStroke triggerKeyStroke) {
		XTPEnvironment environment = XTPEnvironment.maybeGetCurrentEnvironment();
		if (environment != null) {
			XTPDesktop desktop = environment.findActiveDesktop();
			if (desktop != null) {
				desktop.newView(viewDescription);
				return true;
			}
		}
		return false;
	}
}
