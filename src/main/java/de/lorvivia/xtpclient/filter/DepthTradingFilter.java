/*
 * Decides which orders pass for depth trading. Orders lacking an IFOID are dropped unless
 * XTPMain.orders_showOrdersLackingIFOID is set, orders on loan-only exchanges are dropped, and
 * every remaining order must pass every sub-filter. The constructor adds an account filter and an
 * instrument filter, locks both against user edits, calls rejectAllInstruments on the instrument
 * filter, and then locks the composite itself. The editor shows only the sub-filter found under
 * "account", and no settings are loaded or saved here.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.settings.FilterSettingsEditor;

import java.awt.Component;

import javax.swing.JPanel;

public class DepthTradingFilter extends AbstractCompositeFilter<OrderFilterer>
implements CompositeOrderFilterer {
	public DepthTradingFilter() {
		OrderFilterer filterAccount = new FilterAccount();
		filterAccount.setUserEditable(false);
		final FilterInstrument filterInstrument = new FilterInstrument();
		filterInstrument.setUserEditable(false);
		filterInstrument.rejectAllInstruments();

		super.addSubFilter(filterAccount);
		super.addSubFilter(filterInstrument);

		setUserEditable(false);
	}

	public static final String ID = "depthtrading";

	@Override
	public boolean filterOrder(Order o) {
		if (!XTPMain.orders_showOrdersLackingIFOID && o.getIFOID() == null)
			return false;
		// getExchange() is used without a null check, so each order that reaches this line needs
		// an exchange.
		if (o.getExchange().isLoanOnly())
			return false;

		for (OrderFilterer of : subFilters) {
			if (!of.filterOrder(o))
				return false;
		}
		return true;
	}

	@Override
	public boolean supportsCreateFilterEditor() {
		return true;
	}

	@Override
	public Component createFilterEditor(boolean forPopup) {
		JPanel editorPanel = new JPanel(new Lameout());
		GBCHelper gbc = new GBCHelper().weightxy(1, 1).fillBoth();
		// forPopup is passed on to the wrapper of the account editor.
		editorPanel.add(FilterSettingsEditor.wrapElement(getSubFilter("account"),
				forPopup), gbc);
		return editorPanel;
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		return "Depth Trading";
	}

	@Override
	public DepthTradingFilter shallowClone() {
		return (DepthTradingFilter)super.shallowClone();
	}

	@Override
	public DepthTradingFilter clone() {
		return (DepthTradingFilter)super.clone();
	}

	@Override
	public void loadSettings(UElement filterEl) {
		// nothing to do here
	}

	@Override
	public void saveSettings(UElement filterEl) {
		// nothing to do here
	}
}
