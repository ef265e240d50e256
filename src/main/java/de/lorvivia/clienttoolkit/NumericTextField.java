package de.lorvivia.clienttoolkit;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field that only accepts numeric values (in vaguely language sensitive
 * form).
 * 
 * Rules implemented:
 * <ul>
 * <li>If the field does not allow fractional values, fractional digits and
 * separators are not accepted.
 * <li>If the field is not allowed signs, then it is not allowed minus sign or
 * parens.
 * <li>Structural digits in thousands and hundreds are allowed but optional.
 * <li>The field can be locked to perform as an integer field (only allows
 * non-fraction value groups in thousands and hundreds).
 * </ul>
 * 
 * The following methods should not be used explicitly:
 * <ul>
 * <li>setDocument(Document doc)
 * </ul>
 * 
 * If you need to restrict the value to a certain range, you should use the
 * setMinValue and/or setMaxValue methods. You should not call the methods on
 * the document (NumericDocumentFilter) yourself.
 * 
 * On the other hand, if you need to set the grouping or percent state
 * explicitly when the component is not focused, you should use
 * setGroupingShownWhenUnfocused and setPercentShownWhenUnfocused. You should
 * not call them on the document (NumericDocumentFilter) yourself.
 * 
 */
public class NumericTextField extends JTextField {
	/**
	 * This is a bean property for usage within a GUI builder.
	 */
	public static final String VALUE_PROPERTY = "immediateValue";

	/**
	 * A border that indicates that the field data is not valid.
	 */
	private static final Border INVALID_BORDER = BorderFactory
			.createLineBorder(Color.RED);

	/**
	 * Set from createDefaultModel, which the JTextField super constructor calls, so it is non-null
	 * before any constructor body here runs.
	 */
	private NumericDocumentFilter ndf;

	private boolean groupingShownWhenUnfocused;

	private boolean percentShownWhenUnfocused;

	private FocusHandler focusHandler;

	/**
	 * Creates a numeric text field that only accepts signed integer values.
	 */
	public static NumericTextField createForSignedInt() {
		NumericTextField ntf = new NumericTextField(false, true, true);
		ntf.setMinValue(Integer.MIN_VALUE);
		ntf.setMaxValue(Integer.MAX_VALUE);
		return ntf;
	}

	/**
	 * Creates a numeric text field that only accepts unsigned integer values.
	 */
	public static NumericTextField createForUnsignedInt() {
		NumericTextField ntf = new NumericTextField(false, false, true);
		ntf.setMaxValue(Integer.MAX_VALUE);
		return ntf;
	}

	/**
	 * Creates a numeric text field that only accepts signed long integer values.
	 */
	public static NumericTextField createForSignedLong() {
		NumericTextField ntf = new NumericTextField(false, true, false);
		ntf.setMinValue(Long.MIN_VALUE);
		ntf.setMaxValue(Long.MAX_VALUE);
		return ntf;
	}

	/**
	 * Creates a numeric text field that only accepts unsigned long integer
	 * values.
	 */
	public static NumericTextField createForUnsignedLong() {
		NumericTextField ntf = new NumericTextField(false, false, true);
		ntf.setMaxValue(Long.MAX_VALUE);
		return ntf;
	}

	/**
	 * The previous value returned, whenever it changes, this is updated.
	 */
	private double previousValue = 0d;

	/**
	 * Normal border used before an invalid border was set.
	 */
	private Border normalBorder;

	/**
	 * Allows us to set the text value while ignoring changes to the underlying
	 * document model.
	 */
	private boolean updating = false;

	/**
	 * If non-zero, this is the desired minimum value to enforce. It should be
	 * larger than or equal to zero.
	 */
	private double specialMinValue = 0d;

	/**
	 * If non-zero, this is the desired maximum value to enforce. It should be
	 * smaller than or equal to zero.
	 */
	private double specialMaxValue = 0d;

	/**
	 * Creates a numeric text field that accepts structural digits in thousands or
	 * hundreds, will have an immediate value property.
	 * 
	 * @param floatAllowed
	 *          true iff floating point values are permitted (otherwise, integers
	 *          only).
	 * @param signAllowed
	 *          true iff the field accepts negative nunmbers (minus sign or
	 *          parens).
	 * @param hundredsThousandsAllowed
	 *          true iff structural separators for either hundreds or thousands
	 *          are permitted.
	 */
	public NumericTextField(boolean floatAllowed, boolean signAllowed,
			boolean hundredsThousandsAllowed) {
		this(floatAllowed, signAllowed, hundredsThousandsAllowed, null, -1);
	}

