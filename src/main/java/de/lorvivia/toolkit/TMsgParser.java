/*
 * Splits a delimiter-separated message into a leading command and an ordered list of tag=value
 * pairs, then serves typed lookups on those pairs. The constructor fills parallel tags, values and
 * hashes arrays. internalGetTag sits behind every getter and first scans forward from the last
 * match, expecting callers to read tags in message order. Once misses at the expected position
 * outnumber half the hits, it switches for good to a HashMap, which getTagMap and addTag also
 * force. Index accessors, toString, toTMsg and getIndexedTags read only the arrays.
 */
package de.lorvivia.toolkit;

import java.io.UnsupportedEncodingException;
import java.sql.Time;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TMsgParser
{
	private static final java.util.logging.Logger L = java.util.logging.Logger.getLogger(TMsgParser.class.getName());
	private final String inputString;
		
	/**
	 * tags, values and hashes are parallel: slot i holds one pair and the hash of its tag, and the
	 * hash lets most non-matching slots skip equals.
	 */
	private final String tags [];
	private final String values [];
	private final int numtok;
	/**
	 * Set to null by createMap; after that, lookups go through tagMap only.
	 */
	private int [] hashes;
	
	private Map<String,String> tagMap;
	
	/**
	 * Index of the previous successful lookup, and the next search starts one past it. It starts
	 * at 0, so the first search begins at index 1 and reaches index 0 only on wrap-around.
	 */
	private int lastfoundpos;
	private String scmd;
	private final byte delim;
	/**
	 * hits counts lookups found exactly at the expected next position, and misses counts those
	 * where that position held another tag; together they decide when tagMap is built.
	 */
	private int hits;
	private int misses;
	
	public TMsgParser(String inp, byte delim)
	{
		inputString = inp;
		this.delim = delim;
		
		// Text before the first delimiter is the command; with no delimiter the whole input is the
		// command and there are no tags.
		int ppos = inp.indexOf(delim);
		int numtok = 0;
		if (ppos == -1)
			this.scmd = inp;
		else
			this.scmd = inp.substring(0,ppos);
		
		int scanp;
		final int startscanp = scanp = (ppos == -1 ? inp.length() : ppos + 1);
		final int maxp = inp.length();
		// Counting the delimiters after the command bounds the token count at delimiters plus one,
		// hence numtok + 1 slots. For "CMD|a=1|b" one delimiter gives 2 slots, both filled; for
		// "CMD|a=1|" the trailing delimiter leaves slot 1 null.
		for (;scanp < maxp;) if (inp.charAt(scanp++) == delim) numtok++;
		
		tags = new String[numtok + 1];
		values = new String[numtok + 1];
		hashes = new int[numtok + 1];

		numtok = 0;
		for (scanp = startscanp; scanp < maxp; scanp++)
		{
			int tp;
			// tp stops on the next delimiter or at the end; setting scanp = tp lets the loop
			// increment step over that delimiter.
			for (tp = scanp; tp < maxp; tp++) if (inp.charAt(tp) == delim) break;
			String t = inp.substring(scanp,tp);					
			
			// Only the first '=' splits, so "a=b=c" gives tag "a" and value "b=c". A token without
			// '=' gets the empty value, which keeps it distinguishable from a missing tag (null).
			int tvp = t.indexOf('=');
			if (tvp < 0)
			{
				tags[numtok] = t;
				hashes[numtok] = t.hashCode();
				values[numtok++] = "";
			}
			else
			{
				tags[numtok] = t.substring(0,tvp);
				hashes[numtok] = tags[numtok].hashCode();
				values[numtok++] = t.substring(tvp+1);
			}
			scanp = tp;			
		}
		// numtok is the real number of parsed pairs, which can be one less than the array length.
		this.numtok = numtok;
	}
	
	/** Parse a TMsg-formatted String.
	 * @param inp	Message String
	 */
	public TMsgParser(String inp)
	{
		// Uses control character 2 as the delimiter when the input contains it anywhere, otherwise
		// '|'.
		this(inp,(byte)(inp.indexOf((byte)2) == -1 ? '|' : 2));
	}
	
	/**
	 * Allocates empty arrays for getIndexedTags to fill; the caller sets scmd, and the delimiter
	 * is fixed at 2.
	 */
	private TMsgParser(int numtok)
	{
		inputString = null;
		this.numtok = numtok;
		this.delim = 2;
		
		tags = new String[numtok + 1];
		values = new String[numtok + 1];
		hashes = new int[numtok + 1];
	}
		
	/** Get tag value, null if the tag does not exist */
	private String internalGetTag(String tag)
	{
		if (tagMap != null) return tagMap.get(tag);
		
		final int shash = tag.hashCode();
		final int startpos = lastfoundpos + 1;
		
		// Each time the expected slot matches, hits grows; each time it does not, misses grows.
		// Once misses exceed hits / 2, the map is built and answers this and all later lookups.
		// With no hits yet, the first such miss already builds the map.
		for (int c = startpos; c < numtok; c++)
			if (hashes[c] == shash && tags[c].equals(tag))
			{
				lastfoundpos = c;
				if (c == startpos) hits++;
				return values[c];
			}
			else if (c == startpos)
			{
				misses++;
				if (misses > hits / 2)
				{
					createMap();
					return tagMap.get(tag);
				}
			}
		
		// Wrap-around scan of the slots before startpos; reaching index 0 right after the last tag
		// counts as an in-order hit.
		for (int c = 0; c < startpos; c++)
			if (hashes[c] == shash && tags[c].equals(tag))
			{
				lastfoundpos = c;
				if (c == 0 && startpos == numtok) hits++;
				return values[c];
			}
		
		return null;
	}
	
	private void createMap()
	{
		// Pairs are put in array order, so for a duplicate tag the map keeps the last value, while
		// the array scan may return an earlier one.
		tagMap = new HashMap<String,String>(numtok);
		for (int i = 0; i < numtok; i++) tagMap.put(tags[i],values[i]);
		hashes = null;
	}
	
	public boolean hasTag(String tag)
	{
		return internalGetTag(tag) != null;
	}
	
	public String getTag(String tag)
	{
		final String v = internalGetTag(tag);
		if (v == null) return null;
		// Returns a new String instance equal to the stored value, whereas getTagTemp returns the
		// stored instance itself.
		return new String(v);
	}
	
	public String getTag(String tag, String def)
	{
		final String v = internalGetTag(tag);
		if (v == null) return def;
		return new String(v);
	}
	
	public String getTagTemp(String tag)
	{
		return internalGetTag(tag);
	}
	
	public String getTagTemp(String tag, String def)
	{
		final String v = internalGetTag(tag);
		if (v == null) return def;
		return v;
	}
	
	/** Prefer {@link #getTagC(String, StringPool)} */
	@Deprecated
	public String getTagC(String tag)
	{
		final String t = internalGetTag(tag);
		if (t == null) return null;
		return t.intern();
	}
	
	public String getTagC(String tag, StringPool sp)
	{
		final String t = internalGetTag(tag);
		if (t == null) return null;
		return sp.pool(t, true);
	}
	
	public boolean getTagAsBoolean(String tag, boolean def)
	{
		final String t = internalGetTag(tag);
		if (t == null) return def;
		// Matching is case-sensitive: only these upper-case spellings count, so "yes" or "true"
		// fall back to def.
		if ("Y".equals(t) || "T".equals(t) || "1".equals(t) || "YES".equals(t) || "TRUE".equals(t) || "ON".equals(t)) return true;
		if ("N".equals(t) || "F".equals(t) || "0".equals(t) || "NO".equals(t) || "FALSE".equals(t) || "OFF".equals(t)) return false;
		return def;
	}
	
	public boolean getTagAsBoolean(String tag)
	{
		return getTagAsBoolean(tag,false);
	}
	
	public Boolean getTagAsBooleanObj(String tag, Boolean def)
	{
		final String v = internalGetTag(tag);
		if (v == null) return def;
		// Unlike getTagAsBoolean, Boolean.valueOf is true only for "true" in any case, so "Y" or
		// "1" give false here.
		return Boolean.valueOf(v);		
	}
	
	public Integer getTagAsInteger(String tag, Integer def)
	{
		// An empty or non-decimal value makes valueOf throw, which returns def.
		try { final String v = internalGetTag(tag); if (v == null) return def; return Integer.valueOf(v,10); }
		catch (NumberFormatException e) { return def; }
	}
	
	public int getTagAsInt(String tag, int def)
	{
		// An empty value returns def before parsing. In the one-argument form def is -1, so a
		// stored "-1" and a missing tag look the same.
		try { final String v = internalGetTag(tag); if (v == null || v.length() == 0) return def; return Integer.parseInt(v,10); }
		catch (NumberFormatException e) { return def; }
	}
	
	public int getTagAsInt(String tag)
	{
		return getTagAsInt(tag,-1);
	}
	
	public Long getTagAsLong(String tag, Long def)
	{
		try { final String v = internalGetTag(tag); if (v == null) return def; return Long.valueOf(v,10); }
		catch (NumberFormatException e) { return def; }
	}
	
	public long getTagAsLong(String tag, long def)
	{
		try { final String v = internalGetTag(tag); if (v == null || v.length() == 0) return def; return Long.parseLong(v); }
		catch (NumberFormatException e) { return def; }
	}
	
	public long getTagAsLong(String tag)
	{
		return getTagAsLong(tag,(long)-1);
	}
	
	public char getTagAsChar(String tag, char def)
	{
		final String v = internalGetTag(tag);
		if (v == null || v.length() == 0) return def;
		return v.charAt(0);
	}
	
	public Character getTagAsCharacter(String tag, Character def)
	{
		final String v = internalGetTag(tag);
		if (v == null || v.length() == 0) return def;
		return Character.valueOf(v.charAt(0));
	}
	
	public Byte getTagAsByte(String tag, Byte def)
	{
		try { final String v = internalGetTag(tag); if (v == null) return def; return Byte.valueOf(v); }
		catch (NumberFormatException e) { return def; }
	}
	
	public byte getTagAsByte(String tag, byte def)
	{
		try { final String v = internalGetTag(tag); if (v == null || v.length() == 0) return def; return Byte.parseByte(v,10); }
		catch (NumberFormatException e) { return def; }
	}
	
	public byte getTagAsByte(String tag)
	{
		return getTagAsByte(tag,(byte)-1);
	}
	
	public Double getTagAsDouble(String tag, Double def)
	{
		try { final String v = internalGetTag(tag); if (v == null) return def; return Double.valueOf(v); }
		catch (NumberFormatException e) { return def; }
	}
	
	public double getTagAsDouble(String tag, double def)
	{
		final String value = internalGetTag(tag);
		if (value == null || value.length() == 0)
		{
			// An empty value is logged as a warning and an unparsable one only at info level; both
			// return def.
			if (value != null) L.warning("Unable to parse double for " + tag + ": Empty");
			return def;
		}
		try
		{
			return Double.parseDouble(value);
		}
		catch (Exception e)
		{
			L.info("Unable to parse double for " + tag + ": " + value);
			return def;
		}
	}
	
	public double getTagAsDouble(String tag)
	{
		return getTagAsDouble(tag,-1);
	}
	
	public Date getTagAsDate(String tag)
	{
		// A missing or unparsable value yields the current time.
		final long v = getTagAsLong(tag, System.currentTimeMillis());
		return new Date(v);
	}
	
	public Date getTagAsDate(String tag, Date def)
	{
		final long v = getTagAsLong(tag, -1L);
		// -1 marks missing or unparsable input, so a stored value of -1 also returns def.
		if (v == -1L) return def;
		return new Date(v);
	}
	
	public Date getTagAsDateOrNull(String tag)
	{
		// The Long overload returns its null default for missing or unparsable values, mapping
		// both to null.
		final Long v = getTagAsLong(tag, (Long)null);
		if (v == null) return null;
		return new Date(v.longValue());
	}	
	
	public java.sql.Date getTagAsSQLDate(String tag, java.sql.Date def)
	{
		final long v = getTagAsLong(tag, (long)-1);
		if (v == -1L) return def;
		return new java.sql.Date(v);
	}
	
	public Time getTagAsSQLTime(String tag, Time def)
	{
		final long v = getTagAsLong(tag, (long)-1);
		if (v == -1L) return def;
		return new Time(v);
	}
	
	public byte [] getTagAsBytes(String tag)
	{
		final String str = internalGetTag(tag);
		if (str == null) return null;
		// The output can only shrink, since each escape pair becomes one byte, so the input length
		// is an upper bound.
		final byte [] bytes = new byte[str.length()];

		int bytelen = 0;
		boolean escape = false;
		
		for (int i = 0; i < str.length(); i++)
		{
			final char ch = str.charAt(i);
			if (escape)
			{
				escape = false;
				if (ch == 'd') bytes[bytelen++] = delim;
				else if (ch == 'r') bytes[bytelen++] = 0x0D;
				else if (ch == 'n') bytes[bytelen++] = 0x0A;
				else bytes[bytelen++] = (byte)ch;
			}
			else
			{
				if (str.charAt(i) == '\\') escape = true;
				else bytes[bytelen++] = (byte)ch;
			}
		}
		
		// Example: "a\db" has 4 chars but yields 3 bytes, so it is copied into a 3-byte array.
		if (bytelen == bytes.length) return bytes;
		final byte [] retbytes = new byte[bytelen];
		System.arraycopy(bytes, 0, retbytes, 0, bytelen);
		return retbytes;		
	}
	
	public String getTagAsByteString(String tag)
	{
		final byte [] bytes = getTagAsBytes(tag);
		if (bytes == null) return null;
		try
		{
			return new String(bytes,"UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			L.log(Level.SEVERE, "THROW", uee);
			return null;
		}
	}
	
	public boolean tagEquals(String tag, String val)
	{
		// val must not be null; a missing tag yields false.
		return val.equals(internalGetTag(tag));
	}

	public String getSCmd()
	{
		return scmd;
	}
	
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(256);
		sb.append("[CMD=");
		sb.append(scmd);
		for (int c = 0; c < numtok; c++)
		{
			sb.append(';');
			sb.append(tags[c]);
			sb.append('=');
			sb.append(values[c] != null ? values[c] : "");
		}
		sb.append(']');
		return sb.toString();
	}
	
	/**
	 * Valid indexes are 0 to getTagCount() - 1; tags added by addTag live only in the map and are
	 * not reachable here.
	 */
	public String getTagByIndex(int ix)
	{
		return tags[ix];
	}
	
	public String getValueByIndex(int ix)
	{
		return values[ix];
	}
	
	public int getTagCount()
	{
		return numtok;
	}

	public Map<String,String> getTagMap()
	{
		// Building the map also switches later lookups to it; the returned view is read-only but
		// reflects later addTag calls.
		if (tagMap == null) createMap();
		return Collections.unmodifiableMap(tagMap);
	}
	
	public void addTag(String tag, String val)
	{
		// Writes only into the map, overwriting any existing value; toString, toTMsg, getTagCount
		// and the index accessors still see only the parsed pairs.
		if (tagMap == null) createMap();
		tagMap.put(tag, val);
	}

	public String getInputString()
	{
		return inputString;
	}
	
	/** Creates a TMsg message from this TMsgParser object; if newcommand is specified, this command will be used, otherwise the old command */
	public TMsg toTMsg(String newcommand)
	{
		TMsg m = new TMsg(newcommand != null ? newcommand : scmd);
		// Copies the parsed pairs in their message order.
		for (int ix = 0; ix < numtok; ix++) m.addTag(tags[ix], values[ix]);
		return m;
	}

	/** Returns a new TMsgParser object containing all tags from this TMsgParser that end with a dot followed by the numeric index, eg. Example.0; the dot and the index are removed from the tag name. If includeUnindexedTags is specified, also unsuffixed tags that do not contain a dot inside the tag name are added to the new TMsgParser
	 * @return a new TMsgParser object containing filtered tags, or null if no tags are matching. The new TMsgParser object may or may not share state with this TMsgParser; it should be considered read-only.
	 */
	public TMsgParser getIndexedTags(int ix, boolean includeUnindexedTags)
	{
		final String tagsuffix = "." + ix;
		final int tagsuffixLength = tagsuffix.length();
		int tagCntIndxed = 0;
		int tagCntUnindexed = 0;
		// The first pass counts matches to size the new parser. It iterates over every slot,
		// including a possibly null last one, hence the null check.
		for (String s : tags)
			if (s != null)
			{
				if (s.endsWith(tagsuffix)) tagCntIndxed++;
				else if (includeUnindexedTags && s.indexOf('.') == -1) tagCntUnindexed++;
			}
		// Unindexed tags alone do not count: without at least one indexed tag the result is null.
		if (tagCntIndxed == 0) return null;

		final TMsgParser n = new TMsgParser(tagCntIndxed + tagCntUnindexed);
		n.scmd = scmd;
		int newix = 0;
		for (int c = 0; c < numtok; c++)
			if (tags[c].endsWith(tagsuffix))
			{
				// Example with ix = 1: "Name.1" becomes "Name", while "Name.11" and "Name.2" are
				// skipped; "Kind" is copied only when includeUnindexedTags is true.
				n.tags[newix] = tags[c].substring(0, tags[c].length() - tagsuffixLength);
				n.hashes[newix] = n.tags[newix].hashCode();
				n.values[newix] = values[c];
				newix++;
			}
			else if (includeUnindexedTags && tags[c].indexOf('.') == -1)
			{
				n.tags[newix] = tags[c];
				// hashes may already have been dropped by createMap()
				n.hashes[newix] = n.tags[newix].hashCode();
				n.values[newix] = values[c];
				newix++;
			}
		return n;
	}
}
