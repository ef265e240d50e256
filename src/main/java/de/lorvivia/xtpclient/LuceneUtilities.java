/*
 * Builds and inspects Lucene queries for a set of index field definitions. LuceneFieldDef pairs a
 * field id with the analyzer used at indexing time and a flag that marks the field as searched by
 * default. LuceneFieldDefs splits a list of these into parallel id and analyzer arrays, plus the
 * subset of default fields. createQueryParser turns those definitions into a multi-field parser,
 * and createQuery uses that parser to turn a user string into a Query. findUsedFields walks a
 * parsed query tree to collect the field names it touches, and getQueryLanguageExplanation renders
 * HTML help listing the same definitions.
 */
package de.lorvivia.xtpclient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spans.SpanQuery;

public final class LuceneUtilities {
	
	/**
	 * Used only by findUsedFields, to warn about query classes whose fields it cannot determine.
	 */
	private static final Logger L = Logger.getLogger(LuceneUtilities.class.getName());

    /**
     * Class wrapping a (single) keyword as a TokenStream.
     */
    public static class SingleKeywordTokenStream extends TokenStream {
        /**
         * Emitted whole as a single token, without any splitting or lowercasing.
         */
        private final String keyword;
        private final TermAttribute termAtt;
        private final OffsetAttribute offsetAtt;
        /**
         * Stays false until the first incrementToken call, so the stream yields exactly one token
         * between resets.
         */
        private boolean exhausted = false;

        public SingleKeywordTokenStream(String keyword) {
            this.keyword = keyword;
            // The attributes are registered once here, so consumers that fetch them from this
            // stream see the same instances that incrementToken fills.
            this.termAtt = addAttribute(TermAttribute.class);
            this.offsetAtt = addAttribute(OffsetAttribute.class);
        }

        @Override
        public boolean incrementToken() {
            if (exhausted) {
                return false;
            } else {
                // The flag is set before the attributes are filled, so the next call returns
                // false. The offsets cover the whole keyword: "abc" gives 0 to 3.
                exhausted = true;
                termAtt.setTermBuffer(keyword);
                offsetAtt.setOffset(0, keyword.length());
                return true;
            }
        }

        @Override
        public void reset() {
            // Re-enables the single token so the same stream can be consumed again.
            exhausted = false;
        }
    }

    /**
     * Class combining all required information about fields in a Lucene index.
     */
    public static class LuceneFieldDefs<T extends LuceneFieldDef> {
        /**
         * The array passed in, kept as the same reference.
         */
        public final T[] fieldDefs;
        /**
         * fieldIDs[i] and fieldAnalyzers[i] belong to fieldDefs[i]. defaultFieldIDs[j] and
         * defaultFieldAnalyzers[j] keep that same order for the subset whose def flag is true.
         */
        public final String[] fieldIDs;
        public final Analyzer[] fieldAnalyzers;
        public final String[] defaultFieldIDs;
        public final Analyzer[] defaultFieldAnalyzers;
        public LuceneFieldDefs(T ... fieldDefs) {
            this.fieldDefs = fieldDefs;
            List<String> fieldIDList = new ArrayList<String>(fieldDefs.length);
            List<String> defaultFieldIDList = new ArrayList<String>(fieldDefs.length);
            List<Analyzer> fieldAnalyzerList = new ArrayList<Analyzer>(fieldDefs.length);
            List<Analyzer> defaultFieldAnalyzerList = new ArrayList<Analyzer>(fieldDefs.length);
            // Example: for (title, def true), (date, def false) and (body, def true), fieldIDs
            // becomes [title, date, body] and defaultFieldIDs becomes [title, body].
            for (LuceneFieldDef fieldDef : fieldDefs) {
                // Fetched once, so the full list and the default list hold the same analyzer
                // instance.
                Analyzer analyzer = fieldDef.getAnalyzer();
                fieldIDList.add(fieldDef.id);
                fieldAnalyzerList.add(analyzer);
                if (fieldDef.def) {
                    defaultFieldIDList.add(fieldDef.id);
                    defaultFieldAnalyzerList.add(analyzer);
                }
            }
            this.fieldIDs = fieldIDList.toArray(new String[fieldIDList.size()]);
            this.defaultFieldIDs = defaultFieldIDList.toArray(new String[defaultFieldIDList.size()]);
            this.fieldAnalyzers = fieldAnalyzerList.toArray(new Analyzer[fieldAnalyzerList.size()]);
            this.defaultFieldAnalyzers = defaultFieldAnalyzerList.toArray(new Analyzer[defaultFieldAnalyzerList.size()]);
        }
    }