	/**
	 * Creates a numeric text field that accepts structural digits in thousands or
	 * hundreds, will have an immediate value property.
	 * 
	 * @param floatAllowed
	 *          true iff floating point values are permitted (otherwise, integers
	 *          only).
	 * @param signAllowed
	 *          true iff the field accepts negative nunmbers (minus sign or
	 *          parens).
	 * @param hundredsThousandsAllowed
	 *          true iff structural separators for either hundreds or thousands
	 *          are permitted.
	 * @param text
	 *          initial field text, may be null for empty.
	 */
	public NumericTextField(boolean floatAllowed, boolean signAllowed,
			boolean hundredsThousandsAllowed, String text) {
		this(floatAllowed, signAllowed, hundredsThousandsAllowed, text, -1);
	}

	/**
	 * Creates a numeric text field that accepts structural digits in thousands or
	 * hundreds, will have an immediate value property.
	 * 
	 * @param floatAllowed
	 *          true iff floating point values are permitted (otherwise, integers
	 *          only).
	 * @param signAllowed
	 *          true iff the field accepts negative nunmbers (minus sign or
	 *          parens).
	 * @param hundredsThousandsAllowed
	 *          true iff structural separators for either hundreds or thousands
	 *          are permitted.
	 * @param columns
	 *          "minimum" number of columns
	 */
	public NumericTextField(boolean floatAllowed, boolean signAllowed,
			boolean hundredsThousandsAllowed, int columns) {
		this(floatAllowed, signAllowed, hundredsThousandsAllowed, null, columns);
	}

	/**
	 * Creates a numeric text field based on the parameters given. Every change
	 * of the value is reported immediately as a VALUE_PROPERTY property change.
	 * 
	 * @param floatAllowed
	 *          true iff floating point values are permitted (otherwise, integers
	 *          only).
	 * @param signAllowed
	 *          true iff the field accepts negative nunmbers (minus sign or
	 *          parens).
	 * @param hundredsThousandsAllowed
	 *          true iff structural separators for either hundreds or thousands
	 *          are permitted.
	 * @param text
	 *          initial field text, may be null for empty.
	 * @param columns
	 *          number of columns, -1 to keep the default
	 */
	public NumericTextField(boolean floatAllowed, boolean signAllowed,
			boolean hundredsThousandsAllowed, String text, int columns) {
		super();
		// The listener lives on the document created by createDefaultModel; replacing the document
		// with setDocument would detach it and the filter.
		getDocument().addDocumentListener(new DocumentListener() {
			public void handleChange() {
				// Set by the focus handler while it only reformats the text, so reformatting fires
				// no value change and no validity check.
				if (updating) {
					return;
				}
				// always get the value, which will make sure any limits are
				// applied if necessary.
				double newValue = getDoubleValue();
				firePropertyChange(VALUE_PROPERTY, previousValue, newValue);
				previousValue = newValue;
				checkValidity();
			}

			public void insertUpdate(DocumentEvent e) {
				handleChange();
			}

			public void removeUpdate(DocumentEvent e) {
				handleChange();
			}

			public void changedUpdate(DocumentEvent e) {
				handleChange();
			}
		});
		// Only valid after super() because ndf is created during super() via createDefaultModel.
		ndf.setAllowables(floatAllowed, signAllowed, hundredsThousandsAllowed);
		if (text != null) {
			setText(text);
		}
		if (columns != -1) {
			super.setColumns(columns);
		}
	}

	/**
	 * Get the floatAllowed flag.
	 * 
	 * @return true iff floats are allowed (only integers otherwise).
	 */
	public boolean isFloatAllowed() {
		return ndf.isFloatAllowed();
	}

	/**
	 * Set the the floatAllowed flag, if it is changed, then the text content will
	 * be re-parsed into the new form (truncating fraction if necessary).
	 * 
	 * @param floatAllowed
	 *          true iff floats are allowed (only integers otherwise).
	 */
	public void setFloatAllowed(boolean floatAllowed) {
		if (floatAllowed == ndf.isFloatAllowed()) {
			return;
		}
		// re-parse into new state.
		Number num = NumericDocumentFilter.parse(getText());
		boolean signAllowed = ndf.isSignAllowed();
		boolean hundredsThousandsAllowed = ndf.isHundredsThousandsAllowed();
		ndf.setAllowables(floatAllowed, signAllowed, hundredsThousandsAllowed);
		if (num != null) {
			if (floatAllowed) {
				setText(NumericDocumentFilter.formatDouble(num.doubleValue(),
						useGroupingFormatter(), usePercent()));
			} else {
				setText(NumericDocumentFilter.formatLong(num.longValue(),
						useGroupingFormatter(), usePercent()));
			}
		}
		checkValidity();
	}

