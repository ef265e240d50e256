/*
 * A combo box for choosing an optional order restriction such as IOC, BOC or FOK, where index 0
 * holds null and stands for "none". Each restriction carries an ID, message keys for short and
 * long labels, and a test of whether an Exchange permits it. The renderer paints restrictions that
 * the current instrument's exchange does not permit in red, but they can still be selected.
 * Callers read and write the choice by ID, with null meaning none.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.clienttoolkit.plaf.sion.SionComboBoxRenderer;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;

import java.awt.Color;
import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.JList;

public final class OrderRestrictionsCombo extends OrderCombo<OrderRestrictionsCombo.OrderRestriction> {

	private static final Logger logger = Logger.getLogger(OrderRestrictionsCombo.class.getName());

	/**
	 * The labels are looked up through Messages on each call, not stored as text.
	 */
	public static abstract class OrderRestriction {
		private final String id;
		private final String shortDisplayNameKey;
		private final String longDisplayNameKey;
		public OrderRestriction(String id, String shortDisplayNameKey, String longDisplayNameKey) {
			this.id = id;
			// A missing short key falls back to the ID, and a missing long key falls back to the
			// short key.
			this.shortDisplayNameKey = shortDisplayNameKey == null ? id : shortDisplayNameKey;
			this.longDisplayNameKey = longDisplayNameKey == null ? this.shortDisplayNameKey : longDisplayNameKey;
		}
		public String getID() {
			return id;
		}
		public String getShortDisplayName() {
			return Messages.getString(shortDisplayNameKey);
		}
		public String getLongDisplayName() {
			return Messages.getString(longDisplayNameKey);
		}
		public String toString() {
			return getShortDisplayName();
		}
		public abstract boolean isAvailable(Exchange e);
	}

	public static final OrderRestriction IOC_RESTRICTION = new OrderRestriction(
			"IOC",
			"OrderRestrictionsCombo.iocShortName",
			"OrderRestrictionsCombo.iocLongName") {
		public boolean isAvailable(Exchange e) {
			return e.isIOCOrderCreationPermitted();
		}
	};
	public static final OrderRestriction BOC_RESTRICTION = new OrderRestriction(
			"BOC",
			"OrderRestrictionsCombo.bocShortName",
			"OrderRestrictionsCombo.bocLongName") {
		public boolean isAvailable(Exchange e) {
			return e.isBOCOrderCreationPermitted();
		}
	};
	public static final OrderRestriction AON_RESTRICTION = new OrderRestriction(
			"AON",
			"OrderRestrictionsCombo.aonShortName",
			"OrderRestrictionsCombo.aonLongName") {
		public boolean isAvailable(Exchange e) {
			// With XTPMain.customer_cd set, AON is also offered as available where the exchange
			// permits only BOC.
			if (XTPMain.customer_cd) return e.isAONOrderCreationPermitted() || e.isBOCOrderCreationPermitted();
			return e.isAONOrderCreationPermitted();
		}
	};
	public static final OrderRestriction FOK_RESTRICTION = new OrderRestriction(
			"FOK",
			"OrderRestrictionsCombo.fokShortName",
			"OrderRestrictionsCombo.fokLongName") {
		public boolean isAvailable(Exchange e) {
			return e.isFOKOrderCreationPermitted();
		}
	};
	/**
	 * With no long key, the long name is the same as the short name.
	 */
	static final OrderRestriction TOP_RESTRICTION = new OrderRestriction(
			"TOP",
			"OrderRestrictionsCombo.topShortName",
			null) {
		public boolean isAvailable(Exchange e) {
			return e.isTOPOrderCreationPermitted();
		}
	};
	static final OrderRestriction HIDDEN_RESTRICTION = new OrderRestriction(
			"HIDDEN",
			"OrderRestrictionsCombo.hiddenShortName",
			null) {
		public boolean isAvailable(Exchange e) {
			return e.isHiddenOrderCreationPermitted();
		}
	};
	static final OrderRestriction MANUAL_RESTRICTION = new OrderRestriction(
			"MANUAL",
			"OrderRestrictionsCombo.manualShortName",
			null) {
		public boolean isAvailable(Exchange e) {
			return e.isManualOrderCreationPermitted();
		}
	};
	static final OrderRestriction QUOTE_RESTRICTION = new OrderRestriction(
			"QUOTE",
			"OrderRestrictionsCombo.quoteShortName",
			null) {
		public boolean isAvailable(Exchange e) {
			return e.isQuoteCreationPermitted();
		}
	};

	private InstrumentExchange instrumentExchange;

	public OrderRestrictionsCombo() {
		// The leading null is the "none" entry, and this array's order fixes the indices that
		// getRestriction and setRestrictionID use.
		super(new OrderRestriction[] {null, IOC_RESTRICTION, BOC_RESTRICTION, FOK_RESTRICTION, TOP_RESTRICTION, HIDDEN_RESTRICTION, MANUAL_RESTRICTION});
		setSafeRenderer(new SionComboBoxRenderer() {
			@SuppressWarnings("rawtypes")
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The null entry is rendered as the localized "none" label.
				if (value==null) {
					value = Messages.getString("OrderRestrictionsCombo.noneShortName");
				}
				Component renderer = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The red mark needs an instrument; without one, every entry is drawn normally.
				if (value instanceof OrderRestriction && instrumentExchange!=null && !((OrderRestriction)value).isAvailable(instrumentExchange.getExchange())) {
					renderer.setForeground(Color.RED);
				}
				return renderer;
			}
		});
	}

	public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
		this.instrumentExchange = instrumentExchange;
		// Repaints so the red marks follow the new exchange.
		repaint();
	}

	public String getRestrictionID() {
		OrderRestriction restriction = getRestriction();
		if (restriction==null) {
			return null;
		}
		else {
			return restriction.getID();
		}
	}

	public OrderRestriction getRestriction() {
		int ix = getSelectedIndex();
		// Index 0 ("none") and -1 (no selection) both give null.
		if (ix<1) {
			return null;
		}
		else {
			return getSelectedItem();
		}
	}

	/**
	 * Null or empty selects none. Otherwise the search starts at 1 to skip the null entry, and an
	 * ID not in the list selects none and logs a warning.
	 */
	public void setRestrictionID(String restrictionID) {
		if (restrictionID == null || restrictionID.length()<=0) {
			setSelectedIndex(0);
		}
		else {
			for (int c = 1; c < getItemCount(); c++) {
				if (getItemAt(c).getID().equals(restrictionID)) {
					setSelectedIndex(c);
					return;
				}
			}
			setSelectedIndex(0);
			logger.warning("Attempted to set restriction: " + restrictionID);
		}
	}

}
