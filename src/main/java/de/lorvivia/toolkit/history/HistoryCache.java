package de.lorvivia.toolkit.history;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Caches tick and aggregate history chunks per period through soft references, so the garbage
 * collector may drop them, and merges them with one shared live tick history whose range ends with
 * NOW. Mutating methods are synchronized on this instance; the debug getters assert that the
 * caller holds that lock.
 */
public class HistoryCache {

	protected static final Logger L = Logger.getLogger(HistoryCache.class.getName());

	/**
	 * A comparator that sorts cached chunks by their range. Chunks that have
	 * been garbage collected are sorted to the end.
	 */
	private static final CacheComparator CACHE_COMPARATOR = new CacheComparator();

	/**
	 * The TypeInfo keeps per-type data in the cache. This can be one of:
	 * <ul>
	 * <li> {@link TickTypeInfo} </li>
	 * <li> {@link AggregateTypeInfo} </li>
	 * </ul>
	 */
	private abstract static class TypeInfo<ACCEPTS extends Hist, PROVIDES extends ACCEPTS> {

		/**
		 * The delayedHistories list contains all {@link FeedableHistory} that
		 * have a range that ends with NOW, but have not yet gone through
		 * requesting cached chunks and live ticks.
		 */
		public final DelayedHistories<ACCEPTS, PROVIDES> delayedHistories;
		/**
		 * The cachedChunksByPeriod map contains all {@link History} that are to
		 * be considered when processing a period, sorted by period, and - within
		 * each period - by range.
		 */
		public final CachedChunksByPeriod<PROVIDES> cachedChunksByPeriod;
		/**
		 * The pendingChunksWithoutEnd list contains all pending {@link History}
		 * that ended with NOW.
		 */
		public final List<History<PROVIDES>> pendingChunksWithoutEnd;

		public TypeInfo() {
			delayedHistories = new DelayedHistories<ACCEPTS, PROVIDES>();
			cachedChunksByPeriod = new CachedChunksByPeriod<PROVIDES>();
			pendingChunksWithoutEnd = new ArrayList<History<PROVIDES>>();
		}

		public abstract FeedableHistory<ACCEPTS, PROVIDES> create(Calendar calendar, HistoryPeriod period,
				AbsoluteHistoryRange range);

		public abstract int request(FeedableHistory<? super PROVIDES, PROVIDES> chunk);

		public abstract void listenTo(History<PROVIDES> chunk);

	}

	private static class DelayedHistories<ACCEPTS extends Hist, PROVIDES extends ACCEPTS> extends
			ArrayList<FeedableHistory<ACCEPTS, PROVIDES>> {}

	/**
	 * Holds a history only softly; get() returns null once it has been collected, and callers must
	 * skip such entries.
	 */
	private static class CachedChunk<T extends Hist> extends SoftReference<History<T>> {

		public CachedChunk(History<T> history) {
			super(history);
		}

	}

	/**
	 * A List of {@link CachedChunk}s for a specific period.
	 */
	private static class CachedChunks<T extends Hist> extends ArrayList<CachedChunk<T>> {

		/**
		 * Marks the chunk as cached before adding it, so doRequest can tell requests already in
		 * the cache from new ones.
		 */
		public boolean cache(History<T> chunk) {
			chunk.setCached(true);
			return super.add(new CachedChunk<T>(chunk));
		}

	}

	private static class CachedChunksByPeriod<T extends Hist> extends HashMap<HistoryPeriod, CachedChunks<T>> {

		public void cache(History<T> chunk) {
			getCachedChunks(chunk.getPeriod()).cache(chunk);
		}

		public List<History<T>> debugGetAllCachedChunks() {
			List<History<T>> histories = new ArrayList<History<T>>();
			for (CachedChunks<T> chunks : values()) {
				for (CachedChunk<T> chunk : chunks) {
					History<T> history = chunk.get();
					if (history == null) {
						continue;
					}
					histories.add(history);
				}
			}
			return histories;
		}

