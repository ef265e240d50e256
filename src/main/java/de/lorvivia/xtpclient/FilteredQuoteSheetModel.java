/*
 * Presents a QuoteSheetModel as a table. It works in one of two modes. With level 2 enabled, rows
 * pass through to the sheet one to one and grouping is delegated to it. With level 2 disabled,
 * only top-level ticker entries are shown, through a row map rebuilt from the sheet's entries.
 * Every cell query maps its row first and then delegates to the sheet, passing the order filter,
 * positions model and account where values or styles depend on them. A positions model is created
 * when the sheet subscribes tickers, if positions are enabled, and disposed when it unsubscribes;
 * its table and datastate events are forwarded. setQuoteSheet must run before cell queries, since
 * most of them use the sheet and the row map directly.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.filter.QuoteSheetFilter;
import de.lorvivia.xtpclient.groupingtable.GroupingTableModel;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerHelper;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class FilteredQuoteSheetModel extends XTPTableModel implements GroupingTableModel {

    private final static Logger logger = Logger.getLogger(FilteredQuoteSheetModel.class.getName());
    /** Registered on the old quote sheet while our own listener is being
     *  removed from it, and removed again once the new quote sheet is set.
     */
    private final static TableModelListener DUMMY_QUOTESHEET_LISTENER =
            new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent e) {
                }
            };

    private final XTPEnvironment environment;
    private CompositeOrderFilterer filter;
    private PositionsModel positionsModel;
    private Account account;
    private QuoteSheetModel quoteSheet;
    /**
     * Relays the positions model's datastate notifications as this model's own, so views watching
     * this table see the loading progress and errors of the positions it shows.
     */
    private DatastateListener positionsModelDatastateListener = new DatastateListener() {
        @Override
        public void datastateBeginChange() {
            fireDatastateBeginChange();
        }

        @Override
        public void datastateProgress(double percent) {
            fireDatastateProgress(percent);
        }

        @Override
        public void datastateEndChange() {
            fireDatastateEndChange();
        }

        @Override
        public void datastateError(String errDesc) {
            fireDatastateError(errDesc);
        }
    };
    /**
     * Positions feed into cell values and styles, so any positions change marks every row as
     * updated rather than mapping the event's own rows.
     */
    private TableModelListener positionsModelListener = new TableModelListener() {

        @Override
        public void tableChanged(TableModelEvent e) {
            fireTableRowsUpdated(0, getRowCount()-1);
        }

    };
    /**
     * Rebuilds the row map before forwarding, so listeners reading the row count or cells during
     * the event already get the new mapping. The event itself is forwarded with the sheet's row
     * indices unchanged.
     */
    private TableModelListener quoteSheetListener = new TableModelListener() {

        @Override
        public void tableChanged(TableModelEvent e) {
            if (!l2Enabled) {
                updateRowMap();
            }
            fireTableChanged(e);
        }
    };
    /**
     * When true, rows map one to one onto the quote sheet and grouping is delegated. When false,
     * only top-level entries are shown and the grouping methods report no groups.
     */
    private boolean l2Enabled;
    /**
     * Maps each visible row to the index of a level-0 ticker entry, followed by one guard element
     * equal to the number of entries; for entry levels 0,1,1,0,0,1 it is [0,3,4,6]. Only built and
     * read while level 2 is disabled.
     */
    private List<Integer> rowList;
    private boolean positionsEnabled;
    private final QuoteSheetModel.TickerSubscriptionListener quoteSheetSubscriptionListener = new QuoteSheetModel.TickerSubscriptionListener() {
        @Override
        public void tickersSubscribed() {
            // The positions model is created once per subscription cycle and only if positions are
            // enabled; it is configured to include the portfolio and instrument sums.
            if (positionsModel==null && positionsEnabled) {
                positionsModel = new PositionsModel(environment);
                positionsModel.addTableModelListener(positionsModelListener);
                positionsModel.addDatastateListener(positionsModelDatastateListener);
                positionsModel.setIncludePortfolio(true);
                positionsModel.setInstrumentSumsShown(true);
            }
            // Runs on every subscription, also when the positions model already exists, so its
            // instrument filter follows the tickers now subscribed.
            updatePortfolioInstruments(quoteSheet.getSubscribedTickers());
        }

        @Override
        public void tickersUnsubscribed() {
            if (positionsModel!=null) {
                // While the positions model still reports running work, an end-change is fired
                // first, so the begin-change relayed from it is closed before the model is
                // disposed.
                if (getRunningCount()>0) {
                    fireDatastateEndChange();
                }
                positionsModel.dispose();
                positionsModel = null;
            }
        }
    };

    /**
     * Only stores the settings; the row map and positions model stay unset until setQuoteSheet is
     * given a sheet.
     */
    public FilteredQuoteSheetModel(XTPEnvironment environment, boolean l2Enabled, boolean positionsEnabled) {
        super(QuoteSheetModel.COLUMN_DEFS);
        this.environment = environment;
        this.l2Enabled = l2Enabled;
        this.positionsEnabled = positionsEnabled;
    }

    public Account getAccount() {
        return account;
    }

    public QuoteSheetModel getQuoteSheet() {
        return quoteSheet;
    }

    public void setQuoteSheet(QuoteSheetModel quoteSheet) {
        if (quoteSheet != this.quoteSheet) {
            QuoteSheetModel oldQuoteSheet = this.quoteSheet;
            if (oldQuoteSheet!=null) {
                // The dummy listener sits on the old sheet from before our listener is removed
                // until after the new sheet is wired up, so the old sheet keeps at least one table
                // listener throughout the switch.
                oldQuoteSheet.addTableModelListener(DUMMY_QUOTESHEET_LISTENER);
                oldQuoteSheet.removeTableModelListener(quoteSheetListener);
                oldQuoteSheet.removeTickerSubscriptionListener(quoteSheetSubscriptionListener);
                // Called directly because the subscription listener is already detached from the
                // old sheet; this disposes the positions model built for it.
                quoteSheetSubscriptionListener.tickersUnsubscribed();
            }
            this.quoteSheet = quoteSheet;
            if (quoteSheet!=null) {
                quoteSheet.addTableModelListener(quoteSheetListener);
                quoteSheet.addTickerSubscriptionListener(quoteSheetSubscriptionListener);
                // A sheet that already has subscribed tickers gets its positions model and filter
                // set up now, instead of waiting for a subscription event.
                if (quoteSheet.getSubscribedTickers().size()>0) {
                    quoteSheetSubscriptionListener.tickersSubscribed();
                }
            }
            if (oldQuoteSheet!=null) {
                oldQuoteSheet.removeTableModelListener(DUMMY_QUOTESHEET_LISTENER);
            }
            // The row map is rebuilt before the data-changed event, so listeners that react to the
            // event read the row map of the new sheet.
            if (!l2Enabled) {
                updateRowMap();
            }
            fireTableDataChanged();
        }
    }

    /**
     * With level 2 disabled, a visible row is first mapped to its top-level entry.
     */
    public QuoteSheetModel.TickerEntry getTickerEntryAtRow(int row) {
        if (quoteSheet==null) {
            return null;
        } else {
            if (!l2Enabled) {
                row = getL2FilteredRow(row);
            }
            return quoteSheet.getTickerEntryAtRow(row);
        }
    }

    @Override
    public int getGroupSubMemberCount(int groupLevel, int rowModelIndex) {
        // Level 2 disabled means no grouping, so 0 is returned; otherwise the sheet's level-0
        // grouping answers, whatever groupLevel asks.
        if (quoteSheet!=null && l2Enabled) {
            return quoteSheet.getGroupSubMemberCount(0, rowModelIndex);
        } else {
            return 0;
        }
    }

    @Override
    public int getGroupLevels() {
        // A single grouping level, which is why every call into the sheet passes level 0.
        return 1;
    }

    @Override
    public int getGroupMemberIndex(int groupLevel, int rowModelIndex) {
        if (quoteSheet!=null && l2Enabled) {
            return quoteSheet.getGroupMemberIndex(0, rowModelIndex);
        } else {
            return 0;
        }
    }

    @Override
    public boolean isGrouped(int groupLevel, int rowModelIndex) {
        if (quoteSheet!=null && l2Enabled) {
            // With the global flag set, the sheet alone decides grouping. Otherwise a row counts
            // as grouped only if its instrument is level-2 capable or has own orders in its books.
            if(XTPMain.quoteSheet_groupExpansionWithoutOwnOrderOrL2) {
                return quoteSheet.isGrouped(0, rowModelIndex);
            }else {
                if (hasL2OrOwnOrders(rowModelIndex)) {
                    return true;
                } else {
                    // A row rejected here that still has sub-members in the sheet gets
                    // toggleGroupExpanded called on the sheet, as a side effect of this query.
                    if (quoteSheet.getGroupSubMemberCount(groupLevel, rowModelIndex) > 0) {
                        quoteSheet.toggleGroupExpanded(groupLevel, rowModelIndex);
                    }
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isRelated(int groupLevel, int rowModelIndex1, int rowModelIndex2) {
        if (quoteSheet==null) {
            return false;
        } else {
            return quoteSheet.isRelated(0, rowModelIndex1, rowModelIndex2);
        }
    }

    @Override
    public void toggleGroupExpanded(int groupLevel, int rowModelIndex) {
        // Forwarded only for rows that isGrouped accepts; calling isGrouped may itself toggle the
        // sheet as described there.
        if (isGrouped(groupLevel, rowModelIndex)) {
            quoteSheet.toggleGroupExpanded(0, rowModelIndex);
        }
    }

    @Override
    public void setGroupSubMemberCount(int groupLevel, int row, int maxLevel) {
        if (isGrouped(groupLevel, row)) {
            quoteSheet.setGroupSubMemberCount(0, row, maxLevel);
        }
    }

    /**
     * Set only while updatePortfolioInstruments runs, so a nested call made while the filter is
     * rebuilt and handed to the positions model returns at once.
     */
    boolean updating;

    private void updateRowMap() {
        // A fresh list is assigned even without a sheet, so rowList is never null after the first
        // call.
        rowList = new ArrayList<Integer>();
        if (quoteSheet==null) {
            return;
        } //cant do map
        int theircnt=0;
        for (QuoteSheetModel.TickerEntry te: quoteSheet.getTickerEntries()) {
            if (te.l==0) {
                rowList.add(theircnt);
            }
            theircnt++;
        }
        // The guard makes a row past the last top-level entry map to one past the last entry.
        // getRowCount returns rowList.size(), so the guard is counted as a row.
        rowList.add(theircnt); //guard
    }

    private int getL2FilteredRow(int row) {
        return getL2FilteredRow(row, true);
    }

    /**
     * Negative rows pass through unchanged. Rows at or past the list end take the guard value,
     * logging a warning unless this is suppressed. With [0,3,4,6], row 1 gives 3 and row 9 gives
     * 6.
     */
    private int getL2FilteredRow(int row, boolean warnIfBogusRow) {
        if (row<0) {
            return row;
        }
        Integer filteredRow;
        if (row>=rowList.size()) {
            if (warnIfBogusRow) {
                logger.warning("L2 row filtering asked for non-existent row "+row);
            }
            filteredRow = rowList.get(rowList.size()-1);
        } else {
            filteredRow = rowList.get(row);
        }
        if (filteredRow==null) {
            return 0;
        } else {
            return filteredRow;
        }
    }

    private boolean hasL2OrOwnOrders(int row) {
        QuoteSheetModel.TickerEntry tickerEntry = getTickerEntryAtRow(row);
        if (tickerEntry==null) {
            return false;
        } else {
            Ticker ticker = tickerEntry.getTickerGroup().getTicker(environment, null);
            if (ticker==null) {
                return false;
            } else {
                InstrumentExchange instrumentExchange = ticker.getInstrumentExchange();
                // Level-2 capable instruments count at once, without looking at the order books.
                if (instrumentExchange.isLevel2QuoteCapable()) {
                    return true;
                } else {
                    // Own orders matching the filter and account are merged into the ask book
                    // here, and into the bid book below, with true for asks and false for bids.
                    // Any tick whose own-orders flag is not OWNORDER_NONE makes the row count.
                    Ticker.AgingOwnOrderTick[] askBook = TickerHelper.addOwnOrders(environment, instrumentExchange,
                            ticker.getAskBook(account), ticker.getAsk(account), filter, account, true);
                    if (askBook!=null) {
                        for (Ticker.AgingOwnOrderTick ask : askBook) {
                            if (ask.getOwnOrdersFlag(filter)!=Ticker.AgingOwnOrderTick.OWNORDER_NONE) {
                                return true;
                            }
                        }
                    }
                    Ticker.AgingOwnOrderTick[] bidBook = TickerHelper.addOwnOrders(environment, instrumentExchange,
                            ticker.getBidBook(account), ticker.getBid(account), filter, account, false);
                    if (bidBook!=null) {
                        for (Ticker.AgingOwnOrderTick bid : bidBook) {
                            if (bid.getOwnOrdersFlag(filter)!=Ticker.AgingOwnOrderTick.OWNORDER_NONE) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }
        }
    }

    public CompositeOrderFilterer getFilter() {
        return filter;
    }

    public void setAccount(Account account) {
        // Cells take the account into their values and styles, so all rows are marked updated; the
        // positions model is not touched.
        this.account = account;
        if (quoteSheet!=null) {
            fireTableRowsUpdated(0, getRowCount()-1);
        }
    }

    public void setFilter(CompositeOrderFilterer filter) {
        // Only the account sub-filter of the given filterer is copied into a fresh
        // QuoteSheetFilter; its other criteria do not apply here. A null filterer fails on this
        // call.
        QuoteSheetFilter newFilter = new QuoteSheetFilter();
        newFilter.replaceSubFilter(filter.getSubFilter("account"));
        this.filter = newFilter;
        if (quoteSheet!=null) {
            // The new filter's instrument sub-filter is then filled from the subscribed tickers
            // and handed to the positions model.
            updatePortfolioInstruments(quoteSheet.getSubscribedTickers());
            fireTableRowsUpdated(0, getRowCount()-1);
        }
    }

    public int getRunningCount() {
        if (positionsModel==null) {
            return 0;
        } else {
            return positionsModel.getRunningCount();
        }
    }

    private void updatePortfolioInstruments(Set<Ticker> tickers) {
        // Does nothing without a positions model or while an update is already running.
        if (!updating && positionsModel!=null) {
            updating=true;
            if (filter != null) {
                // Expects the instrument sub-filter to be a FilterInstrument. It is reset to
                // reject everything and then opened for each subscribed ticker's instrument,
                // skipping null tickers.
                FilterInstrument filterInstrument = (FilterInstrument) filter.getSubFilter("instrument");
                filterInstrument.rejectAllInstruments();
                for (Ticker t : tickers) {
                    if (t != null) {
                        filterInstrument.acceptInstrument(t.getInstrumentExchange().getInstrument());
                    }
                }
                positionsModel.setFilter(filter);
            }
            updating=false;
        }
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Columns come from the sheet; reaching this branch with assertions enabled fails the
        // assertion.
        if (quoteSheet==null) {
            assert false : "Shouldn't get here";
            return null;
        } else {
            return quoteSheet.getColumnClass(column);
        }
    }

    @Override
    public String getColumnID(int column) {
        return quoteSheet.getColumnID(column);
    }

    @Override
    public String getColumnName(int column) {
        return quoteSheet.getColumnName(column);
    }

    @Override
    public String getColumnDescription(int column) {
        return quoteSheet.getColumnDescription(column);
    }

    @Override
    public int getColumnCount() {
        if (quoteSheet==null) {
            assert false : "Shouldn't get here";
            return 0;
        } else {
            return quoteSheet.getColumnCount();
        }
    }

    @Override
    public Class<?> getCellClass(int row, int column) {
        // The row is mapped when level 2 is disabled, as in every cell method below.
        if (!l2Enabled) {
            row = getL2FilteredRow(row);
        }
        return quoteSheet.getCellClass(row, column);
    }

    @Override
    public int getCellBackgroundStyle(int row, int column) {
        if (!l2Enabled) {
            row = getL2FilteredRow(row);
        }
        return quoteSheet.getCellBackgroundStyle(row, column);
    }

    @Override
    public int getCellForegroundStyle(int row, int column) {
        if (!l2Enabled) {
            row = getL2FilteredRow(row);
        }
        // Foreground and font styles also depend on own orders and positions, so the filter,
        // positions model and account are passed along.
        return quoteSheet.getCellForegroundStyle(row, column, filter, positionsModel, account);
    }

    @Override
    public int getCellFontStyle(int row, int column) {
        if (!l2Enabled) {
            row = getL2FilteredRow(row);
        }
        return quoteSheet.getCellFontStyle(row, column, filter, positionsModel, account);
    }

    @Override
    public int getCellAlternatingStyle(int row, int column) {
        if (!l2Enabled) {
            row = getL2FilteredRow(row);
        }
        return quoteSheet.getCellAlternatingStyle(row, column);
    }

    @Override
    public int getCellFormattingStyle(int row, int column) {
        if (!l2Enabled) {
            row = getL2FilteredRow(row);
        }
        return quoteSheet.getCellFormattingStyle(row, column);
    }

    @Override
    public int getRowCount() {
        if (quoteSheet==null) {
            return 0;
        } else {
            // With level 2 disabled, the count is the row map's size: the number of top-level
            // entries plus the guard.
            if (!l2Enabled) {
                return rowList.size();
            } else {
                return quoteSheet.getRowCount();
            }
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (!l2Enabled) {
            rowIndex = getL2FilteredRow(rowIndex);
        }
        return quoteSheet.isCellEditable(rowIndex, columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (!l2Enabled) {
            rowIndex = getL2FilteredRow(rowIndex);
        }
        // Values depend on own orders and positions, so they are read with the filter, positions
        // model and account.
        return quoteSheet.getValueAt(rowIndex, columnIndex, filter, positionsModel, account);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (!l2Enabled) {
            rowIndex = getL2FilteredRow(rowIndex);
        }
        quoteSheet.setValueAt(aValue, rowIndex, columnIndex);
    }

    @Override
    public int getAgingUpwardStyle(int row, int col) {
        if (!l2Enabled) {
            row = getL2FilteredRow(row);
        }
        return quoteSheet.getAgingUpwardStyle(row, col);
    }

    @Override
    public int getAgingDownwardStyle(int row, int col) {
        if (!l2Enabled) {
            row = getL2FilteredRow(row);
        }
        return quoteSheet.getAgingDownwardStyle(row, col);
    }

    @Override
    public AgingValue getAgingValueAt(int row, int col) {
        if (quoteSheet==null) {
            return null;
        } else {
            if (!l2Enabled) {
                row = getL2FilteredRow(row);
            }
            return quoteSheet.getAgingValueAt(row, col, filter, account);
        }
    }

    public InstrumentExchange getPrimaryInstrumentExchangeAtRow(int row) {
        if (quoteSheet==null) {
            return null;
        } else {
            if (!l2Enabled) {
                row = getL2FilteredRow(row);
            }
            return quoteSheet.getPrimaryInstrumentExchangeAtRow(row);
        }
    }
    /**
     * Each visible row expands to its top-level entry plus the following entries with a level
     * above 0. With levels 0,1,1,0 and rows {0}, entries 0, 1 and 2 are removed.
     */
    public void removeRows(int[] rows) {
        if(quoteSheet==null) return;
        if (!l2Enabled) {
            // This local list shadows the rowList field, which is not changed here.
            List<Integer> rowList = new ArrayList<Integer>(rows.length);
            List<QuoteSheetModel.TickerEntry> entries=quoteSheet.getTickerEntries();
            for (int row : rows) {
                int currentRow=getL2FilteredRow(row);
                do{
                    rowList.add(currentRow++);
                }while(currentRow<entries.size() && entries.get(currentRow).l>0);
            }
            rows=new int[rowList.size()];
            for (int index = 0; index < rowList.size(); index++) {
                rows[index] = rowList.get(index);
            }
        }
        quoteSheet.removeRows(rows);
    }

    /** Maps the given row to an index in the quote sheet's ticker entries at which
     *  a new row can be inserted, moving past the sub-rows of a non-top-level entry.
     *  Returns the number of ticker entries if the row is out of range.
     */
    public int getSafeRowInsertPoint(int insertPoint) {
        int tickerEntriesSize=quoteSheet.getTickerEntries().size();
        if (!l2Enabled) {
            // passing massive row value will make getL2FilteredRow use last index
            insertPoint=getL2FilteredRow(insertPoint, false);
        }
        // The guard value maps to tickerEntriesSize and is caught here, like a negative point.
        if (insertPoint<0 || insertPoint>=tickerEntriesSize) {
            return tickerEntriesSize;
        } else {
            QuoteSheetModel.TickerEntry tv = quoteSheet.getTickerEntries().get(insertPoint);
            // Example: an entry at index 4 with level 1, in a group whose max level is 2, gives 4
            // + 2 - 1 + 1 = 6.
            if (tv.l!=0) {
                insertPoint+=tv.getTickerGroup().getMaxLevel()-tv.l+1;
            }
            return insertPoint;
        }
    }
}
