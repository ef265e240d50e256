/*
 * Builds a Swing panel for a condition that compares two indicators. Two type combo boxes pick the
 * indicator kinds, and each selection creates the matching ClientIndicatorPanel subclass by
 * reflection and swaps it into a placeholder panel under its box. A combo between them offers the
 * comparison operators from a fixed static table. The constructor only creates and wires the
 * widgets, so putElements must be called afterwards to lay them out; it also places any indicator
 * panels already set, such as those from fillDebugValues.
 */
package de.lorvivia.xtpclient.alerts.condition;

import de.lorvivia.xtpclient.alerts.indicator.ClientIndicatorPanel;
import de.lorvivia.xtpclient.alerts.indicator.ClientIndicatorPanel.IndicatorType;
import de.lorvivia.xtpclient.alerts.indicator.FixedValueInd;
import de.lorvivia.xtpclient.alerts.indicator.SimpleTickInd;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ClientCompare2IndicatorsCond extends ClientConditionPanel {
	
	/**
	 * Both type boxes report to this panel's actionPerformed; the compare box gets no listener
	 * here.
	 */
	public ClientCompare2IndicatorsCond() {
		super();
		this.indicator1JCB = ClientIndicatorPanel.getIndicatorTypeBox();
		this.indicator1JCB.addActionListener(this);
		this.indicator2JCB = ClientIndicatorPanel.getIndicatorTypeBox();
		this.indicator2JCB.addActionListener(this);
	}
	
	private static final Logger LOGGER = Logger.getLogger(ClientCompare2IndicatorsCond.class.getName());
	
	/**
	 * Field initializers run after super() and before the constructor body, so the compare box and
	 * both placeholders exist before the listeners are attached.
	 */
	JComboBox compareJCB = getCompareValueBox();
	JComboBox indicator1JCB, indicator2JCB;
	ClientIndicatorPanel indicator1, indicator2;
	JPanel indicator1place = new JPanel(), indicator2place = new JPanel();

	@Override
	public void putElements() {
		int y = 0;
		// The negative top and right insets of the inner empty border cancel part of the titled
		// border's padding, so the content sits closer to its top and right edges.
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Condition"), BorderFactory.createEmptyBorder(-12, 5, 5, -3)));
		this.setLayout(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		GridBagConstraints csCompare = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		
		GridBagConstraints csDelete = new GridBagConstraints();
		// Row 0 holds only the delete button, pinned to the top-right of the third column.
		csDelete.gridy = y; // delete button
		csDelete.gridx = 2;
		csDelete.fill = GridBagConstraints.NONE;
		csDelete.anchor = GridBagConstraints.NORTHEAST;
		csDelete.insets = new Insets(0, 0, 2, 0);
		add(deleteJB, csDelete);
		
		// Row 1 holds the first type box, then the operator box in column 1, then the second type
		// box in column 2 with a wider right inset of 5.
		y++; // indicator header
		gbc.gridy = y;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(indicator1JCB, gbc);
		csCompare.gridy = y;
		csCompare.gridx = 1;
		add(compareJCB, csCompare);
		gbc.gridx = 2;
		gbc.insets.right = 5;
		add(indicator2JCB, gbc);
		
		// Indicators created before layout, for example by fillDebugValues, are placed now; later
		// ones are added by actionPerformed.
		if (indicator1 != null)
			indicator1place.add(indicator1);
		if (indicator2 != null)
			indicator2place.add(indicator2);
		// Row 2 puts each placeholder under its type box, in columns 0 and 2, leaving column 1
		// empty.
		y++; // indicator panels
		gbc.gridy = y;
		gbc.gridx = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		add(indicator1place, gbc);
		gbc.gridx = 2;
		gbc.insets.right = 5;
		add(indicator2place, gbc);		
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// The source check picks which side to rebuild, and a null selection leaves that
			// side's indicator as it is. Otherwise the old panel is removed, a new one is built
			// through the type's no-argument constructor and added, and revalidate re-runs the
			// placeholder's layout so the swap shows.
			if (event.getSource() == indicator1JCB) {
				JComboBox actionBox = (JComboBox)event.getSource();
				IndicatorType actionIndicator = (IndicatorType)actionBox.getSelectedItem();
				if (actionIndicator != null) {
					if (indicator1 != null)
						indicator1place.remove(indicator1);
					indicator1 = actionIndicator.classType.newInstance();
					indicator1place.add(indicator1);
					indicator1place.revalidate();
				}
			}
			if (event.getSource() == indicator2JCB) {
				JComboBox actionBox = (JComboBox)event.getSource();
				IndicatorType actionIndicator = (IndicatorType)actionBox.getSelectedItem();
				if (actionIndicator != null) {
					if (indicator2 != null)
						indicator2place.remove(indicator2);
					indicator2 = actionIndicator.classType.newInstance();
					indicator2place.add(indicator2);
					indicator2place.revalidate();
				}
			}
		} catch (InstantiationException ie) {
			LOGGER.log(Level.WARNING, "Unexpected Exception", ie);
		} catch (IllegalAccessException iae) {
			LOGGER.log(Level.WARNING, "Unexpected Exception", iae);
		}
	}
	
	/**
	 * Only case 1 does anything: it presets a tick indicator on the left and a fixed-value
	 * indicator on the right, and selects the matching entries in the type boxes. Any other number
	 * leaves the panel unchanged.
	 */
	public void fillDebugValues(int no) {
		switch(no) {
		case 1:
			this.indicator1 = new SimpleTickInd();
			this.indicator1JCB.setSelectedItem(ClientIndicatorPanel.getIndicatorTypeByName("SimpleTickIndicator"));
			this.indicator2 = new FixedValueInd();
			this.indicator2JCB.setSelectedItem(ClientIndicatorPanel.getIndicatorTypeByName("FixedValueIndicator"));
			break;
		}
	}
	
	
	/**
	 * Operators are keyed by a one-character protocol code. The LinkedHashMap keeps insertion
	 * order, so the combo lists >, >=, <, <= in that order, and the map is read-only once the
	 * static block ends.
	 */
	private static final Map<Character, CompareValue> compareValues;
	static {
		Map<Character, CompareValue> compareValuesElems = new LinkedHashMap<Character, CompareValue>();
		CompareValue newEntry = new CompareValue('G', ">");
		compareValuesElems.put(newEntry.protocol, newEntry);
		newEntry = new CompareValue('H', ">=");
		compareValuesElems.put(newEntry.protocol, newEntry);
		newEntry = new CompareValue('L', "<");
		compareValuesElems.put(newEntry.protocol, newEntry);
		newEntry = new CompareValue('K', "<=");
		compareValuesElems.put(newEntry.protocol, newEntry);
		compareValues = Collections.unmodifiableMap(compareValuesElems);
	}
	/**
	 * Returns null for a code that is not in the table.
	 */
	public static CompareValue getCompareValueByName(Character protocol) {
		return compareValues.get(protocol);
	}
	/**
	 * Each call builds a new combo over the same shared, unmodifiable entries.
	 */
	public static JComboBox getCompareValueBox() {
		return new JComboBox(compareValues.values().toArray());
	}

	public static final class CompareValue {
		public final Character protocol;
		public final String display;
		public CompareValue(char protocol, String display) {
			this.protocol = protocol;
			this.display = display;
		}
		/**
		 * The combo box shows this text, so users see the operator symbol rather than the code.
		 */
		@Override
		public String toString() {
			return display;
		}
	}
}
