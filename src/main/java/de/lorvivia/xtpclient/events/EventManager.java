package de.lorvivia.xtpclient.events;

import de.lorvivia.xtpclient.EventsModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * The brain of events.<br>
 * This class is responsible for holding all Events and indexing them for fast retrieval.
 */
public class EventManager implements Runnable
{
	public interface EventsAddedListener
	{
		/**
		 * (called inside event thread)
		 *
		 * @return search query string for events to match for this listener, or {@code null} to match all events.
		 */
		public String getSearchQuery();

		/**
		 * (called inside event thread)
		 */
		public void foundEvent(TBMXEvent addedEvent);

		/**
		 * (called inside event thread)
		 */
		public void flushEvents();
	}

	public interface IndexFieldUpdateListener
	{
		/**
		 * Listener for Index Field Updated.
		 * <p>
		 * (called inside event thread)
		 *
		 * @param fieldName the name of the updated index field.
		 */
		public void indexFieldUpdated(String fieldName);
	}

	/**
	 * Logger instance
	 */
	private static final Logger logger = Logger.getLogger(EventManager.class.getName());

	private List<TBMXEvent>               newEvents           = new LinkedList<TBMXEvent>();
	private List<TBMXEvent>               oldEvents           = new ArrayList<TBMXEvent>();
	private List<EventsAddedListener>     eventsAddedListener = new ArrayList<EventsAddedListener>();
	private List<IndexFieldUpdateListener> indexFieldUpdateListener = new ArrayList<IndexFieldUpdateListener>();
	private       boolean                          awaitingInvoke;
	private       EventsIndexEngine                indexEngine         = new EventsIndexEngine();
	private       EventListener eventListener       = new EventListener()
	{
		@Override
		public void eventReady(TBMXEvent evt)
		{
			// Unregistering first keeps a second ready signal for the same event from queueing it
			// twice, which the assert in addAsyncEvent checks for.
			evt.removeListener(this);
			addAsyncEvent(evt);
		}
	};

	public EventManager(EventTreeModel eventTreeModel)
	{
		eventTreeModel.addTreeModelListener(new TreeModelListener()
		{
			@Override
			public void treeStructureChanged(TreeModelEvent e)
			{
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent e)
			{
			}

			@Override
			public void treeNodesInserted(TreeModelEvent e)
			{
			}

			@Override
			public void treeNodesChanged(TreeModelEvent e)
			{
				EventTreeModel.TreeModelChangeEvent etme = (EventTreeModel.TreeModelChangeEvent) e;
				String oldName = etme.getOldName();
				String newName = etme.getTreePath().getLastPathComponent().toString();

				//guards prevents useless index recompute when non-naming related events occur such as enable check
				if (!oldName.equals(newName))
				{
					// Path component 1 is the node below the root, whose label is used here as the
					// event type value.
					String eventType = (etme.getTreePath().getPathComponent(1)).toString();
					updateEventNameIndexField(oldName, newName, eventType);
				}
			}
		});
	}

	/**
	 * Queues an event and schedules its processing on the Swing event thread.
	 *
	 * @param event
	 */
	public void addAsyncEvent(TBMXEvent event)
	{
		synchronized (this)
		{
			assert !newEvents.contains(event);
			newEvents.add(event);
			// Only one invokeLater is pending at a time; events that come in meanwhile join
			// newEvents and are picked up by that same run.
			if (!awaitingInvoke)
			{
				awaitingInvoke = true;
				SwingUtilities.invokeLater(this);
			}
		}
	}

	/**
	 * Dispatches each new event to the listeners whose search query matches it, or to all listeners
	 * without a search query.
	 *
	 * @param events
	 */
	private void fireEventsAdded(List<TBMXEvent> events)
	{
		for (TBMXEvent evt : events)
		{
			boolean firstListener = true;
			for (EventsAddedListener eal : eventsAddedListener)
			{
				String query = eal.getSearchQuery();
				if (query != null)
				{
					// firstListener is true until one listener has matched this event and false
					// after, so the index engine learns whether this is the first match for the
					// event.
					if (indexEngine.searchSingleEvent(evt, query, firstListener))
					{
						eal.foundEvent(evt);
						firstListener = false;
					}
				}
				else
				{
					eal.foundEvent(evt);
				}
			}
		}

		for (EventsAddedListener eal : eventsAddedListener)
		{
			eal.flushEvents();
		}
	}

