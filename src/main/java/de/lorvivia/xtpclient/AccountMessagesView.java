/*
 * Shows a sortable table of account messages above a read-only text area holding the body of the
 * selected message. The constructor creates the model, builds the components, sizes the columns
 * and then loads saved settings. A selection listener keeps the body area in step with the table.
 * filterChanged passes filter updates to the model, and cleanup disposes the model so it stops
 * listening for new messages.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.filter.AccountMessagesFilter;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.table.ColumnDef;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.EnumSet;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * View class displaying the list of all received
 * account messages.
 *
 * Cf. {@link de.lorvivia.xtpclient.AccountMessage}.
 */
public final class AccountMessagesView extends XTPView {
	/**
	 * The view id "accountmessages" equals the model's style id, as the model's comment asks.
	 */
	private static final XTPView.Description<AccountMessagesView> VIEW_DESCRIPTION = new Description<>(
			"accountmessages",
			"AccountMessagesView.viewName",
			AccountMessagesView.class,
			EnumSet.of(Description.Flag.REQUIRES_ACCOUNT),
			"accountmessages",
			"accountmessages"
	);
	public static XTPView.Description<AccountMessagesView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}

	private AccountMessagesModel tableModel;
	private GeneralTable table;
	private GeneralTableScrollPane tableScrollPane;
	private JTextArea ta_body;

	public AccountMessagesView(XTPEnvironment environment,UElement viewEl) {
		super(environment,VIEW_DESCRIPTION);
		// The model must exist before initComponents, which builds the table on it.
		tableModel = new AccountMessagesModel(environment);
		initComponents();
		table.initialiseColumnSizes(true);
		Util.installTabKeyJTableHack(table);
		// Settings are loaded last, once the table and body area exist.
		loadSettings(viewEl);
	}

	@Override
	public void cleanup() {
		tableModel.dispose();
	}

	/**
	 * Converts the selected view row to a model row because the sorter can reorder rows. With no
	 * selection the body is cleared, but if the model returns null for the row the previous text
	 * stays.
	 */
	void showSelectedBody() {
		int selViewIX = table.getSelectedRow();
		if (selViewIX >= 0) {
			AccountMessage am = tableModel.getMessage(table.convertRowIndexToModel(selViewIX));
			if (am != null) {
				ta_body.setText(am.getBody());
			}
		} else {
			ta_body.setText("");
		}
	}

	private void initComponents() {
		table = new GeneralTable(tableModel);
		// The sorter is built from the same column definitions as the model, so its column indices
		// match IX_TIME and the other constants.
		table.setRowSorter(ColumnDef.createRowSorter(tableModel, AccountMessagesModel.COLUMN_DEFS));
		// Initial sort is descending on the time column.
		table.getGeneralRowSorter().setSortKeys(Arrays.asList(new GeneralRowSorter.SortKey[]{new GeneralRowSorter.SortKey(AccountMessagesModel.IX_TIME, GeneralSortOrder.DESCENDING)}));
		table.setName("table");
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		table.setDragEnabled(true);
		table.setDropTarget(null); // preclude drag+drop into the view
		// Single selection, so showSelectedBody only ever has one row to show.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				showSelectedBody();
			}
		});

		tableScrollPane = new GeneralTableScrollPane(table);
		tableScrollPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

		ta_body = new JTextArea();
		ta_body.setName("body");
		ta_body.setEditable(false);
		ta_body.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		ta_body.setDropTarget(null);

		// Vertical split: the table is on top and the scrollable body is below.
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScrollPane, new JScrollPane(ta_body));
		splitPane.setContinuousLayout(true);
		splitPane.setOneTouchExpandable(true);

		// A weight of 0.5 shares extra height equally between the two panes; the divider starts
		// 200 pixels from the top.
		splitPane.setResizeWeight(0.5);
		splitPane.setDividerLocation(200);

		add(splitPane,BorderLayout.CENTER);
	}

	@Override
	public void filterChanged(Filter filter,int changeType) {
		// CHANGETYPE_REPLACEMENT passes in a new filter object, which replaces the model's filter. Any
		// other change type rebuilds the rows with the current filter.
		if(changeType==Filter.CHANGETYPE_REPLACEMENT) {
			// Only a replacement brings a new filter object, and the cast requires it to be an
			// AccountMessagesFilter.
			tableModel.setFilter((AccountMessagesFilter)filter);
		} else {
			tableModel.remakeList();
		}
	}

	@Override
	public GeneralTable getStyledTable() {
		return table;
	}
}
