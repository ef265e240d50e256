/*
 * Holds one news item's metadata and builds three derived, lazily computed views of it: a pretty
 * headline, the body text and a Lucene MemoryIndex. The pretty headline is the headline with each
 * "{SYMB:...}" placeholder replaced by the symbol of an instrument lookup. That work goes through
 * a PrettyHeadlineGetter kept on the item, which is either a completed getter or an in-progress
 * one that waits on its lookups and then installs a completed getter and hands its recipients
 * over. Body requests are recorded in bodyInterest and sent through QuoteNetHandler, and
 * bodyArrived stores the reply and notifies the waiting recipients. Mutable state is guarded by
 * the News monitor, and the body and index are held through SoftReferences, so they may be rebuilt
 * or requested again.
 */
package de.lorvivia.xtpclient.news;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.scripting.ScriptGettable;
import de.lorvivia.toolkit.scripting.ScriptUpdatableValue;
import de.lorvivia.xtpclient.LuceneUtilities;
import de.lorvivia.xtpclient.lookup.AsyncInstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.InstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.memory.MemoryIndex;

/**
 * Identity is the numeric id alone: equals and hashCode ignore every mutable field, so an item
 * changed by set stays the same key in hashed collections.
 */
public final class News {
    private static final Logger logger = Logger.getLogger(News.class.getName());

    /**
     * State of the pretty headline; one instance at a time lives in prettyHeadlineGetter, and
     * callers of the listener methods hold the News lock.
     */
    private static interface PrettyHeadlineGetter {
        public boolean isComplete();
        public String getPrettyHeadline();
        public void addListener(News news, PrettyHeadlineRecipient phr);
        public void setListeners(News news, PrettyHeadlineRecipient[] prettyHeadlineRecipients);
        public PrettyHeadlineRecipient[] getListeners();
    }

    /**
     * Final state: the substituted headline is computed once in the constructor, and any recipient
     * added later is called back at once on the caller's thread, so no recipients are stored.
     */
    private static class CompletedPrettyHeadlineGetter implements PrettyHeadlineGetter {
        private final String prettyHeadline;
        public CompletedPrettyHeadlineGetter(News news, String headline, InstrumentExchangeLookup[] inlineLookups) {
            // inlineLookups is null when the headline had no usable placeholder, and then the
            // headline is kept verbatim; for example a lookup whose getID gives "ABC.DE" and
            // getSymbol "ABC" turns "Up {SYMB:ABC.DE}" into "Up ABC".
            if (inlineLookups != null) {
                for (InstrumentExchangeLookup lookup : inlineLookups) {
                    // String.replace substitutes every occurrence, so a placeholder repeated in
                    // the headline, which yields only one lookup, is replaced everywhere.
                    headline = headline.replace("{SYMB:" + lookup.getID() + "}", lookup.getSymbol());
                }
            }
            this.prettyHeadline = headline;
        }
        @Override
        public boolean isComplete() {
            return true;
        }
        @Override
        public String getPrettyHeadline() {
            return prettyHeadline;
        }
        @Override
        public void setListeners(News news, PrettyHeadlineRecipient[] prettyHeadlineRecipients) {
            if (prettyHeadlineRecipients != null) {
                for (PrettyHeadlineRecipient prettyHeadlineRecipient : prettyHeadlineRecipients) {
                    addListener(news, prettyHeadlineRecipient);
                }
            }
        }
        @Override
        public void addListener(News news, PrettyHeadlineRecipient phr) {
            phr.newsPrettyHeadlineArrived(news, prettyHeadline);
        }
        @Override
        public PrettyHeadlineRecipient[] getListeners() {
            return null;
        }
    }
    /**
     * Waiting state: keeps the raw headline, the distinct lookups and the recipients so far; it
     * listens to no lookup until its first recipient arrives, and once none is LOOKING it installs
     * a completed getter on the News and passes its recipients on.
     */
    private static class InProgressPrettyHeadlineGetter implements PrettyHeadlineGetter {
        private final News news;
        private final String headline;
        private final InstrumentExchangeLookup[] inlineLookups;
        /**
         * Null until the first recipient; replaced by a one-longer copy on each add, guarded by
         * the News lock, and cleared at handover.
         */
        private PrettyHeadlineRecipient[] prettyHeadlineRecipients;

