/*
 * Backs a Swing table for an option sheet in which each row pairs a call and a put with equal
 * strike, expiry and trade unit, showing their market data, strike, trade unit, interest rate and
 * model values computed from the underlying's last price. Options arrive through addOption, which
 * starts an instrument lookup for each option and either fills the empty side of a matching row or
 * appends a row and re-sorts by expiry then strike. When a lookup resolves, lookupChanged passes a
 * change with every bit set to tickerChanged, which on the Swing thread finds the row, repaints
 * its cells and subscribes to that ticker; later events from that ticker repaint only the cells
 * they touch. A change in the underlying's last price repaints every row, and foreground styles
 * mark each side in or out of the money against that price. clearTickers and dispose detach every
 * lookup and ticker listener that the model registered.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

public class OptionSheetModel extends XTPTableModel implements TickerListener, Lookup.ChangeListener {

    // Style IDs
    public static final String OPTION_SHEET_STYLE_ID = "options";

    // Style indexes
    public static final int STYLE_IN_THE_MONEY = 0;
    /**
     * These indexes follow the order of SPECIAL_OPTION_SHEET_STYLE_DESCRIPTORS, where inTheMoney
     * is first and outOfTheMoney second; getCellForegroundStyle passes them to
     * getSpecialCellStyleIndex, so reordering that array means renumbering here.
     */
    public static final int STYLE_OUT_OF_THE_MONEY = STYLE_IN_THE_MONEY + 1;

    // Column indexes
    public static final int IX_EXPIRYDATE = 0;
    /**
     * Each index is the position of its entry in COLUMN_DEFS, so both must be changed together;
     * for example IX_STRIKEPRICE is 8, the ninth entry "strikeprice", which sits between the call
     * block at 1 to 7 and the put block at 9 to 15.
     */
    public static final int IX_CLASTPRICE = IX_EXPIRYDATE + 1;
    public static final int IX_CLASTSIZE = IX_EXPIRYDATE + 2;
    public static final int IX_CBIDSIZE = IX_EXPIRYDATE + 3;
    public static final int IX_CBIDPRICE = IX_EXPIRYDATE + 4;
    public static final int IX_CASKPRICE = IX_EXPIRYDATE + 5;
    public static final int IX_CASKSIZE = IX_EXPIRYDATE + 6;
    public static final int IX_CDAYTOTALSIZE = IX_EXPIRYDATE + 7;
    public static final int IX_STRIKEPRICE = IX_EXPIRYDATE + 8;
    public static final int IX_PLASTPRICE = IX_EXPIRYDATE + 9;
    public static final int IX_PLASTSIZE = IX_EXPIRYDATE + 10;
    public static final int IX_PBIDSIZE = IX_EXPIRYDATE + 11;
    public static final int IX_PBIDPRICE = IX_EXPIRYDATE + 12;
    public static final int IX_PASKPRICE = IX_EXPIRYDATE + 13;
    public static final int IX_PASKSIZE = IX_EXPIRYDATE + 14;
    public static final int IX_PDAYTOTALSIZE = IX_EXPIRYDATE + 15;
    public static final int IX_TRDUNIT = IX_EXPIRYDATE + 16;
    /**
     * From here on the call and put columns alternate in pairs (pre, high, low) instead of forming
     * two blocks, which is why queuePaint and getValueAt name each index individually.
     */
    public static final int IX_CPREPRICE = IX_EXPIRYDATE + 17;
    public static final int IX_PPREPRICE = IX_EXPIRYDATE + 18;
    public static final int IX_CHIGHPRICE = IX_EXPIRYDATE + 19;
    public static final int IX_PHIGHPRICE = IX_EXPIRYDATE + 20;
    public static final int IX_CLOWPRICE = IX_EXPIRYDATE + 21;
    public static final int IX_PLOWPRICE = IX_EXPIRYDATE + 22;
    public static final int IX_INTERESTRATE = IX_EXPIRYDATE + 23;
    /**
     * Indexes 24 to 31 are the call model columns and 32 to 39 the put ones;
     * getCellForegroundStyle lists exactly these, together with the market-data blocks, in its two
     * switch groups.
     */
    public static final int IX_CTHEO = IX_EXPIRYDATE + 24;
    public static final int IX_CDELTA = IX_EXPIRYDATE + 25;
    public static final int IX_CGAMMA = IX_EXPIRYDATE + 26;
    public static final int IX_CTHETA = IX_EXPIRYDATE + 27;
    public static final int IX_CVEGA = IX_EXPIRYDATE + 28;
    public static final int IX_CRHO = IX_EXPIRYDATE + 29;
    public static final int IX_CIVOL = IX_EXPIRYDATE + 30;
    public static final int IX_CSETL = IX_EXPIRYDATE + 31;
    public static final int IX_PTHEO = IX_EXPIRYDATE + 32;
    public static final int IX_PDELTA = IX_EXPIRYDATE + 33;
    public static final int IX_PGAMMA = IX_EXPIRYDATE + 34;
    public static final int IX_PTHETA = IX_EXPIRYDATE + 35;
    public static final int IX_PVEGA = IX_EXPIRYDATE + 36;
    public static final int IX_PRHO = IX_EXPIRYDATE + 37;
    public static final int IX_PIVOL = IX_EXPIRYDATE + 38;
    public static final int IX_PSETL = IX_EXPIRYDATE + 39;

    // Column definitions
    private static final ColumnDef<?> COLUMN_DEFS[] = {
            // common column definitions
            new ColumnDef<String>("expirydate", "OptionSheetModel.expiryDateColumnName", "OptionSheetModel.expiryDateColumnDescription", String.class),

            // call option specific column definition
            new ColumnDef<String>("clastprice", "OptionSheetModel.cLastPriceColumnName", "OptionSheetModel.cLastPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("clastsize", "OptionSheetModel.cLastSizeColumnName", "OptionSheetModel.cLastSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),
            new ColumnDef<String>("cbidsize", "OptionSheetModel.cBidSizeColumnName", "OptionSheetModel.cBidSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),
            new ColumnDef<String>("cbidprice", "OptionSheetModel.cBidPriceColumnName", "OptionSheetModel.cBidPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("caskprice", "OptionSheetModel.cAskPriceColumnName", "OptionSheetModel.cAskPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("casksize", "OptionSheetModel.cAskSizeColumnName", "OptionSheetModel.cAskSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),
            new ColumnDef<String>("cDayTotalSize", "OptionSheetModel.cDayTotalSizeColumnName", "OptionSheetModel.cDayTotalSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),

            // common strike price column definition
            new ColumnDef<String>("strikeprice", "OptionSheetModel.strikePriceColumnName", "OptionSheetModel.strikePriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),

            // put option specific column definitions
            new ColumnDef<String>("plastprice", "OptionSheetModel.pLastPriceColumnName", "OptionSheetModel.pLastPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("plastsize", "OptionSheetModel.pLastSizeColumnName", "OptionSheetModel.pLastSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),
            new ColumnDef<String>("pbidsize", "OptionSheetModel.pBidSizeColumnName", "OptionSheetModel.pBidSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),
            new ColumnDef<String>("pbidprice", "OptionSheetModel.pBidPriceColumnName", "OptionSheetModel.pBidPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("paskprice", "OptionSheetModel.pAskPriceColumnName", "OptionSheetModel.pAskPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("pasksize", "OptionSheetModel.pAskSizeColumnName", "OptionSheetModel.pAskSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),
            new ColumnDef<String>("pDayTotalSize", "OptionSheetModel.pDayTotalSizeColumnName", "OptionSheetModel.pDayTotalSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),

            // common (but also special call/put) column definitions
            new ColumnDef<String>("tradeunit", "OptionSheetModel.tradeUnitColumnName", "OptionSheetModel.tradeUnitColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),

            new ColumnDef<String>("cpreprice", "OptionSheetModel.cPrePriceColumnName", "OptionSheetModel.cPrePriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("ppreprice", "OptionSheetModel.pPrePriceColumnName", "OptionSheetModel.pPrePriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("chighprice", "OptionSheetModel.cHighPriceColumnName", "OptionSheetModel.cHighPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("phighprice", "OptionSheetModel.pHighPriceColumnName", "OptionSheetModel.pHighPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("clowprice", "OptionSheetModel.cLowPriceColumnName", "OptionSheetModel.cLowPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("plowprice", "OptionSheetModel.pLowPriceColumnName", "OptionSheetModel.pLowPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),

            new ColumnDef<String>("interestrate", "OptionSheetModel.interestRateColumnName", "OptionSheetModel.interestRateColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),

            new ColumnDef<String>("ctheo", "OptionSheetModel.cTheoColumnName", "OptionSheetModel.cTheoColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("cdelta", "OptionSheetModel.cDeltaColumnName", "OptionSheetModel.cDeltaColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("cgamma", "OptionSheetModel.cGammaColumnName", "OptionSheetModel.cGammaColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("ctheta", "OptionSheetModel.cThetaColumnName", "OptionSheetModel.cThetaColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("cvega", "OptionSheetModel.cVegaColumnName", "OptionSheetModel.cVegaColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("crho", "OptionSheetModel.cRhoColumnName", "OptionSheetModel.cRhoColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("civol", "OptionSheetModel.cIVolColumnName", "OptionSheetModel.cIVolColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),

            new ColumnDef<String>("csetl", "OptionSheetModel.cSetlColumnName", "OptionSheetModel.cSetlColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),

            new ColumnDef<String>("ptheo", "OptionSheetModel.pTheoColumnName", "OptionSheetModel.pTheoColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("pdelta", "OptionSheetModel.pDeltaColumnName", "OptionSheetModel.pDeltaColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("pgamma", "OptionSheetModel.pGammaColumnName", "OptionSheetModel.pGammaColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("ptheta", "OptionSheetModel.pThetaColumnName", "OptionSheetModel.pThetaColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("pvega", "OptionSheetModel.pVegaColumnName", "OptionSheetModel.pVegaColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("prho", "OptionSheetModel.pRhoColumnName", "OptionSheetModel.pRhoColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
            new ColumnDef<String>("pivol", "OptionSheetModel.pIVolColumnName", "OptionSheetModel.pIVolColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),

            new ColumnDef<String>("psetl", "OptionSheetModel.pSetlColumnName", "OptionSheetModel.pSetlColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),

    };

    /**
     * Registers the table's styles under the ID "options", combining the standard cell styles with
     * the two moneyness styles that getCellForegroundStyle selects.
     */
    public static class OptionSheetStyleDescriptor extends StyleDescriptor {

        /**
         * In The Money style descriptor.
         */
        private static final CellStyleDescriptor SPECIAL_OPTION_SHEET_STYLE_DESCRIPTORS[] = {
                new CellStyleDescriptor("inTheMoney", "OptionSheetModel.inTheMoneyCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND) {
                    // Looks up the themed foreground keyed by the owning style's ID and this cell
                    // style's ID, passing black as the third argument.
                    protected Color getThemeForeground(Style style, int cellStyle) {
                        return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(), getID(), Color.BLACK);
                    }
                },

                /**
                 * Out of The Money style descriptor.
                 */
                new CellStyleDescriptor("outOfTheMoney", "OptionSheetModel.outOfTheMoneyCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND) {
                    // Same lookup as the in-the-money style, passing gray instead of black as the
                    // third argument.
                    protected Color getThemeForeground(Style style, int cellStyle) {
                        return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(), getID(), Color.GRAY);
                    }
                }
        };

        /**
         * COLUMN_DEFS is handed over as well, the same array the model passes to its superclass,
         * so style columns and table columns line up by index.
         */
        public OptionSheetStyleDescriptor() {
            super(OPTION_SHEET_STYLE_ID, StandardStyleDescriptor.standardStandardCellStyleDescriptors, SPECIAL_OPTION_SHEET_STYLE_DESCRIPTORS, COLUMN_DEFS);
        }
    }

    /**
     * One table row. Rows built by addOption always have at least one of callOption or putOption
     * set, and every getter below reads the call side when present and otherwise the put side, so
     * it relies on that rule.
     */
    public static final class OptionEntry {

        /**
         * The call half of the row, or null while only a put has been added for this strike,
         * expiry and trade unit.
         */
        public Option callOption;

        /**
         * The put half of the row, or null while only a call has been added for this strike,
         * expiry and trade unit.
         */
        public Option putOption;

        /**
         * Resolves the call's instrument on its exchange; set together with callOption in
         * addOption and detached by clearTickers.
         */
        public SwingInstrumentExchangeLookup callLookup;

        /**
         * Resolves the put's instrument on its exchange; set together with putOption in addOption
         * and detached by clearTickers.
         */
        public SwingInstrumentExchangeLookup putLookup;

        /**
         * Either side gives the same answer for a paired row, because addOption only pairs options
         * with equal expiry, strike and trade unit.
         */
        public Date getExpiryDate() {
            return callOption == null ? putOption.expiryDate : callOption.expiryDate;
        }

        public double getStrikePrice() {
            return callOption == null ? putOption.strikePrice : callOption.strikePrice;
        }

        public double getTradeUnit() {
            return callOption == null ? putOption.tradeUnit : callOption.tradeUnit;
        }

        /**
         * Interest rate is not one of the pairing keys, so when both sides are present the call's
         * rate is the one returned.
         */
        public double getInterestRate() {
            return callOption == null ? putOption.interestRate : callOption.interestRate;
        }

        /**
         * Returns null while there is no call side or its lookup has not yet resolved.
         * tickerChanged compares the result with == against the ticker it receives, so a match
         * there depends on createTicker yielding the same instance for the same instrument
         * exchange.
         */
        public Ticker getCallTicker(XTPEnvironment environment) {
            if (callLookup != null) {
                InstrumentExchange instrumentExchange = callLookup.getInstrumentExchange();
                return instrumentExchange == null ? null : environment.createTicker(instrumentExchange);
            } else {
                return null;
            }
        }

        /**
         * Put-side counterpart of getCallTicker, with the same null cases and the same reliance on
         * createTicker returning one instance per instrument exchange.
         */
        public Ticker getPutTicker(XTPEnvironment environment) {
            if (putLookup != null) {
                InstrumentExchange instrumentExchange = putLookup.getInstrumentExchange();
                return instrumentExchange == null ? null : environment.createTicker(instrumentExchange);
            } else {
                return null;
            }
        }
    }

    /**
     * Orders rows by expiry and then by strike, reading the call side when present and otherwise
     * the put side. For two rows with the same expiry and strikes 100 and 90, Double.compare gives
     * a positive result, so ascending order puts 90 first; with ascdesc true the sign is flipped
     * and 100 comes first.
     */
    public static final class OptionEntryComparator implements Comparator<OptionEntry> {
        private boolean ascdesc;

        public OptionEntryComparator(boolean ascdesc) {
            this.ascdesc = ascdesc;
        }

        public int compare(OptionEntry optionEntry1, OptionEntry optionEntry2) {
            int retVal = 0;

            Option o1 = optionEntry1.callOption == null ? optionEntry1.putOption : optionEntry1.callOption;
            Option o2 = optionEntry2.callOption == null ? optionEntry2.putOption : optionEntry2.callOption;

            retVal = o1.expiryDate.compareTo(o2.expiryDate);
            if (retVal == 0) retVal = Double.compare(o1.strikePrice, o2.strikePrice);
            return ascdesc ? -retVal : retVal;
        }
    }

    /**
     * The style descriptor for the model.
     */
    public static final StyleDescriptor STYLE_DESCRIPTOR = new OptionSheetStyleDescriptor();

    // Members
    private final XTPEnvironment environment;

    /**
     * Passed to getBid and getAsk in getValueAt; it stays null until setAccount is called.
     */
    private Account account;

    /**
     * Supplies the last price that drives the model columns and the moneyness colouring; its
     * last-price changes repaint the whole table.
     */
    private Ticker underlying;

    /**
     * Row list, where the row index equals the list index; doSort re-sorts it each time addOption
     * appends an entry.
     */
    private List<OptionEntry> options = new ArrayList<OptionEntry>();

    /**
     * Distinct expiry dates of all rows. addOption appends to it unsorted and isRowAlternate sorts
     * it on demand to find each date's position.
     */
    private List<Date> expiries = new ArrayList<Date>();

    /**
     * Set by addOption when a new date is appended; isRowAlternate sorts once and then clears it,
     * so sorting happens at most once per added date.
     */
    private boolean expiriesUnsorted = true;

    /**
     * Option tickers this model has registered itself on. tickerChanged relies on the boolean from
     * add to register each ticker only once, and clearTickers removes the listener from every
     * member.
     */
    private Set<Ticker> subscribedTickers = Collections.synchronizedSet(new HashSet<Ticker>());

    /**
     * Formats the expiry column as day.month.four-digit-year; it is used only in getValueAt, and
     * SimpleDateFormat instances are not safe to share across threads.
     */
    private final SimpleDateFormat fmtDate = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Sort direction stored by doSort(boolean) and reused by doSort(), so rows appended later by
     * addOption keep it; false means ascending.
     */
    private boolean pre_ascdesc;

    /**
     * The environment turns resolved lookups into tickers, both in getValueAt and in
     * lookupChanged.
     */
    public OptionSheetModel(XTPEnvironment environment) {
        super(COLUMN_DEFS);
        this.environment = environment;
    }

    /**
     * Bid and ask cells are read per account, so a new account refreshes the whole table.
     */
    public void setAccount(Account account) {
        this.account = account;
        fireTableDataChanged();
    }

    /**
     * Sets an underlying.
     *
     * @param underlying an instance of the ticker or null
     */
    public void setUnderlying(Ticker underlying) {
        // Setting the same ticker again neither re-registers the listener nor refreshes the table.
        if (this.underlying == underlying) return;
        if (this.underlying != null) {
            this.underlying.removeListener(this);
        }
        this.underlying = underlying;
        if (underlying != null) {
            // Only level-1 changes are registered for; tickerChanged reacts to the last-price bit
            // from this ticker by updating every row.
            underlying.addL1Listener(this);
        }
        fireTableDataChanged();
    }

    public String toString() {
        return "[OptionSheetModel]";
    }

    /**
     * Detaches the lookup listeners first, so lookups still pending no longer call lookupChanged
     * on this model, then empties the rows and expiry dates and unregisters from every option
     * ticker. The underlying stays attached; dispose removes it as well.
     */
    public void clearTickers() {
        Iterator<OptionEntry> i = options.iterator();
        while (i.hasNext()) {
            OptionEntry ov = i.next();
            if (ov.callLookup != null) {
                ov.callLookup.removeLookupChangeListener(this);
            }
            if (ov.putLookup != null) {
                ov.putLookup.removeLookupChangeListener(this);
            }
        }
        options.clear();
        expiries.clear();
        // Only tickers added by tickerChanged are in this set; the underlying's listener is
        // managed by setUnderlying.
        for (Iterator<Ticker> tit = subscribedTickers.iterator(); tit.hasNext(); ) {
            Ticker t = tit.next();
            t.removeListener(this);
        }
        subscribedTickers.clear();
        fireTableDataChanged();
    }

    /**
     * clearTickers and setUnderlying(null) each fire a full data change, so a listening table sees
     * two refreshes, the second with zero rows.
     */
    public void dispose() {
        clearTickers();
        setUnderlying(null);
    }

    /**
     * Returns null for a row outside the list, whereas getValueAt and getCellForegroundStyle index
     * the list directly and expect a valid row.
     */
    public OptionEntry getOptionEntryAtRow(int row) {
        if (row >= 0 && row < options.size()) {
            return options.get(row);
        } else {
            return null;
        }
    }

    /**
     * The lookup key is the option ID and the exchange ID joined by a dot. The listener is added
     * only while the lookup is still searching; a lookup already settled is handled by the direct
     * lookupChanged call further down, after the entry is in place.
     */
    public void addOption(Option o, Exchange exchange) {
        SwingInstrumentExchangeLookup lookup = new SwingInstrumentExchangeLookup(o.getID() + "." + exchange.getID());
        if (lookup.getState() == Lookup.State.LOOKING) {
            lookup.addLookupChangeListener(this);
        }
        boolean newEntry = false;
        Iterator<OptionEntry> it = options.iterator();
        OptionEntry found = null;
        while (it.hasNext()) {
            OptionEntry optionEntry = it.next();
            // Full rows are skipped, and a half row is joined only by the opposite type with
            // exactly equal strike, expiry and trade unit. For example, a lone call at strike 100
            // takes a matching put into its row, but a second call at strike 100 finds no row with
            // a lone put and starts its own.
            if (optionEntry.callOption != null && optionEntry.putOption != null) continue;
            if (o.optionType == 'P' && optionEntry.callOption != null
                    && o.strikePrice == optionEntry.callOption.strikePrice
                    && o.expiryDate.equals(optionEntry.callOption.expiryDate)
                    && o.tradeUnit == optionEntry.callOption.tradeUnit
                    ) {
                found = optionEntry;
                break;
            } else if (o.optionType == 'C' && optionEntry.putOption != null
                    && o.strikePrice == optionEntry.putOption.strikePrice
                    && o.expiryDate.equals(optionEntry.putOption.expiryDate)
                    && o.tradeUnit == optionEntry.putOption.tradeUnit
                    ) {
                found = optionEntry;
                break;
            }
        }
        // A new row also registers its expiry date; a date already in the list is not added twice,
        // so the list holds each expiry once.
        if (found == null) {
            found = new OptionEntry();
            options.add(found);
            newEntry = true;

            if (!expiries.contains(o.expiryDate)) {
                expiries.add(o.expiryDate);
                expiriesUnsorted = true;
            }
        }
        // Only 'C' fills the call side; any other type, including 'P', is stored on the put side.
        if (o.optionType == 'C') {
            found.callOption = o;
            found.callLookup = lookup;
        } else {
            found.putOption = o;
            found.putLookup = lookup;
        }
        // Only appending a row can change the order; filling the other side of a row keeps its
        // expiry and strike, so no re-sort is needed then.
        if (newEntry) {
            doSort();
        }
        // A lookup that is already settled gets no listener, so its result is fed in here instead;
        // lookupChanged does nothing when it yields no instrument exchange.
        if (lookup.getState() != Lookup.State.LOOKING) {
            lookupChanged(lookup);
        }
        fireTableDataChanged();
    }

    /**
     * The base style depends only on the column; getCellForegroundStyle overrides it for the
     * option columns.
     */
    public int getCellStyle(int row, int column) {
        return STYLE_DESCRIPTOR.getColumnCellStyleIndex(column);
    }

    public int getRowCount() {
        return options.size();
    }

    /**
     * Shades rows in alternating bands of whole expiry groups: a row is alternate when its expiry
     * sits at an odd position in the sorted date list. With sorted dates E1, E2 and E3, rows of E2
     * (position 1) are alternate and rows of E1 and E3 are not. The date list is always sorted
     * ascending, whatever the row sort direction.
     */
    public boolean isRowAlternate(int row) {
        OptionEntry oe = getOptionEntryAtRow(row);
        if (oe == null) return false;
        Date expiry = null;
        if (oe.callOption != null) {
            expiry = oe.callOption.expiryDate;
        } else if (oe.putOption != null) {
            expiry = oe.putOption.expiryDate;
        }
        if (expiry == null) return false;
        if (expiriesUnsorted) {
            Collections.sort(expiries);
            expiriesUnsorted = false;
        }
        int index = expiries.indexOf(expiry);
        return (index & 1) == 1;
    }

    /**
     * Falls back to the column style when there is no underlying or no last price yet; expiry,
     * strike, trade unit, pre, high, low and interest-rate columns always keep it.
     */
    public int getCellForegroundStyle(int row, int column) {
        int style = getCellStyle(row, column);

        if (underlying == null) return style;
        HistTick underlyingLast = underlying.getLast();
        if (underlyingLast == null) return style;

        switch (column) {
            case IX_CLASTPRICE:
            case IX_CLASTSIZE:
            case IX_CBIDSIZE:
            case IX_CBIDPRICE:
            case IX_CASKPRICE:
            case IX_CASKSIZE:
            case IX_CDAYTOTALSIZE:
            case IX_CTHEO:
            case IX_CDELTA:
            case IX_CGAMMA:
            case IX_CTHETA:
            case IX_CVEGA:
            case IX_CRHO:
            case IX_CIVOL:
            case IX_CSETL: {
                OptionEntry ov = options.get(row);
                // A call is in the money when the strike is below the underlying's last value.
                // With last 105 and strike 100 the call columns use the in-the-money style; with
                // strike 105 both sides are out of the money, since neither comparison is
                // strict-true.
                if (ov.getStrikePrice() < underlyingLast.val) {
                    return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_IN_THE_MONEY);
                } else {
                    return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_OUT_OF_THE_MONEY);
                }
            }
            case IX_PLASTPRICE:
            case IX_PLASTSIZE:
            case IX_PBIDSIZE:
            case IX_PBIDPRICE:
            case IX_PASKPRICE:
            case IX_PASKSIZE:
            case IX_PDAYTOTALSIZE:
            case IX_PTHEO:
            case IX_PDELTA:
            case IX_PGAMMA:
            case IX_PTHETA:
            case IX_PVEGA:
            case IX_PRHO:
            case IX_PIVOL:
            case IX_PSETL: {
                OptionEntry ov = options.get(row);
                // A put is in the money when the strike is above the underlying's last value, so
                // with last 105 and strike 100 the put columns use the out-of-the-money style.
                if (ov.getStrikePrice() > underlyingLast.val) {
                    return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_IN_THE_MONEY);
                } else {
                    return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_OUT_OF_THE_MONEY);
                }
            }
        }
        return style;
    }


    /**
     * {@inheritDoc}
     */
    public Object getValueAt(int nRow, int nCol) {

        // The row must be valid, since the list is indexed without a range check. A null return
        // leaves the cell empty; numbers are returned boxed as Double or Long.
        OptionEntry ov = options.get(nRow);

        // Null when there is no underlying or it has no last price yet; every theo, greek and
        // implied-volatility column then returns null.
        HistTick underlyingLast = underlying == null ? null : underlying.getLast();

        switch (nCol) {
            case IX_EXPIRYDATE:
                return fmtDate.format(ov.getExpiryDate());
            case IX_CLASTPRICE:
                // A row with no call side, or with a call whose lookup has not resolved, has no
                // call ticker, so all call market-data cells stay empty.
                if (ov.getCallTicker(environment) != null) {
                    HistTick last = ov.getCallTicker(environment).getLast();
                    if (last != null) return last.getValAsDouble();
                }
                break;
            case IX_CLASTSIZE:
                if (ov.getCallTicker(environment) != null) {
                    HistTick last = ov.getCallTicker(environment).getLast();
                    if (last != null) return last.getSizeAsLong();
                }
                break;
            case IX_CBIDSIZE:
                if (ov.getCallTicker(environment) != null) {
                    // Bid and ask are read for the current account, which may still be null if
                    // setAccount has not been called.
                    HistTick bid = ov.getCallTicker(environment).getBid(account);
                    if (bid != null) return bid.getSizeAsLong();
                }
                break;
            case IX_CBIDPRICE:
                if (ov.getCallTicker(environment) != null) {
                    HistTick bid = ov.getCallTicker(environment).getBid(account);
                    if (bid != null) return bid.getValAsDouble();
                }
                break;
            case IX_CASKPRICE:
                if (ov.getCallTicker(environment) != null) {
                    HistTick ask = ov.getCallTicker(environment).getAsk(account);
                    if (ask != null) return ask.getValAsDouble();
                }
                break;
            case IX_CASKSIZE:
                if (ov.getCallTicker(environment) != null) {
                    HistTick ask = ov.getCallTicker(environment).getAsk(account);
                    if (ask != null) return ask.getSizeAsLong();
                }
                break;
            case IX_CDAYTOTALSIZE:
                if (ov.getCallTicker(environment) != null) {
                    return ov.getCallTicker(environment).getDayTotalSize();
                }
                break;
            case IX_STRIKEPRICE:
                // Strike, trade unit and interest rate come from the option objects, so they show
                // even before any lookup resolves.
                return ov.getStrikePrice();
            case IX_PLASTPRICE:
                if (ov.getPutTicker(environment) != null) {
                    HistTick last = ov.getPutTicker(environment).getLast();
                    if (last != null) return last.getValAsDouble();
                }
                break;
            case IX_PLASTSIZE:
                if (ov.getPutTicker(environment) != null) {
                    HistTick last = ov.getPutTicker(environment).getLast();
                    if (last != null) return last.getSizeAsLong();
                }
                break;
            case IX_PBIDSIZE:
                if (ov.getPutTicker(environment) != null) {
                    HistTick bid = ov.getPutTicker(environment).getBid(account);
                    if (bid != null) return bid.getSizeAsLong();
                }
                break;
            case IX_PBIDPRICE:
                if (ov.getPutTicker(environment) != null) {
                    HistTick bid = ov.getPutTicker(environment).getBid(account);
                    if (bid != null) return bid.getValAsDouble();
                }
                break;
            case IX_PASKPRICE:
                if (ov.getPutTicker(environment) != null) {
                    HistTick ask = ov.getPutTicker(environment).getAsk(account);
                    if (ask != null) return ask.getValAsDouble();
                }
                break;
            case IX_PASKSIZE:
                if (ov.getPutTicker(environment) != null) {
                    HistTick ask = ov.getPutTicker(environment).getAsk(account);
                    if (ask != null) return ask.getSizeAsLong();
                }
                break;
            case IX_PDAYTOTALSIZE:
                if (ov.getPutTicker(environment) != null) {
                    return ov.getPutTicker(environment).getDayTotalSize();
                }
                break;
            case IX_TRDUNIT:
                return ov.getTradeUnit();
            case IX_CPREPRICE:
                if (ov.getCallTicker(environment) != null) {
                    HistTick pre = ov.getCallTicker(environment).getPre();
                    if (pre != null) return pre.getValAsDouble();
                }
                break;
            case IX_PPREPRICE:
                if (ov.getPutTicker(environment) != null) {
                    HistTick pre = ov.getPutTicker(environment).getPre();
                    if (pre != null) return pre.getValAsDouble();
                }
                break;
            case IX_CHIGHPRICE:
                if (ov.getCallTicker(environment) != null) {
                    HistTick high = ov.getCallTicker(environment).getHigh();
                    if (high != null) return high.getValAsDouble();
                }
                break;
            case IX_PHIGHPRICE:
                if (ov.getPutTicker(environment) != null) {
                    HistTick high = ov.getPutTicker(environment).getHigh();
                    if (high != null) return high.getValAsDouble();
                }
                break;
            case IX_CLOWPRICE:
                if (ov.getCallTicker(environment) != null) {
                    HistTick low = ov.getCallTicker(environment).getLow();
                    if (low != null) return low.getValAsDouble();
                }
                break;
            case IX_PLOWPRICE:
                if (ov.getPutTicker(environment) != null) {
                    HistTick low = ov.getPutTicker(environment).getLow();
                    if (low != null) return low.getValAsDouble();
                }
                break;
            case IX_INTERESTRATE:
                return ov.getInterestRate();
            case IX_CTHEO:
                // Theo, delta, gamma, theta, vega and rho all need the call side, an underlying
                // last price and an unexpired option, and each evaluates the option's stored
                // implied volatility at the underlying's last value.
                if (ov.callOption != null && underlyingLast != null && !ov.callOption.isExpired()) {
                    return ov.callOption.calcTheo(ov.callOption.impliedVolatility, underlyingLast.val);
                }
                break;
            case IX_CDELTA:
                if (ov.callOption != null && underlyingLast != null && !ov.callOption.isExpired()) {
                    return ov.callOption.calcDelta(ov.callOption.impliedVolatility, underlyingLast.val);
                }
                break;
            case IX_CGAMMA:
                if (ov.callOption != null && underlyingLast != null && !ov.callOption.isExpired()) {
                    return ov.callOption.calcGamma(ov.callOption.impliedVolatility, underlyingLast.val);
                }
                break;
            case IX_CTHETA:
                if (ov.callOption != null && underlyingLast != null && !ov.callOption.isExpired()) {
                    return ov.callOption.calcTheta(ov.callOption.impliedVolatility, underlyingLast.val);
                }
                break;
            case IX_CVEGA:
                if (ov.callOption != null && underlyingLast != null && !ov.callOption.isExpired()) {
                    return ov.callOption.calcVega(ov.callOption.impliedVolatility, underlyingLast.val);
                }
                break;
            case IX_CRHO:
                if (ov.callOption != null && underlyingLast != null && !ov.callOption.isExpired()) {
                    return ov.callOption.calcRho(ov.callOption.impliedVolatility, underlyingLast.val);
                }
                break;
            case IX_CIVOL:
                // Implied volatility is computed the other way round: from the call's last traded
                // price and the underlying's last value, so it also needs a resolved ticker with a
                // last trade.
                if (ov.callOption != null && underlyingLast != null && ov.getCallTicker(environment) != null && !ov.callOption.isExpired()) {
                    HistTick last = ov.getCallTicker(environment).getLast();
                    if (last != null) {
                        return ov.callOption.calcImpVol(last.val, underlyingLast.val);
                    }
                }
                break;
            case IX_CSETL:
                if (ov.callOption != null && !ov.callOption.isExpired()) {
                    // The settlement column needs neither the underlying nor a ticker, only an
                    // unexpired call side.
                    return ov.callOption.getLastDayReferencePrice();
                }
                break;
            case IX_PTHEO:
                // Put-side model columns follow the same three conditions as the call side, using
                // the put's stored implied volatility.
                if (ov.putOption != null && underlyingLast != null && !ov.putOption.isExpired()) {
                    return ov.putOption.calcTheo(ov.putOption.impliedVolatility, underlyingLast.val);
                }
                break;
            case IX_PDELTA:
                if (ov.putOption != null && underlyingLast != null && !ov.putOption.isExpired()) {
                    return ov.putOption.calcDelta(ov.putOption.impliedVolatility, underlyingLast.val);
                }
                break;
            case IX_PGAMMA:
                if (ov.putOption != null && underlyingLast != null && !ov.putOption.isExpired()) {
                    return ov.putOption.calcGamma(ov.putOption.impliedVolatility, underlyingLast.val);
                }
                break;
            case IX_PTHETA:
                if (ov.putOption != null && underlyingLast != null && !ov.putOption.isExpired()) {
                    return ov.putOption.calcTheta(ov.putOption.impliedVolatility, underlyingLast.val);
                }
                break;
            case IX_PVEGA:
                if (ov.putOption != null && underlyingLast != null && !ov.putOption.isExpired()) {
                    return ov.putOption.calcVega(ov.putOption.impliedVolatility, underlyingLast.val);
                }
                break;
            case IX_PRHO:
                if (ov.putOption != null && underlyingLast != null && !ov.putOption.isExpired()) {
                    return ov.putOption.calcRho(ov.putOption.impliedVolatility, underlyingLast.val);
                }
                break;
            case IX_PIVOL:
                // Put implied volatility is solved from the put's last traded price and needs a
                // resolved put ticker with a last trade.
                if (ov.putOption != null && underlyingLast != null && ov.getPutTicker(environment) != null && !ov.putOption.isExpired()) {
                    HistTick last = ov.getPutTicker(environment).getLast();
                    if (last != null) {
                        return ov.putOption.calcImpVol(last.val, underlyingLast.val);
                    }
                }
                break;
            case IX_PSETL:
                if (ov.putOption != null && !ov.putOption.isExpired()) {
                    return ov.putOption.getLastDayReferencePrice();
                }
                break;
        }
        // Reached when a required value is missing or the column index is not one of the cases
        // above.
        return null;
    }

    /**
     * Stores the direction so later automatic sorts keep it. Neither doSort overload notifies
     * table listeners; addOption fires its own data change after sorting.
     */
    public void doSort(boolean pre_ascdesc) {
        this.pre_ascdesc = pre_ascdesc;
        doSort();
    }

    public void doSort() {
        Collections.sort(options, new OptionEntryComparator(pre_ascdesc));
    }

    /**
     * May be called from any thread; the work runs later on the Swing event thread, so a call from
     * addOption's direct lookupChanged is handled after addOption has returned.
     */
    public void tickerChanged(final Ticker which, final int what, final BitSet l2Bid, final BitSet l2Ask) {
        /* Use invokeLater to ensure that those methods are called from the gui thread */
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // last price of the underlying changed: all rows may change
                if (which == underlying && (what & TICKERCHANGED_LAST) != 0) {
                    // Every row's moneyness colouring and model values depend on the underlying's
                    // last price, so all rows are updated, while an empty table is skipped.
                    if (getRowCount() > 0) {
                        fireTableRowsUpdated(0, getRowCount() - 1);
                    }
                    return;
                }
                int s = options.size();
                boolean found = false;
                // Stops at the first row whose call or put ticker is the one that changed, and
                // repaints only that side of it.
                for (int ix = 0; ix < s; ix++) {
                    OptionEntry ov = options.get(ix);
                    if (ov.getCallTicker(environment) == which) {
                        queuePaint(ix, what, true);
                        found = true;
                        break;
                    }
                    if (ov.getPutTicker(environment) == which) {
                        queuePaint(ix, what, false);
                        found = true;
                        break;
                    }
                }
                // A ticker is subscribed only once it matches a row, and add returns false for one
                // already in the set, so the listener is never added twice. The first such match
                // usually comes from lookupChanged, which is how option tickers become subscribed.
                if (found && subscribedTickers.add(which)) {
                    which.addL1Listener(OptionSheetModel.this);
                }
            }
        });
    }

    /**
     * Each bit of what selects the cells to repaint on the call or put side: TICKERCHANGED_BID,
     * _LAST, _ASK, _HIGH, _LOW and _DAYTOTALSIZE.
     */
    private void queuePaint(int ix, int what, boolean call) {
        // day total size
        if ((what & TICKERCHANGED_DAYTOTALSIZE) != 0) {
            // Each set bit repaints its own cells, so a change with both the bid and ask bits on
            // the call side repaints the four call bid and ask price and size cells. Theo, greek,
            // implied-volatility, settlement and pre cells are in no branch; they are redrawn by a
            // whole-table update.
            if (call) {
                fireTableCellUpdated(ix, IX_CDAYTOTALSIZE);
            } else {
                fireTableCellUpdated(ix, IX_PDAYTOTALSIZE);
            }
        }
        // bid
        if ((what & TICKERCHANGED_BID) != 0) {
            if (call) {
                fireTableCellUpdated(ix, IX_CBIDPRICE);
                fireTableCellUpdated(ix, IX_CBIDSIZE);
            } else {
                fireTableCellUpdated(ix, IX_PBIDPRICE);
                fireTableCellUpdated(ix, IX_PBIDSIZE);
            }
        }
        // last
        if ((what & TICKERCHANGED_LAST) != 0) {
            if (call) {
                fireTableCellUpdated(ix, IX_CLASTPRICE);
                fireTableCellUpdated(ix, IX_CLASTSIZE);
            } else {
                fireTableCellUpdated(ix, IX_PLASTPRICE);
                fireTableCellUpdated(ix, IX_PLASTSIZE);
            }
        }
        // ask
        if ((what & TICKERCHANGED_ASK) != 0) {
            if (call) {
                fireTableCellUpdated(ix, IX_CASKPRICE);
                fireTableCellUpdated(ix, IX_CASKSIZE);
            } else {
                fireTableCellUpdated(ix, IX_PASKPRICE);
                fireTableCellUpdated(ix, IX_PASKSIZE);
            }
        }
        // low
        if ((what & TICKERCHANGED_LOW) != 0) {
            if (call) {
                fireTableCellUpdated(ix, IX_CLOWPRICE);
            } else {
                fireTableCellUpdated(ix, IX_PLOWPRICE);
            }
        }

        // high
        if ((what & TICKERCHANGED_HIGH) != 0) {
            if (call) {
                fireTableCellUpdated(ix, IX_CHIGHPRICE);
            } else {
                fireTableCellUpdated(ix, IX_PHIGHPRICE);
            }
        }
    }

    /**
     * Called by a lookup when it settles and directly by addOption for a lookup that was already
     * settled when it was created.
     */
    public void lookupChanged(Lookup lookup) {
        // The cast holds for the lookups in this model, since addOption creates and registers only
        // SwingInstrumentExchangeLookup instances; an unresolved result is ignored.
        InstrumentExchange instrumentExchange = ((SwingInstrumentExchangeLookup) lookup).getInstrumentExchange();
        if (instrumentExchange != null) {
            // TICKERCHANGED_ALL sets every bit, so the row of the resolved option gets all its
            // bid, last, ask, high, low and day-total cells repainted, and the match in
            // tickerChanged subscribes its ticker.
            tickerChanged(environment.createTicker(instrumentExchange), TICKERCHANGED_ALL, null, null);
        }
    }
}
