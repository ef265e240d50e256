/*
 * A date spinner that edits only a time of day. setValue moves every real date onto 1 January 1970
 * in the default time zone and clears the milliseconds. A missing time is represented by the
 * shared emptyDate instance, which is compared by identity. The no-argument constructor uses an
 * HH:mm:ss mask, steps by hour, and attaches an AutoCommitDocumentListener to the text field. The
 * second constructor takes the mask and the stepped Calendar field, and selects characters 3 to 5
 * whenever the field gains focus.
 */
package de.lorvivia.xtpclient.orderentry;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;

/**
 * A JSpinner for editing a time of day
 */
public class OrderTimeSpinner extends JSpinner {
	private static final Logger logger = Logger.getLogger(OrderTimeSpinner.class.getName());

	private static final class ODSEditor extends DateEditor {
		ODSEditor(JSpinner spin, Date today, String mask) {
			super(spin, mask);
		}
	}

	/**
	 * Acts as the null marker only through identity. A distinct Date(0) passed in is treated as a
	 * real midnight value and normalized.
	 */
	private static Date emptyDate = new Date(0);

	public Date getTime() {
		Date v = (Date) getValue();
		if (v == emptyDate) {
			return null;
		}
		return v;
	}

	@SuppressWarnings("serial")
	public OrderTimeSpinner() {
		Date now = new Date();
		setModel(new SpinnerDateModel(now, null, null, Calendar.HOUR_OF_DAY));
		ODSEditor editor = new ODSEditor(this, now, "HH:mm:ss");
		JFormattedTextField tf = editor.getTextField();
		tf.getDocument().addDocumentListener(new AutoCommitDocumentListener(tf));
		super.setEditor(editor);
	}

	@SuppressWarnings("serial")
	public OrderTimeSpinner(String mask, int field) {
		Date now = new Date();
		// The field argument is the Calendar field that the arrow buttons step.
		setModel(new SpinnerDateModel(now, null, null, field));
		super.setEditor(new ODSEditor(this, now, mask));

		final JTextField tf = ((ODSEditor) super.getEditor()).getTextField();

		tf.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event) {
				// Deferred so the selection is applied after the current focus event has been
				// processed.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// For a mask shaped like HH:mm:ss, characters 3 to 5 are the minute
						// digits.
						tf.setCaretPosition(3);
						tf.setSelectionStart(3);
						tf.setSelectionEnd(5);
					}
				});
			}

			public void focusLost(FocusEvent event) {
			}
		});
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		((ODSEditor) super.getEditor()).getTextField().setName(name + "_tf");
	}

	private boolean settingValue;

	@Override
	public void setValue(Object value) {
		// Guards against re-entry. Calls made while a setValue is already running, such as those
		// triggered during commitEdit, go straight to the superclass without committing or
		// normalizing again.
		if (settingValue) {
			super.setValue(value);
			return;
		}
		settingValue = true;
		try {
			commitEdit();
		} catch (ParseException e) {
			logger.log(Level.WARNING, "THROW", e);
		}
		if (value instanceof Date && value != emptyDate) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime((Date) value);
			// For example, 14:30:15.250 on any day becomes 1970-01-01 14:30:15.000 in local time,
			// so values from different days compare as times of day only.
			calendar.set(Calendar.YEAR, 1970);
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			calendar.set(Calendar.MILLISECOND, 0);
			value = calendar.getTime();
		}
		super.setValue(value);
		settingValue = false;
	}

	public void setTime(Date v) {
		if (v == null) {
			// Null becomes the sentinel, which getTime turns back into null.
			v = emptyDate;
		}
		setValue(v);
	}
}
