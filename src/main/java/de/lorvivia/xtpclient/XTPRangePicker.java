/*
 * A Swing button that shows a history time range as its text and opens a popup panel for editing
 * it. The popup combines a list of preset ranges, stored in the environment's RangeSettings, with
 * controls that set the start (a count of units back from the end, or an absolute date) and the
 * end (now, or an absolute date). Edits flow through getRangeFromPanel into setRange, which
 * updates the button text and fires a RANGE_PROPERTY change. The calendar, fixToNow and
 * max-distance settings are read when the popup is built or set up, and they limit what the popup
 * lists and accepts. The button can also be dragged to export its current range.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.DateTimeTextField;
import de.lorvivia.clienttoolkit.PopupButton;
import de.lorvivia.clienttoolkit.XTPComboBox;
import de.lorvivia.clienttoolkit.dnd.DnDSupport;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class XTPRangePicker extends PopupButton {
    /**
     * Property name passed to firePropertyChange by setRange, with the previous and the new range
     * as old and new values.
     */
    public static final String RANGE_PROPERTY = "range";
    /**
     * Flavor under which the drag support exports the current range object.
     */
    public static final DataFlavor HISTORY_RANGE_FLAVOR = DnDSupport.createLocalDataFlavor(HistoryRange.class);

    // range settings
    public static class RangeSettings implements XTPSettings.SettingsStorable {
        // default ranges
        public static final HistoryRange[] DEFAULT_RANGES = {
                relativeToNow(new HistoryPeriod(Calendar.MINUTE, 10)),
                relativeToNow(new HistoryPeriod(Calendar.MINUTE, 30)),
                relativeToNow(new HistoryPeriod(Calendar.HOUR_OF_DAY, 0)),
                relativeToNow(new HistoryPeriod(Calendar.HOUR_OF_DAY, 3)),
                relativeToNow(new HistoryPeriod(Calendar.DAY_OF_MONTH, 0)),
                relativeToNow(new HistoryPeriod(Calendar.DAY_OF_MONTH, 1)),
                relativeToNow(new HistoryPeriod(Calendar.DAY_OF_MONTH, 2)),
                relativeToNow(new HistoryPeriod(Calendar.DAY_OF_MONTH, 3)),
                relativeToNow(new HistoryPeriod(Calendar.DAY_OF_MONTH, 4)),
                relativeToNow(new HistoryPeriod(Calendar.WEEK_OF_YEAR, 0)),
                relativeToNow(new HistoryPeriod(Calendar.WEEK_OF_YEAR, 1)),
                relativeToNow(new HistoryPeriod(Calendar.MONTH, 0)),
                relativeToNow(new HistoryPeriod(Calendar.MONTH, 2)),
                relativeToNow(new HistoryPeriod(Calendar.MONTH, 5)),
                relativeToNow(new HistoryPeriod(Calendar.YEAR, 0)),
                relativeToNow(new HistoryPeriod(Calendar.YEAR, 1)),
                relativeToNow(new HistoryPeriod(Calendar.YEAR, 4)),
                relativeToNow(new HistoryPeriod(Calendar.YEAR, 9)),
                relativeToNow(new HistoryPeriod(Calendar.YEAR, 14)),

        };

        /**
         * Builds a preset that ends at NOW and reaches back by the given period; every default
         * range is built this way.
         */
        private static HistoryRange relativeToNow(HistoryPeriod tp) {
            return HistoryRange.endRelative(HistoryMarker.NOW, tp);
        }

        /**
         * Live preset list in insertion order; the popup list shows it in this order after
         * filtering in refreshListModel.
         */
        private List<HistoryRange> ranges = new ArrayList<HistoryRange>();

        /**
         * Copies the defaults into this instance's own list, so removing a preset here leaves
         * DEFAULT_RANGES unchanged.
         */
        public RangeSettings() {
            for (HistoryRange histRange : DEFAULT_RANGES) {
                this.ranges.add(histRange);
            }
        }

        /**
         * Name of the element that save creates and that load expects to be handed.
         */
        private static final String RANGE_SETTINGS_EL = "rangeSettings";

        /**
         * Name of each per-range child element under the settings element.
         */
        private static final String RANGE_SETTINGS_ENTRY_EL = "range";

        /**
         * @see de.lorvivia.xtpclient.XTPSettings.SettingsStorable#save(de.lorvivia.toolkit.UElement)
         */
        @Override
        public void save(UElement parent) {
            // Writes one child per range, in list order, so a later load restores the same order.
            UElement rangesEL = parent.createChildElement(RANGE_SETTINGS_EL);
            for (HistoryRange range : ranges) {
                range.saveSettings(rangesEL.createChildElement(RANGE_SETTINGS_ENTRY_EL));
            }
        }

        /**
         * @see de.lorvivia.xtpclient.XTPSettings.SettingsStorable#load(de.lorvivia.toolkit.UElement)
         */
        @Override
        public boolean load(UElement el) {
            // Returns false without touching the list when handed a different element, so the
            // current presets survive a mismatched load.
            if (!RANGE_SETTINGS_EL.equals(el.getNodeName())) {
                return false;
            }
            // Defaults are dropped only once the element matched, so a saved empty list loads as
            // empty rather than as the defaults.
            ranges.clear();

            HistoryRange range;
            for (UElement entryEl : el.getUElementsByTagName(RANGE_SETTINGS_ENTRY_EL)) {
                // Entries that loadHistoryRange cannot rebuild come back as null and are skipped
                // instead of aborting the load.
                range = HistoryRange.loadHistoryRange(entryEl);
                if (range != null) {
                    ranges.add(range);
                }
            }
            return true;
        }

        public boolean removeHistoryRange(HistoryRange range) {
            // Removal matches by equals, so an equal range built elsewhere removes the stored
            // entry.
            return ranges.remove(range);
        }

        public boolean addHistoryRange(HistoryRange range) {
            // Rejects a range equal to one already stored and returns false, which the popup uses
            // to avoid adding a duplicate list row.
            if (!ranges.contains(range)) return ranges.add(range);
            else return false;
        }

        public List<HistoryRange> getRanges() {
            // Returns the live list rather than a copy, so changes made through it change the
            // stored settings.
            return ranges;
        }
    }

    private final XTPEnvironment environment;

    public XTPRangePicker(XTPEnvironment environment) {
        super();
        this.environment = environment;
        // Field initializers run before the rest of the constructor body, so range here is already
        // the default AbsoluteHistoryRange.
        setText(XTPUtilities.formatHistoryRange(range));

        new DnDSupport(this, DnDConstants.ACTION_COPY) {
            protected DataFlavor[] createExportFlavors() {
                return new DataFlavor[]{HISTORY_RANGE_FLAVOR};
            }

            protected Object exportData(DataFlavor flavor) {
                return getRange();
            }

            // Clears the armed and pressed states so that releasing the mouse after a drag does
            // not count as a button click and open the popup.
            protected int canStartDrag(Point point) {
                getModel().setArmed(false);
                getModel().setPressed(false);

                return supportedDnDActions;
            }

            protected TransferHandler createTransferHandler() {
                return null;
            }
        };
        // tooltips
        ToolTipManager.sharedInstance().registerComponent(this);

        // Keeps the popup open when focus moves into a window the popup owns, such as a dialog
        // opened by one of its controls. A listener is added to that child window, and when the
        // child later loses focus to anything other than the popup, the same handler runs for that
        // event. Focus moving anywhere else gets the inherited handling.
        this.popupWindowHandler = new PopupWindowHandler() {

            @Override
            public void windowLostFocus(WindowEvent e) {
                Window ow = e.getOppositeWindow();
                // Focus returning to the popup window itself needs no action.
                if (popWindow == ow)
                    return;

                boolean popContainsRef = Arrays.asList(popWindow.getOwnedWindows()).contains(ow);
                if (popContainsRef) {
                    ow.addWindowFocusListener(new WindowAdapter() {
                        @Override
                        public void windowLostFocus(WindowEvent event) {
                            if (event.getOppositeWindow() != popWindow)
                                popupWindowHandler.windowLostFocus(event);
                        }
                    });
                } else {
                    super.windowLostFocus(e);
                }
            }
        };
    }

    /**
     * Passed to getStart and getEnd when the popup fills its date editors; stays null unless
     * setCalendar is called.
     */
    private Calendar calendar = null;

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * When true, the popup locks the end to now and lists only presets whose end is the NOW
     * marker.
     */
    private boolean fixToNow = false;

    public void setFixToNow(boolean fixToNow) {
        this.fixToNow = fixToNow;
    }
    /**
     * A negative type or count disables the limit. The type is a Calendar field constant, compared
     * numerically in isInMaxDistance.
     */
    private int maxDistanceType = -1;
    private int maxDistanceCount = -1;

    public void setMaxDistance(int maxDistanceType, int maxDistanceCount) {
        this.maxDistanceType = maxDistanceType;
        this.maxDistanceCount = maxDistanceCount;
    }

    /**
     * Starts as an AbsoluteHistoryRange built with its default constructor until setRange replaces
     * it.
     */
    private HistoryRange range = new AbsoluteHistoryRange();

    public HistoryRange getRange() {
        return range;
    }

    /**
     * Text is updated before the event fires, so listeners already see the new label. Standard
     * Swing does not fire the event when the old and new values are equal.
     */
    public void setRange(HistoryRange value) {
        HistoryRange oldValue = range;
        range = value;
        setText(XTPUtilities.formatHistoryRange(range));
        firePropertyChange(RANGE_PROPERTY, oldValue, range);
    }

    /**
     * Medium-length date with a short time, shared by all pickers for tooltip and status text.
     */
    private static final DateFormat DF = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    /**
     * Builds "start, separator, end" text. An end or start the range cannot give (null) shows the
     * matching invalid text, and an end at NOW shows the now text instead of a date. Both markers
     * are requested with a null calendar.
     */
    private static String getRangeDistanceString(HistoryRange range) {
        String endStr = Messages.getString("XTPRangePicker.invalidEndText"); //$NON-NLS-1$
        String startStr = Messages.getString("XTPRangePicker.invalidStartText"); //$NON-NLS-1$
        HistoryMarker end = range.getEnd(null), start = range.getStart(null);
        if (end != null) {
            if (end.isNow()) {
                endStr = Messages.getString("XTPRangePicker.nowText"); //$NON-NLS-1$
            } else {
                endStr = DF.format(new Date(end.getTime()));
            }
        }
        if (start != null) {
            startStr = DF.format(new Date(start.getTime()));
        }
        return startStr + Messages.getString("XTPRangePicker.absoluteRangeFormat") + endStr; //$NON-NLS-1$
    }

    /**
     * Recomputed from the current range on every request. This works because the constructor
     * registers the button with the ToolTipManager even though no tooltip text is ever set.
     */
    @Override
    public String getToolTipText() {
        return getRangeDistanceString(range);
    }

    /**
     * Popup content panel. It reads and writes the outer picker's range, calendar, fixToNow and
     * max-distance fields, and is the single ActionListener for its buttons and radio buttons.
     */
    private class XTPRangePickerPopup extends JPanel implements ActionListener {

        /**
         * Combo entries that must match fieldMap by index and in length.
         */
        private final String[] distanceFields = {
                Messages.getString("XTPRangePicker.secondsFieldName"), //$NON-NLS-1$
                Messages.getString("XTPRangePicker.minutesFieldName"), //$NON-NLS-1$
                Messages.getString("XTPRangePicker.hoursFieldName"), //$NON-NLS-1$
                Messages.getString("XTPRangePicker.daysFieldName"), //$NON-NLS-1$
                Messages.getString("XTPRangePicker.weeksFieldName"), //$NON-NLS-1$
                Messages.getString("XTPRangePicker.monthsFieldName"), //$NON-NLS-1$
                Messages.getString("XTPRangePicker.yearsFieldName") //$NON-NLS-1$
        };

        /**
         * Maps a unit combo index to a Calendar field. For example, index 3 ("days") maps to
         * DAY_OF_MONTH, and indexOf maps back the other way.
         */
        private final int[] fieldMap = {
                Calendar.SECOND,
                Calendar.MINUTE,
                Calendar.HOUR_OF_DAY,
                Calendar.DAY_OF_MONTH,
                Calendar.WEEK_OF_YEAR,
                Calendar.MONTH,
                Calendar.YEAR
        };

        private DateTimeTextField startDateTimeEditor;
        private DateTimeTextField endDateTimeEditor;
        private XTPComboBox cbHistoryDistanceCount;
        private XTPComboBox cbHistoryDistanceField;

        private JRadioButton rbFromRelative, rbFromAbsolute;
        private JRadioButton rbToNow, rbToAbsolute;

        private JButton addButton, removeButton;
        private JButton okayButton, cancelButton;

        private DefaultListModel listModel;
        private JList simpleList;

        /**
         * True while a list selection is being copied into the controls. autoChangeSelection then
         * keeps the selection that triggered the copy instead of clearing it.
         */
        private boolean isUpdating = false;

        private JLabel statusLabel;

        /**
         * The fixToNow lock is applied after initComponents, because it needs the radio buttons
         * and end editor to exist.
         */
        public XTPRangePickerPopup() {
            super();
            setBorder(new EmptyBorder(2, 2, 2, 2));
            initComponents();

            if (fixToNow) {
                rbToNow.setSelected(true);
                rbToNow.setEnabled(false);
                rbToAbsolute.setEnabled(false);
                endDateTimeEditor.setEnabled(false);
            }
        }

        private void initComponents() {
            // date inputs
            startDateTimeEditor = new DateTimeTextField(true, new Date(range.getStart(calendar).getTime()));
            // Both editors start from the picker's current range, resolved with the optional
            // calendar.
            endDateTimeEditor = new DateTimeTextField(true, new Date(range.getEnd(calendar).getTime()));

            // preset list
            simpleList = new JList(listModel = new DefaultListModel());
            simpleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Shows each HistoryRange in the list using the same formatting as the button text.
            simpleList.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    value = XTPUtilities.formatHistoryRange((HistoryRange) value);

                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                }
            });
            simpleList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(ListSelectionEvent e) {
                    isUpdating = true;
                    int ix = simpleList.getSelectedIndex(), size = listModel.size();
                    // A cleared selection reports index -1, which this check skips.
                    if (ix < size && ix >= 0) {
                        setRangeToPanel((HistoryRange) listModel.get(ix));
                    }
                    isUpdating = false;
                }
            });
            simpleList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // The first click has already loaded the preset into the controls through the
                    // selection listener, so a double click applies that panel range and closes.
                    if (e.getClickCount() == 2) {
                        updateAndClose();
                    }
                }
            });
            simpleList.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Key char 127 is the delete character; pressing it removes the selected
                    // preset, just like the remove button.
                    if (e.getKeyChar() == 127) {
                        removeSelectedRange();
                    }
                }
            });

            addButton = new JButton(Messages.getString("XTPRangePicker.addButtonText")); //$NON-NLS-1$
            addButton.addActionListener(this);
            removeButton = new JButton(Messages.getString("XTPRangePicker.removeButtonText")); //$NON-NLS-1$
            removeButton.addActionListener(this);

            // OK and Cancel captions come from the look-and-feel's option pane strings.
            okayButton = new JButton(UIManager.getString("OptionPane.okButtonText")); //$NON-NLS-1$
            okayButton.addActionListener(this);
            cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText")); //$NON-NLS-1$
            cancelButton.addActionListener(this);

            // time range advanced

            rbFromRelative = new JRadioButton(Messages.getString("XTPRangePicker.backRadioButtonText")); //$NON-NLS-1$
            rbFromRelative.addActionListener(this);
            rbFromAbsolute = new JRadioButton(Messages.getString("XTPRangePicker.timeRadioButtonText")); //$NON-NLS-1$
            rbFromAbsolute.addActionListener(this);
            rbToNow = new JRadioButton(Messages.getString("XTPRangePicker.nowRadioButtonText")); //$NON-NLS-1$
            rbToNow.addActionListener(this);

            rbToAbsolute = new JRadioButton(Messages.getString("XTPRangePicker.timeRadioButtonText")); //$NON-NLS-1$
            rbToAbsolute.addActionListener(this);

            // auto change listener
            ItemListener itemListener = new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    applyMaxDistanceUI();
                    autoChangeSelection();
                }
            };
            DateTimeTextField.ValueChangeListener changeActionListener = new DateTimeTextField.ValueChangeListener() {

                @Override
                public void valueChanged(Object newvalue) {
                    applyMaxDistanceUI();
                    autoChangeSelection();
                }
            };

            // Counts 0 to 59 are stored as strings; getRangeFromPanel parses the selected one back
            // to an int.
            String[] distanceCounts = new String[60];
            for (int i = 0; i < distanceCounts.length; i++) {
                distanceCounts[i] = String.valueOf(i);
            }
            cbHistoryDistanceCount = new XTPComboBox(distanceCounts);
            cbHistoryDistanceField = new XTPComboBox(distanceFields);

            // listeners
            cbHistoryDistanceCount.addItemListener(itemListener);
            cbHistoryDistanceField.addItemListener(itemListener);

            // Only one button of each group needs this listener, because item events fire on
            // deselection as well as selection.
            rbToNow.addItemListener(itemListener);
            rbFromRelative.addItemListener(itemListener);

            endDateTimeEditor.addValueChangeListener(changeActionListener);
            startDateTimeEditor.addValueChangeListener(changeActionListener);

            cbHistoryDistanceCount.setPreferredSize(new Dimension(40, 0));
            cbHistoryDistanceField.setPreferredSize(new Dimension(70, 0));

            // Each group keeps exactly one start mode and one end mode selected once a button has
            // been picked.
            ButtonGroup rbgFrom = new ButtonGroup();
            rbgFrom.add(rbFromRelative);
            rbgFrom.add(rbFromAbsolute);

            ButtonGroup rbgTo = new ButtonGroup();
            rbgTo.add(rbToNow);
            rbgTo.add(rbToAbsolute);

            // LAYOUT
            JPanel grid = new JPanel(new GridBagLayout());
            // Right-hand grid rows: "from" caption, relative row (radio, count, unit), absolute
            // row (radio, start editor), separator, "to" caption, now row, absolute end row.
            GBCHelper gbc = new GBCHelper().insets(1, 1, 1, 1).fillBoth();
            grid.add(new JLabel("<html><u>" + Messages.getString("XTPRangePicker.fromLabelText") + "</u></html>"), gbc.xywh(0, 0, 3, 1)); //$NON-NLS-1$ //$NON-NLS-2$
            grid.add(rbFromRelative, gbc.xywh(0, 1, 1, 1));
            grid.add(cbHistoryDistanceCount, gbc.xywh(1, 1, 1, 1));
            grid.add(cbHistoryDistanceField, gbc.xywh(2, 1, 1, 1));
            grid.add(rbFromAbsolute, gbc.xywh(0, 2, 1, 1));
            grid.add(startDateTimeEditor, gbc.xywh(1, 2, 2, 1));
            grid.add(new JSeparator(JSeparator.HORIZONTAL), gbc.xywh(0, 3, 3, 1));
            grid.add(new JLabel("<html><u>" + Messages.getString("XTPRangePicker.toLabelText") + "</u></html>"), gbc.xywh(0, 4, 3, 1)); //$NON-NLS-1$ //$NON-NLS-2$
            grid.add(rbToNow, gbc.xywh(0, 5, 3, 1));
            grid.add(rbToAbsolute, gbc.xywh(0, 6, 1, 1));
            grid.add(endDateTimeEditor, gbc.xywh(1, 6, 2, 1));

            // enclosing UI
            JScrollPane sp = new JScrollPane(simpleList);
            sp.setPreferredSize(new Dimension(120, 120));

            statusLabel = new JLabel();
            statusLabel.setHorizontalAlignment(JLabel.RIGHT);

            setLayout(new GridBagLayout());
            // Outer layout: the preset list spans two columns above Add and Remove, then a
            // vertical separator, then the grid with OK and Cancel below it, and the status label
            // across the bottom.
            gbc = new GBCHelper().insets(1, 1, 1, 1).fillBoth().weightx(1);
            add(sp, gbc.xywh(0, 0, 2, 1).weightxy(1, 1));
            add(addButton, gbc.addY(1).w(1).weighty(0));
            add(removeButton, gbc.addX(1));
            add(new JSeparator(JSeparator.VERTICAL), gbc.xywh(2, 0, 1, 2).insets(3, 3, 3, 3).weightx(0));
            add(grid, gbc.xywh(3, 0, 2, 1).insets(1, 1, 1, 1).weightxy(1, 1));

            add(okayButton, gbc.xywh(3, 1, 1, 1).weighty(0));
            add(cancelButton, gbc.xywh(4, 1, 1, 1));

            add(statusLabel, gbc.xywh(0, 2, 5, 1));
        }

        /**
         * Switches the start between the absolute editor and the relative count and unit combos,
         * so only the active mode can be edited.
         */
        private void toggleFromEnabled(boolean fromAbsolute) {
            startDateTimeEditor.setEnabled(fromAbsolute);
            cbHistoryDistanceCount.setEnabled(!fromAbsolute);
            cbHistoryDistanceField.setEnabled(!fromAbsolute);
        }

        /**
         * Linear search that returns -1 when the field is not in the map.
         */
        private int indexOf(int[] map, int fieldValue) {
            for (int i = 0; i < map.length; i++) {
                if (map[i] == fieldValue)
                    return i;
            }
            return -1;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The range goes into the shared settings first, and a list row is added only when the
            // settings accepted it as new; the new row is then selected and scrolled into view.
            if (e.getSource() == addButton) {
                HistoryRange range = getRangeFromPanel();

                if (environment.getRangeSettings().addHistoryRange(range)) {
                    listModel.addElement(range);
                    int ix = listModel.indexOf(range);
                    simpleList.setSelectedIndex(ix);
                    simpleList.ensureIndexIsVisible(ix);
                }
            } else if (e.getSource() == removeButton) {
                removeSelectedRange();
            } else if (e.getSource() == rbFromRelative) {
                toggleFromEnabled(false);
            } else if (e.getSource() == rbFromAbsolute) {
                toggleFromEnabled(true);
            } else if (e.getSource() == rbToNow) {
                endDateTimeEditor.setEnabled(false);
            } else if (e.getSource() == rbToAbsolute) {
                endDateTimeEditor.setEnabled(true);
            } else if (e.getSource() == okayButton) {
                // OK applies the range only when it is within the max distance, in addition to the
                // button being disabled by applyMaxDistanceUI.
                if (isInMaxDistance(getRangeFromPanel()))
                    updateAndClose();
            } else {
                // Of the registered sources, only the cancel button reaches this branch; it closes
                // without changing the range.
                closePopup();
            }
        }

        /**
         * The row is removed only if the settings also removed the range, which keeps the list and
         * the stored presets in step.
         */
        private void removeSelectedRange() {
            int ix = simpleList.getSelectedIndex();
            if (ix >= 0 && ix < listModel.size()) {
                HistoryRange range = (HistoryRange) listModel.get(ix);
                if (environment.getRangeSettings().removeHistoryRange(range)) {
                    listModel.remove(ix);
                }
            }
        }

        /**
         * A panel range that could not be built (null) leaves the picker's range unchanged, but
         * the popup still closes.
         */
        private void updateAndClose() {
            HistoryRange newRange = getRangeFromPanel();
            if (newRange != null) {
                setRange(newRange);
            }
            closePopup();
        }

        /**
         * Builds a range from the controls. For example, with "now", count "3" and unit index 2
         * selected, the result is endRelative(NOW, HistoryPeriod(HOUR_OF_DAY, 3)). An absolute
         * start gives an AbsoluteHistoryRange from the start editor's date to the end.
         */
        private HistoryRange getRangeFromPanel() {
            HistoryMarker newEnd;

            if (rbToNow.isSelected()) {
                newEnd = HistoryMarker.NOW;
            } else {
                newEnd = new HistoryMarker(new TickDate(endDateTimeEditor.getDate().getTime()));
            }

            HistoryRange newRange;
            if (rbFromRelative.isSelected()) {
                // relative
                int count;
                try {
                    // Integer.parseInt also throws NumberFormatException for a null item, so
                    // having no count selected returns null as well.
                    count = Integer.parseInt((String) cbHistoryDistanceCount.getSelectedItem());
                } catch (NumberFormatException ex) {
                    return null;
                }
                int field = fieldMap[cbHistoryDistanceField.getSelectedIndex()];
                HistoryPeriod distance = new HistoryPeriod(field, count);
                newRange = HistoryRange.endRelative(newEnd, distance);
            } else {
                HistoryMarker from = new HistoryMarker(new TickDate(startDateTimeEditor.getDate().getTime()));
                newRange = new AbsoluteHistoryRange(from, newEnd);
            }

            return newRange;
        }

        /**
         * setSelected fires item events but not action events, so the enabled states are set here
         * directly. Those item events also run the change listener while this method is still
         * updating the controls.
         */
        private void setRangeToPanel(HistoryRange range) {
            if (range == null) return;
            if (range.getMode() == HistoryRange.AnchorMode.END_RELATIVE) {
                rbFromRelative.setSelected(true);
                toggleFromEnabled(false);

                cbHistoryDistanceField.setSelectedIndex(indexOf(fieldMap, range.getDistance().getField()));
                cbHistoryDistanceCount.setSelectedItem(Integer.toString(range.getDistance().getCount()));

            } else {
                rbFromAbsolute.setSelected(true);
                toggleFromEnabled(true);
            }

            if (range.isEndNow()) {
                rbToNow.setSelected(true);
                endDateTimeEditor.setEnabled(false);
            } else {
                rbToAbsolute.setSelected(true);
                endDateTimeEditor.setEnabled(true);
            }

            // Both editors are always filled, even in relative mode, so switching to absolute
            // shows the range's computed start and end.
            startDateTimeEditor.setDate(new Date(range.getStart(calendar).getTime()));
            endDateTimeEditor.setDate(new Date(range.getEnd(calendar).getTime()));
        }

        /**
         * Rebuilds the list from the shared presets. When fixToNow is set, it keeps only presets
         * whose end is the NOW marker itself (identity comparison), and it always drops presets
         * outside the max distance.
         */
        public void refreshListModel() {
            listModel.removeAllElements();
            for (HistoryRange range : environment.getRangeSettings().getRanges()) {
                if ((!fixToNow || range.getEnd(null) == HistoryMarker.NOW) && isInMaxDistance(range)) {
                    listModel.addElement(range);
                }
            }
        }

        /**
         * Relative ranges whose unit constant is numerically below the limit's are rejected
         * outright, so with a limit in DAY_OF_MONTH (5), a MONTH (2) period fails. Otherwise the
         * range's millisecond length is divided by the millis of one limit unit and compared with
         * the count. For example, a limit of (HOUR_OF_DAY, 3) and a 30-minute period gives about
         * 0.5, which is within 3. Absolute ranges use end minus start.
         */
        private boolean isInMaxDistance(HistoryRange toCheck) {
            if (maxDistanceType < 0 || maxDistanceCount < 0)
                return true;
            long distance = 0;
            HistoryPeriod period = toCheck.getDistance();
            if (period != null) {
                if (period.getField() < maxDistanceType)
                    return false;
                else
                    distance = period.getCommonMillis();
            } else {
                distance = toCheck.getEnd(null).getTime() - toCheck.getStart(null).getTime();
            }
            long frame = HistoryPeriod.getCommonFieldMillis(maxDistanceType);
            if ((double) distance / (double) frame > maxDistanceCount)
                return false;
            return true;
        }

        /**
         * Disables OK and Add and shows a red limit message while the panel range is too long;
         * otherwise it shows the range in grey. An unbuildable panel range leaves the status
         * unchanged.
         */
        public void applyMaxDistanceUI() {
            HistoryRange temp = getRangeFromPanel();
            if (temp == null) return;
            if (!isInMaxDistance(temp)) {
                statusLabel.setForeground(Color.RED);
                statusLabel.setText(MessageFormat.format(Messages.getString("XTPRangePicker.notInMaxDistanceStatusLabelText"), XTPUtilities //$NON-NLS-1$
                        .formatHistoryPeriod(new HistoryPeriod(maxDistanceType, maxDistanceCount)).toLowerCase()));
                okayButton.setEnabled(false);
                addButton.setEnabled(false);
            } else {
                statusLabel.setForeground(Color.GRAY);
                statusLabel.setText(getRangeDistanceString(temp));
                okayButton.setEnabled(true);
                addButton.setEnabled(true);
            }
        }

        /**
         * Clears the highlight unless a list-driven update is running, then highlights and scrolls
         * to a preset equal to the panel range, so editing the controls to match a preset selects
         * it.
         */
        private void autoChangeSelection() {
            if (!isUpdating)
                simpleList.removeSelectionInterval(0, listModel.size() - 1);

            HistoryRange temp = getRangeFromPanel();
            if (listModel.contains(temp)) {
                simpleList.setSelectedValue(temp, true);
            }
        }
    }


    /**
     * Order matters: the list is filled first so autoChangeSelection can find an equal preset,
     * then the current range is loaded into the controls before syncing and validating. Making OK
     * the default button lets Enter confirm.
     */
    @Override
    protected void setupPopupWindow() {
        XTPRangePickerPopup popup = (XTPRangePickerPopup) this.popup;
        popWindow.getRootPane().setDefaultButton(popup.okayButton);
        popup.refreshListModel();
        popup.setRangeToPanel(range);
        popup.autoChangeSelection();
        popup.applyMaxDistanceUI();
    }

    /**
     * Focus goes to the relative-start radio button once the popup is shown.
     */
    @Override
    protected void doPopup() {
        super.doPopup();
        ((XTPRangePickerPopup) popup).rbFromRelative.requestFocusInWindow();
    }

    /**
     * A new panel is built on each call, and it reads fixToNow at that moment.
     */
    @Override
    protected JComponent createPopup() {
        return new XTPRangePickerPopup();
    }

}
