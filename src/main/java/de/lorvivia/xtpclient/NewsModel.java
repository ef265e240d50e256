/*
 * Keeps a Swing table of news items that belong to one request to the news request manager.
 * Setting both a range and a filter sends a new request, clears the rows and cancels the previous
 * request. Request-manager and instrument-lookup callbacks only record events in a shared Updates
 * object under its lock and wake the refresh thread manager. Its handleThreadOutput takes a
 * snapshot and applies it to the row list through remakeList, which asserts it is on the event
 * dispatch thread. Each row is a NewsEntry that caches its headline, with {SYMB:...} placeholders
 * resolved by lookups, and its instrument CSV built from ISIN lookups; a lookup change clears only
 * the matching caches and repaints those cells.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.table.GeneralTableColumn;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.NewsFilter;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeHomeLookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.news.News;
import de.lorvivia.xtpclient.news.NewsRequestManager;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.EventQueue;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Table model for news.
 */
public final class NewsModel extends XTPTableModel
{
	private static final Logger LOGGER = Logger.getLogger(NewsModel.class.getName());
	
	/** the style id */
	public static final String NEWS_STYLE_ID = "news";

	/**
	 * Column indices into COLUMN_DEFS; they must follow the array's order, because getValueAt and
	 * the style descriptor address columns by these numbers.
	 */
	public static final int IX_SCORE = 0;
	public static final int IX_CREATED_TIME = 1;
	public static final int IX_MODIFIED_TIME = 2;
	public static final int IX_PRIORITY = 3;
	public static final int IX_SOURCE = 4;
	public static final int IX_HEADLINE = 5;
	public static final int IX_KEYWORDS = 6;
	public static final int IX_PRODUCTS = 7;
	public static final int IX_INSTRUMENT_IDS = 8;
	public static final int IX_COUNTRY = 9;
	public static final int IX_PROVIDER = 10;
	/**
	 * Every column holds a String, and the two time columns carry the compact-date flag. The order
	 * here defines the model column indices above.
	 */
	public static final ColumnDef<?>[] COLUMN_DEFS =
		new ColumnDef<?>[] {
				new ColumnDef<String>("score", "NewsModel.scoreColumnName", "NewsModel.scoreColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  	
				new ColumnDef<String>("createdTime", "NewsModel.createdTimeColumnName", "NewsModel.createdTimeColumnDescription", String.class, null, ColumnDef.FLAGS_COMPACTDATE), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  	
				new ColumnDef<String>("modifiedTime", "NewsModel.modifiedTimeColumnName", "NewsModel.modifiedTimeColumnDescription", String.class, null, ColumnDef.FLAGS_COMPACTDATE), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  			
				new ColumnDef<String>("priority", "NewsModel.priorityColumnName", "NewsModel.priorityColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.LONG)), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  		
				new ColumnDef<String>("source", "NewsModel.sourceColumnName", "NewsModel.sourceColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  
				new ColumnDef<String>("headline", "NewsModel.headlineColumnName", "NewsModel.headlineColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  
				new ColumnDef<String>("keywords", "NewsModel.keywordsColumnName", "NewsModel.keywordsColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  
				new ColumnDef<String>("products", "NewsModel.productsColumnName", "NewsModel.productsColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  
				new ColumnDef<String>("instrumentHomeSymbols", "NewsModel.instrumentsColumnName", "NewsModel.instrumentsColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  
				new ColumnDef<String>("country", "NewsModel.countryColumnName", "NewsModel.countryColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  
				new ColumnDef<String>("provider", "NewsModel.providerColumnName", "NewsModel.providerColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  
		};

	/**
	 * Style descriptor for the news table and the news body fonts.
	 */
	public static class NewsStyleDescriptor extends StyleDescriptor
	{
		/**
		 * Indices into NON_TABLE_CELL_STYLE_DESCRIPTORS, which holds the fonts for the news body
		 * rather than for table cells.
		 */
		public static final int NON_TABLE_IX_FIXED_FONT = 0;
		public static final int NON_TABLE_IX_PROP_FONT = 1;

		private static CellStyleDescriptor[] NON_TABLE_CELL_STYLE_DESCRIPTORS = new CellStyleDescriptor[] {
			new CellStyleDescriptor("fixedNewsBodyFont", "NewsModel.fixedNewsBodyFontCellStyleName", CellStyleDescriptor.SETTABLE_FONT_FIXED) {
				@Override
				public Font getThemeFont(Style style, int cellStyleIndex)
				{
					// Asks for the theme font by style ID and cell-style ID, passing 11-point
					// plain Monospaced as the default font.
					return CellStyleDescriptor.getThemeFont(style.getDescriptor().getID(), getID(), new Font("Monospaced", Font.PLAIN, 11)); //$NON-NLS-1$
				}
			},
			new CellStyleDescriptor("propNewsBodyFont", "NewsModel.propNewsBodyFontCellStyleName", CellStyleDescriptor.SETTABLE_FONT_PROP) {
				@Override
				public Font getThemeFont(Style style, int cellStyleIndex)
				{
					// Same as the fixed font, but passes 11-point plain Dialog as the default
					// font.
					return CellStyleDescriptor.getThemeFont(style.getDescriptor().getID(), getID(), new Font("Dialog", Font.PLAIN, 11)); //$NON-NLS-1$
				}
			}
		};

		public NewsStyleDescriptor()
		{
			super(NEWS_STYLE_ID,
				StandardStyleDescriptor.standardStandardCellStyleDescriptors, null, null,
				NON_TABLE_CELL_STYLE_DESCRIPTORS, COLUMN_DEFS);

			// particular stuff for us
			nukeColumn(IX_SCORE);
			nukeColumn(IX_PROVIDER);
			// The created-time column stays visible only when XTPMain.newsHeaders_cdStyle is set;
			// the other hidden columns are always hidden by default.
			if (!XTPMain.newsHeaders_cdStyle)
				hideColumn(IX_CREATED_TIME);
			hideColumn(IX_PRIORITY);
			hideColumn(IX_KEYWORDS);
			hideColumn(IX_PRODUCTS);
			hideColumn(IX_INSTRUMENT_IDS);
			hideColumn(IX_COUNTRY);
			// The headline column may be absent from the default column model, so the width of 500
			// is applied only when it is found.
			GeneralTableColumn headlineColumn = getDefaultColumnModel().getColumnByModelIndex(IX_HEADLINE);
			if (headlineColumn != null)
				headlineColumn.setPreferredWidth(500);
		}
	}
	
	/**
	 * Pairs a {@link News} with its rendering caches.
	 */
	private static class NewsEntry
	{
		/**
		 * Shared empty arrays mean "computed, nothing found", as opposed to null, which means "not
		 * computed yet", so an entry with no ISINs or no placeholders is not scanned again.
		 */
		private static final SwingInstrumentExchangeHomeLookup[] EMPTY_INSTRUMENT_LOOKUPS = new SwingInstrumentExchangeHomeLookup[0];
		private static final SwingInstrumentExchangeLookup[] EMPTY_INLINE_LOOKUPS = new SwingInstrumentExchangeLookup[0];
		
		public final News news;
		
		/**
		 * Cached display headline; null forces getHeadline to rebuild it from news.getHeadline().
		 */
		private String headline;
		/**
		 * Lookups for the symbols embedded in the headline; null means the headline has not been
		 * scanned yet.
		 */
		private SwingInstrumentExchangeLookup[] inlineLookups;
		private String instrumentCSV;
		/**
		 * Unlike instrumentCSV, this array is never cleared once built, so hasInstrumentLookup
		 * keeps matching after the CSV is reset.
		 */
		private SwingInstrumentExchangeHomeLookup[] instrumentLookups;
		
		public NewsEntry(News news)
		{
			this.news = news;
		}
		
		/**
		 * Clears all rendering caches.
		 */
		public void reset()
		{
			// Leaves instrumentLookups in place, so the ISIN lookups are reused and only the CSV
			// text is rebuilt.
			resetHeadline();
			resetInstrumentCSV();
		}
		
		/**
		 * Clears the instrument rendering caches.
		 */
		public void resetInstrumentCSV()
		{
			instrumentCSV = null;
		}
		
		/**
		 * Clears the headline rendering cache.
		 */
		public void resetHeadline()
		{
			// Clearing inlineLookups as well makes the next getHeadline rescan the headline and
			// create fresh lookups.
			headline = null;
			inlineLookups = null;
		}
		
		/**
		 * Reprocess the headline to adjust for new looked-up symbols.
		 */
		public void reprocessHeadline()
		{
			// Keeps inlineLookups, so the next getHeadline only substitutes the symbols the
			// existing lookups now return, without starting new lookups.
			headline = null;
		}
		
		/**
		 * Scans the raw headline once for "{SYMB:...}" placeholders and creates one lookup per
		 * distinct symbol. It then builds the display text by replacing each placeholder with the
		 * lookup's current symbol and caches the result. Example: "Up {SYMB:ABC.DE} today" yields
		 * one lookup for "ABC.DE", and its placeholder is replaced by getSymbol().
		 */
		public String getHeadline(Lookup.ChangeListener lookupChangeListener)
		{
			if (headline != null)
				return headline;
			
			final String newsHeadline = news.getHeadline();
			if (newsHeadline == null)
				return null;
			
			if (inlineLookups == null)
			{
				Map<String, SwingInstrumentExchangeLookup> lookups = null;
				int startIx = 0, ix;
				final String prefix = "{SYMB:"; //$NON-NLS-1$
				final int prefixLen = prefix.length();
				while ((ix = newsHeadline.indexOf(prefix, startIx)) != -1)
				{
					// Needs at least four characters after the prefix, a three-character symbol
					// plus '}'. A shorter tail stops the scan, and placeholders found before it
					// are still kept.
					if ((ix + prefixLen + 4) > newsHeadline.length()) // no room left for a minimal symbol
					{
						LOGGER.warning("Weird headline with \"" + prefix + "\" but insufficient following characters: " + newsHeadline);
						break;
					}
					final int symbolStartIx = ix + prefixLen;
					final int symbolEndIx = newsHeadline.indexOf('}', symbolStartIx);
					if (symbolEndIx == -1)
					{
						LOGGER.warning("Weird headline with \"" + prefix + "\" but no following \"}\": " + newsHeadline);
						break;
					}
					// The scan position moves past '}' before the validity checks, so a rejected
					// placeholder is skipped and scanning goes on behind it.
					startIx = symbolEndIx + 1;
					// Fewer than three characters between the prefix and '}' are rejected; for
					// example "{SYMB:A.}" has two characters.
					if ((symbolEndIx - symbolStartIx) < 3)
					{
						LOGGER.warning("Weird headline with too-short symbol at " + symbolStartIx + ": " + newsHeadline);
						continue;
					}
					final String symbol = newsHeadline.substring(ix + prefixLen, symbolEndIx);
					if (symbol.indexOf('.') == -1)
					{
						LOGGER.warning("Weird headline with symbol at " + symbolStartIx + " lacking a \".\": " + newsHeadline);
						continue;
					}
					
					// A freshly created map is empty, so the duplicate check is only needed for
					// later placeholders; a repeated symbol shares one lookup.
					if (lookups == null)
						lookups = new HashMap<String, SwingInstrumentExchangeLookup>();
					else if (lookups.containsKey(symbol))
						continue;
					
					final SwingInstrumentExchangeLookup lookup = new SwingInstrumentExchangeLookup(symbol);
					// The listener is attached only while the lookup is still in progress; an
					// already resolved lookup supplies its symbol at once.
					if (lookup.getState() == Lookup.State.LOOKING)
						lookup.addLookupChangeListener(lookupChangeListener);
					lookups.put(symbol, lookup);
				}
				if (lookups == null)
					inlineLookups = EMPTY_INLINE_LOOKUPS;
				else
					inlineLookups = lookups.values().toArray(new SwingInstrumentExchangeLookup[lookups.size()]);
			}
			
			headline = newsHeadline;
			// Placeholders are rebuilt from each lookup's ID, so the text after replacement
			// depends on getID matching the symbol text that was scanned.
			for (SwingInstrumentExchangeLookup lookup : inlineLookups)
				headline = headline.replace("{SYMB:" + lookup.getID() + "}", lookup.getSymbol());
			return headline;
		}
		
		/**
		 * Joins the symbols of the ISIN lookups with Util.arrayToCSV and caches the text until
		 * resetInstrumentCSV clears it.
		 */
		public String getInstrumentCSV(Lookup.ChangeListener lookupChangeListener)
		{
			if (instrumentCSV != null)
				return instrumentCSV;
			instrumentCSV = Util.arrayToCSV(getInstrumentLookups(lookupChangeListener), new Util.ToString<SwingInstrumentExchangeHomeLookup>()
			{
				@Override
				public String toString(SwingInstrumentExchangeHomeLookup lookup)
				{
					return lookup.getSymbol();
				}
			});
			return instrumentCSV;
		}
		
		/**
		 * Compares by identity. Before the lookups are built it returns false, so changes to
		 * lookups of never-rendered entries are ignored.
		 */
		public boolean hasInstrumentLookup(Lookup lookup)
		{
			if (instrumentLookups == null)
				return false;
			for (Lookup instrumentLookup : instrumentLookups)
				if (instrumentLookup == lookup)
					return true;
			return false;
		}
		
		public boolean hasInlineLookup(Lookup lookup)
		{
			if (inlineLookups == null)
				return false;
			for (Lookup inlineLookup : inlineLookups)
				if (inlineLookup == lookup)
					return true;
			return false;
		}
		
		/**
		 * Creates one lookup per ISIN in array order, with no deduplication, and registers the
		 * listener only on lookups still in progress. A null or empty ISIN array caches the shared
		 * empty array.
		 */
		public SwingInstrumentExchangeHomeLookup[] getInstrumentLookups(Lookup.ChangeListener lookupChangeListener)
		{
			if (instrumentLookups != null)
				return instrumentLookups;
			String[] isins = news.getISINs();
			if (isins == null || isins.length == 0)
			{
				instrumentLookups = EMPTY_INSTRUMENT_LOOKUPS;
			}
			else
			{
				List<SwingInstrumentExchangeHomeLookup> newInstrumentLookups = new LinkedList<SwingInstrumentExchangeHomeLookup>();
				for (String isin : isins)
				{
					final SwingInstrumentExchangeHomeLookup newLookup = new SwingInstrumentExchangeHomeLookup(isin);
					if (newLookup.getState() == Lookup.State.LOOKING)
						newLookup.addLookupChangeListener(lookupChangeListener);
					newInstrumentLookups.add(newLookup);
				}
				instrumentLookups = newInstrumentLookups.toArray(new SwingInstrumentExchangeHomeLookup[newInstrumentLookups.size()]);
			}
			return instrumentLookups;
		}
	}
	
	/**
	 * Collects events between two refresh runs. Every caller holds the lock of the model's
	 * threadInput while using it, so events from listener threads and the snapshot taken in
	 * getThreadInput do not interleave.
	 */
	public static class Updates
	{
		/** news request updates keyed by request */
		private Map<NewsRequestManager.Request, RequestUpdates<News>> requestUpdates;
		/** lookup changes of news entries */
		private Set<Lookup> lookupChanges;
		
		/**
		 * Creates the map and the per-request entry lazily, so an empty batch leaves
		 * requestUpdates null.
		 */
		private RequestUpdates<News> getNewsUpdates(NewsRequestManager.Request request)
		{
			if (requestUpdates == null)
				requestUpdates = new IdentityHashMap<NewsRequestManager.Request, RequestUpdates<News>>();
			RequestUpdates<News> newsUpdates = requestUpdates.get(request);
			if (newsUpdates == null)
			{
				newsUpdates = new RequestUpdates<News>();
				requestUpdates.put(request, newsUpdates);
			}
			return newsUpdates;
		}
		
		/**
		 * Accumulates news added updates
		 * @param news
		 */
		public void addNewsAdded(NewsRequestManager.Request request, News news)
		{
			RequestUpdates<News> newsUpdates = getNewsUpdates(request);
			newsUpdates.addElementAdded(news);
		}
		
		/**
		 * Accumulates news removed updates
		 * @param news
		 */
		public void addNewsRemoved(NewsRequestManager.Request request, News news)
		{
			RequestUpdates<News> newsUpdates = getNewsUpdates(request);
			newsUpdates.addElementRemoved(news);
		}
		
		/**
		 * Accumulates news updated updates
		 * @param news
		 */
		public void addNewsUpdated(NewsRequestManager.Request request, News news)
		{
			RequestUpdates<News> newsUpdates = getNewsUpdates(request);
			newsUpdates.addElementUpdated(news);
		}
		
		/**
		 * Accumulates request finished updates
		 */
		public void addAllUpdated(NewsRequestManager.Request request, Integer errorID, boolean canceled)
		{
			RequestUpdates<News> newsUpdates = getNewsUpdates(request);
			newsUpdates.addAllUpdated(errorID, canceled);
		}
		
		/**
		 * Accumulates reset updates
		 */
		public void addReset(NewsRequestManager.Request request)
		{
			RequestUpdates<News> newsUpdates = getNewsUpdates(request);
			newsUpdates.addReset();
		}
		
		/**
		 * Adds a lookup change
		 * @param lookup
		 */
		public void addLookupChanged(Lookup lookup)
		{
			if (lookupChanges == null)
				lookupChanges = new HashSet<Lookup>();
			lookupChanges.add(lookup);
		}
		
		/**
		 * Creates a snapshot of the updates and resets them to be empty.
		 * 
		 * @return snapshot of updates
		 */
		public Updates take()
		{
			// Hands the existing collections to the snapshot instead of copying them, and the
			// reset makes later events go into new collections.
			Updates take = new Updates();
			take.requestUpdates = requestUpdates;
			take.lookupChanges = lookupChanges;
			reset();
			return take;
		}
		
		/**
		 * Clears updates
		 */
		public void reset()
		{
			requestUpdates = null;
			lookupChanges = null;
		}
	}

	/** default style descriptor instance */
	public static final StyleDescriptor STYLE_DESCRIPTOR = new NewsStyleDescriptor();
	
	public static Filter createDefaultFilter()
	{
		return new NewsFilter();
	}

	/**
	 * The {@link RefreshThreadManager} for updating the GUI representation.
	 */
	public class NewsRefreshThreadManager extends RefreshThreadManager<Updates, Updates>
	{
		
		/**
		 * The name and the two timing arguments are passed through unchanged to
		 * RefreshThreadManager.
		 */
		public NewsRefreshThreadManager()
		{
			super("News Refresh Thread", 500, 1000); //$NON-NLS-1$
		}
		
		@Override
		public Updates getThreadInput()
		{
			// Uses the same lock as the listeners, so no event is lost between the snapshot and
			// the reset.
			synchronized (threadInput)
			{
				return threadInput.take();
			}
		}
		
		@Override
		public Updates performThreadTask(Updates threadInput)
		{
			// do not do anything here
			return threadInput;
		}
		
		@Override
		public void handleThreadOutput(Updates threadOutput)
		{
			boolean allRefreshed = false;
			
			// Updates recorded for a replaced or canceled request miss this lookup by identity and
			// are dropped.
			RequestUpdates<News> requestUpdates = threadOutput.requestUpdates == null ? null : threadOutput.requestUpdates.get(request);
			if (requestUpdates != null)
			{
				// On completion waitingForRequest is cleared first, because makeList would
				// otherwise only clear the list; the list is then rebuilt from request.getNews(),
				// and the error is reported before the data-state change is closed.
				if (requestUpdates.completeUpdate != null)
				{
					waitingForRequest = false;
					remakeList(null, NewsRequestManager.NewsUpdateType.NONE);
					fireDatastateError(NewsRequestManager.getError(requestUpdates.completeUpdate.errorID, requestUpdates.completeUpdate.canceled));
					fireDatastateEndChange();
					allRefreshed = true;
				}
				else
				{
					// A reset during a pending wait first ends the open data-state change, so
					// begin and end calls stay paired. The list is then cleared, because makeList
					// empties it while waitingForRequest is true.
					if (requestUpdates.reset)
					{
						if (waitingForRequest)
							fireDatastateEndChange();
						else
							waitingForRequest = true;
						fireDatastateBeginChange();
						remakeList(null, NewsRequestManager.NewsUpdateType.NONE);
						allRefreshed = true;
					}
					// Single-item events that arrive while waiting are discarded; the full rebuild
					// on completion picks up their effect. Removals go first, then additions, then
					// changes.
					if (!waitingForRequest)
					{
						if (requestUpdates.elementsRemoved != null)
							for (News n : requestUpdates.elementsRemoved)
								remakeList(n, NewsRequestManager.NewsUpdateType.REMOVE);
						if (requestUpdates.elementsAdded != null)
							for (News n : requestUpdates.elementsAdded)
								remakeList(n, NewsRequestManager.NewsUpdateType.ADD);
						if (requestUpdates.elementsUpdated != null)
						{
							// Unknown elements keep -1 in indexes; the sort moves them to the
							// front, and the range loop skips them.
							final int[] indexes = new int[requestUpdates.elementsUpdated.size()];
							int index = 0;
							int elementsUpdated = 0;
							for (News n : requestUpdates.elementsUpdated)
							{
								final int newsIndex = findNewsIndex(n);
								if (newsIndex == -1)
									LOGGER.warning("Got an update for an unexpected element: " + n);
								else
								{
									elementsUpdated++;
									newsList.get(newsIndex).reset();
								}
								indexes[index++] = newsIndex;
							}
							
							// More than a quarter of the rows repaints the whole table; with 100
							// rows, 26 changes repaint everything and 25 are sent as ranges.
							// allRefreshed stays false when lookup changes are pending, so their
							// caches are still cleared below.
							if (elementsUpdated > (newsList.size() / 4))
							{
								fireTableRowsUpdated(0, newsList.size() - 1);
								allRefreshed = threadOutput.lookupChanges == null;
							}
							else
							{
								// compress the updates into ranges of consecutive rows where possible
								Arrays.sort(indexes);
								// -2 means no open range. Because endIndex+1 is then -1, the first
								// real index can never extend it. Example: sorted indexes
								// [3,4,5,9] fire rows 3 to 5 and then row 9.
								int startIndex = -2;
								int endIndex = -2;
								for (int i = 0; i < indexes.length; ++ i)
								{
									if (indexes[i] != -1)
									{
										if (indexes[i] == endIndex + 1)
											endIndex ++;
										else
										{
											if (startIndex != -2)
												fireTableRowsUpdated(startIndex, endIndex);
											startIndex = indexes[i];
											endIndex = startIndex;
										}
									}
								}
								if (startIndex != -2)
									fireTableRowsUpdated(startIndex, endIndex);
							}
						}
					}
				}
			}
			
			// Runs whenever no full refresh has fired yet. Each changed lookup is checked against
			// every row, and only the affected instrument or headline cell is refreshed. Without
			// lookup changes, all rows are repainted.
			if (!waitingForRequest && !allRefreshed)
			{
				if (threadOutput.lookupChanges != null)
				{
					for (Lookup lookup : threadOutput.lookupChanges)
					{
						for (int i = 0; i < newsList.size(); ++ i)
						{
							final NewsEntry newsEntry = newsList.get(i);
							if (newsEntry.hasInstrumentLookup(lookup))
							{
								newsEntry.resetInstrumentCSV();
								fireTableCellUpdated(i, IX_INSTRUMENT_IDS);
							}
							if (newsEntry.hasInlineLookup(lookup))
							{
								newsEntry.reprocessHeadline();
								fireTableCellUpdated(i, IX_HEADLINE);
							}
						}
					}
				}
				else
					fireTableRowsUpdated(0, newsList.size() - 1);
			}
		}
	}

	/**
	 * Supplies the NewsRequestManager that requests are sent to and canceled with.
	 */
	private final XTPEnvironment environment;
	
	/** {@link RefreshThreadManager} for news updates from the {@link NewsRequestManager} */
	private final NewsRefreshThreadManager refreshThreadManager = new NewsRefreshThreadManager();

	/** input element for the updates thread */
	private final Updates threadInput = new Updates();
	
	/** news list */
	private List<NewsEntry> newsList = Collections.emptyList();

	/** news range */
	private HistoryRange range;

	/** news filter */
	private NewsFilter filter;

	/** news retrieval with the {@link NewsRequestManager} */
	private NewsRequestManager.Request request;

	/** true while the current request has not yet delivered its news */
	private boolean waitingForRequest;
	
	/** lookup change listener for news element lookups */
	private final Lookup.ChangeListener lookupChangeListener = new Lookup.ChangeListener()
	{
		/** @see de.lorvivia.xtpclient.lookup.Lookup.ChangeListener#lookupChanged(Lookup) */
		@Override
		public void lookupChanged(Lookup lookup)
		{
			// Only records the change; the cache clearing and repainting happen later in
			// handleThreadOutput.
			synchronized (threadInput)
			{
				threadInput.addLookupChanged(lookup);
			}
			refreshThreadManager.startUpdate();
		}
	};
	
	/** listener for the {@link NewsRequestManager} */
	private final NewsRequestManager.Listener requestManagerListener = new NewsRequestManager.Listener()
	{
		@Override
		public void newsRequestFinished(NewsRequestManager.Request request, Integer errorID, boolean canceled)
		{
			synchronized (threadInput)
			{
				threadInput.addAllUpdated(request, errorID, canceled);
			}
			refreshThreadManager.startUpdate();
		}
		@Override
		public void newsRequestReset(NewsRequestManager.Request request)
		{
			synchronized (threadInput)
			{
				threadInput.addReset(request);
			}
			refreshThreadManager.startUpdate();
		}
		@Override
		public void newsRequestUpdated(NewsRequestManager.Request request, News update, NewsRequestManager.NewsUpdateType eventType)
		{
			// Progress events are dropped before anything is recorded, and unexpected types return
			// before startUpdate, so neither wakes the refresh thread.
			if (eventType == NewsRequestManager.NewsUpdateType.PROGRESS)
				return; // ignore news count updates here
			
			// intern all updates to process in the refresh thread
			synchronized (threadInput)
			{
				switch (eventType)
				{
					case ADD:
						threadInput.addNewsAdded(request, update);
						break;
					case REMOVE:
						threadInput.addNewsRemoved(request, update);
						break;
					case CHANGE:
						threadInput.addNewsUpdated(request, update);
						break;
					default:
						LOGGER.warning("Got an update for an unexpected event: " + eventType);
						return;
				}
			}
			
			refreshThreadManager.startUpdate();
		}
	};

	/**
	 * New empty News table model. update ranges/filters via setter.
	 */
	public NewsModel(XTPEnvironment environment)
	{
		// No request exists until both a range and a filter have been set.
		super(COLUMN_DEFS);
		this.environment = environment;
	}

	/**
	 * Sets the new range and updates the request.
	 * 
	 * @param range
	 *            the new range to set
	 */
	public void setRange(HistoryRange range)
	{
		this.range = range;
		updateRequest();
	}

	/**
	 * Sets the new filter and updates the request.
	 * 
	 * @param filter
	 *            the new filter to set
	 */
	public void setFilter(NewsFilter filter)
	{
		this.filter = filter;
		updateRequest();
	}

	/**
	 * convenience for setting both at once
	 * 
	 * @param range
	 *            see setFilter/Range
	 * @param filter
	 *            see setFilter/Range
	 */
	public void setRangeAndFilter(HistoryRange range, NewsFilter filter)
	{
		this.range = range;
		this.filter = filter;
		updateRequest();
	}

	/**
	 * Sends a new request to the news request manager
	 */
	private void updateRequest()
	{
		// check requirements
		if (range == null || filter == null)
			return;

		// create the request for the new range and filter
		final NewsRequestManager.Request oldRequest = request;
		// The field is replaced before any event fires, so late events of the old request no
		// longer match in handleThreadOutput. The request gets a clone of the filter, not the
		// caller's instance.
		request = new NewsRequestManager.Request(requestManagerListener, null, range, filter.clone());

		// update own state, clear news list
		newsList = new ArrayList<>();
		
		// notify table model and state
		fireTableDataChanged(); // at this point we *must* have a list!
		// Ends a still-open data-state change before starting a new one, so begin and end calls
		// stay paired.
		if (waitingForRequest)
			fireDatastateEndChange(); // normally we call a pair
		else
			waitingForRequest = true;
		fireDatastateBeginChange();

		// send new request
		environment.getNewsRequestManager().request(request);
		
		// cancel old
		if (oldRequest != null)
			environment.getNewsRequestManager().cancelRequest(oldRequest);
	}

	/**
	 * Gets the current shown {@link News} of a current row
	 * 
	 * @return the current news
	 */
	public News getNews(final int rowModelIx)
	{
		// Row indices at or past the list size return null.
		if (rowModelIx >= newsList.size())
			return null;
		return newsList.get(rowModelIx).news;
	}

	/**
	 * Updates the data list for the given event, or generates it anew for {@code NONE}.
	 * 
	 * @return true if the list was changed or the event needs no list manipulation
	 */
	private boolean makeList(final News updateElement, final NewsRequestManager.NewsUpdateType eventType)
	{
		// don't do anything without an active request
		if (waitingForRequest || request == null || range == null || filter == null)
		{
			// Without an active request the list is only cleared; the result reports whether
			// anything was removed.
			if (newsList.isEmpty())
				return false;
			else
			{
				this.newsList = new ArrayList<>(); // clear everything
				return true;
			}
		}

		switch (eventType)
		{
			case ADD:
			{
				// Additions are appended, so a newly added news item always becomes the last row.
				return newsList.add(new NewsEntry(updateElement));
			}
			case REMOVE:
			{
				final int newsIx = findNewsIndex(updateElement);
				if (newsIx != -1)
				{
					newsList.remove(newsIx);
					return true;
				}
				return false;
			}
			// A change leaves the list as it is, so the row keeps its position.
			case CHANGE:
			{
				return true;
			}
			case NONE:
				// recreate whole list
				final Set<News> requestedNews = request.getNews();
				// Holds the monitor of the request's news set while copying it; the row order
				// follows that set's iteration order.
				synchronized (requestedNews)
				{
					this.newsList = new ArrayList<>();
					for (News news : requestedNews)
						newsList.add(new NewsEntry(news));
				}
				return true;
			default:
				LOGGER.warning("Unexpected event "+eventType+" for element "+updateElement);
				return false;
		}
	}
	
	/**
	 * A linear scan by identity, so each single-item update costs time proportional to the number
	 * of rows.
	 */
	private int findNewsIndex(final News n)
	{
		for (int i = 0; i < newsList.size(); i++)
			if (newsList.get(i).news == n)
				return i;
		return -1;
	}
	
	/**
	 * Calls {@link #makeList} and notifies the table of the changed rows - to be
	 * called on the event dispatch thread only.
	 */
	private void remakeList(final News updateElement, final NewsRequestManager.NewsUpdateType eventType)
	{
		assert EventQueue.isDispatchThread();
		
		// The old index must be found before makeList runs, because after a removal the entry can
		// no longer be found.
		final int updateElementOldIx;
		if (updateElement != null)
		{
			updateElementOldIx = findNewsIndex(updateElement);
			if (updateElementOldIx == -1)
			{
				// Removals or changes for unknown elements are ignored, and a second ADD of a
				// present element is refused, so rows never duplicate.
				if (eventType != NewsRequestManager.NewsUpdateType.ADD)
				{
					LOGGER.info(eventType + " for element not in list: " + updateElement);
					return;
				}
			}
			else if (eventType == NewsRequestManager.NewsUpdateType.ADD)
			{
				LOGGER.info(eventType + " for element already in list: " + updateElement);
				return;
			}
		}
		else
			updateElementOldIx = -1;
		
		// build the new list
		if (eventType == NewsRequestManager.NewsUpdateType.NONE || updateElement == null)
		{
			// A null element with a non-NONE type falls back to a full rebuild and a data-changed
			// event.
			if (eventType != NewsRequestManager.NewsUpdateType.NONE)
				LOGGER.warning("Got an update of type " + eventType + " with a null element - recreating whole list");
			makeList(null, NewsRequestManager.NewsUpdateType.NONE);
			fireTableDataChanged();
		}
		else
		{
			makeList(updateElement, eventType);
			if (eventType == NewsRequestManager.NewsUpdateType.REMOVE)
			{
				fireTableRowsDeleted(updateElementOldIx, updateElementOldIx);
			}
			else
			{
				// For ADD this is the last row. For CHANGE the old and new index are equal,
				// because makeList does not move rows.
				final int updateElementNewIx = findNewsIndex(updateElement);
				assert updateElementNewIx != -1;
				if (eventType == NewsRequestManager.NewsUpdateType.ADD)
					fireTableRowsInserted(updateElementNewIx, updateElementNewIx);
				else if (eventType == NewsRequestManager.NewsUpdateType.CHANGE)
					fireTableRowsUpdated(Math.min(updateElementOldIx, updateElementNewIx), Math.max(updateElementOldIx, updateElementNewIx));
			}
		}
	}

	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex)
	{
		if (rowIndex >= newsList.size())
			return null;
		final NewsEntry newsEntry = newsList.get(rowIndex);
		final News news = newsEntry.news;

		// Score always shows null. The headline and instrument columns go through the entry
		// caches, and their first render may start lookups that report back through
		// lookupChangeListener.
		switch (columnIndex)
		{
			case IX_SCORE:
				return null;
			case IX_CREATED_TIME:
				return news.getCreated();
			case IX_MODIFIED_TIME:
				return news.getModified();
			case IX_PRIORITY:
				return news.getPrio();
			case IX_SOURCE:
				return news.getSource();
			case IX_HEADLINE:
				return newsEntry.getHeadline(lookupChangeListener);
			case IX_KEYWORDS:
				return news.getKeywords();
			case IX_PRODUCTS:
				return news.getProducts();
			case IX_INSTRUMENT_IDS:
				return newsEntry.getInstrumentCSV(lookupChangeListener);
			case IX_COUNTRY:
				return news.getCountry();
			case IX_PROVIDER:
				return news.getProviderID();
			default:
				return null;
		}
	}

	@Override
	public int getCellStyle(int row, int column)
	{
		// The cell style depends only on the column; the row is ignored.
		return STYLE_DESCRIPTOR.getColumnCellStyleIndex(column);
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount()
	{
		return newsList.size();
	}
	
	/**
	 * Cancels the current request and forgets it, so a later makeList clears the rows instead of
	 * rebuilding them.
	 */
	public void dispose()
	{
		if (request != null)
		{
			environment.getNewsRequestManager().cancelRequest(request);
			request = null;
		}
	}
}