    /**
     * Class defining properties of a field in a Lucene index.
     */
    public static class LuceneFieldDef {

        /** An id (internal field name). Must be unique. */
        public final String id;
        /** The analyzer method that was used when the field was indexed. (Used to analyze search query terms.) */
        private final Analyzer analyzer;
        /** Whether this field is to be included in by-default (non-field-specific) queries */
        public final boolean def;
        /**
         * Values are stored as given, and no checks run here.
         */
        public LuceneFieldDef(String id, Analyzer analyzer, boolean def) {
            this.id = id;
            this.analyzer = analyzer;
            this.def = def;
        }
        public Analyzer getAnalyzer() {
            return analyzer;
        }
    }


    // general query helper methods
    
    public static Set<String> findUsedFields(Query query) {
    	// Creates a fresh set and fills it through the recursive overload below.
    	Set<String> affectedFields = new HashSet<String>();
    	findUsedFields(query, affectedFields);
    	return affectedFields;
    }
    /**
     * Compound queries (boolean, disjunction-max, filtered) recurse into their children, while
     * leaf queries add the field of their term or terms. Names gather in the caller's set, so a
     * field used many times appears once.
     */
    public static void findUsedFields(Query query, Set<String> fields) {
        if (fields == null) {
            fields = new HashSet<String>();
        }

        if (query instanceof BooleanQuery) {
            BooleanQuery bq = (BooleanQuery)query;
            // Every clause contributes its fields, whether required, optional or prohibited.
            for (BooleanClause bc : bq) {
                findUsedFields(bc.getQuery(), fields);
            }
        } else if (query instanceof DisjunctionMaxQuery) {
            DisjunctionMaxQuery dmq = (DisjunctionMaxQuery)query;
            for (Query q : dmq) {
                findUsedFields(q, fields);
            }
        } else if (query instanceof FilteredQuery) {
            FilteredQuery fq = (FilteredQuery)query;
            // Only the wrapped query is inspected; the filter is not examined.
            findUsedFields(fq.getQuery(), fields);
        } else if (query instanceof MatchAllDocsQuery) {
            // never affects a specific field
        } else if (query instanceof MultiPhraseQuery) {
            MultiPhraseQuery mpq = (MultiPhraseQuery)query;
            // Each phrase position may hold several alternative terms, and the fields of all of
            // them are added.
            for (Term[] terms : mpq.getTermArrays()) {
                for (Term term : terms) {
                    fields.add(term.field());
                }
            }
        } else if (query instanceof FuzzyQuery) {
            FuzzyQuery fq = (FuzzyQuery)query;
            fields.add(fq.getTerm().field());
        } else if (query instanceof NumericRangeQuery) {
            NumericRangeQuery<?> nrq = (NumericRangeQuery<?>)query;
            fields.add(nrq.getField());
        } else if (query instanceof PrefixQuery) {
            PrefixQuery pq = (PrefixQuery)query;
            fields.add(pq.getPrefix().field());
        } else if (query instanceof TermRangeQuery) {
            TermRangeQuery trq = (TermRangeQuery)query;
            fields.add(trq.getField());
        } else if (query instanceof WildcardQuery) {
            WildcardQuery wq = (WildcardQuery)query;
            fields.add(wq.getTerm().field());
        } else if (query instanceof PhraseQuery) {
            PhraseQuery pq = (PhraseQuery)query;
            Term[] terms = pq.getTerms();
            // An empty phrase query adds nothing.
            if (terms.length > 0) {
                // all terms of a phrase query share the same field
                fields.add(terms[0].field());
            }
        } else if (query instanceof SpanQuery) {
            SpanQuery sq = (SpanQuery)query;
            // Span queries report their single field directly through getField.
            fields.add(sq.getField());
        } else if (query instanceof TermQuery) {
            TermQuery tq = (TermQuery)query;
            fields.add(tq.getTerm().field());
        } else {
        	// An unrecognized query type is logged and contributes no field. The walk still
        	// continues over any sibling clauses of its parent.
        	L.warning("Unable to determine fields used by query class "+query.getClass());
        }
    }

