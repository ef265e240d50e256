/*
 * Holds one exchange's trading capabilities and converts them between four forms: numbered tags in
 * a message, lines of a command file, a row of the markets table, and outgoing message tags. The
 * message constructor reads each property and, when given a Statement, also writes it to the
 * table. It uses the same text encodings for routes, phases, price steps, strategies and markups
 * that the ResultSet constructor parses back. The price methods treat the steps array as ordered
 * bands, each starting just above the previous band's top price. They use these bands to find tick
 * sizes, round prices, map prices to and from a running tick index, and move a price by a number
 * of ticks.
 */
package de.lorvivia.toolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state sits in public mutable fields, so callers may change any property directly; only
 * setActive keeps active and lastactivetime consistent and can persist the time.
 */
public final class ExchTradeInfo {
	/** Value of a property (returned by {@link #getDiff(ExchTradeInfo)}) */
	public static enum Change {
		/**
		 * These are the only two properties getDiff compares; a difference in any other field
		 * produces no entry.
		 */
		ACTIVE,
		LASTACTIVETIME;
	}

	private static final Logger logger=Logger.getLogger(ExchTradeInfo.class.getName());

	/** Default price step value to use if no price steps are given */
	public static final double DEFAULT_PRICE_STEP=0.01;

	/** TIW Fields */
	public String code, name, country, lastifid, timezone;
	/**
	 * Minutes since midnight in the exchange's own timezone, matched inclusively at both ends by
	 * doesTrade; for example, 09:30 is 570.
	 */
	public int open, close;
	public boolean active;
	/**
	 * Zero while the exchange is active, otherwise the epoch milliseconds at which it was marked
	 * inactive.
	 */
	public long lastactivetime;
	public boolean	changesize, changelimit, changeLimitToMarket, changeMarketToLimit, changeValidity,
			std, ioc, boc, fok, top, aon, market, limit, markettolimit, stoplimit, stopmarket,
			drip, discr, pegged, quoterequests, hidden, manual, quotes, cancel, quoteupdaterequests,
			createNEOGroup, createOCOGroup, createOCOOrder, createTrailingStopAbsOffset, createTrailingStopPercentOffset,
			changeTrailingStopAbsOffset, changeTrailingStopPercentOffset, managed, loans;
	/**
	 * Falls back to 1 when the message has no MAXVALID tag.
	 */
	public int maxvalid;
	/**
	 * Null rather than empty when no routes are known, and the same holds for phases, steps,
	 * strategies and markups in most paths.
	 */
	public Set<String> routes;
	/**
	 * Maps a phase name to its phase code, and is written to the table as "name=code" pairs joined
	 * by commas.
	 */
	public Map<String,String> phases;
	public int lotsize;
	public String mocPhase;
	public boolean openingclosing;
	public String group;
	public String mic;
	public String blockTradeTemplate;
	public double trailingStopAbsMin, trailingStopAbsMax, trailingStopAbsStep;
	public double trailingStopPercentMin, trailingStopPercentMax, trailingStopPercentStep;
	/**
	 * This field, the trailing-stop limits and the create and change flags below are never written
	 * to or read from the table, so an object built from a ResultSet leaves them at false or 0.0.
	 */
	public boolean validUntilEoMorGFDonly;

	/** Maximum Pricestep Values for Current Exchange */
	public PriceStep[] steps;

	/**
	 * Instrument Specific Strategies Supported by the Exchange
	 */
	public Strategy[] strategies;

	/**
	 * Markup Specifications
	 */
	public MarkupSpec[] markups;

	/**
	 * Each step is one price band ending at topprice, with ticks of size increment; a topprice of
	 * 0 marks a band with no upper bound.
	 */
	public static class PriceStep {
		public final double topprice;
		public final double increment;

		public PriceStep(double topPrice, double increment) {
			this.topprice=topPrice;
			this.increment=increment;
		}

		/**
		 * Returns the highest tick not above the band's top; for example, a top of 10.3 with
		 * increment 0.25 gives floor(41.2)=41, so 41*0.25 = 10.25. An unbounded band returns
		 * Double.MAX_VALUE.
		 */
		public double getMaxPrice() {
			return topprice==0.0?Double.MAX_VALUE:Math.floor(topprice/increment)*increment;
		}

		/**
		 * Returns the smallest multiple of this band's increment strictly above the previous
		 * band's top, which is where this band's ticks begin. For example, a previous top of 10.0
		 * with increment 0.25 gives (40+1)*0.25 = 10.25, and a previous top of 0 gives one
		 * increment.
		 */
		public double getMinPrice(double prevTopPrice) {
			return (Math.floor(prevTopPrice/increment)+1)*increment;
		}
	}

	public static class Strategy {
		public String name;
		public String id;
		public boolean startTime, endTime, executionStyle, minPctVolume, maxPctVolume, trigger, displaySize;

		public String toString() {
			return "[S:"+name+'/'+id+'/'+getFlagString()+']';
		}

		/**
		 * Encodes each set flag as one letter in a fixed order (S, E, A, m, M, T, D), so the
		 * output always parses back to the same flags through parseFlagString.
		 */
		String getFlagString() {
			StringBuilder f=new StringBuilder();
			if (startTime) f.append('S');
			if (endTime) f.append('E');
			if (executionStyle) f.append('A');
			if (minPctVolume) f.append('m');
			if (maxPctVolume) f.append('M');
			if (trigger) f.append('T');
			if (displaySize) f.append('D');
			return f.toString();
		}

		/**
		 * Only sets flags and never clears them, so it is meant for a fresh Strategy. Any letter
		 * outside the seven throws IllegalArgumentException, which aborts the constructor that
		 * called it. The flags argument must not be null; an empty string leaves every flag false.
		 */
		void parseFlagString(String flags) {
			for (int c=0;c<flags.length();c++) {
				switch(flags.charAt(c)) {
					case 'S':
						startTime=true;
						break;
					case 'E':
						endTime=true;
						break;
					case 'A':
						executionStyle=true;
						break;
					case 'm':
						minPctVolume=true;
						break;
					case 'M':
						maxPctVolume=true;
						break;
					case 'T':
						trigger=true;
						break;
					case 'D':
						displaySize=true;
						break;
					default:
						throw new IllegalArgumentException("Unknown Strategy Flag '"+flags.charAt(c)+"'");
				}
			}
		}
	}

	/**
	 * Stored in the table as "group instrument markup" separated by spaces, and the ResultSet
	 * constructor splits it back on the first two spaces.
	 */
	public static class MarkupSpec {
		public String group;
		public String instrument;
		public String markup;

		public String toString() {
			return "[MU:"+group+'/'+instrument+'/'+markup+']';
		}
	}

