/*
 * Filters instrument-exchange pairs for a search by instrument type and then exchange. A pair
 * passes only if its exchange is not loan-only and both sub-filters accept it. The exchange
 * sub-filter builds its set in NON_ADJUST_NON_LOAN mode and groups exchanges with a grouper chosen
 * by XTPMain.customer_cd. The CD grouper leaves listed exchanges ungrouped, keeps the LiveTrading
 * group, and puts every other exchange under "Sonstige".
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.settings.FilterSettingsEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This filter is used to filter instrument-exchange combinations for a
 * search.
 * 
 */
public class SearchFilter extends AbstractCompositeFilter<InstrumentExchangeFilterer> implements
		InstrumentExchangeFilterer {
	public static final String ID = "search";
	/**
	 * Exchange IDs that the CD grouper leaves without a group.
	 */
	private static final List<String> CD_STAND_ALONE_EXCHANGES = Arrays.asList(new String[] { "XTR", "FRA", "STG", "TDG",
			"BER", "HAM", "HAN", "MUN", "DUS", "EUX" });
	private static final List<String> CD_STAND_ALONE_GROUPS = Arrays.asList(new String[] { "LiveTrading" });
	/**
	 * The ID test comes first, so a listed ID returns null even if its group is LiveTrading.
	 * Example: ID "FRA" yields null; an unlisted exchange in group "LiveTrading" yields
	 * "LiveTrading"; any other exchange yields "Sonstige".
	 */
	public static final FilterExchange.ExchangeGrouper CD_SEARCH_EXCHANGE_GROUPER = new FilterExchange.ExchangeGrouper() {
		@Override
		public String getExchangeGroup(Exchange exchange) {
			if (CD_STAND_ALONE_EXCHANGES.contains(exchange.getID()))
				return null;
			else if (CD_STAND_ALONE_GROUPS.contains(exchange.getGroup()))
				return exchange.getGroup();
			else
				return "Sonstige";
		}
	};

	public SearchFilter() {
		super.addSubFilter(new FilterInstrumentType());
		super.addSubFilter(new FilterExchange() {
			@Override
			public JComponent createInlineFilterEditor() {
				// Replaces the default inline editor with a menu button bound to this filter's own
				// set.
				return new FilterSetMenuButton<Exchange>(this, filterSet, true);
			}

			@Override
			protected AbstractFilterSet<Exchange> createFilterSet() {
				// customer_cd is read when the set is created, and it decides between the CD
				// grouper and DEFAULT_EXCHANGE_GROUPER.
				return new ExchangeFilterSet(Exchange.IteratorMode.NON_ADJUST_NON_LOAN, XTPMain.customer_cd ? CD_SEARCH_EXCHANGE_GROUPER : DEFAULT_EXCHANGE_GROUPER);
			}

		});
	}

	@Override
	public boolean filterInstrumentExchange(
			InstrumentExchange instrumentExchange) {
		// Tested before the sub-filters, so loan-only exchanges are excluded even if the exchange
		// sub-filter would accept them.
		if (instrumentExchange.getExchange().isLoanOnly())
			return false;
		for (InstrumentExchangeFilterer ief : subFilters) {
			if (!ief.filterInstrumentExchange(instrumentExchange))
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
		JPanel editorPanel = new JPanel(new BorderLayout());
		// The instrument type editor keeps its preferred width on the west edge, and the exchange
		// editor takes the remaining center space.
		editorPanel.add(FilterSettingsEditor.wrapElement(this
				.getSubFilter("instrumentType"), forPopup),
				BorderLayout.WEST);
		editorPanel.add(FilterSettingsEditor.wrapElement(
				this.getSubFilter("exchange"), forPopup),
				BorderLayout.CENTER);
		return editorPanel;
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		return Messages.getString("SearchFilter.filterTypeName");
	}

	@Override
	public SearchFilter clone() {
		return (SearchFilter) super.clone();
	}

	@Override
	public void loadSettings(UElement filterEl) {
	}

	@Override
	public void saveSettings(UElement filterEl) {
	}

}
