/*
 * Aggregates position and cash entries into one total row, either for all positions of one
 * instrument or, with a null instrumentID, for positions of any instrument plus cash entries.
 * addPosition and addCash collect the components. processSum then resets and refills the shared
 * PriceStats, the inherited size and trade fields, the validity flags and the reference exchange
 * from them. Getters therefore reflect only the last processSum call. A null account or
 * instrumentID stands for the whole set and is shown as the summation sign.
 */
package de.lorvivia.xtpclient.positions;

import de.lorvivia.toolkit.StringSet;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.ValidatedValue;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPUtilities;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.table.ExtendedNumber;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class SumEntry extends Entry {

    private static final Logger L = Logger.getLogger(SumEntry.class.getName());

    /**
     * Null when this row sums over several accounts; accounts still gathers the account of every
     * added position.
     */
    public final Account account; 
    public final String instrumentID;

    protected Set<Account> accounts = new HashSet<>();
    private String referenceExchangeSymbol;
    private String referenceExchangeName;
    /**
     * Each validity flag holds the checkValidity result from the last processSum and stays
     * VALIDITY_NONE until that first runs.
     */
    private int profitsValid = ValidatedValue.VALIDITY_NONE; 
    private int costsValid = ValidatedValue.VALIDITY_NONE; 
    private int valuesValid = ValidatedValue.VALIDITY_NONE; 
    private int differentialProfitsValid = ValidatedValue.VALIDITY_NONE;
    private int dayProfitsValid = ValidatedValue.VALIDITY_NONE;
    private int cdReferenceChangeProfitValid = ValidatedValue.VALIDITY_NONE;
    /**
     * Total of the system net values of all cash entries, set by processSum.
     */
    private double cash;
    /**
     * Total of the system net values of non-differential positions whose net size is negative.
     */
    private double systemShortNetValue;
    private long loanNetSize;
    private List<PosEntry> positions = new ArrayList<>();
    private List<CashEntry> cashes = new ArrayList<>();
    private PriceStats priceStats = new PriceStats();

    public SumEntry(Account account, String instrumentID) {
        this.account = account;
        this.instrumentID = instrumentID;

        if(account != null) accounts.add(account);
    }

    @Override
    public boolean isSum() {
        return true;
    }

    @Override
    public Collection<Account> getAccounts() {
        return accounts;
    }

    public String getAccountText() {
        if(account == null) {
            return "\u2211";
        } else {
            return XTPUtilities.makeAccountDisplayText(account);
        }
    }

    @Override
    public String getInstrumentID() {
        if(instrumentID == null) {
            return "\u2211";
        } else {
            return instrumentID;
        }
    }

    /**
     * Returns null because the totals are accumulated from the components' system price stats
     * rather than kept in one local currency.
     */
    @Override
    public String getCurrency() {
        return null;
    }

    /**
     * Falls back to the instrument ID when there are no positions or none yields a symbol.
     * Otherwise each position's symbol text is fed to StringSet.addCSV and the set's text is
     * returned. getWKN and getName follow the same pattern, while getMSPID returns null instead of
     * the instrument ID.
     */
    @Override
    public String getSymbol() {
        if(instrumentID == null) {
            return "\u2211";
        }
        StringSet symbols = new StringSet();
        for(PosEntry entry : positions) {
            symbols.addCSV(entry.getSymbol());
        }
        if(symbols.size() == 0) {
            return getInstrumentID();
        } else {
            return symbols.toString();
        }
    }

    @Override
    public String getInstrumentExchangeSymbol() {
        return getInstrumentID();
    }

    @Override
    public String getMSPID() {
        if(instrumentID == null) {
            return "\u2211";
        }
        StringSet mspids = new StringSet();
        for(PosEntry entry : positions) {
            mspids.addCSV(entry.getMSPID());
        }
        if(mspids.size() == 0) {
            return null;
        } else {
            return mspids.toString();
        }
    }

    @Override
    public String getWKN() {
        if(instrumentID == null) {
            return "\u2211";
        }
        StringSet wkns = new StringSet();
        for(PosEntry entry : positions) {
            wkns.addCSV(entry.getWKN());
        }
        if(wkns.size() == 0) {
            return getInstrumentID();
        } else {
            return wkns.toString();
        }
    }

    @Override
    public String getInstrumentType() {
        return getInstrumentID();
    }

    @Override
    public String getName() {
        if(instrumentID == null) {
            return "\u2211";
        }
        StringSet names = new StringSet();
        for(PosEntry entry : positions) {
            names.addCSV(entry.getName());
        }
        if(names.size() == 0) {
            return getInstrumentID();
        } else {
            return names.toString();
        }
    }

    @Override
    public Double getCapitalRequiredPercent() {
        return null;
    }

    @Override
    public boolean isCapitalRequiredMarginBased() {
        return false;
    }

    /**
     * Instrument-level objects such as the exchange, ticker, lookup and local average costs return
     * null for a sum.
     */
    @Override
    public InstrumentExchange getInstrumentExchange() {
        return null;
    }

    @Override
    public Ticker getTicker(XTPEnvironment environment) {
        return null;
    }

    @Override
    public ValidatedValue getLocalAverageCost() {
        return null;
    }

    @Override
    public ExtendedNumber getLocalUnrealisedAverageCost() {
        return null;
    }

    /**
     * A sum with an instrument ID accepts only positions with an equal ID, so a position with a
     * null ID is rejected too; a sum without an instrument ID accepts any position. The position's
     * account is recorded in either accepted case.
     */
    public void addPosition(PosEntry position) {
        if(instrumentID != null && !instrumentID.equals(position.getInstrumentID())) {
            L.severe("Ignored attempt to add position with " +
                     position.getInstrumentID() + " - this sum is for " + instrumentID);
            return;
        }
        if(positions == null) {
            positions = new ArrayList<>();
        }
        positions.add(position);

        accounts.add(position.getAccount());
    }

    /**
     * Cash entries are kept only by the all-instrument sum; an instrument-specific sum logs them
     * and ignores them.
     */
    public void addCash(CashEntry cash) {
        if(instrumentID != null) {
            L.warning("Ignored attempt to add a cash entry - this sum is for " + instrumentID);
            return;
        }
        if(cashes == null) {
            cashes = new ArrayList<>();
        }
        cashes.add(cash);
    }

    /**
     * Ticker updates change nothing here; values change only through processSum.
     */
    @Override
    public boolean processLast(Ticker t) {
        return false;
    }

    public double getCash() {
        return cash;
    }

    /**
     * Returns the getCash value of the first cash entry with an equal currency, or 0 when currency
     * is null or no entry matches.
     */
    public double getCash(String currency) {
        if(currency == null)    return 0;

        for(CashEntry cashEntry : cashes) {
            if(currency.equals(cashEntry.getCurrency())) {
                return cashEntry.getCash();
            }
        }

        return 0;
    }

    /**
     * Returns the flags of the first cash entry with an equal currency, or null when none matches.
     */
    public Map<String,String> getCashFlags(String currency) {
        for(CashEntry cashEntry : cashes) {
            if(currency.equals(cashEntry.getCurrency())) {
                return cashEntry.getFlags();
            }
        }

        return null;
    }

    /**
     * Both the short and the long net value reuse the profit validity.
     */
    public ValidatedValue getSystemShortNetValue() {
        if(priceStats == null)  return null;

        return new ValidatedValue(getProfitValidity(), systemShortNetValue);
    }

    /**
     * Derived as total net value minus the short part. Because processSum adds cash to netValue,
     * cash lands on the long side. Example: a long position worth 1000, a short one contributing
     * -300 and cash of 200 give netValue 900, short -300 and long 900 - (-300) = 1200.
     */
    public ValidatedValue getSystemLongNetValue() {
        if(priceStats == null)  return null;

        return new ValidatedValue(getProfitValidity(), priceStats.netValue - systemShortNetValue);
    }

    @Override
    public long getLoanSize() {
        return loanNetSize;
    }

    @Override
    public boolean processSum() {
        // Every accumulator is zeroed first, so repeated calls do not double count; the method
        // always returns true.
        priceStats.fees = 0.0;
        buyTotalSize = BigDecimal.ZERO;
        priceStats.buyTotalCost = 0.0;
        sellTotalSize = BigDecimal.ZERO;
        priceStats.sellTotalCost = 0.0;
        netSize = BigDecimal.ZERO;
        priceStats.netCost = 0.0;
        priceStats.netCostWithPF = 0.0;
        priceStats.unrealisedCost = 0.0;
        priceStats.unrealisedCostWithPF = 0.0;
        priceStats.differentialDayUnrealisedCostWithPF = 0.0;
        priceStats.differentialDueProfit = 0.0;
        priceStats.dayRealisedProfit = 0.0;
        priceStats.dayCost = 0.0;
        priceStats.netValue = 0.0;
        priceStats.profit = 0.0;
        priceStats.dayProfit = 0.0;
        numTrades = 0;
        loanNetSize = 0;
        systemShortNetValue = 0.0;
        priceStats.margin = 0.0;
        priceStats.cdReferenceChangeProfit = 0.0;
        // counts of positions whose values are fully valid
        int numValidProfits = 0;
        int numValidCosts = 0;
        int numValidValues = 0;
        int numValidDayProfits = 0;
        int numValidDifferentialProfits = 0;
        int numValidCDReferenceChangeProfits = 0;
        int numPositions = positions.size();
        referenceExchangeSymbol = null;
        referenceExchangeName = null;
        // The reference exchange symbol and name come from the first position. Once a later
        // position's symbol differs, with null compared as a value of its own, checking stops and
        // both are cleared after the loop.
        boolean firstReferenceExchange = true;
        boolean sameReferenceExchange = true;
        for(int i = 0; i < numPositions; ++i) {
            Entry p = positions.get(i);
            PriceStats systemPriceStats = p.getSystemPriceStats();
            if(sameReferenceExchange) {
                String pReferenceExchangeSymbol = p.getReferenceExchangeSymbol();
                if(firstReferenceExchange) {
                    firstReferenceExchange = false;
                    referenceExchangeSymbol = pReferenceExchangeSymbol;
                    referenceExchangeName = p.getReferenceExchangeName();
                } else {
                    if(referenceExchangeSymbol == null ? pReferenceExchangeSymbol != null :
                       !referenceExchangeSymbol.equals(pReferenceExchangeSymbol)) {
                        sameReferenceExchange = false;
                    }
                }

            }

            priceStats.fees += systemPriceStats.fees;
            buyTotalSize = buyTotalSize.add(p.buyTotalSize);
            sellTotalSize = sellTotalSize.add(p.sellTotalSize);
            priceStats.buyTotalCost += systemPriceStats.buyTotalCost;
            priceStats.sellTotalCost += systemPriceStats.sellTotalCost;
            netSize = netSize.add(p.netSize);
            priceStats.netCost += systemPriceStats.netCost;
            priceStats.netCostWithPF += systemPriceStats.netCostWithPF;
            priceStats.unrealisedCost += systemPriceStats.unrealisedCost;
            priceStats.unrealisedCostWithPF += systemPriceStats.unrealisedCostWithPF;
            priceStats.dayRealisedProfit += systemPriceStats.dayRealisedProfit;
            priceStats.dayCost += systemPriceStats.dayCost;
            priceStats.differentialDayUnrealisedCostWithPF += systemPriceStats.differentialDayUnrealisedCostWithPF;
            priceStats.differentialDueProfit += systemPriceStats.differentialDueProfit;
            // Differential positions still add to costs and profits but not to net value or the
            // short value.
            if(!p.isDifferential()) {
                priceStats.netValue += systemPriceStats.netValue;
                if(p.netSize.signum() < 0) {
                    systemShortNetValue += systemPriceStats.netValue;
                }
            }
            priceStats.profit += systemPriceStats.profit;
            priceStats.dayProfit += systemPriceStats.dayProfit;
            numTrades += p.numTrades;
            loanNetSize += p.getLoanSize();
            priceStats.margin += systemPriceStats.margin;

            // A counter rises only for VALIDITY_COMPLETE, so a partially valid position counts as
            // not valid here.
            if(p.getProfitValidity() == ValidatedValue.VALIDITY_COMPLETE)              numValidProfits++;
            if(p.getCostValidity() == ValidatedValue.VALIDITY_COMPLETE)                numValidCosts++;
            if(p.getValueValidity() == ValidatedValue.VALIDITY_COMPLETE)               numValidValues++;
            if(p.getDayProfitValidity() == ValidatedValue.VALIDITY_COMPLETE)           numValidDayProfits++;
            if(p.getDifferentialDueProfitValidity() == ValidatedValue.VALIDITY_COMPLETE)   numValidDifferentialProfits++;

            // This is overwritten on each pass, so the last position's reference price remains. It
            // is kept only when all positions share a reference exchange and the sum is for one
            // instrument.
            priceStats.referencePrice = systemPriceStats.referencePrice;

            priceStats.cdReferenceChangeProfit += systemPriceStats.cdReferenceChangeProfit;
            if(p.getCDReferenceChangeProfitValidity() == ValidatedValue.VALIDITY_COMPLETE)     numValidCDReferenceChangeProfits++;
        }

        if(!sameReferenceExchange) {
            referenceExchangeSymbol = null;
            referenceExchangeName = null;
            priceStats.referencePrice = null;
        } else if(instrumentID == null) {
            priceStats.referencePrice = null;
        }

        profitsValid = checkValidity(numValidProfits, numPositions);
        costsValid = checkValidity(numValidCosts, numPositions);
        valuesValid = checkValidity(numValidValues, numPositions);
        dayProfitsValid = checkValidity(numValidDayProfits, numPositions);
        differentialProfitsValid = checkValidity(numValidDifferentialProfits, numPositions);
        cdReferenceChangeProfitValid = checkValidity(numValidCDReferenceChangeProfits, numPositions);

        // Runs while netValue still holds only position values, since cash is added afterwards.
        calcAverages(priceStats);

        cash = 0.0;

        // Each cash entry's system net value is added both to cash and to netValue, so netValue
        // ends as positions plus cash.
        for(CashEntry p : cashes) {
            double convertedCash = p.getSystemNetValue().value;

            cash += convertedCash;
            priceStats.netValue += convertedCash;
        }
        return true;
    }

    // 2 = all valid, 0 = none valid, 1 = partly valid
    private int checkValidity(int validPositions, int totalPositions) {
        // Example: with 3 positions of which 2 are complete the result is VALIDITY_PARTIAL. With
        // no positions 0 equals 0, so the result is VALIDITY_COMPLETE.
        return (validPositions == totalPositions) ? ValidatedValue.VALIDITY_COMPLETE : (validPositions == 0) ? ValidatedValue.VALIDITY_NONE : ValidatedValue.VALIDITY_PARTIAL;
    }

    @Override
    public String getReferenceExchangeSymbol() {
        return referenceExchangeSymbol;
    }

    @Override
    public String getReferenceExchangeName() {
        return referenceExchangeName;
    }

    @Override
    public SwingInstrumentExchangeLookup getLookup() {
        return null;
    }

    @Override
    public int getProfitValidity() {
        return profitsValid;
    }

    @Override
    public int getCostValidity() {
        return costsValid;
    }

    @Override
    public int getValueValidity() {
        return valuesValid;
    }

    @Override
    public int getDifferentialDueProfitValidity() {
        return differentialProfitsValid;
    }

    @Override
    public int getDayProfitValidity() {
        return dayProfitsValid;
    }

    /**
     * Returns the same object as getSystemPriceStats, since the totals are built only from the
     * components' system stats.
     */
    @Override
    public PriceStats getLocalPriceStats() {
        return priceStats;
    }

    @Override
    public PriceStats getSystemPriceStats() {
        return priceStats;
    }

    @Override
    public int getCDReferenceChangeProfitValidity() {
        return cdReferenceChangeProfitValid;
    }

}