    /**
     * Helper method to determine whether a boolean query consists of nothing but prohibitions.
     */
    private static boolean allClausesProhibited(Iterable<BooleanClause> bcIterable) {
        // The loop stops at the first clause that is not prohibited. The empty flag makes an empty
        // list return false, so no match-all clause is added to an empty query. Examples: [-a, -b]
        // gives true, [-a, b] gives false, and [] gives false.
        boolean allProhibited = true;
        boolean empty = true;
        for (BooleanClause clause : bcIterable) {
            empty = false;
            if (!clause.isProhibited()) {
                allProhibited = false;
                break;
            }
        }
        if (empty) {
            return false;
        } else {
            return allProhibited;
        }
    }

    /**
     * Creates a QueryParser instance for the given set of field definitions (using the Lucene version set as default using {@link XTPSettings#LUCENE_VERSION}).
     */
    public static QueryParser createQueryParser(LuceneFieldDefs<?> fieldDefs) {
        // Each defined field is analyzed with the analyzer used at indexing, so query terms are
        // tokenized the same way as indexed text. Fields with no definition fall back to
        // STANDARD_ANALYZER.
        PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(STANDARD_ANALYZER);
        for (LuceneFieldDef fieldDef : fieldDefs.fieldDefs) {
            analyzer.addAnalyzer(fieldDef.id, fieldDef.getAnalyzer());
        }
        // Terms without a field prefix are searched across every default field, each one analyzed
        // by the per-field wrapper.
        QueryParser qp = new MultiFieldQueryParser(XTPSettings.LUCENE_VERSION, fieldDefs.defaultFieldIDs, analyzer) {
            /** Used to prevent boolean queries that only contain prohibitions */
            @Override
            protected Query getBooleanQuery(List<BooleanClause> clauses) throws ParseException {
                // In Lucene, a boolean query made only of prohibitions matches nothing, because
                // there is nothing to subtract from. Adding a MatchAllDocsQuery as MUST makes
                // "-foo" mean "every document except those with foo". The clause list is changed
                // before the superclass builds the query.
                if (allClausesProhibited(clauses)) {
                    clauses.add(new BooleanClause(new MatchAllDocsQuery(), BooleanClause.Occur.MUST));
                }
                return super.getBooleanQuery(clauses);
            }
            @Override
            protected Query getBooleanQuery(List<BooleanClause> clauses, boolean disableCoord) throws ParseException {
                // Applies the same guard to the disableCoord overload, so both parser paths treat
                // pure negation alike.
                if (allClausesProhibited(clauses)) {
                    clauses.add(new BooleanClause(new MatchAllDocsQuery(), BooleanClause.Occur.MUST));
                }
                return super.getBooleanQuery(clauses, disableCoord);
            }
        };
        // With AND as the default, "a b" requires both terms; alternatives need an explicit OR.
        qp.setDefaultOperator(QueryParser.Operator.AND);
        // Allows terms such as "*.test", as used in the help example, to parse as wildcard queries
        // instead of failing.
        qp.setAllowLeadingWildcard(true);
        return qp;
    }

    public static Query createQuery(QueryParser qp, String queryString) {
        // Both a null string and a syntax error yield null, and the ParseException is dropped, so
        // callers see only null in either case.
        if (queryString == null) {
            return null;
        } else {
            try {
                return qp.parse(queryString);
            } catch (ParseException e) {
                return null;
            }
        }
    }