        public InProgressPrettyHeadlineGetter(News news, String headline, InstrumentExchangeLookup[] inlineLookups) {
            this.news = news;
            this.headline = headline;
            this.inlineLookups = inlineLookups;
        }
        /**
         * One shared listener instance, so the object that was added to each lookup is the same
         * one removed from it; every change triggers a full recheck.
         */
        private final Lookup.ChangeListener lookupListener = new Lookup.ChangeListener() {
            @Override
            public void lookupChanged(Lookup lookup) {
                recheckLookups();
            }
        };
        /**
         * Unregisters from each finished lookup in array order and stops at the first one still
         * LOOKING, because that lookup's own change will call back here; it runs from
         * startListening and from lookup change callbacks.
         */
        private void recheckLookups() {
            for (InstrumentExchangeLookup lookup : inlineLookups) {
                synchronized(lookup) {
                    if (lookup.getState() != Lookup.State.LOOKING) {
                        lookup.removeLookupChangeListener(lookupListener);
                    } else {
                        // Still waiting for one, don't bother with the rest.
                        return;
                    }
                }
            }

            // If we reach here, everything is done
            // Synchronize on news to protect prettyHeadlineRecipients.
            // @todo We probably don't actually need the synchronized(lookup)
            // stuff above, the synchronized(news) should suffice.
            synchronized (news) {
                // A getter already replaced, by set after a headline change or by an earlier
                // completed recheck, must neither overwrite the current getter nor deliver its old
                // headline.
                if (news.prettyHeadlineGetter != this) {
                    return;
                }

                // If we get here, we're all done.
                CompletedPrettyHeadlineGetter cphg = new CompletedPrettyHeadlineGetter(news, headline, inlineLookups);
                // Installed before dispatch, so a recipient that asks the News for its pretty
                // headline during the callback already finds the completed getter.
                news.prettyHeadlineGetter = cphg;

                // Now dispatch via the cphg when re-setting the listeners
                PrettyHeadlineRecipient[] localPrettyHeadlineRecipients = prettyHeadlineRecipients;
                // Cleared before the handover so this getter holds no recipients once they belong
                // to the completed one.
                prettyHeadlineRecipients = null;
                cphg.setListeners(news, localPrettyHeadlineRecipients);
            }
        }

        @Override
        public boolean isComplete() {
            return false;
        }
        @Override
        public String getPrettyHeadline() {
            // While lookups are pending this is the raw headline with its placeholders still in
            // it.
            return headline;
        }
        @Override
        public void setListeners(News news, PrettyHeadlineRecipient[] prettyHeadlineRecipients) {
            // Used by set to move recipients from the previous getter; if every lookup has already
            // finished, this completes and dispatches during the call.
            assert Thread.holdsLock(news);
            this.prettyHeadlineRecipients = prettyHeadlineRecipients;
            startListening();
        }

        /**
         * Registers only on lookups still LOOKING, then rechecks, so lookups that were never
         * pending, or that finished before registration, are still counted as done.
         */
        private void startListening() {
            assert Thread.holdsLock(news);

            for (InstrumentExchangeLookup lookup : inlineLookups) {
                synchronized(lookup) {
                    if (lookup.getState() == Lookup.State.LOOKING) {
                        lookup.addLookupChangeListener(lookupListener);
                    }
                }
            }
            recheckLookups();
        }

