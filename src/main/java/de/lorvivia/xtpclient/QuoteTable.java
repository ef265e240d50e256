/*
 * Shows a quote sheet as a Swing table that can flash updated price cells, sort grouped rows,
 * trade by clicking in bid/ask columns, and react to clicks with note, alarm and news dialogs.
 * FlashTableModelHandler listens to a FilteredQuoteSheetModel and registers flashes for updated
 * price columns. QuoteRowSorter widens update ranges to whole row groups and stacks several row
 * comparators. QuoteTableMouseHandler edits instrument notes, creates or removes last-price alarm
 * events, and opens a filtered news view. QuoteTable itself installs per-class renderers and
 * editors, builds tooltips, narrows selection in click-trading columns, and greys its text while
 * the quote connection is not ready. Each instance registers with the quote net status in its
 * constructor and must call cleanup to unregister.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.NetStatusListener;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.clienttoolkit.table.GeneralTableHeader;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralDefaultRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.events.QuoteEventDefinition;
import de.lorvivia.xtpclient.events.QuoteEventDefinitionEditor;
import de.lorvivia.xtpclient.events.StandardEventActions;
import de.lorvivia.xtpclient.events.TickerExpressions;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.filter.NewsFilter;
import de.lorvivia.xtpclient.groupingtable.GroupingListSelectionModel;
import de.lorvivia.xtpclient.groupingtable.GroupingTableRowComparator;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.news.News;
import de.lorvivia.xtpclient.orderentry.OrderDualPriceSpinner;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.settings.CDPriceVisualizationSettings;
import de.lorvivia.xtpclient.settings.InstrumentNotes;
import de.lorvivia.xtpclient.settings.QuoteSheetSettings;
import de.lorvivia.xtpclient.settings.SoundSource;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.ExchangeTableCellEditor;
import de.lorvivia.xtpclient.table.FixedLastRowComparator;
import de.lorvivia.xtpclient.table.QuoteAgingTableCellRenderer;
import de.lorvivia.xtpclient.table.QuoteSymbolEditor;
import de.lorvivia.xtpclient.table.QuoteTrendRenderer;
import de.lorvivia.xtpclient.table.SuccessfulLookupsFirstQuoteTableRowComparator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DropMode;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Click-trading table for one quote sheet; it also receives connection state changes through
 * NetStatusListener. A follower instance can share its model, column model and sorter with a
 * master table.
 */
public class QuoteTable extends XTPUtilities.ClickTradingTable implements NetStatusListener {
    private static final Logger LOGGER = Logger.getLogger(de.lorvivia.xtpclient.QuoteTable.class.getName());

    /**
     * Turns table model update events into flash registrations on the same model; flashing is
     * skipped entirely when the relevant settings turn it off.
     */
    public static class FlashTableModelHandler implements TableModelListener {
        private final XTPEnvironment environment;
        private final FilteredQuoteSheetModel model;

        public FlashTableModelHandler(XTPEnvironment environment, FilteredQuoteSheetModel model) {
            this.environment = environment;
            this.model = model;
        }

