/*
 * Restricts edits of a Swing text document to numeric text within configurable digit limits and
 * value bounds. Each insert, remove and replace builds the text the document would hold afterwards
 * and checks it with checkMinMax, which parses it through the static parse helper; on failure it
 * calls Util.beep and drops the edit, while accepted edits go to the parent filter if one was
 * given, otherwise through the default behaviour. getInsertionString filters inserted strings
 * character by character, storing '.' as the locale decimal separator and turning h or t into two
 * or three zeros. The static format methods produce display text for the same numbers.
 */
package de.lorvivia.clienttoolkit;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Document filter for numeric input.
 */
public class NumericDocumentFilter extends DocumentFilter
{
    private static final Integer ZERO_INTEGER = new Integer (0);
	/**
	 * Shared by all instances; the grouping variants are chosen whenever the caller asks for
	 * grouping, and parse always uses groupingNumberFormat.
	 */
	private static NumberFormat numberFormat = Util.createNumberFormat(false, 1, 20, 0, 6);
	private static NumberFormat groupingNumberFormat = Util.createNumberFormat(true, 1, 20, 0, 6);
	private static NumberFormat priceNumberFormat = Util.createNumberFormat(false, 1, 20, 2, 6);
	private static NumberFormat groupingPriceNumberFormat = Util.createNumberFormat(true, 1, 20, 2, 6);
	
	/**
	 * Uses the separate price formats, so its output can differ from formatDouble for the same
	 * value; percent only appends a '%' sign without scaling the value.
	 */
	public static String formatPrice(double value, boolean grouping, boolean percent)
	{
	    String s;
	    if (grouping)
	        s = groupingPriceNumberFormat.format(value);
	    else
	        s = priceNumberFormat.format(value);
	    if (percent)
	        s += '%';
	    return s;
	}
	
	public static String formatDouble(double value, boolean grouping, boolean percent)
	{
	    String s;
	    if (grouping)
	        s = groupingNumberFormat.format(value);
	    else
	        s = numberFormat.format(value);
	    if (percent)
	        s += '%';
	    return s;
	}
    
    public static String formatLong(long value, boolean grouping, boolean percent)
    {
        String s;
        if (grouping)
            s = groupingNumberFormat.format(value);
        else
            s = numberFormat.format(value);
        if (percent)
            s += '%';
        return s;
    }

    public static String formatNumber(Number value, boolean grouping, boolean percent)
    {
        String s;
        if (grouping)
            s = groupingNumberFormat.format(value);
        else
            s = numberFormat.format(value);
        if (percent)
            s += '%';
        return s;
    }
	
	/**
	 * Empty text or a lone '+', '-', '.' or ',' yields 0 so unfinished input passes the checks;
	 * unparseable text yields null. NumberFormat.parse may stop before the end of the text, so a
	 * trailing '%' does not make it fail.
	 */
	public static Number parse(String s)
	{
		if (s.length() == 0 || "+".equals(s) || "-".equals(s) || ".".equals(s) || ",".equals(s))
			return ZERO_INTEGER;
		if (s.startsWith("+"))
			s = s.substring(1);
		try { return groupingNumberFormat.parse(s); }
		catch (ParseException ex) { return null; }	
	}
	
	private DocumentFilter parent;
	private boolean floatAllowed, signAllowed, hundredsThousandsAllowed, groupingAllowed, percentAllowed;
	/**
	 * Taken from the default locale when the filter is built.
	 */
	private char decimalSeparator;
	private char groupingSeparator;
	/**
	 * Both bounds start unbounded, and the setters keep 0 inside the range, so empty text, which
	 * parses as 0, always passes.
	 */
	private double maxValue= Double.POSITIVE_INFINITY, minValue= Double.NEGATIVE_INFINITY;

	public NumericDocumentFilter(DocumentFilter parent)
	{
		this(parent, false, false, false);
	}
	
	public NumericDocumentFilter(DocumentFilter parent,
			boolean floatAllowed, boolean signAllowed, boolean hundredsThousandsAllowed)
	{
		this.parent = parent;
		DecimalFormatSymbols dfs= new DecimalFormatSymbols();
		decimalSeparator= dfs.getDecimalSeparator();
		groupingSeparator= dfs.getGroupingSeparator();
		setAllowables(floatAllowed, signAllowed, hundredsThousandsAllowed);		
	}
	
	public double getMaxValue()
	{
	    return maxValue;
	}
	
	public void setMaxValue(double maxValue)
	{
	    if (maxValue < 0)
	        throw new IllegalArgumentException("maxValue must be >= 0.0");
	    this.maxValue= maxValue;
	}
	
