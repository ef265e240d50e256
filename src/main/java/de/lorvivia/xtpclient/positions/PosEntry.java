/*
 * Builds one position line for a single instrument and account from three sources: portfolio
 * entries, loan portfolio entries, and order executions inside a history range. Callers first feed
 * data through addPortfolio, addLoanPortfolioEntry and addOrder. processOrders then rebuilds
 * sizes, costs, average-cost unrealised cost and realised profit. processLast afterwards prices
 * the open size from a ticker's reference tick, so processOrders must run first. Figures are kept
 * in a local-currency PriceStats and, when the entry key carries a currency, in a second
 * system-currency PriceStats. Display symbols, MSPID and WKN are rendered lazily and cached.
 */
package de.lorvivia.xtpclient.positions;

import de.lorvivia.toolkit.MultiKey2;
import de.lorvivia.toolkit.StringSet;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Currencies;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.InstrumentTradeInfo;
import de.lorvivia.xtpclient.MarginManager;
import de.lorvivia.xtpclient.Portfolio;
import de.lorvivia.xtpclient.ValidatedValue;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.loans.LoanPortfolio;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class PosEntry extends Entry {
    private static final java.util.logging.Logger logger = Logger.getLogger(PosEntry.class.getName());

    private final EntryKey entryKey;
    private final Exchange referenceExchange;
    private final StringSet ieSymbol; // support multiple symbols in the pos entry
    private final StringSet symbol; // support multiple symbols in the pos entry
    private final StringSet mspid; // support multiple mspids in the pos entry
    private final StringSet wkn; // support multiple wkns in the pos entry
    /**
     * Resolves the instrument-exchange used for symbols, names, price factor and differential
     * flags; its result may be null, which the getters answer with null or a fallback.
     */
    private final SwingInstrumentExchangeLookup lookup;
    /**
     * Taken in processOrders from the first portfolio entry that has one; processLast prices the
     * position with it when the ticker gives no reference tick.
     */
    private Portfolio.FallbackPrice fallbackPrice;
    /**
     * Render caches: null means not rendered yet, so the next getter call rebuilds the value;
     * addOrder and addPortfolio clear the symbol caches.
     */
    private String renderedSymbol;
    private String renderedInstrumentExchangeSymbol;
    private String renderedMSPID;
    private String renderedWKN;
    /**
     * Stays null until updateCapitalRequiredInfo finds trade info with a non-negative percentage.
     */
    private Double capitalRequiredPercent;
    private boolean capitalRequiredMarginBased;
    /**
     * Sum of the open sizes of all loan portfolio entries, rebuilt on each processOrders pass.
     */
    private long loanNetSize;

    /**
     * Caches the start of the current day per exchange, computed in that exchange's calendar. The
     * instant is fixed when the object is built, so every execution in a pass is measured against
     * the same "today". The public processOrders hands one instance to both the local and the
     * system pass.
     */
    public static class MidnightCalc {
        private final Map<Exchange, Long> midnightMap = new HashMap<>();
        private final long now = System.currentTimeMillis();

        public MidnightCalc() {
        }

        public long getMidnight(Exchange exchange) {
            Long mapMidnight = midnightMap.get(exchange);
            if (mapMidnight != null) {
                return mapMidnight;
            } else {
                // Uses the exchange's calendar, or UTC, set to the captured instant with the
                // fields below the day cleared; the result is stored so each exchange is computed
                // once per instance.
                Calendar exchangeCalendar = exchange.getCalendarCloneOrUTC();
                exchangeCalendar.setTimeInMillis(now);
                HistoryPeriod.clearCalendarFieldsBelow(exchangeCalendar, Calendar.DATE);
                long midnight = exchangeCalendar.getTimeInMillis();
                midnightMap.put(exchange, midnight);
                return midnight;
            }
        }
    }

    /**
     * Pairs an order with one of its relevant executions and that execution's index among them, so
     * executions can be sorted and replayed in time order.
     */
    private static class Execution implements Comparable<Execution> {
        public final Order order;
        public final int execNum;
        public final OrderExec orderExec;

        public Execution(Order order, int execNum, OrderExec orderExec) {
            this.order = order;
            this.execNum = execNum;
            this.orderExec = orderExec;
        }

        public double getPriceFactor() {
            return order.getPriceFactor();
        }

        public double getLocalPrice() {
            return orderExec.getPrice();
        }

        public double getSystemPrice() {
            // Converts the local execution price into system currency by dividing by the
            // execution's spot rate, e.g. a price of 110 at spot 1.1 gives 100.
            return orderExec.getPrice() / orderExec.getCurrencySpot();
        }

        public double getFees() {
            return orderExec.getFees();
        }

        public int getSize() {
            return orderExec.getSize();
        }

        public int getSignedSize() {
            // TYPE_BUY counts as a buy and adds to the position; every other type is treated as a
            // sell and gives a negative size.
            return order.getType() == Order.TYPE_BUY ? orderExec.getSize() : -orderExec.getSize();
        }

        @Override
        public int compareTo(Execution other) {
            long thisTime = orderExec.getChangedTime();
            long otherTime = other.orderExec.getChangedTime();
            if (thisTime < otherTime) {
                return -1;
            }
            if (thisTime > otherTime) {
                return 1;
            }
            int idCompare = order.getID().compareTo(other.order.getID());
            if (idCompare != 0) {
                return idCompare;
            }
            return execNum < other.execNum ? 1 : execNum > other.execNum ? -1 : 0;
        }
    }

    /**
     * Costs count as known only when both the buy side and the sell side pass the check.
     */
    private static boolean areCostsKnown(BigDecimal buyTotalSize, double buyTotalCost, BigDecimal sellTotalSize, double sellTotalCost) {
        return areCostsKnown(buyTotalSize, buyTotalCost)
                && areCostsKnown(sellTotalSize, sellTotalCost);
    }

    // a non-zero size with a zero cost means the cost is unknown
    private static boolean areCostsKnown(BigDecimal size, double cost) {
        // Examples: size 0 with cost 0 is known, size 10 with cost 500 is known, and size 10 with
        // cost 0 is unknown.
        return (
                size.signum() == 0
        ) || (
                Double.compare(cost, 0.0) != 0
        );
    }

    /**
     * Size held at the start of today: all portfolio open sizes plus executions changed before the
     * exchange's midnight. Used with the previous close in getTotalDayCost.
     */
    private BigDecimal dayStartNetSize = BigDecimal.ZERO;
    private List<Portfolio.PortfolioEntry> portfolios;
    private List<Order> orders;
    /**
     * Kept in arrival order and sorted lazily in processOrders; executionsDirty is set by addOrder
     * and cleared after sorting.
     */
    private List<Execution> executions;
    private boolean executionsDirty = true;
    private List<LoanPortfolio.Entry> loanPortfolioEntries;

    private PriceStats localPriceStats = new PriceStats();
    /**
     * Exists only when the entry key has a currency; otherwise getSystemPriceStats returns the
     * local stats.
     */
    private PriceStats systemPriceStats;

    /**
     * Dropped to VALIDITY_NONE in processOrders when a portfolio entry has unknown costs. After
     * that, execution costs and realised profit stop accumulating, and processLast leaves profit
     * untouched.
     */
    private int costsValid = ValidatedValue.VALIDITY_COMPLETE;

    /**
     * The margin comes from the margin manager for the account and instrument. With a currency on
     * the key, that margin goes into the system stats, and a copy converted from the null (system)
     * currency into the key's currency goes into the local stats.
     */
    public PosEntry(MarginManager marginManager, EntryKey entryKey, Exchange referenceExchange, SwingInstrumentExchangeLookup lookup) {
        this.entryKey = entryKey;

        this.ieSymbol = new StringSet();
        this.symbol = new StringSet();
        this.mspid = new StringSet();
        this.wkn = new StringSet();

        String exchangeID = entryKey.getExchangeID();
        // Records the key's exchange ID and a display name: the exchange's name when it is known,
        // otherwise the ID itself.
        if (exchangeID != null) {
            this.exchangeSymbols.add(exchangeID);
            Exchange exchange = Exchange.findExchange(exchangeID);
            exchangeNames.add(exchange == null ? exchangeID : exchange.getName());
        }
        this.lookup = lookup;

        this.referenceExchange = referenceExchange;

        if (entryKey.getCurrency() != null) {
            this.systemPriceStats = new PriceStats();
            this.systemPriceStats.margin = marginManager.getMargin(entryKey.getAccount(), entryKey.getInstrumentID());
            this.localPriceStats.margin = Currencies.convertCurrency(null, entryKey.getCurrency(), systemPriceStats.margin);
        } else {
            this.localPriceStats.margin = marginManager.getMargin(entryKey.getAccount(), entryKey.getInstrumentID());
        }
    }

    public EntryKey getEntryKey() {
        return entryKey;
    }

    @Override public String getInstrumentID() {
        return entryKey.getInstrumentID();
    }

    @Override public String getInstrumentType() {
        InstrumentExchange instrumentExchange = lookup.getInstrumentExchange();
        if (instrumentExchange != null) {
            return instrumentExchange.getInstrument().getTypeDisplayName();
        } else {
            return null;
        }
    }

    @Override public String getCurrency() {
        return entryKey.getCurrency();
    }

    @Override public Collection<Account> getAccounts() {
        return Arrays.asList(entryKey.getAccount());
    }

    @Override public String getSymbol() {
        // once rendered, the symbol is cached
        if(renderedSymbol != null) {
            return renderedSymbol;
        }

        // An entry equal to the instrument ID does not count as a symbol, e.g. a set holding the
        // ID and "ABC" renders as "ABC". If only the ID was present, the lookup is asked instead.
        symbol.remove(entryKey.getInstrumentID());
        if (symbol.size() == 0) {
            if (lookup != null) {
                InstrumentExchange instrumentExchange = lookup.getInstrumentExchange();
                if (instrumentExchange != null) {
                    renderedSymbol = instrumentExchange.getInstrumentSymbol();
                }
            }
            // if we still don't have a symbol, fall back to instrument id
            // (otherwise we'll keep looking it up)
            if (renderedSymbol == null) {
                renderedSymbol = entryKey.getInstrumentID();
            }
        } else {
            renderedSymbol = symbol.toString();
        }

        return renderedSymbol;
    }

    @Override public String getInstrumentExchangeSymbol() {
        // once rendered, the symbol is cached
        if (renderedInstrumentExchangeSymbol != null) {
            return renderedInstrumentExchangeSymbol;
        }

        if (ieSymbol.size() > 0) {
            renderedInstrumentExchangeSymbol = ieSymbol.toString();
        } else {
            if (lookup != null) {
                InstrumentExchange instrumentExchange = lookup.getInstrumentExchange();
                if (instrumentExchange != null) {
                    renderedInstrumentExchangeSymbol = instrumentExchange.getSymbol();
                }
            }
            // build symbols from the instrument id and the exchange symbols
            if (renderedInstrumentExchangeSymbol == null
                    && !exchangeSymbols.isEmpty()) {
                StringSet instrumentIDBasedSymbols = new StringSet();
                for (String exchangeSymbol : exchangeSymbols) {
                    // For instrument ID "X" and exchange symbols "A" and "B", the set holds "X.A"
                    // and "X.B".
                    instrumentIDBasedSymbols.add(entryKey.getInstrumentID()
                            + "." + exchangeSymbol);
                }
                renderedInstrumentExchangeSymbol = instrumentIDBasedSymbols.toString();
            }
        }

        return renderedInstrumentExchangeSymbol;
    }

    @Override public String getMSPID() {
        // Unlike getSymbol, there is no fallback to the instrument ID. When neither orders nor the
        // lookup yield an MSPID, null is returned and the lookup is retried on the next call.
        if(renderedMSPID != null) {
            return renderedMSPID;
        }

        mspid.remove(entryKey.getInstrumentID());
        if (mspid.size() == 0) {
            if (lookup != null) {
                InstrumentExchange instrumentExchange = lookup.getInstrumentExchange();
                if (instrumentExchange != null) {
                    renderedMSPID = instrumentExchange.getMSPID();
                }
            }
        } else {
            renderedMSPID = mspid.toString();
        }

        return renderedMSPID;
    }

    @Override public String getWKN() {
        if(renderedWKN != null) {
            return renderedWKN;
        }

        // Unlike getSymbol and getMSPID, this getter does not remove the instrument ID from the
        // collected WKNs before checking them.
        if (wkn.size() == 0) {
            if (lookup != null) {
                InstrumentExchange instrumentExchange = lookup.getInstrumentExchange();
                if (instrumentExchange != null) {
                    renderedWKN = instrumentExchange.getWKN();
                }
            }
        } else {
            renderedWKN = wkn.toString();
        }

        return renderedWKN;
    }

    @Override public String getName() {
        if (lookup.getInstrumentExchange() == null)
            return null;
        return lookup.getInstrumentExchange().getInstrument().getName();
    }

    @Override
    public Double getCapitalRequiredPercent() {
        return capitalRequiredPercent;
    }

    @Override
    public boolean isCapitalRequiredMarginBased() {
        return capitalRequiredMarginBased;
    }

    /**
     * Only requests trade info from the manager; updateCapitalRequiredInfo later reads the answer
     * for the same instrument and account pair.
     */
    public void requestCapitalFactor(XTPEnvironment environment) {
        InstrumentTradeInfo.Manager instrumentTradeInfoManager =
                environment.getInstrumentTradeInfoManager();
        MultiKey2<String, Account> pair =
                new MultiKey2<>(entryKey.getInstrumentID(), entryKey.getAccount());
        instrumentTradeInfoManager.requestInstrumentInfo(pair);
    }

    public boolean updateCapitalRequiredInfo(XTPEnvironment environment) {
        // Fills the capital fields once. It returns true only on the call that stores them; later
        // calls, and calls made while no info is available, return false.
        if (capitalRequiredPercent == null) {
            InstrumentTradeInfo.Manager instrumentTradeInfoManager =
                    environment.getInstrumentTradeInfoManager();
            MultiKey2<String, Account> pair =
                    new MultiKey2<>(entryKey.getInstrumentID(), entryKey.getAccount());
            InstrumentTradeInfo iti =
                    instrumentTradeInfoManager.getInstrumentInfo(pair);
            // A negative percentage is treated as no information, and the fields stay unset.
            if (iti != null && iti.capitalRequiredPercent >= 0.0) {
                capitalRequiredPercent = iti.capitalRequiredPercent;
                capitalRequiredMarginBased = iti.capitalRequiredMarginBased;
                return true;
            }
        }
        return false;
    }

    public Account getAccount() {
        return entryKey.getAccount();
    }

    public String getISIN() {
        // Returns the key's instrument ID as the ISIN.
        return entryKey.getInstrumentID();
    }

    @Override public SwingInstrumentExchangeLookup getLookup() {
        return lookup;
    }

    @Override public Exchange getReferenceExchange() {
        return referenceExchange;
    }

    /**
     * An explicitly given reference exchange wins. Otherwise the lookup's exchange is used, and
     * the result is null when the lookup or its instrument-exchange is missing.
     */
    private Exchange reallyGetReferenceExchange() {
        if (referenceExchange != null)
            return referenceExchange;

        SwingInstrumentExchangeLookup lookup = getLookup();
        if (lookup == null)
            return null;

        InstrumentExchange instrumentExchange = lookup.getInstrumentExchange();
        if (instrumentExchange == null)
            return null;

        return instrumentExchange.getExchange();
    }

    @Override public String getReferenceExchangeSymbol() {
        Exchange exchange = reallyGetReferenceExchange();
        return exchange == null ? null : exchange.getSymbol();
    }

    @Override public String getReferenceExchangeName() {
        Exchange exchange = reallyGetReferenceExchange();
        return exchange == null ? null : exchange.getName();
    }

    @Override public InstrumentExchange getInstrumentExchange() {
        return lookup.getInstrumentExchange();
    }

    @Override public Ticker getTicker(XTPEnvironment environment) {
        // Returns null when the lookup cannot resolve an instrument-exchange; otherwise the
        // environment creates the ticker.
        InstrumentExchange instrumentExchange = getInstrumentExchange();
        if (instrumentExchange == null) {
            return null;
        }
        return environment.createTicker(instrumentExchange);
    }

    private boolean isExecRelevant(OrderExec exec, HistoryMarker startMarker, HistoryMarker endMarker) {
        // Skips executions flagged as already in a portfolio and those whose change time lies
        // outside the range. The remaining ones must carry the same portfolio properties as the
        // entry key.
        if (exec.isAlreadyInPortfolio())
            return false;
        if (!HistoryRange.isInRange(startMarker, endMarker, exec.getChangedTime()))
            return false;
        Map<String, String> execPP = exec.getPortfolioProperties();
        Map<String, String> moreProperties = entryKey.getMoreProperties();
        // A shared reference, including both being null, matches. An execution without properties
        // matches only that case, e.g. exec null against key {a=b} is not relevant.
        if (execPP == moreProperties)
            return true;
        if (execPP == null) {
            return false;
        }
        return execPP.equals(moreProperties);
    }

    public void addOrder(Order order, HistoryMarker startMarker, HistoryMarker endMarker) {
        // Accounts are compared by reference, so only the same Account object is accepted.
        assert order.getInstrumentID().equals(entryKey.getInstrumentID());

        // an order for another account is logged and ignored
        if (order.getAccount() != entryKey.getAccount()) {
            logger.severe("Ignoring order " + order + ": This PosEntry is for "
                    + entryKey.getAccount());
            return;
        }

        boolean executionAdded = false;
        if (this.executions == null) {
            this.executions = new ArrayList<>();
        }

        // execNum counts only relevant executions, so the numbers stay dense within this order.
        // Nothing checks for repeats, so adding the same order twice adds its executions twice.
        int execNum = 0;
        for (OrderExec orderExec : OrderExec.zeroBustedExecs(order.getExecs())) {
            if (isExecRelevant(orderExec, startMarker, endMarker)) {
                this.executions.add(new Execution(order, execNum++, orderExec));
                executionAdded = true;
            }
        }
        // The order and its symbol, MSPID, WKN and exchange data are recorded only when at least
        // one execution was taken. Empty MSPID and WKN values are not collected.
        if (executionAdded) {
            this.executionsDirty = true;
            if (orders == null)
                orders = new ArrayList<>();
            orders.add(order);
            symbol.add(order.getInstrumentSymbol());
            ieSymbol.add(order.getSymbol());

            String orderMSPID = order.getMSPID();
            if(orderMSPID != null && !orderMSPID.isEmpty())
                mspid.add(orderMSPID);

            String orderWKN = order.getWKN();
            if(orderWKN != null && !orderWKN.isEmpty())
                wkn.add(orderWKN);

            // Forces getSymbol and getInstrumentExchangeSymbol to re-render with the newly added
            // order symbols.
            renderedSymbol = null;
            renderedInstrumentExchangeSymbol = null;
            exchangeSymbols.add(order.getExchange().getID());
            exchangeNames.add(order.getExchange().getName());
            countries.add(order.getExchange().getCountry());
        }
    }

    /**
     * Only stores the entry; its open size is summed into loanNetSize by processOrders.
     */
    public void addLoanPortfolioEntry(LoanPortfolio.Entry loanPortfolioEntry) {
        assert loanPortfolioEntry.entryKey.instrumentID.equals(entryKey.getInstrumentID());

        // an entry for another account is logged and ignored
        if (loanPortfolioEntry.entryKey.account != entryKey.getAccount()) {
            logger.severe("Ignoring attempt to add loan portfolio entry for account "
                    + loanPortfolioEntry.entryKey.account
                    + ": This PosEntry is for "
                    + entryKey.getAccount());
            return;
        }

        if (loanPortfolioEntries == null)
            loanPortfolioEntries = new ArrayList<>();
        loanPortfolioEntries.add(loanPortfolioEntry);
    }

    public void addPortfolio(Portfolio.PortfolioEntry pf) {
        assert pf.instrumentID.equals(entryKey.getInstrumentID());

        // a portfolio for another account is logged and ignored
        if (pf.account != entryKey.getAccount()) {
            logger.severe("Ignoring attempt to add portfolio for account " + pf.account
                    + ": This PosEntry is for " + entryKey.getAccount());
            return;
        }

        if (portfolios == null)
            portfolios = new ArrayList<>();
        portfolios.add(pf);
        // Merges the portfolio's comma-separated symbols and clears the symbol cache so getSymbol
        // picks them up.
        symbol.addCSV(pf.symbols);
        renderedSymbol = null;
    }

    @Override
    public boolean processSum() {
        return false;
    }

    /**
     * Today's execution cost plus the day-start holding valued at the previous close. With dayCost
     * 200, dayStartNetSize 10 and dayStartPrice 50, the result is 700. Without a previous close,
     * only dayCost is used.
     */
    private double getTotalDayCost(PriceStats priceStats) {
        if (priceStats.dayStartPrice == null) {
            return priceStats.dayCost;
        } else
            return priceStats.dayCost + dayStartNetSize.doubleValue()
                    * priceStats.dayStartPrice;
    }

    private void processLast(Ticker ticker, PriceStats priceStats, String curr) {
        double priceFactor = ticker.getInstrumentExchange().getInstrument().getPriceFactor();
        // A price factor of 0 is treated as 1 so that values are not zeroed out.
        if (priceFactor == 0d)
            priceFactor = 1d;

        HistTick.Type bidAskTickType;
        // With the bid/ask option, long or flat positions use the bid and short ones use the ask.
        // Otherwise a null type is passed.
        if (XTPMain.positions_useBidAskRef)
            bidAskTickType = netSize.signum() >= 0
                   ? HistTick.Type.BID
                   : HistTick.Type.ASK;
        else
            bidAskTickType = null;
        HistTick referenceTick = ticker.getReferenceTick(
                bidAskTickType
        );

        priceStats.referencePrice = referenceTick == null
                ? null
                : referenceTick.getValAsDouble();
        HistTick preTick = ticker.getPre();
        // The previous close is converted from the instrument-exchange currency into the target
        // currency; a null curr selects the system currency.
        priceStats.dayStartPrice = preTick == null
                ? null
                : Currencies.convertCurrency(ticker.getInstrumentExchange().getCurrency(), curr, preTick.getValAsDouble());

        if (netSize.signum() == 0) {
            // For a flat position, profit is what the trades realised. Buying 10 at 100 and
            // selling 10 at 110 gives netCostWithPF -100, so profit is 100.
            priceStats.profit = 0.0 - priceStats.netCostWithPF;
            priceStats.dayProfit = 0.0 - getTotalDayCost(priceStats) * priceFactor;
            priceStats.differentialDueProfit = 0.0;
            priceStats.cdReferenceChangeProfit = 0.0;
        } else {
            double convertedRefPrice = 0.0;
            // Without a ticker reference price, the fallback price, converted from its own
            // currency, becomes the reference price. Without either, convertedRefPrice stays 0 and
            // referencePrice stays null.
            if (priceStats.referencePrice == null && fallbackPrice != null) {
                convertedRefPrice = Currencies.convertCurrency(fallbackPrice.currency, curr, fallbackPrice.price);
                priceStats.referencePrice = convertedRefPrice;
            } else if (priceStats.referencePrice != null){
                double refPrice = priceStats.referencePrice;
                convertedRefPrice = Currencies.convertCurrency(ticker.getInstrumentExchange().getCurrency(),curr, refPrice);
                if (refPrice != convertedRefPrice)
                    priceStats.referencePrice = convertedRefPrice;
            }

            // Example: netSize 10, price 105, factor 1 gives netValue 1050; with netCostWithPF
            // 1000, profit is 50. Profit and dayProfit are only updated while costs are complete.
            if (convertedRefPrice > 0d) {
                priceStats.netValue = netSize.doubleValue() * convertedRefPrice * priceFactor;
                if (costsValid == ValidatedValue.VALIDITY_COMPLETE) {
                    priceStats.profit = priceStats.netValue - priceStats.netCostWithPF;
                    priceStats.dayProfit = priceStats.netValue - getTotalDayCost(priceStats) * priceFactor;
                }

                if (isDifferential()) {
                    // For differential contracts, due profit is measured against the open size
                    // valued at the last day's reference price or at today's opening prices.
                    priceStats.differentialDueProfit = priceStats.netValue - priceStats.differentialDayUnrealisedCostWithPF;
                } else {
                    priceStats.differentialDueProfit = 0.0d;
                }
            } else {
                priceStats.netValue = 0d;
                priceStats.profit = 0d;
                priceStats.dayProfit = 0d;
                priceStats.differentialDueProfit = 0d;
            }
            // The ticker's absolute change, scaled by the price factor and converted, times the
            // signed open size gives the profit or loss from the reference change.
            double absChange = ticker.getChangeAbsVal() * priceFactor;
            double convertedAbsChange = Currencies.convertCurrency(
                    ticker.getInstrumentExchange().getCurrency(), curr, absChange);
            priceStats.cdReferenceChangeProfit = convertedAbsChange
                        * netSize.doubleValue();
        }
    }

    @Override
    public boolean processLast(Ticker ticker) {
        processLast(ticker, localPriceStats, entryKey.getCurrency());
        if (systemPriceStats != null)
            processLast(ticker, systemPriceStats, null);
        return true;
    }

    private void processOrders(HistoryMarker start, HistoryMarker end,
                               PriceStats priceStats, String curr,
                               MidnightCalc midnightCalc) {
        // Every figure is rebuilt from scratch. The size fields, trade count, loan size and
        // costsValid are shared by the local and system passes, so the second pass recomputes the
        // same values.
        priceStats.fees = 0d;
        buyTotalSize = BigDecimal.ZERO;
        priceStats.buyTotalCost = 0.0d;
        sellTotalSize = BigDecimal.ZERO;
        priceStats.sellTotalCost = 0.0d;
        netSize = BigDecimal.ZERO;
        dayStartNetSize = BigDecimal.ZERO;
        priceStats.unrealisedCost = 0.0d;
        priceStats.unrealisedCostWithPF = 0.0d;
        priceStats.differentialDayUnrealisedCostWithPF = 0.0d;
        priceStats.differentialDueProfit = 0.0d;
        priceStats.dayRealisedProfit = 0.0d;
        priceStats.netCost = 0d;
        priceStats.netCostWithPF = 0d;
        priceStats.dayCost = 0d;
        numTrades = 0;
        loanNetSize = 0;

        // Stays 1 until an execution's order has a different factor, then keeps that factor. It is
        // only used for dayProfit when the position ends flat.
        double priceFactor = 1d;
        // NaN when the lookup has no instrument-exchange. In that case differential stays false
        // and the differential figure is zeroed at the end, so the NaN is cleared.
        double lastDayReferencePrice = Double.NaN;
        boolean differential = false;

        costsValid = ValidatedValue.VALIDITY_COMPLETE;
        InstrumentExchange instrumentExchange = lookup.getInstrumentExchange();
        if (instrumentExchange != null) {
            lastDayReferencePrice = instrumentExchange.getInstrument().getLastDayReferencePrice();
            differential = instrumentExchange.getInstrument().isDifferentialContract();
        }

        if (portfolios != null) {
            for (int c = 0; c < portfolios.size(); ++c) {
                // Each portfolio entry acts as an opening position at its own unrealised cost and
                // counts as one trade. For differential contracts, its open size is valued at the
                // last day's reference price.
                Portfolio.PortfolioEntry pf = portfolios.get(c);

                priceStats.unrealisedCost += pf.unrealisedCost;
                priceStats.unrealisedCostWithPF += pf.unrealisedCost * pf.priceFactor;
                priceStats.differentialDayUnrealisedCostWithPF +=
                        pf.openSize.doubleValue() * lastDayReferencePrice * pf.priceFactor;

                buyTotalSize = buyTotalSize.add(pf.buyTotalSize);
                sellTotalSize = sellTotalSize.add(pf.sellTotalSize);
                if (areCostsKnown(pf.buyTotalSize, pf.buyTotalCost, pf.sellTotalSize, pf.sellTotalCost)) {
                    priceStats.netCost += pf.buyTotalCost - pf.sellTotalCost;
                    priceStats.netCostWithPF += (pf.buyTotalCost - pf.sellTotalCost) * pf.priceFactor;
                } else {
                    // Unknown costs in any portfolio entry zero the net cost sums and mark costs
                    // invalid for the rest of the pass.
                    costsValid = ValidatedValue.VALIDITY_NONE;
                    priceStats.netCost = 0.0;
                    priceStats.netCostWithPF = 0.0;
                }
                priceStats.buyTotalCost += pf.buyTotalCost;
                priceStats.sellTotalCost += pf.sellTotalCost;
                netSize = netSize.add(pf.openSize);
                dayStartNetSize = dayStartNetSize.add(pf.openSize);
                if (fallbackPrice == null)
                    fallbackPrice = pf.fallbackPrice;
                numTrades++;
            }
        }

        if (loanPortfolioEntries != null) {
            for (LoanPortfolio.Entry loanPortfolioEntry : loanPortfolioEntries) {
                loanNetSize += loanPortfolioEntry.openSize;
            }
        }

        if (executions != null) {
            // Sorting first matters because the opening and closing split below depends on
            // chronological order.
            if (executionsDirty) {
                executionsDirty = false;
                Collections.sort(executions);
            }

            int executionsSize = executions.size();
            numTrades += executionsSize;

            for (int execNum = 0; execNum < executionsSize; execNum++) {
                Execution exec = executions.get(execNum);
                long midnight = midnightCalc.getMidnight(exec.order.getExchange());

                if (priceFactor == 1d) {
                    priceFactor = exec.order.getPriceFactor();
                }

                double execPrice;
                // A null currency selects the system price (local price divided by spot).
                // Otherwise the execution's own local price is used and must be in that currency.
                if (curr == null) {
                    execPrice = exec.getSystemPrice();
                } else {
                    // the exec price for this line is the local price
                    assert curr.equals(exec.order.getCurrency());
                    execPrice = exec.getLocalPrice();
                }
                int execSignedSize = exec.getSignedSize();
                double execSignedVolume = execSignedSize * execPrice;
                // Executions before the exchange's midnight add to the day-start size. Today's
                // executions add their signed volume to dayCost, e.g. buying 10 at 100 today adds
                // 1000.
                boolean execOlderThanToday = exec.orderExec.getChangedTime() < midnight;
                if (execOlderThanToday) {
                    dayStartNetSize = dayStartNetSize.add(BigDecimal.valueOf(execSignedSize));
                } else {
                    priceStats.dayCost += execSignedVolume;
                }

                priceStats.fees += exec.getFees();

                if (exec.order.getType() == Order.TYPE_BUY) {
                    buyTotalSize = buyTotalSize.add(BigDecimal.valueOf(exec.getSize()));
                    priceStats.buyTotalCost += execSignedVolume;
                }
                else {
                    sellTotalSize = sellTotalSize.add(BigDecimal.valueOf(exec.getSize()));
                    // A sell's signed volume is negative, so subtracting it makes sellTotalCost
                    // grow, e.g. selling 10 at 110 adds 1100.
                    priceStats.sellTotalCost -= execSignedVolume;
                }

                BigDecimal newNetSize = netSize.add(BigDecimal.valueOf(execSignedSize));
                BigDecimal execClosingSize;
                BigDecimal execOpeningSize;

                // Splits the execution into a closing part and an opening part. Net 5 with exec -8
                // gives new net -3, closing -5 and opening -3. Net 5 with +3 opens 3. Net 5 with
                // -2 closes -2. From net 0, any non-zero exec is treated as opening.
                if ((netSize.signum() < 0 && newNetSize.signum() >= 0)
                        || (netSize.signum() > 0 && newNetSize.signum() <= 0)) {
                    /* position is closed or crosses zero */
                    execClosingSize = netSize.negate();
                    execOpeningSize = newNetSize;
                } else if (newNetSize.abs().compareTo(netSize.abs()) > 0) {
                    /* position is growing */
                    execOpeningSize = BigDecimal.valueOf(execSignedSize);
                    execClosingSize = BigDecimal.ZERO;
                } else {
                    /* position is stalled or shrinking */
                    execOpeningSize = BigDecimal.ZERO;
                    execClosingSize = BigDecimal.valueOf(execSignedSize);
                }

                // Executions reporting a negative size take this branch. A closing part is added
                // at the execution price. An opening part resets the unrealised cost when the
                // position was flat, or scales it in proportion to the previous net size.
                if (exec.getSize() < 0) {
                    if (execClosingSize.signum() != 0) {
                        priceStats.unrealisedCost += execClosingSize.doubleValue()
                                * execPrice;
                        priceStats.unrealisedCostWithPF += execClosingSize.doubleValue()
                                * execPrice * exec.getPriceFactor();
                    }

                    if (execOpeningSize.signum() != 0) {
                        if (netSize.signum() == 0) {
                            priceStats.unrealisedCost = 0.0;
                            priceStats.unrealisedCostWithPF = 0.0;
                        } else {
                            priceStats.unrealisedCost += priceStats.unrealisedCost
                                    * execOpeningSize.doubleValue() / netSize.doubleValue();
                            priceStats.unrealisedCostWithPF += priceStats.unrealisedCostWithPF
                                    * execOpeningSize.doubleValue() / netSize.doubleValue();
                        }
                    }
                } else {
                    if (execClosingSize.signum() != 0) {
                        // Closing removes a proportional share of the average unrealised cost. Net
                        // 10 with cost 1000 closing -4 gives delta -400. Selling those 4 at 110
                        // then adds -(-440 - (-400)) = 40 to dayRealisedProfit.
                        priceStats.unrealisedCost += priceStats.unrealisedCost
                                * execClosingSize.doubleValue() / netSize.doubleValue();
                        double deltaUnrealisedCostWithPF =
                                priceStats.unrealisedCostWithPF
                                        * execClosingSize.doubleValue()
                                        / netSize.doubleValue();
                        priceStats.unrealisedCostWithPF += deltaUnrealisedCostWithPF;
                        if (costsValid == ValidatedValue.VALIDITY_COMPLETE) {
                            priceStats.dayRealisedProfit -= execClosingSize.doubleValue()
                                    * execPrice * exec.getPriceFactor()
                                    - deltaUnrealisedCostWithPF;
                        }
                        priceStats.differentialDayUnrealisedCostWithPF +=
                                priceStats.differentialDayUnrealisedCostWithPF
                                        * execClosingSize.doubleValue()
                                        / netSize.doubleValue();
                    }
                    if (execOpeningSize.signum() != 0) {
                        // Opening adds the volume at the execution price. For the differential
                        // figure, openings from before today are valued at the last day's
                        // reference price, and today's openings at the execution price.
                        double execVolume = execOpeningSize.doubleValue()
                                * execPrice;
                        double execVolumeWithPF = execVolume * exec.getPriceFactor();
                        priceStats.unrealisedCost += execVolume;
                        priceStats.unrealisedCostWithPF += execVolumeWithPF;
                        if (execOlderThanToday) {
                            priceStats.differentialDayUnrealisedCostWithPF +=
                                    execOpeningSize.doubleValue()
                                            * lastDayReferencePrice
                                            * exec.getPriceFactor();
                        } else {
                            priceStats.differentialDayUnrealisedCostWithPF +=
                                    execVolumeWithPF;
                        }
                    }
                }

                // Updated only after the split, because the split and the proportional shares use
                // the size before this execution.
                netSize = newNetSize;

                // Execution costs stop accumulating once a portfolio entry made the costs unknown.
                if (costsValid == ValidatedValue.VALIDITY_COMPLETE) {
                    priceStats.netCost += execSignedVolume;
                    priceStats.netCostWithPF += execSignedVolume * exec.getPriceFactor();
                }
            }
        }

        calcAverages(priceStats);
        // A flat position's profit is final here. An open position's profit and dayProfit are set
        // to 0 until processLast prices the open size.
        if (netSize.signum() == 0) {
            priceStats.profit = 0.0 - priceStats.netCostWithPF;
            priceStats.dayProfit = 0.0 - priceStats.dayCost * priceFactor;
        } else {
            // profit is recalculated in processLast
            priceStats.profit = 0.0;
            priceStats.dayProfit = 0.0;
        }
        // Keeps the differential figure only for differential contracts, which also discards any
        // NaN from a missing last-day reference price.
        if(!differential) {
            priceStats.differentialDayUnrealisedCostWithPF = 0.0;
        }
    }

    public void processOrders(HistoryMarker start, HistoryMarker end, MidnightCalc midnightCalc) {
        // Both passes share one MidnightCalc, so local and system figures split executions at the
        // same midnights.
        processOrders(start, end, localPriceStats, entryKey.getCurrency(), midnightCalc);
        if (systemPriceStats != null)
            processOrders(start, end, systemPriceStats, null, midnightCalc);
    }

    @Override
    public int getProfitValidity() {
        // Profit counts as complete only when both the position value and the costs are complete.
        return getValueValidity() == ValidatedValue.VALIDITY_COMPLETE
                && getCostValidity() == ValidatedValue.VALIDITY_COMPLETE
                        ? ValidatedValue.VALIDITY_COMPLETE
                        : ValidatedValue.VALIDITY_NONE;
    }

    @Override
    public int getCostValidity() {
        return costsValid;
    }

    @Override
    public int getValueValidity() {
        // The value is missing only when a position is open and no local reference price was set
        // by processLast.
        return (localPriceStats.referencePrice == null && netSize.signum() != 0)
                ? ValidatedValue.VALIDITY_NONE
                : ValidatedValue.VALIDITY_COMPLETE;
    }

    @Override
    public int getDifferentialDueProfitValidity() {
        // Non-differential contracts have no due profit to validate, so they report complete.
        if (!isDifferential()) {
            return ValidatedValue.VALIDITY_COMPLETE;
        }
        return getProfitValidity();
    }

    @Override
    public int getDayProfitValidity() {
        // Day profit additionally needs the previous close, because getTotalDayCost values the
        // day-start holding with it.
        if (getProfitValidity() != ValidatedValue.VALIDITY_COMPLETE)
            return ValidatedValue.VALIDITY_NONE;
        if (localPriceStats.dayStartPrice == null)
            return ValidatedValue.VALIDITY_NONE;
        return ValidatedValue.VALIDITY_COMPLETE;
    }

    @Override
    public int getCDReferenceChangeProfitValidity() {
        return getProfitValidity();
    }

    public List<Order> getOrders() {
        return orders;
    }

    @Override
    public PriceStats getLocalPriceStats() {
        return localPriceStats;
    }

    @Override
    public PriceStats getSystemPriceStats() {
        // Without a key currency no system stats exist, and the local stats already hold
        // system-currency figures.
        if (systemPriceStats == null)
            return localPriceStats;
        return systemPriceStats;
    }

    @Override
    public long getLoanSize() {
        return loanNetSize;
    }
}