	/**
	 * Comma-separated column names covering every column the ResultSet constructor reads, so the
	 * list can go straight into a SELECT for rows passed to that constructor.
	 */
	public static String getFieldList() {
		return "market,name,country,lastifid,timezone,"
			+"open,close,lastactivetime,"
			+"changesize,changelimit,std,ioc,fok,top,aon,"
			+"marketorders,limitorders,markettolimit,stoplimit,stopmarket,drip,discr,pegged,maxvalid,routes,phases,"
			+"lotsize,pricesteps,quoterequests,groupname,quoteupdaterequests,managed,"
			+"mocphase,openingclosing,strategies,markups,mic,blocktradetemplate,hidden,manual,boc,loans,quotes";
	}

	/** Parse Trade Information Write Command Message
	 *
	 * @param existingexchanges Old Exchange List (may be null).
	 * @param msg		Message Response
	 * @return Map of new Exchange List
	 */
	public static Map<String,ExchTradeInfo> parseTradeInfoMessage(Map<String,ExchTradeInfo> existingexchanges,TMsgParser msg,Statement st,String ifid) {
		// The existing map is updated in place and returned, so callers holding it see the new
		// entries; entries whose code is not in the message are left untouched.
		Map<String,ExchTradeInfo> exchanges;
		if (existingexchanges!=null)
			exchanges=existingexchanges;
		else
			exchanges=new HashMap<String,ExchTradeInfo>();

		/* Build Exchange List */
		int exchcnt=msg.getTagAsInt("MARKETCNT",0);
		for (int lop=0;lop!=exchcnt;lop++) {
			// Exchanges are numbered from 0 in tag suffixes, so market n is read from CODE.n,
			// NAME.n and so on. When st is not null, each construction also upserts its row in the
			// table.
			ExchTradeInfo exch=new ExchTradeInfo(msg,lop,st,ifid);
			// A later entry with the same code replaces the earlier one, including one already in
			// the existing map.
			exchanges.put(exch.code,exch);
		}

		return exchanges;
	}

	/**
	 * The command file is decoded as UTF-8 whatever the platform default is.
	 */
	private static final Charset UTF8=Charset.forName("UTF-8");

	/** Parse a file of trade information write commands - this file contains the *command* lines as opposed to
	 *  commands broken down. Lines starting with whitespace continue the previous line.
	 *
	 * @param filename	File to read
	 * @return Map of exchanges by code
	 * @throws FileNotFoundException
	 */
	public static Map<String,ExchTradeInfo> parseTradeInfoFile(String filename) throws FileNotFoundException,IOException {
		// The reader is closed in the finally block below, on both normal return and exception.
		BufferedReader r=new BufferedReader(new InputStreamReader(new FileInputStream(new File(filename)),UTF8));

		HashMap<String,ExchTradeInfo> exchanges=new HashMap<String,ExchTradeInfo>();

		String line=null;
		try {
			while(true) {
				String s=r.readLine();

				// Empty lines and lines starting with '#' are skipped entirely and do not end a
				// pending record, so a continuation may follow a comment.
				if (s!=null && (s.length()==0 || s.charAt(0)=='#'))
					continue;

				// A line that starts with whitespace continues the pending record; it is trimmed
				// and joined with '|'. For example, "A" followed by "  B" becomes "A|B".
				if (s!=null && Character.isWhitespace(s.charAt(0))) {
					if (line==null)
						throw new IllegalArgumentException("Continuation line without start line: "+s);

					line+="|"+s.trim();
				} else {
					// A new start line, or end of input (s is null), flushes the pending record.
					// The "I|" prefix and '|' separator turn it into a message, and element -1
					// makes the tags unsuffixed. With no Statement and no ifid, nothing touches
					// the database.
					if (line!=null) {
						ExchTradeInfo exch=new ExchTradeInfo(new TMsgParser("I|"+line,(byte)'|'),-1,null,null);
						exchanges.put(exch.code,exch);
					}
					// At end of input this sets line to null after the last record has been
					// flushed, so the final record is never lost.
					line=s;
				}

				// The exit check runs after the flush above; testing it earlier would drop the
				// last record of the file.
				if (s==null) {
					logger.fine("Exchanges: "+exchanges);

					return exchanges;
				}
			}
		} finally {
			r.close();
		}
	}

	/** Build message with map of exchanges
	 *
	 * @param marketList	Map of exchanges to build message from
	 * @param filterSet	Set of codes of Exchanges to examine, or null to use all exchanges (case sensitive)
	 * @return Created Message
	 */
	public static TMsg buildMarketInfoMsg(Map<String,ExchTradeInfo> marketList,Set<String> filterSet) {
		TMsg newmktmsg=new TMsg("I");

		int lop=0;
		// Element numbers are given only to exchanges that pass the filter and stay consecutive
		// from 0, so MARKETCNT matches the tags written. Order follows the map's iteration order.
		for(ExchTradeInfo eti:marketList.values()) {
			// The filter compares exchange codes exactly, so "xetr" does not match "XETR".
			if (filterSet!=null && !filterSet.contains(eti.getCode()))
				continue;

			eti.addToTMsg(newmktmsg,lop++);
		}

		/* Add Exchange Count */
		newmktmsg.addTag("MARKETCNT",lop);

		return newmktmsg;
	}

	/** Build Create Exchange Message with map of Exchanges
	 *
	 * @param marketList	Map of exchanges to build message from
	 * @return Created Message
	 */
	public static TMsg buildMarketInfoMsg(Map<String,ExchTradeInfo> marketList) {
		return buildMarketInfoMsg(marketList,null);
	}

	/**
	 * Element -1 means a single unsuffixed record, as in a command file; any other value gives
	 * "TAG.n", so CODE with element 3 becomes "CODE.3".
	 */
	private static String suffixTag(String tag,int element) {
		if (element==-1)
			return tag;
		else
			return tag+'.'+element;
	}