	/**
	 * Set a minimum allowed value.
	 * 
	 * @param minValue
	 *          minimum value for the field, no test if the value is beyond
	 *          Double.MIN/MAX_VALUE.
	 */
	public void setMinValue(double minValue) {
		// A positive minimum is kept here and the filter gets 0, so partial input such as "1"
		// while typing 15 is not rejected; the limit is applied only by validity checks and on
		// focus loss.
		if (minValue > 0d) {
			specialMinValue = minValue;
			ndf.setMinValue(0d);
		} else {
			specialMinValue = 0d;
			ndf.setMinValue(minValue);
		}
		// Special limits need the focus handler to clamp on focus loss, so its presence is
		// re-evaluated.
		checkFocusHandler();
		checkValidity();
	}

	/**
	 * Set a maximum allowed value.
	 * 
	 * @param maxValue
	 *          maximum value for the field, no test if the value is beyond
	 *          Double.MIN/MAX_VALUE.
	 */
	public void setMaxValue(double maxValue) {
		// Mirror of setMinValue: a negative maximum is held back from the filter, which gets 0, so
		// typing can pass through smaller magnitudes.
		if (maxValue < 0d) {
			specialMaxValue = maxValue;
			ndf.setMaxValue(0d);
		} else {
			specialMaxValue = 0d;
			ndf.setMaxValue(maxValue);
		}
		checkFocusHandler();
		checkValidity();
	}

	private class FocusHandler implements FocusListener {
		public void focusGained(FocusEvent e) {
			// prepare for editing: remove special formatting.
			ndf.setGroupingAllowed(false);
			ndf.setPercentAllowed(false);
			// Plain text is shown while editing, e.g. "1,234" becomes "1234".
			updating = true;
			if (ndf.isFloatAllowed()) {
				setText(NumericDocumentFilter.formatDouble(getDoubleValue(), false,
						false));
			} else {
				setText(NumericDocumentFilter.formatLong(getLongValue(), false,
						false));
			}
			updating = false;
		}

		public void focusLost(FocusEvent e) {
			// Nothing to undo or reapply when no grouping, percent or special limit is set.
			if (groupingShownWhenUnfocused || percentShownWhenUnfocused
					|| specialMinValue != 0d || specialMaxValue != 0d) {
				// re-instate special formatting.
				ndf.setGroupingAllowed(groupingShownWhenUnfocused);
				ndf.setPercentAllowed(percentShownWhenUnfocused);
				updating = true;
				if (ndf.isFloatAllowed()) {
					setText(NumericDocumentFilter.formatDouble(getDoubleValue(),
							groupingShownWhenUnfocused, percentShownWhenUnfocused));
				} else {
					setText(NumericDocumentFilter.formatLong(getLongValue(),
							groupingShownWhenUnfocused, percentShownWhenUnfocused));
				}
				// Clamps out-of-range text on focus loss, e.g. with min 10, "5" becomes 10.
				if (specialMinValue != 0d || specialMaxValue != 0d) {
					// force application of limited value.
					setDoubleValue(getDoubleValue());
				}
				updating = false;
			}
		}
	}

	/**
	 * Set if grouping should be shown when the field is not focused, it will not
	 * be shown when the field is focused.
	 * 
	 * @param groupingShownWhenUnfocused
	 *          true iff grouping should be shown when not focused.
	 */
	public void setGroupingShownWhenUnfocused(boolean groupingShownWhenUnfocused) {
		if (this.groupingShownWhenUnfocused == groupingShownWhenUnfocused) {
			return;
		}
		this.groupingShownWhenUnfocused = groupingShownWhenUnfocused;
		checkFocusHandler();
	}

	/**
	 * Set if percent should be shown when the field is not focused, it will not
	 * be shown when the field is focused.
	 * 
	 * @param percentShownWhenUnfocused
	 *          true iff percent should be shown when not focused.
	 */
	public void setPercentShownWhenUnfocused(boolean percentShownWhenUnfocused) {
		if (this.percentShownWhenUnfocused == percentShownWhenUnfocused) {
			return;
		}
		this.percentShownWhenUnfocused = percentShownWhenUnfocused;
		checkFocusHandler();
	}

	/**
	 * The handler exists only while some unfocused formatting or special limit is active; its
	 * callbacks are invoked directly with null events to bring the text to the correct state at
	 * once.
	 */
	private void checkFocusHandler() {
		if (!groupingShownWhenUnfocused && !percentShownWhenUnfocused
				&& specialMinValue == 0d && specialMaxValue == 0d) {
			// no special formats, so remove focus handler.
			if (focusHandler != null) {
				removeFocusListener(focusHandler);
				// Without the handler, an unfocused field would keep its grouped or percent text,
				// so it is reverted to plain form now.
				if (!isFocusOwner()) {
					// should be cleaned up immediately, cos we have removed
					// the focus handler that can do it.
					focusHandler.focusGained(null);
				}
				focusHandler = null;
			}
		} else {
			// need grouping or value limiting
			if (focusHandler == null) {
				focusHandler = new FocusHandler();
				addFocusListener(focusHandler);
			}
			// An unfocused field gets no focusLost event, so formatting and clamping are applied
			// here.
			if (!isFocusOwner()) {
				// need to apply properly, cos we know we are not focused.
				focusHandler.focusLost(null);
			}
		}
	}