		/**
		 * Gets an existing or creates a new CachedChunks for a specified period.
		 * @param period the period
		 * @return the CachedChunks instance
		 */
		public CachedChunks<T> getCachedChunks(HistoryPeriod period) {
			CachedChunks<T> cachedChunks = get(period);
			if (cachedChunks == null) {
				cachedChunks = new CachedChunks<T>();
				put(period, cachedChunks);
			}
			return cachedChunks;
		}

		/**
		 * Removes only the first entry whose referent is the same instance; an entry already
		 * collected never matches and stays in place.
		 */
		public void removeHistory(History<T> which) {
			CachedChunks<T> cachedChunks = get(which.getPeriod());
			if (cachedChunks != null) {
				for (Iterator<CachedChunk<T>> it = cachedChunks.iterator(); it.hasNext();) {
					SoftReference<History<T>> srh = it.next();
					History<T> history = srh.get();
					if (history == which) {
						it.remove();
						return;
					}
				}
			} else {
				L.warning("Pending chunk without end, but no cached chunks for its period: " + which);
			}
		}

	}

	/**
	 * Keeps the position of the replaced source so the order of sources is unchanged; with a null
	 * replacement the original is only removed.
	 */
	private static <T extends Hist> void maybeReplace(FeedableHistory<? super T, ?> history, History<T> original,
			History<T> replacement) {
		int originalIx = history.getSources().indexOf(original);
		if (originalIx != -1) {
			history.getSources().remove(originalIx);
			if (replacement != null) {
				history.getSources().add(originalIx, replacement);
			}
		}
	}

	private class TickTypeInfo extends TypeInfo<HistTick, HistTick> {

		public final HistTickProvider tickHistoryProvider;

		private final HistoryListener<HistTick> tickHistoryListener = new HistoryListener<HistTick>() {

			@Override
			public void historyChanged(History<? extends HistTick> which, HistoryChange what, int deletePos,
					int deleteLen, int addPos, int addLen) {
				L.info("which=" + which + ", what=" + what + ", deletePos=" + deletePos + ", deleteLen=" + deleteLen
						+ ", addPos=" + addPos + ", addLen=" + addLen);
				// Only completion matters; after it is handled the listener detaches itself, so
				// each pending chunk is processed at most once.
				if (what != HistoryListener.HistoryChange.COMPLETED) {
					return;
				}
				@SuppressWarnings("unchecked")
				History<HistTick> tickHistory = (History<HistTick>) which;
				// Aggregate histories may hold tick chunks as sources, so the aggregate delayed
				// list is also checked for the completed tick chunk.
				checkCompletion(tickHistory, tickTypeInfo, aggregateTypeInfo.delayedHistories);
				which.removeListener(this);
			}

		};

		public TickTypeInfo(HistTickProvider tickHistoryProvider) {
			super();
			this.tickHistoryProvider = tickHistoryProvider;
		}

		@Override
		public TickHistory create(Calendar calendar, HistoryPeriod period, AbsoluteHistoryRange range) {
			// Ticks use a millisecond period, aggregates any other field; create() in both
			// subclasses asserts this split.
			assert period.getField() == Calendar.MILLISECOND;
			return new TickHistory(calendar, period, range);
		}

		@Override
		public int request(FeedableHistory<? super HistTick, HistTick> chunk) {
			return tickHistoryProvider.requestHistTicks(chunk, chunk.getPeriod(), chunk.getRange());
		}

		@Override
		public void listenTo(History<HistTick> chunk) {
			chunk.addListener(tickHistoryListener);
		}

	}

	private class AggregateTypeInfo extends TypeInfo<Hist, HistAggregate> {

		private final HistoryListener<HistAggregate> aggregateHistoryListener = new HistoryListener<HistAggregate>() {
			@Override
			public void historyChanged(History<? extends HistAggregate> which, HistoryChange what, int deletePos,
					int deleteLen, int addPos, int addLen) {
				L.info("which=" + which + ", what=" + what + ", deletePos=" + deletePos + ", deleteLen=" + deleteLen
						+ ", addPos=" + addPos + ", addLen=" + addLen);
				if (what != HistoryListener.HistoryChange.COMPLETED) {
					return;
				}
				@SuppressWarnings("unchecked")
				History<HistAggregate> aggregateHistory = (History<HistAggregate>) which;
				checkCompletion(aggregateHistory, aggregateTypeInfo, null);
				which.removeListener(this);
			}
		};

