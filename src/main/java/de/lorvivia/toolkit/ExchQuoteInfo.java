/*
 * Keeps a process-wide table of exchange records keyed by exchange code, filled either from tagged
 * "C" messages or from database rows selected by RECOMMENDED_SELECT, and can write the table back
 * out as one such message. Each load copies the current table, overlays the new records by code
 * and swaps in a fresh unmodifiable map, so records are added or replaced but never removed. Every
 * record links to ExchangeSet objects from that class's registry, and after each load the cached
 * member lists in all sets are cleared because they were built from the old table. Sets should be
 * loaded first, since an unknown set code is created as an empty placeholder with a warning.
 */
package de.lorvivia.toolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExchQuoteInfo implements Comparable<ExchQuoteInfo>
{
	private final static Logger L = Logger.getLogger(ExchQuoteInfo.class.getName());

	public final static String MESSAGE_LETTER = "C";

	public final String code;
	public final String name;
	public final String flags;
	public final String country;
	public final String timezone;
	public final int open;
	public final int close;
	public final Integer pri;
	public final Double latitude;   // market position on earth
	public final Double longitude;

	/**
	 * Keyed by set code; the values are the shared registry objects, so later changes to a set's
	 * description or purpose show here too.
	 */
	public final HashMap<String,ExchangeSet> exchangeSets;

	/**
	 * Starts empty and is only ever replaced as a whole by the loaders, never changed in place.
	 */
	private static Map<String,ExchQuoteInfo> allExchanges = Collections.unmodifiableMap(new HashMap<String,ExchQuoteInfo>(0));

	/**
	 * Column order must match the positional reads in the ResultSet constructor, columns 1 to 11.
	 * The left join yields a null set list for an exchange in no set, which becomes an empty set
	 * map, and group_concat gives the comma-separated codes that getOrCreateExchangeSets splits.
	 */
	public final static String RECOMMENDED_SELECT = "select markets.market,name,pri,flags,country,timezone,open,close,latitude,longitude, "+ 
							"sets.exchangesets from markets left join "+
							"(select exchange as market, group_concat(exchangeset) as exchangesets from "+ 
							" exchangesetmembers group by exchange) sets using (market)";
	

	public static void parseQuoteInfoMessage(TMsgParser msg)
	{
		// The reset comes after the swap so that any member list rebuilt later is computed from
		// the new map.
		allExchanges = Collections.unmodifiableMap(parseQuoteInfoMessage(allExchanges, msg));
		// reset cached Exchangeinfos in ExchangeSets
		ExchangeSet.resetAllSnapshotExchQuoteInfos();
	}
	
	/**
	 * A null filter writes every exchange; otherwise only exchanges whose code is in the set are
	 * written.
	 */
	public static TMsg buildExchangeInfoMsg(Set<String> filterset)
	{
		return buildExchangeInfoMsg(allExchanges, filterset);
	}

	public static void readFromDB(ResultSet r) throws SQLException
	{
		allExchanges = Collections.unmodifiableMap(readFromDB(allExchanges, r));
		// reset cached Exchangeinfos in ExchangeSets
		ExchangeSet.resetAllSnapshotExchQuoteInfos();
	}

	/**
	 * Records are read at indexes 0 to EXCHANGECNT-1; a missing count means 0, which leaves the
	 * result equal to the copy of the existing map. A record whose code is already present
	 * replaces the old one.
	 */
	protected static Map<String,ExchQuoteInfo> parseQuoteInfoMessage(Map<String,ExchQuoteInfo> existingexchanges, TMsgParser msg)
	{
		final Map<String,ExchQuoteInfo> exchanges = new HashMap<String,ExchQuoteInfo>();
		if (existingexchanges != null)
		{
			exchanges.putAll(existingexchanges);
		}
		int exchcnt = msg.getTagAsInt("EXCHANGECNT", 0);
		for (int lop=0; lop != exchcnt; lop++)
		{
			final ExchQuoteInfo exch = new ExchQuoteInfo(msg,lop);
			exchanges.put(exch.code,exch);
		}
		return exchanges;
	}

	/**
	 * Two passes over the same map: the first counts matches for the EXCHANGECNT tag, the second
	 * writes them with consecutive indexes. Example: exchanges A, B and C with filter {A, C} give
	 * EXCHANGECNT=2 and records at indexes 0 and 1, whatever positions A and C hold in the map.
	 */
	protected static TMsg buildExchangeInfoMsg(Map<String,ExchQuoteInfo> exchangelist, Set<String> filterset)
	{
		TMsg newmktmsg = new TMsg(MESSAGE_LETTER);
		int lop=0;
		// the count must match the number of elements actually written
		int matching=0;
		for(ExchQuoteInfo eqi: exchangelist.values())
		{
			if (filterset == null || filterset.contains(eqi.code))
			{
				matching++;
			}
		}
		newmktmsg.addTag("EXCHANGECNT", matching);
		for(ExchQuoteInfo eqi: exchangelist.values())
		{
			if (filterset == null || filterset.contains(eqi.code))
			{
				eqi.addToTMsg(newmktmsg, lop++);
			}
		}
		return newmktmsg;
	}

	/**
	 * Each row becomes one record, replacing any earlier one with the same code; the cursor is
	 * consumed but not closed here.
	 */
	protected static Map<String,ExchQuoteInfo> readFromDB(Map<String,ExchQuoteInfo> existingexchanges, ResultSet r)
		throws SQLException
	{
		final Map<String,ExchQuoteInfo> exchanges = new HashMap<String,ExchQuoteInfo>();
		if (existingexchanges != null)
		{
			exchanges.putAll(existingexchanges);
		}
		while(r.next())
		{
			ExchQuoteInfo exq = new ExchQuoteInfo(r);
			exchanges.put(exq.code,exq);
		}
		return exchanges;
	}

	/**
	 * Example: ("CODE", 3) gives "CODE.3", while element -1 gives the bare "CODE".
	 */
	private static String suffixTag(String tag, int element)
	{
		if (element == -1)
		{
			return tag;
		}
		return tag+"."+element;
	}

	/**
	 * PRI, LATITUDE and LONGITUDE fall back to null and FLAGS to an empty string when absent; the
	 * assertion only runs when assertions are enabled.
	 */
	private ExchQuoteInfo(TMsgParser msg, int element)
	{
		code = msg.getTag(suffixTag("CODE",element));
		name = msg.getTag(suffixTag("NAME",element));
		pri = msg.getTagAsInteger(suffixTag("PRI",element),(Integer)null);
		flags = msg.getTag(suffixTag("FLAGS", element), "");
		country = msg.getTag(suffixTag("COUNTRY",element));
		timezone = msg.getTag(suffixTag("TIMEZONE",element));
		open = msg.getTagAsInt(suffixTag("OPEN",element));
		close = msg.getTagAsInt(suffixTag("CLOSE",element));
		latitude = msg.getTagAsDouble(suffixTag("LATITUDE",element),(Double)null);
		longitude = msg.getTagAsDouble(suffixTag("LONGITUDE",element),(Double)null);
		exchangeSets = ExchangeSet.getOrCreateExchangeSets(msg,element);
		assert code != null : "ExchQuoteInfo code may never be null";
	}
	
	/**
	 * Reads columns by position in RECOMMENDED_SELECT order; unlike the message path, flags stays
	 * null when the column is NULL.
	 */
	private ExchQuoteInfo(ResultSet r)
		throws SQLException
	{
		code = r.getString(1);
		name = r.getString(2);
		pri = Utility.getInteger(r,3);
		flags = r.getString(4);
		country = r.getString(5);
		timezone = r.getString(6);
		open = r.getInt(7);
		close = r.getInt(8);
		latitude = Utility.getDouble(r,9);
		longitude = Utility.getDouble(r,10);
		exchangeSets = ExchangeSet.getOrCreateExchangeSets(r.getString(11));
	}
	
	/**
	 * Optional values are written only when non-null, so reading the message back restores them
	 * through the parser defaults; the set codes go out as a count plus indexed codes under the
	 * same element number.
	 */
	private void addToTMsg(TMsg msg, int element)
	{
		msg.addTag("CODE."+element, code);
		msg.addTag("NAME."+element, name);
		if (flags != null)
		{
			msg.addTag("FLAGS."+element, flags);
		}
		msg.addTag("COUNTRY."+element, country);
		if (pri != null)
		{
			msg.addTag("PRI."+element, pri);
		}
		if (timezone != null)
		{
			msg.addTagNN("TIMEZONE."+element, timezone);
		}
		msg.addTag("OPEN."+element, open);
		msg.addTag("CLOSE."+element, close);
		if (latitude != null)
		{
			msg.addTag("LATITUDE."+element, latitude.doubleValue());
		}
		if (longitude != null)
		{
			msg.addTag("LONGITUDE."+element, longitude.doubleValue());
		}
		ExchangeSet.writeToExchQuoteInfoMessage(msg,element,exchangeSets.keySet());
	}

	/**
	 * Caches the fixed part of toDetailedString up to the last colon; the set codes are appended
	 * fresh on every call.
	 */
	private String lazyDetails;
	public String toDetailedString()
	{
		StringBuffer buf;
		if (lazyDetails != null)
		{
			buf = new StringBuffer(lazyDetails);
		}
		else
		{
			buf = new StringBuffer();
			buf.append("["+getClass().getSimpleName()+":");
			buf.append(code);
			buf.append(":");
			buf.append(name);
			buf.append(":");
			buf.append(pri);
			buf.append(":");
			buf.append(flags);
			buf.append(":");
			buf.append(country);
			buf.append(":");
			buf.append(timezone);
			buf.append(":");
			buf.append(open);
			buf.append(":");
			buf.append(close);
			buf.append(":");
			buf.append(latitude);
			buf.append(":");
			buf.append(longitude);
			buf.append(":");
			lazyDetails = buf.toString();
		}
		// Set codes are joined with commas, giving for example "[ExchQuoteInfo:ABC:...:S1,S2]".
		boolean first = true;
		for(ExchangeSet work : exchangeSets.values())
		{
			if (first)
			{
				first = false;
			}
			else
			{
				buf.append(",");
			}
			buf.append(work.code);
		}
		buf.append("]");
		return buf.toString();
	}

	@Override
	public String toString()
	{
		return code;
	}

	/**
	 * Supplies the same connection settings for every connection class; main uses it for its
	 * database run.
	 */
	protected static class DebugConfig implements DB.ClassedConfigCB
	{
		private static Logger logging = Logger.getLogger(DB.class.getName());
		private String DBURL = "jdbc:mysql://db.example/quotedb";

		public String getDBURL(String connclass) { return DBURL; }
		public String getDBUser(String connclass) { return "demoaccount"; }
		public String getDBPass(String connclass) { return "CHANGE_ME"; }
		public boolean isDBEssential(String connclass) { return true; }
		public java.util.logging.Logger getDBLogger() { return logging; }
	}
	
	/**
	 * Callers get the unmodifiable map current at call time; a later load swaps in a new map, so a
	 * held reference keeps showing the older data.
	 */
	public static Map<String, ExchQuoteInfo> getAllExchanges()
	{
		return allExchanges;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality needs the exact class and the same code only, matching hashCode and compareTo.
		if (obj == null || !ExchQuoteInfo.class.equals(obj.getClass()))
		{
			return false;
		}
		return code.equals(((ExchQuoteInfo)obj).code);
	}

	@Override
	public int hashCode()
	{
		return code.hashCode();
	}

	public int compareTo(ExchQuoteInfo o)
	{
		return code.compareTo(o.code);
	}
	
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	/**
	 * Each line is parsed as one message and dispatched by its command letter: "C" merges exchange
	 * records, the ExchangeSet letter updates sets, and anything else is only logged. Sets should
	 * come before exchanges in the file for the same reason as in main.
	 */
	public static void parseMessageFile(String filename)
		throws FileNotFoundException, IOException
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filename)),UTF8));
		String s;
		while( (s = r.readLine()) != null)
		{
			TMsgParser msg = new TMsgParser(s);
			if (msg.getSCmd().equals(ExchQuoteInfo.MESSAGE_LETTER))
			{
				ExchQuoteInfo.parseQuoteInfoMessage(msg);
				L.info("Quote Exchange Info Message parsed");
			}
			else if (msg.getSCmd().equals(ExchangeSet.MESSAGE_LETTER))
			{
				ExchangeSet.readFromExchangeSetMsg(msg);
				L.info("Exchange Set Message parsed");
			}
			else
			{
				L.info("???"+s);
			}
		}
		r.close();
	}

	static public int size() 
	{
		return allExchanges.size();
	}
	
	/**
	 * Without arguments the data comes from the database through DebugConfig, otherwise from the
	 * named message file; then every exchange is logged in code order, followed by both rebuilt
	 * messages without filters.
	 */
	static public void main(String args[])
	{
		try
		{
			if (args.length == 0)
			{
				DebugConfig CB = new DebugConfig();
				DB.init(null, Logger.getLogger(DB.class.getName()));
				Statement stmt = DB.getStreamingStatement("DebugQuoteDB",CB);
				// Sets are read before exchanges so the exchange rows find described sets instead
				// of creating placeholders.
				ResultSet r = stmt.executeQuery(ExchangeSet.RECOMMENDED_SELECT);
				ExchangeSet.readFromDB(r);
				r = stmt.executeQuery(ExchQuoteInfo.RECOMMENDED_SELECT);
				ExchQuoteInfo.readFromDB(r);
				DB.putStatement(stmt);
			}
			else
			{
				ExchQuoteInfo.parseMessageFile(args[0]);
			}
			LinkedList<ExchQuoteInfo> sorted = new LinkedList<ExchQuoteInfo>();
			sorted.addAll(getAllExchanges().values());
			Collections.sort(sorted);
			for(ExchQuoteInfo work:sorted)
			{
				L.info(work.toDetailedString());
			}
			L.info(ExchangeSet.buildExchangeSetMsg(null).toString());
			L.info(buildExchangeInfoMsg(null).toString());
		}
		catch (Exception e)
		{
			L.log(Level.WARNING, "THROW", e);
		}
	}
}
