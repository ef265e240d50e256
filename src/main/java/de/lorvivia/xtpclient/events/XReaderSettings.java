/*
 * Reads alert rules from a properties file in the user's home directory into immutable Alert
 * objects, each with word conditions and a set of actions, and turns an alert's conditions into a
 * Lucene BooleanQuery. parse() loads the file into Props, whose typed getters log a warning and
 * fall back to a default on bad values, and parseAlert and parseCondition read indexed keys such
 * as Alert0ConditionCount or Alert0Condition1Where. alertToLucene builds the query from the alert
 * operator and each condition's mode, and booleanQueryToString writes it back in query-parser
 * syntax, grouping clauses under one field prefix when getBooleanQueryField finds a single field.
 * main runs that pipeline against a fixed in-memory document and prints each step.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.xtpclient.LuceneUtilities;
import de.lorvivia.xtpclient.LuceneUtilities.LuceneFieldDef;
import de.lorvivia.xtpclient.LuceneUtilities.LuceneFieldDefs;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.memory.MemoryIndex;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

/**
 * Adapter for loading and dealing with X-Reader configuration from {@link #XREADER_CONFIG_FILE}.
 */
public class XReaderSettings {
	private static final Logger L = Logger.getLogger(XReaderSettings.class.getName());
	/**
	 * parse() reads only this file; if it is missing or unreadable, parse() returns null.
	 */
	public static final File XREADER_CONFIG_FILE = new File(System.getProperty("user.home"), "x-reader.cfg");
	
	/**
	 * Holds the list passed to the constructor as is, without copying or wrapping it.
	 */
	public final List<Alert> alerts;
	
	/**
	 * The constant order of these three enums is part of the file format: the parse methods index
	 * values() with the stored integer, so reordering them changes the meaning of existing files.
	 */
	public enum ConditionOp {OR, AND, NOR};
	public enum ConditionWhere {HEADLINE, TOPICS, PRODUCTS, AGE, TEXT};
	public enum ConditionHow {AND, NAND, OR, NOR};
	
	public static class Alert {
		public final boolean active;
		public final String name;
		public final ConditionOp op;
		public final List<StringCondition> conditions;
		public final AlertActions actions;
		
		public Alert(boolean active, String name, ConditionOp op, List<StringCondition> conditions, AlertActions actions) {
			this.active = active;
			this.name = name;
			this.op = op;
			// The copy keeps later changes to the caller's list out of the alert, and the wrapper
			// makes the alert's list read-only.
			this.conditions = Collections.unmodifiableList(new ArrayList<StringCondition>(conditions));
			this.actions = actions;
		}
		
		/**
		 * Renders with no default field, so the top level gets an explicit field prefix, either
		 * per term or as one field:( ... ) group.
		 */
		public String getLuceneQueryString() {
			return booleanQueryToString(alertToLucene(this), null);
		}

		@Override
		public String toString() {
			return "[Alert: name=" + name + ", active=" + active + ", op=" + op + ", conditions=" + conditions + ", actions=" + actions + "]";
		}
	}
	
	public static class AlertActions {
		public final boolean blink;
		public final boolean highlight;
		public final Color highlightColor;
		public final boolean showDialog;
		public final boolean playSound;
		public final String playSoundPathname;
		
		/**
		 * Private, so only parseAlert creates actions; the parameters colored and playingSound
		 * fill highlight and playSound.
		 */
		private AlertActions(boolean blink, boolean colored, Color color, boolean showDialog, boolean playingSound, String playSoundPathname) {
			this.blink = blink;
			this.highlight = colored;
			this.highlightColor = color;
			this.showDialog = showDialog;
			this.playSound = playingSound;
			this.playSoundPathname = playSoundPathname;
		}

		@Override
		public String toString() {
			return "[AlertActions: blink=" + blink + ", highlight=" + highlight + ", highlightColor=" + highlightColor + ", showDialog=" + showDialog + ", playSound=" + playSound + ", playSoundPathname=" + playSoundPathname + "]";
		}
	}
	
	/**
	 * {@link Properties} with {@link #enumP(String,int,int,int)}.
	 */
	private static class Props extends Properties {
		/**
		 * Builds on intP, so a missing or non-numeric key returns def before the range check; a
		 * present value such as 7 for the range [0,4] logs a warning and also yields def.
		 */
		public int enumP(String key, int min, int max, int def) {
			int value = intP(key, def);
			if (value < min || value > max) {
				L.warning(key + " value (" + getProperty(key) + ") is out of the range [" + min + "," + max + "]; defaulting to " + def);
				return def;
			}
			return value;
		}