	/** Create Trade Information from incoming message
	 *
	 * @param msg	Message to parse
	 * @param element	Index of Exchange being parsed
	 */
	ExchTradeInfo(TMsgParser msg,int element,Statement st,String ifid) {
		// One UPDATE is built alongside the field parsing. Strings go in as bound parameters in
		// the same order as their "?" placeholders, while ints and booleans (as 1 or 0) are
		// spliced in as literals. Any new column must add its placeholder and its parameter
		// together, or the later parameters shift.
		StringBuilder sql=new StringBuilder("UPDATE markets SET ");
		List<Object> params=new ArrayList<Object>();

		if (ifid!=null) {
			sql.append("lastifid=?, ");
			params.add(ifid);
		}

		// The code is not part of the SET list; it is bound last, in the WHERE clause.
		code=msg.getTag(suffixTag("CODE",element));
		name=msg.getTag(suffixTag("NAME",element));
		sql.append("name=?, ");
		// String.valueOf stores a missing tag as the text "null" rather than SQL NULL; the same
		// applies to country, group, timezone, mocPhase, mic and blockTradeTemplate.
		params.add(String.valueOf(name));
		country=msg.getTag(suffixTag("COUNTRY",element));
		sql.append("country=?, ");
		params.add(String.valueOf(country));
		group=msg.getTag(suffixTag("GROUP",element));
		sql.append("groupname=?, ");
		params.add(String.valueOf(group));
		timezone=msg.getTag(suffixTag("TIMEZONE",element));
		sql.append("timezone=?, ");
		params.add(String.valueOf(timezone));
		open=msg.getTagAsInt(suffixTag("OPEN",element));
		sql.append("open="+open+", ");
		close=msg.getTagAsInt(suffixTag("CLOSE",element));
		sql.append("close="+close+", ");
		active=msg.getTagAsBoolean(suffixTag("ACTIVE",element));
		/* If Exchange is inactive, Set Date/Time It was First Caught Inactive */
		if (!active)
			lastactivetime=System.currentTimeMillis();
		else
			lastactivetime=0;
		lastactivetime=msg.getTagAsLong(suffixTag("LASTACTIVETIME",element),lastactivetime);
		sql.append("lastactivetime="+lastactivetime+", ");
		changesize=msg.getTagAsBoolean(suffixTag("CHANGESIZE",element));
		sql.append("changesize="+(changesize?1:0)+", ");
		changelimit=msg.getTagAsBoolean(suffixTag("CHANGELIMIT",element));
		sql.append("changelimit="+(changelimit?1:0)+", ");
		std=msg.getTagAsBoolean(suffixTag("STD",element));
		sql.append("std="+(std?1:0)+", ");
		ioc=msg.getTagAsBoolean(suffixTag("IOC",element));
		sql.append("ioc="+(ioc?1:0)+", ");
		boc=msg.getTagAsBoolean(suffixTag("BOC",element));
		sql.append("boc="+(boc?1:0)+", ");
		fok=msg.getTagAsBoolean(suffixTag("FOK",element));
		sql.append("fok="+(fok?1:0)+", ");
		top=msg.getTagAsBoolean(suffixTag("TOP",element));
		sql.append("top="+(top?1:0)+", ");
		aon=msg.getTagAsBoolean(suffixTag("AON",element));
		sql.append("aon="+(aon?1:0)+", ");
		hidden=msg.getTagAsBoolean(suffixTag("HIDDEN",element));
		sql.append("hidden="+(hidden?1:0)+", ");
		manual=msg.getTagAsBoolean(suffixTag("MANUAL",element));
		sql.append("manual="+(manual?1:0)+", ");
		quotes=msg.getTagAsBoolean(suffixTag("QUOTES",element));
		sql.append("quotes="+(quotes?1:0)+", ");
		/* Order Types Supported */
		market=msg.getTagAsBoolean(suffixTag("MARKET",element));
		sql.append("marketorders="+(market?1:0)+", ");
		limit=msg.getTagAsBoolean(suffixTag("LIMIT",element));
		sql.append("limitorders="+(limit?1:0)+", ");
		markettolimit=msg.getTagAsBoolean(suffixTag("MARKETTOLIMIT",element));
		sql.append("markettolimit="+(markettolimit?1:0)+", ");
		stoplimit=msg.getTagAsBoolean(suffixTag("STOPLIMIT",element));
		sql.append("stoplimit="+(stoplimit?1:0)+", ");
		stopmarket=msg.getTagAsBoolean(suffixTag("STOPMARKET",element));
		sql.append("stopmarket="+(stopmarket?1:0)+", ");
		drip=msg.getTagAsBoolean(suffixTag("DRIP",element));
		sql.append("drip="+(drip?1:0)+", ");
		discr=msg.getTagAsBoolean(suffixTag("DISCR",element));
		sql.append("discr="+(discr?1:0)+", ");
		pegged=msg.getTagAsBoolean(suffixTag("PEGGED",element));
		sql.append("pegged="+(pegged?1:0)+", ");
		/* Order Validity */
		maxvalid=msg.getTagAsInt(suffixTag("MAXVALID",element),1);
		sql.append("maxvalid="+maxvalid+", ");
		/* Allow QuoteRequests and QuoteUpdateRequests */
		quoterequests=msg.getTagAsBoolean(suffixTag("QUOTEREQUESTS",element));
		sql.append("quoterequests="+(quoterequests?1:0)+", ");
		quoteupdaterequests=msg.getTagAsBoolean(suffixTag("QUOTEUPDATEREQUESTS",element));
		sql.append("quoteupdaterequests="+(quoteupdaterequests?1:0)+", ");
		managed=msg.getTagAsBoolean(suffixTag("MANAGED",element));
		sql.append("managed="+(managed?1:0)+", ");
		loans=msg.getTagAsBoolean(suffixTag("LOANS",element));
		sql.append("loans="+(loans?1:0)+", ");
		/* Closing Auction Phase */
		mocPhase=msg.getTag(suffixTag("MOCPHASE",element));
		sql.append("mocphase=?, ");
		params.add(String.valueOf(mocPhase));
		/* Opening/Closing Auction available */
		openingclosing=msg.getTagAsBoolean(suffixTag("OPENINGCLOSING",element));
		sql.append("openingclosing="+(openingclosing?1:0)+", ");
		/* Parse Routes (may be in one tag, separated by commas, or the new method, in
		 * several tags */
		String routespec=msg.getTag(suffixTag("ROUTES",element));
		// A ROUTES tag takes precedence, and the numbered ROUTECNT/ROUTE.n form is read only when
		// it is absent. Both forms store the comma-joined list in the routes column.
		if (routespec!=null) {
			sql.append("routes=?, ");
			params.add(routespec);
			/* Parse Method #1 - Comma Separated String */
			routes=new HashSet<String>();
			// Splitting keeps empty tokens in the middle, so "A,,B" adds an empty route. A
			// non-empty string always yields at least one element, so the size check never clears
			// the set in practice.
			String[] r=routespec.split(",");
			routes.addAll(Arrays.asList(r));
			if (routes.size()==0)
				routes=null;
		} else {
			int routecnt=msg.getTagAsInt(suffixTag("ROUTECNT",element),0);
			StringBuilder routeval=new StringBuilder();
			if (routecnt>0)
				routes=new HashSet<String>();
			else
				routes=null;
			// A ROUTECNT of 0 leaves routes null and writes an empty string to the column, which
			// the ResultSet constructor reads back as null.
			for (int lop=0;lop!=routecnt;lop++) {
				String tmpn=msg.getTag(suffixTag("ROUTE",element)+"."+lop);
				routes.add(tmpn);
				routeval.append((lop>0?",":"")+tmpn);
			}
			sql.append("routes=?, ");
			params.add(routeval.toString());
		}
		/* Parse Phases */
		int phasecnt=msg.getTagAsInt(suffixTag("PHASECNT",element),0);
		StringBuilder phaseval=new StringBuilder();
		if (phasecnt>0)
			phases=new HashMap<String,String>();
		else
			phases=null;
		// Phases are encoded as "name=code" joined by commas, for example "OPEN=O,CLOSE=C". A
		// duplicate name keeps the last code in the map, but both pairs go to the column.
		for (int lop=0;lop!=phasecnt;lop++) {
			String tmpn=msg.getTag(suffixTag("PHASENAME",element)+"."+lop);
			String tmpv=msg.getTag(suffixTag("PHASECODE",element)+"."+lop);
			phaseval.append((lop>0?",":"")+tmpn+"="+tmpv);
			phases.put(tmpn,tmpv);
		}
		sql.append("phases=?, ");
		params.add(phaseval.toString());
		/* Lot Size */
		lotsize=msg.getTagAsInt(suffixTag("LOTSIZE",element));
		sql.append("lotsize="+lotsize+", ");
		/* Price Steps */
		int pricestepcnt=msg.getTagAsInt(suffixTag("PRICESTEPCNT",element),0);
		StringBuilder stepval=new StringBuilder();
		if (pricestepcnt>0)
			steps=new PriceStep[pricestepcnt];
		else
			steps=null;
		// Steps keep message order, and the price methods depend on that order. Each is stored as
		// "top=increment", for example "10.0=0.05", using Double's default formatting so
		// Double.parseDouble can read it back.
		for (int lop=0;lop!=pricestepcnt;lop++) {
			double topPrice=msg.getTagAsDouble(suffixTag("TOPPRICE",element)+"."+lop);
			double increment=msg.getTagAsDouble(suffixTag("PRICEINCREMENT",element)+"."+lop);
			steps[lop]=new PriceStep(topPrice,increment);
			stepval.append(lop>0?",":"");
			stepval.append(steps[lop].topprice);
			stepval.append("=");
			stepval.append(steps[lop].increment);
		}
		// No trailing comma here, which is why every clause added after this one starts with a
		// comma itself.
		sql.append("pricesteps=?");
		params.add(stepval.toString());
		/* Strategies */
		int strategycnt=msg.getTagAsInt(suffixTag("STRATEGYCNT",element),0);
		StringBuilder strategyval=new StringBuilder();
		if (strategycnt>0)
			strategies=new Strategy[strategycnt];
		else
			strategies=null;
		// Each strategy is stored as "name=id/flags", matching the pattern the ResultSet
		// constructor uses. An unknown or missing STRATEGYFLAGS tag makes parseFlagString throw
		// and stops construction before anything is written.
		for (int lop=0;lop!=strategycnt;lop++) {
			strategies[lop]=new Strategy();
			strategies[lop].name=msg.getTag(suffixTag("STRATEGY",element)+"."+lop);
			strategies[lop].id=msg.getTag(suffixTag("STRATEGYID",element)+"."+lop);
			strategies[lop].parseFlagString(msg.getTag(suffixTag("STRATEGYFLAGS",element)+"."+lop));
			strategyval.append(lop>0?",":"");
			strategyval.append(strategies[lop].name);
			strategyval.append("=");
			strategyval.append(strategies[lop].id);
			strategyval.append("/");
			strategyval.append(strategies[lop].getFlagString());
		}
		sql.append(",strategies=?");
		params.add(strategyval.toString());
		/* Markups */
		int markupcnt=msg.getTagAsInt(suffixTag("MARKUPCNT",element),0);
		StringBuilder markupval=new StringBuilder();
		if (markupcnt>0)
			markups=new MarkupSpec[markupcnt];
		else
			markups=null;
		// Markups are stored as "group instrument markup", so a group or instrument containing a
		// space would shift the fields when read back.
		for (int lop=0;lop!=markupcnt;lop++) {
			markups[lop]=new MarkupSpec();
			markups[lop].markup=msg.getTag(suffixTag("MARKUP",element)+"."+lop);
			markups[lop].group=msg.getTag(suffixTag("MARKUPGROUP",element)+"."+lop);
			markups[lop].instrument=msg.getTag(suffixTag("MARKUPINST",element)+"."+lop);
			markupval.append(lop>0?",":"");
			markupval.append(markups[lop].group);
			markupval.append(' ');
			markupval.append(markups[lop].instrument);
			markupval.append(' ');
			markupval.append(markups[lop].markup);
		}
		sql.append(",markups=?");
		params.add(markupval.toString());
		/* MIC */
		mic=msg.getTag(suffixTag("MIC",element));
		sql.append(",mic=?");
		params.add(String.valueOf(mic));
		/* Block Trade Template */
		blockTradeTemplate=msg.getTag(suffixTag("BLOCKTRADETEMPLATE",element));
		sql.append(",blocktradetemplate=?");
		params.add(String.valueOf(blockTradeTemplate));
		sql.append(" WHERE market=?");
		params.add(String.valueOf(code));
		// The upsert runs only when a Statement is supplied, borrowing its connection. The
		// command-file path passes null and never reaches the database.
		if (st!=null) {
			try {
				Connection con=st.getConnection();
				PreparedStatement ups=con.prepareStatement(sql.toString());
				try {
					for (int i=0;i<params.size();i++)
						ups.setObject(i+1,params.get(i));
					// An UPDATE that touches no row means the market is new: a bare row holding
					// only its key is inserted, and the same prepared UPDATE is run again to fill
					// it.
					int rowcnt=ups.executeUpdate();
					if (rowcnt==0) {
						PreparedStatement ins=con.prepareStatement("INSERT INTO markets (market) VALUES(?)");
						try {
							ins.setString(1,String.valueOf(code));
							ins.executeUpdate();
						} finally {
							ins.close();
						}
						ups.executeUpdate();
					}
				} finally {
					ups.close();
				}
			} catch(SQLException se) {
				logger.log(Level.WARNING, "SQL failed:"+sql,se);
			}
		}

		// The following values are not stored in the database
		cancel=msg.getTagAsBoolean(suffixTag("CANCEL",element),true);
		changeValidity=msg.getTagAsBoolean(suffixTag("CHANGEVALIDITY",element),changelimit);

		trailingStopAbsMin=msg.getTagAsDouble(suffixTag("TRAILINGSTOPABSMIN",element));
		trailingStopAbsMax=msg.getTagAsDouble(suffixTag("TRAILINGSTOPABSMAX",element));
		trailingStopAbsStep=msg.getTagAsDouble(suffixTag("TRAILINGSTOPABSSTEP",element));
		trailingStopPercentMin=msg.getTagAsDouble(suffixTag("TRAILINGSTOPPERCENTMIN",element));
		trailingStopPercentMax=msg.getTagAsDouble(suffixTag("TRAILINGSTOPPERCENTMAX",element));
		trailingStopPercentStep=msg.getTagAsDouble(suffixTag("TRAILINGSTOPPERCENTSTEP",element));
		createNEOGroup=msg.getTagAsBoolean(suffixTag("CREATENEOGROUP",element));
		createOCOGroup=msg.getTagAsBoolean(suffixTag("CREATEOCOGROUP",element));
		createOCOOrder=msg.getTagAsBoolean(suffixTag("CREATEOCOORDER",element));
		createTrailingStopAbsOffset=msg.getTagAsBoolean(suffixTag("CREATETRAILINGSTOPABSOFFSET",element));
		createTrailingStopPercentOffset=msg.getTagAsBoolean(suffixTag("CREATETRAILINGSTOPPERCENTOFFSET",element));
		changeTrailingStopAbsOffset=msg.getTagAsBoolean(suffixTag("CHANGETRAILINGSTOPABSOFFSET",element));
		changeTrailingStopPercentOffset=msg.getTagAsBoolean(suffixTag("CHANGETRAILINGSTOPPERCENTOFFSET",element));
		changeLimitToMarket=msg.getTagAsBoolean(suffixTag("CHANGELIMITTOMARKET",element));
		changeMarketToLimit=msg.getTagAsBoolean(suffixTag("CHANGEMARKETTOLIMIT",element));

		validUntilEoMorGFDonly=msg.getTagAsBoolean(suffixTag("VALIDUNTILEOMORGFDONLY",element));
	}

