/*
 * Table model of events from an EventManager, limited to those matching the current filter query
 * and, when set, a time range. The constructor registers two listeners on the manager. New events
 * are buffered one by one and appended as a batch with a rows-inserted notice. An index field
 * update rebuilds the whole list. setFiterString and setRange also rebuild the list, and cleanup
 * must be called to detach both listeners.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.events.EventManager;
import de.lorvivia.xtpclient.events.TBMXEvent;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public class EventsModel extends XTPTableModel {
	public static final String EVENTS_STYLE_ID = "events";

	/**
	 * Column indexes; they must follow the order of COLUMN_DEFS and the cases in getValueAt.
	 */
	public static final int IX_TIME = 0;
	public static final int IX_TYPE = 1;
	public static final int IX_CAUSE = 2;
	public static final int IX_TEXT = 3;

	public static final ColumnDef<?>[] COLUMN_DEFS =
		new ColumnDef<?>[] {
			new ColumnDef<String>("time", "EventsModel.timeColumnName",
					"EventsModel.timeColumnDescription", String.class,
					null, ColumnDef.FLAGS_COMPACTDATE),
			new ColumnDef<String>("type", "EventsModel.typeColumnName",
					"EventsModel.typeColumnDescription", String.class),
			new ColumnDef<String>("cause", "EventsModel.causeColumnName",
					"EventsModel.causeColumnDescription", String.class),
			new ColumnDef<String>("text", "EventsModel.textColumnName",
					"EventsModel.textColumnDescription", String.class)
		};
	
	
	/**
	 * A Lucene field definition that can also pull its own text out of an event; each constant
	 * below supplies getVal.
	 */
	public static abstract class EventsLuceneFieldDef extends LuceneUtilities.LuceneFieldDef {

		public EventsLuceneFieldDef(String id, Analyzer analyzer, boolean def) {
			super(id,analyzer,def);
		}
		
		public abstract String getVal(TBMXEvent ev);
		
	}
	
	public static final EventsLuceneFieldDef LUCENE_FIELD_TYPE = new EventsLuceneFieldDef("type",LuceneUtilities.STANDARD_ANALYZER,true) {
		
		@Override
		public String getVal(TBMXEvent ev) {
			return ev.getAssociatedEventDefinition().getType().toString();
		}
	};
	
	public static final EventsLuceneFieldDef LUCENE_FIELD_CAUSE = new EventsLuceneFieldDef("cause",LuceneUtilities.STANDARD_ANALYZER,true) {
		
		@Override
		public String getVal(TBMXEvent ev) {
			return ev.getAssociatedEventDefinition().getName();
		}
	};
	
	/**
	 * Takes the same value as LUCENE_FIELD_CAUSE but is indexed with the keyword analyzer instead
	 * of the standard one.
	 */
	public static final EventsLuceneFieldDef LUCENE_FIELD_CAUSE_EXACT = new EventsLuceneFieldDef("cause_exact",LuceneUtilities.KEYWORD_ANALYZER,true) {
		
		@Override
		public String getVal(TBMXEvent ev) {
			return ev.getAssociatedEventDefinition().getName();
		}
	};
	
	public static final EventsLuceneFieldDef LUCENE_FIELD_TEXT = new EventsLuceneFieldDef("text",LuceneUtilities.STANDARD_ANALYZER,true) {
		
		@Override
		public String getVal(TBMXEvent ev) {
			return ev.getShortMessage();
		}
	};
	
	/**
	 * The long message is indexed for search but has no table column; the view shows it in its
	 * text area instead.
	 */
	public static final EventsLuceneFieldDef LUCENE_FIELD_LONGMESSAGE = new EventsLuceneFieldDef("message",LuceneUtilities.STANDARD_ANALYZER,true) {
		
		@Override
		public String getVal(TBMXEvent ev) {
			return ev.getLongMessage();
		}
	};
	
	
	/**
	 * EventsView passes this set to its query panel, which builds the query-language tooltip from
	 * it.
	 */
	public static final LuceneUtilities.LuceneFieldDefs<EventsLuceneFieldDef> LUCENE_FIELDS = new LuceneUtilities.LuceneFieldDefs<EventsLuceneFieldDef>(
			
	new EventsLuceneFieldDef[] {
		LUCENE_FIELD_TYPE,
		LUCENE_FIELD_CAUSE,
		LUCENE_FIELD_CAUSE_EXACT,
		LUCENE_FIELD_TEXT,
		LUCENE_FIELD_LONGMESSAGE
	});
	

	public static class EventsStyleDescriptor extends StyleDescriptor {
		private static final ColumnDef.ColumnCellStyleDescriptor[] COLUMN_STYLE_DESCRIPTORS =
				ColumnDef.createColumnCellStyleDescriptors(COLUMN_DEFS);

		public EventsStyleDescriptor() {
			super(EVENTS_STYLE_ID,
					StandardStyleDescriptor.standardStandardCellStyleDescriptors,
					null, COLUMN_STYLE_DESCRIPTORS, COLUMN_DEFS);
		}
	}

	public static final StyleDescriptor STYLE_DESCRIPTOR = new EventsStyleDescriptor();

	private final EventManager eventManager;

	/**
	 * getSearchQuery gives the manager the current filterString, so incoming events are matched
	 * against the same query as the list. foundEvent only buffers, and flushEvents hands the batch
	 * to insertEvents and then clears it, so no event is inserted twice on a later flush.
	 */
	private final EventManager.EventsAddedListener eventAddedListener = new EventManager.EventsAddedListener() {

		List<TBMXEvent> newEventsBuffer = new ArrayList<TBMXEvent>();
		
		@Override
		public String getSearchQuery() {
			return filterString;
		}

		@Override
		public void foundEvent(TBMXEvent event) {
			newEventsBuffer.add(event);
		}
		
		@Override
		public void flushEvents() {
			insertEvents(newEventsBuffer);
			newEventsBuffer.clear();
		}
	};
	

	/**
	 * Any change to an indexed field can change which events match, so the whole list is rebuilt.
	 */
	private final EventManager.IndexFieldUpdateListener indexFieldUpdateListener = new EventManager.IndexFieldUpdateListener() {
		
		@Override
		public void indexFieldUpdated(String fieldName) {
			recreateEventsList();
		}
	};

	/**
	 * Null means no filter; the value goes to getEvents and to the added-events listener.
	 */
	private String filterString = null;
	
	/**
	 * Range filtering applies only when both markers are non-null; otherwise every event passes.
	 */
	private HistoryMarker rangeStart;
	private HistoryMarker rangeEnd;

	/**
	 * Rows in model order; getValueAt and getEvent index straight into this list.
	 */
	private List<TBMXEvent> currentShownEvents = new ArrayList<TBMXEvent>();

	/**
	 * Listeners are registered before the first rebuild.
	 */
	public EventsModel(EventManager eventManager) {

		super(COLUMN_DEFS);
		this.eventManager = eventManager;
		eventManager.addEventsAddedListener(eventAddedListener);
		eventManager.addIndexFieldUpdateListener(indexFieldUpdateListener);

		recreateEventsList();
	}

	/**
	 * A rebuild is skipped only when the old and new filters are both null; any other call
	 * rebuilds, even if the string is unchanged.
	 */
	public void setFiterString(String filter) {
		if (filter == null && filterString == null)
			return;
		filterString = filter;
		recreateEventsList();
	}
	
	/**
	 * Turns the range into concrete start and end markers using a calendar for the current time at
	 * the moment of the call. A null range clears both markers, so all events are shown.
	 */
	public void setRange(HistoryRange range) {
		if (range != null) {
			Calendar calendar = Calendar.getInstance();
			rangeStart = range.getStart(calendar);
			rangeEnd = range.getEnd(calendar);
		} else {
			rangeStart = null;
			rangeEnd = null;
		}
		System.out.println("Set range to " + rangeStart + "-" + rangeEnd);
		recreateEventsList();
	}
	
	/**
	 * New events go at the end, so the inserted rows form one block. For example, 10 shown rows
	 * plus 3 matching events fire an insert for rows 10 to 12. No notice fires if the batch is
	 * empty or none of its events fall in the range.
	 */
	private void insertEvents(List<TBMXEvent> toInsert) {
		int previousSize = currentShownEvents.size();
		
		boolean added;
		if (rangeStart != null && rangeEnd != null) {
			added = false;
			for (TBMXEvent event: toInsert) {
				if (HistoryRange.isInRange(rangeStart,rangeEnd,event.getDate().getTime())) {
					currentShownEvents.add(event);
					added = true;
				}
			}
		} else {
			currentShownEvents.addAll(toInsert);
			added = !toInsert.isEmpty();
		}
		
		if (added) {
			fireTableRowsInserted(previousSize, currentShownEvents.size() - 1);
		}
	}
	
	/**
	 * Clears the list, asks the manager again with filterString, reapplies the range and then
	 * signals that all data changed, since any row may differ.
	 */
	private void recreateEventsList() {
		currentShownEvents.clear();
		List<TBMXEvent> events = eventManager.getEvents(filterString);
		
		if (rangeStart != null && rangeEnd != null) {
			for (TBMXEvent event : events) {
				if (HistoryRange.isInRange(rangeStart,rangeEnd,event.getDate().getTime())) {
					currentShownEvents.add(event);
				}
			}
		} else {
			currentShownEvents.addAll(events);
		}
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return currentShownEvents.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// rowIndex is a model index; callers using a sorted table must convert view indexes first.
		TBMXEvent event = currentShownEvents.get(rowIndex);
		switch (columnIndex) {

		case IX_TIME:
			return event.getDate();
		case IX_TYPE:
			return event.getAssociatedEventDefinition().getType().toString();
		case IX_CAUSE:
			return event.getAssociatedEventDefinition().getName();
		case IX_TEXT:
			return event.getShortMessage();
		default:
			return null;
		}
	}

	@Override
	public int getCellStyle(int row, int column) {
		// The style depends only on the column, never on the row.
		return STYLE_DESCRIPTOR.getColumnCellStyleIndex(column);
	}

	/**
	 * Without this, the manager would keep calling this model's listeners after the view is gone.
	 */
	public void cleanup() {			
		eventManager.removeEventsAddedListener(eventAddedListener);
		eventManager.removeIndexFieldUpdateListener(indexFieldUpdateListener);
	}

	public TBMXEvent getEvent(int index) {		
		// Returns null for an index past the end instead of throwing.
		if (index >= currentShownEvents.size()) return null;
		return currentShownEvents.get(index);
	}
}