		private final HistAggregateProvider aggregateHistoryProvider;

		public AggregateTypeInfo(HistAggregateProvider aggregateHistoryProvider) {
			super();
			this.aggregateHistoryProvider = aggregateHistoryProvider;
		}

		@Override
		public AggregateHistory create(Calendar calendar, HistoryPeriod period, AbsoluteHistoryRange range) {
			assert period.getField() != Calendar.MILLISECOND;
			return new AggregateHistory(calendar, period, range);
		}

		@Override
		public int request(FeedableHistory<? super HistAggregate, HistAggregate> chunk) {
			return aggregateHistoryProvider.requestHistAggregates(chunk, chunk.getPeriod(), chunk.getRange());
		}

		@Override
		public void listenTo(History<HistAggregate> chunk) {
			chunk.addListener(aggregateHistoryListener);
		}

	}

	private final Calendar calendar;

	private final TickTypeInfo tickTypeInfo;
	private final AggregateTypeInfo aggregateTypeInfo;

	/**
	 * The live {@link TickHistory}. That is, the entry in the cache that ends
	 * with NOW.
	 */
	private TickHistory liveHistory;

	/**
	 * Keeps track of the number of users of the liveHistory. If this reaches
	 * zero, any liveHistory is cached and removed.
	 */
	private int liveHistoryUsers;

	private final LiveTickProvider ticker;

	public HistoryCache(Calendar calendar, LiveTickProvider ticker, HistTickProvider tickHistoryProvider,
			HistAggregateProvider aggregateHistoryProvider) {
		liveHistoryUsers = 0;
		// Cloned so later changes to the caller's calendar do not shift the period boundaries
		// computed here.
		this.calendar = (Calendar) calendar.clone();
		this.ticker = ticker;
		tickTypeInfo = new TickTypeInfo(tickHistoryProvider);
		aggregateTypeInfo = new AggregateTypeInfo(aggregateHistoryProvider);
	}

	public List<History<?>> debugGetDelayedHistories() {
		assert Thread.holdsLock(this);
		List<History<?>> histories = new ArrayList<History<?>>();
		histories.addAll(tickTypeInfo.delayedHistories);
		histories.addAll(aggregateTypeInfo.delayedHistories);
		return histories;
	}

	public List<History<?>> debugGetPendingChunksWithoutEnd() {
		assert Thread.holdsLock(this);
		List<History<?>> histories = new ArrayList<History<?>>();
		histories.addAll(tickTypeInfo.pendingChunksWithoutEnd);
		histories.addAll(aggregateTypeInfo.pendingChunksWithoutEnd);
		return histories;
	}

	public List<History<?>> debugGetCachedChunks() {
		assert Thread.holdsLock(this);
		List<History<?>> histories = new ArrayList<History<?>>();
		histories.addAll(tickTypeInfo.cachedChunksByPeriod.debugGetAllCachedChunks());
		histories.addAll(aggregateTypeInfo.cachedChunksByPeriod.debugGetAllCachedChunks());
		return histories;
	}

	public TickHistory debugGetLiveHistory() {
		assert Thread.holdsLock(this);
		return liveHistory;
	}

	public int debugGetLiveHistoryUserCount() {
		assert Thread.holdsLock(this);
		return liveHistoryUsers;
	}

	/**
	 * Creates the liveHistory if necessary and then delegates adding the tick
	 * to it.
	 * @param histTick the histTick
	 * @return whether it has been a valid tick type
	 */
	public synchronized Hist.Acc addLiveHistTick(HistTick histTick) {
		assert liveHistoryUsers >= 0;
		// Without any NOW-ending history in use, ticks are rejected and no live history is built.
		if (liveHistoryUsers == 0) {
			return Hist.Acc.BADTYPE;
		}
		if (liveHistory == null) {
			// The live history starts at the first tick received and stays open to NOW; creating
			// it lets delayed histories finish.
			liveHistory = new TickHistory(calendar,
					new HistoryPeriod(EnumSet.of(HistTick.Type.LAST, HistTick.Type.BID, HistTick.Type.ASK,
							HistTick.Type.IND)), new AbsoluteHistoryRange(new HistoryMarker(histTick.when),
							HistoryMarker.NOW));
			checkDelayed();
		}
		switch (histTick.type) {
		case LAST:
		case BID:
		case ASK:
		case IND: {
			return liveHistory.add(liveHistory, histTick, null);
		}
		default:
			return Hist.Acc.BADTYPE;
		}
	}

