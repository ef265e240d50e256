package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.niftywindow.NiftyDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A {@code DateTimePickerDialog} is a dialog for selecting and
 * displaying a date, optionally with time. After pressing the OK
 * button the {@code getResult()} method will return 0, -1 if it was
 * canceled. After closing the dialog the selected date could be
 * aquired by {@code getFirstDate()}.
 */
public final class DateTimePickerDialog extends NiftyDialog {
    private int result;
    private DateTimePicker picker;
    private JButton okBtn;
    private JButton cancelBtn;
    private Component owner;
    private JLabel selectedDate;

    /**
     * Constructs a new {@code DateTimePickerDialog} for the
     * passed window owner.
     *
     * @param owner         this dialog's owner
     * @param showTime      allow pick time in the calendar
     * @param showWeekend   show the weekend dates
     * @param allowFuture   allow selection of dates up to 5 years in the future
     * @param allowPast     allow selection of dates up to 5 years in the past
     */
    public DateTimePickerDialog(
            Component owner,
            boolean showTime,
            boolean showWeekend,
            boolean allowFuture,
            boolean allowPast) {
        // A Component whose enclosing window is a Dialog uses the Frame that owns that Dialog; the
        // Dialog constructor covers a Dialog owner directly.
        super(
            JOptionPane.getFrameForComponent(owner),
            "Date selection",
            true);
        // Dates are always shown by this dialog; only time display is optional.
        init(
            owner,
            true,
            showTime,
            showWeekend,
            allowFuture,
            allowPast);
    }

    /**
     * Constructs a new {@code DateTimePickerDialog} for the
     * passed dialog owner.
     *
     * @param owner         this dialog's owner
     * @param showTime      allow pick time in the calendar
     * @param showWeekend   show the weekend dates
     * @param allowFuture   allow selection of dates up to 5 years in the future
     * @param allowPast     allow selection of dates up to 5 years in the past
     */
    public DateTimePickerDialog(
            Dialog      owner,
            boolean     showTime,
            boolean     showWeekend,
            boolean     allowFuture,
            boolean     allowPast) {
        super(
            owner,
            "Date selection",
            true);
        init(
            owner,
            true,
            showTime,
            showWeekend,
            allowFuture,
            allowPast);
    }

    private void init(
            Component owner,
            boolean showDate,
            boolean showTime,
            boolean showWeekend,
            boolean allowFuture,
            boolean allowPast) {
        // The upper bound is today at midnight plus five years when future dates are allowed,
        // otherwise today at midnight, so later times of today still fall on the allowed day.
        Date maxDate;
        if (allowFuture) {
            Calendar c = Util.getTodayCalendarWithoutTime();
            c.add(Calendar.YEAR, 5);
            maxDate = c.getTime();
        } else {
            maxDate = Util.getTodayCalendarWithoutTime().getTime();
        }
        // The lower bound is today at midnight minus five years when past dates are allowed,
        // otherwise today at midnight; with both flags false only today can be picked.
        Date minDate;
        if (allowPast) {
            Calendar c = Util.getTodayCalendarWithoutTime();
            c.add(Calendar.YEAR, -5);
            minDate = c.getTime();
        } else {
            minDate = Util.getTodayCalendarWithoutTime().getTime();
        }
        init(
            owner,
            showDate,
            showTime,
            showWeekend,
            minDate,
            maxDate);
    }

    /**
     * Builds the picker, the bold label that echoes the current selection, and the OK and Cancel
     * buttons; owner is kept for centring in setVisible.
     */
    private void init(
            Component owner,
            boolean showDate,
            boolean showTime,
            boolean showWeekend,
            Date minDate,
            Date maxDate) {
        picker = new DateTimePicker();
        picker.setTimeShown(showTime, false);
        picker.setWeekendShown(showWeekend);
        picker.setDateShown(showDate);
        picker.setMaxDate(maxDate);
        picker.setMinDate(minDate);
        selectedDate = new JLabel();
        selectedDate.setFont(selectedDate.getFont().deriveFont(Font.BOLD));
        selectedDate.setHorizontalAlignment(SwingConstants.CENTER);
        // The picker's own selected-date display is turned off because the label below shows the
        // selection instead.
        picker.setSelectedDateShown(false);
        picker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only changes of the "date1" property refresh the label; other picker properties
                // are ignored.
                if (evt.getPropertyName().equals("date1") ||
                        evt.getPropertyName().equals("date1")) {
                    selectedDate.setText(picker.getSelectionAsString());
                }
            }
        });
        okBtn = new JButton("OK");
        okBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                doOk();
            }
        });
        // Cancel hides the dialog without touching result, so it keeps the -1 set when the dialog
        // was shown.
        cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                setVisible(false);
            }
        });
        // setup layout
        okBtn.setPreferredSize(cancelBtn.getPreferredSize());
        // The label takes all spare width, pushing the two buttons to the right edge.
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GBCHelper gbc = new GBCHelper();
        panel.add(selectedDate, gbc.x(0).weightx(1).fillH().insets(2,2,2,2));
        panel.add(okBtn, gbc.addX(1).weightx(0).fillNone());
        panel.add(cancelBtn, gbc.addX(1));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(picker, BorderLayout.CENTER);
        getContentPane().add(panel, BorderLayout.SOUTH);
        this.owner = owner;
    }

    /**
     * Child names are derived from the dialog name, for example "due" gives "duePicker",
     * "dueOkBtn", "dueCancelBtn" and "dueSelectedDateLbl".
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        picker.setName(name + "Picker");
        okBtn.setName(name + "OkBtn");
        cancelBtn.setName(name + "CancelBtn");
        selectedDate.setName(name + "SelectedDateLbl");
    }

    /**
     * Result is reset to -1 on every show, so a value of 0 always means OK was pressed during the
     * most recent showing.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            setLocationRelativeTo(owner);
            result = -1;
        }
        // pack runs before the dialog is shown; the dialog is modal, so showing it blocks until OK
        // or Cancel hides it.
        pack();
        super.setVisible(visible);
    }

    /**
     * Returns the result of the OK or CANCEL button press.
     * If the OK button was pressed, it returns 0,
     * and -1 if the dialog was canceled.
     *
     * @return 0 if OK button was pressed, else -1
     */
    public int getResult() {
        return result;
    }

    /**
     * Returns the selected first date or <code>null</code> if not set
     *
     * @return selected first date
     */
    public Date getFirstDate() {
        return picker.getFirstDate();
    }

    /**
     * Sets the first initial selected date (may be <code>null</code>)
     *
     * @param date the initial first date selected
     */
    public void setFirstDate(Date date) {
        picker.setFirstDate(date);
    }

    /**
     * The result is set before hiding so that it is already 0 when the modal setVisible call
     * returns to the caller.
     */
    private void doOk() {
        result = 0;
        setVisible(false);
    }
}