    public static TokenStream getSingleKeywordTokenStream(String value) {
        // Wraps the value as a stream that yields exactly one token holding the whole value.
        return new SingleKeywordTokenStream(value);
    }

    /*
     * Explanation of the query language
     */
    public static String getQueryLanguageExplanation(LuceneFieldDef[] fieldDefs) {
        // Builds a fixed HTML help table, then appends the list of available fields and, if there
        // is at least one field, an example.
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        sb.append("<table width=400 border=0>");
        sb.append("<tr><td colspan=2>");
        sb.append("In this field you can use the Lucene query language. ");
        sb.append("A complete reference can be found in the TBMX Client documentation. ");
        sb.append("Here is a quick description of the basic functions:");
        sb.append("</td></tr>");
        sb.append("<tr><td align=right valign=top><b>\"</b>multiple words<b>\"</b></td><td>Words surrounded by quotes are treated as a single phrase to be matched</td></tr>");
        sb.append("<tr><td align=right valign=top>ca<b>?</b>t</td><td>A question mark matches any one single character (e.g. cart)</td></tr>");
        sb.append("<tr><td align=right valign=top>ca<b>*</b>t</td><td>An asterisk matches any sequence of characters (e.g. cat, cart, cabinet)</td></tr>");
        sb.append("<tr><td align=right valign=top><b>-</b>excluded</td><td>A minus sign means that the following expression must not be present</td></tr>");
        sb.append("<tr><td align=right valign=top>something <b>OR</b> other</td><td>An OR (in capital letters) placed between expressions means that only one of the expressions is required to match</td></tr>");
        sb.append("<tr><td align=right valign=top><b>( )</b></td><td>Parentheses group expressions together</td></tr>");
        sb.append("<tr><td align=right valign=top><b>\\</b>-</td><td>A backslash means that the following character should be interpreted literally instead of with its special meaning (e.g. \\: or \\-)</td></tr>");
        sb.append("<tr><td align=right valign=top>field<b>:</b>content</td><td>A field name followed by a colon means that only the specified field should be searched using the following expression. The following fields are available (those marked with * are searched by default): <i><b>");
        // The first flag puts ", " only between ids, and default fields get a trailing asterisk.
        // For the earlier example this gives "title*, date, body*".
        boolean first = true;
        for (LuceneFieldDef fieldDef : fieldDefs) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(fieldDef.id);
            if (fieldDef.def) {
                sb.append('*');
            }
        }
        sb.append("</b></i></td></tr>");
        // The example uses the first definition's id. With an empty array, the example row is left
        // out, but the field list row is still written, with nothing in it.
        if (fieldDefs.length > 0) {
            String exampleFieldID = fieldDefs[0].id;
            sb.append("<tr><td colspan=2>");
            sb.append("Example: <pre>");
            sb.append(exampleFieldID);
            sb.append(":abc *.test -(dte.* OR sie.*)</pre>");
            sb.append("This query would match all items that have \"abc\" in the ");
            sb.append(exampleFieldID);
            sb.append(" field and a word ending in \".test\" in any default field, and which don't contain a word beginning with either \"dte.\" or \"sie.\" in any of the default fields.");
            sb.append("</td></tr>");
        }
        sb.append("</table>");
        sb.append("</body></html>");
        return sb.toString();
    }

    /*
     * Namespace class, not to be instantiated.
     */
    private LuceneUtilities() {
    }

    // default Analyzer instances
    public static final KeywordAnalyzer KEYWORD_ANALYZER = new KeywordAnalyzer();
    /**
     * Fallback analyzer for undefined fields in createQueryParser, built with the same
     * XTPSettings.LUCENE_VERSION as the parser.
     */
    public static final StandardAnalyzer STANDARD_ANALYZER = new StandardAnalyzer(XTPSettings.LUCENE_VERSION);
}