	/**
	 * Called when a pending chunk without end has completed. The chunk is
	 * replaced in the cache by a clone with the range taken from its data, and
	 * the delayedHistories get that clone in place of the chunk in their
	 * sources.
	 *
	 * @param which the chunk
	 */
	protected synchronized <T extends Hist> void checkCompletion(History<T> which, TypeInfo<? super T, T> typeInfo,
			DelayedHistories<? super T, ?> extraDelayedHistoriesToCheck) {
		// Only chunks registered by doRequest as pending without end are handled; any other
		// notification is logged and ignored.
		if (typeInfo.pendingChunksWithoutEnd.remove(which)) {
			typeInfo.cachedChunksByPeriod.removeHistory(which);
			// The clone takes a fixed range from the received data, so the cache never keeps an
			// entry that ends with NOW.
			History<T> fixedChunk = which.cloneWithRangeFromData();
			if (fixedChunk != null) {
				typeInfo.cachedChunksByPeriod.cache(fixedChunk);
			}
			for (FeedableHistory<? super T, ?> history : typeInfo.delayedHistories) {
				maybeReplace(history, which, fixedChunk);
			}
			if (extraDelayedHistoriesToCheck != null) {
				for (FeedableHistory<? super T, ?> history : extraDelayedHistoriesToCheck) {
					maybeReplace(history, which, fixedChunk);
				}
			}
			// A delayed history may now end with a fixed range, so its gap up to the live history
			// can be requested.
			checkDelayed();
		} else {
			L.warning("Unexpected notification from: " + which);
		}

	}

	/**
	 * Attempts to finish each chunk in the delayedHistories lists. Should be
	 * called if either a new liveHistory has been created, or if a pending
	 * chunk ending with NOW completed.
	 */
	private void checkDelayed() {
		L.info("liveHistory=" + liveHistory);
		// Delayed histories can only be completed once a live history exists.
		if (liveHistory == null) {
			return;
		}
		checkDelayed(tickTypeInfo);
		checkDelayed(aggregateTypeInfo);
	}

	private <ACCEPTS extends Hist, PROVIDES extends ACCEPTS> void checkDelayed(TypeInfo<ACCEPTS, PROVIDES> typeInfo) {
		assert liveHistory != null;
		for (Iterator<FeedableHistory<ACCEPTS, PROVIDES>> it = typeInfo.delayedHistories.iterator(); it.hasNext();) {
			FeedableHistory<? super PROVIDES, PROVIDES> history = it.next();
			if (history.getSources().size() != 0) {
				History<?> lastSource = (History<?>) history.getSources().get(history.getSources().size() - 1);
				// A last source still ending with NOW is a pending request; the history stays
				// delayed until that request completes.
				if (lastSource.getRange().isEndNow()) {
					continue;
				}
				HistoryMarker startMarker = lastSource.getRange().getEnd();
				HistoryMarker endMarker = liveHistory.getRange().getStart();
				int cmp = startMarker.compareTo(endMarker);
				// A positive comparison means the stored data reaches past the first live tick;
				// this is only logged, and the live history is still attached.
				if (cmp > 0) {
					L.warning("Negative gap between end of existing history (" + startMarker
							+ ") and first live tick (" + endMarker + ")");
				} else if (cmp < 0) {
					L.info("Requesting fill of gap: " + startMarker + " - " + endMarker);
					// Align the gap start to the period boundary.
					long newTime = history.getPeriod().getStartTime(calendar, startMarker.getTime());
					if (newTime != startMarker.getTime()) {
						startMarker = new HistoryMarker(newTime);
						L.info("Changed gap start (to conform to period boundary) to: " + startMarker);
					}
					AbsoluteHistoryRange gapRange = new AbsoluteHistoryRange(startMarker, endMarker);
					doRequest(history, history.getPeriod(), gapRange, typeInfo);
				}
			}
			history.addLiveHistory(liveHistory);
			it.remove();
		}
	}