        @Override
        public void addListener(News news, PrettyHeadlineRecipient phr) {
            assert Thread.holdsLock(news);
            assert this.news == news;
            // The first recipient is what starts listening to the lookups; later ones only join
            // the array, since listening is already active.
            if (prettyHeadlineRecipients == null) {
                prettyHeadlineRecipients = new PrettyHeadlineRecipient[] {phr};
                startListening();
            } else {
                // Duplicates are not filtered, so a recipient added twice is called twice.
                PrettyHeadlineRecipient[] newPrettyHeadlineRecipients = new PrettyHeadlineRecipient[prettyHeadlineRecipients.length+1];
                System.arraycopy(prettyHeadlineRecipients, 0, newPrettyHeadlineRecipients, 0, prettyHeadlineRecipients.length);
                newPrettyHeadlineRecipients[newPrettyHeadlineRecipients.length-1] = phr;
                prettyHeadlineRecipients = newPrettyHeadlineRecipients;
            }
        }
        @Override
        public PrettyHeadlineRecipient[] getListeners() {
            return prettyHeadlineRecipients;
        }
    }
    /**
     * Scans for "{SYMB:" placeholders and makes one AsyncInstrumentExchangeLookup per distinct
     * inner text. The scan stops at a placeholder with fewer than four following characters or
     * with no closing "}". Inner text shorter than three characters or lacking a "." is skipped
     * with a warning, and scanning resumes after its "}".
     */
    private static PrettyHeadlineGetter createPrettyHeadlineGetter(News news, String newsHeadline) {
        assert Thread.holdsLock(news);
        Map<String, InstrumentExchangeLookup> lookups = null;
        int startIx = 0;
        String prefix = "{SYMB:";
        int prefixLen = prefix.length();
        int ix;
        while ((ix = newsHeadline.indexOf(prefix, startIx)) != -1) {
            // The prefix is 6 characters long; for a placeholder at index 10 in a 19-character
            // headline, 10+6+4=20 > 19, so scanning ends there, since three symbol characters plus
            // "}" need four.
            if (ix + prefixLen + 4 > newsHeadline.length()) {
                logger.warning("Weird headline with \"" + prefix + "\" but insufficient following characters: " + newsHeadline);
                break;
            }
            int symbolStartIx = ix + prefixLen;
            int symbolEndIx = newsHeadline.indexOf('}', symbolStartIx);
            if (symbolEndIx == -1) {
                logger.warning("Weird headline with \"" + prefix + "\" but no following \"}\": " + newsHeadline);
                break;
            }
            // Continue searching after the closing "}".
            startIx = symbolEndIx + 1;

            // For example "{SYMB:AB}" gives an end minus start of 2 and is skipped, while
            // "{SYMB:A.B}" gives 3 and, having a ".", is kept.
            if (symbolEndIx - symbolStartIx < 3) {
                logger.warning("Weird headline with too-short symbol at " + symbolStartIx + ": " + newsHeadline);
                continue;
            }

            String symbol = newsHeadline.substring(ix+prefixLen, symbolEndIx);
            if (symbol.indexOf('.') == -1) {
                logger.warning("Weird headline with symbol at " + symbolStartIx + " lacking a \".\": " + newsHeadline);
                continue;
            }

            // The map is created lazily, so null after the loop means no valid placeholder; a
            // repeated inner text such as "X.Y" twice yields a single lookup.
            if (lookups == null) {
                lookups = new HashMap<String, InstrumentExchangeLookup>();
            } else if (lookups.containsKey(symbol)) {
                continue;
            }

            InstrumentExchangeLookup lookup = new AsyncInstrumentExchangeLookup(symbol);
            lookups.put(symbol, lookup);
        }

        if (lookups == null) {
            // Malformed placeholders stay in the headline unchanged, since no lookup exists for
            // them.
            return new CompletedPrettyHeadlineGetter(news, newsHeadline, null);
        } else {
            // HashMap value order is unspecified, so the order of lookups here is not their order
            // in the headline.
            return new InProgressPrettyHeadlineGetter(news, newsHeadline, lookups.values().toArray(new InstrumentExchangeLookup[lookups.size()]));
        }
    }

    /**
     * Callback interface used to obtain the pretty headline (i.e. with symbols
     * inlined).
     */
    public interface PrettyHeadlineRecipient {
        public void newsPrettyHeadlineArrived(News news, String prettyHeadline);
    }

