/*
 * Abstract base for condition panels: it supplies a named delete button and a sequence field, and
 * requires subclasses to lay out their widgets in putElements.
 */
package de.lorvivia.xtpclient.alerts.condition;

import de.lorvivia.clienttoolkit.XTPSkin;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class ClientConditionPanel extends JPanel implements ActionListener {
	public JButton deleteJB = new JButton(XTPSkin.getInstance().getWinCloseButtonIcon());
	
	protected Integer sequence;
	
	public ClientConditionPanel() {
		deleteJB.setName("deleteJB");
	}

	public abstract void putElements();
}
