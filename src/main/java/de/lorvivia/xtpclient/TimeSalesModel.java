/*
 * Builds a Swing table model of trades and quotes for one instrument, optionally across several
 * exchanges. Each exchange has its own tick history. Its change callbacks are posted to the event
 * dispatch thread. There updateFromHistory walks the new ticks into TimeSalesEntry rows kept
 * newest-first. The refresh field picks whether a pass fires fine-grained row events, a full data
 * change or a structure change. The getters map view columns through columnMap into COLUMN_DEFS
 * and derive update, indicative and up/down-tick cell styles from each entry's flags and its
 * neighbours.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.History;
import de.lorvivia.toolkit.history.HistoryManager;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * A model for time and sales data.
 */
public class TimeSalesModel extends XTPTableModel {

    private static final Logger logger = Logger.getLogger(TimeSalesModel.class.getName());

    public static final String TIME_SALES_STYLE_ID = "timesales";

    /**
     * Model column indices, used as positions into COLUMN_DEFS, so their values must match the
     * order of the array below.
     */
    public static final int IX_TIME = 0;
    public static final int IX_LASTPRICE = 1;
    public static final int IX_LASTSIZE = 2;
    public static final int IX_VWAP = 3;
    public static final int IX_BIDPRICE = 4;
    public static final int IX_BIDSIZE = 5;
    public static final int IX_ASKPRICE = 6;
    public static final int IX_ASKSIZE = 7;
    public static final int IX_AT = 8;
    public static final int IX_EXCHANGE = 9;
    public static final int IX_EXCHANGE_NAME = 10;
    /**
     * Indices into SPECIAL_TIME_SALES_STYLE_DESCRIPTORS; they rely on that array listing updated,
     * indicative, uptick and downtick in this order.
     */
    public static final int STYLE_UPDATED = 0;
    public static final int STYLE_INDICATIVE = 1;
    public static final int STYLE_UPTICK = 2;
    public static final int STYLE_DOWNTICK = 3;
    
    public static final String TIME_COLUMN_ID = "time";
    public static final String LASTPRICE_COLUMN_ID = "lastprice";
    public static final String LASTSIZE_COLUMN_ID = "lastsize";
    public static final String VWAP_COLUMN_ID = "vwap";
    public static final String BIDPRICE_COLUMN_ID = "bidprice";
    public static final String BIDSIZE_COLUMN_ID = "bidsize";
    public static final String ASKPRICE_COLUMN_ID = "askprice";
    public static final String ASKSIZE_COLUMN_ID = "asksize";
    public static final String AT_COLUMN_ID = "at";
    public static final String EXCHANGE_COLUMN_ID = "exchange";
    public static final String EXCHANGE_NAME_COLUMN_ID = "exchangeName";