    // Lucene fields of a news item
    public static final NewsLuceneFieldDef PRIO_LUCENE_FIELD;
    public static final NewsLuceneFieldDef PRODUCTS_LUCENE_FIELD;
    public static final NewsLuceneFieldDef SOURCE_LUCENE_FIELD;
    public static final NewsLuceneFieldDef KEYWORDS_LUCENE_FIELD;
    public static final NewsLuceneFieldDef ISINS_LUCENE_FIELD;
    public static final NewsLuceneFieldDef COUNTRY_LUCENE_FIELD;
    public static final NewsLuceneFieldDef HEADLINE_LUCENE_FIELD;
    public static final NewsLuceneFieldDef BODY_LUCENE_FIELD;
    /**
     * Pairs a field definition with an extractor that reads that field's text from a News.
     */
    private static abstract class NewsLuceneFieldDef extends LuceneUtilities.LuceneFieldDef {
        public NewsLuceneFieldDef(String id, Analyzer analyzer, boolean def) {
            super(id, analyzer, def);
        }
        abstract String getVal(News news);
    }
    /**
     * Each public constant is assigned inside this array initializer, so the constants and the
     * array share the same instances; cacheMemoryIndex relies on this when it compares a
     * definition to BODY_LUCENE_FIELD by identity.
     */
    public static final LuceneUtilities.LuceneFieldDefs<NewsLuceneFieldDef> LUCENE_FIELDS = new LuceneUtilities.LuceneFieldDefs<NewsLuceneFieldDef>(new NewsLuceneFieldDef [] {
        PRIO_LUCENE_FIELD = new NewsLuceneFieldDef("prio", LuceneUtilities.KEYWORD_ANALYZER, true) {
            @Override
            public String getVal(News news) {
                // The priority is indexed as its decimal text, for example 3 as "3".
                return Integer.toString(news.prio);
            }
        },
        PRODUCTS_LUCENE_FIELD = new NewsLuceneFieldDef("products", LuceneUtilities.STANDARD_ANALYZER, true) {
            @Override
            public String getVal(News news) {
                return news.products;
            }
        },
        SOURCE_LUCENE_FIELD = new NewsLuceneFieldDef("source", LuceneUtilities.STANDARD_ANALYZER, true) {
            @Override
            public String getVal(News news) {
                return news.source;
            }
        },
        KEYWORDS_LUCENE_FIELD = new NewsLuceneFieldDef("keywords", LuceneUtilities.STANDARD_ANALYZER, true) {
            @Override
            public String getVal(News news) {
                return news.keywords;
            }
        },
        ISINS_LUCENE_FIELD = new NewsLuceneFieldDef("isins", LuceneUtilities.STANDARD_ANALYZER, true) {
            @Override
            public String getVal(News news) {
                // Joins the ISINs into one space-separated string, and expects a non-null isins
                // array, as Arrays.asList needs one.
                return Util.collectionToSV(Arrays.asList(news.isins), null, " ");
            }
        },
        COUNTRY_LUCENE_FIELD = new NewsLuceneFieldDef("country", LuceneUtilities.STANDARD_ANALYZER, true) {
            @Override
            public String getVal(News news) {
                return news.country;
            }
        },
        HEADLINE_LUCENE_FIELD = new NewsLuceneFieldDef("headline", LuceneUtilities.STANDARD_ANALYZER, true) {
            @Override
            public String getVal(News news) {
                // @todo Should we use the pretty headline?
                return news.headline;
            }
        },
        // Lazy-loaded; the body is added separately once it is available.
        BODY_LUCENE_FIELD = new NewsLuceneFieldDef("body", LuceneUtilities.STANDARD_ANALYZER, false) {
            @Override
            public String getVal(News news) {
                return null;
            }
        },
    });

    // Variables from constructor, final.
    /** News ID */
    public final int id;

    // General changing variables, mutex'd under itself
    private String providerID;
    private Date created;
    private Date modified;
    private int prio;
    private String products;
    private String source;
    private String keywords;
    private String[] isins;
    private String headline;
    /**
     * @todo Do I need to store the full headline or can I just use the
     * pretty version, whatever it winds up being?
     */
    private PrettyHeadlineGetter prettyHeadlineGetter;
    private String country;
    /**
     * The collector may clear this, and then getCachedBody returns null and the body must be
     * requested again.
     */
    private SoftReference<String> body;

    /**
     * Recipients waiting for the body; as a HashSet it calls a recipient registered twice only
     * once, it is null when no one waits, and bodyArrived drains it.
     */
    private Set<NewsBodyRecipient> bodyInterest;

    // Cached Lucene memory index and whether it already contains the body
    private SoftReference<MemoryIndex> indexCache;
    /**
     * True only after the body field has been added to the cached index; it is reset whenever the
     * index is rebuilt or dropped.
     */
    private boolean indexCacheHasBody;

    /**
     * The pretty-headline getter, body and index start null and are built on demand.
     */
    public News(int id, String providerid, Date created, Date modified, int prio, String products, String source, String keywords, String[] isins, String country, String headline) {
        this.id = id;
        this.providerID = providerid;
        this.created = created;
        this.modified = modified;
        this.prio = prio;
        this.products = products;
        this.source = source;
        this.keywords = keywords;
        this.isins = isins;
        this.headline = headline;
        this.country = country;
    }