	private <T extends Hist> History<T> createSubRequest(FeedableHistory<? super T, T> chunk, HistoryPeriod period,
			AbsoluteHistoryRange range, TypeInfo<? super T, T> typeInfo) {
		// Month and week periods are requested as one-day periods; presumably they are then
		// combined from daily data.
		if (period.getField() == Calendar.MONTH || period.getField() == Calendar.WEEK_OF_YEAR) {
			period = new HistoryPeriod(Calendar.DAY_OF_MONTH, 1);
		}
		if (L.isLoggable(Level.FINEST)) {
			L.finest("period=" + period + ", range=" + range);
		}
		FeedableHistory<? super T, T> history = typeInfo.create(calendar, period, range);
		// Marks the request as started before request() is called, in case the provider delivers
		// data during that call.
		history.setRequestID(-1);
		chunk.addSource(history);
		// A request ending with NOW is tracked as pending and listened to before it is sent, as the
		// reply may complete it on the network thread at once; checkCompletion caches a fixed-range
		// clone of it.
		if (range.getEnd().isNow()) {
			typeInfo.pendingChunksWithoutEnd.add(history);
			typeInfo.listenTo(history);
		}
		int requestID = typeInfo.request(history);
		L.info("Started request " + requestID + " for period=" + period + ", range=" + range);
		// the request ID is stored negated
		history.setRequestID(-requestID);
		if (history.getRequestID() == 0) {
			L.warning("Here there be strangeness");
			return null;
		}
		return history;
	}