	/**
	 * build from resultset
	 *
	 */
	public ExchTradeInfo(ResultSet r) throws SQLException {
		// Builds the object from one markets row. active is always false here, because only
		// lastactivetime is stored and the live state has to come from a later message or
		// setActive.
		code=r.getString("market");
		name=r.getString("name");
		country=r.getString("country");
		lastifid=r.getString("lastifid");
		timezone=r.getString("timezone");
		open=r.getInt("open");
		close=r.getInt("close");
		active=false;
		lastactivetime=r.getLong("lastactivetime");
		// Columns read with plain r.getBoolean must exist, or the SQLException escapes; those read
		// through getBoolean fall back to false when the read fails.
		changesize=r.getBoolean("changesize");
		changelimit=r.getBoolean("changelimit");
		std=r.getBoolean("std");
		ioc=r.getBoolean("ioc");
		boc=getBoolean(r,"boc",false);
		fok=r.getBoolean("fok");
		top=getBoolean(r,"top",false);
		aon=getBoolean(r,"aon",false);
		hidden=getBoolean(r,"hidden",false);
		manual=getBoolean(r,"manual",false);
		quotes=getBoolean(r,"quotes",false);
		loans=getBoolean(r,"loans",false);
		market=getBoolean(r,"marketorders",false);
		limit=getBoolean(r,"limitorders",false);
		markettolimit=getBoolean(r,"markettolimit",false);
		stoplimit=getBoolean(r,"stoplimit",false);
		stopmarket=getBoolean(r,"stopmarket",false);
		drip=getBoolean(r,"drip",false);
		discr=getBoolean(r,"discr",false);
		pegged=getBoolean(r,"pegged",false);
		maxvalid=r.getInt("maxvalid");
		String tmps=r.getString("routes");
		// An empty or null column gives a null set, matching how an empty route list was written.
		// StringTokenizer skips empty tokens, unlike the split used when parsing messages.
		if (tmps==null || tmps.length()==0) {
			routes=null;
		} else {
			StringTokenizer stz=new StringTokenizer(tmps,",");
			routes=new HashSet<String>(stz.countTokens(),0.9f);
			while(stz.hasMoreTokens()) {
				routes.add(stz.nextToken());
			}
		}
		tmps=r.getString("phases");
		if (tmps==null || tmps.length()==0) {
			phases=null;
		} else {
			StringTokenizer stz=new StringTokenizer(tmps,",");
			// The maps and sets are sized to the token count with a 0.9 load factor.
			phases=new HashMap<String,String>(stz.countTokens(),0.9f);
			while(stz.hasMoreTokens()) {
				String phase=stz.nextToken();
				// Splits each pair at its first '=', so a code may itself contain '='; a token
				// without '=' makes substring throw.
				int p=phase.indexOf('=');
				phases.put(phase.substring(0,p), phase.substring(p+1));
			}
		}
		lotsize=r.getInt("lotsize");
		tmps=r.getString("pricesteps");
		if (tmps==null || tmps.length()==0) {
			steps=null;
		} else {
			StringTokenizer stz=new StringTokenizer(tmps,",");
			// The array length is the token count, so a list like "1.0=0.01,,0=0.05" gives two
			// steps, because empty tokens are skipped.
			steps=new PriceStep[stz.countTokens()];
			int i=0;
			while(stz.hasMoreTokens()) {
				String step=stz.nextToken();
				int p=step.indexOf('=');
				double topPrice=Double.parseDouble(step.substring(0,p));
				double increment=Double.parseDouble(step.substring(p+1));
				steps[i]=new PriceStep(topPrice,increment);
				i++;
			}
		}
		quoterequests=r.getBoolean("quoterequests");
		group=r.getString("groupname");
		quoteupdaterequests=r.getBoolean("quoteupdaterequests");
		managed=r.getBoolean("managed");
		mocPhase=r.getString("mocphase");
		openingclosing=r.getBoolean("openingclosing");
		/* Strategies */
		tmps=r.getString("strategies");
		// Only null means no strategies here. An empty string gives a zero-length array, not null,
		// unlike routes, phases and steps. The same applies to markups below.
		if (tmps!=null) {
			StringTokenizer stz=new StringTokenizer(tmps,",");
			strategies=new Strategy[stz.countTokens()];
			int i=0;
			// Name runs up to the first '=', id up to the next '/', and everything after it is the
			// flag string. For example, "VWAP=7/SEA" gives name VWAP, id 7, and the startTime,
			// endTime and executionStyle flags.
			Pattern p=Pattern.compile("([^=]+)=([^/]+)/(.*)");
			while(stz.hasMoreTokens()) {
				strategies[i]=new Strategy();
				String s=stz.nextToken();
				Matcher m=p.matcher(s);
				if (!m.matches())
					throw new IllegalArgumentException("Invalid Strategy Specification: "+s);
				strategies[i].name=m.group(1);
				strategies[i].id=m.group(2);
				strategies[i].parseFlagString(m.group(3));
				i++;
			}
		} else {
			strategies=null;
		}
		/* Markups */
		tmps=r.getString("markups");
		if (tmps!=null) {
			StringTokenizer stz=new StringTokenizer(tmps,",");
			markups=new MarkupSpec[stz.countTokens()];
			int i=0;
			while(stz.hasMoreTokens()) {
				markups[i]=new MarkupSpec();
				String s=stz.nextToken();
				// The limit of 3 puts everything after the second space into markup, so only the
				// markup part may contain spaces.
				String[] p=s.split(" ",3);
				if (p.length!=3)
					throw new IllegalArgumentException("Invalid Markup Specification: "+s);
				markups[i].group=p[0];
				markups[i].instrument=p[1];
				markups[i].markup=p[2];
				i++;
			}
		} else {
			markups=null;
		}
		mic=r.getString("mic");
		blockTradeTemplate =r.getString("blocktradetemplate");
		cancel=true;		// not stored in the database
		changeValidity=changelimit;			// worstcase
	}