    /**
     * Replaces all mutable fields in place and drops the cached body and memory index.
     */
    public synchronized void set(String providerID, Date created, Date modified, int prio, String products, String source, String keywords, String[] isins, String country, String headline) {
        this.providerID = providerID;
        this.created = created;
        this.modified = modified;
        this.prio = prio;
        this.products = products;
        this.source = source;
        this.keywords = keywords;
        this.isins = isins;
        this.country = country;
        // Body and index are dropped because the index was built from the old field values;
        // bodyInterest is kept, so pending body recipients stay registered.
        this.body = null;
        this.indexCache = null;
        this.indexCacheHasBody = false;
        // If the headline changes, we need to start over with the pretty
        // headline.
        if (headline != this.headline && (headline == null || !headline.equals(this.headline))) {
            this.headline = headline;
            if (this.prettyHeadlineGetter != null) {
                // Recipients still waiting on the old headline are moved to a fresh getter for the
                // new one; the old in-progress getter later finds it is no longer current and
                // returns.
                PrettyHeadlineRecipient[] oldListeners = prettyHeadlineGetter.getListeners();
                if (oldListeners != null) {
                    this.prettyHeadlineGetter = createPrettyHeadlineGetter(this, headline);
                    this.prettyHeadlineGetter.setListeners(this, oldListeners);
                } else {
                    // Without waiting recipients, for example with a completed getter, dropping it
                    // lets the next request rebuild from the new headline.
                    this.prettyHeadlineGetter = null;
                }
            }
        }
    }
    public String getProviderID() {
        return providerID;
    }
    public Date getCreated() {
        return created;
    }
    public Date getModified() {
        return modified;
    }
    public int getPrio() {
        return prio;
    }
    public String getProducts() {
        return products;
    }
    @ScriptGettable
    public String getSource() {
        return source;
    }
    public String getKeywords() {
        return keywords;
    }
    public String[] getISINs() {
        return isins;
    }
    /**
     * The raw headline, without any substitution of symbols.
     */
    @ScriptGettable(id="headline_raw")
    public String getHeadline() {
        return headline;
    }
    /**
     * The pretty headline, with symbols substituted.
     * This is exposed to scripts as "headline".
     */
    @ScriptGettable(id={"headline", ""})
    public ScriptUpdatableValue<String> getPrettyHeadline() {
        // An unfinished headline yields an updatable value whose first added listener registers
        // one recipient with the News, which later fans the pretty headline out to every listener
        // collected by then.
        synchronized(this) {
            if (prettyHeadlineGetter == null) {
                prettyHeadlineGetter = createPrettyHeadlineGetter(this, headline);
            }
            if (prettyHeadlineGetter.isComplete()) {
                return new ScriptUpdatableValue.ScriptFixedValue<String>(prettyHeadlineGetter.getPrettyHeadline());
            }
            // The initial value is the raw headline, placeholders included.
            return new ScriptUpdatableValue<String>(headline, true /* might change */) {
                List<ScriptUpdatableValue.UpdateListener<? super String>> listeners;
                @Override
                public void doAddUpdateListener(final ScriptUpdatableValue.UpdateListener<? super String> listener) {
                    final ScriptUpdatableValue<String> suv = this;
                    synchronized(News.this) {
                        // Only the first listener registers with obtainPrettyHeadline; if that
                        // completes inside the call, the listener receives the value before
                        // doAddUpdateListener returns.
                        if (listeners == null) {
                            listeners = new ArrayList<ScriptUpdatableValue.UpdateListener<? super String>>();
                            listeners.add(listener);

                            News.this.obtainPrettyHeadline(new PrettyHeadlineRecipient() {
                                @Override
                                public void newsPrettyHeadlineArrived(News n, String prettyHeadline) {
                                    // Every dispatch path, recheckLookups, set and addListener on
                                    // a completed getter, runs under the News lock, which this
                                    // assertion checks.
                                    assert Thread.holdsLock(News.this);
                                    // Ignore this if the listener was removed or
                                    // we've been notified already.
                                    if (listeners != null) {
                                        // The list is copied and cleared before callbacks run; a
                                        // listener added after that starts a new list and
                                        // registers again, then receives the finished headline at
                                        // once.
                                        List<ScriptUpdatableValue.UpdateListener<? super String>> listenersClone = new ArrayList<ScriptUpdatableValue.UpdateListener<? super String>>(listeners);
                                        // Empty to prevent any more callbacks
                                        listeners = null;
                                        for (ScriptUpdatableValue.UpdateListener<? super String> ul : listenersClone) {
                                            ul.scriptValueUpdated(suv, prettyHeadline);
                                        }
                                    }
                                }
                            });
                        } else {
                            listeners.add(listener);
                        }
                    }
                }
                @Override
                public void removeUpdateListener(ScriptUpdatableValue.UpdateListener<? super String> listener) {
                    synchronized(News.this) {
                        // Removing after notification does nothing; removing every listener leaves
                        // an empty list, and the registered recipient still fires but notifies
                        // nobody.
                        if (listeners != null) {
                            listeners.remove(listener);
                        }
                    }
                }
            };
        }
    }
    @ScriptGettable
    public String getCountry() {
        return country;
    }
    /**
     * Returns the body if it is cached, otherwise a value that requests the
     * body once a listener is added and updates when it arrives.
     */
    @ScriptGettable
    public synchronized ScriptUpdatableValue<String> getBody() {
        // A cached body gives a fixed value; otherwise the returned value starts as null and
        // requests the body only when its first listener is added.
        String cachedBody = getCachedBody();
        if (cachedBody != null) {
            return new ScriptUpdatableValue.ScriptFixedValue<String>(cachedBody);
        }
        return new ScriptUpdatableValue<String>(null /*body*/, true /* might change */) {
            List<ScriptUpdatableValue.UpdateListener<? super String>> listeners;
            // Copies and clears the listeners under this value's own monitor, not the News lock,
            // then calls them outside it.
            private void notifyListeners(String body) {
                List<ScriptUpdatableValue.UpdateListener<? super String>> listenersClone;
                synchronized(this) {
                    // Ignore this if the listener was removed or we've been
                    // notified already.
                    if (listeners != null) {
                        listenersClone = new ArrayList<ScriptUpdatableValue.UpdateListener<? super String>>(listeners);
                        // Empty to prevent any more callbacks
                        listeners = null;
                    } else {
                        listenersClone = Collections.emptyList();
                    }
                }
                for (ScriptUpdatableValue.UpdateListener<? super String> ul : listenersClone) {
                    ul.scriptValueUpdated(this, body);
                }
            }
            @Override
            public void doAddUpdateListener(ScriptUpdatableValue.UpdateListener<? super String> listener) {
                synchronized(this) {
                    // The first listener calls obtainBody, which may answer at once if the body is
                    // now cached; notifyListeners then re-enters this monitor, which Java allows.
                    if (listeners == null) {
                        listeners = new ArrayList<ScriptUpdatableValue.UpdateListener<? super String>>();
                        listeners.add(listener);
                        News.this.obtainBody(new NewsBodyRecipient() {
                            @Override
                            public void newsBodyArrived(News n, String body) {
                                notifyListeners(body);
                            }
                        });
                    } else {
                       listeners.add(listener);
                    }
                }
            }
            @Override
            public void removeUpdateListener(ScriptUpdatableValue.UpdateListener<? super String> listener) {
                synchronized(this) {
                    if (listeners != null) {
                        listeners.remove(listener);
                    }
                }
            }
        };
    }

