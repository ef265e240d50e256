/*
 * A combo box of four stop modes; the selected index is the stop mode. Each selection change
 * relabels the secondary limit label and reconfigures its spinner. Mode 2 lets the spinner take
 * negative values, mode 3 enables its secondary value, and the other modes turn both off.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.xtpclient.Messages;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;

public final class OrderStopDiscCombo extends OrderCombo<String> implements ItemListener {
	private JLabel l2label;

	private OrderDualPriceSpinner l2spinner;

	public OrderStopDiscCombo() {
		super(new String[] { Messages.getString("OrderEntryComponents.stopValue"),
				Messages.getString("OrderEntryComponents.discrValue"),
				Messages.getString("OrderEntryComponents.trStopValue"),
				Messages.getString("OrderEntryComponents.dynaBeatValue") });
		addItemListener(this);
	}

	/**
	 * Applies the current selection at once, so the label and spinner match even if no item event
	 * follows.
	 */
	public void setLimit2Objects(JLabel l2label, OrderDualPriceSpinner l2spinner) {
		this.l2label = l2label;
		this.l2spinner = l2spinner;
		configureSecondaryLimitField();
	}

	private void configureSecondaryLimitField() {
		// Item changes arriving before setLimit2Objects has been called are ignored.
		if (l2label == null)
			return;

		// Both flags start false, so switching modes clears whatever the previous mode enabled.
		boolean negAllowed = false;
		boolean secAllowed = false;

		String nl;
		switch (getSelectedIndex()) {
		case 0:
			nl = Messages.getString("OrderEntryComponents.stopLimitValue");
			break;
		case 1:
			nl = Messages.getString("OrderEntryComponents.discrLimitValue");
			break;
		case 2:
			nl = Messages.getString("OrderEntryComponents.trailOffsetValue");
			negAllowed = true;
			break;
		case 3:
			nl = Messages.getString("OrderEntryComponents.dynaLimitValue");
			secAllowed = true;
			break;
		default:
			assert false;
			// cannot happen
			return;
		}

		l2label.setText(nl);
		l2spinner.setNegativeAllowed(negAllowed);
		l2spinner.setSecondaryAllowed(secAllowed);
	}

	public void itemStateChanged(ItemEvent e) {
		configureSecondaryLimitField();
	}

	/**
	 * The index itself is returned, so the order of items in the constructor fixes the mode
	 * numbering.
	 */
	public int getStopMode() {
		return getSelectedIndex();
	}

	public void setStopMode(int stopmode) {
		setSelectedIndex(stopmode);
	}

}