	/**
	 * Turns any SQLException from the read, such as a column missing from an older table, into the
	 * given default instead of failing the whole row.
	 */
	private static boolean getBoolean(ResultSet r,String tag,boolean def) {
		try {
			return r.getBoolean(tag);
		} catch(SQLException e) {
			return def;
		}
	}

	/** Add an Exchange to a message
	 *
	 * @param msg	Message to add to.
	 * @param element	Element index to use.
	 */
	public void addToTMsg(TMsg msg,int element) {
		// Tags use the same names and ".element" suffixes that the message constructor reads, so a
		// message built here parses back into an equivalent object. lastifid is not written.
		msg.addTagNN("CODE."+element,code);
		msg.addTagNN("NAME."+element,name);
		msg.addTagNN("COUNTRY."+element,country);
		msg.addTagNN("GROUP."+element,group);
		msg.addTagNN("TIMEZONE."+element,timezone);
		msg.addTag("OPEN."+element,open);
		msg.addTag("CLOSE."+element,close);
		msg.addTag("ACTIVE."+element,active);
		msg.addTag("LASTACTIVETIME."+element,lastactivetime);
		msg.addTag("CHANGESIZE."+element,changesize);
		msg.addTag("CHANGELIMIT."+element,changelimit);
		msg.addTag("CHANGELIMITTOMARKET."+element, changeLimitToMarket);
		msg.addTag("CHANGEMARKETTOLIMIT."+element, changeMarketToLimit);
		msg.addTag("CHANGEVALIDITY."+element, changeValidity);
		msg.addTag("CANCEL."+element, cancel);
		msg.addTag("STD."+element,std);
		msg.addTag("IOC."+element,ioc);
		msg.addTag("BOC."+element,boc);
		msg.addTag("FOK."+element,fok);
		msg.addTag("TOP."+element,top);
		msg.addTag("AON."+element,aon);
		msg.addTag("HIDDEN."+element,hidden);
		msg.addTag("MANUAL."+element,manual);
		msg.addTag("QUOTES."+element, quotes);
		msg.addTag("LOANS."+element, loans);
		msg.addTag("MARKET."+element,market);
		msg.addTag("LIMIT."+element,limit);
		msg.addTag("MARKETTOLIMIT."+element,markettolimit);
		msg.addTag("STOPLIMIT."+element,stoplimit);
		msg.addTag("STOPMARKET."+element,stopmarket);
		msg.addTag("DRIP."+element,drip);
		msg.addTag("DISCR."+element,discr);
		msg.addTag("PEGGED."+element,pegged);
		msg.addTag("QUOTEREQUESTS."+element,quoterequests);
		msg.addTag("QUOTEUPDATEREQUESTS."+element,quoteupdaterequests);
		msg.addTag("MANAGED."+element,managed);
		msg.addTag("MAXVALID."+element,maxvalid);
		msg.addTag("MOCPHASE."+element,mocPhase);
		msg.addTag("OPENINGCLOSING."+element,openingclosing);
		msg.addTag("MIC."+element,mic);
		msg.addTag("BLOCKTRADETEMPLATE."+element,blockTradeTemplate);
		msg.addTag("TRAILINGSTOPABSMIN."+element,trailingStopAbsMin);
		msg.addTag("TRAILINGSTOPABSMAX."+element,trailingStopAbsMax);
		msg.addTag("TRAILINGSTOPABSSTEP."+element,trailingStopAbsStep);
		msg.addTag("TRAILINGSTOPPERCENTMIN."+element,trailingStopPercentMin);
		msg.addTag("TRAILINGSTOPPERCENTMAX."+element,trailingStopPercentMax);
		msg.addTag("TRAILINGSTOPPERCENTSTEP."+element,trailingStopPercentStep);
		msg.addTag("CREATENEOGROUP."+element,createNEOGroup);
		msg.addTag("CREATEOCOGROUP."+element,createOCOGroup);
		msg.addTag("CREATEOCOORDER."+element,createOCOOrder);
		msg.addTag("CREATETRAILINGSTOPABSOFFSET."+element,createTrailingStopAbsOffset);
		msg.addTag("CREATETRAILINGSTOPPERCENTOFFSET."+element,createTrailingStopPercentOffset);
		msg.addTag("CHANGETRAILINGSTOPABSOFFSET."+element,changeTrailingStopAbsOffset);
		msg.addTag("CHANGETRAILINGSTOPPERCENTOFFSET."+element,changeTrailingStopPercentOffset);
		msg.addTag("VALIDUNTILEOMORGFDONLY."+element, validUntilEoMorGFDonly);

		// Routes are always written in the numbered form, never as a ROUTES string, in the set's
		// iteration order. A null set is sent as a count of 0.
		if (routes!=null) {
			msg.addTag("ROUTECNT."+element,routes.size());
			int lop=0;
			for(String s:routes) {
				msg.addTag("ROUTE."+element+"."+lop,s);
				lop++;
			}
		} else {
			msg.addTag("ROUTECNT."+element,0);
		}

		// Phase names and codes share the same index lop, so PHASENAME.e.i and PHASECODE.e.i
		// always belong to one entry.
		if (phases!=null) {
			msg.addTag("PHASECNT."+element,phases.size());
			int lop=0;
			for(Map.Entry<String,String> e:phases.entrySet()) {
				msg.addTag("PHASENAME."+element+"."+lop,e.getKey());
				msg.addTag("PHASECODE."+element+"."+lop,e.getValue());
				lop++;
			}
		} else {
			msg.addTag("PHASECNT."+element,0);
		}

		msg.addTag("LOTSIZE."+element,lotsize);

		// Steps are written in array order, which the receiver relies on for its band
		// calculations.
		if (steps!=null) {
			msg.addTag("PRICESTEPCNT."+element,steps.length);
			for(int lop=0;lop!=steps.length;lop++) {
				msg.addTag("TOPPRICE."+element+"."+lop,steps[lop].topprice);
				msg.addTag("PRICEINCREMENT."+element+"."+lop,steps[lop].increment);
			}
		} else {
			msg.addTag("PRICESTEPCNT."+element,0);
		}
		if (strategies!=null) {
			msg.addTag("STRATEGYCNT."+element,strategies.length);
			for(int lop=0;lop!=strategies.length;lop++) {
				msg.addTag("STRATEGY."+element+"."+lop, strategies[lop].name);
				msg.addTag("STRATEGYID."+element+"."+lop, strategies[lop].id);
				msg.addTag("STRATEGYFLAGS."+element+"."+lop, strategies[lop].getFlagString());
			}
		} else {
			msg.addTag("STRATEGYCNT."+element,0);
		}
		if (markups!=null) {
			msg.addTag("MARKUPCNT."+element,markups.length);
			for(int lop=0;lop!=markups.length;lop++) {
				msg.addTag("MARKUP."+element+"."+lop, markups[lop].markup);
				msg.addTag("MARKUPGROUP."+element+"."+lop, markups[lop].group);
				msg.addTag("MARKUPINST."+element+"."+lop, markups[lop].instrument);
			}
		} else {
			msg.addTag("MARKUPCNT."+element,0);
		}
	}

