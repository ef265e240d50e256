/*
 * Holds a process-wide registry of named exchange sets keyed by code, each with a description and
 * a purpose bitmask, filled from database rows or "D" messages and written back as one such
 * message. Access to the registry map is synchronized on the map itself. Existing set objects are
 * updated in place rather than replaced, so the set maps held by ExchQuoteInfo records keep
 * pointing at current data. A set code that an exchange references before it is known gets an
 * empty placeholder with purpose 0. Each set lazily caches its member exchanges, computed from
 * ExchQuoteInfo's table, until resetAllSnapshotExchQuoteInfos clears the caches.
 */
package de.lorvivia.toolkit;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExchangeSet implements Comparable<ExchangeSet>
{
	public final static String MESSAGE_LETTER="D";

	public final static int PURPOSE_ALERT = 1;

	public final String code;
	private String description;
	/**
	 * Bitmask of purposes such as PURPOSE_ALERT; 0 for placeholders.
	 */
	private int purpose;
	
	private final static HashMap<String, ExchangeSet> allExchangeSets = new HashMap<String, ExchangeSet>();
	private final static Logger L = Logger.getLogger(ExchangeSet.class.getName());

	public final static String RECOMMENDED_SELECT = "select exchangeset,description,purpose from exchangesets";
	
	/**
	 * Null means the member list must be rebuilt on the next getExchQuoteInfos call.
	 */
	private ArrayList<ExchQuoteInfo> snapShotExchQuoteInfo;


	/**
	 * True only when every bit of bitmap is set in purpose. Example: purpose 3 allows bitmap 1 and
	 * 3 but not 4, and bitmap 0 is always allowed.
	 */
	public boolean purposeIsAllowed(int bitmap)
	{
		return (bitmap & purpose) == bitmap;
	}


	private ExchangeSet(String code)
	{
		this.code = code;
		purpose = 0;
		description = null;
		assert code != null;
	}

	private ExchangeSet(String code, String description, int purpose)
	{
		this.code = code;
		this.purpose = purpose;
		this.description = description;
		assert code != null;
	}

	/**
	 * Splits a comma-separated code list; StringTokenizer skips empty tokens, so "A,,B" gives A
	 * and B. A repeated code keeps one entry and logs a warning.
	 */
	protected static HashMap<String,ExchangeSet> getOrCreateExchangeSets(String tmps)
	{
		if (tmps == null || tmps.length() == 0)
		{
			return new HashMap<String,ExchangeSet>(0);
		}
		final StringTokenizer stz = new StringTokenizer(tmps, ",");
		final HashMap<String,ExchangeSet> mySet = new HashMap<String,ExchangeSet>(stz.countTokens(),(float)0.9);
		while(stz.hasMoreElements())
		{
			final String work = stz.nextToken();
			final ExchangeSet previous = mySet.put(work,getOrCreateSet(work));
			if (previous != null)
			{
				L.log(Level.WARNING,"ExchangeSet '"+previous+"' exists twice in String :"+tmps);
			}
		}
		return mySet;
	}
	
	/**
	 * Lookup and insert happen under one lock so two callers cannot create two objects for the
	 * same code; the warning is logged after the lock is released and only when a placeholder was
	 * created.
	 */
	private static ExchangeSet getOrCreateSet(String code)
	{
		ExchangeSet Answer;
		synchronized(allExchangeSets)
		{
			Answer = allExchangeSets.get(code);
			if (Answer != null)
			{
				return Answer;
			}
			Answer = new ExchangeSet(code);
			allExchangeSets.put(code,Answer);
		}
		L.log(Level.WARNING,"Requesting unknown ExchangeSet (will be created) :"+code);
		return Answer;
	}

	/**
	 * An existing object is updated rather than replaced, keeping references held by exchange
	 * records valid.
	 */
	private static void createOrUpdateSet(String code, String description, int purpose)
	{
		synchronized(allExchangeSets)
		{
			ExchangeSet Answer = allExchangeSets.get(code);
			if (Answer != null)
			{
				Answer.update(description,purpose);
			}
			else
			{
				Answer = new ExchangeSet(code, description, purpose);
				allExchangeSets.put(code,Answer);
			}
		}
	}

	private void update(String newDescription, int newPurpose)
	{
		description = newDescription;
		purpose = newPurpose;
	}

	/**
	 * Example: element 2 with codes X and Y writes EXCHANGESETCNT.2=2, EXCHANGESET.2.0=X and
	 * EXCHANGESET.2.1=Y; an empty collection writes only a count of 0.
	 */
	protected static void writeToExchQuoteInfoMessage(TMsg quoteExchangeMsg, int element, Collection<String> codes)
	{
		if (!codes.isEmpty())
		{
			quoteExchangeMsg.addTag("EXCHANGESETCNT."+element, codes.size());
			int lop=0;
			for(String s:codes)
			{
				quoteExchangeMsg.addTag("EXCHANGESET."+element+"."+lop++,s);
			}
		}
		else
		{ 
			quoteExchangeMsg.addTag("EXCHANGESETCNT."+element,0);
		}
	}

	/**
	 * Reads the layout written by writeToExchQuoteInfoMessage; a missing or zero count yields an
	 * empty map.
	 */
	protected static HashMap<String,ExchangeSet> getOrCreateExchangeSets(TMsgParser exchQuoteInfoMessage, int element)
	{
		final int count = exchQuoteInfoMessage.getTagAsInt("EXCHANGESETCNT."+element,0);
		if (count == 0)
		{
			return new HashMap<String,ExchangeSet>(0);
		}
		final HashMap<String,ExchangeSet> mySet = new HashMap<String,ExchangeSet>(count,(float)0.9);
		for(int lop=0; lop < count; lop++)
		{
			final String code= exchQuoteInfoMessage.getTag("EXCHANGESET."+element+"."+lop);
			final ExchangeSet previous = mySet.put(code,getOrCreateSet(code));
			if (previous != null)
			{
				L.log(Level.WARNING,"ExchangeSet '"+previous+"' exists twice as part "+element+" of Message  :"+exchQuoteInfoMessage);
			}
		}
		return mySet;
	}

	/**
	 * Columns follow RECOMMENDED_SELECT; a NULL purpose reads as 0 through JDBC getInt.
	 */
	public static void readFromDB(ResultSet r)
		throws SQLException
	{
		while(r.next())
		{
			String code = r.getString(1);
			String description = r.getString(2);
			int purpose = r.getInt(3);
			createOrUpdateSet(code,description,purpose);
		}
	}

	/**
	 * A missing description stays null and a missing purpose becomes 0.
	 */
	public static void readFromExchangeSetMsg(TMsgParser exchangeSetMsg)
	{
		final int count = exchangeSetMsg.getTagAsInt("EXCHANGESETCNT",0);
		for(int lop=0; lop < count; lop++)
		{
			final String code = exchangeSetMsg.getTag("EXCHANGESET."+lop);
			final String description = exchangeSetMsg.getTag("DESCRIPTION."+lop,(String)null);
			final int purpose = exchangeSetMsg.getTagAsInt("PURPOSE."+lop, 0);
			createOrUpdateSet(code,description,purpose);
		}
	}

	private void addToMsg(TMsg exchangeSetMsg, int element)
	{
		exchangeSetMsg.addTag("EXCHANGESET."+element,code);
		if (description != null)
		{
			exchangeSetMsg.addTag("DESCRIPTION."+element,description);
		}
		exchangeSetMsg.addTag("PURPOSE."+element,purpose);
	}
	
	/**
	 * The filter keeps a set when it shares any bit with the purpose, unlike purposeIsAllowed
	 * which needs all bits: filter 3 includes a set with purpose 1. Null writes every set. Both
	 * passes run under the same lock so the count matches the written elements.
	 */
	public static TMsg buildExchangeSetMsg(Integer filterPurpose)
	{
		TMsg newmktmsg = new TMsg(MESSAGE_LETTER);
		int lop=0;
		synchronized(allExchangeSets)
		{
			// the count must match the number of elements actually written
			int matching=0;
			for(ExchangeSet work: allExchangeSets.values())
			{
				if (filterPurpose == null || (filterPurpose.intValue() & work.purpose) != 0)
				{
					matching++;
				}
			}
			newmktmsg.addTag("EXCHANGESETCNT",matching);
			for(ExchangeSet work: allExchangeSets.values())
			{
				if (filterPurpose != null && (filterPurpose.intValue() & work.purpose) == 0)
				{
					continue;
				}
				work.addToMsg(newmktmsg,lop++);
			}
		}
		return newmktmsg;
	}

	static public int size() 
	{
		return allExchangeSets.size();
	}
	
	public String getDescription()
	{
		return description;
	}

	/**
	 * Returns null for an unknown code; unlike getOrCreateSet it never creates one.
	 */
	public static ExchangeSet getExchangeSet(String code)
	{
		ExchangeSet set;
		synchronized (allExchangeSets)
		{
			set = allExchangeSets.get(code);
		}
		return set;
	}

	/**
	 * Uses the all-bits rule of purposeIsAllowed, so purpose 3 returns only sets having both bits
	 * 1 and 2.
	 */
	public static List<ExchangeSet> getExchangeSetsForPurpose(int purpose)
	{
		LinkedList<ExchangeSet> answer = new LinkedList<ExchangeSet>();
		synchronized (allExchangeSets)
		{
			for(ExchangeSet work : allExchangeSets.values())
			{
				if (work.purposeIsAllowed(purpose))
				{
					answer.add(work);
				}
			}
		}
		return answer;
	}

	/**
	 * Scans every exchange and keeps those whose set map contains this code; the list is kept
	 * until the caches are reset after an exchange load.
	 */
	public List<ExchQuoteInfo> getExchQuoteInfos()
	{
		if (snapShotExchQuoteInfo == null)
		{
			final ArrayList<ExchQuoteInfo> newList = new ArrayList<ExchQuoteInfo>(4);
			Map<String,ExchQuoteInfo> all = ExchQuoteInfo.getAllExchanges();
			for(ExchQuoteInfo work : all.values())
			{
				if (work.exchangeSets.containsKey(code))
				{
					newList.add(work);
				}
			}
			snapShotExchQuoteInfo = newList;
			return newList;
		}
		return snapShotExchQuoteInfo;
	}
	
	/**
	 * is a given exchange part of this exchange set
	 * @param exchange
	 * @return true if exchange is part of this set
	 */
	public boolean isExchangeMember(String exchange)
	{
		// Linear scan over the cached member list, comparing exchange codes.
		List<ExchQuoteInfo> infos = getExchQuoteInfos();
		for(ExchQuoteInfo work : infos)
		{
			if (work.code.equals(exchange))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by ExchQuoteInfo after each load so member lists are rebuilt from the new table.
	 */
	protected static void resetAllSnapshotExchQuoteInfos()
	{
		synchronized (allExchangeSets)
		{
			for(ExchangeSet work : allExchangeSets.values())
			{
				work.snapShotExchQuoteInfo = null;
			}
		}
	}

	public int compareTo(ExchangeSet other)
	{
		return code.compareTo(other.code);
	}

	/**
	 * Equality needs the exact class and the same code, consistent with hashCode and compareTo.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExchangeSet other = (ExchangeSet) obj;
		if (code == null)
		{
			if (other.code != null)
				return false;
		}
		else if (!code.equals(other.code))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return code.hashCode();
	}
	
	@Override
	public String toString()
	{
		return code;
	}
}
