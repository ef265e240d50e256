/*
 * Accepts an order when its account passes an account filter set whose master list is
 * Account.getAccountList(), with Account.class as its lock. Ids are looked up ignoring case, with
 * the global prefix added when it is missing; for display they are shortened by the prefix length,
 * and they are stored under the "account" key on load and save. The editor is a FilterListTree in
 * a scroll pane, and the long text is HTML that lists accepted or rejected accounts, whichever
 * group is not the larger one. Text edits and copies notify listeners as expansions.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPUtilities;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JScrollPane;

public class FilterAccount extends AbstractFilter implements OrderFilterer {
	public static final String ID = "account";

	private AbstractFilterSet<Account> filterSet = new AbstractFilterSet<Account>() {
		@Override
		public String getElementShortID(Account element) {
			// Example: with a prefix length of 3, the id "ABC123" gives the short id "123".
			return element.getID().substring(Account.getPrefixLength());
		}

		@Override
		public String getElementID(Account element) {
			return element.getID();
		}

		@Override
		public Iterator<Account> getMasterIterator() {
			return Account.getAccountList().iterator();
		}

		@Override
		public Object getMasterLock() {
			return Account.class;
		}

		@Override
		public Account getElement(String id) {
			// prepend the global account prefix if the ID lacks it
			String globalAccountPrefix = Account.getPrefix();
			// Example: with the prefix "XY", "xy12" is kept as is, while "12" becomes "XY12"
			// before the lookup that ignores case; a null prefix leaves the id unchanged.
			if (globalAccountPrefix != null &&
					!id.toUpperCase().startsWith(globalAccountPrefix.toUpperCase()))
				id = globalAccountPrefix + id;
			return Account.findAccountIgnoreCase(id);
		}
	};

	public FilterAccount() {
		// with at most one account, the user may not edit this filter
		if (Account.getAccountCount() <= 1) {
			setUserEditable(false);
		}
	}

	@Override
	public boolean supportsCreateFilterEditor() {
		return true;
	}

	@Override
	public Component createFilterEditor(boolean forPopup) {
		return new JScrollPane(
				new FilterListTree(this, filterSet));
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		return Messages.getString("FilterAccount.filterTypeName");
	}

	public FilterSet<Account> getFilterSet() {
		return filterSet;
	}

	public Collection<Account> getAcceptedAccounts() {
		// In exclusive mode the set lists rejected accounts, so the result is every account minus
		// those, returned as a fresh modifiable set. Otherwise the listed accounts come back as an
		// unmodifiable view, or as an empty set when there is no collection.
		if (filterSet.isExclusive()) {
			Set<Account> accounts = new HashSet<Account>(Account.getAccountList());
			Collection<Account> filteredAccounts =
					filterSet.getCollection();
			if (filteredAccounts != null)
				accounts.removeAll(filteredAccounts);
			return accounts;
		} else {
			Collection<Account> accounts = filterSet.getCollection();
			if (accounts == null)
				return Collections.emptySet();
			return Collections.unmodifiableCollection(accounts);
		}
	}

	public void acceptAccount(Account a) {
		filterSet.accept(a);
	}

	/**
	 * Always returns true, and rejectAllAccounts does the same.
	 */
	public boolean acceptAllAccounts() {
		filterSet.acceptAll();
		return true;
	}

	public void rejectAccount(Account a) {
		filterSet.reject(a);
	}

	public boolean rejectAllAccounts() {
		filterSet.rejectAll();
		return true;
	}

	@Override
	public String getFilterText() {
		return filterSet.getText();
	}

	@Override
	public String getFilterLongText() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body>");
		if (filterSet.isFull())
			sb.append(Messages.getString("FilterAccount.includeAllAccountsFilterText"));
		else if (filterSet.isFilterEmpty())
			sb.append(Messages.getString("FilterAccount.excludeAllAccountsFilterText"));
		else {
			// Example: with 10 accounts and an inclusive set of 7, countAccepted is 7, which is
			// above 10/2 = 5, so the 3 rejected accounts are listed under the exclude text. With 5
			// accepted, 5 is not above 5, so those 5 accepted accounts are listed under the
			// include text.
			int accountCount = Account.getAccountCount();
			int countAccepted = filterSet.isExclusive() ?
					accountCount - filterSet.size() : filterSet.size();
			boolean displayExclusive = countAccepted > accountCount/2;
			sb.append(displayExclusive ?
				Messages.getString("FilterAccount.excludeFollowingAccountsFilterText") :
				Messages.getString("FilterAccount.includeFollowingAccountsFilterText")
				);
			for (Account a: Account.getAccountList()) {
				if (displayExclusive != filterSet.isAccepted(a)) {
					sb.append("<li>");
					sb.append(XTPUtilities.makeAccountDisplayText(a));
					sb.append("</li>");
				}
			}
			sb.append("</ul>");
		}
		sb.append("</body></html>");
		return sb.toString();
	}

	@Override
	public void setFilterText(String text) {
		filterSet.setFilterText(text);
		// Every text change is reported as an expansion, even one that narrows the set.
		this.fireFilterChanged(CHANGETYPE_EXPANSION);
	}

	@Override
	public boolean supportsSetFilterText() {
		return true;
	}

	public boolean filterAccount(Account a) {
		return filterSet.filterElement(a);
	}

	@Override
	public boolean filterOrder(Order o) {
		return filterAccount(o.getAccount());
	}

	@Override
	public boolean isFull() {
		return filterSet.isFull();
	}

	@Override
	public void loadSettings(UElement filterEl) {
		filterSet.loadSettings(filterEl, "account");
	}

	@Override
	public void saveSettings(UElement filterEl) {
		filterSet.saveSettings(filterEl, "account");
	}

	@Override
	public FilterAccount shallowClone() {
		return (FilterAccount)super.shallowClone();
	}

	@Override
	public FilterAccount clone() {
		FilterAccount clone = (FilterAccount)super.clone();
		// Gives the clone its own clone of the set, so later accepts or rejects on one filter
		// leave the other filter's set alone.
		clone.filterSet = filterSet.clone();
		return clone;
	}

	@Override
	public void copyFrom(Filter f) {
		FilterAccount filter = (FilterAccount)f;
		filterSet.copyFrom(filter.filterSet);
		this.fireFilterChanged(CHANGETYPE_EXPANSION);
	}
}