	public String getCode() {
		return code;
	}

	/**
	 * set active state and last active time
	 *
	 */
	public void setActive(boolean isActive) {
		// Updates only the in-memory state; nothing is written to the table.
		setActive(isActive,(DB.ClassedConfigCB)null,null);
	}

	/**
	 * @deprecated Use {@link #setActive(boolean,DB.ClassedConfigCB,String)}
	 */
	@Deprecated
	public void setActive(boolean isActive,Statement st) {
		// The Statement is ignored. The assertion only flags, when assertions are enabled, callers
		// that still pass one expecting it to be used.
		assert st==null;
		setActive(isActive,(DB.ClassedConfigCB)null,null);
	}

	/** set active state and last active time
	 *
	 * @param isactive
	 * @param cb
	 */
	public void setActive(boolean isactive,DB.ClassedConfigCB cb,String className) {
		active=isactive;
		// Each call with false resets lastactivetime to now, so repeated calls move the time at
		// which the exchange was first seen inactive.
		if(active) {
			lastactivetime=0;
		} else {
			lastactivetime=System.currentTimeMillis();
		}

		// Only lastactivetime is persisted, since active has no column. The pooled statement is
		// handed back in finally, and an SQL failure is logged while the in-memory change stays.
		if(cb!=null) {
			PreparedStatement ps=null;
			ps=DB.getStatement(className,cb,"UPDATE markets SET lastactivetime=? WHERE market=?");
			try {
				ps.setLong(1, lastactivetime);
				ps.setString(2,code);
				ps.executeUpdate();
			} catch(SQLException se) {
				logger.log(Level.WARNING, "Update  failed for code:"+code+" with lastactivetime "+lastactivetime,se);
			} finally {
				DB.putStatement(ps);
			}
		}
	}

