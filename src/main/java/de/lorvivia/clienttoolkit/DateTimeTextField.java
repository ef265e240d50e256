package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DateFormatter;

/**
 * The {@code DateTimeTextField} is a widget with a text field and a popup button
 * to display a popable calendar to manipulate the field's date or date and time
 * value. The date could be limited to an earliest and a latest date. If min
 * and/or max date are set the date selection by text will be limited to this setting.
 * @see DateTimePicker
 */
public class DateTimeTextField extends JComponent {
    /**
     * The {@code ValueChangeListener} is to observe the date field's change of
     * the set date and/or time
     */
    public static abstract class ValueChangeListener implements PropertyChangeListener {
        /**
         * Notify the listener on a value change.
         * @param value the new value
         */
        public abstract void valueChanged(Object value);

        /**
         * Default property change listener on the value property of
         * {@code JFormattedTextFields} maps the values toward
         * {@link #valueChanged(Object)}.
         * @param evt the PropertyChangeEvent
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only the text field's "value" property is forwarded; other property changes on the
            // field are ignored.
            if (evt.getPropertyName().equals("value")) {
                valueChanged(evt.getNewValue());
            }
        }
    }

    /**
     * The formatter both parses typed text and enforces the min and max dates on it.
     */
    private JFormattedTextField editor;
    private DateFormatter formatter;
    private PopupButton button;
    /**
     * Set before initComponents runs, because that method reads them to pick the date format and
     * field width.
     */
    private boolean withTime = false;
    private boolean withSeconds = false;
    private DateTimePicker picker;
    private Date maxDate;
    private Date minDate;

    /**
     * Construct a new DateTextField without initital date and with optional
     * support for time selection.
     *
     * @param withTime with time selection
     */
    public DateTimeTextField(boolean withTime) {
        this(withTime, null);
    }

    /**
     * Construct a new DateTextField without seconds support for time selection
     *
     * @param withTime with time selection
     * @param initDate initial date of the text field
     */
    public DateTimeTextField(boolean withTime, Date initDate) {
        this(withTime, false, initDate);
    }

    /**
     * Constructs a new DateTextField with support for time selection
     * and/or seconds selection. The date value is set to the
     * passed initial date.
     *
     * @param withTime         with time selection
     * @param withSeconds      with second selection
     * @param initDate         initial date of the text field
     */
    public DateTimeTextField(boolean withTime, boolean withSeconds, Date initDate) {
        this.withTime = withTime;
        this.withSeconds = withSeconds;
        initComponents();
        // A null initial date leaves the field empty.
        if (initDate != null) setDate(initDate);
    }

    private void initComponents() {
        setBorder(UIManager.getBorder("TextField.border"));
        DateFormat df;
        // With time, the medium date style plus the short time style is used, in the default
        // locale; with seconds, the medium time style is used so seconds are part of the format.
        if (withTime) {
            df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                withSeconds ? DateFormat.MEDIUM : DateFormat.SHORT);
        } else {
            df = DateFormat.getDateInstance();
        }
        formatter = new DateFormatter(df);
        editor = new JFormattedTextField(formatter);
        editor.setColumns(withTime ? 20 : 10);
        editor.setBorder(null);
        // The picker is built afresh each time the popup is created, picking up the min and max
        // dates current at that moment.
        button = new PopupButton() {
            @Override
            protected JComponent createPopup() {
                picker = new DateTimePicker();
                picker.setDateShown(true);
                picker.setTimeShown(withTime, withSeconds);
                picker.setMaxDate(maxDate);
                picker.setMinDate(minDate);
                picker.setWeekendShown(true);
                picker.setSelectedDateShown(false);
                picker.addPropertyChangeListener(new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Picking a date in the popup writes it straight into the text field,
                        // which fires the field's "value" change to value listeners.
                        if (evt.getPropertyName().equals("date1")) {
                            editor.setValue(picker.getFirstDate());
                        }
                    }
                });
                return picker;
            }

            // Places the popup directly under the text field's left edge, converted into the
            // button's coordinates.
            @Override
            protected Point getDesiredPopupLocation() {
                return SwingUtilities.convertPoint(
                    editor,
                    0,
                    editor.getHeight(),
                    this);
            }

            // Before the popup shows, the picker is seeded with the field's current value, which
            // may be null.
            @Override
            protected void setupPopupWindow() {
                picker.setFirstDate((Date)editor.getValue());
            }
        };
        button.setText("..."); // XXX NLS
        // The editor takes all extra space while the popup button keeps its preferred width.
        setLayout(new Lameout());
        GBCHelper gbc = new GBCHelper();
        add(editor, gbc.x(0).weightxy(1,1).fillBoth());
        add(button, gbc.addX(1).weightx(0));
    }

    /**
     * Returns {@code true} if the popup with the date picker
     * is visible
     *
     * @return {@code true} if the popup with the date picker
     * is visible
     */
    public boolean isPopupVisible() {
        return button.isPopupVisible();
    }

    /**
     * Returns the current selected date or date and time
     *
     * @return the selected date
     */
    public Date getDate() {
        return (Date)editor.getValue();
    }

    /**
     * Updates the date field to the given date
     *
     * @param date date to set
     */
    public void setDate(Date date) {
        editor.setValue(date);
    }

    /**
     * Sets the maximum date allowed in the calendar and date field.
     * @param maxDate the maximum setting for date selection
     */
    public void setMaxDate(Date maxDate) {
        // The stored bound applies to pickers created later; the formatter limit applies at once
        // to typed text.
        this.maxDate = maxDate;
        formatter.setMaximum(maxDate);
    }

    /**
     * Sets the minimu date allowed in the calendar and date field.
     * @param minDate the minimum setting for date selection
     */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        formatter.setMinimum(minDate);
    }

    /**
     * Adding a value change listener to the text field.
     * @param l the ValueChange listener
     */
    public void addValueChangeListener(ValueChangeListener l) {
        // Listeners are registered on the internal text field, so event sources are the field
        // rather than this component.
        editor.addPropertyChangeListener(l);
    }

    /**
     * Removing a value change listener from the component's
     * internal text field.
     * @param l the value change listener to remove
     */
    public void removeValueChangeListener(ValueChangeListener l) {
        editor.removePropertyChangeListener(l);
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        editor.setName(name + "Editor");
        button.setName(name + "Button");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editor.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