	public double getMinValue()
	{
	    return minValue;
	}
	
	public void setMinValue(double minValue)
	{
	    if (minValue > 0)
	        throw new IllegalArgumentException("minValue must be <= 0.0");
	    this.minValue= minValue;
	}
	
	public boolean isGroupingAllowed()
	{
	    return groupingAllowed;
	}

	public void setGroupingAllowed(boolean groupingAllowed)
	{
	    this.groupingAllowed= groupingAllowed;
	}
	
	public boolean isPercentAllowed()
	{
	    return percentAllowed;
	}

	public void setPercentAllowed(boolean percentAllowed)
	{
	    this.percentAllowed= percentAllowed;
	}

	/**
	 * Affects later edits only; text already in the document is not rechecked.
	 */
	public void setAllowables(boolean floatAllowed, boolean signAllowed, boolean hundredsThousandsAllowed)
	{
		this.floatAllowed= floatAllowed;
		this.signAllowed= signAllowed;
		this.hundredsThousandsAllowed= hundredsThousandsAllowed;
	}
	
	public boolean isFloatAllowed()
	{
		return floatAllowed;
	}

	public boolean isSignAllowed()
	{
		return signAllowed;
	}
	
	public boolean isHundredsThousandsAllowed()
	{
		return hundredsThousandsAllowed;
	}
	
	/** Returns true if the text has too many digits, cannot be parsed or is out of bounds. */
	private boolean checkMinMax(String s)
	{
		// Counts digits before and after the decimal separator, ignoring signs, grouping
		// separators and '%'.
		int numIntDigits= 0;
		int numFloatDigits= 0;
		boolean inFloat= false;
		char ch;
		for (int i= 0; i < s.length(); i++)
		{
			ch= s.charAt(i);
			if (ch == decimalSeparator)
				inFloat= true;
			else if (Character.isDigit(ch))
			{
				if (inFloat)
					numFloatDigits++;
				else
					numIntDigits++;
			}
		}
		// With decimals at most 9 integer and 6 fraction digits pass, otherwise 15 integer digits;
		// e.g. '1234567890.5' fails on its 10 integer digits.
		if (floatAllowed)
		{
			if (numIntDigits > 9 || numFloatDigits > 6)
				return true;
		}
		else if (numIntDigits > 15)
			return true;
		Number num= parse(s);
		if (num == null)
			return true;
		double d= num.doubleValue();
		return (d > maxValue || d < minValue);
	}
	
	/**
	 * A replacement is checked as a whole against the text with the selected range already cut
	 * out, so a refused replacement leaves the document unchanged.
	 */
	public void replace(DocumentFilter.FilterBypass fb,
			int offset, int length, String text, AttributeSet attrs)
		throws BadLocationException
	{
		if (length > 0)
		{
			String existingText= Util.getExistingText(fb);
			existingText= existingText.substring(0, offset) + existingText.substring(offset + length, existingText.length());
			String insertString= getInsertionString(existingText, offset, text, true);
			
			if (insertString == null)
				return;
			
			// Both steps skip their own bounds checks because removal alone can fail where the
			// result passes, e.g. with maxValue 10 and '.' as separator, replacing the '.' in
			// '1.5' with '.' would briefly leave 15.
			remove(fb, offset, length, false);
			insertString(fb, offset, text, attrs, false); // avoid a second recheck of the revised field
		}
		else
			insertString(fb, offset, text, attrs, true);
	}
	
	public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException
	{
		remove(fb, offset, length, true);
	}
	
	/**
	 * Removal that would leave text failing checkMinMax is refused, e.g. with maxValue 10 and '.'
	 * as separator, deleting it from '1.5' would leave 15.
	 */
	public void remove(DocumentFilter.FilterBypass fb, int offset, int length, boolean checkBounds) throws BadLocationException
	{
		if (checkBounds)
		{
			String existingText= Util.getExistingText(fb);
			if (existingText != null)
			{
				existingText= existingText.substring(0, offset) + existingText.substring(offset + length, existingText.length());
				if (checkMinMax(existingText))
				{
					Util.beep();
					return; // text would be out of bounds
				}
			}
		}
		if (parent != null)
			parent.remove(fb, offset, length);
		else
			super.remove(fb, offset, length);
	}
	