        /**
         * Decides whether a model column holds a price that may flash; extra columns beyond the
         * fixed definitions are judged by the base column they copy.
         */
        private boolean isFlashColumn(int columnModelIndex) {
            // Indices past COLUMN_DEFS address the configured extra columns: with N fixed
            // definitions, index N+2 is replaced by the baseColumn of extra column 2 before the
            // switch runs.
            if (columnModelIndex >= QuoteSheetModel.COLUMN_DEFS.length) {
                columnModelIndex = environment.getQuoteSheetExtraColumnSettings().getExtraColumns()
                        .get(columnModelIndex - QuoteSheetModel.COLUMN_DEFS.length).baseColumn;
            }
            // Only -1 and the price offset of the last, last-trade, ind, bid and ask column groups
            // count as flash columns; every other index, including size columns, returns false.
            switch (columnModelIndex) {
                case -1:
                case QuoteSheetModel.IX_LAST + QuoteSheetModel.IXO_PRICE:
                case QuoteSheetModel.IX_LAST_TRADE + QuoteSheetModel.IXO_PRICE:
                case QuoteSheetModel.IX_IND + QuoteSheetModel.IXO_PRICE:
                case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_PRICE:
                case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_PRICE:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Runs on each model change and registers flashes only for UPDATE events whose rows the
         * quote sheet marks as flash rows.
         */
        @Override
        public void tableChanged(TableModelEvent e) {
            // In customer_cd mode the CD price update mode decides; otherwise a flash setting of
            // zero or below disables flashing. Either way nothing is registered.
            if (XTPMain.customer_cd && environment.getCDPriceVisualizationSettings().getPriceUpdateMode()
                    == CDPriceVisualizationSettings.CDPriceUpdateMode.SHOW_NEVER) {
                return;
            }
            if (!XTPMain.customer_cd && environment.getQuoteSheetSettings().getFlashQuotesheets() <= 0) {
                return;
            }
            // Without an attached quote sheet there are no flash rows to consult, so the event is
            // ignored.
            if (model.getQuoteSheet() == null) {
                return;
            }
            if (e.getType() == TableModelEvent.UPDATE) {
                // only updates are flashed
                int firstRow, lastRow;
                // With an empty model lastRow becomes -1 and both loops below run zero times.
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    // a structure change (columns) affects all rows
                    firstRow = 0;
                    lastRow = model.getRowCount() - 1;
                } else {
                    firstRow = e.getFirstRow();
                    // The event range is clamped to the current row count: rows 5 to
                    // Integer.MAX_VALUE on a 10-row model become rows 5 to 9.
                    lastRow = Math.min(e.getLastRow(), model.getRowCount() - 1);
                }
                // Minor flashing is allowed in CD mode only under SHOW_ALL_PRICE_UPDATES, and
                // otherwise only when the flash setting equals FLASH_ONEVERYTICK.
                boolean allowMinorFlashing;
                if (XTPMain.customer_cd) {
                    allowMinorFlashing = environment.getCDPriceVisualizationSettings().getPriceUpdateMode()
                            == CDPriceVisualizationSettings.CDPriceUpdateMode.SHOW_ALL_PRICE_UPDATES;
                } else {
                    allowMinorFlashing = environment.getQuoteSheetSettings().getFlashQuotesheets() == QuoteSheetSettings.FLASH_ONEVERYTICK;
                }
                // A whole-row update registers flashes on five fixed model column indices for
                // every flash row in range, whichever columns actually changed.
                if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("ALL_COLUMNS: " + firstRow + " - " + lastRow);
                    }
                    for (int row = firstRow; row <= lastRow; row++) {
                        if (model.getQuoteSheet().isFlashRow(row)) {
                            model.registerFlash(row, 25, allowMinorFlashing);
                            model.registerFlash(row, 30, allowMinorFlashing);
                            model.registerFlash(row, 11, allowMinorFlashing);
                            model.registerFlash(row, 16, allowMinorFlashing);
                            model.registerFlash(row, 21, allowMinorFlashing);
                        }
                    }
                } else if (isFlashColumn(e.getColumn())) {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer(e.getColumn() + ": " + firstRow + " - " + lastRow);
                    }
                    // A single-column update flashes only that column, after isFlashColumn has
                    // accepted it.
                    for (int row = firstRow; row <= lastRow; row++) {
                        if (model.getQuoteSheet().isFlashRow(row)) {
                            model.registerFlash(row, e.getColumn(), allowMinorFlashing);
                        }
                    }
                }
            }
        }
    }

    /**
     * Row sorter for quote sheet models; the column definitions configure per-column sorting, and
     * the comparator chain keeps groups and special rows in place.
     */
    public static class QuoteRowSorter<M extends FilteredQuoteSheetModel> extends GeneralDefaultRowSorter<M> {
        public QuoteRowSorter(M model) {
            super(model);
            ColumnDef.configureRowSorter(this, QuoteSheetModel.COLUMN_DEFS);
            // In CD mode, updates of ticker entries do not trigger re-sorting.
            setSortsOnUpdates(!XTPMain.customer_cd);
        }

        /**
         * Before delegating, the updated range is widened from the first row's findLevel0 result
         * to the last row's findLastLevel result, so rows sharing a group are re-sorted together
         * rather than split apart.
         */
        @Override
        public void rowsUpdated(int firstRow, int endRow) {
            FilteredQuoteSheetModel model = (FilteredQuoteSheetModel) getModel();
            QuoteSheetModel qsm = model.getQuoteSheet();
            firstRow = qsm.findLevel0(firstRow, null);
            endRow = qsm.findLastLevel(endRow, null);
            super.rowsUpdated(firstRow, endRow);
        }

        /**
         * Same widening as the two-argument form, keeping the column so the base sorter can still
         * decide per column.
         */
        @Override
        public void rowsUpdated(int firstRow, int endRow, int column) {
            FilteredQuoteSheetModel model = (FilteredQuoteSheetModel) getModel();
            QuoteSheetModel qsm = model.getQuoteSheet();
            firstRow = qsm.findLevel0(firstRow, null);
            endRow = qsm.findLastLevel(endRow, null);
            super.rowsUpdated(firstRow, endRow, column);
        }

        /**
         * Wraps the default comparator three times: successful lookups are ordered first, then
         * grouping is applied, and the outermost comparator keeps a fixed last row. Changing the
         * nesting order changes which rule wins.
         */
        @Override
        protected Comparator<Integer> getRowComparator() {
            return new FixedLastRowComparator(this,
                    new GroupingTableRowComparator<M>(this, 0,
                            new SuccessfulLookupsFirstQuoteTableRowComparator<M>(this, super.getRowComparator())));
        }
    }

    /**
     * Handles clicks in a view's styled table: single clicks edit notes and alarms, double clicks
     * in two model columns open a news view.
     */
    public static class QuoteTableMouseHandler extends MouseAdapter {
        private final XTPView view;

        public QuoteTableMouseHandler(XTPView view) {
            this.view = view;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Triple and higher clicks are ignored; single and double clicks go on to the column
            // switch.
            if (e.getClickCount() > 2) {
                return;
            }
            GeneralTable tab = view.getStyledTable();
            int colViewIx = tab.columnAtPoint(e.getPoint());
            if (colViewIx < 0) {
                return;
            }
            // The switch works on model indices so that reordered view columns still reach the
            // right case.
            int colModelIx = tab.convertColumnIndexToModel(colViewIx);
            QuoteSheetModel qsm = ((FilteredQuoteSheetModel) tab.getModel()).getQuoteSheet();
            XTPEnvironment environment = view.getEnvironment();
            switch (colModelIx) {
                // A single click on the note column opens an input dialog preset with the
                // instrument's stored note.
                case QuoteSheetModel.IX_NOTE: {
                    if (e.getClickCount() > 1) {
                        return;
                    }
                    int rowViewIx = tab.rowAtPoint(e.getPoint());
                    if (rowViewIx < 0) {
                        return;
                    }
                    int rowModelIx = tab.convertRowIndexToModel(rowViewIx);
                    QuoteSheetModel.TickerEntry tv = qsm.getTickerEntryAtRow(rowModelIx);
                    // Rows without a ticker entry, or whose entry has l above zero, are left
                    // alone.
                    if (tv == null || tv.l > 0) {
                        return;
                    }
                    Instrument instrument = tv.getLookup(null).getInstrument();
                    if (instrument == null) {
                        return;
                    }
                    InstrumentNotes instrumentNotes = environment.getInstrumentNotes();
                    String note = instrumentNotes.getInstrumentNote(instrument);
                    // The dialog text is filled from the instrument's ISIN and name; the last
                    // argument is the dialog key handed to NiftyOptionPane.
                    note = NiftyOptionPane.showInputDialog(view, MessageFormat.format(Messages.getString("QuoteSheetView.instrumentNoteDialogFormat"),
                            new Object[]{instrument.getISIN(), instrument.getName()}),
                            Messages.getString("QuoteSheetView.instrumentNoteDialogTitle"), note,
                            "InstrumentNoteDialog");
                    // A null result leaves the stored note as it was; any other string, including
                    // an empty one, replaces it.
                    if (note != null) {
                        instrumentNotes.setInstrumentNote(instrument, note);
                    }
                    return;
                }
                // A single click on either last-price event column edits that row's alarm; each
                // column maps to its own event type and dialog title.
                case QuoteSheetModel.IX_LAST_PRICE_EVENT1:
                case QuoteSheetModel.IX_LAST_PRICE_EVENT2: {
                    if (e.getClickCount() > 1) {
                        return;
                    }
                    int rowViewIx = tab.rowAtPoint(e.getPoint());
                    if (rowViewIx < 0) {
                        return;
                    }
                    int rowModelIx = tab.convertRowIndexToModel(rowViewIx);
                    QuoteSheetModel.TickerEntry tv = qsm.getTickerEntryAtRow(rowModelIx);
                    if (tv == null || tv.l > 0) {
                        return;
                    }
                    // Alarm editing runs only in customer_cd mode; in other modes these clicks do
                    // nothing.
                    if (!XTPMain.customer_cd) {
                        return;
                    }

                    InstrumentExchange instrumentExchange = tv.getLookup(null).getInstrumentExchange();
                    if (instrumentExchange == null) {
                        return;
                    }
                    QuoteSheetModel.LastPriceEventType eventType;
                    String eventTypeName;
                    if (colModelIx == QuoteSheetModel.IX_LAST_PRICE_EVENT2) {
                        eventType = QuoteSheetModel.LastPriceEventType.EVENT2;
                        eventTypeName = "Alarm2";
                    } else {
                        eventType = QuoteSheetModel.LastPriceEventType.EVENT1;
                        eventTypeName = "Alarm1";
                    }
                    // The spinner is bound to the instrument exchange before any old trigger price
                    // is loaded into it.
                    final OrderDualPriceSpinner tf = new OrderDualPriceSpinner(environment);
                    tf.setInstrumentExchange(instrumentExchange);
                    tf.setAllSelectedOnFocus(true);
                    // Focus is requested once the spinner joins the dialog's component tree, so
                    // typing goes straight into the price field.
                    tf.addAncestorListener(new AncestorListener() {
                        @Override
                        public void ancestorRemoved(AncestorEvent event) {}

                        @Override
                        public void ancestorMoved(AncestorEvent event) {}

                        @Override
                        public void ancestorAdded(AncestorEvent event) {
                            tf.requestFocusInWindow();
                        }
                    });
                    // initialize with old alert price, if there was one
                    QuoteEventDefinition originalQuoteEventDefinition = qsm.getLastPriceEvent(instrumentExchange, eventType);
                    if (originalQuoteEventDefinition != null) {
                        tf.setValue(QuoteSheetModel.getLastPriceEventValue(originalQuoteEventDefinition));
                    }
                    Object[] messages = new Object[]{tf};
                    // The spinner is the dialog's only message content.
                    int option = NiftyOptionPane.showConfirmDialog(view,
                            messages,
                            eventTypeName,
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                            "QuoteSheetEventTriggerDialog");
                    // Any answer other than OK_OPTION leaves the existing alarm untouched.
                    if (option != JOptionPane.OK_OPTION) {
                        return;
                    }
                    // Once OK is pressed, the old definition is always removed first; a new one is
                    // added only for a value above zero, so entering 0 clears the alarm.
                    double triggerValue = tf.getDoubleValue();
                    if (originalQuoteEventDefinition != null) {
                        environment.getEventTreeModel().removeEventDefinition(originalQuoteEventDefinition);
                    }
                    if (triggerValue > 0) {
                        QuoteEventDefinition quoteEventDefinition = new QuoteEventDefinition(environment);
                        String name = QuoteSheetModel.getLastPriceEventName(instrumentExchange, eventType);
                        quoteEventDefinition.setName(name);
                        StandardEventActions actions = quoteEventDefinition.getStandardEventActions();
                        // The new alarm deletes itself after firing and shows a dialog with a
                        // repeated ping sound.
                        actions.selfDestruct = true;
                        actions.showDialog = true;
                        actions.soundSource = SoundSource.getSoundSource(XTPSkin.PING_SOUND);
                        actions.playSound = true;
                        actions.repeatSound = true;
                        // The long message is a multi-line text whose ${...} placeholders name the
                        // instrument, the exchange and the last price.
                        actions.longMessage = "Art: " + eventTypeName
                                + "\nBezeichnung: ${instrument_exchange.instrument.name}"
                                + "\nHandelsplatz: ${instrument_exchange.exchange.name}"
                                + "\nWert: ${last.price}";
                        // The definition's own quote sheet model gets a ticker for this instrument
                        // exchange.
                        quoteEventDefinition.getQuoteSheetModel().addTicker(new SwingInstrumentExchangeLookup(instrumentExchange), 0, 9, false);
                        // determine greater or smaller operator
                        double lastValue = 0;
                        // Without a last tick the reference value stays 0, so any positive trigger
                        // is watched with GE.
                        HistTick currentLast = tv.getLastTick(environment, null);
                        if (currentLast != null) {
                            lastValue = currentLast.val;
                        }
                        TickerExpressions.RelationalOperator operator;
                        // Example: last 100 and trigger 95 gives LE, waiting for a fall to 95;
                        // trigger 105 gives GE. A last price equal to the trigger also gives GE.
                        if (lastValue > triggerValue) {
                            // declining values.. we better watch for lower or equal
                            operator = TickerExpressions.LE;
                        } else {
                            // increasing values.. we better watch for greater or equal
                            operator = TickerExpressions.GE;
                        }
                        // The condition compares the PRICE field of LAST ticks with the constant
                        // trigger using the chosen operator.
                        TickerExpressions.BooleanTickerExpression expression
                                = new TickerExpressions.BinaryOperatorBooleanTickerExpression(
                                operator,
                                QuoteEventDefinitionEditor.to(HistTick.Type.LAST, TickerExpressions.TickField.PRICE),
                                new TickerExpressions.ConstantDouble(triggerValue));
                        // The expression is bound to the view's account before the definition is
                        // added to the event tree.
                        quoteEventDefinition.setExpressionAndAccount(expression, view.getAccount());
                        environment.getEventTreeModel().addEventDefinition(quoteEventDefinition);
                    }
                    return;
                }
            }
            // Everything below reacts only to exact double clicks; single clicks outside the cases
            // above do nothing.
            if (e.getClickCount() != 2) {
                return;
            }
            // Only model columns 62 and 63 pass this check; 64 and above do not.
            if (colModelIx >= 62
                    && colModelIx < 64) {
                int rowViewIx = tab.rowAtPoint(e.getPoint());
                if (rowViewIx < 0) {
                    return;
                }
                int rowModelIx = tab.convertRowIndexToModel(rowViewIx);
                if (rowModelIx < 0) {
                    return;
                }
                InstrumentExchange ie = qsm.getPrimaryInstrumentExchangeAtRow(rowModelIx);
                if (ie == null) {
                    return;
                }
                // A new news view is created in the view's worksheet, and its filter is then
                // narrowed to the row's primary instrument.
                NewsView newsView = environment.createView(view.getWorksheet(), NewsView.getViewDescription(), null);
                NewsFilter filter = new NewsFilter();
                // Rejecting all instruments before accepting one leaves the filter matching this
                // instrument alone.
                FilterInstrument filterInstrument = (FilterInstrument) filter.getSubFilter("instrument");
                filterInstrument.rejectAllInstruments();
                filterInstrument.acceptInstrument(ie.getInstrument());
                newsView.setFilter(filter);
                return;
            }
        }
    }

    /**
     * Model columns passed to the click-trading base class: price and size of bid, ask and their
     * cumulative forms, eight entries in all.
     */
    private static int[] CLICK_TRADING_COLUMNS = {
            QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_PRICE, QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_SIZE,
            QuoteSheetModel.IX_BIDCUM + QuoteSheetModel.IXO_CUM_PRICE, QuoteSheetModel.IX_BIDCUM + QuoteSheetModel.IXO_CUM_SIZE,
            QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_PRICE, QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_SIZE,
            QuoteSheetModel.IX_ASKCUM + QuoteSheetModel.IXO_CUM_PRICE, QuoteSheetModel.IX_ASKCUM + QuoteSheetModel.IXO_CUM_SIZE
    };
    private final XTPEnvironment environment;
    /**
     * Table that receives this table's column model changes; null for standalone tables.
     */
    private final QuoteTable master;
    /**
     * Set while the quote connection is not ready; getForeground reads it to grey out text.
     */
    private boolean inactiveMode;

    /**
     * The defaults enable L2, disable drop support and make symbol and exchange cells editable.
     */
    public QuoteTable(XTPEnvironment environment) {
        this(environment, true, false, true);
    }

    public QuoteTable(XTPEnvironment environment, boolean l2Enabled, boolean dropSupport) {
        this(environment, l2Enabled, dropSupport, true);
    }

    /**
     * Standalone table with its own model; the transfer handler is installed only when drops are
     * wanted, and drag is enabled in every case.
     */
    public QuoteTable(XTPEnvironment environment, boolean l2Enabled, boolean dropSupport, boolean editable) {
        super(environment.clickTradingMouseListener, CLICK_TRADING_COLUMNS);
        this.environment = environment;
        this.master = null;
        qtInit(l2Enabled, editable);
        if (dropSupport) {
            setTransferHandler(new QuoteSheetModel.QSTransferHandler(environment));
        }
    }

    /**
     * Follower constructor: shares the given model, column model and row sorter, always with L2 on
     * and editors installed.
     */
    public QuoteTable(XTPEnvironment environment, QuoteTable master,
                      FilteredQuoteSheetModel tm, TableColumnModel cm, GeneralRowSorter<? extends GeneralTableModel> rowSorter) {
        super(environment.clickTradingMouseListener, CLICK_TRADING_COLUMNS);
        this.environment = environment;
        this.master = master;
        qtInit(true, true);
        setModel(tm);
        setColumnModel(cm);
        setRowSorter(rowSorter);
    }

    public QuoteSheetModel getQuoteSheet() {
        return ((FilteredQuoteSheetModel) getModel()).getQuoteSheet();
    }

    /**
     * Besides updating itself, a follower hands its column model and flag to the master, so both
     * tables keep identical columns.
     */
    @Override
    public void setColumnModelFromStyle(boolean columnModelFromStyle) {
        super.setColumnModelFromStyle(columnModelFromStyle);
        if (master != null) {
            // We have a master/follower configuration. Keep both column models in sync.
            master.setColumnModel(columnModel);
            master.setColumnModelFromStyle(columnModelFromStyle);
        }
    }

    /**
     * Registers renderers and editors by cell value class and subscribes to net status; each
     * constructor calls it exactly once.
     */
    private void qtInit(boolean l2Enabled, boolean editable) {
        setAutoResizeMode(AUTO_RESIZE_OFF);
        // Symbol renderers get this table while the matching editors get null; the numeric
        // argument and SymbolType differ per symbol kind.
        setDefaultRenderer(QuoteSheetModel.QSM_Symbol.class, new QuoteSymbolEditor(environment, this, 0, l2Enabled, QuoteSymbolEditor.SymbolType.TBMX, true));
        if (editable) {
            setDefaultEditor(QuoteSheetModel.QSM_Symbol.class,
                    new QuoteSymbolEditor(environment, null, 0, l2Enabled, QuoteSymbolEditor.SymbolType.TBMX, true));
        }
        setDefaultRenderer(QuoteSheetModel.QSM_InstrumentSymbol.class, new QuoteSymbolEditor(environment, this, 1, l2Enabled, QuoteSymbolEditor.SymbolType.TBMX, false));
        if (editable) {
            setDefaultEditor(QuoteSheetModel.QSM_InstrumentSymbol.class,
                    new QuoteSymbolEditor(environment, null, 1, l2Enabled, QuoteSymbolEditor.SymbolType.TBMX, false));
        }
        setDefaultRenderer(QuoteSheetModel.QSM_WKN.class, new QuoteSymbolEditor(environment, this, 4, l2Enabled, QuoteSymbolEditor.SymbolType.WKN, false));
        if (editable) {
            setDefaultEditor(QuoteSheetModel.QSM_WKN.class,
                    new QuoteSymbolEditor(environment, null, 4, l2Enabled, QuoteSymbolEditor.SymbolType.WKN, false));
        }
        setDefaultRenderer(QuoteSheetModel.QSM_MSPID.class, new QuoteSymbolEditor(environment, this, 3, l2Enabled, QuoteSymbolEditor.SymbolType.MSPID, false));
        if (editable) {
            setDefaultEditor(QuoteSheetModel.QSM_MSPID.class,
                    new QuoteSymbolEditor(environment, null, 3, l2Enabled, QuoteSymbolEditor.SymbolType.MSPID, false));
        }
        setDefaultRenderer(QuoteSheetModel.QSM_ISIN.class, new QuoteSymbolEditor(environment, this, 5, l2Enabled, QuoteSymbolEditor.SymbolType.ISIN, false));
        if (editable) {
            setDefaultEditor(QuoteSheetModel.QSM_ISIN.class,
                    new QuoteSymbolEditor(environment, null, 5, l2Enabled, QuoteSymbolEditor.SymbolType.ISIN, false));
        }
        // Value cells use an aging renderer; size, text, meta and exchange cells use the general
        // renderer, with meta cells built through its boolean constructor.
        setDefaultRenderer(QuoteSheetModel.QSM_Val.class, new QuoteAgingTableCellRenderer(environment));
        setDefaultRenderer(QuoteSheetModel.QSM_Size.class, new GeneralTableCellRenderer());
        setDefaultRenderer(QuoteSheetModel.QSM_Trend.class, new QuoteTrendRenderer());
        setDefaultRenderer(QuoteSheetModel.QSM_Text.class, new GeneralTableCellRenderer());
        setDefaultRenderer(QuoteSheetModel.QSM_Meta.class, new GeneralTableCellRenderer(true));
        setDefaultRenderer(QuoteSheetModel.QSM_ExchangeSymbol.class, new GeneralTableCellRenderer());
        if (editable) {
            // Exchange symbol and exchange name cells get combo-style editors only when the table
            // is editable.
            setDefaultEditor(QuoteSheetModel.QSM_ExchangeSymbol.class, new ExchangeTableCellEditor(new GeneralTableCellRenderer(false, true), false));
        }
        setDefaultRenderer(QuoteSheetModel.QSM_ExchangeName.class, new GeneralTableCellRenderer());
        if (editable) {
            setDefaultEditor(QuoteSheetModel.QSM_ExchangeName.class, new ExchangeTableCellEditor(new GeneralTableCellRenderer(false, true), false));
        }
        // The net status holds this table as a listener until cleanup runs.
        QuoteNetHandler.getNetStatus().addNetStatusListener(this);
        setDragEnabled(true);
        setDropMode(DropMode.INSERT_ROWS);
    }

    /**
     * Undoes the registration from qtInit; a discarded table that skips it stays reachable from
     * the net status.
     */
    public void cleanup() {
        QuoteNetHandler.getNetStatus().removeNetStatusListener(this);
    }

    /**
     * Header whose tooltip, for model column 60 only, sums the values in that column across all
     * model rows.
     */
    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new GeneralTableHeader(columnModel) {
            @Override
            public String getToolTipText(MouseEvent e) {
                int col = QuoteTable.this.columnAtX(e.getX());
                if (col >= 0) {
                    int colModel = QuoteTable.this.convertColumnIndexToModel(col);
                    if (colModel == 60) {
                        double profitSum = 0;
                        TableModel tm = QuoteTable.this.getModel();
                        int numValidities = 0, numValiditiesComplete = 0;
                        // Every non-null cell counts and adds its value, whether complete or not;
                        // the cells are cast to ValidatedValue.
                        for (int i = 0; i < tm.getRowCount(); i++) {
                            ValidatedValue vv = (ValidatedValue) tm.getValueAt(i, colModel);
                            if (vv != null) {
                                numValidities++;
                                if (vv.validity == ValidatedValue.VALIDITY_COMPLETE) {
                                    numValiditiesComplete++;
                                }
                                profitSum += vv.value;
                            }
                        }
                        String priceStr;
                        // Example: three values with two complete gives the estimated format; none
                        // complete gives "?"; all complete, or no values at all, gives the plain
                        // formatted sum.
                        if (numValiditiesComplete == numValidities) {
                            priceStr = Util.formatPrice(profitSum);
                        } else if (numValiditiesComplete == 0) {
                            priceStr = "?";
                        } else {
                            priceStr = MessageFormat.format(Messages.getString("QuoteSheetView.estimatedPriceFormat"),
                                    new Object[]{Util.formatPrice(profitSum)});
                        }
                        return MessageFormat.format(Messages.getString("QuoteSheetView.totalPnLToolTipFormat"), new Object[]{priceStr});
                    }
                }
                return null;
            }
        };
    }

    /**
     * Returns a per-cell tooltip chosen by model column, or null outside any row or for columns
     * without a tooltip.
     */
    @Override
    public String getToolTipText(MouseEvent e) {
        int rowViewIx = rowAtPoint(e.getPoint());
        if (rowViewIx == -1) return null;
        int col = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
        switch (col) {
            case QuoteSheetModel.IX_SYMBOL:
            case QuoteSheetModel.IX_INSTRUMENT_SYMBOL:
            case QuoteSheetModel.IX_MSPID:
            case QuoteSheetModel.IX_ISIN:
            // Symbol-like columns show the instrument's name when the entry's lookup has resolved
            // an instrument exchange.
            case QuoteSheetModel.IX_RIC: {
                QuoteSheetModel.TickerEntry tv = getQuoteSheet().getTickerEntryAtRow(convertRowIndexToModel(rowViewIx));
                if (tv != null) {
                    InstrumentExchange ie = tv.getLookup(null).getInstrumentExchange();
                    if (ie != null) {
                        return ie.getInstrument().getName();
                    }
                }
                break;
            }
            // Bid and ask columns delegate with flags for side and cumulative form, matching the
            // columns in CLICK_TRADING_COLUMNS.
            case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_PRICE:
            case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_SIZE:
                return getToolTipTextForClickTradingFields(col, rowViewIx, true, false);
            case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_PRICE:
            case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_SIZE:
                return getToolTipTextForClickTradingFields(col, rowViewIx, false, false);
            case QuoteSheetModel.IX_BIDCUM + QuoteSheetModel.IXO_CUM_PRICE:
            case QuoteSheetModel.IX_BIDCUM + QuoteSheetModel.IXO_CUM_SIZE:
                return getToolTipTextForClickTradingFields(col, rowViewIx, true, true);
            case QuoteSheetModel.IX_ASKCUM + QuoteSheetModel.IXO_CUM_PRICE:
            case QuoteSheetModel.IX_ASKCUM + QuoteSheetModel.IXO_CUM_SIZE:
                return getToolTipTextForClickTradingFields(col, rowViewIx, false, true);
            // Both latest-news columns show the compact modified date and headline of the
            // instrument's latest news, if any exists.
            case QuoteSheetModel.IX_LATEST_NEWS + QuoteSheetModel.IXO_NEWS_MODIFIED_TIME:
            case QuoteSheetModel.IX_LATEST_NEWS + QuoteSheetModel.IXO_NEWS_HEADLINE: {
                QuoteSheetModel.TickerEntry tv = getQuoteSheet().getTickerEntryAtRow(convertRowIndexToModel(rowViewIx));
                if (tv != null) {
                    InstrumentExchange ie = tv.getLookup(null).getInstrumentExchange();
                    if (ie != null) {
                        News latestNews = environment.getNewsManager().getLatestNewsByInstrumentID(ie.getInstrument().getID());
                        if (latestNews != null) {
                            return MessageFormat.format(Messages.getString("QuoteSheetView.newsToolTipFormat"),
                                    new Object[]{Util.formatDateCompact(latestNews.getModified()), latestNews.getHeadline()}
                            );
                        }
                    }
                }
                break;
            }
            // The note tooltip appears only for entries whose l is 0.
            case QuoteSheetModel.IX_NOTE: {
                QuoteSheetModel.TickerEntry tv = getQuoteSheet().getTickerEntryAtRow(convertRowIndexToModel(rowViewIx));
                if (tv != null && tv.l == 0) {
                    Instrument instrument = tv.getLookup(null).getInstrument();
                    if (instrument != null) {
                        return environment.getInstrumentNotes().getInstrumentNote(instrument);
                    }
                }
            }
            break;
        }
        return null;
    }

    // Reports the whole row selection, regardless of individual row selection mode.
    @Override
    public int getSelectedRow() {
        // Individual row mode is switched off only for the base query and restored before
        // returning, so the selection model keeps its mode.
        GroupingListSelectionModel qlsm = (GroupingListSelectionModel) getSelectionModel();
        boolean wasIRS = qlsm.isIndividualRowsSelected();
        qlsm.setIndividualRowsSelected(false);
        int row = super.getSelectedRow();
        qlsm.setIndividualRowsSelected(wasIRS);
        return row;
    }

    // Reports the whole row selection, regardless of individual row selection mode.
    @Override
    public int[] getSelectedRows() {
        GroupingListSelectionModel qlsm = (GroupingListSelectionModel) getSelectionModel();
        boolean wasIRS = qlsm.isIndividualRowsSelected();
        qlsm.setIndividualRowsSelected(false);
        int[] rows = super.getSelectedRows();
        qlsm.setIndividualRowsSelected(wasIRS);
        return rows;
    }

    // Clicks into click trading columns select individual rows only.
    @Override
    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
        // Without an account, or in customer_cd mode, selection behaves like a plain table.
        if (environment.getAccountManager().isAccountless() || XTPMain.customer_cd) {
            super.changeSelection(rowIndex, columnIndex, toggle, extend);
            return;
        }
        boolean irs = false;
        int col = convertColumnIndexToModel(columnIndex);
        switch (col) {
            case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_PRICE:
            case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_SIZE:
            case QuoteSheetModel.IX_BIDCUM + QuoteSheetModel.IXO_CUM_PRICE:
            case QuoteSheetModel.IX_BIDCUM + QuoteSheetModel.IXO_CUM_SIZE: {
                // The entry is looked up with rowIndex as passed in; only rows with an entry
                // switch to individual row selection.
                QuoteSheetModel.TickerEntry entry = getQuoteSheet().getTickerEntryAtRow(rowIndex);
                if (entry != null) {
                    irs = true;
                }
                break;
            }
            case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_PRICE:
            case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_SIZE:
            case QuoteSheetModel.IX_ASKCUM + QuoteSheetModel.IXO_CUM_PRICE:
            case QuoteSheetModel.IX_ASKCUM + QuoteSheetModel.IXO_CUM_SIZE: {
                QuoteSheetModel.TickerEntry entry = getQuoteSheet().getTickerEntryAtRow(rowIndex);
                if (entry != null) {
                    irs = true;
                }
                break;
            }
        }
        // Toggle and extend are cleared so Ctrl or Shift clicks in trading columns still select
        // one row; the mode is set on every call, so a click elsewhere resets it to false.
        if (irs) {
            toggle = false;
            extend = false;
        }
        ((GroupingListSelectionModel) getSelectionModel()).setIndividualRowsSelected(irs);
        super.changeSelection(rowIndex, columnIndex, toggle, extend);
    }

    /**
     * While inactive all text is light grey, whatever foreground is set.
     */
    @Override
    public Color getForeground() {
        if (inactiveMode) {
            return Color.LIGHT_GRAY;
        }
        return super.getForeground();
    }

    /**
     * Shows the drop line under the table's rows; set by callers during drag and drop.
     */
    private boolean isDropLineVisible = false;

    /**
     * Repaints at once so the line appears or disappears without waiting for other changes.
     */
    public void setDropLineVisible(boolean isDropLineVisible) {
        this.isDropLineVisible = isDropLineVisible;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!isDropLineVisible) {
            return;
        }
        // draw drop line
        g.setColor(UIManager.getColor("Table.dropLineColor"));
        // The line is three pixels high, starting one pixel above the last row's top edge and
        // spanning the full table width.
        Rectangle rect = getCellRect(getRowCount() - 1, 0, true);
        g.fillRect(0, rect.y - 1, getWidth(), 3);
    }

    /**
     * A connection that is not ready switches to inactive mode; the repaint applies the grey
     * foreground.
     */
    @Override
    public void netConnStateUpdated(NetStatus netStatus) {
        inactiveMode = !netStatus.isReady();
        repaint();
    }

    /**
     * Status and latency updates do not change the table.
     */
    @Override
    public void netStatusUpdated(NetStatus netStatus) {

    }

    @Override
    public void netLatencyInfoUpdated(NetStatus netStatus) {

    }

    /**
     * Builds the click-trading tooltip for one bid or ask cell, passing along how many own orders
     * sit at that price.
     */
    private String getToolTipTextForClickTradingFields(int colModelIx, int rowViewIx, boolean typeBid, boolean cumulative) {
        FilteredQuoteSheetModel model = (FilteredQuoteSheetModel) getModel();
        QuoteSheetModel qs = model.getQuoteSheet();
        QuoteSheetModel.TickerEntry tv = qs.getTickerEntryAtRow(convertRowIndexToModel(rowViewIx));
        // The exchange comes from the column, since different columns can refer to different
        // exchanges.
        Exchange exchange = qs.getExchangeAtColumn(colModelIx);
        if (tv != null) {
            InstrumentExchange ie = tv.getLookup(null).getInstrumentExchange();
            Ticker.AgingOwnOrderTick tick = typeBid ?
                    tv.getBidTick(environment, exchange, model.getFilter(), model.getAccount()) :
                    tv.getAskTick(environment, exchange, model.getFilter(), model.getAccount());
            // The order count is 0 when there is no tick or the tick reports no own orders.
            Order[] ownOrders = tick == null ? null : tick.getOwnOrders(model.getFilter());
            return XTPUtilities.getClickTradingToolTipText(environment.getClickTradingSettings(),
                    environment.getPriceCheckSettings(),
                    ie, typeBid, cumulative, ownOrders == null ? 0 : ownOrders.length);
        }
        return null;
    }

}
