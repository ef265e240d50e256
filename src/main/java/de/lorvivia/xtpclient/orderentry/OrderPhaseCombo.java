package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.toolkit.ExchTradeInfo;

import java.util.Map;
import java.util.TreeMap;

/**
 * Picks the trading phase an order is valid for, from the phases of the exchange. Index 0 is
 * null and means no phase.
 */
public final class OrderPhaseCombo extends OrderCombo<OrderPhaseCombo.Phase> {

	/**
	 * A trading phase of an exchange: its code, as sent with the order, and its display name.
	 */
	public static final class Phase {
		public final String displayName;
		public final String code;

		public Phase(String displayName, String code) {
			this.displayName = displayName;
			this.code = code;
		}

		@Override
		public String toString() {
			return displayName;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Phase)) {
				return false;
			}
			Phase other = (Phase) obj;
			// Both fields must match; hashCode combines the same two, so equal phases hash alike.
			return code.equals(other.code) && displayName.equals(other.displayName);
		}

		@Override
		public int hashCode() {
			return code.hashCode() * 31 + displayName.hashCode();
		}
	}

	public OrderPhaseCombo() {
		// Starts with only the null entry, so no phase is selected before trade info arrives.
		super(new Phase[] {null});
	}

	/**
	 * Returns the code of the selected phase, or null for no phase.
	 */
	public String getPhaseCode() {
		Phase phase = getSelectedItem();
		return phase == null ? null : phase.code;
	}

	/**
	 * Selects the phase of the code; an unknown code or null selects no phase.
	 */
	public void setPhaseCode(String phaseCode) {
		// Starts at 1 to skip the null entry at index 0; a null code matches no phase and falls
		// through to index 0.
		for (int i = 1; i < getItemCount(); i++) {
			if (getItemAt(i).code.equals(phaseCode)) {
				setSelectedIndex(i);
				return;
			}
		}
		setSelectedIndex(0);
	}

	/**
	 * Offers the phases of the trade info, sorted by code, after the entry for no phase; null
	 * trade info or no phases leave only that entry.
	 */
	public void setExchangeTradeInfo(ExchTradeInfo exchangeTradeInfo) {
		removeAllItems();
		// The null entry goes first, so index 0 always means no phase, as setPhaseCode and
		// getPhaseCode expect.
		addSafeItem(null);
		if (exchangeTradeInfo != null && exchangeTradeInfo.phases != null) {
			// The TreeMap orders the phases by code; each key is the code and each value the
			// display name.
			for (Map.Entry<String, String> phase : new TreeMap<String, String>(exchangeTradeInfo.phases).entrySet()) {
				addSafeItem(new Phase(phase.getValue(), phase.getKey()));
			}
		}
	}
}
