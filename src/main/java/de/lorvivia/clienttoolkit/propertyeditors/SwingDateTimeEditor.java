/*
 * Edits Date properties as a date only, a time only or both, chosen by a bit mask given to the
 * constructor. The nested subclasses fix that mask for java.sql.Date and java.sql.Time. Text is a
 * short-style format in the default locale, and the custom editor is a DateTimePicker built on
 * first request. Values set from outside reach the picker through updateEditor. The picker's
 * "date1" changes come back through setValueFromEditor, which converts them to the SQL type for
 * the part. main shows the editors in a small demo table.
 */
package de.lorvivia.clienttoolkit.propertyeditors;

import de.lorvivia.clienttoolkit.DateTimePicker;
import de.lorvivia.clienttoolkit.PropertyCellEditor;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.table.GeneralAbstractTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditorSupport;
import java.sql.Time;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JFrame;

public class SwingDateTimeEditor extends PropertyEditorSupport {

    /**
     * Bit flags. DATETIME is DATE | TIME, so a part of 3 enables both the date and the time checks
     * in getCustomEditor.
     */
    private static final int DATE = 1;
    private static final int TIME = 2;
    private static final int DATETIME = 3;
    /**
     * Last value as a Date, possibly null; getAsText and updateEditor each handle null separately.
     */
    private Date date;
    /**
     * One of DATE, TIME or DATETIME; getAsText throws AssertionError for any other value.
     */
    private final int part;
    private DateTimePicker dtp;

    public static class SwingSQLDateEditor extends SwingDateTimeEditor {

        public SwingSQLDateEditor() {
            super(DATE);
        }
    }

    public static class SwingSQLTimeEditor extends SwingDateTimeEditor {

        public SwingSQLTimeEditor() {
            super(TIME);
        }
    }

    public SwingDateTimeEditor() {
        this(DATETIME);
    }

    public SwingDateTimeEditor(int part) {
        this.part = part;
    }

    @Override
    public String getJavaInitializationString() {
        // The runtime class, not the part, picks the constructor: a java.sql.Time holding
        // 259200000 ms yields "new java.sql.Time(259200000)".
        return "new " + date.getClass().getName() + "(" + date.getTime() + ")";
    }

    @Override
    public String getAsText() {
        if (date == null) {
            // A null value is shown as a dash instead of being formatted.
            return "-";
        }
        String str;
        DateFormat df;
        switch (part) {
            case DATE:
                df = DateFormat.getDateInstance(DateFormat.SHORT);
                break;
            case TIME:
                df = DateFormat.getTimeInstance(DateFormat.SHORT);
                break;
            case DATETIME:
                df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                break;
            default:
                throw new AssertionError();
        }
        str = df.format(date);
        return str;
    }

    @Override
    public Component getCustomEditor() {
        if (dtp == null) {
            dtp = new DateTimePicker();
            // With part 3 both masks match and the picker shows date and time; with part 1 only
            // the date controls show, and with part 2 only the time controls.
            dtp.setDateShown((part & DATE) != 0);
            dtp.setTimeShown((part & TIME) != 0);
            dtp.setWeekendShown(true);
            dtp.addPropertyChangeListener("date1", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    setValueFromEditor(dtp.getFirstDate());
                }
            });
        }
        // Runs on every call, not only after creation, so each request returns a picker showing
        // the current value, or the present moment when the value is null.
        updateEditor();
        return dtp;
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        date = (Date) value;
        updateEditor();
    }

    /**
     * The picker's Date is kept as-is in date. Listeners, however, get a java.sql.Date for DATE or
     * a java.sql.Time for TIME, built from the same millisecond count, while DATETIME passes the
     * Date unchanged. Calling super.setValue rather than setValue keeps the picker from being set
     * again from inside its own change event.
     */
    public void setValueFromEditor(Object value) {
        date = (Date) value;
        switch (part) {
            case DATE:
                value = new java.sql.Date(((Date) value).getTime());
                break;
            case TIME:
                value = new Time(((Date) value).getTime());
                break;
            default:
        }
        super.setValue(value);
    }

    public void updateEditor() {
        if (dtp != null) {
            // A null value puts the current time into the picker, since it is always given a
            // non-null date.
            dtp.setFirstDate(date == null ? new Date() : date);
        }
    }

    /**
     * Demo: a one-column table whose four rows declare java.sql.Date, Time, Date and
     * java.sql.Date, the last holding null. PropertyCellEditor is registered as both editor and
     * renderer for Date.class.
     */
    public static void main(String[] args) {
        XTPSkin.getInstance().configureUI();
        // Each row's cell class comes from classes by row index, and edits are written back into
        // dates at that index.
        GeneralTableModel model = new GeneralAbstractTableModel() {
            Object[] dates = new Object[]{
                new java.sql.Date(259200000L), new Time(259200000L),
                new Date(259200000L), null
            };
            Class<?>[] classes = new Class<?>[]{
                java.sql.Date.class,
                Time.class,
                Date.class,
                java.sql.Date.class
            };

            @Override
            public int getRowCount() {
                return dates.length;
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return true;
            }

            @Override
            public Class<?> getCellClass(int row, int column) {
                return classes[row];
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                return dates[rowIndex];
            }

            @Override
            public void setValueAt(Object value, int rowIndex, int columnIndex) {
                dates[rowIndex] = value;
            }
        };
        GeneralTable table = new GeneralTable(model);
        PropertyCellEditor pce = new PropertyCellEditor();
        table.setDefaultEditor(Date.class, pce);
        table.setDefaultRenderer(Date.class, pce);
        table.initialiseColumnSizes();
        JFrame frame = new JFrame();
        frame.getContentPane().add(new GeneralTableScrollPane(table), BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
}
