/*
 * Builds a Swing panel for picking one date or a date range, optionally with a time of day on
 * analog clock faces. Four calendars hold the shared state: sel1cal and sel2cal are the selected
 * start and end, viscal holds the month on display, and workcal is scratch space for layout and
 * comparisons. The day buttons, the month combo or alternate month picker, the year spinner, the
 * today button and the clocks each change these calendars. They then call setupDate to relabel,
 * reselect and enable the 42 day buttons, and updateLabels to refresh the time editors and
 * selection text and fire the date1 and date2 property changes. initComponents must run before
 * either of those, since both use the widgets it creates.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.paintsource.PaintSource;
import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;
import de.lorvivia.clienttoolkit.plaf.sion.SionBorders;
import de.lorvivia.clienttoolkit.plaf.sion.SionIconFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

/**
 * Public constructors that take one date (or none) build a single-date picker; those taking a
 * start and an end build a ranged picker with a second clock.
 */
public class DateTimePicker extends JPanel {
    /**
     * Used only for FINE-level traces of the calendars in doSelectDay.
     */
    private static Logger L = Logger.getLogger(DateTimePicker.class
            .getName());

    /**
     * Property names fired by updateLabels; the new value is the live selection Calendar itself,
     * so listeners should copy it rather than keep it.
     */
    public static final String DATE_1_PROPERTY = "date1";
    public static final String DATE_2_PROPERTY = "date2";
    /**
     * Six rows of seven cells: the largest leading offset is 6 and a month has at most 31 days, so
     * 6 + 31 = 37 cells always fit.
     */
    private static final int DAY_BUTTON_COUNT = 42;
    /**
     * Starts false, so the buttons that setupDate treats as Saturday or Sunday and the header
     * labels at indexes 5 and 6 start hidden.
     */
    private boolean weekendShown;

    /**
     * Combines a time text field, AM and PM toggles and a ClockFace, all working on the one
     * Calendar passed in (sel1cal or sel2cal), so every edit lands straight in the picker's
     * selection.
     */
    private class ClockWithAMPM extends JPanel {
        private JFormattedTextField timeEditor;
        private Calendar calendar;
        private JToggleButton amBtn;
        private JToggleButton pmBtn;
        private ClockFace clockFace;

