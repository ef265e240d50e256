/*
 * Holds an order price that is either an offset from a reference price (relative, shown with a
 * leading R) or a plain price (absolute, shown with a leading A). The inner RelAbsValue is the
 * model and the field's text is its view. syncModel parses the text into the model, the key and
 * focus handlers change the model, and syncTextField writes it back, so each handler runs
 * syncModel, then its change, then syncTextField. A document filter limits typed input to digits,
 * one decimal separator and one sign, and turns a lone typed A or R into a toggle of the type.
 * When the type is still unknown, relativityCheck guesses it from the last trade price or asks the
 * user in a dialog.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.clienttoolkit.NumericDocumentFilter;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.marketdata.Ticker;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormatSymbols;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.PlainDocument;

public class OrderRelativeAndAbsolutePriceTextField extends JTextField {
	
	private static final Logger logger = Logger.getLogger(OrderRelativeAndAbsolutePriceTextField.class.getName());
	/**
	 * These are guess thresholds, taken as fractions of the last trade price. With a last tick of
	 * 100, an entry of 25 (<= 30) is taken as relative and 80 (>= 70) as absolute. For 50, which
	 * falls between them, the user is asked.
	 */
	private static final double ASSUME_RELATIVE_FACTOR = 0.3;
	private static final double ASSUME_ABSOLUTE_FACTOR = 0.7;
	private static final char ABSOLUTE_SIGN = 'A';
	private static final char RELATIVE_SIGN = 'R';
	enum Type {RELATIVE, ABSOLUTE, UNKNOWN}

	/**
	 * Both separators come from the default locale and are read once, when the class loads.
	 */
	private static final char DECIMAL_SEPARATOR = DecimalFormatSymbols.getInstance().getDecimalSeparator();
	private static final char GROUPING_SEPARATOR = DecimalFormatSymbols.getInstance().getGroupingSeparator();

	/**
	 * Holds the number without its sign character, plus the type that the sign or a dialog answer
	 * gave it.
	 */
	public class RelAbsValue {

		private double value;
		private Type type = Type.UNKNOWN;

		public RelAbsValue() {
			value = 0d;
		}

		/**
		 * Moves the value by stepDelta price steps, using fixed 0.01 steps when no instrument is
		 * set. A relative value is first added to a reference limit so the steps follow the
		 * instrument's step table at the real price, and the limit is subtracted afterwards. That
		 * limit is the setLimitForOffsetPriceSteps value, else the last trade, else 0. Example:
		 * value 2, limit 100, delta 1 steps from 102, then returns the result minus 100.
		 */
		private void addPriceStepsValue(int stepDelta, boolean useSizeGroup) {
			if (instrumentExchange == null) {
				setValue(Utility.addPriceSteps(value, 0.01, stepDelta));
				return;
			}
			// Absolute value+limit will do the price-steps adding
			double limit = 0d;
			if (!isAbsolute()) {
				if (currentLimitForPriceOffest != 0d) {
					limit = currentLimitForPriceOffest;
				}
				else {
					Ticker.AgingOwnOrderTick tick = environment.getTickerManager().createTicker(instrumentExchange).getLast();
					if (tick != null) {
						limit = tick.val;
					}
				}
			}
			double d = value + limit;
			// A combined price at or below zero has no price range to step within, so the step
			// size at price 0 is applied linearly. The second argument is true when stepping down
			// or by zero.
			if (d <= 0d) {
				setValue(value + instrumentExchange.getPriceStep(0d, stepDelta<=0) * stepDelta);
			}
			else {
				// Plain and Shift steps use the size group's step table; Ctrl steps use the
				// instrument's own (see incValue).
				if (useSizeGroup) {
					setValue(environment.getSizeGroup(instrumentExchange).addPriceSteps(d, stepDelta) - limit);
				}
				else {
					setValue(instrumentExchange.addPriceSteps(d, stepDelta) - limit);
				}
			}
		}

		public void setValue(double value) {
			this.value = value;
		}

		/**
		 * Reads the format valueAsString writes: an optional leading A or R in either case sets
		 * the type, and NumericDocumentFilter parses the rest. Null or empty text, or a sign with
		 * nothing after it, resets the value to 0 and the type to UNKNOWN, so the text "R" reads
		 * back as UNKNOWN.
		 */
		public void setValue(String text) {
			if (text != null && text.length() > 0) {
				if (text != null && text.length() > 0 && Character.toUpperCase(text.charAt(0)) == ABSOLUTE_SIGN) {
					type = Type.ABSOLUTE;
					text = text.substring(1);
				}
				else
				if (text != null && text.length() > 0 && Character.toUpperCase(text.charAt(0)) == RELATIVE_SIGN) {
					type = Type.RELATIVE;
					text = text.substring(1);
				}
				else {
					type = Type.UNKNOWN;
				}
				if (text.length() > 0) {
					value = NumericDocumentFilter.parse(text).doubleValue();
					return;
				}
			}
			value = 0d;
			type = Type.UNKNOWN;
		}

		public Type getType() {
			return type;
		}

		public void setType(Type type) {
			this.type = type;
		}

		/**
		 * With Ctrl the value moves one instrument step; otherwise it moves 1 size-group step, or
		 * 10 with Shift.
		 */
		public void incValue(boolean shiftPressed, boolean ctrlPressed) {
			if (ctrlPressed) {
				addPriceStepsValue(1, false);
			}
			else {
				addPriceStepsValue(shiftPressed ? 10 : 1, true);
			}
		}

		/**
		 * Does nothing while the value is zero or negative.
		 */
		public void decValue(boolean shiftPressed, boolean ctrlPressed) {
			if (value > 0) {
				if (ctrlPressed) {
					addPriceStepsValue(-1, false);
				}
				else {
					addPriceStepsValue(shiftPressed ? -10 : -1, true);
				}
			}
		}

		/**
		 * Typing the same sign again clears the type to UNKNOWN, while the other sign switches to
		 * it; toggleAbsolute works the same way.
		 */
		public void toggleRelative() {
			if (type == Type.RELATIVE) {
				type = Type.UNKNOWN;
			}
			else {
				type = Type.RELATIVE;
			}
		}

		public void toggleAbsolute() {
			if (type == Type.ABSOLUTE) {
				type = Type.UNKNOWN;
			}
			else {
				type = Type.ABSOLUTE;
			}
		}

		public double getValue() {
			return value;
		}

		public boolean isAbsolute() {
			return type == Type.ABSOLUTE;
		}

		public String toString() {
			return valueAsString(true);
		}

		/**
		 * The sign precedes the number, and a typed zero value shows only its sign. syncTextField
		 * asks for grouping separators only while the field lacks focus, so the text being edited
		 * never contains them.
		 */
		public String valueAsString(boolean showGroupingSeparators) {
			String s = NumericDocumentFilter.formatDouble(value, showGroupingSeparators, false);
			if (type==Type.RELATIVE)
				return RELATIVE_SIGN + (value != 0d ? s : "");
			else
			if (type==Type.ABSOLUTE)
				return ABSOLUTE_SIGN + (value != 0d ? s : "");
			else
				return s;
		}

	}

	private final RelAbsValue value = new RelAbsValue();
	private final XTPEnvironment environment;
	private final String description;
	private InstrumentExchange instrumentExchange;
	/**
	 * Reference price that relative values are added to while stepping; 0 means the last trade
	 * price is used instead.
	 */
	private double currentLimitForPriceOffest = 0d;
	/**
	 * Blocks re-entry into relativityCheck: the dialog it opens can take focus, and the resulting
	 * focusLost calls relativityCheck again.
	 */
	private boolean relativityCheckGuard;
	/**
	 * Set while syncTextField writes the text, so the document filter lets it through unchanged.
	 */
	private boolean syncingText;

	public OrderRelativeAndAbsolutePriceTextField(XTPEnvironment environment, String description) {
		this.environment = environment;
		this.description = description;
		setHorizontalAlignment(RIGHT);
		PlainDocument doc = new PlainDocument();
		// While the field has focus, characters are checked one at a time against the rules below.
		// The result is what gets inserted, and null inserts nothing.
		doc.setDocumentFilter(new AbstractDocumentFilter() {
			@Override
			protected String getInsertionString(String existingText, int offset, String insertion) {
				// Programmatic setText while unfocused, and syncTextField, must pass unfiltered, or
				// the sign, minus and grouping separators it writes would be rejected.
				if (!hasFocus() || syncingText) {
					// to allow syncTextField()
					return insertion;
				}
				else
				if (existingText==null) {
					existingText = "";
				}
				// This toggle applies only when text already exists; in an empty field, A or R
				// falls through to the loop and is inserted as the sign character.
				if (existingText.length()>0) {
					if (String.valueOf(ABSOLUTE_SIGN).equalsIgnoreCase(insertion)) {
						syncModel();
						value.toggleAbsolute();
						syncTextField();
						return null;
					}
					if (String.valueOf(RELATIVE_SIGN).equalsIgnoreCase(insertion)) {
						syncModel();
						value.toggleRelative();
						syncTextField();
						return null;
					}
				}
				char[] orig = insertion.toCharArray();
				char[] numeric = new char[orig.length];
				int j = 0;
				// hasAbsRelSign blocks a second sign, hasFloat blocks a second decimal separator,
				// and lastWasDigit lets a separator in only right after a digit.
				boolean hasAbsRelSign = existingText.indexOf(ABSOLUTE_SIGN)>=0 || existingText.indexOf(RELATIVE_SIGN)>=0;
				boolean ignoreGrouping = false;
				boolean hasFloat = existingText.indexOf(DECIMAL_SEPARATOR)!=-1;
				boolean lastWasDigit = offset>0 && Character.isDigit(existingText.charAt(offset-1));
				// if the inserted text holds both separators with the decimal one last,
				// its grouping separators are dropped
				if (insertion.length()>1 && !hasFloat) {
					// With '.' as decimal and ',' as grouping, pasting "1,234.5" gives d=5 and
					// g=1, so the commas are dropped and "1234.5" is inserted.
					int d = insertion.indexOf(DECIMAL_SEPARATOR);
					int g = insertion.lastIndexOf(GROUPING_SEPARATOR);
					if (d!=-1 && g!=-1 && d>g) {
						ignoreGrouping = true;
					}
				}
				for (int i=0;i!=orig.length;i++) {
					if (Character.isDigit(orig[i])) {
						numeric[j++] = orig[i];
						lastWasDigit = true;
					}
					else
					if (ignoreGrouping && orig[i]==GROUPING_SEPARATOR) {
						// ignore
					}
					else
					if ((orig[i]==DECIMAL_SEPARATOR || orig[i]==GROUPING_SEPARATOR) && !hasFloat && lastWasDigit) {
						numeric[j++] = DECIMAL_SEPARATOR;
						hasFloat = true;
					}
					else
					if (!hasAbsRelSign && (Character.toUpperCase(orig[i])==ABSOLUTE_SIGN || Character.toUpperCase(orig[i])==RELATIVE_SIGN)) {
						numeric[j++] = Character.toUpperCase(orig[i]);
						lastWasDigit = false;
					}
					else {
						// Any other character rejects the whole insertion with a beep.
						Util.beep();
						return null;
					}
				}
				// Dropped separators leave unused '\0' slots at the end of the array, and trim
				// strips them.
				return String.valueOf(numeric).trim();
			}
		});
		setDocument(doc);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				// Enter resolves an unknown type; if relativityCheck returns false (dialog
				// cancelled, or a check already running), the key event is consumed.
				case KeyEvent.VK_ENTER:
					syncModel();
					if (!relativityCheck()) {
						e.consume();
					}
					syncTextField();
					break;
				case KeyEvent.VK_UP:
					syncModel();
					value.incValue(e.isShiftDown(), e.isControlDown());
					syncTextField();
					if (e.isControlDown()) {
						e.consume();
					}
					break;
				case KeyEvent.VK_DOWN:
					syncModel();
					value.decValue(e.isShiftDown(), e.isControlDown());
					syncTextField();
					break;
				}
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				syncModel();
				relativityCheck();
				syncTextField();
			}
			@Override
			public void focusGained(FocusEvent e) {
				syncTextField();
				selectAll();
			}
		});
		// Shows the initial zero value with UNKNOWN type.
		syncTextField();
	}

	private void syncModel() {
		value.setValue(getText());
	}

	private void syncTextField() {
		// While this flag is set, the filter passes the formatted text, including signs and
		// grouping separators, unchanged; finally clears it even if setText throws.
		syncingText = true;
		try {
			setText(value.valueAsString(!hasFocus()));
		} finally {
			syncingText = false;
		}
	}

	public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
		this.instrumentExchange = instrumentExchange;
	}

	/**
	 * A zero value always gets type UNKNOWN, whatever isAbsolute says.
	 */
	public void setValue(double value, boolean isAbsolute) {
		this.value.setValue(value);
		if (value != 0d) {
			if (isAbsolute) {
				this.value.setType(Type.ABSOLUTE);
			}
			else {
				this.value.setType(Type.RELATIVE);
			}
		}
		else {
			this.value.setType(Type.UNKNOWN);
		}
		syncTextField();
	}

	public boolean isAbsolute() {
		return value.isAbsolute();
	}

	public double getValue() {
		return value.getValue();
	}

	public void resetValue() {
		value.setType(Type.UNKNOWN);
		value.setValue(0d);
		syncTextField();
	}

	/**
	 * Sets the reference price used by addPriceStepsValue for relative values; 0 falls back to the
	 * last trade price.
	 */
	public void setLimitForOffsetPriceSteps(double currentLimit) {
		this.currentLimitForPriceOffest = currentLimit;
	}

	/**
	 * Returns true at once when there is nothing to decide: the value is zero or negative, or its
	 * type is already set. Otherwise it guesses from the last trade and asks the user when there
	 * is no instrument, no positive tick, or the value lies between the thresholds. Only the
	 * model's type changes, so callers run syncTextField afterwards.
	 */
	public boolean relativityCheck() {
		double current = value.getValue();
		if (!(current <= 0d) && value.getType() == Type.UNKNOWN) {
			if (relativityCheckGuard) {
				return false;
			}
			relativityCheckGuard = true;
			try {
				Ticker.AgingOwnOrderTick lastTick = null;
				double lastTickVal = 0d;
				if (instrumentExchange != null) {
					lastTick = environment.getTickerManager().createTicker(instrumentExchange).getLast();
					if (lastTick != null) {
						lastTickVal = lastTick.val;
					}
				}
				Type determinedType = null;
				if (lastTickVal > 0d) {
					if (current <= lastTickVal * ASSUME_RELATIVE_FACTOR) {
						determinedType = Type.RELATIVE;
					}
					else
					if (current >= lastTickVal * ASSUME_ABSOLUTE_FACTOR) {
						determinedType = Type.ABSOLUTE;
					}
				}
				logger.info(
					"instrumentExchange=" + instrumentExchange +
					", current=" + current +
					", description=" + description +
					", lastTick=" + lastTick +
					", determinedType=" + determinedType);
				if (determinedType != null) {
					value.setType(determinedType);
				}
				else {
					logger.info("Can't determine value type, asking user");
					requestFocus();
					String[] buttonCaptions = {"Absolute", "Relative", "Cancel"};
					// The value is written through toString, so the message shows it with grouping
					// separators.
					String message = "<html>You have entered the value <b>" + value + "</b> for <i>" + description + "</i>, did you mean the <i>relative ( <b>" + RELATIVE_SIGN + value + "</b> )</i> or the <i>absolute ( <b>" + ABSOLUTE_SIGN + value + " </b>)</i> value?</html>";
					int answer = NiftyOptionPane.showOptionDialog(
						XTPEnvironment.findActiveFrame(), message, "Question", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, buttonCaptions, buttonCaptions[0], "askForIfDoneType");
					logger.info("Dialog result: " + answer);
					// Answers index buttonCaptions: 0 is Absolute and 1 is Relative. Any other
					// answer leaves the type UNKNOWN and returns false.
					switch (answer) {
					case 0:
						value.setType(Type.ABSOLUTE);
						break;
					case 1:
						value.setType(Type.RELATIVE);
						break;
					default:
						// was either CANCEL or the dialog window was closed
						logger.info("(User cancelled or closed the dialog)");
						return false;
					}
					logger.info("User selected " + value.getType());
				}
				return true;
			}
			finally {
				relativityCheckGuard = false;
			}
		}
		return true;
	}

}