    /**
     * An item counts as active from created to the later of created and modified; for created 100
     * and modified 50, the range 120 to 200 gives end time 100 < 120, so false, while 90 to 100
     * gives true, and both dates must be non-null.
     */
    public synchronized boolean isActiveInRange(long start, long end) {
        long createdMillis = created.getTime();
        if (createdMillis > end) {
            return false;
        }

        long endTime = Math.max(createdMillis, modified.getTime());
        return endTime >= start;
    }

    /**
     * The recipient is called at once under this lock when the getter is complete, otherwise it is
     * stored until the lookups finish, and a headline change through set carries it over.
     */
    public synchronized void obtainPrettyHeadline(PrettyHeadlineRecipient phr) {
        if (prettyHeadlineGetter == null) {
            prettyHeadlineGetter = createPrettyHeadlineGetter(this, headline);
        }
        prettyHeadlineGetter.addListener(this, phr);
    }

    /**
     * Delivers the body to the recipient, immediately if cached, otherwise
     * once it has been requested and has arrived.
     * @param nbr
     */
    public synchronized void obtainBody(NewsBodyRecipient nbr) {
        String body = getCachedBody();
        if (body != null) {
            nbr.newsBodyArrived(this, body);
            return;
        }

        // Need the body; remember the recipient until it arrives.
        if (bodyInterest == null) {
            bodyInterest = new HashSet<NewsBodyRecipient>();
        }
        // While the body is missing, each call records its recipient and sends another request,
        // even if one is already pending.
        bodyInterest.add(nbr);

        // We call this with every obtainBody call and so rely heavily on the
        // quote site to not go crazy with these requests
        QuoteNetHandler.requestNewsBody(id);
    }

