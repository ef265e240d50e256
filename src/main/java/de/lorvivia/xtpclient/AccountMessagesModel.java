/*
 * Lists the account messages that pass the current filter, as rows of a four-column table. The
 * constructor registers the model as a listener with the environment's message manager and builds
 * the list. setFilter and remakeList rebuild the rows from the manager's full message list. Each
 * message that arrives later through accountMessageAdded is appended if it passes the filter and
 * reported as one inserted row. Until a filter is set the list stays empty, and dispose
 * unregisters the listener.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.xtpclient.filter.AccountMessagesFilter;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table model wrapping account messages.
 *
 * Cf. {@link de.lorvivia.xtpclient.AccountMessage}.
 */
public final class AccountMessagesModel extends XTPTableModel implements AccountMessage.Manager.Listener {
	// use the id of the view for the style id!
	public static final String ACCOUNT_MESSAGES_STYLE_ID = "accountmessages";
	/**
	 * Column indices follow the order of COLUMN_DEFS and the cases in getValueAt, so all three
	 * must change together.
	 */
	public static final int IX_TIME = 0;
	public static final int IX_ACCOUNT = 1;
	public static final int IX_PRIORITY = 2;
	public static final int IX_TEXT = 3;
	/**
	 * All four columns are declared as String; the time and account columns carry extra display
	 * flags.
	 */
	public static final ColumnDef<?>[] COLUMN_DEFS = {
		new ColumnDef<>("time", "AccountMessagesModel.timeColumnName", "AccountMessagesModel.timeColumnDescription", String.class, null, ColumnDef.FLAGS_COMPACTDATE),
		new ColumnDef<>("account", "AccountMessagesModel.accountColumnName", "AccountMessagesModel.accountColumnDescription", String.class, null, ColumnDef.FLAGS_ACCOUNT),
		new ColumnDef<>("pri", "AccountMessagesModel.priorityColumnName", "AccountMessagesModel.priorityColumnDescription", String.class),
		new ColumnDef<>("text", "AccountMessagesModel.textColumnName", "AccountMessagesModel.textColumnDescription", String.class)
	};
	public static class AccountMessagesStyleDescriptor
	extends StyleDescriptor {
		public AccountMessagesStyleDescriptor() {
			super(ACCOUNT_MESSAGES_STYLE_ID, StandardStyleDescriptor.standardStandardCellStyleDescriptors, null, COLUMN_DEFS);
		}
	}
	/**
	 * Shared by all instances; getCellStyle asks it for the style of each column.
	 */
	public static final StyleDescriptor STYLE_DESCRIPTOR = new AccountMessagesStyleDescriptor();

	/**
	 * Gives the filter object a new view starts with; the model itself shows nothing until
	 * setFilter is called.
	 */
	public static Filter createDefaultFilter() {
		return new AccountMessagesFilter();
	}

	private final AccountMessage.Manager accountMessageManager;
	/**
	 * Starts as an immutable empty list; remakeList always swaps in a fresh ArrayList before any
	 * message is added.
	 */
	private List<AccountMessage> msgList = Collections.emptyList();
	private AccountMessagesFilter filter;

	public AccountMessagesModel(XTPEnvironment environment) {
		super(COLUMN_DEFS);
		accountMessageManager = environment.getAccountMessageManager();
		// The listener is registered before the first remakeList; with the filter still null, any
		// message arriving here is rejected by addMessageMatchingFilter.
		accountMessageManager.addAccountMessageListener(this);
		remakeList();
	}

	public void setFilter(AccountMessagesFilter filter) {
		this.filter = filter;
		remakeList();
	}

	/**
	 * Package-private so the view can rebuild the rows when the filter's settings change without a
	 * new filter object.
	 */
	void remakeList() {
		msgList = new ArrayList<>();
		if (filter== null) {
			return;
		}
		List<AccountMessage> messages = accountMessageManager.getMessages();
		// Iteration holds the lock of the manager's own list object.
		synchronized(messages) {
			for (AccountMessage message:messages) {
				addMessageMatchingFilter(message);
			}
		}
		fireTableDataChanged();
	}

	/**
	 * A row index at or past the end yields null, so callers must check the result.
	 */
	public AccountMessage getMessage(int rowIndex) {
		if (rowIndex >= msgList.size()) {
			return null;
		}
		return msgList.get(rowIndex);
	}

	@Override
	public Object getValueAt(int rowIndex,int columnIndex) {
		// An index past the end, for example a stale row after a rebuild shrank the list, yields
		// null instead of throwing.
		if (rowIndex >= msgList.size()) {
			return null;
		}
		AccountMessage m = msgList.get(rowIndex);
		switch (columnIndex) {
			case IX_TIME:
				return m.getTime();
			case IX_ACCOUNT:
				return m.getAccount();
			case IX_PRIORITY:
				return m.getPrioDisplayName();
			case IX_TEXT:
				return m.getHeadline();
			default:
				return "?";
		}
	}

	@Override
	public int getCellStyle(int row,int column) {
		return STYLE_DESCRIPTOR.getColumnCellStyleIndex(column);
	}

	@Override
	public int getRowCount() {
		return msgList.size();
	}

	public void dispose() {
		accountMessageManager.removeAccountMessageListener(this);
	}

	/**
	 * The boolean result tells accountMessageAdded whether a row was actually appended and an
	 * insert event is needed.
	 */
	private boolean addMessageMatchingFilter(AccountMessage message) {
		// without a filter no messages are shown
		if (filter == null || !filter.filterAccountMessage(message)) {
			return false;
		}
		msgList.add(message);
		return true;
	}
	@Override
	public void accountMessageAdded(AccountMessage m) {
		if (addMessageMatchingFilter(m)) {
			// The message was just appended, and indexOf returns the first position holding it,
			// which is the new last row unless the same object is already listed.
			int msgIx = msgList.indexOf(m);
			fireTableRowsInserted(msgIx,msgIx);
		}
	}

}
