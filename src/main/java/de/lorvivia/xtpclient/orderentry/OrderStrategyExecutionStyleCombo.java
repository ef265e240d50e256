package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.xtpclient.Messages;

public final class OrderStrategyExecutionStyleCombo extends OrderCombo<String> {
	public OrderStrategyExecutionStyleCombo() {
		super(new String[] { Messages.getString("OrderEntryComponents.patientStrategyValue"),
				Messages.getString("OrderEntryComponents.normalStrategyValue"),
				Messages.getString("OrderEntryComponents.aggressiveStrategyValue"),
				Messages.getString("OrderEntryComponents.veryAggrStrategyValue") });
	}

	/**
	 * Folds any style number into four buckets: up to 2, 3 to 7, 8, and 9 or more.
	 */
	public void setStrategyExecutionStyle(int style) {
		if (style <= 2)
			setSelectedIndex(0);
		else if (style < 8)
			setSelectedIndex(1);
		else if (style < 9)
			setSelectedIndex(2);
		else
			setSelectedIndex(3);
	}

	/**
	 * Maps back to one value per bucket; the normal entry returns 5, so 3, 4, 6 and 7 are not kept
	 * through a round trip.
	 */
	public int getStrategyExecutionStyle() {
		switch (getSelectedIndex()) {
		case 0:
			return 2;
		case 2:
			return 8;
		case 3:
			return 9;
		default:
			return 5;
		}
	}
}