    /**
     * Called with the body reply; it stores the body softly and drains the waiting recipients
     * under the lock, then calls them outside it, so a recipient may call back into this News. The
     * cached index is left as it is, and getMemoryIndexWithBody adds the body later.
     */
    void bodyArrived(String b) {
        assert b != null;

        final NewsBodyRecipient recipients[];
        synchronized(this) {
            body = new SoftReference<String>(b);
            recipients = (bodyInterest == null ? null : bodyInterest.toArray(new NewsBodyRecipient[bodyInterest.size()]));
            bodyInterest = null;
        }
        if (recipients != null) {
            for (NewsBodyRecipient nbr : recipients) {
                nbr.newsBodyArrived(this, b);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The class is final, so the class test admits only News instances, which are then equal
        // when their ids are equal.
        return obj != null && obj.getClass() == this.getClass() && ((News)obj).id == this.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Null when the index was never built, was dropped by set, or was collected.
     */
    private MemoryIndex getCachedMemoryIndex() {
        return indexCache == null ? null : indexCache.get();
    }

    private String getCachedBody() {
        return body == null ? null : body.get();
    }

    /**
     * Called under the News lock. A null index is rebuilt from every field except the body and
     * cached softly, then the body is added once if given and not already present. For example,
     * getMemoryIndex before the body arrives builds an index without it, and a later
     * getMemoryIndexWithBody reuses that index and adds the body.
     */
    private MemoryIndex cacheMemoryIndex(MemoryIndex mi, String body) {
        boolean create;
        if (mi == null) {
            create = true;
            mi = new MemoryIndex();
            for (NewsLuceneFieldDef lfd : LUCENE_FIELDS.fieldDefs) {
                if (lfd != BODY_LUCENE_FIELD) {
                    mi.addField(lfd.id, lfd.getVal(this), lfd.getAnalyzer());
                }
            }
            indexCacheHasBody = false;
            indexCache = new SoftReference<MemoryIndex>(mi);
        } else {
            create = false;
        }
        if (!indexCacheHasBody) {
            // A null body leaves the flag false, so a later call with the body can still add it.
            indexCacheHasBody = (body != null);
            if (body != null) {
                if (create) {
                    // If the memory index is newly created, no need to sync here.
                    mi.addField(BODY_LUCENE_FIELD.id, body, BODY_LUCENE_FIELD.getAnalyzer());
                } else {
                    // If we're adding to a cached MemoryIndex then we want to
                    // sync since, at least in theory, more than one thread
                    // could get to this point.
                    synchronized(mi) {
                        mi.addField(BODY_LUCENE_FIELD.id, body, BODY_LUCENE_FIELD.getAnalyzer());
                    }
                }
            }
        }
        return mi;
    }

    /**
     * Returns null when the body is not cached, without requesting it, so callers obtain the body
     * first.
     */
    public synchronized MemoryIndex getMemoryIndexWithBody() {
        MemoryIndex mi = getCachedMemoryIndex();
        if (mi != null && indexCacheHasBody) {
            return mi;
        }
        String body = getCachedBody();
        if (body == null) {
            return null;
        }
        return cacheMemoryIndex(mi, body);
    }

    /**
     * A cached index is returned even without the body, and a new one includes the body only if it
     * is cached at build time.
     */
    public synchronized MemoryIndex getMemoryIndex() {
        MemoryIndex mi = getCachedMemoryIndex();
        if (mi != null) {
            return mi;
        }
        return cacheMemoryIndex(mi, getCachedBody());
    }

    @Override
    public String toString() {
        return "[News: id=" + id + ", headline=" + headline + "]";
    }
}