	/** Does Exchange currently trade
	 *
	 * @param when	Date and Time
	 * @return True if exchange trades, false otherwise
	 */
	public boolean doesTrade(Date when) {
		// The current time is converted to minutes since midnight in the exchange's timezone
		// before comparing with open and close; for example, 16:15 becomes 975.
		Calendar cal=Calendar.getInstance(TimeZone.getTimeZone(timezone));
		cal.setTime(when);
		int cm=cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE);

		// Both bounds are inclusive, so a close of 1050 still counts 17:30 as trading. Weekdays
		// and holidays are not considered.
		return cm>=open && cm<=close;
	}

	/** Does Exchange currently trade
	 *
	 * @return True if exchange trades, false otherwise
	 */
	public boolean doesTrade() {
		return doesTrade(new Date());
	}

	/** Locate strategy
	 *
	 * @param strategyID	Strategy ID to search for
	 * @return Located pointer or null
	 */
	public Strategy getStrategy(String strategyID) {
		// A linear search that returns the first strategy with an equal id; a null id or a null
		// array gives null.
		if (strategies==null || strategyID==null)
			return null;

		for(Strategy strategy:strategies) {
			if (strategyID.equals(strategy.id))
				return strategy;
		}

		return null;
	}

	/**
	 * Return the pricestep for the given price.
	 *
	 * @param basePrice The current price.
	 * @param justdown true if the price is at or just below the boundary.
	 * @return The price step for the current price.
	 */
	public double getPriceStep(double basePrice,boolean justdown) {
		// Returns 0.0 with no steps, and addPriceSteps replaces that with DEFAULT_PRICE_STEP.
		if (steps==null)
			return 0.0;

		// Picks the first band that is unbounded, is the last one, or has a top above the price.
		// With justdown, a price exactly on a top belongs to the lower band. For example, with
		// steps (1.0, 0.01) and (0, 0.05), a price of 1.0 gives 0.05, or 0.01 when justdown is
		// true.
		for (int i=0;i<steps.length;i++) {
			double topPrice = steps[i].topprice;
			if (topPrice == 0) {
				return steps[i].increment;
			} else if (i == steps.length - 1) {
				return steps[i].increment;
			} else if (topPrice > basePrice) {
				return steps[i].increment;
			} else if (justdown && topPrice == basePrice) {
				return steps[i].increment;
			}

		}
		// Reached only with a zero-length steps array, since the last element always returns.
		return 0;
	}

	public double roundPriceStep(double price, Utility.RoundingMode roundingMode) {
		// Zero and negative prices round to 0 whatever the mode.
		if (price <= 0) return 0;

		if (steps != null) {
			PriceStep prevStep = null;
			for (int i = 0; i < steps.length; i++) {
				PriceStep step = steps[i];
				double topPrice = step.topprice;
				double increment = step.increment;

				// Bands whose top is at or below the price are skipped and remembered as prevStep.
				// If every band is bounded and below the price, none is used and the default-step
				// rounding at the end applies, unlike getPriceStep, which would use the last band.
				if (topPrice != 0 && !(topPrice > price)) {
					prevStep = step;
					continue;
				}

				// below and above are the grid multiples around the price. An extra that sanitises
				// to 0 or 1 means the price already sits on a tick, so it is returned without
				// calling Utility.round.
				double div = price/increment;
				double floor = Math.floor(div);
				double extra = div - floor;
				double below = increment*floor;
				if (Utility.sanitisePrice(extra) == 0.0) return Utility.sanitisePrice(below);

				double above = increment*(floor+1);
				if (Utility.sanitisePrice(extra) == 1.0) return Utility.sanitisePrice(above);

				// When the lower multiple falls inside the previous band, it is replaced by that
				// band's highest tick. For example, with steps (1.25, 0.25) and (10, 0.5), a price
				// of 1.4 gives below 1.0, which becomes 1.25, so the choice is between 1.25 and
				// 1.5.
				if (prevStep != null && below <= prevStep.topprice) {
					below = prevStep.getMaxPrice();
				}

				// When the upper multiple passes this band's top, it is replaced by the next
				// band's first tick. For example, with steps (1.25, 0.5) and (10, 1.0), a price of
				// 1.1 gives above 1.5, which becomes 2.0, so the choice is between 1.0 and 2.0.
				if (steps.length > i+1 && above > step.topprice) {
					above = steps[i+1].getMinPrice(step.topprice);
				}

				price = Utility.sanitisePrice(price);
				above = Utility.sanitisePrice(above);
				below = Utility.sanitisePrice(below);

				return Utility.round(price, above, below, roundingMode);
			}
		}

		return Utility.roundStep(price, DEFAULT_PRICE_STEP, roundingMode);
	}

	/**
	 * Get the price step index of a price.  The price steps are treated as if they start at index 1.
	 *
	 * @param price The price
	 * @return The index of the price.
	 */
	public int getPriceStepIndex(double price) {
		if (price <= 0) return 0;

		if (steps==null) {
			// Without steps the index is a plain multiple of the default step; the int cast
			// truncates, so a price between steps maps to the lower index. The small addend keeps
			// a price on a step, such as 0.29, from falling one index short.
			return (int)(price/DEFAULT_PRICE_STEP + 1e-9);
		}

		double prevTopPrice = 0;
		int index = 0;
		// Counts ticks band by band, starting at the first band's first tick, which is index 1.
		// Math.round puts an off-grid price on the nearest tick count. For example, with steps
		// (1.0, 0.25) and (0, 0.5): 0.25 gives 1, 1.0 gives 4, and 2.0 gives 4 + 2 = 6.
		for (int i=0;i<steps.length;i++) {
			PriceStep step = steps[i];

			// The walk stops in the band that contains the price. Earlier bands each add all their
			// ticks, because max is capped at their top.
			boolean end = step.topprice == 0 || i == steps.length - 1 || step.topprice >= price;
			double max = end ? price : Math.min(price, step.topprice);
			double range = max - step.getMinPrice(prevTopPrice) + step.increment;
			index += Math.round(range / step.increment);
			if (end) break;
			prevTopPrice = step.topprice;
		}

		return index;
	}

	/**
	 * Get the price from a price step index.
	 *
	 * @param priceStepIndex The index
	 * @return The price.
	 */
	public double getPriceFromPriceStepIndex(int priceStepIndex) {
		// The inverse of getPriceStepIndex, so an index that came from a price on the grid returns
		// that same price.
		if (priceStepIndex <= 0) return 0;

		if (steps == null) {
			return priceStepIndex * DEFAULT_PRICE_STEP;
		}

		double prevTopPrice = 0;

		for (int i=0;i<steps.length;i++) {
			PriceStep step = steps[i];

			double minPrice = step.getMinPrice(prevTopPrice);
			int stepsInThisRange;
			// The last or unbounded band is treated as having unlimited ticks, so any positive
			// index ends there. With steps (1.0, 0.25) and (0, 0.5), index 6 skips the 4 ticks of
			// the first band and lands on 1.5 + (2-1)*0.5 = 2.0.
			if (step.topprice == 0 || i == steps.length - 1) {
				stepsInThisRange = Integer.MAX_VALUE;
			} else {
				stepsInThisRange = (int)Math.round((step.topprice - minPrice) / step.increment) + 1;
			}

			if (stepsInThisRange >= priceStepIndex) {
				return Utility.sanitisePrice(minPrice + (priceStepIndex-1) * step.increment);
			}

			priceStepIndex -= stepsInThisRange;
			prevTopPrice = step.topprice;
		}

		// Only a zero-length steps array reaches this point, since the last band always accepts
		// the remaining index.
		throw new AssertionError("Price for price step not found - should never happen");
	}

	/**
	 *
	 * adds number of price steps to a given price
	 */
	public double addPriceSteps(double basePrice,int stepDelta) {
		if (stepDelta == 0) {
			// A zero delta rounds the price onto the grid with HALF_EVEN instead of moving it.
			return roundPriceStep(basePrice,Utility.RoundingMode.HALF_EVEN);
		}

		int absDelta=Math.abs(stepDelta);
		double price=basePrice;

		boolean down = stepDelta < 0;
		for(int i=0;i<absDelta;i++) {
			// Moves one tick at a time. The tick is looked up with justdown set for downward
			// moves, so a price exactly on a band top that moves down uses the lower band's finer
			// tick.
			double priceStep = getPriceStep(price,down);
			if (priceStep <= 0) priceStep = DEFAULT_PRICE_STEP;
			double nextPrice = Utility.addPriceStep(price, stepDelta<0?-priceStep:priceStep);

			double priceStep2 = getPriceStep(nextPrice,!down);
			if (priceStep2 <= 0) priceStep2 = DEFAULT_PRICE_STEP;
			// When the tick at the landing price differs from the one used, the jump may have
			// crossed into a band with a different grid. The loop walks back by the landing band's
			// tick while it stays beyond the starting price. For example, with steps (1.0, 0.01)
			// and (0, 0.5), moving down from 1.2 lands on 0.7 and walks back up to 1.19.
			if (priceStep2 != priceStep) {
				double prevPrice=nextPrice;
				while(true) {
					prevPrice=Utility.addPriceStep(nextPrice, stepDelta<0?priceStep2:-priceStep2);
					/* Stop once the previous price is no longer beyond the original */
					if (!((stepDelta<0 && prevPrice<price)||(stepDelta>0 && prevPrice>price)))
						break;
					/* Step back towards the original price */
					nextPrice=prevPrice;
				}
			}

			price = nextPrice;
		}

		return price;
	}

	/** Get Diff Between this Exchange and Another
	 *
	 * @param other Other Exchange
	 * @return Changes (or an empty set if none)
	 */
	public Set<Change> getDiff(ExchTradeInfo other) {
		// Only active and lastactivetime are compared; other must not be null.
		EnumSet<Change>result=EnumSet.noneOf(Change.class);

		if (this.active!=other.active)
			result.add(Change.ACTIVE);
		if (this.lastactivetime!=other.lastactivetime)
			result.add(Change.LASTACTIVETIME);

		return result;
	}

	public String getBlockTradeTemplate() {
		return blockTradeTemplate;
	}

	public String toString() {
		StringBuilder res=new StringBuilder("[ETI:");
		res.append(code);
		res.append('/');
		res.append(name);
		res.append('/');
		res.append(group);
		res.append('/');
		res.append(country);
		res.append('/');
		res.append(mic);
		res.append('/');
		// Null routes or phases print as "null", and the strategies section is left out entirely
		// when the array is null.
		res.append(routes);
		res.append('/');
		res.append(phases);
		if (strategies!=null) {
			res.append('/');
			for(int c=0;c<strategies.length;c++) {
				if (c!=0)
					res.append(',');
				res.append(strategies[c]);
			}
		}

		res.append(']');

		return res.toString();
	}
}
