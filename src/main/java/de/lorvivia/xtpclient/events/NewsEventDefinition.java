package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.xtpclient.LuceneUtilities;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.filter.NewsFilter;
import de.lorvivia.xtpclient.news.News;
import de.lorvivia.xtpclient.news.NewsBodyRecipient;
import de.lorvivia.xtpclient.news.NewsRequestManager;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import org.apache.lucene.index.memory.MemoryIndex;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;

/** {@link EventDefinition} for news events. */
public class NewsEventDefinition extends AbstractEventDefinition<NewsEvent>
{
	private static final Logger logger = Logger.getLogger(NewsEventDefinition.class.getName());
	
	/** The event type object representing this type of event definition. */
	public static final EventType<NewsEventDefinition> TYPE = new EventType<NewsEventDefinition>("news", NewsEventDefinition.class, false);
	
	/** Parsed query together with whether it needs the news body. */
	private static class Trigger
	{
		/** Query. */
		public final Query query;
		
		/** Whether the query requires the body of the news item. */
		public final boolean queryUsesBody;
		
		public Trigger(Query query)
		{
			// Kept so process can search with it directly, without parsing the string again on
			// each news item.
			this.query = query;
			// A query counts as needing the body only if it references the "body" field, which
			// decides whether process waits for the body.
			this.queryUsesBody = LuceneUtilities.findUsedFields(query).contains("body");
		}
	}
	
	/** QueryParser for the trigger string. */
	private static final QueryParser QUERY_PARSER = LuceneUtilities.createQueryParser(News.LUCENE_FIELDS);
	
	/** Trigger string. */
	private String queryStr;
	
	/** Trigger object used for evaluation. Will be {@code null} if {@link #queryStr} does not describe a valid query. */
	private volatile Trigger trigger;
	
	/** @see #start */
	private NewsRequestManager.Request newsRequest;

	/** News request listener that is passed to the {@link NewsRequestManager}. */
	private final NewsRequestManager.Listener newsListener = new NewsRequestManager.Listener()
	{
		@Override
		public void newsRequestFinished(NewsRequestManager.Request request, Integer errorID, boolean canceled) {}
		
		@Override
		public void newsRequestReset(NewsRequestManager.Request request) {}
		
		@Override
		public void newsRequestUpdated(NewsRequestManager.Request request, News updatedNews, NewsRequestManager.NewsUpdateType event)
		{
			// Only newly added news can trigger; updates or removals of existing items are
			// ignored.
			if (event != NewsRequestManager.NewsUpdateType.ADD)
				return;
			
			process(updatedNews);
		}
	};
	
	/** News body recipient that is passed to news items waiting for their bodies. */
	private NewsBodyRecipient newsBodyRecipient = new NewsBodyRecipient()
	{
		@Override
		public void newsBodyArrived(News n, String body)
		{
			process(n);
		}
	};
	
	/** @see #loadSettings */
	public NewsEventDefinition(XTPEnvironment environment, UElement settingsEl)
	{
		// The default short message shows the headline of the news item that triggered the event.
		super(environment, TYPE, "${news.headline}");
		
		loadSettings(settingsEl);
	}
	
	@Override
	public EventType<? extends EventDefinition<NewsEvent>> getType()
	{
		return TYPE;
	}
	
	/** Returns a lucene query string that must match the news object for the event to be triggered. For an explanation of the syntax, see {@link LuceneUtilities#getQueryLanguageExplanation(FieldDefs)}. */
	public String getQueryStr()
	{
		return queryStr;
	}
	
	/**
	 * Sets the trigger query string.
	 * @see #getQueryStr
	 */
	public void setTrigger(String queryStr)
	{
		try
		{
			// Stored before parsing, so getQueryStr and saveSettings keep the text the user typed
			// even when it fails to parse.
			this.queryStr = queryStr;
			
			// A null, empty or blank string turns the trigger off, and process then ignores every
			// news item.
			if (queryStr != null && queryStr.trim().length() != 0)
				trigger = new Trigger(QUERY_PARSER.parse(queryStr));
			else
				trigger = null;
		}
		catch (ParseException e)
		{
			// An invalid query also turns the trigger off, so no events fire until the string
			// parses again.
			trigger = null;
			
			logger.info(e.getMessage());
		}
	}
	
	@Override
	public void start()
	{
		assert EventQueue.isDispatchThread();
		
		// Calling start twice must not register a second request, or every news item would be
		// processed twice.
		if (newsRequest != null)
			return;
		
		newsRequest = new NewsRequestManager.Request(newsListener, Calendar.getInstance(), new AbsoluteHistoryRange(), new NewsFilter());
		
		environment.getNewsRequestManager().request(newsRequest);
	}

	@Override
	public void stop()
	{
		assert EventQueue.isDispatchThread();
		
		// Clearing the field afterwards lets a later start create a fresh request.
		environment.getNewsRequestManager().cancelRequest(newsRequest);
		newsRequest = null;
	}
	
	/**
	 * Checks if the news item yields a match with {@link #getQueryStr()} and triggers the appropriate actions.
	 * @param news news object to check
	 */
	public void process(News news)
	{
		// Read the volatile field once, so a concurrent setTrigger cannot swap the query partway
		// through this call.
		Trigger trigger = this.trigger;
		if (trigger == null)
			return;
		
		MemoryIndex mi;
		
		// Check if the trigger requires the body.
		if (trigger.queryUsesBody)
		{
			// A null index means the body has not been fetched yet.
			mi = news.getMemoryIndexWithBody();
			if (mi == null)
			{
				// The recipient calls process again once the body arrives, so the same item is
				// evaluated a second time with its body.
				news.obtainBody(newsBodyRecipient);
				return; // Will run process again once the news object has its body.
			}
		}
		else
			mi = news.getMemoryIndex();

		float score;
		
		// The index belongs to the news item and may be shared by other callers, so searches on it
		// are serialized.
		synchronized(mi)
		{
			score = mi.search(trigger.query);
		}
		
		// MemoryIndex reports a score of zero when the query does not match.
		if (score <= 0.0)
			return; // No matches.
		
		// trigger an event
		NewsEvent event = new NewsEvent(new Date(), this, news);
		environment.getEventManager().addAsyncEvent(event);
	}
	
	@Override
	public Component createEditor()
	{
		return new NewsEventDefinitionEditor(this);
	}
	
	@Override
	public void loadSettings(UElement eventDefinitionEl)
	{
		super.loadSettings(eventDefinitionEl);
		
		// With no settings element, the definition keeps the defaults set by the base class and
		// has no trigger.
		if (eventDefinitionEl == null)
			return;
		
		// read trigger
		String queryStr = eventDefinitionEl.getAttributeValue("query");
		// A missing attribute leaves the current trigger unchanged instead of clearing it.
		if (queryStr != null)
			setTrigger(queryStr);
	}
	
	@Override
	public void saveSettings(UElement eventDefinitionEl)
	{
		super.saveSettings(eventDefinitionEl);
		
		// write trigger
		eventDefinitionEl.setAttribute("query", queryStr);
	}
}
