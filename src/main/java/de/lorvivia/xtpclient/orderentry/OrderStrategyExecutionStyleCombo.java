/*
 * A combo box of four execution styles that converts between the selected row and the Order
 * execution-style constants.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.orders.Order;

public final class OrderStrategyExecutionStyleCombo extends OrderCombo<String> {
	public OrderStrategyExecutionStyleCombo() {
		super(new String[] { Messages.getString("OrderEntryComponents.patientStrategyValue"),
				Messages.getString("OrderEntryComponents.normalStrategyValue"),
				Messages.getString("OrderEntryComponents.aggressiveStrategyValue"),
				Messages.getString("OrderEntryComponents.veryAggrStrategyValue") });
	}

	public void setStrategyExecutionStyle(int style) {
		// The tests are thresholds rather than exact matches, so any int maps to a row. Values up
		// to PATIENT pick row 0, values below AGGRESSIVE pick row 1, values below VERYAGGRESSIVE
		// pick row 2, and everything else picks row 3.
		if (style <= Order.STRATEGY_EXECUTIONSTYLE_PATIENT)
			setSelectedIndex(0);
		else if (style < Order.STRATEGY_EXECUTIONSTYLE_AGGRESSIVE)
			setSelectedIndex(1);
		else if (style < Order.STRATEGY_EXECUTIONSTYLE_VERYAGGRESSIVE)
			setSelectedIndex(2);
		else
			setSelectedIndex(3);
	}

	public int getStrategyExecutionStyle() {
		switch (getSelectedIndex()) {
		case 0:
			return Order.STRATEGY_EXECUTIONSTYLE_PATIENT;
		case 2:
			return Order.STRATEGY_EXECUTIONSTYLE_AGGRESSIVE;
		case 3:
			return Order.STRATEGY_EXECUTIONSTYLE_VERYAGGRESSIVE;
		// Covers row 1 and also -1 (no selection), so both return NORMAL.
		default:
			return Order.STRATEGY_EXECUTIONSTYLE_NORMAL;
		}
	}
}