	public void addEventsAddedListener(EventsAddedListener eal)
	{
		eventsAddedListener.add(eal);
	}

	public void removeEventsAddedListener(EventsAddedListener eal)
	{
		eventsAddedListener.remove(eal);
	}

	/**
	 * Call this method when a IndexField changes. Example cause -> eventName
	 * @param fieldName updated field name
	 */
	public void fireIndexFieldUpdated(String fieldName)
	{
		for (IndexFieldUpdateListener l : indexFieldUpdateListener)
		{
			l.indexFieldUpdated(fieldName);
		}
	}

	public void addIndexFieldUpdateListener(IndexFieldUpdateListener l)
	{
		indexFieldUpdateListener.add(l);
	}

	public void removeIndexFieldUpdateListener(IndexFieldUpdateListener l)
	{
		indexFieldUpdateListener.remove(l);
	}

	@Override
	public void run() // Running on the Swing event thread
	{
		// take over the pending events
		List<TBMXEvent> localNewEvents;
		synchronized (this)
		{
			// The batch is copied and cleared under the lock so addAsyncEvent can keep queueing
			// from other threads while this batch is processed outside it.
			localNewEvents = new ArrayList<TBMXEvent>(newEvents);
			newEvents.clear();
			awaitingInvoke = false;
		}

		// add all new events:
		int startIndex = oldEvents.size();
		int origNewSize = localNewEvents.size();

		// events whose actions are not done yet are deferred until they signal they are ready
		Iterator<TBMXEvent> it = localNewEvents.iterator();
		// An event whose performActions returns false is dropped from this batch and gets the
		// listener; on eventReady it is queued again through addAsyncEvent, and only then is it
		// stored and indexed.
		while (it.hasNext())
		{
			TBMXEvent event = it.next();			
			if (!event.performActions())			
			{
				event.addListener(eventListener);
				it.remove();							
			}
		}

		oldEvents.addAll(localNewEvents);

		// update lucene index
		long start = System.nanoTime();
		// startIndex must be the size of oldEvents before addAll, or the ids the index returns
		// would point at the wrong entries of oldEvents.
		indexEngine.addEventsToIndex(localNewEvents, startIndex);
		double taken;

		if (logger.isLoggable(Level.FINE))
		{
			taken = (System.nanoTime() - start) / 1e6;
			logger.fine("v------------- Events added --------------v"); // "vvv" looks like expanding
			logger.fine("event count:     " + oldEvents.size());
			logger.fine("indexed:         " + localNewEvents.size() + " / " + origNewSize);
			// A batch where every event was deferred divides by zero here; on doubles that logs
			// NaN or Infinity and does not throw.
			logger.fine("time taken:      " + taken + " ms" + " (" + (taken / localNewEvents.size()) + " ms/event)");

			start = System.nanoTime();
		}

		// call listener
		fireEventsAdded(localNewEvents);

		if (logger.isLoggable(Level.FINE))
		{
			logger.fine("call listener:   " + localNewEvents.size() + " Docs: " + (System.nanoTime() - start) / 1000000 + " ms");
		}
	}

	/**
	 * Get all events that match the search query
	 *
	 * @return list of events matching search query
	 */
	public List<TBMXEvent> getEvents(String searchQuery)
	{
		// Run query
		int[] ids = indexEngine.performSearch(searchQuery);
		// A null id array means no filter applies, so every stored event is returned as a copy.
		if (ids == null // Filters not applied?
				)
		{
			return new ArrayList<TBMXEvent>(oldEvents);
		}
		else
		{
			ArrayList<TBMXEvent> events = new ArrayList<TBMXEvent>(ids.length);
			for (int i = 0; i < ids.length; i++)
			{
				events.add(oldEvents.get(ids[i]));
			}
			return events;
		}
	}

	/*
	 * Update the event name in the index
	 * @param oldName old event name
	 * @param newName new event name
	 */
	public void updateEventNameIndexField(String oldName, String newName, String typeValue)
	{
		String causeExactFieldID = EventsModel.LUCENE_FIELD_CAUSE_EXACT.id;
		String causeFieldID = EventsModel.LUCENE_FIELD_CAUSE.id;
		String typeFieldID = EventsModel.LUCENE_FIELD_TYPE.id;
		// notify and update lucene index field name
		indexEngine.updateIndexField(causeExactFieldID, causeFieldID, oldName, newName, typeFieldID, typeValue.toLowerCase());
		fireIndexFieldUpdated(causeFieldID);
	}
}
