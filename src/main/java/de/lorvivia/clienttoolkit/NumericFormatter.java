/*
 * Lets a JFormattedTextField edit a value of one Number class through a NumericDocumentFilter: the
 * filter limits typing, stringToValue parses and narrows text to that class, and valueToString
 * formats values back. Grouping separators are shown only when the formatter is installed on an
 * unfocused field, and install keeps caret and selection at matching places after the text is
 * rewritten.
 */
package de.lorvivia.clienttoolkit;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DocumentFilter;

public class NumericFormatter extends JFormattedTextField.AbstractFormatter
{
	private Class<? extends Number> numberClass;
	private NumericDocumentFilter ndf;
	private boolean zeroBlank= true;
	
	public NumericFormatter(Class<? extends Number> numberClass)
	{
		super();
		this.numberClass= numberClass;
		// Decimals only for Double and Float, signs never, h and t shortcuts always; with signs
		// off, negative values cannot be typed.
		ndf= new NumericDocumentFilter(null,
				numberClass == Double.class || numberClass == Float.class,
				false, true);
		ndf.setGroupingAllowed(false);
		if (numberClass == Byte.class)
			ndf.setMaxValue(Byte.MAX_VALUE);
		else if (numberClass == Short.class)
			ndf.setMaxValue(Short.MAX_VALUE);
		else if (numberClass == Integer.class)
			ndf.setMaxValue(Integer.MAX_VALUE);
		else if (numberClass == Long.class)
			ndf.setMaxValue(Long.MAX_VALUE);
		else if (numberClass == Float.class)
			ndf.setMaxValue(Float.MAX_VALUE);
	}
	
	/**
	 * Whether a zero value is shown as empty text.
	 */
	public boolean isZeroBlank()
	{
		return zeroBlank;
	}
	
	public void setZeroBlank(boolean zeroIsBlank)
	{
		zeroBlank= zeroIsBlank;
	}

	protected DocumentFilter getDocumentFilter()
	{
		return ndf;
	}

	public String valueToString(Object val) throws ParseException
	{
		if (val == null)
			return "";
		Number num= (Number)val;
		// Only a value that is exactly zero is shown blank when zeroBlank is set.
		if (zeroBlank && num.doubleValue() == 0)
			return "";
		return NumericDocumentFilter.formatNumber(num, ndf.isGroupingAllowed(), ndf.isPercentAllowed());
	}
	
	public void install(JFormattedTextField ftf)
	{
		// Grouping follows focus at install time: separators when unfocused, none while editing.
		ndf.setGroupingAllowed(!ftf.hasFocus());
		int dot= ftf.getCaret().getDot();
		int mark= ftf.getCaret().getMark();
		int oldLen= ftf.getText().length();
		super.install(ftf);
		int newLen= ftf.getText().length();
		// A caret at the old end stays at the end and others are clamped, e.g. with ',' grouping,
		// '1,234,567' becoming '1234567' moves a caret at 9 to 7.
		dot= (dot == oldLen) ? newLen : Math.min(newLen, dot);
		mark= (mark == oldLen) ? newLen : Math.min(newLen, mark);
		ftf.getCaret().setDot(mark);
		ftf.getCaret().moveDot(dot);
	}

	public Object stringToValue(String str) throws ParseException
	{
		// parse returns null for unparseable text, which is refused here; blank text parses as 0.
		Number number = NumericDocumentFilter.parse(str);
		if (number == null)
			throw new ParseException("Not a number: " + str, 0);
		// Narrowing uses Number's conversion methods, which truncate instead of throwing.
		if (numberClass == Byte.class)
			return new Byte(number.byteValue());
		if (numberClass == Short.class)
			return new Short(number.shortValue());
		if (numberClass == Integer.class)
			return new Integer(number.intValue());
		if (numberClass == Long.class)
			return new Long(number.longValue());
		if (numberClass == Float.class)
			return new Float(number.floatValue());
		if (numberClass == Double.class)
			return new Double(number.doubleValue());
		return number;
	}
}
