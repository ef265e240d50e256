/*
 * Shows a date, or a date and time, in a read-only text field with a "..." button that opens a
 * DateTimePickerDialog. The dialog is created in the constructor and holds the value: getDate and
 * setDate go through it, and updateDateTxt formats its first date into the field with the default
 * DateFormat. A pick only counts when the dialog reports OK. Then the text is refreshed and the
 * registered ActionListeners are called later on the event thread.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class DateTimeEditor extends JComponent {

    private JTextField dateTxt;
    private JButton dotsBtn;

    private DateTimePickerDialog dialog;
    private List<ActionListener> actionListeners;

    /**
     * This fixes both the field width and whether the text is formatted as date only or as date
     * and time.
     */
    private final boolean showTime;

    public DateTimeEditor(Component owner, boolean showTime, boolean showWeekend) {
    	this(owner, showTime, showWeekend, true);
    }
    
    public DateTimeEditor(Component owner, boolean showTime, boolean showWeekend, boolean allowFuture) {
    	this(owner, showTime, showWeekend, allowFuture, true);
    }
    
    public DateTimeEditor(Component owner, boolean showTime, boolean showWeekend, boolean allowFuture, boolean allowPast) {
        this.showTime = showTime;
        dialog = new DateTimePickerDialog(owner, showTime, showWeekend, allowFuture, allowPast);
        init();
    }

    public DateTimeEditor(Dialog owner, boolean showTime, boolean showWeekend) {
    	this(owner, showTime, showWeekend, true);
    }
    
    public DateTimeEditor(Dialog owner, boolean showTime, boolean showWeekend, boolean allowFuture) {
    	this(owner, showTime, showWeekend, allowFuture, true);
    }
    
    public DateTimeEditor(Dialog owner, boolean showTime, boolean showWeekend, boolean allowFuture, boolean allowPast) {
        this.showTime = showTime;
        dialog = new DateTimePickerDialog(owner, showTime, showWeekend, allowFuture, allowPast);
        init();
    }

    private void init() {
        GBCHelper gbc = new GBCHelper();

        setLayout(new Lameout());

        dateTxt = new JTextField();
        dateTxt.setColumns(showTime ? 20 : 10);
        // Using the preferred size as the minimum stops the layout from squeezing the field
        // narrower than the formatted text.
        dateTxt.setMinimumSize(dateTxt.getPreferredSize());
        // The field is read-only, so the date can only change through the dialog or setDate.
        dateTxt.setEditable(false);
        add(dateTxt, gbc.xy(0, 0).weightxy(1.0, 1.0).fillBoth().insets(0, 0, 0, 0));

        dotsBtn = new JButton("...");
        dotsBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                showDialog();
            }
        });
        add(dotsBtn, gbc.xy(1, 0).weightx(0.0).insets(1, 2, 1, 1));

        actionListeners = new ArrayList<ActionListener>();
        // The field shows the dialog's initial date at once rather than starting empty.
        updateDateTxt();
    }

    protected void showDialog() {
        // The dialog is packed on every opening before it is shown.
        dialog.pack();
        dialog.setVisible(true);
        // The result is read right after setVisible returns; any result other than OK leaves the
        // text unchanged and fires no event.
        if (dialog.getResult() != JOptionPane.OK_OPTION)
            return;
        updateDateTxt();
        fireActionPerformed();
    }

    public void addActionListener(ActionListener al) {
        synchronized (actionListeners) {
            actionListeners.add(al);
        }
    }

    private void fireActionPerformed() {
        // Notification is deferred to a later event-thread turn; the lock on the list makes a
        // concurrent addActionListener wait until the loop finishes.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ISINSelected");
                synchronized (actionListeners) {
                    for (ActionListener al : actionListeners)
                        al.actionPerformed(ae);
                }
            }
        });
    }

    private void updateDateTxt() {
        DateFormat df;
        if (showTime) {
            df = DateFormat.getDateTimeInstance();
        } else {
            df = DateFormat.getDateInstance();
        }
        dateTxt.setText(df.format(getDate()));
    }

    public Date getDate() {
        return dialog.getFirstDate();
    }

    /**
     * The width is the sum of the field and button preferred widths, with no allowance for the
     * button's insets.
     */
    public int getPreferredWidth() {
        Dimension d1 = dateTxt.getPreferredSize();
        Dimension d2 = dotsBtn.getPreferredSize();
        return d1.width + d2.width;
    }

    public void setEnabled(boolean enabled) {
        dateTxt.setEnabled(enabled);
        dotsBtn.setEnabled(enabled);
    }

    /**
     * Each part gets a derived name, e.g. "start" gives "startDotsBtn" and "startDialog".
     */
    public void setName(String name) {
        dateTxt.setName(name);
        dotsBtn.setName(name + "DotsBtn");
        dialog.setName(name + "Dialog");
    }

    /**
     * The date is stored in the dialog and the text is refreshed, but no listeners are notified.
     */
    public void setDate(Date date) {
        dialog.setFirstDate(date);
        updateDateTxt();
    }
}
