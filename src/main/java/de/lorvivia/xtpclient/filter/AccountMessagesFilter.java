/*
 * Filters account messages through a composite whose only sub-filter, added by the constructor, is
 * an account filter. A message passes only when every sub-filter accepts its account. The filter
 * is user-editable only with more than one account, and its editor shows the "account" sub-filter
 * filling the panel.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AccountMessage;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.settings.FilterSettingsEditor;

import java.awt.Component;

import javax.swing.JPanel;

public class AccountMessagesFilter extends
		AbstractCompositeFilter<FilterAccount> {
	public static final String ID = "accountmessages";

	public AccountMessagesFilter() {
		super();
		FilterAccount filterAccount = new FilterAccount();

		super.addSubFilter(filterAccount);
		// The account count is read once, at construction.
		setUserEditable(Account.getAccountCount() > 1);
	}

	public boolean filterAccountMessage(AccountMessage am) {
		// Stops at the first sub-filter that rejects; with no sub-filters every message passes.
		for (FilterAccount fa : subFilters) {
			if (!fa.filterAccount(am.getAccount())) {
				return false;
			}
		}

		return true;
	}

	public boolean supportsCreateFilterEditor() {
		return true;
	}

	public Component createFilterEditor(boolean forPopup) {
		JPanel editorPanel = new JPanel(new Lameout());
		GBCHelper gbc = new GBCHelper().weightxy(1, 1).fillBoth();

		editorPanel.add(FilterSettingsEditor
				.wrapElement(getSubFilter("account"), forPopup), gbc);

		return editorPanel;
	}

	public String getFilterType() {
		return ID;
	}

	public String getFilterTypeName() {
		return Messages.getString("AccountMessagesFilter.filterTypeName");
	}

	/**
	 * Empty: this level reads and writes no settings of its own.
	 */
	public void loadSettings(UElement filterEl) {
	}

	public void saveSettings(UElement filterEl) {
	}

}
