/*
 * Keeps an in-memory Lucene index of events and answers query strings with the event-list
 * positions of matching events. addEventsToIndex writes one document per event, tagged with its
 * position. performSearch and updateIndexField share a lazily opened searcher; each write closes
 * it, so the next search reopens on the committed index. searchSingleEvent instead tests one event
 * against a query using a separate single-document memory index. Parsed queries are cached in a
 * static map shared by all instances.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.xtpclient.EventsModel;
import de.lorvivia.xtpclient.LuceneUtilities;

import java.io.IOException;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.memory.MemoryIndex;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;

public class EventsIndexEngine {
    private final static Logger L = Logger.getLogger(EventsIndexEngine.class.getName());

    /**
     * Records every hit as a bit at its index-wide document number and ignores scores. It accepts
     * documents in any order because only membership is kept.
     */
    private class AllResultsCollector extends Collector {
        private final BitSet matches;
        private int docBase;

        public AllResultsCollector(int maxDocs) {
            matches = new BitSet(maxDocs);
        }

        @Override
        public boolean acceptsDocsOutOfOrder() {
            return true;
        }

        @Override
        public void collect(int doc) throws IOException {
            // Segment-local numbers are shifted by the segment's base so the bits match the
            // searcher's document numbers used with doc().
            matches.set(doc + docBase);
        }

        @Override
        public void setNextReader(IndexReader reader, int docBase) throws IOException {
            this.docBase = docBase;
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
        }
    }


    private static final String EVENT_LIST_INDEX = "eventListIndex";
    private static final QueryParser QUERY_PARSER = LuceneUtilities.createQueryParser(EventsModel.LUCENE_FIELDS);
    /**
     * Unparsable strings are cached too, as null, so a repeated invalid query is not parsed again.
     */
    private static final Map<String, Query> VALID_QUERY_CACHE = new HashMap<String, Query>();

    /**
     * Parses without touching the cache; a null parse result means the string is invalid.
     */
    public static boolean validateQueryString(String queryString) {
        if (LuceneUtilities.createQuery(QUERY_PARSER, queryString) == null) {
            return false;
        } else {
            return true;
        }
    }

    private final RAMDirectory index = new RAMDirectory();
    private final IndexWriter writer;

    private MemoryIndex singleEventIndex = null;

    private IndexSearcher searcher;

    public EventsIndexEngine() {
        try {
            writer = new IndexWriter(index, LuceneUtilities.STANDARD_ANALYZER, IndexWriter.MaxFieldLength.UNLIMITED);
        } catch (IOException e) {
            L.log(Level.SEVERE, "Should never happen", e);
            throw new AssertionError("Unable to create IndexEngine");
        }
    }

    private Query getQuery(String queryString) {
        if (VALID_QUERY_CACHE.containsKey(queryString)) {
            return VALID_QUERY_CACHE.get(queryString);
        }

        Query query = LuceneUtilities.createQuery(QUERY_PARSER, queryString);
        VALID_QUERY_CACHE.put(queryString, query);
        return query;
    }

    /**
     * With createNewIndex false, the memory index built for the previous event is reused, so the
     * first call must pass true. A positive score means the event matches; an unparsable query
     * gives false.
     */
    public boolean searchSingleEvent(TBMXEvent event, String queryString, boolean createNewIndex) {
        // create index for current event
        if (createNewIndex) {
            singleEventIndex = new MemoryIndex();
            for (EventsModel.EventsLuceneFieldDef def : EventsModel.LUCENE_FIELDS.fieldDefs) {
                singleEventIndex.addField(def.id, def.getVal(event), def.getAnalyzer());
            }
        }

        Query query = getQuery(queryString);

        if (query != null && singleEventIndex.search(query) > 0.0f) {
            return true;
        }
        return false;
    }

    public int[] performSearch(String searchQuery) {
        long start = System.nanoTime();

        int[] resultIDs = null;

        // A null, empty or unparsable query gives null.
        if (searchQuery != null && searchQuery.length() > 0) {
            try {
                Query query = getQuery(searchQuery);
                if (query == null) return null;
                if(L.isLoggable(Level.FINE)) {
                    L.fine("SEARCH Query: " + query.toString());
                }

                if(searcher == null) {
                    searcher = new IndexSearcher(index);
                }

                // The bit set is sized to maxDoc so every document number of the current searcher
                // fits.
                AllResultsCollector collector = new AllResultsCollector(searcher.maxDoc());
                searcher.search(query, collector);

                int numSet = collector.matches.cardinality();
                int next;
                int lastSet = 0;
                resultIDs = new int[numSet];
                // Walks the set bits in ascending document order. With bits 2 and 5, nextSetBit(0)
                // is 2 and nextSetBit(3) is 5. Each document's stored list position is returned in
                // that order.
                for (int i = 0; i < resultIDs.length; i++) {
                    next = collector.matches.nextSetBit(lastSet);
                    lastSet = next + 1;

                    resultIDs[i] = Integer.parseInt(searcher.doc(next).getField(EVENT_LIST_INDEX).stringValue());
                }
            } catch (CorruptIndexException e) {
                L.log(Level.WARNING, "THROW", e);
            } catch (IOException e) {
                L.log(Level.WARNING, "THROW", e);
            }
        }
        if(L.isLoggable(Level.FINE)) {
            // Converts elapsed nanoseconds to milliseconds.
            L.fine("Search performed time: " + ((double)(System.nanoTime() - start)) / 1000000 + " ms");
        }
        return resultIDs;
    }

    /**
     * Events get consecutive list positions starting at startEventListIndex. A start of 10 with
     * three events stores 10, 11 and 12, so the caller's numbering must match the order it passes
     * events in.
     */
    public void addEventsToIndex(Collection<TBMXEvent> events, int startEventListIndex) {
        Document doc;
        int eventListIndex;
        try {
            // Close searcher as we will add events to the searched index
            if(searcher != null) {
                // Closed and dropped so the next search opens a searcher that sees the newly
                // committed documents.
                searcher.close();
                searcher = null;
            }

            for (TBMXEvent event : events) {
                eventListIndex = startEventListIndex++;

                doc = new Document();

                for (EventsModel.EventsLuceneFieldDef def : EventsModel.LUCENE_FIELDS.fieldDefs) {
                    String value = def.getVal(event);
                    Analyzer a = def.getAnalyzer();

                    // Keyword fields are indexed as one unsplit token and not stored; other fields
                    // are stored and analyzed.
                    if (a instanceof KeywordAnalyzer) {
                        doc.add(new Field(def.id, LuceneUtilities.getSingleKeywordTokenStream(value)));
                    } else {
                        doc.add(new Field(def.id, value, Field.Store.YES, Field.Index.ANALYZED));
                    }
                }
                // Stored but not indexed: it can be read from hits but not searched.
                doc.add(new Field(EVENT_LIST_INDEX, String.valueOf(eventListIndex), Field.Store.YES, Field.Index.NO));
                writer.addDocument(doc);
            }
            writer.commit();
        } catch (CorruptIndexException e) {
            L.log(Level.WARNING, "THROW", e);
        } catch (IOException e) {
            L.log(Level.WARNING, "THROW", e);
        }
    }

    /**
     * Replaces oldValue with newValue in matching documents by deleting them and re-adding edited
     * copies. The match is an exact term on strictFieldName when given, else on fieldName. It can
     * also require additionalFieldName to equal additionalFieldValue.
     */
    public void updateIndexField(String strictFieldName, String fieldName, String oldValue, String newValue, String additionalFieldName, String additionalFieldValue) {
        try {
            BooleanQuery query = new BooleanQuery();
            query.add(new BooleanClause(new TermQuery(new Term(strictFieldName == null ? fieldName : strictFieldName, oldValue)), BooleanClause.Occur.MUST));
            if ((additionalFieldName != null) & (additionalFieldValue != null)) {
                query.add(new TermQuery(new Term(additionalFieldName, additionalFieldValue)), BooleanClause.Occur.MUST);
            }
            if(L.isLoggable(Level.FINE)) {
                L.fine("UPDATE Query: " + query.toString());
            }

            if(searcher == null) {
                searcher = new IndexSearcher(index, true);
            }
            // Matches are collected before the delete because the open searcher still holds the
            // old documents and supplies the copies to re-add.
            AllResultsCollector collector = new AllResultsCollector(searcher.maxDoc());
            searcher.search(query, collector);

            int numSet = collector.matches.cardinality();
            int next;
            int lastSet = 0;

            writer.deleteDocuments(query);
            for (int i = 0; i < numSet; i++) {
                next = collector.matches.nextSetBit(lastSet);
                lastSet = next + 1;
                Document d = searcher.doc(next);
                if (strictFieldName != null) {
                    // Keyword fields are added from token streams without being stored, so a
                    // loaded document may lack the strict field; it is then added back as a single
                    // keyword token.
                    if (d.getField(strictFieldName) == null) {
                        d.add(new Field(strictFieldName, LuceneUtilities.getSingleKeywordTokenStream(newValue)));
                    } else {
                        d.getField(strictFieldName).setValue(newValue);
                    }
                }
                d.getField(fieldName).setValue(newValue);
                writer.addDocument(d);
            }
            // The searcher is closed and the writes committed so later searches reopen on the
            // updated index.
            searcher.close();
            searcher = null;
            writer.commit();
        } catch (CorruptIndexException e) {
            L.log(Level.WARNING, "THROW", e);
        } catch (IOException e) {
            L.log(Level.WARNING, "THROW", e);
        }
    }


}