	/**
	 * Adds the matching cached chunks of the period as sources to the chunk
	 * and requests the missing parts of the range from the provider.
	 *
	 * @param chunk the chunk
	 * @param period the period
	 * @param range the range
	 */
	private <T extends Hist> void doRequest(FeedableHistory<? super T, T> chunk, HistoryPeriod period,
			AbsoluteHistoryRange range, TypeInfo<? super T, T> typeInfo) {

		if (L.isLoggable(Level.FINE)) {
			L.fine("===== START HISTORY CACHE CHECK (period=" + period + ", range=" + range + ") =====");
		}

		// Keeps track of the last existing marker, used so we can create new
		// network requests if there are no cache hits
		HistoryMarker lastMarker = range.getStart();
		HistoryMarker end = range.getEnd();
		// Relies on the list being sorted by range, so cached chunks are visited in order and the
		// gaps between them are found in one pass.
		CachedChunks<T> cachedChunks = typeInfo.cachedChunksByPeriod.getCachedChunks(period);
		int debugNum = 0;
		List<History<T>> newNetworkRequests = null;

		for (Iterator<CachedChunk<T>> it = cachedChunks.iterator(); it.hasNext();) {
			SoftReference<History<T>> ref = it.next();
			// we have a valid chunks list, let's see whether we might have all
			// or
			// parts of what we need in there
			History<T> potential = ref.get();
			debugNum++;
			if (potential == null) {
				if (L.isLoggable(Level.FINE)) {
					L.fine(debugNum + ": (garbage collected)");
				}
				it.remove();
				continue;
			}
			if (!potential.getPeriod().equals(period)) {
				L.warning(debugNum + ": " + potential + " (WRONG PERIOD)");
				continue;
			}
			/*
			 * This chunk doesn't even touch the range requested - we're not
			 * interested.
			 */
			if (range.getStart().compareTo(potential.getRange().getEnd()) >= 0) {
				if (L.isLoggable(Level.FINE)) {
					L.fine(debugNum + ": " + potential + " (ends before requested start)");
				}
				continue;
			}
			/*
			 * Same as above, but from the other side.
			 */
			if (range.getEnd().compareTo(potential.getRange().getStart()) <= 0) {
				if (L.isLoggable(Level.FINE)) {
					L.fine(debugNum + ": " + potential + " (starts after requested end)");
				}
				continue;
			}
			/*
			 * Now we've established there's some sort of relevant overlap. We
			 * may, however, not have the beginning.
			 */
			if (lastMarker.compareTo(potential.getRange().getStart()) < 0) {
				AbsoluteHistoryRange requestRange = new AbsoluteHistoryRange(lastMarker, potential.getRange()
						.getStart());
				if (L.isLoggable(Level.FINE)) {
					L.fine("*: Adding network request for range: " + requestRange);
				}
				History<T> newNetworkRequest = createSubRequest(chunk, period, requestRange, typeInfo);
				if (newNetworkRequests == null) {
					newNetworkRequests = new ArrayList<History<T>>();
				}
				newNetworkRequests.add(newNetworkRequest);
			}
			/*
			 * If we got this far, we've got a cache hit, so the cached chunk is
			 * added as a source of the chunk.
			 */
			if (L.isLoggable(Level.FINE)) {
				L.fine(debugNum + ": " + potential);
			}
			chunk.addSource(potential);
			lastMarker = potential.getRange().getEnd();
			// Rounds the chunk's end down to a period start so that a partial last period is
			// requested again; a chunk ending at 10:30 with an hourly period continues from 10:00.
			long potentialEndTime = lastMarker.getTickDate().getTime();
			long periodEndTime = period.getStartTime(calendar, potentialEndTime);
			if (periodEndTime != potentialEndTime) {
				lastMarker = new HistoryMarker(periodEndTime);
			}
		}
		if (lastMarker.compareTo(end) < 0) {
			AbsoluteHistoryRange requestRange = new AbsoluteHistoryRange(lastMarker, end);
			if (L.isLoggable(Level.FINE)) {
				L.fine("*: Adding network request for END range: " + requestRange);
			}
			createSubRequest(chunk, period, requestRange, typeInfo);
		}
		if (L.isLoggable(Level.FINE)) {
			List<? extends History<?>> sources = chunk.getSources();
			L.fine("===== Adding new network requests (total sources=" + sources.size() + ")");
			debugNum = 0;
			for (History<?> source : sources) {
				debugNum++;
				L.fine(debugNum + ": already cached=" + source.isCached());
			}
		}
		/*
		 * Cache the newly created network requests.
		 */
		int numAdded = 0;
		// Only the gap requests are cached here; the end request is cached in checkCompletion
		// after it completes, if its end is NOW.
		if (newNetworkRequests != null) {
			for (History<T> source : newNetworkRequests) {
				if (!source.isCached()) {
					cachedChunks.cache(source);
					numAdded++;
				}
			}
		}
		/*
		 * Sort the cache if we actually have cached something (since the cache
		 * used to be sorted before we did the additions, we only have to sort if
		 * we actually have something to cache).
		 */
		if (numAdded > 0) {
			// Entries whose referent was collected sort to the end; the following doRequest
			// removes them as it meets them.
			Collections.sort(cachedChunks, CACHE_COMPARATOR);
		}
		L.fine("===== END HISTORY CACHE CHECK =====");
	}

	/**
	 * Requests a specific period and range of tick history.
	 *
	 * @param period the period
	 * @param range the range
	 * @return the History
	 */
	public History<HistTick> requestTickHistory(HistoryPeriod period, AbsoluteHistoryRange range) {
		return requestHistory(period, range, tickTypeInfo);
	}

	/**
	 * Requests a specific period and range of aggregate history.
	 *
	 * @param period the period
	 * @param range the range
	 * @return the History
	 */
	public History<HistAggregate> requestAggregateHistory(HistoryPeriod period, AbsoluteHistoryRange range) {
		return requestHistory(period, range, aggregateTypeInfo);
	}

