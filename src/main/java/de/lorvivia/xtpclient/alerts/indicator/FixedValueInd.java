/*
 * Indicator editor for a fixed value: it lays out a value field and a currency box, each after a
 * label, in two rows of a grid.
 */
package de.lorvivia.xtpclient.alerts.indicator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

public class FixedValueInd extends ClientIndicatorPanel {
	public FixedValueInd() {
		super();
		this.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		gbc.gridx = 1;
		gbc.gridy = 1;
		this.add(new JLabel("value"), gbc);
		gbc.gridx = 2;
		this.add(valJFTF, gbc);
		
		gbc.gridx = 1;
		gbc.gridy = 2;		
		this.add(new JLabel("currency"), gbc);
		gbc.gridx = 2;
		this.add(currencyJCB, gbc);
	}
}
