/*
 * Decides which instrument-exchange pairs and options appear on an option sheet. A pair passes
 * only if its exchange is not loan-only and its instrument is an Option. The option is then handed
 * to filterOption, which asks each sub-filter in turn and rejects at the first refusal. The
 * constructor adds a single option-scheme sub-filter, and the editor shows just that one.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.Option;
import de.lorvivia.xtpclient.settings.FilterSettingsEditor;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * This filter is used to filter a option sheet.
 * 
 */
public class OptionSheetFilter extends AbstractCompositeFilter<OptionFilterer> implements
		InstrumentExchangeFilterer, OptionFilterer {
	public static final String ID = "optionSheet";

	/**
	 * Create a new instance
	 */
	public OptionSheetFilter() {
		super.addSubFilter(new FilterOptionScheme());
	}

	public boolean filterOption(Option option) {
		// With no sub-filters every option passes; once one sub-filter rejects, the later ones are
		// not asked.
		for (OptionFilterer of : subFilters) {
			if (!of.filterOption(option)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean filterInstrumentExchange(
			InstrumentExchange instrumentExchange) {
		// Checked before the type test, so loan-only exchanges are dropped whatever the instrument
		// is.
		if (instrumentExchange.getExchange().isLoanOnly())
			return false;
		// The cast below depends on this check; without it a non-option instrument would raise a
		// ClassCastException.
		if (!(instrumentExchange.getInstrument() instanceof Option))
			return false;
		return filterOption((Option) instrumentExchange.getInstrument());
	}

	@Override
	public boolean supportsCreateFilterEditor() {
		return true;
	}

	@Override
	public Component createFilterEditor(boolean forPopup) {
		// The single option-scheme editor fills the whole panel through the center slot.
		JPanel editorPanel = new JPanel(new BorderLayout());
		editorPanel.add(
				FilterSettingsEditor.wrapElement(
						getSubFilter("optionScheme"), forPopup),
				BorderLayout.CENTER);
		return editorPanel;
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		return Messages.getString("OptionSheetFilter.filterTypeName");
	}

	@Override
	public void loadSettings(UElement filterEl) {
	}

	@Override
	public void saveSettings(UElement filterEl) {
	}

	@Override
	public OptionSheetFilter clone() {
		return (OptionSheetFilter) super.clone();
	}

}
