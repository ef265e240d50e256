/*
 * Swing view that shows a sortable events table, a text area with the long message of the selected
 * row and a query field above them. Each keystroke validates the query and restarts a 200 ms
 * single-shot timer. When the timer fires, it updates the error display and sends the last valid
 * query to the model, so fast typing leads to one rebuild. Range changes go to the model. The
 * filter and the split position are saved and loaded, and cleanup detaches the model from the
 * event manager.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.events.EventsIndexEngine;
import de.lorvivia.xtpclient.events.TBMXEvent;
import de.lorvivia.xtpclient.table.ColumnDef;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.EnumSet;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EventsView extends XTPView {

	/**
	 * Holds the query field and a status label. validQuery and lastValid are written by
	 * validateQuery and read by the timer.
	 */
	private class LuceneQueryPanel extends JPanel {


		private final JTextField filterField = new JTextField();
		private final JLabel filterMessage = new JLabel();

		/**
		 * The last query that passed validation, trimmed. Null means the field is empty or shows
		 * the placeholder, so no filter applies.
		 */
		private String lastValid = "";

		private boolean validQuery = true;

		public LuceneQueryPanel(LuceneUtilities.LuceneFieldDefs<?> indexedFieldNames) {
			filterField.setName("eventsFilterField");

			setLayout(new BorderLayout());
			add(filterField, BorderLayout.NORTH);
			add(filterMessage, BorderLayout.SOUTH);

			filterMessage.setMinimumSize(new Dimension());

			// The placeholder text fills the field when it is empty. The focus listener removes it
			// on focus gain and puts it back on focus loss if nothing was typed.
			filterField.setText(getDefaultFilterText());

			filterField.setToolTipText(LuceneUtilities.getQueryLanguageExplanation(indexedFieldNames.fieldDefs));

			filterField.addFocusListener(new FocusListener() {			
				@Override
				public void focusLost(FocusEvent e) {
					if (filterField.getText().length() == 0)
						filterField.setText(getDefaultFilterText());
				}
				
				@Override
				public void focusGained(FocusEvent e) {
					if (filterField.getText().equals(getDefaultFilterText()))
						filterField.setText("");
				}
			});

			// If the current text is invalid, the model still gets lastValid, so the table keeps
			// the previous valid results and the label says which query that was. With no earlier
			// valid query, the label says all events are shown.
			final Timer t = new Timer(200,new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {

					if (validQuery) {
						filterField.setBorder(LineBorder.createGrayLineBorder());
						filterMessage.setText("");

					} else {
						filterField.setBorder(new LineBorder(Color.RED,1));

						String message;
						if (lastValid == null
								|| lastValid.length() < 1)
							message = Messages.getString("EventsView.allEventsShownText");
						else
							message = "<html>Last valid executed: <b>" + lastValid + "</b></html>";

						filterMessage.setText(message);
					}
					model.setFiterString(lastValid);
				}
			});

			// Single-shot: restart pushes the firing time back on each edit. Five keystrokes 100
			// ms apart fire it once, 200 ms after the last one.
			t.setRepeats(false);


			filterField.getDocument().addDocumentListener(new DocumentListener() {

				private void validateAndRestart() {					
					validateQuery();
					t.restart();
				}

				@Override
				public void removeUpdate(DocumentEvent e) { validateAndRestart();}

				@Override
				public void insertUpdate(DocumentEvent e) {validateAndRestart();	}

				// For a plain text field these events report attribute changes, not text edits, so
				// nothing is validated.
				@Override
				public void changedUpdate(DocumentEvent e) {}
			});
		}
		
		/**
		 * Empty text or the placeholder counts as valid with no filter. Other text is checked by
		 * EventsIndexEngine, and a failed check leaves lastValid at its earlier value.
		 */
		public void validateQuery() {
			
			String queryString = filterField.getText();
			
			if (queryString.length() > 0
					&& !queryString.equals(getDefaultFilterText())) {
				if (EventsIndexEngine.validateQueryString(queryString)) {
					validQuery = true;
					lastValid = queryString.trim();
				} else {
					validQuery = false;
				}
			} else {
				validQuery = true;
				lastValid = null;
			}
		}
		
		/**
		 * setText also fires the document listener, so the timer restarts and the model gets the
		 * query when it fires.
		 */
		public void setFilterFieldText(String text) {
			filterField.setText(text);
			validateQuery();
		}

		public String getValidFilterFieldText() {
			return lastValid;
		}
	}

	private final LuceneQueryPanel luceneQueryPanel = new LuceneQueryPanel(EventsModel.LUCENE_FIELDS);

	private final JTextArea longMessageTA = new JTextArea();
	private final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
			
	private static final String FILTER_EL = "filter";
	private static final String FILTER_QUERY_ATTR = "query";
	
	private final EventsModel model;

	private static final Description<EventsView> VIEW_DESCRIPTION =
			new Description<EventsView>("events", "EventsView.viewName", //$NON-NLS-1$ //$NON-NLS-2$
					EventsView.class,
					EnumSet.of(Description.Flag.HAS_RANGE),
					null, "events");

	public static Description<EventsView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}

	private GeneralTable tab;

	/**
	 * The model must exist before initComponents builds the table on it, and loadSettings needs
	 * the finished components.
	 */
	public EventsView(XTPEnvironment environment, UElement viewEl) {
		super(environment, VIEW_DESCRIPTION);

		model = new EventsModel(environment.getEventManager());
		initComponents();

		loadSettings(viewEl);
	}

	private void initComponents() {
		tab = new GeneralTable(model);
		tab.setName("tab"); //$NON-NLS-1$
		tab.setRowSorter(ColumnDef.createRowSorter(model, EventsModel.COLUMN_DEFS));
		tab.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The row sorter can reorder rows, so the selected view row is converted to a model index
		// before the event is looked up.
		tab.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				int selectedRow = tab.getSelectedRow();

				if (selectedRow >= 0) {
					int modelIX = tab.convertRowIndexToModel(selectedRow);
					TBMXEvent event = model.getEvent(modelIX);
					if (event != null) {
						longMessageTA.setText(event.getLongMessage());
						// Moves the caret to the start so the text area shows the beginning of the
						// message.
						longMessageTA.setCaretPosition(0);
					}
				} else {
					longMessageTA.setText("");
				}
			}

		});

		tab.setDropTarget(null);

		longMessageTA.setDropTarget(null);
		longMessageTA.setEditable(false);
		longMessageTA.setBorder(null);

		JScrollPane longTextScrollPane = new JScrollPane(longMessageTA);
		longTextScrollPane.setMinimumSize(new Dimension());

		splitPane.add(new GeneralTableScrollPane(tab), "top");
		splitPane.add(longTextScrollPane, "bottom");
		// Starting divider position in pixels. A resize weight of 0.5 shares extra height equally
		// between the two panes.
		splitPane.setDividerLocation(350);
		splitPane.setResizeWeight(.5d);
		
		add(splitPane,BorderLayout.CENTER);

		add(luceneQueryPanel, BorderLayout.NORTH);
	}

	@Override
	public void cleanup() {
		model.cleanup();
	}

	@Override
	public GeneralTable getStyledTable() {
		return tab;
	}

	@Override
	public HistoryRange getDefaultRange() {
		return HistoryRange.TODAY;
	}
	
	@Override
	public void rangeChanged(HistoryRange range) {
		model.setRange(range);
	}

	@Override
	public void loadSettings(UElement viewEl) {

		// The newest-first sort on the time column is set on every load, before stored values and
		// the superclass settings are applied.
		tab.getGeneralRowSorter().setSortKeys(Arrays.asList(
				new GeneralRowSorter.SortKey(EventsModel.IX_TIME, GeneralSortOrder.DESCENDING)));

		if (viewEl != null) {
			UElement filterEl = viewEl.getUElementByTagNameIndex(FILTER_EL, 0);
			if (filterEl != null) {
				// Going through setFilterFieldText validates the stored query and passes it to the
				// model once the timer fires.
				luceneQueryPanel.setFilterFieldText(filterEl.getAttributeValue(FILTER_QUERY_ATTR));
			}
			
			UElement splitEl = viewEl.getUElementByTagNameIndex("split", 0);
			if (splitEl != null) {
				splitPane.setDividerLocation(splitEl.getIntegerAttribute("divider", 1));
			}
		}

		super.loadSettings(viewEl);
	}

	@Override
	public UElement saveSettings(UElement parentEl) {
		UElement viewEl = super.saveSettings(parentEl);

		if (viewEl != null) {
			UElement filterEl = viewEl.createChildElement(FILTER_EL);
			// Saves the last valid query rather than the raw text, so neither invalid input nor
			// the placeholder is stored.
			filterEl.setAttribute(FILTER_QUERY_ATTR, luceneQueryPanel.getValidFilterFieldText());

			UElement splitEl = viewEl.createChildElement("split");
			splitEl.setAttribute("divider", splitPane.getDividerLocation());
		}

		return viewEl;
	}

	
	/**
	 * The placeholder comes from the message bundle. It is compared against the field text to tell
	 * the placeholder apart from a real query.
	 */
	private static String getDefaultFilterText() {
		return Messages.getString("EventsView.defaultFilterText");
	}
}