		/**
		 * A missing key is logged as a warning too, so every optional key absent from the file
		 * adds a log line.
		 */
		public int intP(String key, int def) {
			String val = getProperty(key);
			if (val == null) {
				L.warning(key + " value is null; defaulting to " + def);
				return def;
			}
			try {
				return Integer.parseInt(val);
			} catch (NumberFormatException e) {
				L.warning(key + " value (" + val + ") is an invalid number; defaulting to " + def);
				return def;
			}
		}
		
		/**
		 * Only the values 0 and 1 are accepted; text such as "true" logs a warning and yields the
		 * default.
		 */
		public boolean boolP(String key, boolean def) {
			return enumP(key, 0, 1, def ? 1 : 0) == 1;
		}

		/**
		 * The value is a decimal integer read as packed RGB, e.g. 16711680 gives red (255,0,0);
		 * unlike intP, a missing key returns null without a warning.
		 */
		public Color colorP(String key) {
			String val = getProperty(key);
			if (val == null) return null;
			try {
				return new Color(Integer.parseInt(val));
			} catch (NumberFormatException e) {
				L.warning(key + " value (" + val + ") is an invalid number");
				return null;
			}
		}	
	}
	
	private static class StringCondition {
		public final ConditionWhere where;
		public final ConditionHow how;
		public final String what;
		
		public StringCondition(ConditionWhere where, ConditionHow how, String what) {this.where = where;
			this.how = how;
			this.what = what;
		}
		@Override
		public String toString() {
			return "[StringCondition: where=" + where + ", how=" + how + ", what=" + what + "]";
		}
	}



