/*
 * Abstract base for one row of a positions view. Subclasses supply identity, accounts, lookup,
 * validity flags and local and system PriceStats, while the base holds buy, sell and net sizes, a
 * trade count and sets of exchange symbols, exchange names and countries. Seven getters take a
 * PriceStats, return null when it is null, and otherwise wrap one field in a ValidatedValue tagged
 * with the matching validity getter. Local net value and differential due profit are split on
 * isDifferential, and average costs divide the stats totals by the sizes held here. Greek and
 * reference-exchange getters default to null for subclasses to override.
 */
package de.lorvivia.xtpclient.positions;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Greeker;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.ValidatedValue;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.table.ExtendedNumber;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class Entry {
    
    /**
     * Sizes are BigDecimal and start at zero; calcAverages and the average-cost getters convert
     * them to double only at the division.
     */
    public BigDecimal buyTotalSize = BigDecimal.ZERO;
    public BigDecimal sellTotalSize = BigDecimal.ZERO;
    public BigDecimal netSize = BigDecimal.ZERO;
    public int numTrades;
    
    /**
     * Sets collapse duplicates, and the three getters below render them with Util.collectionToCSV,
     * so the order follows HashSet iteration, not insertion.
     */
    protected final Set<String> exchangeSymbols = new HashSet<>();
    protected final Set<String> exchangeNames = new HashSet<>();
    protected final Set<String> countries = new HashSet<>();
    
    public abstract String getInstrumentID();
    
    public abstract String getInstrumentType();
    
    public abstract String getCurrency();

    public abstract Collection<Account> getAccounts();

    public abstract String getSymbol();

    public abstract String getInstrumentExchangeSymbol();

    public abstract String getMSPID();

    public abstract String getWKN();

    public abstract SwingInstrumentExchangeLookup getLookup();

    public abstract InstrumentExchange getInstrumentExchange();

    public abstract Ticker getTicker(XTPEnvironment environment);

    public abstract String getName();

    public abstract Double getCapitalRequiredPercent();

    public abstract boolean isCapitalRequiredMarginBased();

    public abstract boolean processLast(Ticker ticker);

    public abstract boolean processSum();
    
    public abstract int getProfitValidity();
    
    public abstract int getCostValidity();

    public abstract int getValueValidity();
    
    public abstract int getDifferentialDueProfitValidity();
    
    public abstract int getDayProfitValidity();
    
    public abstract int getCDReferenceChangeProfitValidity();
    
    public abstract long getLoanSize();

    public String getCountry() {
        return Util.collectionToCSV(countries);
    }

    public String getExchangeSymbols() {
        return Util.collectionToCSV(exchangeSymbols);
    }

    public String getExchangeNames() {
        return Util.collectionToCSV(exchangeNames);
    }
    
    /**
     * Recomputes both averages in place from the cost totals in the stats and the sizes held here.
     * Each average is reset to 0.0 first, so a zero cost or a zero size leaves 0.0 instead of
     * dividing by zero; for example, buyTotalCost 1000.0 over buyTotalSize 20 gives
     * buyAveragePrice 50.0.
     */
    protected void calcAverages(PriceStats priceStats) {
        priceStats.buyAveragePrice = 0.0;
        priceStats.sellAveragePrice = 0.0;
        if (Double.compare(priceStats.buyTotalCost, 0.0) != 0 && buyTotalSize.signum() != 0) {
            priceStats.buyAveragePrice = priceStats.buyTotalCost / buyTotalSize.doubleValue();
        }
        if (Double.compare(priceStats.sellTotalCost, 0.0) != 0 && sellTotalSize.signum() != 0) {
            priceStats.sellAveragePrice = priceStats.sellTotalCost / sellTotalSize.doubleValue();
        }
    }    

    /**
     * True only when a lookup exists, it has an instrument exchange and that instrument reports a
     * differential contract; each null check stops the chain before a dereference.
     */
    public boolean isDifferential() {
        return getLookup() != null && getLookup().getInstrumentExchange() != null && getLookup().getInstrumentExchange().getInstrument().isDifferentialContract();
    }

    public boolean isSum() {
        return false;
    }

    /**
     * A differential entry that is not a sum reports a complete 0.0 net value, while sum rows and
     * non-differential rows use the local price stats, which may give null.
     */
    public ValidatedValue getLocalNetValue() {
        if (isSum() || !isDifferential()) {
            return getNetValue(getLocalPriceStats());
        }
        return new ValidatedValue(ValidatedValue.VALIDITY_COMPLETE, 0.0);
    }
    
    /**
     * Mirror of getLocalNetValue: due profit comes from the stats only for sum or differential
     * rows, and all other rows get a complete 0.0.
     */
    public ValidatedValue getLocalDifferentialDueProfit() {
        if (isSum() || isDifferential()) {
            return getDifferentialDueProfitValue(getLocalPriceStats());
        } else {
            return new ValidatedValue(ValidatedValue.VALIDITY_COMPLETE, 0.0);
        }
    }

    /**
     * Net cost divided by net size, or null when there are no stats or the size is zero. For
     * example, netCost 1000.0 and netSize 20 give 50.0, and netCost -1000.0 with netSize -20 also
     * gives 50.0.
     */
    public ValidatedValue getLocalAverageCost() {
        PriceStats priceStats = getLocalPriceStats();
        if (priceStats == null || netSize.signum() == 0) {
            return null;
        }
        return new ValidatedValue(getCostValidity(), priceStats.netCost / netSize.doubleValue());
    }

    /**
     * Null when the stats are missing, when either unrealised cost is exactly zero, or when net
     * size is zero, which keeps both divisions here and in getPriceFactorFrom off zero. For
     * example, unrealisedCost 500.0 over netSize 10 gives 50.0, and an unrealisedCostWithPF of
     * 5000.0 gives a factor of 10 before sanitising.
     */
    public ExtendedNumber getLocalUnrealisedAverageCost() {
        PriceStats priceStats = getLocalPriceStats();
        if (priceStats == null || Double.compare(priceStats.getUnrealisedCost(), 0.0) == 0 || Double.compare(priceStats.getUnrealisedCostWithPF(), 0.0) == 0 || netSize.signum() == 0) {
            return null;
        }
        double unrealisedAverageCost = priceStats.getUnrealisedCost() / netSize.doubleValue();
        double priceFactor = getPriceFactorFrom(priceStats);
        return new ExtendedNumber(unrealisedAverageCost, getCurrency(), priceFactor);
    }

    public ExtendedNumber getLocalUnrealisedCostWithPF() {
        PriceStats priceStats = getLocalPriceStats();
        if (priceStats == null || Double.compare(priceStats.getUnrealisedCostWithPF(), 0.0) == 0) {
            return null;
        }
        double unrealisedCostWithPF = priceStats.getUnrealisedCostWithPF();
        // Passes 1.0 as the factor, unlike getLocalUnrealisedAverageCost, which derives one from
        // the stats.
        return new ExtendedNumber(unrealisedCostWithPF, getCurrency(), 1.0);
    }

    public ValidatedValue getSystemNetValue() {
        return getNetValue(getSystemPriceStats());
    }

    public ValidatedValue getNetValue(PriceStats priceStats) {
        if (priceStats == null) {
            return null;
        }
        return new ValidatedValue(getValueValidity(), priceStats.netValue);
    }

    public ValidatedValue getProfitValue(PriceStats priceStats) {
        if (priceStats == null) {
            return null;
        }
        return new ValidatedValue(getProfitValidity(), priceStats.profit);
    }

    public ValidatedValue getNetProfitValue(PriceStats priceStats) {
        if (priceStats == null) {
            return null;
        }
        // Profit less fees, so profit 500.0 and fees 20.0 give 480.0.
        return new ValidatedValue(getProfitValidity(), priceStats.profit - priceStats.fees);
    }

    public ValidatedValue getUnrealisedProfitValue(PriceStats priceStats) {
        if (priceStats == null) {
            return null;
        }
        return new ValidatedValue(getProfitValidity(), priceStats.getUnrealisedProfit());
    }

    public ValidatedValue getDifferentialDueProfitValue(PriceStats priceStats) {
        if (priceStats == null) {
            return null;
        }
        return new ValidatedValue(getDifferentialDueProfitValidity(), priceStats.differentialDueProfit);
    }
    
    public ValidatedValue getDayProfitValue(PriceStats priceStats) {
        if (priceStats == null) {
            return null;
        }
        return new ValidatedValue(getDayProfitValidity(), priceStats.dayProfit);
    }
    
    public ValidatedValue getCDReferenceChangeProfitValue(PriceStats priceStats) {
        if (priceStats == null) {
            return null;
        }
        return new ValidatedValue(getCDReferenceChangeProfitValidity(), priceStats.cdReferenceChangeProfit);
    }

    public String getAccountsCSV() {
        return Util.collectionToCSV(getAccounts());
    }
    
    public abstract PriceStats getLocalPriceStats();
    
    public abstract PriceStats getSystemPriceStats();

    public Exchange getReferenceExchange() {
        return null;
    }

    public String getReferenceExchangeSymbol() {
        return null;
    }

    public String getReferenceExchangeName() {
        return null;
    }

    public Object getTheoreticalPrice() {
        return null;
    }

    public Object getDelta() {
        return null;
    }

    public Object getGamma() {
        return null;
    }

    public Object getVega() {
        return null;
    }

    public Object getRho() {
        return null;
    }

    public Object getTheta() {
        return null;
    }

    public Object getVolatility() {
        return null;
    }
    
    public Object getInterestRate() {
        return null;
    }

    public Greeker getGreeker() {
        return null;
    }
    
    /**
     * Ratio of the cost with price factor to the cost without it, passed through
     * Utility.sanitisePrice; the caller must make sure the unrealised cost is non-zero.
     */
    private double getPriceFactorFrom(PriceStats priceStats) {
        double withoutPF = priceStats.getUnrealisedCost();
        double withPF = priceStats.getUnrealisedCostWithPF();
        return Utility.sanitisePrice(withPF / withoutPF);
    }
}