	/**
	 * Creates and sets the NumericDocumentFilter to be used with this text
	 * component.
	 * 
	 * @see javax.swing.text.JTextComponent#createDefaultModel()
	 */
	protected Document createDefaultModel() {
		PlainDocument doc = new PlainDocument();
		// Wraps any filter the document already had so the numeric filter can delegate to it.
		ndf = new NumericDocumentFilter(doc.getDocumentFilter());
		doc.setDocumentFilter(ndf);
		return doc;
	}

	private void checkValidity() {
		if (isValueValid()) {
			if (normalBorder != null) {
				setBorder(normalBorder);
			}
		} else {
			// Compared by identity so the saved normal border is never overwritten by
			// INVALID_BORDER on repeated invalid checks.
			if (getBorder() != INVALID_BORDER) {
				normalBorder = getBorder();
				setBorder(INVALID_BORDER);
			}
		}
	}

	/**
	 * Test if the current value is valid. This is based on the minimum and
	 * maximum values set. Note that the max/min values are not enforced by the
	 * text field, it is the responsibility of the application to check if the
	 * end-state is valid.
	 * 
	 * @return true iff the entered value is valid.
	 */
	private boolean isValueValid() {
		Number num = NumericDocumentFilter.parse(getText());
		if (num == null) {
			return false;
		}
		double numDouble = num.doubleValue();
		// A non-zero special limit takes precedence over the filter's own limit, which was set to
		// 0 in that case.
		double minValue = specialMinValue != 0d ? specialMinValue : ndf
				.getMinValue();
		if (numDouble < minValue) {
			return false;
		}
		double maxValue = specialMaxValue != 0d ? specialMaxValue : ndf
				.getMaxValue();
		if (numDouble > maxValue) {
			return false;
		}
		return true;
	}

	/**
	 * Get the value entered. This will always be a valid value, it will be limited
	 * to the minimum or maximum values.
	 * 
	 * @return the numeric value contained in the field, or the minimum value if
	 *         it cannot be parsed.
	 */
	private Number getValue() {
		Number num = NumericDocumentFilter.parse(getText());
		double minValue = specialMinValue != 0d ? specialMinValue : ndf
				.getMinValue();
		if (num == null) {
			return Double.valueOf(minValue);
		}
		double numDouble = num.doubleValue();
		if (numDouble < minValue) {
			return Double.valueOf(minValue);
		}
		double maxValue = specialMaxValue != 0d ? specialMaxValue : ndf
				.getMaxValue();
		if (numDouble > maxValue) {
			return Double.valueOf(maxValue);
		}
		return num;
	}

	/**
	 * Narrowing follows Number.intValue, so a long value beyond int range does not stay in range.
	 */
	public int getIntValue() {
		Number num = getValue();
		return num.intValue();
	}

	public long getLongValue() {
		Number num = getValue();
		return num.longValue();
	}

	public double getDoubleValue() {
		Number num = getValue();
		return num.doubleValue();
	}

	/**
	 * Decide if the grouping formatter should be used or not.
	 * 
	 * @return indicates if the grouping formatter should be used.
	 */
	private boolean useGroupingFormatter() {
		// Grouping and percent appear only while unfocused, matching the focus handler.
		if (groupingShownWhenUnfocused && !isFocusOwner()) {
			return true;
		}
		return false;
	}

	/**
	 * Decide if percent style should be used.
	 * 
	 * @return indicates if percent formatter should be used.
	 */
	private boolean usePercent() {
		if (percentShownWhenUnfocused && !isFocusOwner()) {
			return true;
		}
		return false;
	}

	/**
	 * Integer convenience setter; the text ends up formatted from val with the current grouping
	 * and percent state.
	 */
	public void setIntValue(int val) {
		setLongValue(val);
		setText(NumericDocumentFilter.formatLong(val, useGroupingFormatter(),
				usePercent()));
		checkValidity();
	}

	public void setLongValue(long val) {
		setText(NumericDocumentFilter.formatLong(val, useGroupingFormatter(),
				usePercent()));
		checkValidity();
	}

	public void setDoubleValue(double val) {
		setText(NumericDocumentFilter.formatDouble(val, useGroupingFormatter(),
				usePercent()));
		checkValidity();
	}
}