    /**
     * Static column definitions indexed by the IX_ constants. It is declared before the column
     * maps because their static initializers call nukeDisabledColumns, which reads this array.
     */
    public static final ColumnDef<?>[] COLUMN_DEFS = new ColumnDef<?>[] {
        new ColumnDef<String>(TIME_COLUMN_ID, "TimeSalesModel.timeColumnName", 
                "TimeSalesModel.timeColumnDescription", String.class, null, ColumnDef.FLAGS_TIME),
        new ColumnDef<String>(LASTPRICE_COLUMN_ID, "TimeSalesModel.lastPriceColumnName", 
                "TimeSalesModel.lastPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
        new ColumnDef<String>(LASTSIZE_COLUMN_ID, "TimeSalesModel.lastSizeColumnName", 
                "TimeSalesModel.lastSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),
        new ColumnDef<String>(VWAP_COLUMN_ID, "TimeSalesModel.vwapColumnName", 
                "TimeSalesModel.vwapColumnDescription", String.class, null, 
                EnumSet.of(ColumnDef.Flag.DOUBLE)),
        new ColumnDef<String>(BIDPRICE_COLUMN_ID, "TimeSalesModel.bidPriceColumnName", 
                "TimeSalesModel.bidPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
        new ColumnDef<String>(BIDSIZE_COLUMN_ID, "TimeSalesModel.bidSizeColumnName", 
                "TimeSalesModel.bidSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),
        new ColumnDef<String>(ASKPRICE_COLUMN_ID, "TimeSalesModel.askPriceColumnName", 
                "TimeSalesModel.askPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
        new ColumnDef<String>(ASKSIZE_COLUMN_ID, "TimeSalesModel.askSizeColumnName", 
                "TimeSalesModel.askSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),
        new ColumnDef<String>(AT_COLUMN_ID, "TimeSalesModel.atColumnName", 
                "TimeSalesModel.atColumnDescription", String.class),
        new ColumnDef<String>(EXCHANGE_COLUMN_ID, "TimeSalesModel.exchangeColumnName", 
                "TimeSalesModel.exchangeColumnDescription", String.class),
        new ColumnDef<String>(EXCHANGE_NAME_COLUMN_ID, "TimeSalesModel.exchangeNameColumnName", 
                "TimeSalesModel.exchangeNameColumnDescription", String.class)
    };
    
    /**
     * Full view layout of trades plus bid and ask. IX_AT is not listed, so that column is never
     * shown through either map.
     */
    public static final int[] COLUMNMAP_FULL = nukeDisabledColumns(
            new int[] {IX_TIME, IX_LASTPRICE, IX_LASTSIZE, IX_VWAP, IX_BIDPRICE, IX_BIDSIZE, 
                       IX_ASKPRICE, IX_ASKSIZE, IX_EXCHANGE, IX_EXCHANGE_NAME});

    /**
     * Trades-only view layout without the bid and ask columns; it is also the model's initial
     * columnMap.
     */
    public static final int[] COLUMNMAP_LASTONLY = nukeDisabledColumns(
            new int[] {IX_TIME, IX_LASTPRICE, IX_LASTSIZE, IX_VWAP, 
                       IX_EXCHANGE, IX_EXCHANGE_NAME});

    /**
     * Values for the refresh field. NONE fires per-row events, TABLE fires fireTableDataChanged,
     * and MODEL (any other value) fires fireTableStructureChanged on the next updateFromHistory
     * pass.
     */
    public static final int REFRESH_NONE = 0;
    public static final int REFRESH_TABLE = 1;
    public static final int REFRESH_MODEL = 2;

    public static class TimeSalesStyleDescriptor extends StyleDescriptor {
        /**
         * Special cell styles, looked up by position through the STYLE_ constants: a bold updated
         * style, a derived-font indicative style, and green and red backgrounds for up and down
         * ticks.
         */
        private final static CellStyleDescriptor[] SPECIAL_TIME_SALES_STYLE_DESCRIPTORS = {
            new CellStyleDescriptor.BoldCellStyleDescriptor("updated", "TimeSalesModel.updatedCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND | CellStyleDescriptor.SETTABLE_FONT),
            new CellStyleDescriptor.DerivedFontCellStyleDescriptor("indicative", "TimeSalesModel.indicativeCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND | CellStyleDescriptor.SETTABLE_FONT, 2),
            new CellStyleDescriptor("uptick", "TimeSalesModel.upTickCellStyleName", CellStyleDescriptor.SETTABLE_BACKGROUND) {
                @Override
                protected Color getThemeBackground(Style style, int cellStyle) {
                    // The skin's green list background is passed as the fallback for the theme
                    // lookup of this style's background.
                    return CellStyleDescriptor.getThemeBackground(style.getDescriptor().getID(), getID(),
                            XTPSkin.getInstance().getGreenListBackground());
                }
            },
            new CellStyleDescriptor("downtick", "TimeSalesModel.downTickCellStyleName", CellStyleDescriptor.SETTABLE_BACKGROUND) {
                @Override
                protected Color getThemeBackground(Style style, int cellStyle) {
                    return CellStyleDescriptor.getThemeBackground(style.getDescriptor().getID(), getID(),
                            XTPSkin.getInstance().getRedListBackground());
                }
            }
        };
        
        /**
         * Combines the standard cell styles, the special styles above and one per-column style
         * derived from COLUMN_DEFS under the time-and-sales style id.
         */
        public TimeSalesStyleDescriptor() {
            super(TimeSalesModel.TIME_SALES_STYLE_ID, StandardStyleDescriptor.standardStandardCellStyleDescriptors,
                    SPECIAL_TIME_SALES_STYLE_DESCRIPTORS, ColumnDef.createColumnCellStyleDescriptors(COLUMN_DEFS), null);
        }
        
        @Override
        protected GeneralTableColumnModel createDefaultColumnModel() {
            return null;
        }
    }

    /**
     * Built during static initialization after COLUMN_DEFS, which its constructor reads.
     */
    public static final StyleDescriptor STYLE_DESCRIPTOR = new TimeSalesStyleDescriptor();

    /**
     * One table row: the ticker it came from, the last, bid and ask ticks prevailing when the row
     * was created, and flags telling which tick type created or was merged into it. Natural
     * ordering is newest first.
     */
    private static final class TimeSalesEntry implements Comparable<TimeSalesEntry> {

        public final Ticker ticker;
        /**
         * Bit set of the UPDATED_ flags; bits are only ever added, through setUpdated.
         */
        int updated = 0;
    
        HistTick last;
        HistTick bid;
        HistTick ask;
        /**
         * Stays NaN until its history has counted at least one LAST tick; getValueAt shows null in
         * that case.
         */
        double vwap = Double.NaN;
    
        public static final int UPDATED_LAST = 0x01;
        public static final int UPDATED_BID = 0x02;
        public static final int UPDATED_ASK = 0x04;
        public static final int UPDATED_IND = 0x08;
    
        public TimeSalesEntry(Ticker ticker) {
            this.ticker = ticker;
        }
    
        /**
         * The row time is chosen from the ticks flagged as updated. A last tick counts only if
         * LAST or IND is flagged. A bid or ask replaces the date if no date was found yet, or if
         * it is flagged and strictly later. For example, with only UPDATED_BID set, an old last
         * tick is skipped and the bid time is used. If neither last nor bid is set, the ask time
         * is used even without its flag.
         */
        public TickDate getMaxDate() {
            TickDate maxDate = null;
            if (last != null && (updated & (UPDATED_LAST | UPDATED_IND)) != 0) {
                maxDate = last.when;
            }
            if (bid != null && (maxDate == null || ((updated & UPDATED_BID) != 0 && bid.when.compareTo(maxDate) > 0))) {
                maxDate = bid.when;
            }
            if (ask != null && (maxDate == null || ((updated & UPDATED_ASK) != 0 && ask.when.compareTo(maxDate) > 0))) {
                maxDate = ask.when;
            }
            return maxDate;
        }
        
        /**
         * Returns NaN for a missing tick. Otherwise it converts the tick value from the ticker's
         * own currency into the target currency, so rows from different exchanges compare in one
         * currency.
         */
        private double convertPrice(HistTick tick, String targetCurrency) {
            if (tick == null) return Double.NaN;
            return Currencies.convertCurrency(this.ticker.getInstrumentExchange().getCurrency(), targetCurrency, tick.val);
        }
        
        public double getConvertedLastPrice(String targetCurrency) {
            return convertPrice(last, targetCurrency);
        }
    
        public double getConvertedBidPrice(String targetCurrency) {
            return convertPrice(bid, targetCurrency);
        }
    
        public double getConvertedAskPrice(String targetCurrency) {
            return convertPrice(ask, targetCurrency);
        }

        public boolean isUpdated(int updated) {
            return (this.updated & updated) != 0;
        }
    
        public void setUpdated(int updated) {
            this.updated |= updated;
        }
    
        public void setAll(HistTick last, HistTick bid, HistTick ask) {
            this.last = last;
            this.bid = bid;
            this.ask = ask;
        }
    
        /**
         * Negates the date comparison so later rows sort first; equal times fall back to ascending
         * exchange symbol, keeping rows from different exchanges at the same instant in a stable
         * order.
         */
        public int compareTo(TimeSalesEntry other) {
            int compare = getMaxDate().compareTo(other.getMaxDate());
            if (compare != 0) {
                return -compare;
            }
            return ticker.getInstrumentExchange().getExchange().getSymbol().compareTo(
                    other.ticker.getInstrumentExchange().getExchange().getSymbol());
        }
    }

    /**
     * Keeps the list in compareTo order. The fast path puts e at the front when it sorts before or
     * equal to the current head, which is the usual case for a fresh tick. Otherwise binary search
     * gives the slot. A negative result encodes the insertion point, so -3 becomes index 2.
     */
    private static void insertSorted(List<TimeSalesEntry> entries, TimeSalesEntry e) {
        if (entries.size() == 0) {
            entries.add(e);
        } else if (entries.get(0).compareTo(e) >= 0) {
            entries.add(0, e);
        } else {
            int ix = Collections.binarySearch(entries, e);
            if (ix < 0) ix = -ix - 1;
            entries.add(ix, e);
        }
    }

    /**
     * Keeps only the columns that the style configuration enables (enabled by default) and orders
     * them by configured default position. Columns without a position get Integer.MAX_VALUE and go
     * last, and Collections.sort is stable, so they keep their listed order.
     */
    private static final int[] nukeDisabledColumns(int[] columnMap) {
        List<Integer> enabledColumnIxs = new ArrayList<Integer>(columnMap.length);
        for (int columnIx : columnMap) {
            if (XTPMain.isStyleColumnEnabled(TIME_SALES_STYLE_ID, COLUMN_DEFS[columnIx].id, true)) {
                enabledColumnIxs.add(columnIx);
            }
        }
        
        // Sort by the configured default column position
        Collections.sort(enabledColumnIxs, new Comparator<Integer>() {
            @Override
            public int compare(Integer columnIx1, Integer columnIx2) {
                int position1 = XTPMain.getStyleColumnDefaultPosition(TIME_SALES_STYLE_ID, COLUMN_DEFS[columnIx1].id, Integer.MAX_VALUE);
                int position2 = XTPMain.getStyleColumnDefaultPosition(TIME_SALES_STYLE_ID, COLUMN_DEFS[columnIx2].id, Integer.MAX_VALUE);
                if (position1 < position2) return -1;
                if (position1 > position2) return 1;
                return 0;
            }
        });
        int[] filteredColumnMap = new int[enabledColumnIxs.size()];
        for (int i = 0; i < enabledColumnIxs.size(); i++) {
            filteredColumnMap[i] = enabledColumnIxs.get(i);
        }
        
        return filteredColumnMap;
    }

    /**
     * Per-exchange history manager. Besides the tick stream it holds the cursor and running state
     * that updateFromHistory carries from one pass to the next.
     */
    private class TimeSalesHistory extends HistoryManager.TickHistoryManager {

        /**
         * Index of the next tick in this history not yet turned into rows. reloadTable resets it
         * to 0, and updateFromHistory advances it.
         */
        public int histIndex;
    
        /**
         * Most recent last, bid and ask ticks seen so far. Each new row copies all three, so a bid
         * row still shows the prevailing trade and ask.
         */
        private HistTick lastLast = null;
        private HistTick lastBid = null;
        private HistTick lastAsk = null;
        /**
         * Running sum of size times price, converted to the main instrument's currency, and the
         * running traded size. Their quotient is the VWAP stored on each row.
         */
        private double cumulativeVolume = 0;
        private int cumulativeSize = 0;
    
        @Override
        protected void handleHistoryCleared() {
            // History callbacks are posted to the event dispatch thread because reloadTable and
            // updateFromHistory assert they run there and touch the Swing model.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    reloadTable();
                }
            });
        }

        @Override
        protected void handleHistoryChanged() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateFromHistory();
                }
            });
        }
    
        @Override
        protected void handleWaitChange() {
            // isWaiting is read inside the posted task, so the begin or end event reflects the
            // state when the task runs.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (isWaiting()) {
                        fireDatastateBeginChange();
                    } else {
                        fireDatastateEndChange();
                    }
                }
            });
        }
    
    }

    /**
     * Threshold of pending ticks above which a pass inserts into a LinkedList copy instead of the
     * ArrayList, which would shift elements on each insert.
     */
    private static final int MAX_ARRAY_LIST_ADDS = 1000;

    private final XTPEnvironment environment;
    
    private final List<TimeSalesHistory> histories = new ArrayList<TimeSalesHistory>();
    /**
     * Maps view column positions to IX_ model indices; every column getter and style getter goes
     * through it.
     */
    private int[] columnMap = COLUMNMAP_LASTONLY;
    /**
     * Rows sorted newest first; row index 0 is the newest entry.
     */
    private final List<TimeSalesEntry> entries = new ArrayList<TimeSalesEntry>();
    /**
     * Kept so histories created later by addInstrumentExchange get the current range.
     */
    private HistoryRange range = new AbsoluteHistoryRange();
    private InstrumentExchange instrumentExchange;
    private List<Exchange> exchanges;
    private int refresh = REFRESH_NONE;
    /**
     * When this equals 2, only LAST ticks create rows; bid and ask ticks can still merge into an
     * existing row.
     */
    private int updMask;
    /**
     * LAST ticks smaller than this create no row but still count toward the VWAP and the cached
     * last tick.
     */
    private int minSize;

    /**
     * Starts with one history for which no range or provider is set here; setInstrumentExchange
     * replaces it.
     */
    public TimeSalesModel(XTPEnvironment environment) {
        super(COLUMN_DEFS);
        this.environment = environment;
        histories.add(new TimeSalesHistory());
    }
    
    /**
     * Only applies to rows built in later passes; no reload or table event happens here.
     */
    public void setUpdMask(int updMask) {
        this.updMask = updMask;
    }
    
    /**
     * No table event is fired here, yet getColumnCount and the getters change at once, so the
     * caller has to trigger a structure refresh.
     */
    public void setColumnMap(int[] columnMap) {
        this.columnMap = columnMap;
    }
    
    /**
     * Drops and disposes the history of each exchange no longer wanted. It then starts a lookup
     * for each exchange not in the previous list. Lookups that already resolved are added
     * immediately. Pending ones add their history later from the listener, after checking that the
     * instrument is still the same object and the exchange is still wanted.
     */
    public void setExchanges(Collection<Exchange> exchanges) {
        boolean changed = false;
        Iterator<TimeSalesHistory> histIt = histories.iterator();
        while (histIt.hasNext()) {
            TimeSalesHistory hist = histIt.next();
            Ticker t = (Ticker) hist.getHistoryProvider();
            if (!exchanges.contains(t.getInstrumentExchange().getExchange())) {
                hist.dispose();
                histIt.remove();
                changed = true;
            }
        }
        // The difference against the previous list is taken before this.exchanges is replaced, so
        // only exchanges new in this call are looked up.
        List<Exchange> newExchanges = new ArrayList<Exchange>(exchanges);
        newExchanges.removeAll(this.exchanges);
        this.exchanges = new ArrayList<Exchange>(exchanges);
        for(Exchange add: newExchanges) {
            SwingInstrumentExchangeLookup sieLookup = new SwingInstrumentExchangeLookup(instrumentExchange.getInstrument(), add); 
            if (sieLookup.getState() == Lookup.State.LOOKING) {
                sieLookup.addLookupChangeListener(new Lookup.ChangeListener() {
                    @Override
                    public void lookupChanged(Lookup lookup) {
                        // Runs when the lookup finishes. A null result means it failed. The
                        // instrument and exchange are re-checked because setInstrumentExchange or
                        // setExchanges may have changed them while the lookup was pending.
                        InstrumentExchange addIE = sieLookup.getInstrumentExchange();
                        if (addIE == null) {
                            logger.warning("TimeSalesModel.setExchanges()$Lookup.ChangeListener.lookupChanged(): Lookup failed");
                        } else if (instrumentExchange != null && addIE.getInstrument() == instrumentExchange.getInstrument() && 
                                   TimeSalesModel.this.exchanges.contains(addIE.getExchange())) {
                            addInstrumentExchange(addIE);
                        } else {
                            logger.info("TimeSalesModel.setExchanges()$Lookup.ChangeListener.lookupChanged(): Looked up IE is no longer desired");
                        }
                    }            
                });
            } else if (sieLookup.getInstrumentExchange() != null) {
                // addInstrumentExchange already reloads; changed additionally covers the case
                // where only removals happened.
                addInstrumentExchange(sieLookup.getInstrumentExchange());
                changed = true;
            }
        }
        // Removals alone need this reload to drop the removed exchange's rows from entries.
        if (changed) {
            reloadTable();
        }
    }

    /**
     * Creates a ticker-backed history using the current range, then rebuilds all rows so the new
     * exchange's ticks merge into the sorted list. Null is ignored.
     */
    public void addInstrumentExchange(InstrumentExchange instrumentExchange) {
        if (instrumentExchange == null) return;
        TimeSalesHistory hist = new TimeSalesHistory();
        hist.setRange(range);
        hist.setHistoryProvider(environment.createTicker(instrumentExchange));
        histories.add(hist);
        reloadTable();
    }
    
    /**
     * Switches the instrument: all histories are disposed and removed, and exchanges is reset to
     * just this instrument's exchange. With a null argument the reload leaves an empty table.
     */
    public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
        this.instrumentExchange = instrumentExchange;
        Iterator<TimeSalesHistory> it;
        it = histories.iterator();
        while (it.hasNext()) {
            TimeSalesHistory h = it.next();
            h.dispose();
            it.remove();
        }
        if (instrumentExchange != null) {
            exchanges = new ArrayList<Exchange>(1);
            exchanges.add(instrumentExchange.getExchange());
            addInstrumentExchange(instrumentExchange);
        } else {
            reloadTable();
        }
    }
    
    /**
     * Only updates existing histories and the stored range; rows change when the histories report
     * back through their callbacks.
     */
    public void setRange(HistoryRange range) {
        this.range = range;
        for (int i = 0; i < histories.size(); i++) {
            getHistory(i).setRange(range);
        }
    }
    
    /**
     * The size filter is applied only while building rows, so existing rows must be rebuilt from
     * the start of every history.
     */
    public void setMinSize(int minSize) {
        this.minSize = minSize;
        reloadTable();
    }
    
    public void setRefresh(int refresh) {
        this.refresh = refresh;
    }
    
    private TimeSalesHistory getHistory(int historyIx) {
        return histories.get(historyIx);
    }
    
    /**
     * Rewinds every history cursor and its running state, clears the rows and replays all ticks.
     * At least a full data-changed event follows, or a structure change if MODEL was already
     * requested.
     */
    public void reloadTable() {
        assert EventQueue.isDispatchThread();
        for (int i = 0; i < histories.size(); i++) {
            TimeSalesHistory hist = getHistory(i);
            // start at the beginning
            hist.histIndex = 0;
            // reset the cached last, bid and ask ticks
            hist.lastLast = hist.lastBid = hist.lastAsk = null;
            hist.cumulativeVolume = 0;
            hist.cumulativeSize = 0;
        }
        // clear the stored time and sales entries
        entries.clear();
        // be optimistic about how the table update will be fired
        // but don't overwrite the special MODEL REFRESH case
        if (refresh == REFRESH_NONE) refresh = REFRESH_TABLE;
        // fill entries from history
        updateFromHistory();
    }
    
    /**
     * Processes new ticks from every history and fires one event for the pass, then resets refresh
     * so later passes use row-level events again.
     */
    public void updateFromHistory() {
        assert EventQueue.isDispatchThread();
        // With several histories, a tick from one exchange may sort anywhere among another's rows.
        // Per-row insert events at the top would then be wrong, so a full data change is used.
        boolean multiple = histories.size() > 1;
        // with multiple histories, send a full table refresh
        if (multiple && refresh == REFRESH_NONE) refresh = REFRESH_TABLE;
        for (int i = 0; i < histories.size(); i++) {
            TimeSalesHistory hist = histories.get(i);
            updateFromHistory(hist, hist.histIndex);
        }
        if (refresh == REFRESH_TABLE) {
            fireTableDataChanged();
        } else if (refresh != REFRESH_NONE) {
            fireTableStructureChanged();
        }
        // now we can return to normal operation
        refresh = REFRESH_NONE;
    }
    
    /**
     * Turns ticks from startindex onward into rows. LAST and IND ticks always start a new row. A
     * BID or ASK at the same time as the newest row merges into it if that row has no such update
     * yet; otherwise it starts a new row. Rows are inserted in sorted order, and in NONE mode the
     * new rows are reported as inserted at the top.
     */
    public void updateFromHistory(TimeSalesHistory hist, int startindex) {
        Ticker t = (Ticker) hist.getHistoryProvider();
        assert EventQueue.isDispatchThread();
        int added = 0;
        TimeSalesEntry lastentry = null;
        // lastentry starts as the newest row and then tracks the row created most recently in this
        // pass; merges only ever target it.
        if (entries.size() > 0) lastentry = entries.get(0);
        History<HistTick> history = hist.getHistory();
        if (history != null) {
        List<TimeSalesEntry> addList = entries;
            // Example: with 5000 new ticks and 20 rows, the rows are copied into a LinkedList,
            // inserted there, then copied back below.
            if (history.size() - startindex > MAX_ARRAY_LIST_ADDS) {
                addList = new LinkedList<TimeSalesEntry>(entries);
            }
            hist.histIndex = startindex;
            while (hist.histIndex < history.size()) {
                HistTick he = history.get(hist.histIndex);
                // Ticks are merged only when their timestamp equals the target row's time exactly.
                boolean similar = lastentry != null && lastentry.getMaxDate().compareTo(he.when) == 0;

                int updated = 0;
                // false when the tick was merged into the previous entry or is of an unhandled type
                boolean createEntry = true;
                switch (he.type) {
                    case LAST:
                        updated = TimeSalesEntry.UPDATED_LAST;
                        hist.lastLast = he;
                        // Example: 100 at 10.0 then 300 at 11.0 gives volume 4300 and size 400, so
                        // the VWAP is 10.75.
                        hist.cumulativeVolume += he.size * 
                            Currencies.convertCurrency(t.getInstrumentExchange().getCurrency(), 
                                    instrumentExchange.getCurrency(), he.val);
                        hist.cumulativeSize += he.size;
                        break;
                    case IND:
                        updated = TimeSalesEntry.UPDATED_IND;
                        hist.lastLast = he;
                        break;
                    case BID:
                        updated = TimeSalesEntry.UPDATED_BID;
                        hist.lastBid = he;
                        // The flag check stops a second bid at the same instant from overwriting
                        // the first; that one starts a new row.
                        if (similar && !lastentry.isUpdated(updated)) {
                            lastentry.bid = he;
                            lastentry.setUpdated(updated);
                            // Row 0 is updated only while nothing has been inserted in this pass,
                            // since it is then still the merged row; a pending full refresh covers
                            // everything else.
                            if (added == 0 && refresh == REFRESH_NONE)
                                fireTableRowsUpdated(0, 0);
                            createEntry = false;
                        }
                        break;
                    case ASK:
                        updated = TimeSalesEntry.UPDATED_ASK;
                        hist.lastAsk = he;
                        if (similar && !lastentry.isUpdated(updated)) {
                            lastentry.ask = he;
                            lastentry.setUpdated(updated);
                            if (added == 0 && refresh == REFRESH_NONE)
                                fireTableRowsUpdated(0, 0);
                            createEntry = false;
                        }
                        break;
                    default:
                        createEntry = false;
                        break;
                }
                // Besides the merge check, two filters apply. When updMask is 2, only LAST ticks
                // create rows. LAST ticks below minSize create none. IND ticks are never
                // size-filtered.
                if (createEntry && (updMask != 2 || he.type == HistTick.Type.LAST)
                        && (he.type != HistTick.Type.LAST || hist.lastLast.size >= minSize)) {
                    TimeSalesEntry e = new TimeSalesEntry(t);
                    e.setUpdated(updated);
                    e.setAll(hist.lastLast, hist.lastBid, hist.lastAsk);
                    // Bid and ask rows also carry the VWAP once any trade has been counted.
                    if (hist.cumulativeSize > 0) {
                        e.vwap = hist.cumulativeVolume / hist.cumulativeSize;
                    }
                    insertSorted(addList, e);
                    added++;
                    lastentry = e;
                }
                hist.histIndex++;
            }
            // Copies the LinkedList result back, so entries stays the single list the getters
            // read.
            if (addList != entries) {
                entries.clear();
                entries.addAll(addList);
            }
        }
        // Only used in NONE mode: the added rows are reported as the first added indices. TABLE
        // and MODEL refreshes report everything in updateFromHistory instead.
        if (refresh == REFRESH_NONE && added > 0) {
            fireTableRowsInserted(0, added - 1);
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        // The incoming column is a view position; it is replaced by its model index before the
        // switch.
        col = columnMap[col];
        TimeSalesEntry tse = entries.get(row);
        switch (col) {
            case IX_TIME: {
                TickDate maxDate = tse.getMaxDate();
                if (maxDate != null) {
                    return maxDate;
                }
                // A row with no time falls through and shows an empty string.
                break;
            }
            case IX_LASTPRICE:
                if (tse.last != null) {
                    // Prices are shown in the main instrument's currency, so rows from other
                    // exchanges are converted.
                    return tse.getConvertedLastPrice(instrumentExchange.getCurrency());
                }
                return null;
            case IX_LASTSIZE:
                if (tse.last != null) {
                    return Integer.valueOf(tse.last.size);
                }
                return null;
            case IX_VWAP:
                if (!Double.isNaN(tse.vwap)) {
                    return Double.valueOf(tse.vwap);
                }
                return null;
            case IX_BIDPRICE:
                if (tse.bid != null) {
                    return tse.getConvertedBidPrice(instrumentExchange.getCurrency());
                }
                return null;
            case IX_BIDSIZE:
                if (tse.bid != null) {
                    return Integer.valueOf(tse.bid.size);
                }
                return null;
            case IX_ASKPRICE:
                if (tse.ask != null) {
                    return tse.getConvertedAskPrice(instrumentExchange.getCurrency());
                }
                return null;
            case IX_ASKSIZE:
                if (tse.ask != null) {
                    return Integer.valueOf(tse.ask.size);
                }
                return null;
            case IX_AT:
                // Shows a fixed localized text for every row.
                return Messages.getString("TimeSalesModel.atValue");
            case IX_EXCHANGE:
                return tse.ticker.getInstrumentExchange().getExchange().getSymbol();
            case IX_EXCHANGE_NAME:
                return tse.ticker.getInstrumentExchange().getExchange().getName();
        }
        return "";
    }

    @Override
    public int getRowCount() {
        return entries.size();
    }

    @Override
    public int getColumnCount() {
        return columnMap.length;
    }
    
    @Override
    public String getColumnName(int col) {
        return COLUMN_DEFS[columnMap[col]].getDisplayName();
    }
    
    @Override
    public String getColumnDescription(int column) {
        return COLUMN_DEFS[columnMap[column]].getDescription();
    }

    @Override
    public String getColumnID(int col) {
        return COLUMN_DEFS[columnMap[col]].id;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return COLUMN_DEFS[columnMap[col]].columnClass;
    }
    
    /**
     * Starts from the column's own style. Trade columns turn bold for rows created by a LAST tick
     * and take the indicative font for IND rows. Bid and ask columns turn bold when a BID or ASK
     * created or merged into the row.
     */
    @Override
    public int getCellStyle(int row, int column) {
        column = columnMap[column];
        int style = STYLE_DESCRIPTOR.getColumnCellStyleIndex(column);
        TimeSalesEntry tse = entries.get(row);
        switch (column) {
            case IX_LASTPRICE:
            case IX_LASTSIZE:
            case IX_VWAP:
                if (tse.isUpdated(TimeSalesEntry.UPDATED_LAST)) {
                    // updated
                    style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_UPDATED);
                } else if (tse.isUpdated(TimeSalesEntry.UPDATED_IND)) {
                    // indicative state
                    style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_INDICATIVE);
                }
                break;
            case IX_BIDPRICE:
            case IX_BIDSIZE:
                if (tse.isUpdated(TimeSalesEntry.UPDATED_BID)) {
                    // updated
                    style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_UPDATED);
                }
                break;
            case IX_ASKPRICE:
            case IX_ASKSIZE:
                if (tse.isUpdated(TimeSalesEntry.UPDATED_ASK)) {
                    // updated
                    style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_UPDATED);
                }
                break;
        }
        return style;
    }
    
    /**
     * Formatting depends only on the column, never on row state.
     */
    @Override
    public int getCellFormattingStyle(int row, int column) {
        column = columnMap[column];
        return STYLE_DESCRIPTOR.getColumnCellStyleIndex(column);
    }

    /**
     * Every column of a row with a trade is tinted by comparing its converted last price with the
     * nearest older row that has a trade. Example: row 3 at 10.5, row 4 without a trade and row 5
     * at 10.2 give an uptick. Equal prices, or no older trade, keep the column style.
     */
    @Override
    public int getCellBackgroundStyle(int row, int column) {
        column = columnMap[column];
        int style = STYLE_DESCRIPTOR.getColumnCellStyleIndex(column);
        TimeSalesEntry tse = entries.get(row);

        if (tse.last != null) {
            TimeSalesEntry before = null;
            // Rows are newest first, so older rows lie at higher indices; before is reset so it
            // ends null when no older row has a trade.
            for (int i = row + 1; i < entries.size(); i ++) {
                before = entries.get(i);
                if (before.last != null) {
                    break;
                }
                before = null;
            }
            if (before != null) {
                double tseLast = tse.getConvertedLastPrice(instrumentExchange.getCurrency());
                double beforeLast = before.getConvertedLastPrice(instrumentExchange.getCurrency());
                if (tseLast > beforeLast) {
                    style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_UPTICK);
                } else if (tseLast < beforeLast) {
                    style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_DOWNTICK);
                } 
            }
        } 
        return style;
    }
}
