/*
 * Provides a table editor for the instrument filter: a sorted table of the filtered instrument
 * IDs, plus a picker and a remove button below it. Picking an instrument accepts it into the
 * filter, and removing selected rows takes their IDs out. Both actions change the filter, and the
 * filter's change events call update, which rebuilds the table rows from the filter's IDs. The
 * editor listens only while it is displayed, between addNotify and removeNotify.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.table.GeneralAbstractTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentPicker;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.lookup.InstrumentLookup;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentLookup;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class FilterInstrumentEditor extends JPanel implements Filter.FilterListener {

	public FilterInstrumentEditor (FilterInstrument filter, boolean forPopup) {
		super ();
		this.filter = filter;
		this.forPopup = forPopup;
		this.setLayout(new BorderLayout());
		JPanel panel = new JPanel (new BorderLayout ());
		tab = new GeneralTable (model);
		panel.add(new GeneralTableScrollPane (tab), BorderLayout.CENTER);
		JPanel southPanel = new JPanel (new Lameout ());
		GBCHelper gbc = new GBCHelper();
		instrumentPicker = new InstrumentPicker();
		instrumentPicker.addAcknowledgementListener(new InstrumentPicker.AcknowledgementListener() {
			@Override
			public void acknowledged(Object source) {
				// After a pick is acknowledged, the instrument is accepted (which fires the change
				// that refreshes the table) and the picker is cleared for the next entry.
				Instrument instrument = instrumentPicker.getInstrument();
				if (instrument != null) {
					FilterInstrumentEditor.this.filter.acceptInstrument(instrument);
					instrumentPicker.clear();
				}
			}
		});
		gbc.insets = new Insets (2, 2, 2, 2);
		southPanel.add(new JLabel (Messages.getString("FilterInstrumentEditor.addLabelText")), gbc);
		gbc.fill = GridBagConstraints.BOTH;
		southPanel.add(instrumentPicker, gbc.weightx(1.0));
		gbc.insets = new Insets (0, 0, 2, 0);
		Action selectAllAction = new AbstractAction (Messages.getString("FilterInstrumentEditor.selectAllActionText")) {
			public void actionPerformed(ActionEvent e) {
				tab.selectAll();
			}
		};
		// Ctrl+A is bound on the table itself, so it selects rows only while the table has focus.
		selectAllAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl A"));
		Util.addKeyAction(tab, selectAllAction);
		Action removeAction = new AbstractAction (Messages.getString("FilterInstrumentEditor.removeActionText")) {
			public void actionPerformed(ActionEvent e) {
				int[] selectedRows = tab.getSelectedRows();
				if (selectedRows.length == 0)
					return;
				Set<String> selectedInstruments = new HashSet<String>();
				for (int selectedRowIx : selectedRows) {
					// Selected view rows are mapped back to model rows, because the table may show
					// rows in a different order than the lookups list. A set collects the IDs so
					// that each one is removed once.
					selectedInstruments.add(model.lookups.get(tab.convertRowIndexToModel(selectedRowIx)).getID());
				}
				FilterInstrumentEditor.this.filter.removeAllInstrumentIDs(selectedInstruments);
				// after all instruments deleted, accept all again
				if (FilterInstrumentEditor.this.filter.getFilterSet().isEmpty())
					FilterInstrumentEditor.this.filter.acceptAllInstruments();
				// Removing IDs fires no event on its own, so this explicit event is what refreshes
				// this table and any other listeners.
				FilterInstrumentEditor.this.filter.fireFilterChanged(Filter.CHANGETYPE_EXPANSION);
			}
		};
		removeAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		JButton removeBut = new JButton (removeAction);
		Util.addKeyAction(tab, removeAction);
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		southPanel.add(removeBut, gbc);
		panel.add(southPanel, BorderLayout.SOUTH);
		add(panel, BorderLayout.CENTER);
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		filter.addFilterListener(this);
		update();
		// When the editor is shown as a popup, all rows are preselected and the picker gets focus,
		// so the user can type an instrument at once or press Delete to clear the list.
		if (forPopup) {
			tab.selectAll();
			instrumentPicker.requestFocusInWindow();
		}
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// Unregistering when hidden keeps a filter that outlives this panel from updating a
		// detached table.
		filter.removeFilterListener(this);
	}
	
	private void update () {
		model.update();
		model.fireTableDataChanged();
	}

	public void filterChanged(Filter filter, int changeType) {
		update ();
	}
	
	private class InstrumentTableModel extends GeneralAbstractTableModel implements Lookup.ChangeListener {
		
		public InstrumentTableModel () {
			super ();
		}

		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return Messages.getString("FilterInstrumentEditor.isinColumnName");
			case 1:
				return Messages.getString("FilterInstrumentEditor.nameColumnName");
			case 2:
				return Messages.getString("FilterInstrumentEditor.exchangesColumnName");
			default:
				return "?";
			}
		}

		public int getRowCount() {
			return lookups.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			Instrument instrument = lookups.get(rowIndex).getInstrument();
			switch (columnIndex) {
			case 0:
				// Until the lookup resolves, the raw filter ID fills the ISIN column and the other
				// columns stay empty.
				return instrument == null ?
						lookups.get(rowIndex).getID() :
						instrument.getISIN();
			case 1:
				return instrument == null ?
						"" :
						instrument.getName();
			case 2:
				// The exchange symbols are joined with commas; for example, exchanges with symbols
				// A and B give "A,B".
				String symbols = "";
				if (instrument != null)
					for (Exchange e : instrument.getExchanges()) {
						if (symbols.length() > 0)
							symbols += ",";
						symbols += e.getSymbol();
					}
				return symbols;
			default:
				return "Oops";
			}
		}
		
		public void lookupChanged(Lookup lookup) {
			switch (lookup.getState()) {
			case FOUND:
				int rowIx = lookups.indexOf(lookup);
				if (rowIx != -1)
					fireTableRowsUpdated(rowIx, rowIx);
			// FOUND has no break, so it falls through here. After refreshing the row, the listener
			// is also removed. Only FOUND and FAILED end the listening; other states keep it.
			case FAILED:
				lookup.removeLookupChangeListener(this);
			}
		}
		
		public void update () {
			// The rows are rebuilt from scratch, with one new lookup for each ID currently in the
			// filter.
			lookups.clear();
			for (String id : filter.getInstrumentIDs()) {
				InstrumentLookup lookup = new SwingInstrumentLookup (id);
				lookups.add(lookup);
				// A listener is needed only when the lookup is still pending. A lookup that has
				// already finished is shown as it is.
				if (lookup.getState() == Lookup.State.LOOKING) {
					lookup.addLookupChangeListener(this);
				}
			}
			// Rows are sorted by ID string, so the order is stable across rebuilds.
			Collections.sort(lookups, new Comparator<InstrumentLookup>() {
				public int compare(InstrumentLookup lookup1,
						InstrumentLookup lookup2) {
					return lookup1.getID().compareTo(lookup2.getID());
				}
			});
		}
		private List<InstrumentLookup> lookups = new ArrayList<InstrumentLookup> ();
	}

	private final InstrumentPicker instrumentPicker;
	
	private final GeneralTable tab;

	private FilterInstrument filter;
	
	private InstrumentTableModel model = new InstrumentTableModel ();
	
	private boolean forPopup;
	

}
