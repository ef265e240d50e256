/*
 * Validates ISINs by recomputing the check digit with a Luhn sum over the first eleven characters.
 */
package de.lorvivia.toolkit;

public final class ISINCheck 
{
	private ISINCheck() {
	}
	
	public static boolean checkISIN(final String isin) 
	{
		try 
		{
			final int chksum = calcChecksum(isin);
			// Any exception, such as a bad character or an eleven-character input where charAt(11)
			// fails, yields false.
			return isin.charAt(11) - '0' == chksum;
		}
		catch (Exception _die_) 
		{
			return false;
		}
	}
	
	public static int calcChecksum(final CharSequence isin) 
	{
		if ( isin.length() < 11 || isin.length() > 12 ) 
		{
			throw new IllegalArgumentException("ISINs should be 12 characters with checksum");
		}
		int chk = 0;
		
		final StringBuilder tmp = new StringBuilder();
		
		int ix;
		for (ix = 0; ix < 11; ++ix) 
		{
			final char ch = isin.charAt(ix);
			
			if ( ch >= '0' && ch <= '9' ) 
			{
				if ( ix < 2 ) 
				{
					throw new IllegalArgumentException("Not a valid ISIN character: " + ch + " (digit in the first 2)");
				}
				tmp.append(ch);
			}	
			else 
			if ( ch >= 'A' && ch <= 'Z' ) 
			{
				// Letters become two digits, A=10 to Z=35, so "DE" adds "1314".
				tmp.append( ch-'A'+10 );
			}	
			else 
			{
				throw new IllegalArgumentException("Not a valid ISIN character: " + ch);
			}
		}
		
		final int[] ta = new int[tmp.length()];

		for (ix = 0; ix < ta.length; ++ix) 
		{
			ta[ix] = tmp.charAt(ix) - '0';
		}
		
		// Doubling starts at the rightmost digit and skips every other one; a doubled 7 is 14,
		// summed to 1+4=5.
		for (ix = ta.length-1; ix >= 0; ix -= 2) 
		{
			int tv = ta[ix]*2;
			ta[ix] = tv % 10 + tv / 10;
		}
		
		for (ix = 0; ix < ta.length; ++ix) 
		{
			chk += ta[ix];
		}
				
		// A sum of 57 gives check digit 3, and a multiple of ten gives 0.
		return (10 - chk % 10) % 10;
	}
}