        public ClockWithAMPM(Calendar cal) {
            this.calendar = cal;

            this.amBtn = new JToggleButton(CTMessages
                    .getString("DateTimePicker.amButtonText")); //NOI18N
            // The two toggles are kept mutually exclusive by hand: each listener sets the other to
            // the opposite state, then tells the clock face which half of the day to use.
            this.amBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent ae) {
                    ClockWithAMPM.this.pmBtn.setSelected(!ClockWithAMPM.this.amBtn
                            .isSelected());
                    ClockWithAMPM.this.clockFace
                            .setAMPM(ClockWithAMPM.this.amBtn.isSelected() ? Calendar.AM
                                    : Calendar.PM);
                }
            });

            this.pmBtn = new JToggleButton(CTMessages
                    .getString("DateTimePicker.pmButtonText")); //NOI18N
            this.pmBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent ae) {
                    ClockWithAMPM.this.amBtn.setSelected(!ClockWithAMPM.this.pmBtn
                            .isSelected());
                    ClockWithAMPM.this.clockFace
                            .setAMPM(ClockWithAMPM.this.amBtn.isSelected() ? Calendar.AM
                                    : Calendar.PM);
                }
            });

            // The format is fixed when the editor is built: MEDIUM includes seconds, SHORT shows
            // only hours and minutes, chosen from secondsShown at that moment.
            this.timeEditor = new JFormattedTextField(DateFormat
                    .getTimeInstance(secondsShown ? DateFormat.MEDIUM
                            : DateFormat.SHORT)) {
                // After the parent parses the text, the parsed time is copied into the calendar;
                // setting the value again reformats the text into the editor's canonical form.
                @Override
                public void commitEdit() throws ParseException {
                    super.commitEdit();
                    acceptTime();
                    this.setValue(this.getValue());
                }
            };
            // Seeds the editor with the calendar's current time; checkAMPM below syncs the toggles
            // to the same calendar.
            this.timeEditor.setValue(cal.getTime());
            // Pressing Enter in the field fires this action, so the time is applied even when the
            // parent's commit path does not run.
            this.timeEditor.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    acceptTime();
                }
            });
            this.checkAMPM();

            this.setLayout(new GridBagLayout());

            final GBCHelper gbc = new GBCHelper();
            // Row 0 is the editor across two columns; row 1 has AM anchored east and PM anchored
            // west so they meet in the middle; row 2 is the clock face, which takes all spare
            // height.
            this.add(this.timeEditor, gbc.xy(0, 0).w(2).weightx(1.0)
                    .fillH());
            this.add(this.amBtn, gbc.addY(1).w(1).fillNone().east()
                    .insets(2, 2, 2, 2));
            this.add(this.pmBtn, gbc.addX(1).west());
            this.add(this.clockFace = new ClockFace(cal), gbc.x(0)
                    .addY(1).w(2).weighty(1.0).fillBoth().center());
        }

        /**
         * Copies only HOUR_OF_DAY, MINUTE and SECOND from the parsed value, so the calendar's date
         * stays as selected. A null or non-Date value leaves the calendar untouched but still
         * refreshes labels. updateLabels(false) avoids writing the calendars back into the time
         * editors.
         */
        private void acceptTime() {
            final Object o = this.timeEditor.getValue();
            if (o != null && o instanceof Date) {
                final Calendar c = Calendar.getInstance();
                c.setTime((Date) o);
                this.calendar.set(Calendar.HOUR_OF_DAY, c
                        .get(Calendar.HOUR_OF_DAY));
                this.calendar.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
                this.calendar.set(Calendar.SECOND, c.get(Calendar.SECOND));
                this.checkAMPM();
            }
            updateLabels(false);
            this.repaint();
        }

        /**
         * Changes only the toggle states; the calendar's AM_PM field is not touched here.
         */
        public void setAM(final boolean isAM) {
            this.amBtn.setSelected(isAM);
            this.pmBtn.setSelected(!isAM);
        }

        private void checkAMPM() {
            this.setAM(this.calendar.get(Calendar.AM_PM) == Calendar.AM);
        }

        public void updateTime(final Date date) {
            this.timeEditor.setValue(date);
        }

        /**
         * Child components get names derived from the given one; the clock face receives the name
         * unchanged.
         */
        @Override
        public void setName(final String name) {
            this.clockFace.setName(name);
            this.amBtn.setName(name + "AMBtn"); //NOI18N
            this.pmBtn.setName(name + "PMBtn"); //NOI18N
            this.timeEditor.setName(name + "TimeEditor"); //NOI18N
        }

        /**
         * Repaints only the clock face. The null check covers calls made before the constructor
         * assigns clockFace as its last step.
         */
        @Override
        public void repaint() {
            if (this.clockFace != null) {
                this.clockFace.repaint();
            }
        }
    }

    /**
     * Paints an analog clock from cal and lets the user set the time: a left click or a drag of
     * the hour hand sets the hour, any other click or a drag of the minute hand sets the minute.
     */
    private class ClockFace extends JComponent implements MouseInputListener {

        /**
         * Sine table with one entry per minute position: sins[i] = sin(2πi/60). Cosine is read by
         * shifting the index, since sins[(i+15)%60] = cos and sins[(i+45)%60] = -cos.
         */
        private double[] sins;

        private Calendar cal;

        /**
         * Both hand polygons are rebuilt on each paint and kept for hit testing in mousePressed.
         */
        private Polygon hourhand;

        private Polygon minutehand;

        /**
         * Drag state: 0 when nothing is held, 1 for the hour hand, 2 for the minute hand; set on
         * press and cleared on release.
         */
        private int grabbed;

        /**
         * Centre and radius from the last paint, reused by getMinuteFromPoint to turn mouse
         * positions into angles.
         */
        private int cx;

        private int cy;

        private int di;

        public ClockFace(Calendar cal) {
            this.cal = cal;
            this.setPreferredSize(new Dimension(70, 70));

            this.sins = new double[60];
            for (int lop = 0; lop != this.sins.length; lop++) {
                this.sins[lop] = Math.sin(Math.PI * lop
                        / (this.sins.length >> 1));
            }

            // The face listens to its own press, release, click and drag events.
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
            this.grabbed = 0;
        }

        @Override
        public void paint(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            Rectangle clip = this.getBounds();
            g2d.setColor(this.getBackground());
            g2d.fill(clip);

            // Reduces the area to the largest centred square. For example 100x70 gives x = 15, y =
            // 0, width 70.
            if (clip.width > clip.height) {
                clip.x = (clip.width - clip.height) / 2;
                clip.y = 0;
                clip.width = clip.height;
            } else {
                clip.x = 0;
                clip.y = (clip.height - clip.width) / 2;
                clip.height = clip.width;
            }
            // Shrinks by one pixel so the right and bottom edges of the outline stay inside the
            // square.
            clip.width--;
            clip.height--;
            g2d.setColor(Color.BLACK);
            g2d.draw(new Ellipse2D.Float(clip.x, clip.y, clip.width,
                    clip.height));

            this.di = (clip.width / 2);
            // Hour ticks run inward from the rim (di) to indi, about 40% of the width; integer
            // division runs first, so width 69 gives 69/10*4 = 24. hadi is the half-width of each
            // hand's base.
            int indi = clip.width / 10 * 4, hadi = 2;

            this.cx = clip.width / 2 + clip.x;
            this.cy = clip.height / 2 + clip.y;
            for (int lop = 0; lop != 12; lop++) {
                double sin = this.sins[lop * 5];
                // Index +45 gives -cos, so y = cy - r·cos: entry 0 lands straight up, because
                // screen y grows downward.
                double cos = this.sins[(lop * 5 + 45) % 60];
                g2d.drawLine((int) (this.cx + 0.5 + this.di * sin),
                        (int) (this.cy + 0.5 + this.di * cos),
                        (int) (this.cx + 0.5 + indi * sin),
                        (int) (this.cy + 0.5 + indi * cos));
            }
            // Uses the 12-hour HOUR (0 to 11) times 5 as the table index, so the hour hand points
            // exactly at the hour mark and does not advance with the minutes; at 3:40 it points
            // straight right.
            int hour = this.cal.get(Calendar.HOUR);
            int minute = this.cal.get(Calendar.MINUTE);

            int hourpos = hour * 5;
            int[] xpts = new int[3];
            int[] ypts = new int[3];
            // Each hand is a triangle: the two base points sit hadi pixels either side of the
            // centre, perpendicular to the hand, and the tip sits along the hand's direction at
            // radius indi.
            xpts[0] = (int) (this.cx + 0.5 + hadi * this.sins[(hourpos + 15) % 60]);
            ypts[0] = (int) (this.cy + 0.5 + hadi * this.sins[hourpos]);
            xpts[1] = (int) (this.cx + 0.5 + indi * this.sins[hourpos]);
            ypts[1] = (int) (this.cy + 0.5 + indi
                    * this.sins[(hourpos + 45) % 60]);
            xpts[2] = (int) (this.cx + 0.5 + hadi * this.sins[(hourpos + 45) % 60]);
            ypts[2] = (int) (this.cy + 0.5 + hadi * this.sins[(hourpos + 30) % 60]);
            // Hand colours come from the XTPSkin instance: the hour hand uses the red foreground,
            // the minute hand the green one.
            g2d.setColor(XTPSkin.getInstance().getRedForeground());

            this.hourhand = new Polygon(xpts, ypts, 3);
            g2d.fill(this.hourhand);

            // Same geometry as the hour hand, but indexed by the minute and reaching the full
            // radius di.
            xpts[0] = (int) (this.cx + 0.5 + hadi * this.sins[(minute + 15) % 60]);
            ypts[0] = (int) (this.cy + 0.5 + hadi * this.sins[minute]);
            xpts[1] = (int) (this.cx + 0.5 + this.di * this.sins[minute]);
            ypts[1] = (int) (this.cy + 0.5 + this.di
                    * this.sins[(minute + 45) % 60]);
            xpts[2] = (int) (this.cx + 0.5 + hadi * this.sins[(minute + 45) % 60]);
            ypts[2] = (int) (this.cy + 0.5 + hadi * this.sins[(minute + 30) % 60]);
            g2d.setColor(XTPSkin.getInstance().getGreenForeground());

            this.minutehand = new Polygon(xpts, ypts, 3);
            g2d.fill(this.minutehand);
        }

        /**
         * The day of year and year are read before the change and restored after it, so a click
         * only alters the time of day. updateLabels then pushes the new time into the editors and
         * fires the property changes.
         */
        @Override
        public void mouseClicked(final MouseEvent e) {
            int min = this.getMinuteFromPoint(e.getPoint());
            int olddoy = this.cal.get(Calendar.DAY_OF_YEAR);
            int oldyr = this.cal.get(Calendar.YEAR);

            if (e.getButton() == MouseEvent.BUTTON1) {
                // Rounds the angle to the nearest hour mark, which is minute/5 rounded: 37 gives
                // (74+5)/10 = 7, and 58 gives 12, which % 12 makes 0. In the PM half 12 is added,
                // so 7 becomes 19.
                min = (min * 2 + 5) / 10;
                min %= 12;
                if (this.cal.get(Calendar.AM_PM) == Calendar.PM) {
                    min += 12;
                }
                this.cal.set(Calendar.HOUR_OF_DAY, min);
            } else {
                this.cal.set(Calendar.MINUTE, min);
            }
            this.cal.set(Calendar.DAY_OF_YEAR, olddoy);
            this.cal.set(Calendar.YEAR, oldyr);
            this.repaint();
            updateLabels();
        }

        @Override
        public void mouseEntered(final MouseEvent e) {
        }

        @Override
        public void mouseExited(final MouseEvent e) {
        }

        /**
         * The hour hand wins where both hands contain the point. On a miss, a 5x5 square centred
         * on the point is tested, so thin hand tips can still be grabbed.
         */
        @Override
        public void mousePressed(final MouseEvent e) {
            Point p = e.getPoint();
            if (this.hourhand.contains(p)) {
                this.grabbed = 1;
            } else if (this.minutehand.contains(p)) {
                this.grabbed = 2;
            } else {
                Rectangle r = new Rectangle(p.x - 2, p.y - 2, 5, 5);
                if (this.hourhand.intersects(r)) {
                    this.grabbed = 1;
                } else if (this.minutehand.intersects(r)) {
                    this.grabbed = 2;
                } else {
                    this.grabbed = 0;
                }
            }
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
            this.grabbed = 0;
        }

        /**
         * atan2 is called with x and y swapped, which measures the angle from straight down.
         * Straight up gives 30 - 30 = 0, right gives 15, down 30, left 45. Just left of the top
         * the result rounds to 60, which the clamp turns into 59.
         */
        private int getMinuteFromPoint(Point p) {
            int minute = (int) Math.round((this.sins.length >> 1)
                    - Math.atan2(p.x - this.cx, p.y - this.cy) / Math.PI
                    * (this.sins.length >> 1));
            minute = Math.min(minute, 59);
            return minute;
        }

        @Override
        public void mouseDragged(final MouseEvent e) {
            // Moves with no hand held are ignored. Otherwise the same mapping as a click is used:
            // the hour hand snaps to hour marks and the minute hand takes the raw minute.
            if (this.grabbed == 0) {
                return;
            }
            int minat = this.getMinuteFromPoint(e.getPoint());
            int olddoy = this.cal.get(Calendar.DAY_OF_YEAR);
            int oldyr = this.cal.get(Calendar.YEAR);

            if (this.grabbed == 1) {
                int min = (minat * 2 + 5) / 10;
                min %= 12;
                if (this.cal.get(Calendar.AM_PM) == Calendar.PM) {
                    min += 12;
                }
                this.cal.set(Calendar.HOUR_OF_DAY, min);
            } else {
                this.cal.set(Calendar.MINUTE, minat);
            }

            this.cal.set(Calendar.DAY_OF_YEAR, olddoy);
            this.cal.set(Calendar.YEAR, oldyr);
            this.repaint();
            updateLabels();
        }

        @Override
        public void mouseMoved(final MouseEvent e) {
        }

        /**
         * Reads the 12-hour HOUR, sets AM_PM, then sets HOUR again. Setting HOUR last makes the
         * calendar resolve the time from AM_PM plus HOUR instead of the older HOUR_OF_DAY, so 3 AM
         * becomes 15:00.
         */
        public void setAMPM(int val) {
            int h = this.cal.get(Calendar.HOUR);
            this.cal.set(Calendar.AM_PM, val);
            this.cal.set(Calendar.HOUR, h);
            updateLabels();
        }
    }

    /**
     * MonthPicker provides a month/year selection user interface
     */
    private final class MonthPicker extends JPanel {
        /**
         * Shows the displayed month name, with the year when it is not the current year; month and
         * year below cache what update last read from viscal.
         */
        private final JLabel monthLabel = new JLabel();
        private int month;
        private int year;

        public MonthPicker() {

            this.monthLabel.setHorizontalAlignment(SwingConstants.CENTER);

            this.monthLabel
                    .setFont(UIManager
                            .getFont("DateTimePicker.monthPicker.font"));
            final Color monthPickerForegroundPropertyValue = UIManager
                    .getColor("DateTimePicker.monthPicker.foreground"); // NOI18N
            final Color monthPickerBackgroundPropertyValue = UIManager
                    .getColor("DateTimePicker.monthPicker.background"); // NOI18N
            if (monthPickerForegroundPropertyValue != null) {
                // new Color(int) ignores the alpha in getRGB, so the label gets an opaque copy of
                // the configured foreground.
                this.monthLabel.setForeground(new Color(
                        monthPickerForegroundPropertyValue.getRGB()));
            }
            if (monthPickerBackgroundPropertyValue != null) {
                this.setBackground(monthPickerBackgroundPropertyValue);
            }

            final Icon arrowIcon = SionIconFactory
                    .getMenuArrowIcon();

            // Paints the same menu arrow rotated 180 degrees about its centre, so the previous and
            // next buttons share one arrow source.
            Icon reversedArrowIcon = new Icon() {

                @Override
                public void paintIcon(final Component c, final Graphics g,
                        int x, int y) {
                    Graphics2D g2 = (Graphics2D) g;
                    g2.rotate(Math.PI, x + getIconWidth() / 2, y
                            + getIconHeight() / 2);
                    arrowIcon.paintIcon(c, g2, x, y);
                }

                @Override
                public int getIconWidth() {
                    return arrowIcon.getIconWidth();
                }

                @Override
                public int getIconHeight() {
                    return arrowIcon.getIconHeight();
                }
            };

            final JButton prevButton = new JButton(reversedArrowIcon);

            final JButton nextButton = new JButton(arrowIcon);

            prevButton.setOpaque(false);
            nextButton.setOpaque(false);

            prevButton.setForeground(this.monthLabel.getForeground());
            nextButton.setForeground(this.monthLabel.getForeground());

            prevButton
                    .setBorder(UIManager
                            .getBorder("DateTimePicker.monthPicker.buttonBorder")); //NOI18N
            nextButton
                    .setBorder(UIManager
                            .getBorder("DateTimePicker.monthPicker.buttonBorder")); //NOI18N

            prevButton.putClientProperty("paintBackgroundEnabled", //NOI18N
                    Boolean.FALSE);
            nextButton.putClientProperty("paintBackgroundEnabled", //NOI18N
                    Boolean.FALSE);

            // One listener serves both buttons and tells them apart by event source; any other
            // source leaves the month unchanged.
            final ActionListener al = new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    int monthIncrement = 0;
                    if (e.getSource() == prevButton) {
                        monthIncrement--;
                    } else if (e.getSource() == nextButton) {
                        monthIncrement++;
                    }

                    if (monthIncrement == 0) {
                        return;
                    }

                    // Moving to day 1 first keeps Calendar.add from clamping: from January 31,
                    // adding one month would otherwise give the last day of February instead of
                    // the first.
                    viscal.set(Calendar.DAY_OF_MONTH, 1);
                    viscal.add(Calendar.MONTH, monthIncrement);
                    setupDate(false);
                    // The window is packed because the new month may need a different number of
                    // week rows; the label is updated last, from the already-moved viscal.
                    final Window w = SwingUtilities
                            .getWindowAncestor(monthPicker);
                    if (w != null) {
                        w.pack();
                    }

                    MonthPicker.this.update();
                }
            };

            prevButton.addActionListener(al);
            nextButton.addActionListener(al);

            this.setLayout(new BorderLayout());
            this.add(this.monthLabel, BorderLayout.CENTER);
            this.add(prevButton, BorderLayout.WEST);
            this.add(nextButton, BorderLayout.EAST);
        }

        @Override
        public void setName(final String name) {
            super.setName(name);
            this.monthLabel.setName(name + "MonthLabel"); //NOI18N
        }

        /**
         * The year is passed as a string, so MessageFormat inserts it as is instead of formatting
         * it as a number with grouping separators.
         */
        public void update() {
            this.month = viscal.get(Calendar.MONTH);
            String labelText = monthNames[this.month];

            this.year = viscal.get(Calendar.YEAR);
            if (this.year != Calendar.getInstance().get(Calendar.YEAR)) {
                labelText = MessageFormat.format(CTMessages
                        .getString("DateTimePicker.monthPickerLabelFormat"), //NOI18N
                        labelText, Integer.toString(this.year));
            }

            this.monthLabel.setText(labelText);
        }
    }

    private boolean weekNumShown = true;
    private boolean weekDayShown = true;
    private boolean dateShown;
    private boolean timeShown;
    private boolean ranged;
    private boolean selectedDateShown = true;
    private boolean secondsShown;
    private boolean alternateMonthPickerEnabled;
    /**
     * Start of the range, or the single selected date. In single mode both calendars start from
     * the same date and sel2cal is only changed by setSecondDate.
     */
    private Calendar sel1cal;
    private Calendar sel2cal;
    /**
     * Scratch calendar reused by initComponents, setupDate and doSelectDay; its value is
     * meaningless between calls.
     */
    private Calendar workcal;
    /**
     * The displayed month; most code keeps it on day 1 before changing the month so that days do
     * not overflow.
     */
    private Calendar viscal;
    /**
     * Optional bounds; null means unbounded. setupDate compares them by year and day of year only.
     */
    private Calendar maxCal;
    private Calendar minCal;
    private ClockWithAMPM cf1;
    private ClockWithAMPM cf2;
    private JPanel datePanel;
    private JPanel dateControlPanel;
    private JPanel clocksPanel;
    private GeneralComboBox<String> monthCombo;
    private JSpinner yearSpinner;
    private JButton todayBtn;
    private SpinnerNumberModel spinnerModel;
    private JLabel[] dayLbls;
    private JLabel[] weekNumLbls;
    private JToggleButton[] dateBtns;
    private JLabel selectionLabel;
    /**
     * Locale-dependent first weekday of the grid, taken from workcal's default.
     */
    private int firstDayOfWeek;
    /**
     * Index of the button that shows day 1; set by setupDate(false) and reused by setupDate(true),
     * which skips the leading cells.
     */
    private int firstBtn;
    /**
     * Shift-click anchor for ranges: 0 means no anchor yet, -1 means the start is anchored and the
     * end moves, 1 means the end is anchored and the start moves.
     */
    private int firstSelected;
    private String[] monthNames;

    private MonthPicker monthPicker;

    /** Creates a new instance of DateTimePicker */
    public DateTimePicker() {
        this(TimeZone.getDefault());
    }

    public DateTimePicker(final TimeZone tz) {
        this(tz, new Date());
    }

    public DateTimePicker(final Date date) {
        this(TimeZone.getDefault(), date);
    }

    public DateTimePicker(final TimeZone tz, Date date) {
        this(tz, date, date, false);
    }

    public DateTimePicker(final Date start, final Date end) {
        this(TimeZone.getDefault(), start, end);
    }

    public DateTimePicker(final TimeZone tz, final Date start, final Date end) {
        this(tz, start, end, true);
    }

    /**
     * initComponents must run first because setupDate and updateLabels work on the widgets and
     * calendars it creates.
     */
    private DateTimePicker(final TimeZone tz, final Date start,
            final Date end, final boolean ranged) {
        this.ranged = ranged;
        this.initComponents(tz, start, end);
        this.setupDate(false);
        this.updateLabels();
    }

    private void initComponents(TimeZone tz, final Date start, final Date end) {
        this.sel1cal = Calendar.getInstance(tz);
        this.sel1cal.setTime(start);

        this.sel2cal = Calendar.getInstance(tz);
        this.sel2cal.setTime(end);

        // Both viscal and workcal start on day 1 of the start date's month. That keeps the
        // month-name loop below from overflowing, as setting February on a day 31 would roll into
        // March.
        this.viscal = Calendar.getInstance(tz);
        this.viscal.setTime(start);
        this.viscal.set(Calendar.DAY_OF_MONTH, 1);

        this.workcal = Calendar.getInstance(tz);
        this.workcal.setTime(start);
        this.workcal.set(Calendar.DAY_OF_MONTH, 1);

        // Week-number labels 1 to 6 serve the six button rows; index 0 sits in the header row and
        // setupDate never sets its text.
        this.dayLbls = new JLabel[7];
        this.weekNumLbls = new JLabel[7];
        this.dateBtns = new JToggleButton[DAY_BUTTON_COUNT];

        // A pattern of four or more M letters yields full month names in the default locale. The
        // array length comes from the calendar, 12 for Gregorian.
        DateFormat dateFormat = new SimpleDateFormat("MMMMMM");
        this.monthNames = new String[this.workcal
                .getActualMaximum(Calendar.MONTH) + 1];
        for (int i = 0; i < this.monthNames.length; i++) {
            this.workcal.set(Calendar.MONTH, i);
            this.monthNames[i] = dateFormat.format(this.workcal.getTime());
        }
        // The initial selection is made before the listener is added, so construction does not
        // trigger doSelectMonth.
        this.monthCombo = new GeneralComboBox<String>(this.monthNames);
        this.monthCombo.setSelectedIndex(this.viscal.get(Calendar.MONTH));
        this.monthCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                DateTimePicker.this.doSelectMonth();
            }
        });

        int year = this.workcal.get(Calendar.YEAR);
        // The year spinner covers 1950 (or the start year, if earlier) up to ten years after the
        // start year.
        this.spinnerModel = new SpinnerNumberModel(year, Math.min(year, 1950), year + 10, 1);
        this.yearSpinner = new JSpinner(this.spinnerModel);
        // The "####" pattern shows the year without a grouping separator.
        this.yearSpinner.setEditor(new JSpinner.NumberEditor(this.yearSpinner,
                "####"));
        this.yearSpinner.getModel().addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent changeEvent) {
                DateTimePicker.this.doSelectYear();
            }
        });

        // Moves sel1cal, and sel2cal when ranged, to today's date while keeping each calendar's
        // time of day, then shows today's month. updateGUIFromViscal may fire the combo and
        // spinner listeners, which rebuild the grid as well.
        this.todayBtn = new JButton(new AbstractAction(CTMessages
                .getString("DateTimePicker.todayButtonText")) { //NOI18N
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        Calendar today = Calendar.getInstance();
                        int todayYear = today.get(Calendar.YEAR);
                        int todayDay = today.get(Calendar.DAY_OF_YEAR);
                        int todayMonth = today.get(Calendar.MONTH);
                        // YEAR is set before DAY_OF_YEAR so the day number is read in today's
                        // year.
                        DateTimePicker.this.sel1cal.set(Calendar.YEAR, todayYear);
                        DateTimePicker.this.sel1cal.set(Calendar.DAY_OF_YEAR, todayDay);
                        if (ranged) {
                            DateTimePicker.this.sel2cal.set(Calendar.YEAR, todayYear);
                            DateTimePicker.this.sel2cal.set(Calendar.DAY_OF_YEAR, todayDay);
                        }
                        DateTimePicker.this.viscal.set(Calendar.YEAR, todayYear);
                        DateTimePicker.this.viscal.set(Calendar.MONTH, todayMonth);
                        DateTimePicker.this.viscal.set(Calendar.DAY_OF_MONTH, 1);
                        DateTimePicker.this.updateGUIFromViscal(false);
                        setupDate(false);
                        updateLabels();
                    }
                });

        // Column 0 holds week numbers and columns 1 to 7 the days; row 0 holds the weekday headers
        // and rows 1 to 6 the day buttons.
        this.datePanel = new JPanel(new GridBagLayout());

        final Color datePanelPropertyValue = UIManager
                .getColor("DateTimePicker.datePanel.background");
        this.datePanel.setBackground(datePanelPropertyValue); //NOI18N

        GBCHelper gbc = new GBCHelper().xy(0, 0).fillBoth().insets(2, 2, 2, 2);
        for (int i = 0; i < this.weekNumLbls.length; i++) {
            JLabel lbl = (this.weekNumLbls[i] = new JLabel());
            lbl.setHorizontalAlignment(SwingConstants.CENTER);
            lbl.setForeground(Color.GRAY);
            this.datePanel.add(lbl, gbc.y(i));
        }

        dateFormat = new SimpleDateFormat("EEE");
        this.firstDayOfWeek = this.workcal.getFirstDayOfWeek();
        // Moves workcal to the first weekday of week 1, then formats each header with the short
        // weekday name, stepping one day per column.
        this.workcal.set(Calendar.DAY_OF_WEEK, this.firstDayOfWeek);
        this.workcal.set(Calendar.WEEK_OF_MONTH, 1);
        gbc.y(0).weightx(1.0);
        for (int i = 0; i < this.dayLbls.length; i++) {
            JLabel lbl = (this.dayLbls[i] = new JLabel(dateFormat
                    .format(this.workcal.getTime())));
            lbl.setHorizontalAlignment(SwingConstants.CENTER);
            this.datePanel.add(lbl, gbc.x(i + 1));
            this.workcal.add(Calendar.DAY_OF_WEEK, 1);

            // The sixth and seventh headers start hidden, matching weekendShown = false;
            // setWeekendShown toggles the same two labels.
            if (i >= 5) {
                lbl.setVisible(false);
            }
        }

        Insets btnInsets = UIManager
                .getInsets("DateTimePicker.dayButton.insets"); //NOI18N
        if (btnInsets == null) {
            btnInsets = new Insets(1, 1, 1, 1);
        }

        Insets leftmostButtonInsets = UIManager
                .getInsets("DateTimePicker.dayButton.leftmostButtonInsets"); //NOI18N
        if (leftmostButtonInsets == null) {
            leftmostButtonInsets = btnInsets;
        }

        gbc.weighty(1.0);
        final Font btnFontPropertyValue = UIManager
                .getFont("DateTimePicker.font");

        Border btnBorder = UIManager
                .getBorder("DateTimePicker.dayButton.border");
        if (btnBorder == null) {
            btnBorder = SionBorders.getRoundButtonBorder();
        }

        // The shared GBCHelper keeps weightx and weighty of 1.0 from above. Button i goes to
        // column i%7+1 and row i/7+1, so i = 9 lands in column 3, row 2; the leftmost column gets
        // its own insets.
        for (int i = 0; i < this.dateBtns.length; i++) {
            JToggleButton btn = (this.dateBtns[i] = new JToggleButton("84"));
            if (btnFontPropertyValue != null) {
                btn.setFont(btnFontPropertyValue); //NOI18N
            }
            btn.setBorder(btnBorder);

            // The preferred size is measured from the placeholder text and then pinned, so the day
            // numbers set later do not resize the buttons.
            Dimension prefSize = btn.getPreferredSize();
            btn.setMinimumSize(prefSize);
            btn.setPreferredSize(prefSize);
            // Shift state travels with the click; doSelectDay uses it to extend a range instead of
            // starting a new one.
            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent evt) {
                    doSelectDay((JToggleButton) evt.getSource(), ((evt
                            .getModifiers() & ActionEvent.SHIFT_MASK) != 0));
                }
            });

            gbc.insets((i % 7 == 0 ? leftmostButtonInsets : btnInsets));
            this.datePanel.add(btn, gbc.xy(i % 7 + 1, i / 7 + 1));
        }

        this.selectionLabel = new JLabel();
        this.selectionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.selectionLabel.setFont(this.selectionLabel.getFont().deriveFont(
                Font.BOLD));

        // A vertical separator spans both rows of column 0; cf1 sits in row 0 and cf2 in row 1,
        // and cf2 exists only in ranged mode, which is why code elsewhere checks it for null.
        this.clocksPanel = new JPanel(new GridBagLayout());
        this.clocksPanel.add(new JSeparator(SwingConstants.VERTICAL), gbc = new GBCHelper()
                .xywh(0, 0, 1, 2).insets(2, 2, 2, 2).fillBoth());
        this.clocksPanel.add(this.cf1 = new ClockWithAMPM(this.sel1cal), gbc
                .addX(1).h(1).weightxy(1.0, 1.0));
        if (this.ranged) {
            this.clocksPanel.add(this.cf2 = new ClockWithAMPM(this.sel2cal),
                    gbc.addY(1));
        }

        this.dateControlPanel = new JPanel(new GridBagLayout());
        this.dateControlPanel.add(this.monthCombo, gbc = new GBCHelper().xy(0, 0)
                .weightx(1.0).fillBoth());
        this.dateControlPanel.add(this.yearSpinner, gbc.addX(1).weightx(0.0)
                .fillV());
        this.dateControlPanel.add(this.todayBtn, gbc.addX(1).weightx(1.0));

        this.monthPicker = new MonthPicker();

        Insets innerPanelInsets = UIManager.getInsets("DateTimePicker.innerPanelInsets");

        if (innerPanelInsets == null) {
            innerPanelInsets = new Insets(2, 2, 2, 0);
        }

        // dateControlPanel and monthPicker are added with the same constraints and share cell
        // (0,0); setAlternateMonthPickerEnabled shows one and hides the other. The clocks span
        // rows 0 and 1 of column 1, and the selection label spans both columns of row 2.
        this.setLayout(new Lameout());
        this.add(this.dateControlPanel, gbc = new GBCHelper().xy(0, 0)
                .weightx(1.0).fillH().insets(innerPanelInsets));
        this.add(this.monthPicker, gbc);
        this.add(this.datePanel, gbc.addY(1).weighty(1.0).fillBoth());
        this.add(this.selectionLabel, gbc.addY(1).w(2).weightxy(1.0, 0.0)
                .fillH());
        this.add(this.clocksPanel, gbc.xywh(1, 0, 1, 2).weighty(1.0)
                .fillBoth());
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Rescaling happens only once the panel is in a root pane and the scale factor differs
        // from 1; otherwise the sizes pinned in initComponents stay.
        if (this.getRootPane() == null) {
            return;
        }

        final double scale = ScalableUISupport.getScaleFactor(this);
        if (scale == 1) {
            return;
        }

        // Clears the first button's size overrides, measures the placeholder text at the current
        // scale, restores its text, and pins all 42 buttons to that size.
        final String oldText = this.dateBtns[0].getText();
        this.dateBtns[0].setText("84"); //NOI18N
        this.dateBtns[0].setMinimumSize(null);
        this.dateBtns[0].setPreferredSize(null);
        final Dimension prefSize = this.dateBtns[0].getPreferredSize();
        this.dateBtns[0].setText(oldText);

        for (final JToggleButton btn : this.dateBtns) {
            btn.setMinimumSize(prefSize);
            btn.setPreferredSize(prefSize);
        }
    }

    /**
     * Null checks let this run before initComponents has built the parts. setupDate is re-run at
     * the end so the day buttons' names pick up the new prefix.
     */
    @Override
    public void setName(final String name) {
        super.setName(name);
        if (this.cf1 != null) {
            this.cf1.setName(name + "ClockFace1"); //NOI18N
        }
        if (this.cf2 != null) {
            this.cf2.setName(name + "ClockFace2"); //NOI18N
        }
        if (this.todayBtn != null) {
            this.todayBtn.setName(name + "TodayBtn"); //NOI18N
        }
        if (this.monthCombo != null) {
            this.monthCombo.setName(name + "MonthCombo"); //NOI18N
        }
        if (this.yearSpinner != null) {
            this.yearSpinner.setName(name + "YearSpinner"); //NOI18N
            this.yearSpinner.getEditor().setName(name + "YearSpinnerEditor"); //NOI18N
            ((JSpinner.NumberEditor) this.yearSpinner.getEditor())
                    .getTextField().setName(name + "YearSpinnerEditorText"); //NOI18N
        }
        if (this.selectionLabel != null) {
            this.selectionLabel.setName(name + "StartDateLbl"); //NOI18N
        }
        if (this.monthPicker != null) {
            this.monthPicker.setName(name + "MonthPicker"); //NOI18N
        }
        setupDate(false);
    }

    /**
     * The default variant also writes both calendars back into the time editors.
     */
    void updateLabels() {
        updateLabels(true);
    }

    /**
     * Returns early until initComponents has created the label. Both properties are fired with a
     * null old value, so listeners are notified on every call.
     */
    void updateLabels(final boolean updateTime) {
        if (this.selectionLabel == null) {
            return;
        }

        if (updateTime) {
            this.cf1.updateTime(this.sel1cal.getTime());
            if (this.cf2 != null) {
                this.cf2.updateTime(this.sel2cal.getTime());
            }
        }

        this.selectionLabel.setVisible(this.selectedDateShown);
        if (this.selectedDateShown) {
            this.selectionLabel.setText(this.getSelectionAsString());
        }
        this.firePropertyChange(DATE_1_PROPERTY, null, this.sel1cal); //NOI18N
        this.firePropertyChange(DATE_2_PROPERTY, null, this.sel2cal); //NOI18N
    }

    /**
     * With onlyDay false, the method rebuilds the whole grid: leading blanks, day texts and
     * backgrounds, week numbers and trailing cells. With onlyDay true, starting from firstBtn, it
     * only refreshes the selection and enabled state, which suffices while the displayed month is
     * unchanged.
     */
    void setupDate(boolean onlyDay) {
        // When true, cells outside the month are drawn blank and disabled instead of hidden.
        boolean showUnusedDayButtonsPropertyValue = UIManager
                .getBoolean("DateTimePicker.showUnusedDayButtons");

        final PaintSource dayButtonBackgroundPaintSource = (PaintSource) UIManager
                .get("DateTimePicker.dayButton.backgroundPaintSource");
        final PaintSource dayButtonTodayBackgroundPaintSource = (PaintSource) UIManager
                .get("DateTimePicker.dayButton.todayBackgroundPaintSource");
        final PaintSource dayButtonWeekendBackgroundPaintSource = (PaintSource) UIManager
                .get("DateTimePicker.dayButton.weekendBackgroundPaintSource");

        Calendar todaycal = Calendar.getInstance();
        todaycal.setTime(new Date());

        int dayOfWeek;
        int lop;
        int monthday;

        dayOfWeek = Calendar.SUNDAY;

        // workcal is moved to day 1 of the displayed month; curyear and curday below are taken
        // from it.
        this.workcal.setTime(this.viscal.getTime());
        this.workcal.set(Calendar.DAY_OF_MONTH, 1);
        if (!onlyDay) {
            dayOfWeek = this.firstDayOfWeek;
            // Walks weekdays from firstDayOfWeek until reaching day 1's weekday, filling one
            // leading cell per step. For example, with Monday first and a month starting on
            // Thursday, cells 0 to 2 are leading and firstBtn becomes 3.
            for (lop = 0; dayOfWeek != this.workcal.get(Calendar.DAY_OF_WEEK); lop++) {
                if (showUnusedDayButtonsPropertyValue) {
                    if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                        this.dateBtns[lop].putClientProperty(
                                "backgroundPaintSource", //NOI18N
                                dayButtonWeekendBackgroundPaintSource);
                    } else {
                        this.dateBtns[lop].putClientProperty(
                                "backgroundPaintSource", //NOI18N
                                dayButtonBackgroundPaintSource);
                    }
                    this.dateBtns[lop].setText(null);
                    this.dateBtns[lop].setEnabled(false);
                    this.dateBtns[lop].setVisible(true);
                } else {
                    this.dateBtns[lop].setVisible(false);
                }
                this.dateBtns[lop].setName(getName() + "UnusedDay" + lop //NOI18N
                        + "Btn"); //NOI18N
                // Calendar numbers Sunday as 1 through Saturday as 7, so the step wraps from
                // Saturday back to Sunday.
                if (dayOfWeek == Calendar.SATURDAY) {
                    dayOfWeek = Calendar.SUNDAY;
                } else {
                    dayOfWeek++;
                }
            }
            this.firstBtn = lop;
        } else {
            lop = this.firstBtn;
        }

        // Dates are compared as (year, day of year) pairs, so the time of day never affects
        // selection or bounds.
        int startyear = this.sel1cal.get(Calendar.YEAR);
        int startday = this.sel1cal.get(Calendar.DAY_OF_YEAR);
        int endyear = this.sel2cal.get(Calendar.YEAR);
        int endday = this.sel2cal.get(Calendar.DAY_OF_YEAR);
        int curyear = this.workcal.get(Calendar.YEAR);
        int curday = this.workcal.get(Calendar.DAY_OF_YEAR);
        int todayyear = todaycal.get(Calendar.YEAR);
        int todayday = todaycal.get(Calendar.DAY_OF_YEAR);

        // -1 means no bound; the checks below test >= 0 before comparing.
        int maxYear = -1;
        int minYear = -1;
        int maxDay = -1;
        int minDay = -1;

        if (this.maxCal != null) {
            maxYear = this.maxCal.get(Calendar.YEAR);
            maxDay = this.maxCal.get(Calendar.DAY_OF_YEAR);
        }

        if (this.minCal != null) {
            minYear = this.minCal.get(Calendar.YEAR);
            minDay = this.minCal.get(Calendar.DAY_OF_YEAR);
        }

        int actualMaxDay = this.workcal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Rows needed are ceil((days + offset) / 7): 31 days with offset 3 gives 34, that is 4
        // full rows plus 6 more days, so 5 rows.
        int maxDayWithOffset = actualMaxDay + lop;

        int weeksToShow = maxDayWithOffset / 7;

        if (maxDayWithOffset % 7 > 0) {
            ++weeksToShow;
        }

        // Labels rows 1 to 6 with the week of year, stepping workcal by 7 days each time, and
        // hides rows beyond weeksToShow. This moves workcal, but curyear and curday were read
        // beforehand.
        for (int i = 1; i <= 6; i++) {
            this.weekNumLbls[i].setText(new SimpleDateFormat("ww").format(this.workcal
                    .getTime())); //NOI18N
            if (this.weekNumShown && i <= weeksToShow) {
                this.weekNumLbls[i].setVisible(true);
            } else {
                this.weekNumLbls[i].setVisible(false);
            }
            this.workcal.add(Calendar.DAY_OF_YEAR, 7);
        }

        // One pass per day of the month; curday is incremented alongside, which is valid because a
        // month never crosses a year boundary.
        for (monthday = 1; monthday <= actualMaxDay; monthday++) {
            if (!onlyDay) {
                if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                    this.dateBtns[lop].putClientProperty("backgroundPaintSource", //NOI18N
                            dayButtonWeekendBackgroundPaintSource);
                    this.dateBtns[lop].setVisible(this.weekendShown);
                } else {
                    this.dateBtns[lop].putClientProperty("backgroundPaintSource", //NOI18N
                            dayButtonBackgroundPaintSource);
                    this.dateBtns[lop].setVisible(true);
                }
                String buttonText = Integer.toString(monthday);
                // Today is marked with its own paint source when the look and feel defines one,
                // otherwise by underlining the number through HTML text.
                if (curyear == todayyear && curday == todayday) {
                    if (dayButtonTodayBackgroundPaintSource != null) {
                        this.dateBtns[lop].putClientProperty("backgroundPaintSource", //NOI18N
                                dayButtonTodayBackgroundPaintSource);
                    } else {
                        // no paint source specified for today
                        // fallback => use html to mark day of today
                        buttonText = "<html><u>" + buttonText; //NOI18N
                    }
                }
                this.dateBtns[lop].setText(buttonText);
                // doSelectDay reads this property to learn which day a button stands for.
                this.dateBtns[lop].putClientProperty("day", //NOI18N
                        Integer.valueOf(monthday));
                this.dateBtns[lop].setName(getName() + "Day" + monthday //NOI18N
                        + "Btn"); //NOI18N
            }

            // In a range, every day from start to end inclusive is selected; in single mode only
            // the day equal to sel1cal is.
            if (this.ranged) {
                if ((curyear > startyear || (curyear == startyear && curday >= startday))
                        && (curyear < endyear || (curyear == endyear && curday <= endday))) {
                    this.dateBtns[lop].setSelected(true);
                } else {
                    this.dateBtns[lop].setSelected(false);
                }
            } else {
                this.dateBtns[lop].setSelected(curyear == startyear
                        && curday == startday);
            }

            // Days after maxCal's day or before minCal's day are disabled; a day equal to a bound
            // stays enabled.
            if (maxYear >= 0 && (curyear > maxYear || (curyear == maxYear && curday > maxDay))) {
                this.dateBtns[lop].setEnabled(false);
            } else if (minYear >= 0 && (curyear < minYear || (curyear == minYear && curday < minDay))) {
                this.dateBtns[lop].setEnabled(false);
            } else {
                this.dateBtns[lop].setEnabled(true);
            }

            lop++;
            curday++;
            if (dayOfWeek == Calendar.SATURDAY) {
                dayOfWeek = Calendar.SUNDAY;
            } else {
                dayOfWeek++;
            }
        }

        // The trailing cells keep their state from the last full rebuild.
        if (onlyDay) {
            return;
        }

        for (; lop < this.dateBtns.length; lop++) {
            // Blank trailing cells are drawn only until the current row is complete; once the
            // weekday returns to firstDayOfWeek a new row would start, so the rest are hidden and
            // empty rows vanish.
            if (dayOfWeek == this.firstDayOfWeek) {
                showUnusedDayButtonsPropertyValue = false;
            }
            if (showUnusedDayButtonsPropertyValue) {
                if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                    this.dateBtns[lop].putClientProperty("backgroundPaintSource", //NOI18N
                            dayButtonWeekendBackgroundPaintSource);
                } else {
                    this.dateBtns[lop].putClientProperty("backgroundPaintSource", //NOI18N
                            dayButtonBackgroundPaintSource);
                }
                this.dateBtns[lop].setText(null);
                this.dateBtns[lop].setEnabled(false);
                this.dateBtns[lop].setVisible(true);
            } else {
                this.dateBtns[lop].setVisible(false);
            }

            if (dayOfWeek == Calendar.SATURDAY) {
                dayOfWeek = Calendar.SUNDAY;
            } else {
                dayOfWeek++;
            }
        }
    }

    /**
     * Applies a click on a day button: single mode moves sel1cal to that day in the displayed
     * month. In ranged mode a plain click collapses the range to that day and clears the anchor,
     * while a shift-click extends or flips the range around the anchor. Only the date fields
     * change, so each calendar keeps its time of day.
     */
    private void doSelectDay(JToggleButton btn, final boolean shift) {
        int day = ((Integer) btn.getClientProperty("day")).intValue(); //NOI18N
        Calendar setcal;
        if (!this.ranged) {
            this.sel1cal.set(Calendar.DAY_OF_MONTH, day);
            this.sel1cal.set(Calendar.MONTH, this.viscal.get(Calendar.MONTH));
            this.sel1cal.set(Calendar.YEAR, this.viscal.get(Calendar.YEAR));
        } else if (shift) {
            // workcal holds the clicked date for comparison, carrying viscal's time of day.
            this.workcal.setTime(this.viscal.getTime());
            this.workcal.set(Calendar.DAY_OF_MONTH, day);

            if (L.isLoggable(Level.FINE)) {
                L.fine("workcal " + this.workcal.getTime());
            }

            if (this.firstSelected == -1) {
                // With the start anchored, clicking before the start flips the anchor. For
                // example, with the range 10th to 15th and a shift-click on the 5th, the swap
                // gives 15 to 10 and then the start moves to the 5th, giving 5 to 10.
                if (this.workcal.getTime().before(this.sel1cal.getTime())) {
                    this.firstSelected = 1;
                    Date tmp = this.sel1cal.getTime();
                    this.sel1cal.setTime(this.sel2cal.getTime());
                    this.sel2cal.setTime(tmp);
                    setcal = this.sel1cal;
                } else {
                    setcal = this.sel2cal;
                }
            } else if (this.firstSelected == 1) {
                // Mirror case: with the end anchored, a click after the end swaps the calendars so
                // the old end becomes the start, then moves the end to the clicked day.
                if (this.workcal.getTime().after(this.sel2cal.getTime())) {
                    this.firstSelected = -1;
                    Date tmp = this.sel1cal.getTime();
                    this.sel1cal.setTime(this.sel2cal.getTime());
                    this.sel2cal.setTime(tmp);
                    setcal = this.sel2cal;
                } else {
                    setcal = this.sel1cal;
                }
            } else if (this.workcal.getTime().before(this.sel1cal.getTime())) {
                this.firstSelected = 1;
                setcal = this.sel1cal;
            } else if (this.workcal.getTime().after(this.sel1cal.getTime())) {
                this.firstSelected = -1;
                setcal = this.sel2cal;
            } else {
                // With no anchor and the clicked instant equal to the start, there is nothing to
                // extend.
                return;
            }

            // Day, month and year are set together, and Calendar only recomputes on the next read,
            // so the order of these sets does not cause intermediate rollover.
            setcal.set(Calendar.DAY_OF_MONTH, day);
            setcal.set(Calendar.MONTH, this.viscal.get(Calendar.MONTH));
            setcal.set(Calendar.YEAR, this.viscal.get(Calendar.YEAR));
        } else {
            this.sel1cal.set(Calendar.DAY_OF_MONTH, day);
            this.sel1cal.set(Calendar.MONTH, this.viscal.get(Calendar.MONTH));
            this.sel1cal.set(Calendar.YEAR, this.viscal.get(Calendar.YEAR));
            this.sel2cal.set(Calendar.DAY_OF_MONTH, day);
            this.sel2cal.set(Calendar.MONTH, this.viscal.get(Calendar.MONTH));
            this.sel2cal.set(Calendar.YEAR, this.viscal.get(Calendar.YEAR));
            this.firstSelected = 0;
        }

        if (L.isLoggable(Level.FINE)) {
            L.fine("sel1cal " + this.sel1cal.getTime());
            L.fine("sel2cal " + this.sel2cal.getTime());
        }

        // Only the day changed within the displayed month, so the light refresh is enough.
        setupDate(true);
        updateLabels();
    }

    private void doSelectMonth() {
        int month = this.monthCombo.getSelectedIndex();
        // Setting day 1 before the month keeps a day such as 31 from rolling into the following
        // month.
        this.viscal.set(Calendar.DAY_OF_MONTH, 1);
        this.viscal.set(Calendar.MONTH, month);

        setupDate(false);
        updateLabels();
    }

    private void doSelectYear() {
        int year = ((Integer) this.yearSpinner.getModel().getValue())
                .intValue();
        this.viscal.set(Calendar.YEAR, year);

        setupDate(false);
        updateLabels();
    }

    public boolean isDateShown() {
        return this.dateShown;
    }

    /**
     * Besides hiding the date widgets, the flag also decides whether getSelectionAsString includes
     * the date.
     */
    public void setDateShown(boolean dateShown) {
        this.dateShown = dateShown;
        this.datePanel.setVisible(dateShown);
        this.dateControlPanel.setVisible(dateShown);
    }

    public boolean isRanged() {
        return this.ranged;
    }

    public void setRanged(boolean ranged) {
        this.ranged = ranged;
    }

    public boolean isTimeShown() {
        return this.timeShown;
    }

    public void setTimeShown(final boolean timeShown) {
        this.setTimeShown(timeShown, false);
    }

    /**
     * secondsShown also changes the selection text format; the time editors keep the format chosen
     * when they were built.
     */
    public void setTimeShown(final boolean timeShown, final boolean withSeconds) {
        this.timeShown = timeShown;
        this.secondsShown = withSeconds;
        this.clocksPanel.setVisible(timeShown);
    }

    public boolean isWeekendShown() {
        return this.weekendShown;
    }

    /**
     * Toggles the two header labels at indexes 5 and 6, then rebuilds the grid, which shows or
     * hides the buttons treated as weekend days.
     */
    public void setWeekendShown(boolean weekendShown) {
        this.weekendShown = weekendShown;
        this.dayLbls[5].setVisible(weekendShown);
        this.dayLbls[6].setVisible(weekendShown);
        setupDate(false);
    }

    /**
     * The bound is copied into a new default-zone calendar; null removes it. Only the day counts,
     * so any time on the max day is allowed.
     */
    public void setMaxDate(final Date maxDate) {
        if (maxDate != null) {
            this.maxCal = Calendar.getInstance();
            this.maxCal.setTime(maxDate);
        } else {
            this.maxCal = null;
        }
        this.setupDate(false);
    }

    public void setMinDate(final Date minDate) {
        if (minDate != null) {
            this.minCal = Calendar.getInstance();
            this.minCal.setTime(minDate);
        } else {
            this.minCal = null;
        }
        this.setupDate(false);
    }

    public boolean isWeekNumShown() {
        return this.weekNumShown;
    }

    /**
     * Sets all week-number labels, but the next setupDate(false) reapplies visibility to rows 1 to
     * 6 according to how many rows the month needs.
     */
    public void setWeekNumShown(boolean weekNumShown) {
        this.weekNumShown = weekNumShown;
        for (JLabel l : this.weekNumLbls) {
            l.setVisible(weekNumShown);
        }
    }

    public boolean isWeekDayShown() {
        return this.weekDayShown;
    }

    /**
     * Toggles all seven headers, including the two that setWeekendShown controls separately.
     */
    public void setWeekDayShown(boolean weekDayShown) {
        this.weekDayShown = weekDayShown;
        for (JLabel l : this.dayLbls) {
            l.setVisible(weekDayShown);
        }

    }

    /**
     * Returns whether the alternate month picking UI is enabled
     * 
     * @return iff the alternate month picking UI is enabled
     */
    public boolean isAlternateMonthPickerEnabled() {
        return this.alternateMonthPickerEnabled;
    }

    /**
     * Enabled or disable the alternate month picking UI
     * 
     * @param alternateMonthPickerEnabled
     *            enabled or disable the alternate month picking UI
     */
    public void setAlternateMonthPickerEnabled(
            boolean alternateMonthPickerEnabled) {
        // Returns early when nothing changes, so the visibility swap and sync happen only on a
        // real change.
        if (this.alternateMonthPickerEnabled == alternateMonthPickerEnabled) {
            return;
        }
        this.alternateMonthPickerEnabled = alternateMonthPickerEnabled;
        this.dateControlPanel.setVisible(!alternateMonthPickerEnabled);
        this.monthPicker.setVisible(alternateMonthPickerEnabled);
        this.updateGUIFromViscal(false);
    }

    /**
     * Update the GUI from viscal
     * 
     * @param updateCboClock
     *            whether the AM/PM buttons of the first clock are updated
     */
    public void updateGUIFromViscal(final boolean updateCboClock) {
        // Only the visible month control is synced. Setting the combo or spinner can fire
        // doSelectMonth or doSelectYear, which rebuild the grid themselves.
        if (this.alternateMonthPickerEnabled) {
            this.monthPicker.update();
        } else {
            this.monthCombo.setSelectedIndex(this.viscal.get(Calendar.MONTH));
            this.yearSpinner.getModel().setValue(
                    Integer.valueOf(this.viscal.get(Calendar.YEAR)));
        }
        // When requested, the first clock's AM and PM toggles follow viscal's half of the day.
        if (updateCboClock && this.cf1 != null) {
            this.cf1.setAM(this.viscal.get(Calendar.AM_PM) == Calendar.AM);
        }
    }

    /**
     * A null date means now. Both times are truncated to whole minutes before comparing, so
     * 10:15:42 and 10:15:05 count as equal and nothing happens. Otherwise the full instant,
     * seconds included, is stored.
     */
    public void setFirstDate(Date setTo) {
        setTo = setTo == null ? new Date() : setTo;
        long realtime = setTo.getTime();
        long cmptime = realtime - (realtime % 60000);
        long sel1caltime = this.sel1cal.getTime().getTime();
        sel1caltime -= sel1caltime % 60000;
        if (cmptime == sel1caltime) {
            return;
        }
        this.sel1cal.setTime(new Date(realtime));
        // viscal takes the whole date rather than day 1; setupDate still lays out from day 1
        // because it normalises workcal.
        this.viscal.setTime(this.sel1cal.getTime());
        this.updateGUIFromViscal(true);

        this.setupDate(false);
        this.updateLabels();
    }

    /**
     * Same rules as setFirstDate, applied to sel2cal; the displayed month follows the second date.
     */
    public void setSecondDate(Date setTo) {
        setTo = setTo == null ? new Date() : setTo;
        long realtime = setTo.getTime();
        long cmptime = realtime - (realtime % 60000);
        long sel2caltime = this.sel2cal.getTime().getTime();
        sel2caltime -= sel2caltime % 60000;
        if (cmptime == sel2caltime) {
            return;
        }
        this.sel2cal.setTime(new Date(realtime));
        this.viscal.setTime(this.sel2cal.getTime());
        this.updateGUIFromViscal(true);

        this.setupDate(false);
        this.updateLabels();
    }

    /**
     * Calendar.getTime returns a new Date each call, so callers can change the result without
     * affecting the picker.
     */
    public Date getFirstDate() {
        return this.sel1cal.getTime();
    }

    public Date getSecondDate() {
        return this.sel2cal.getTime();
    }

    /**
     * The flag is also honoured by every later updateLabels call.
     */
    public void setSelectedDateShown(final boolean selectedDateShown) {
        this.selectedDateShown = selectedDateShown;
        if (this.selectionLabel != null) {
            this.selectionLabel.setVisible(selectedDateShown);
        }
    }

    /**
     * Format choice: date and time when both are shown, time alone when only time is shown,
     * otherwise the date. MEDIUM time includes seconds. Formatting uses the JVM default locale and
     * time zone, and ranges join both ends with a dash.
     */
    public String getSelectionAsString() {
        DateFormat df;
        if (this.timeShown && this.dateShown) {
            df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                    this.secondsShown ? DateFormat.MEDIUM : DateFormat.SHORT);
        } else if (this.timeShown) {
            df = DateFormat.getTimeInstance(this.secondsShown ? DateFormat.MEDIUM
                    : DateFormat.SHORT);
        } else {
            df = DateFormat.getDateInstance();
        }

        String text = df.format(this.sel1cal.getTime());
        if (this.ranged) {
            text += " - " + df.format(this.sel2cal.getTime());
        }

        return text;
    }
}