	/**
	 * Any exception, whether from opening, reading or parsing, is swallowed and yields null, so
	 * callers must check the result.
	 */
	public static XReaderSettings parse() {
		Props props = new Props();
		try {
			// The stream is closed before parsing starts, since parse(props) only needs the loaded
			// properties.
			try (FileInputStream in = new FileInputStream(XREADER_CONFIG_FILE)) {
				props.load(in);
			}
			return parse(props);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Keys are built by appending to the prefix, e.g. Alert0Condition2Where; a missing What
	 * becomes the empty string, which alertToLucene later drops because it has no words.
	 */
	private static StringCondition parseCondition(Props props, String pre) {
		ConditionWhere where = ConditionWhere.values()[props.enumP(pre + "Where", 0, 4, 0)];
		ConditionHow how = ConditionHow.values()[props.enumP(pre + "How", 0, 3, 0)];
		String what = props.getProperty(pre + "What", "");
		return new StringCondition(where, how, what);
	}

	/**
	 * Defaults for missing keys are an active alert named "Unnamed" with operator OR (index 0), no
	 * conditions and no actions.
	 */
	private static Alert parseAlert(Props props, String pre) {
		boolean active = props.boolP(pre + "Active", true);
		String name = props.getProperty(pre + "Name", "Unnamed");
		int condOpNum = props.enumP(pre + "CondOp", 0, 2, 0);
		ConditionOp conditionOp = ConditionOp.values()[condOpNum];
		
		// A negative count makes the ArrayList constructor throw IllegalArgumentException, which
		// parse() turns into a null result.
		int conditionCount = props.intP(pre + "ConditionCount", 0);
		List<StringCondition> conditions = new ArrayList<StringCondition>(conditionCount);
		for (int i = 0; i < conditionCount; i++) {
			StringCondition condition = parseCondition(props, pre + "Condition" + i);
			if (condition != null) conditions.add(condition);
		}
		
		boolean blink = props.boolP(pre + "ActionDoBlink", false);
		boolean highlight = props.boolP(pre + "ActionDoColor", false);
		boolean showDialog = props.boolP(pre + "ActionDoMessagebox", false);
		boolean playSound = props.boolP(pre + "ActionDoSound", false);
		String playSoundPathname = props.getProperty(pre + "ActionSound");
		// This placeholder value is treated as no sound chosen.
		if ("(Sounddatei)".equals(playSoundPathname)) playSoundPathname = null;
		Color highlightColor = props.colorP(pre + "ActionColor");
		
		AlertActions actions = new AlertActions(blink, highlight, highlightColor, showDialog, playSound, playSoundPathname);
		
		return new Alert(active, name, conditionOp, conditions, actions);
	}

	private static XReaderSettings parse(Props props) {
		// A missing or invalid AlertCount gives zero alerts; a negative count skips the loop, so
		// the result has an empty list.
		int alertCount = props.intP("AlertCount", 0);
		List<Alert> alerts = new ArrayList<Alert>();
		for (int i = 0; i < alertCount; i++) {
			Alert alert = parseAlert(props, "Alert" + i);
			if (alert != null) alerts.add(alert);
		}
		return new XReaderSettings(alerts);
	}

	/**
	 * @return If <i>bq</i> contains queries on a single field, returns the field
	 * name; otherwise returns null.  Empty queries return null.
	 */
	private static String getBooleanQueryField(BooleanQuery bq) {
		// Recurses into nested boolean queries: e.g. (headline:a (headline:b headline:c)) gives
		// "headline", while headline:a body:b gives null, as does any clause that is neither a
		// TermQuery nor a BooleanQuery, or a nested empty BooleanQuery.
		String field = null;
		for (BooleanClause clause: bq.clauses()) {
			Query query = clause.getQuery();
			if (query instanceof BooleanQuery) {
				String subBQField = getBooleanQueryField((BooleanQuery) query);
				if (subBQField == null) return null;
				else if (field == null) {field = subBQField; continue;}
				else if (!field.equals(subBQField)) return null;
				else continue;
			}
			if (!(query instanceof TermQuery)) return null;
			TermQuery tq = (TermQuery) query;
			String termField = tq.getTerm().field();
			if (field == null) {
				field = termField;
			} else if (!field.equals(termField)) {
				return null;
			}
		}
		return field;
	}

	/**
	 * Create a parseable string from <i>bq</i> as if against <i>field</i>. 
	 * @param bq {@link Query} to transform
	 * @param field Will be the default field for terms that have no field
	 * specifier.  May be null.  This applies to nested boolean queries as well.
	 * @return A parseable string representation of <i>bq</i>, such that when it
	 * is parsed, the resulting query will be semantically identical to <i>bq</i>
	 * but not necessarily objectively identical.
	 */
	private static String booleanQueryToString(BooleanQuery bq, String field) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		boolean should = false;
		// When all terms share one field other than the inherited one, the whole group is written
		// as field:( ... ) and that field becomes the default for nested calls, so inner terms and
		// groups are not prefixed again.
		String singleField = getBooleanQueryField(bq);
		boolean fieldWrapped = (singleField != null && !singleField.equals(field));
		if (fieldWrapped) {
			sb.append(QueryParser.escape(singleField)).append(":(");
			field = singleField;
		}
		for (BooleanClause clause: bq.clauses()) {
			Query query = clause.getQuery();
			String queryStr;
			boolean isBQ = (query instanceof BooleanQuery);
			if (isBQ) {
				queryStr = '(' + booleanQueryToString((BooleanQuery) query, field) + ')';
			} else if (query instanceof TermQuery) {
				TermQuery tq = (TermQuery) query;
				String termField = tq.getTerm().field();
				StringBuilder queryStrBuilder = new StringBuilder();
				// A term carries its own prefix only when its field differs from the current
				// default, e.g. body:x inside headline:( ... ).
				if (!termField.equals(field)) queryStrBuilder.append(QueryParser.escape(termField)).append(':');
				queryStrBuilder.append(QueryParser.escape(tq.getTerm().text()));
				queryStr = queryStrBuilder.toString();
			} else {
				// Other query types fall back to their own toString relative to the current
				// default field.
				queryStr = query.toString(field);
			}

			// The should flag is cleared after warning, so a long run of mixed clauses warns once
			// per switch.
			if (!first) {
				sb.append(' ');
				if (should && clause.getOccur() != Occur.SHOULD) {
					L.warning("SHOULD followed by MUST/MUST_NOT may indicate a problem");
					should = false;
				}
			}
			// MUST clauses get no prefix and are written as bare terms, MUST_NOT gets a leading
			// minus, and each SHOULD after the first is joined with "OR ".
			switch (clause.getOccur()) {
			case MUST_NOT:
				sb.append('-'); // Supports -(...) and -field:(...)
				break;
			case SHOULD:
				if (!first) {
					if (!should) L.warning("MUST/MUST_NOT followed by SHOULD is unsupported");
					sb.append("OR ");
				}
				should = true;
			}
			sb.append(queryStr);
			first = false;
		}
		if (fieldWrapped) sb.append(')');
		return sb.toString();
	}

	/**
	 * Each word becomes one exact TermQuery with no analysis, so matching depends on the indexed
	 * tokens having the same form.
	 */
	private static void addWords(BooleanQuery bq, String field, String[] words, Occur occur) {
		for (String word: words) {
			Term term = new Term(field, word);
			TermQuery termQ = new TermQuery(term);
			bq.add(termQ, occur);
		}
	}
	/**
	 * split(" ") yields empty strings for repeated or leading spaces, e.g. "a  b" gives
	 * ["a","","b"], which this reduces to ["a","b"]; an input with no empty entries is still
	 * copied.
	 */
	private static String[] stripEmpty(String[] words) {
		if (words.length == 0) return words;
		int empties = 0;
		for (String word: words) if (word.length() == 0) empties++;
		if (empties == words.length) return new String[0];
		String[] nonEmpty = new String[words.length - empties];
		int ix = 0;
		for (String word: words) if (word.length() != 0) nonEmpty[ix++] = word;
		return nonEmpty;
	}
	/**
	 * Three cases are flattened straight into the top query: AND with AND or NOR conditions adds
	 * each word as MUST or MUST_NOT, OR with OR adds each word as SHOULD, and NOR with OR or NAND
	 * adds each word as MUST_NOT or MUST. Every other combination builds a nested group per
	 * condition.
	 */
	private static BooleanQuery alertToLucene(Alert alert) {
		BooleanQuery bigBQ = new BooleanQuery();
		for (StringCondition cond: alert.conditions) {
			String field;
			switch (cond.where) {
			case HEADLINE:
				field = "headline"; break;
			case TOPICS:
				field = "keywords"; break;
			case PRODUCTS:
				field = "products"; break;
			case TEXT:
				field = "body"; break;
			case AGE:
				// AGE conditions are skipped and add nothing to the query.
				continue; // XXX support AGE condition somehow
			default:
				throw new AssertionError("Unknown condition target: " + cond.where);
			}
			// Splitting on a single space only; tabs or other whitespace stay inside a word.
			String[] words = cond.what.split(" ");
			words = stripEmpty(words);
			if (words.length == 0) continue;
			if (alert.op == ConditionOp.AND && (cond.how == ConditionHow.AND || cond.how == ConditionHow.NOR)) {
				addWords(bigBQ, field, words, cond.how == ConditionHow.NOR ? Occur.MUST_NOT : Occur.MUST);
				continue;
			} else if (alert.op == ConditionOp.OR && cond.how == ConditionHow.OR) {
				addWords(bigBQ, field, words, Occur.SHOULD);
				continue;
			} else if (alert.op == ConditionOp.NOR && (cond.how == ConditionHow.OR || cond.how == ConditionHow.NAND)) {
				addWords(bigBQ, field, words, cond.how == ConditionHow.NAND ? Occur.MUST : Occur.MUST_NOT);
				continue;
			}
			// In the group, AND and NAND require all words and OR and NOR need any of them; negate
			// records whether the group must then be inverted by the alert operator.
			BooleanQuery bq = new BooleanQuery();
			Occur occur; boolean negate;
			switch (cond.how) {
			case AND:  occur = Occur.MUST;   negate = false; break;
			case NAND: occur = Occur.MUST;   negate = true;  break;
			case OR:   occur = Occur.SHOULD; negate = false; break;
			case NOR:  occur = Occur.SHOULD; negate = true;  break;
			default: throw new AssertionError("Unhandled: " + cond.how);
			}
			addWords(bq, field, words, occur);
			switch (alert.op) {
			case AND:
				// Under AND every group is required, or excluded when negated.
				bigBQ.add(bq, negate ? Occur.MUST_NOT : Occur.MUST);
				break;
			case OR:
				// Under OR a negated group is wrapped in a query holding only its MUST_NOT, so it
				// can sit beside other SHOULD clauses.
				if (negate) {
					BooleanQuery negateBQ = new BooleanQuery();
					negateBQ.add(bq, Occur.MUST_NOT);
					bq = negateBQ;
				}
				bigBQ.add(bq, Occur.SHOULD);
				break;
			case NOR:
				// Under NOR each group is excluded, except that a negated one is required, e.g. a
				// NOR condition "a b" becomes the required group (a OR b).
				bigBQ.add(bq, negate ? Occur.MUST : Occur.MUST_NOT);
				break;
			}
		}
		return bigBQ;
	}
	/**
	 * Analyzer shared by the test helpers so the parser and the indexed document tokenize alike.
	 */
	private static Analyzer testMakeAnal() {
		return new StandardAnalyzer(Version.LUCENE_30);
	}
	/**
	 * Builds a parser through LuceneUtilities that is given field definitions for headline and
	 * body.
	 */
	private static QueryParser testMakeParser(Analyzer anal) {
		return LuceneUtilities.createQueryParser(new LuceneFieldDefs<LuceneFieldDef>(
				new LuceneFieldDef("headline", anal, false),
				new LuceneFieldDef("body", anal, false)));
	
	}
	/**
	 * Parses a fixed query string, indexes a sample headline and body in a MemoryIndex with the
	 * same analyzer, prints the query and the match score, then ends the process.
	 */
	public static void test() throws ParseException {
		String queryStr = "-(foo qux) -(jerk OR spank) *:*";
		// TODO alertToLucene will need to handle (NOT kind of involved)
		//        NOT -foo NOT jerk
		//        x OR NOT y (but Lucene doesn't parse that right!)
		// careful with: (foo qux) (XOR) (jerk spank)
		String headline = "foo bar baz qux quick brown fox jumps over the lazy dog";
		String body = "few do pew moo";

		Analyzer anal = testMakeAnal();
		QueryParser qParser = testMakeParser(anal);

		Query q = qParser.parse(queryStr); // Query (q)
		System.out.println(q);

		MemoryIndex mi = new MemoryIndex(); // Document
		mi.addField("headline", headline, anal);
		mi.addField("body", body, anal);

		// Match only if query (q) matches document (mi) (XXX is this right?)
		// Granted that up there q and mi use the same Analyzer anal, but still
		System.out.println("QueryStr: " + queryStr);
		System.out.println("Query   : " + q);
		System.out.println("headline: " + headline);
		System.out.println("body    : " + body);
		// MemoryIndex.search returns a score, with 0.0 meaning no match.
		System.out.println("Match: " + mi.search(q));
		// Exits the JVM, so nothing runs after test() returns.
		System.exit(0);
	}
	/**
	 * For each active alert, prints the conditions, the query's own form and its rendering,
	 * reparses that rendering and prints the reparsed form when it differs, then scores the query
	 * against a fixed document.
	 */
	public static void main(String[] args) throws org.apache.lucene.queryParser.ParseException {
		QueryParser parser = testMakeParser(testMakeAnal());

		XReaderSettings settings = XReaderSettings.parse();
		
		MemoryIndex mi = new MemoryIndex();
		// keywordTokenStream adds the words as unanalyzed tokens, matching the exact TermQuery
		// terms that addWords creates.
		mi.addField("headline", mi.keywordTokenStream(Arrays.asList("foo", "bar", "baz", "qux")));
		mi.addField("body", mi.keywordTokenStream(Arrays.asList("quick", "brown", "fox", "jumps", "over", "the", "lazy", "dog")));
		
		for (Alert alert: settings.alerts) {
			if (!alert.active) continue;
			System.out.println("*************");
			System.out.println(alert);
			for (StringCondition cond: alert.conditions) System.out.println(cond);
			BooleanQuery query = alertToLucene(alert);
			// A null default field makes toString show the field of every term.
			String defaultField = null;
			System.out.println("== " + query.toString(defaultField));
			String ourStr = booleanQueryToString(query, null);
			System.out.println(">> " + booleanQueryToString(query, defaultField));
			Query reparsed = parser.parse(ourStr);
			// Compares both object equality and the string forms, since a rendering may parse into
			// a different but equivalent structure.
			if (!reparsed.equals(query) || !reparsed.toString().equals(query.toString())) {
				System.out.println("!! " + reparsed.toString(defaultField));
			}
			float res = mi.search(query);
			System.out.println("===> " + res);
		}
	}

	/**
	 * Keeps the given list as is, so the caller's later changes to it remain visible through
	 * alerts.
	 */
	public XReaderSettings(List<Alert> alerts) {
		this.alerts = alerts;
	}
}
