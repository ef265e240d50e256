/*
 * A Swing spinner for editing a price, optionally marked with a trailing '%' and followed by a
 * slash and an integer secondary value, all held as an immutable PVal. PValModel keeps the current
 * PVal and computes neighbouring values by stepping the price with the instrument exchange's or
 * size group's rules, optionally around the ticker's last value. The editor's formatter turns text
 * into PVal and back, and its document filter checks every insertion against the spinner's
 * allow-flags, beeping and refusing bad input. Public getters commit typed text first so they
 * reflect what is shown, and shift/ctrl arrow bindings drive extra stepping.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.clienttoolkit.NumericDocumentFilter;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.marketdata.Ticker;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractSpinnerModel;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.plaf.SpinnerUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DocumentFilter;

@SuppressWarnings("serial")
public class OrderDualPriceSpinner extends JSpinner {

	private static final Logger logger = Logger
			.getLogger(OrderDualPriceSpinner.class.getName());
	/**
	 * Separates primary price from secondary integer in the text, e.g. "12.5/3".
	 */
	private static final char DUAL_DIVIDER='/';
	private static final char DECIMAL_SEPARATOR = DecimalFormatSymbols
			.getInstance().getDecimalSeparator();
	private static final char GROUPING_SEPARATOR = DecimalFormatSymbols
			.getInstance().getGroupingSeparator();
	/**
	 * Escaped so the grouping character can be used as a literal in String.replaceAll, even where
	 * it is a regex metacharacter such as '.'.
	 */
	private static final String GROUPING_SEPARATOR_REGEX = "\\"
			+ GROUPING_SEPARATOR;
	/**
	 * Needs a nonzero first digit, so leading zeros don't count: "12345678901" matches,
	 * "00012345678" does not.
	 */
	private static final Pattern MORE_THAN_10_DIGITS_PATTERN = Pattern
			.compile("[1-9][0-9]{10,}");
	// Should we check with grouping?
	private static final Pattern MORE_THAN_6_DIGITS_AFTER_SEPARATOR_PATTERN = Pattern
			.compile("[" + DECIMAL_SEPARATOR + GROUPING_SEPARATOR
					+ "][0-9]{7,}");

	/**
	 * Immutable field value: price, secondary integer and percent flag. equals compares the double
	 * exactly with ==, so 0.1+0.2 and 0.3 are different values.
	 */
	@SuppressWarnings("boxing")
	public static final class PVal {

		/**
		 * Number typed before any '%' or divider.
		 */
		public final double p;
		/**
		 * Secondary integer after the divider; valueToString omits it when 0.
		 */
		public final int s;
		public final boolean percent;

		public PVal(double p, int s, boolean percent) {
			super();
			this.p = p;
			this.s = s;
			this.percent = percent;
		}

		/**
		 * All-zero value, the one rendered as empty text when zeroHidden is set.
		 */
		public PVal() {
			this.p = 0d;
			this.s = 0;
			this.percent = false;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof PVal))
				return false;
			PVal other = (PVal) obj;
			return other.p==this.p && other.s==this.s && other.percent == this.percent;
		}

		/**
		 * Equal PVals hash equally since the same fields feed the sum; e.g. p=1.5, s=2,
		 * percent=true gives 150000+4+1=150005.
		 */
		@Override
		public int hashCode() {
			// % part, price, secondary
			return (int) ((p * 100000) + (s * 2) + (percent ? 1 : 0));
		}

		@Override
		public String toString() {
			return "[PVAL: p=" + p + ", s=" + s + ", percent=" + percent + "]";
		}
	}

	/**
	 * Read live by the document filter and stringToValue, so changing it affects later typing
	 * without reformatting current text.
	 */
	private boolean negativeAllowed;
	private boolean secondaryAllowed;
	private boolean percentAllowed;
	private boolean zeroHidden;
	/**
	 * Same object as getModel(), kept with its concrete type for the stepping and relative-limit
	 * setters.
	 */
	private PValModel pValModel;
	private boolean allSelectedOnFocus;
	/**
	 * Non-null only while the percent-excluding selection listener is installed.
	 */
	private CaretListener caretListener;

	private static class PValModel extends AbstractSpinnerModel {

		private final XTPEnvironment environment;
		private InstrumentExchange instrumentExchange;
		/**
		 * When true, size-group stepping treats current.p as an offset from the ticker's last
		 * value.
		 */
		private boolean relativeToLimit = false;
		private PVal current = new PVal();

		public PValModel(XTPEnvironment environment) {
			this.environment = environment;
		}

		/**
		 * Returns a new PVal with only the price moved; s and percent are carried over. Without an
		 * exchange a fixed tick of 0.01 is used. With size-group stepping and relativeToLimit, an
		 * offset of 0.5 on a last value of 100 is stepped as the absolute price 100.5 and then 100
		 * is subtracted again, so the tick size matches the real price level. Exchange stepping
		 * ignores lastLimit.
		 */
		private PVal addPriceStepsToPVal(int stepDelta, boolean useSizeGroup) {
			double lastLimit = 0;
			// Get last limit from ticker if base pval wants a relative price
			if (relativeToLimit && instrumentExchange != null) {
				Ticker.AgingOwnOrderTick t = environment.getTickerManager()
						.createTicker(instrumentExchange).getLast();
				// No last trade yet leaves lastLimit at 0, so the offset is stepped as an absolute
				// price.
				if (t != null) {
					lastLimit = t.val;
				}
			}

			double newPrice;
			if (instrumentExchange == null) {
				newPrice = Utility.addPriceSteps(current.p, 0.01, stepDelta);
			} else if (useSizeGroup) {
				// Internal stepping based on current price
				newPrice = environment.getSizeGroup(instrumentExchange)
						.addPriceSteps(current.p + lastLimit, stepDelta)
						- lastLimit;
			} else {
				// external stepping based on exchange rules
				newPrice = instrumentExchange.addPriceSteps(current.p,
						stepDelta);
			}
			return new PVal(newPrice, this.current.s, this.current.percent);
		}

		public void addPriceSteps(int stepDelta, boolean useSizeGroup) {
			setValue(addPriceStepsToPVal(stepDelta, useSizeGroup));
		}

		/**
		 * Computes the neighbour without changing state; JSpinner applies it through setValue.
		 */
		@Override
		public Object getNextValue() {
			return addPriceStepsToPVal(1, true);
		}

		@Override
		public Object getPreviousValue() {
			return addPriceStepsToPVal(-1, true);
		}

		@Override
		public PVal getValue() {
			return current;
		}

		@Override
		public void setValue(Object value) {
			// Firing the change lets the editor reformat from the new value.
			current = (PVal) value;
			super.fireStateChanged();
		}

		public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
			this.instrumentExchange = instrumentExchange;
		}

		public void setRelativeToLimit(boolean relativeToLimit) {
			this.relativeToLimit = relativeToLimit;
		}
	}

	private class OPNumberEditorFormatter extends JFormattedTextField.AbstractFormatter {

		/**
		 * Shared by every install of this formatter, so the filter sees the spinner's current
		 * flags.
		 */
		private DocumentFilter documentFilter = new AbstractDocumentFilter() {

			// If the removed range contains the divider, removal extends to the end of the text:
			// deleting '/' from "12.5/3" (offset 4, length 1) becomes length 2 and leaves "12.5",
			// so no orphan secondary remains.
			@Override
			public void remove(FilterBypass fb, int offset, int length)
					throws BadLocationException {
				String s = Util.getExistingText(fb);
				if (s != null) {
					int pos = s.substring(offset, offset + length).indexOf(
							DUAL_DIVIDER);
					if (pos >= 0) {
						length = s.length() - offset;
					}
				}
				super.remove(fb, offset, length);
			}

			// Filters the inserted string against the existing text and cursor position and
			// returns the accepted characters, or null with a beep when any character or the
			// resulting text breaks a rule.
			@Override
			protected String getInsertionString(String existingText, int offs,
					String str) {
				char[] orig = str.toCharArray();
				// One extra slot because a single separator can expand into "0" plus the
				// separator.
				char[] numeric = new char[orig.length + 1];
				int j = 0;
				boolean beep = false;
				boolean ignoreGrouping = false;
				if (existingText == null)
					existingText = "";
				// These flags describe the text around the cursor and are updated as characters
				// are accepted, so a paste like "1/2/3" is judged in sequence and stops at the
				// second '/'.
				boolean isNegative = existingText.indexOf('-')!=-1;
				int dualDividerIndex = existingText.indexOf(DUAL_DIVIDER);
				int percentIndex = existingText.indexOf('%');
				boolean hasFloat = existingText.indexOf(DECIMAL_SEPARATOR) != -1;
				boolean lastWasDigit = offs > 0 && Character.isDigit(existingText.charAt(offs-1));
				boolean afterDualDivider=dualDividerIndex >= 0 && dualDividerIndex < offs;
				boolean afterPercent=percentIndex>=0 && percentIndex < offs;
				// In a locale with ',' as decimal and '.' as grouping, pasting "1.950,50" has the
				// decimal after the last grouping mark, so the dots are dropped and "1950,50" is
				// kept.
				if (str.length() > 1 && !hasFloat) {
					// Check for locale conventions
					int d = str.indexOf(DECIMAL_SEPARATOR);
					int g = str.lastIndexOf(GROUPING_SEPARATOR);
					if (d != -1 && g != -1 && d > g) {
						// This seems to be a number like 1.950,50
						ignoreGrouping = true;
					}
				}
				// The first disallowed character rejects the whole insertion rather than skipping
				// it.
				for (int i = 0; i != orig.length; i++) {
					// Digits go anywhere in the secondary part but not after '%' in the primary
					// part.
					if (Character.isDigit(orig[i])
							&& (afterDualDivider || !afterPercent)) {
						numeric[j++] = orig[i];
						lastWasDigit=true;
					} else if (secondaryAllowed && orig[i] == DUAL_DIVIDER 
							&& !afterDualDivider) {
						numeric[j++] = orig[i];
						afterDualDivider=true;
					} else if (negativeAllowed && offs==0 && !isNegative && orig[i] == '-') {
						// Only one "-" and only at start
						numeric[j++] = orig[i];
						isNegative = true;
					} else if (ignoreGrouping && orig[i] == GROUPING_SEPARATOR) {
						// Ignore GROUPING_SEPARATOR, as we misinterpret it as
						// DECIMAL_SEPARATOR...
					} else if ((orig[i] == DECIMAL_SEPARATOR || (!XTPMain.customer_cd && orig[i] == GROUPING_SEPARATOR))
							&& !hasFloat && !afterPercent && !afterDualDivider) {
						// Only one DECIMAL_SEPARATOR and not after percent or dual div
						if (!lastWasDigit)
							numeric[j++] = '0';
						numeric[j++] = DECIMAL_SEPARATOR;
						hasFloat = true;
					} else if (orig[i] == '%' && percentAllowed && !afterPercent && !afterDualDivider) {
						// Only one percent sign and not after dual div
						numeric[j++] = '%';
						afterPercent=true;
					} else {
						beep = true;
						break;
					}
				}

				// Nothing may follow '%' in the primary part except the divider; inserting at the
				// end is allowed.
				if (afterPercent && !afterDualDivider) {
					if (existingText.length() > offs) {
						char next = existingText.charAt(offs);
						if (next != DUAL_DIVIDER) {
							beep = true;
						}
					}
				}

				// Length checks run on the whole resulting text, so a paste cannot push an
				// existing number over the limits.
				String finalString = existingText.substring(0, offs)
						+ new String(numeric, 0, j)
						+ existingText.substring(offs);
				if (MORE_THAN_10_DIGITS_PATTERN.matcher(finalString).find()) {
					beep = true;
				}
				// Rejects more than six digits after a decimal or grouping character, e.g.
				// "1.1234567".
				if (MORE_THAN_6_DIGITS_AFTER_SEPARATOR_PATTERN.matcher(
						finalString).find()) {
					beep = true;
				}

				// char beep if needed
				if (beep) {
					Util.beep();
					return null;
				}
				return new String(numeric, 0, j);
			}

		};

		/**
		 * Empty text parses as 0, pairing with zeroHidden output. "2.5%/3" gives p=2.5,
		 * percent=true and s=3, or s=0 when secondary input is off. Any failure, including the
		 * explicit checks and number parse errors, comes out as a ParseException at offset 0.
		 */
		@Override
		public PVal stringToValue(String txt) throws ParseException {
			if (txt.equals("")) {
				txt = "0";
			}
			try {
				StringTokenizer tokenizer = new StringTokenizer(txt,
						String.valueOf(DUAL_DIVIDER));
				String primaryValue = tokenizer.nextToken();
				boolean percent = primaryValue.endsWith("%");
				if (percent) {
					if (!percentAllowed)
						throw new ParseException("No percent allowed", 0);
					// Remove %
					primaryValue = primaryValue.substring(0,
							primaryValue.length() - 1);
				}
				double val = NumericDocumentFilter
						.parse(primaryValue).doubleValue();
				// Don't allow negative values if not allowed
				if (val < 0 && !negativeAllowed)
					throw new ParseException("No negative allowed", 0);
				int sec = 0;
				if (secondaryAllowed && tokenizer.hasMoreTokens()) {
					sec = NumericDocumentFilter
							.parse(tokenizer.nextToken()).intValue();
				}
				return new PVal(val, sec, percent);
			} catch (Exception e) {
				throw new ParseException(e.toString(), 0);
			}
		}

		@SuppressWarnings("boxing")
		@Override
		public String valueToString(Object val) throws ParseException {
			if (val instanceof PVal) {
				PVal pv = (PVal) val;
				// While editing, text that already parses to the value is returned unchanged, so
				// committing a value does not rewrite what the user typed with its formatted form.
				if (getFormattedTextField().hasFocus()) {
					// Check if we need to change the current text as the value
					// has not really changed ...
					try {
						String currentText = getFormattedTextField().getText();
						PVal currentPVal = stringToValue(currentText);
						if (pv.equals(currentPVal)) {
							return currentText;
						}
					} catch (ParseException e) {
						// ignore
					}
				}
				// Only exact zero without percent or secondary is hidden; stringToValue turns the
				// empty text back into the same PVal.
				if (zeroHidden && pv.p==0 && !pv.percent && pv.s==0) {
					return "";
				}

				// Formatting differs with focus state; the focus listener also strips grouping
				// marks on focus gain.
				String s = NumericDocumentFilter.formatPrice(pv.p, !getFormattedTextField().hasFocus(),
						pv.percent);
				if (pv.s != 0)
					s += DUAL_DIVIDER + NumericDocumentFilter.formatLong(pv.s, !getFormattedTextField().hasFocus(), false);
				return s;
			} else {
				throw new ParseException("No PVal", 0);
			}
		}

		/**
		 * Keeps the caret and selection when reinstalling changes the text length: a position at
		 * the old end moves to the new end, others are clamped. Old "1234" with caret 4 becoming
		 * "1.234" puts the caret at 5. Setting the mark first and then moveDot rebuilds the
		 * selection.
		 */
		@Override
		public void install(JFormattedTextField ftf) {
			int dot = ftf.getCaret().getDot();
			int mark = ftf.getCaret().getMark();
			int oldLen = ftf.getText().length();
			super.install(ftf);
			int newLen = ftf.getText().length();
			dot = dot == oldLen ? newLen : Math.min(newLen, dot);
			mark = mark == oldLen ? newLen : Math.min(newLen, mark);
			ftf.getCaret().setDot(mark);
			ftf.getCaret().moveDot(dot);
		}

		@Override
		protected DocumentFilter getDocumentFilter() {
			return documentFilter;
		}
	}

	/**
	 * Zero is shown as empty text by default.
	 */
	public OrderDualPriceSpinner(XTPEnvironment environment) {
		this(environment, true);
	}

	public OrderDualPriceSpinner(XTPEnvironment environment,boolean zeroHidden) {
		super(new PValModel(environment));
		this.zeroHidden=zeroHidden;
		this.pValModel = (PValModel) getModel();

		JSpinner.DefaultEditor e = new JSpinner.DefaultEditor(this);
		super.setEditor(e);
		final JFormattedTextField tf = e.getTextField();
		tf.setEditable(true);
		tf.setHorizontalAlignment(JTextField.RIGHT);
		// Grouping marks are removed on focus gain so edited text contains only characters the
		// filter accepts.
		tf.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Remove grouping separators while editing
				tf.setText(tf.getText().replaceAll(GROUPING_SEPARATOR_REGEX, ""));
				if (allSelectedOnFocus) {
					tf.selectAll();
				}
			}
		});
		final OPNumberEditorFormatter formatter = new OPNumberEditorFormatter();
		DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
		tf.setFormatterFactory(factory);
		tf.getDocument().addDocumentListener(new AutoCommitDocumentListener(tf));

		// New maps with the field's own as parent keep existing bindings while adding shift arrows
		// for ten size-group steps and ctrl arrows for one exchange step.
		InputMap imap = new InputMap();
		imap.setParent(tf.getInputMap(WHEN_FOCUSED));
		imap.put(KeyStroke.getKeyStroke("shift UP"), "shiftInc");
		imap.put(KeyStroke.getKeyStroke("shift DOWN"), "shiftDec");
		imap.put(KeyStroke.getKeyStroke("ctrl UP"), "ctrlInc");
		imap.put(KeyStroke.getKeyStroke("ctrl DOWN"), "ctrlDec");
		tf.setInputMap(WHEN_FOCUSED, imap);

		ActionMap amap = new ActionMap();
		amap.setParent(tf.getActionMap());
		amap.put("shiftInc", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				PValModel model = (PValModel) getModel();
				model.addPriceSteps(+10, true);
			}
		});
		amap.put("shiftDec", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				PValModel model = (PValModel) getModel();
				model.addPriceSteps(-10, true);
			}
		});
		amap.put("ctrlInc", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				PValModel model = (PValModel) getModel();
				model.addPriceSteps(+1, false);
			}
		});
		amap.put("ctrlDec", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				PValModel model = (PValModel) getModel();
				model.addPriceSteps(-1, false);
			}
		});
		tf.setActionMap(amap);
	}

	/**
	 * Signals that the spin buttons of the spinner are not shown.
	 */
	@Override
	public void setUI(SpinnerUI ui) {
		super.setUI(ui);
		firePropertyChange("arrowsShown", true, false);
	}

	/**
	 * Commits typed text first; unparseable text is logged and the last committed value is
	 * returned. A non-PVal model value, such as after setValue(null), yields an all-zero PVal.
	 */
	@Override
	public PVal getValue() {
		try {
			commitEdit();
		} catch (ParseException e) {
			logger.log(Level.WARNING, "THROW", e);
		}
		Object value = super.getValue();
		if (value instanceof PVal) {
			return (PVal) value;
		} else {
			logger.warning("Unexpected non-PVal: " + value);
			return new PVal(0, 0, false);
		}
	}

	/**
	 * Committing first makes a Double take s and percent from the typed text: with "2.5%/3" shown,
	 * setValue(4.0) gives PVal(4.0, 3, true). Types other than PVal, null and Double leave the
	 * value unchanged.
	 */
	@Override
	public void setValue(Object value) {
		try {
			commitEdit();
		} catch (ParseException e) {
			logger.log(Level.WARNING, "THROW", e);
		}
		// Only allow setValue with PVal or Double
		if (value == null || value instanceof PVal) {
			super.setValue(value);
		} else {
			if (value instanceof Double) {
				double d = (Double) value;
				PVal current = getValue();
				super.setValue(new PVal(d, current.s, current.percent));
			}
		}
	}

	/**
	 * Unparseable strings set the price to 0 while keeping secondary and percent.
	 */
	public void setValue(String val) {
		try {
			setValue(Double.valueOf(val).doubleValue());
		} catch (NumberFormatException nfe) {
			setValue(Double.valueOf(0));
		}
	}

	@SuppressWarnings("boxing")
	public void setValue(double d) {
		setValue(Double.valueOf(d));
	}

	public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
		pValModel.setInstrumentExchange(instrumentExchange);
	}

	/**
	 * Sends focus to the editor text field, where the key bindings and filter live.
	 */
	@Override
	public boolean requestFocusInWindow() {
		return ((DefaultEditor) getEditor()).getTextField()
				.requestFocusInWindow();
	}

	public void setAllSelectedOnFocus(boolean allSelectedOnFocus) {
		this.allSelectedOnFocus = allSelectedOnFocus;
	}
	
	/**
	 * Installs or removes at most one caret listener, so repeated calls with the same flag do
	 * nothing.
	 */
	public void setSelectAllExcludesPercent(boolean selectionExcludesPercent) {
		final JFormattedTextField tf = ((DefaultEditor) getEditor()).getTextField();
		if (selectionExcludesPercent && caretListener==null) {
			caretListener = new CaretListener() {
				private String prevSelection = tf.getSelectedText();
				@Override
				public void caretUpdate(CaretEvent e) {
					String text = tf.getText();
					String selection = tf.getSelectedText();
					// Only a fresh select-all of text ending in '%' is shrunk, e.g. "2.5%" to
					// "2.5"; the selection change is deferred because it would otherwise run
					// inside the caret event. Checking the previous selection keeps the user's own
					// later full selection.
					if (selection!=null && selection.endsWith("%") && selection.length()==text.length()
							&& (prevSelection==null || prevSelection.isEmpty())) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								tf.select(0, text.length()-1);
							}
						});
					}
					prevSelection = selection;
				}
			};
			tf.addCaretListener(caretListener);
		} else if (!selectionExcludesPercent && caretListener!=null) {
			tf.removeCaretListener(caretListener);
			caretListener = null;
		}
	}

	public void setNegativeAllowed(boolean allowNegative) {
		this.negativeAllowed = allowNegative;
	}

	public void setRelativeToLimit(boolean relativeToLimit) {
		if (pValModel != null) {
			pValModel.setRelativeToLimit(relativeToLimit);
		}
	}

	public void setSecondaryAllowed(boolean allowSecondary) {
		secondaryAllowed = allowSecondary;
	}

	public void setPercentAllowed(boolean percentAllowed) {
		this.percentAllowed = percentAllowed;
	}

	public int getSecondaryValue() {
		PVal vnow = getValue();
		return vnow.s;
	}

	/**
	 * Goes straight to JSpinner's setValue with the committed price and percent.
	 */
	@SuppressWarnings("boxing")
	public void setSecondaryValue(int secondaryValue) {
		PVal vnow = getValue();
		super.setValue(new PVal(vnow.p, secondaryValue, vnow.percent));
	}

	public boolean isPercent() {
		PVal vnow = getValue();
		return vnow.percent;
	}

	@SuppressWarnings("boxing")
	public void setPercent(boolean percent) {
		// Does nothing when percent is disallowed or unchanged, so no change event fires.
		if (!percentAllowed)
			return;
		PVal vnow = getValue();
		if (vnow.percent == percent)
			return;
		super.setValue(new PVal(vnow.p, vnow.s, percent));
	}

	public double getDoubleValue() {
		PVal vnow = getValue();
		return vnow.p;
	}

	public String getStringValue() {
		PVal vnow = getValue();
		// Only the price; percent and secondary are not included.
		return String.valueOf(vnow.p);
	}

	@SuppressWarnings("boxing")
	public void resetValue() {
		// Sets the all-zero value without committing typed text, so pending input is discarded;
		// with zeroHidden the field becomes empty.
		super.setValue(new PVal());
	}

	@Override
	public void setName(String name) {
		// The editor field gets the name with "_tf" appended so it can be found separately.
		super.setName(name);
		((DefaultEditor)super.getEditor()).getTextField().setName(name+"_tf");
	}
	
}
