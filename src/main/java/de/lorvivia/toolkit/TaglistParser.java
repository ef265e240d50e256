package de.lorvivia.toolkit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** converts "a=b;c=;e" strings to and from Map&lt;String,String&gt;s */
public final class TaglistParser
{
	/** Parse a TMsg-formatted String in tag=value;tag=value form.
	 * @param inp	Message String
	 * @return	If the input contains tags, a map (which may or may not be a HashMap) with strings mapping to strings; otherwise, the empty, immutable Collections.emptyMap()
	 */
	public static Map<String,String> parse(String inp, boolean doIntern)
	{
		return parse(inp,doIntern,null);
	}
	
	public static Map<String,String> parse(String inp, boolean doIntern, StringPool sp)
	{
		// Null or empty input gives the shared immutable empty map, which callers must not modify.
		if (inp == null || inp.length() == 0) return Collections.emptyMap();
		
		Map<String,String> hm = null;
		int scanp;
		final int maxp = inp.length();
		
		for (scanp = 0; scanp < maxp; scanp++)
		{
			int tp;
			// Tokens end at ';' or end of input; a trailing ';' adds no entry, but ";;" adds an
			// empty key.
			for (tp = scanp; tp < maxp; tp++) if (inp.charAt(tp) == ';') break;
			String t = inp.substring(scanp,tp);					
			if (hm == null) hm = new HashMap<String,String>();
			
			// Splits on the first '=' only; a later duplicate tag replaces the earlier value.
			int tvp = t.indexOf('=');
			if (tvp < 0)
			{
				// With a pool, keys are pooled through it; otherwise String.intern is used.
				if (doIntern) hm.put((sp == null ? t.intern() : sp.pool(t)),"");
				else hm.put(t,"");
			}
			else
			{
				String t1 = t.substring(0,tvp);
				String t2 = t.substring(tvp+1);
				if (doIntern)
				{
					if (sp == null) hm.put(t1.intern(),t2.intern());
					else hm.put(sp.pool(t1),sp.pool(t2));
				}
				else hm.put(t1,t2);
			}
			scanp = tp;			
		}

		if (hm == null) hm = Collections.emptyMap();
		return hm;
	}
	
	/** Parse a TMsg-formatted String in tag=value;tag=value; form.
	 * @param inp	Message String
	 * @return	a map (which may or may not be a HashMap) with strings mapping to strings
	 */
	public static Map<String,String> parse(String inp)
	{
		return parse(inp,false);
	}
	
	/** Puts all pairs of a map into a String in tag=value;tag=value; form.
	 * @param m	Map
	 * @return	the assembled String
	 */
	public static String assemble(Map<String,String> m)
	{
		// Values are appended as they are, so ';' or '=' inside them are not escaped and will not
		// parse back the same way.
		final StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> me : m.entrySet())
		{
			sb.append(me.getKey());
			sb.append('=');
			sb.append(me.getValue());
			sb.append(';');
		}
		return sb.toString();
	}
}
