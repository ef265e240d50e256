/*
 * Indicator editor for a simple tick. One row picks instrument 1 or 2 with the inherited radio
 * buttons, and a second row picks Ask, Bid or either of them from a combo built from a static
 * table.
 */
package de.lorvivia.xtpclient.alerts.indicator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class SimpleTickInd extends ClientIndicatorPanel {
	public SimpleTickInd(){
		super();
		this.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		GridBagConstraints csLabel = new GridBagConstraints();
		
		csLabel.gridx = 1;
		csLabel.gridy = 1;
		csLabel.anchor = GridBagConstraints.WEST;
		this.add(new JLabel("Instrument"), csLabel);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 2;
		gbc.gridy = 1;
		this.add(instrumentExchangeJRB1, gbc);
		gbc.gridx = 3;
		this.add(instrumentExchangeJRB2, gbc);

		csLabel.gridy = 2;
		this.add(new JLabel("Tick"), csLabel);
		gbc.gridy = 2;
		gbc.gridx = 2;
		gbc.gridwidth = 2;
		// The tick combo spans both radio-button columns and stretches across them.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.add(askBidJCB, gbc);
	}
	
	/**
	 * Entries are keyed by protocol string. As a HashMap, its iteration order, and so the combo's
	 * item order, need not match insertion order.
	 */
	private static final Map<String, AskBidEntry> askBidEntries;
	static {
		Map<String, AskBidEntry> askBidEntriesElems = new HashMap<String, AskBidEntry>();
		AskBidEntry newEntry = new AskBidEntry("Ask", "4");
		askBidEntriesElems.put(newEntry.protocol, newEntry);
		newEntry = new AskBidEntry("Bid", "2");
		askBidEntriesElems.put(newEntry.protocol, newEntry);
		newEntry = new AskBidEntry("Ask or Bid", "6");
		askBidEntriesElems.put(newEntry.protocol, newEntry);
		askBidEntries = Collections.unmodifiableMap(askBidEntriesElems);
	}
	/**
	 * The static map is filled when the class loads, and this initializer runs after super() but
	 * before the constructor body, so the combo exists when the constructor adds it.
	 */
	JComboBox askBidJCB = new JComboBox(askBidEntries.values().toArray());
	
	public static final class AskBidEntry {
		final String display;
		final String protocol;
		
		public AskBidEntry(String display, String protocol) {
			this.display = display;
			this.protocol = protocol;
		}
		@Override
		public String toString() { return display; }
	}
}
