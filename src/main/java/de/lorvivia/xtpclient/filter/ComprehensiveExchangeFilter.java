/*
 * Accepts an exchange only when every sub-filter accepts it; the constructor installs a
 * FilterExchange and a FilterExchangeState as the two sub-filters. The editor looks the
 * sub-filters up by the ids "exchange" and "exchangeState" and places their wrapped editors next
 * to each other in one row. The filter keeps no settings of its own, so loading and saving do
 * nothing here.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.settings.FilterSettingsEditor;

import java.awt.Component;

import javax.swing.JPanel;

public class ComprehensiveExchangeFilter extends AbstractCompositeFilter<ExchangeFilterer>
implements ExchangeFilterer {
	public ComprehensiveExchangeFilter() {
		ExchangeFilterer filterExchange = new FilterExchange();
		ExchangeFilterer filterExchangeState = new FilterExchangeState();
		addSubFilter(filterExchange);
		addSubFilter(filterExchangeState);
	}

	public static final String ID = "comprehensiveExchange";

	@Override
	public boolean supportsCreateFilterEditor() {
		return true;
	}

	@Override
	public Component createFilterEditor(boolean forPopup) {
		JPanel editorPanel = new JPanel(new Lameout());
		GBCHelper gbc = new GBCHelper().fillBoth();
		// Both cells sit in row 0, at columns 0 and 1, and each gets weight 1 on both axes.
		editorPanel.add(FilterSettingsEditor.wrapElement(getSubFilter("exchange"),
				false),
				gbc.xy(0, 0).weightxy(1, 1));
		editorPanel.add(FilterSettingsEditor.wrapElement(getSubFilter("exchangeState"),
				false),
				gbc.xy(1, 0).weightxy(1, 1));

		return editorPanel;
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public void loadSettings(UElement filterEl) {
		// nothing to do here
	}

	@Override
	public void saveSettings(UElement filterEl) {
		// nothing to do here
	}

	@Override
	public boolean filterExchange(Exchange exchange) {
		// Stops at the first sub-filter that rejects; with no sub-filters, every exchange passes.
		for (ExchangeFilterer subFilter : subFilters) {
			if (!subFilter.filterExchange(exchange))
				return false;
		}
		return true;
	}

	@Override
	public ComprehensiveExchangeFilter shallowClone() {
		return (ComprehensiveExchangeFilter)super.shallowClone();
	}

	@Override
	public ComprehensiveExchangeFilter clone() {
		return (ComprehensiveExchangeFilter)super.clone();
	}
}