	/**
	 * Requests a specific period and range of history.
	 *
	 * @param period the period
	 * @param range the range
	 * @param typeInfo the typeInfo
	 * @return the FeedableHistory providing the history data requested
	 */
	private synchronized <ACCEPTS extends Hist, PROVIDES extends ACCEPTS> History<PROVIDES> requestHistory(
			HistoryPeriod period, AbsoluteHistoryRange range, TypeInfo<ACCEPTS, PROVIDES> typeInfo) {
		if (L.isLoggable(Level.FINEST)) {
			L.finest("period=" + period + ", range=" + range);
		}
		FeedableHistory<ACCEPTS, PROVIDES> chunk = typeInfo.create(calendar, period, range);
		// Every NOW-ending request counts as one user of the live history; releaseHistory must be
		// called exactly once for each of them.
		if (range.isEndNow()) {
			liveHistoryUsers++;
			// The tick listener is registered only for the first user, so it is not added twice.
			if (liveHistoryUsers == 1) {
				ticker.addLiveHistTickListener(this);
			}
			if (liveHistory == null) {
				if (L.isLoggable(Level.FINE)) {
					L.fine("Delaying request: " + chunk);
				}
				// Without a live history the chunk waits here; checkDelayed fills the gap and
				// attaches live data once the first tick arrives.
				typeInfo.delayedHistories.add(chunk);
			}
		}
		/*
		 * Setup done, let's do something. Request any cached chunks and the
		 * missing history, and add the liveHistory if there is one.
		 */
		startChunk(chunk, typeInfo);
		return chunk;
	}

	private <ACCEPTS extends Hist, PROVIDES extends ACCEPTS> void startChunk(FeedableHistory<ACCEPTS, PROVIDES> chunk,
			TypeInfo<ACCEPTS, PROVIDES> typeInfo) {
		HistoryPeriod period = chunk.getPeriod();
		AbsoluteHistoryRange range = chunk.getRange();
		if (!range.isStartNow()) {
			HistoryMarker end = range.getEnd();
			// Stored history is only needed up to the first live tick; from there the live history
			// supplies the data.
			if (end.isNow() && liveHistory != null) {
				end = liveHistory.getRange().getStart();
			}
			doRequest(chunk, period, new AbsoluteHistoryRange(range.getStart(), end), typeInfo);
			if (L.isLoggable(Level.FINEST)) {
				L.finest("Chunk state after cache request: " + chunk);
			}
		}
		if (range.isEndNow() && liveHistory != null) {
			chunk.addLiveHistory(liveHistory);
			L.finest("Added live history as source");
		}
		if (range.isStartNow()) {
			// We have no chunks in the history, but the updates
			// from a live history shall be enough to notify that
			// we're done for sure.
			L.finest("Only live history has been requested, triggering HISTORYCHANGED_NOTHING");
			// A range that starts NOW has no stored part, so listeners are notified right away
			// instead of waiting for completion.
			chunk.fireHistChanged(HistoryListener.HistoryChange.NOTHING, 0, 0, 0, 0);
		} else if (!chunk.isWaiting()) {
			L.finest("Chunk is complete");
			chunk.complete();
		}
	}

	/**
	 * Releases an existing history. If its range ends with NOW, the user count
	 * of the liveHistory is decremented; when it reaches zero, the liveHistory
	 * is cached and the live tick listener removed.
	 *
	 * @param history the history
	 */
	public synchronized void releaseHistory(History<?> history) {
		// A history not ending with NOW never counted as a user, so nothing is decremented for it.
		if (history.getRange().isEndNow()) {
			liveHistoryUsers--;
			if (liveHistoryUsers == 0) {
				if (liveHistory != null) {
					// The live data is kept in the cache under a fixed range before the live
					// history is dropped, so later requests can reuse it.
					TickHistory cachableLiveHistory = liveHistory.cloneWithRangeFromData();
					if (cachableLiveHistory != null) {
						tickTypeInfo.cachedChunksByPeriod.cache(cachableLiveHistory);
					}
				}
				liveHistory = null;
				ticker.removeLiveHistTickListener(this);
			}
			tickTypeInfo.delayedHistories.remove(history);
			aggregateTypeInfo.delayedHistories.remove(history);
		}
	}

	private static class CacheComparator implements Comparator<CachedChunk<?>> {

		@Override
		public int compare(CachedChunk<?> sh1, CachedChunk<?> sh2) {
			// Both referents may have been collected; equal referents, including two nulls,
			// compare as equal.
			History<?> history1 = sh1.get();
			History<?> history2 = sh2.get();
			if (history1 == history2) {
				return 0;
			}
			if (history1 == null) {
				return +1;
			}
			if (history2 == null) {
				return -1;
			}
			return history1.getRange().compareTo(history2.getRange());
		}

	}

}
