/*
 * Date-and-time spinner stepping by seconds. It can switch to an always-now mode that shows "Now",
 * disables input and makes getDate return the current time at each call.
 */
package de.lorvivia.xtpclient.orderentry;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class OrderDateTimeSpinner extends JSpinner {
    private ODTSEditor odtsEditor;
    private boolean alwaysNow;
    private SpinnerDateModel dateModel;

    private static final class ODTSEditor extends JSpinner.DateEditor {
        ODTSEditor(final JSpinner spin, final Date today) {
            super(spin, "dd.MM.yy HH:mm:ss");
        }
    }

    public OrderDateTimeSpinner() {
        final Date now = new Date();
        dateModel = new SpinnerDateModel(now, null, null, Calendar.SECOND);
        setModel(dateModel);
        odtsEditor = new ODTSEditor(this, now);
        super.setEditor(odtsEditor);
    }

    public void setAlwaysNow(boolean alwaysNow) {
        this.alwaysNow = alwaysNow;
        if (alwaysNow) {
            odtsEditor.getTextField().setText("Now");
            setEnabled(false);
        } else {
            // Leaving always-now mode replaces the "Now" text with the current time.
            setValue(new Date());
            setEnabled(true);
        }
    }

    public Date getDate() {
        if (alwaysNow) {
            // The spinner value is ignored here, so the time is taken when getDate is called, not
            // when the mode was set.
            return new Date();
        }
        return (Date)getValue();
    }
}
