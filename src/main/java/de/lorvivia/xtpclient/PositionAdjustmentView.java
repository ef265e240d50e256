/*
 * Shows position-adjustment orders in a sortable table and lets the user enter new adjustments
 * through a cut-down order line or remove selected ones. The constructor chains an OrderBookModel
 * through a caching table model into a GeneralTable, adds Select All, Deselect All and Remove
 * buttons, then loads settings and shows the order line. Entries from that order line go through
 * ADJUSTMENT_SENDER, which sends a position adjustment rather than an order. Button enablement is
 * recomputed after every selection or table-model change. The range from rangeChanged and the
 * filter from filterChanged are pushed into the model, and cleanup disposes it.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.SionBorders;
import de.lorvivia.clienttoolkit.table.GeneralCachingTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableColumn;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.toolkit.Currency;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderChangeParams;
import de.lorvivia.xtpclient.orderentry.OrderStrategyParams;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderBasicStatus;
import de.lorvivia.xtpclient.orders.OrderExpiry;
import de.lorvivia.xtpclient.settings.OrderLineConfig;
import de.lorvivia.xtpclient.table.ColumnDef;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class PositionAdjustmentView extends XTPView {
    private static final Logger logger = Logger.getLogger(PositionAdjustmentView.class.getName());

    private static final Description<PositionAdjustmentView> VIEW_DESCRIPTION = new Description<PositionAdjustmentView>(
            "positionAdjustment",
            "PositionAdjustmentView.viewName",
            PositionAdjustmentView.class,
            EnumSet.of(Description.Flag.HAS_RANGE, Description.Flag.OEPROHIBIT, Description.Flag.HAS_ACCOUNT, Description.Flag.REQUIRES_ACCOUNT, Description.Flag.REQUIRES_EXPLICIT_ENABLE),
            "positionAdjustment", "positionAdjustment");

    public static Description<PositionAdjustmentView> getViewDescription() {
        return VIEW_DESCRIPTION;
    }

    /**
     * Keeps only the columns whose model indexes are listed and puts them in the listed order.
     * Example: columns with model indexes 0 to 4 and arguments (3, 1) leave column 3 followed by
     * column 1. An index with no column is skipped because the lookup returns null. A repeated
     * index moves its column to the end again, so (3, 1, 3) gives 1, 3.
     */
    public static void allowColumns(GeneralTableColumnModel columnModel,
            int... columnModelIndexes) {
        int[] sortedColumnModelIndexes = new int[columnModelIndexes.length];
        System.arraycopy(columnModelIndexes, 0, sortedColumnModelIndexes, 0, columnModelIndexes.length);
        // binarySearch needs a sorted array; the sort works on a copy so the caller's order
        // survives for the reordering loop below.
        Arrays.sort(sortedColumnModelIndexes);

        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            GeneralTableColumn column = columnModel.getColumn(i);
            if (Arrays.binarySearch(sortedColumnModelIndexes, column.getModelIndex()) < 0) {
                columnModel.removeColumn(column);
                // Removing a column shifts the later ones down by one, so the index steps back;
                // without this the column after each removed one would never be checked.
                i--;
            }
        }

        // Removing each listed column and re-adding it appends it at the end, so after the loop
        // the columns follow the argument order.
        for (int columnModelIndex : columnModelIndexes) {
            GeneralTableColumn column = columnModel.getColumnByModelIndex(columnModelIndex);
            if (column != null) {
                columnModel.removeColumn(column);
                columnModel.addColumn(column);
            }
        }
    }

    /**
     * Turns an order-line submission into a position adjustment. Only account, time, type,
     * instrument, currency, size, price, comment and client source are passed on, and every other
     * parameter is ignored. A true result from sendPositionAdjustment maps to OK, and anything
     * else maps to ERROR.
     */
    public static final OrderEntryPanel.Sender ADJUSTMENT_SENDER = new OrderEntryPanel.Sender() {
        public Order.OrderActionResult sendOrder(OrderCheck.OrderParams orderParams, Instrument instrument, InstrumentExchange instrumentExchange, Currency currency, String route, int visibleSize, OrderExpiry expiry, String externid, long orderTimestamp, double ocoStop, boolean ocoStopAbsolute, int stopmode, int minbeatsize, String comment, int openingclosing, boolean secondarySize, OrderStrategyParams strategyParams, Date time, OrderCheck orderCheck, String clientSource) {
            boolean rc = TradeNetHandler.sendPositionAdjustment(orderParams.account, time, orderParams.type, instrument, currency, orderParams.size, orderParams.price, comment, clientSource);
            return rc ? Order.OrderActionResult.OK : Order.OrderActionResult.ERROR;
        }

        // This sender does not support changing an order: it logs at severe level and always
        // returns ERROR.
        public Order.OrderActionResult changeOrder(OrderChangeParams change, OrderCheck orderCheck, String clientSource) {
            logger.severe("Shouldn't have got here");
            return Order.OrderActionResult.ERROR;
        }
    };

    private final OrderBookModel model;
    private GeneralTable table;
    private JButton selectAllBut;
    private JButton clearSelectionBut;
    private JButton cancelBut;

    public PositionAdjustmentView(XTPEnvironment environment, UElement viewEl) {
        super(environment, VIEW_DESCRIPTION);
        model = new OrderBookModel(environment, BookRequestManager.PartialGroupMatchMode.INCLUDE_ALL);
        // The initial range runs from marker 0 up to NOW; rangeChanged replaces it later.
        model.setRange(new AbsoluteHistoryRange(new HistoryMarker(0L), HistoryMarker.NOW));
        GeneralCachingTableModel<OrderBookModel> cachingModel = new GeneralCachingTableModel<OrderBookModel>(model);
        table = new GeneralTable(cachingModel);
        // The sorter is built on the caching model, the same model the table shows, so view rows
        // must be converted to model rows before looking up orders.
        table.setRowSorter(ColumnDef.createRowSorter(cachingModel, OrderBookModel.COLUMN_DEFS));
        model.setTable(table);
        table.setName("table");
        // With auto-resize off, columns keep their widths and the scroll pane scrolls horizontally
        // instead of squeezing them.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        add(new GeneralTableScrollPane(table), BorderLayout.CENTER);

        selectAllBut = new JButton(new AbstractAction("Select All") {
            public void actionPerformed(ActionEvent e) {
                table.selectAll();
            }
        });
        selectAllBut.setName("selectAllBut");
        clearSelectionBut = new JButton(new AbstractAction("Deselect All") {
            public void actionPerformed(ActionEvent e) {
                table.clearSelection();
            }
        });
        clearSelectionBut.setName("clearSelectionBut");
        cancelBut = new JButton(new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent e) {
                // Each selected view row is converted to a model index before the lookup, because
                // the sorter may reorder rows. Orders already TERMINATED_WITHOUT_EXECS are
                // skipped. Every other selected order gets a cancel request tagged with this
                // view's ID.
                int rn = model.getRowCount();
                for (int rowViewIx = 0; rowViewIx < rn; rowViewIx++) {
                    if (table.isRowSelected(rowViewIx)) {
                        Order o = model.getOrderAtRow(table.convertRowIndexToModel(rowViewIx));
                        if (o.getCurrentSimplifiedStatus() != OrderBasicStatus.TERMINATED_WITHOUT_EXECS) {
                            TradeNetHandler.cancelOrder(o.getID(), VIEW_DESCRIPTION.getID());
                        }
                    }
                }
            }
        });
        cancelBut.setName("cancelBut");
        cancelBut.setBorder(SionBorders.getRoundButtonBorder());

        JPanel controlPanel = new JPanel(new Lameout());
        GBCHelper gbc = new GBCHelper();
        controlPanel.add(selectAllBut, gbc.insets(2, 2, 2, 1));
        controlPanel.add(clearSelectionBut, gbc.insets(2, 1, 2, 3));
        controlPanel.add(cancelBut, gbc.insets(2, 1, 2, 1));

        add(controlPanel, BorderLayout.SOUTH);

        // loadSettings also installs the default sort key on the table, so the table must exist
        // before this call.
        loadSettings(viewEl);
        setOrderLineShown(true);

        // Sets the initial button state before any selection or model event has fired; with an
        // empty table all three buttons start disabled.
        verifyControlPanelActivations();
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                verifyControlPanelActivations();
            }
        });
        table.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                verifyControlPanelActivations();
            }
        });
        setAccountFilterOverridden(true);
    }

    /**
     * Select All is enabled only when there are rows and not all of them are selected. The other
     * two buttons need at least one selected row. Example: 5 rows with 5 selected disables Select
     * All and enables the others, and 0 rows disables all three.
     */
    private void verifyControlPanelActivations() {
        int selectedRowCount = table.getSelectedRowCount();
        int tableRowCount = table.getRowCount();
        selectAllBut.setEnabled(tableRowCount != 0 && selectedRowCount != tableRowCount);
        clearSelectionBut.setEnabled(selectedRowCount != 0);
        cancelBut.setEnabled(selectedRowCount != 0);
    }

    /**
     * The default range is today. The model's starting range in the constructor covers everything
     * from marker 0 until this or another range arrives through rangeChanged.
     */
    public HistoryRange getDefaultRange() {
        return HistoryRange.TODAY;
    }

    public void rangeChanged(HistoryRange range) {
        model.setRange(range);
    }

    public GeneralTable getStyledTable() {
        return table;
    }

    /**
     * Restricts the inherited order line to time, instrument, size, limit, currency and comment,
     * in that order, and stops the user from changing that layout. It skips order checks, allows
     * neither market orders nor negative limits, and routes submissions to ADJUSTMENT_SENDER.
     */
    protected OrderEntryPanel createOrderLine() {
        final OrderEntryPanel oep = super.createOrderLine();
        OrderLineConfig oepSetting = new OrderLineConfig("Adjustment");
        oepSetting.fields.clear();
        oepSetting.fields.add(OrderLineConfig.TIME_FIELD);
        oepSetting.fields.add(OrderLineConfig.INSTRUMENT_FIELD);
        oepSetting.fields.add(OrderLineConfig.SIZE_FIELD);
        oepSetting.fields.add(OrderLineConfig.LIMIT_FIELD);
        oepSetting.fields.add(OrderLineConfig.CURRENCY_FIELD);
        oepSetting.fields.add(OrderLineConfig.COMMENT_FIELD);
        oep.setConfig(oepSetting);
        oep.setConfigModifiable(false);
        oep.setSender(ADJUSTMENT_SENDER);
        oep.setUnchecked(true);
        oep.setUseInstrument(true);
        oep.setNegativeLimitEntryAllowed(false);
        oep.setMarketAllowed(false);
        return oep;
    }

    /**
     * The incoming filter must be a CompositeOrderFilterer; any other type fails the cast. The
     * overridden filterer is shown in the filter panel when one exists and is always applied to
     * the model.
     */
    public void filterChanged(final Filter filter, int changeType) {
        CompositeOrderFilterer overriddenFilter = createOverriddenOrderFilterer((CompositeOrderFilterer) filter);
        if (filterPanel != null) {
            filterPanel.setFilter(overriddenFilter);
        }
        model.setFilter(overriddenFilter);
    }

    public void loadSettings(UElement viewEl) {
        // Sorts by creation column, newest first. This is set before super.loadSettings runs, so
        // anything applied there to the sorter comes after this default.
        table.getGeneralRowSorter().setSortKeys(Arrays.asList(
                new GeneralRowSorter.SortKey(OrderBookModel.COLDEF_CREATED.columnIx, GeneralSortOrder.DESCENDING)
        ));
        super.loadSettings(viewEl);
    }

    /**
     * Disposes only the model; the table and buttons are left as they are.
     */
    public void cleanup() {
        model.dispose();
    }
}