	/**
	 * Returns the filtered string, or null after Util.beep when any character is invalid or the
	 * resulting text fails checkMinMax; one bad character refuses the whole string.
	 */
	private String getInsertionString(String existingText, int offs, String str, boolean checkBounds)
	{
		char[] orig= str.toCharArray();
		// Three spare slots suffice: only one h or t is expanded per call, since the loop stops at
		// the next character after one, and that adds at most two characters.
		char[] numeric= new char[orig.length + 3]; // temporary array to hold all possible characters
		int j= 0;
		boolean beep= false;
		boolean ignoreGrouping= false;
		if (existingText == null)
			existingText= "";
		int existingLength= existingText.length();
		boolean hasFloat= existingText.indexOf(decimalSeparator) != -1;
		// Any non-digit first character counts as a sign, so no further sign is accepted.
		boolean hasSign= existingLength > 0 && !Character.isDigit(existingText.charAt(0));

		boolean hasHundredsThousands= existingLength > 0 &&
			(existingText.indexOf("h") != -1 || existingText.indexOf("t") != -1);
		// Separators need a preceding digit, either before the insertion point or earlier in this
		// string.
		boolean lastWasDigit= offs > 0 && Character.isDigit(existingText.charAt(offs - 1));
		// For a multi-character insert when decimals are allowed, grouping is not, and there is no
		// decimal separator yet, grouping separators are dropped if the decimal separator follows
		// the last one; e.g. with '.' and ',' the paste '1,234.5' becomes '1234.5' instead of
		// being refused.
		if (str.length() > 1)
		{
			if (floatAllowed && !groupingAllowed && !hasFloat)
			{
				int d= str.indexOf(decimalSeparator);
				int g= str.lastIndexOf(groupingSeparator);
				if (d != -1 && g != -1 && d > g)
				{
					ignoreGrouping= true;
				}
			}
		}
		for (int i= 0; i != orig.length; i++)
		{
			// Once an h or t has been expanded at the end of the text, anything after it in the
			// same string is refused: '5t' gives '5000' but '5t3' is refused.
			if (hasHundredsThousands && offs == existingLength)
			{
				beep= true;
				break;
			}
			if (Character.isDigit(orig[i]))
			{
				numeric[j++]= orig[i];
				lastWasDigit= true;
			}
			else if (groupingAllowed && orig[i] == groupingSeparator && lastWasDigit)
				numeric[j++]= groupingSeparator;
			else if (ignoreGrouping && orig[i] == groupingSeparator)
            {
                // skip it
            }
			else if (floatAllowed && (orig[i] == decimalSeparator || orig[i] == '.') && !hasFloat && lastWasDigit)
			{
				// '.' is accepted alongside the locale separator and stored as the locale
				// separator; only one separator is allowed in the whole text.
				numeric[j++]= decimalSeparator;
				hasFloat= true;
			}
			else if (signAllowed && (orig[i] == '+' || orig[i] == '-') && offs + j == 0 && !hasSign)
			{
				// A sign is accepted only at the very start of the document and before anything
				// else in this string.
				numeric[j++]= orig[i];
				hasSign= true;
			}
			else if (hundredsThousandsAllowed && (orig[i] == 'h' || orig[i] == 't'
				|| orig[i] == 'H' || orig[i] == 'T') && offs == existingLength)
			{
				numeric[j++]= '0';
				numeric[j++]= '0'; // append 2 or 3 zero digits as representing hundreds or thousands
				if (orig[i] == 't' || orig[i] == 'T')
					numeric[j++]= '0';
				hasHundredsThousands= true;
			}
			else if (percentAllowed && orig[i] == '%' && offs == existingLength)
            {
                // '%' is only accepted at the end of the text.
                numeric[j++]= '%';
            }
			else
			{
				beep= true; // invalid character in str
				break;
			}
		}
		if (!beep)
		{
			str= new String(numeric, 0, j);
			if (checkBounds)
			{
				String newStr;
				// Bounds apply to the full text the document would hold, not just the inserted
				// piece.
				if (existingLength == 0)
					newStr= str;
				else
					newStr= existingText.substring(0, offs) + str + existingText.substring(offs);
				beep= checkMinMax(newStr);
			}
		}
		if (beep)
		{
			Util.beep();
			return null;
		}
		return str;
	}
	
	public void insertString(DocumentFilter.FilterBypass fb,
			int offset, String string, AttributeSet attr)
		throws BadLocationException
	{
		insertString(fb, offset, string, attr, true);
	}

	/**
	 * A null string is ignored; with checkBounds false characters are still filtered, only the
	 * checkMinMax call is skipped.
	 */
	public void insertString(DocumentFilter.FilterBypass fb,
			int offs, String str, AttributeSet attrs, boolean checkBounds)
		throws BadLocationException
	{
		if (str == null)
			return;
		str= getInsertionString(Util.getExistingText(fb), offs, str, checkBounds);
		if (str == null)
			return;
		if (parent != null)
			parent.insertString(fb, offs, str, attrs);
		else
			super.insertString(fb, offs, str, attrs);
	}
}
