/*
 * Base panel for indicator editors. The constructor builds the widgets common to all indicators
 * and registers this panel as their listener: two grouped radio buttons, so only one of instrument
 * 1 or 2 is chosen, a value field and a EUR/USD currency box. Subclasses decide which of these to
 * lay out. A static registry maps each protocol name to an IndicatorType, whose class the
 * condition panel instantiates by reflection.
 */
package de.lorvivia.xtpclient.alerts.indicator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ClientIndicatorPanel extends JPanel implements ActionListener {
	protected ButtonGroup instrumentExchangeBG;
	protected JRadioButton instrumentExchangeJRB1 = new JRadioButton("1", true), instrumentExchangeJRB2 = new JRadioButton("2", false);
	
	protected Double val;
	protected JFormattedTextField valJFTF;
	protected String currency;
	protected JComboBox currencyJCB;
	
	public ClientIndicatorPanel() {
		super();
		instrumentExchangeBG = new ButtonGroup();
		instrumentExchangeBG.add(instrumentExchangeJRB1);
		instrumentExchangeBG.add(instrumentExchangeJRB2);
		instrumentExchangeJRB1.addActionListener(this);
		instrumentExchangeJRB2.addActionListener(this);
		
		valJFTF = new JFormattedTextField();
		valJFTF.setName("valJFTF");
		valJFTF.addActionListener(this);
		currencyJCB = new JComboBox(new Object[]{ "EUR", "USD" });
		currencyJCB.setName("currencyJCB");
		currencyJCB.addActionListener(this);
	}
	
	/**
	 * Events from the shared widgets arrive here but are ignored; a subclass can override this to
	 * react to them.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
	}
	
	/**
	 * The registry is backed by a HashMap, so the entry order in getIndicatorTypeBox follows hash
	 * iteration, not the order the entries are put in.
	 */
	private static final Map<String, IndicatorType> indicatorTypes;
	static {
		Map<String, IndicatorType> indicatorTypesElems = new HashMap<String, IndicatorType>();
		IndicatorType newEntry = new IndicatorType("FixedValueIndicator", "Fix value", FixedValueInd.class);
		indicatorTypesElems.put(newEntry.protocol, newEntry);
		newEntry = new IndicatorType("SimpleTickIndicator", "Simple Tick", SimpleTickInd.class);
		indicatorTypesElems.put(newEntry.protocol, newEntry);
		
		indicatorTypes = Collections.unmodifiableMap(indicatorTypesElems);
	}
	public static IndicatorType getIndicatorTypeByName(String protocol) {
		return indicatorTypes.get(protocol);
	}
	public static JComboBox getIndicatorTypeBox() {
		JComboBox jcb = new JComboBox(indicatorTypes.values().toArray());
		jcb.setName("IndicatorTypeJCB");
		return jcb;
	}
	public static final class IndicatorType {
		/**
		 * This class must have an accessible no-argument constructor, since instances are created
		 * through newInstance.
		 */
		public final Class<? extends ClientIndicatorPanel> classType;
		public final String protocol;
		public final String display;
		IndicatorType(String protocol, String display,
				Class<? extends ClientIndicatorPanel> classType) {
			this.classType = classType;
			this.protocol = protocol;
			this.display = display;
		}
		@Override
		public String toString() {
			return display;
		}
	}
}
