/*
 * Wraps one Cash.Entry as a position row so cash balances can sit beside instrument positions.
 * Every identity getter returns the fixed "<CASH>" marker, the market-data, lookup and price-stats
 * getters return null, and every validity is complete. Both net values are built straight from the
 * cash amount rather than from price stats, and the system value passes that amount through
 * Currencies.convertCurrency.
 */
package de.lorvivia.xtpclient.positions;

import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Cash;
import de.lorvivia.xtpclient.Currencies;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.ValidatedValue;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class CashEntry extends Entry {
    
    /**
     * Source of the currency, account, amount and flags; every getter here that does not return a
     * constant reads from it.
     */
    private final Cash.Entry cashEntry;
    
    public CashEntry(Cash.Entry cashEntry) {
        this.cashEntry = cashEntry;
    }
    
    @Override
    public String getInstrumentID() {
        return "<CASH>";
    }
    
    @Override
    public String getInstrumentType() {
        return getInstrumentID();
    }

    @Override
    public String getCurrency() {
        return cashEntry.currency;
    }

    @Override
    public Collection<Account> getAccounts() {
        // A one-element list holding the cash entry's account, and that element is null if the
        // account is null.
        return Arrays.asList(new Account[]{cashEntry.account});
    }

    @Override
    public String getSymbol() {
        return getInstrumentID();
    }

    @Override
    public String getInstrumentExchangeSymbol() {
        return getInstrumentID();
    }

    @Override
    public String getMSPID() {
        return getInstrumentID();
    }

    @Override
    public String getWKN() {
        return getInstrumentID();
    }

    @Override
    public SwingInstrumentExchangeLookup getLookup() {
        return null;
    }

    @Override
    public InstrumentExchange getInstrumentExchange() {
        return null;
    }

    @Override
    public Ticker getTicker(XTPEnvironment environment) {
        return null;
    }

    @Override
    public Double getCapitalRequiredPercent() {
        return null;
    }

    @Override
    public boolean isCapitalRequiredMarginBased() {
        return false;
    }

    @Override
    public boolean processLast(Ticker t) {
        return false;
    }

    @Override
    public boolean processSum() {
        return false;
    }
    
    /**
     * Cash rows have no name; this implements the abstract Entry.getName.
     */
    public String getName() {
        return null;
    }

    public Account getAccount() {
        return cashEntry.account;
    }
    
    public double getCash() {
        return cashEntry.getVal();
    }
    
    public Map<String, String> getFlags() {
        return cashEntry.getFlags();
    }
    
    @Override
    public int getProfitValidity() {
        // All six validity getters return VALIDITY_COMPLETE, so every ValidatedValue this entry
        // builds carries that flag.
        return ValidatedValue.VALIDITY_COMPLETE;
    }

    @Override
    public int getDifferentialDueProfitValidity() {
        return ValidatedValue.VALIDITY_COMPLETE;
    }

    @Override
    public int getDayProfitValidity() {
        return ValidatedValue.VALIDITY_COMPLETE;
    }

    @Override
    public int getCostValidity() {
        return ValidatedValue.VALIDITY_COMPLETE;
    }

    @Override
    public int getValueValidity() {
        return ValidatedValue.VALIDITY_COMPLETE;
    }
    
    @Override
    public int getCDReferenceChangeProfitValidity() {
        return ValidatedValue.VALIDITY_COMPLETE;
    }
    
    @Override
    public PriceStats getLocalPriceStats() {
        return null;
    }

    @Override
    public PriceStats getSystemPriceStats() {
        return null;
    }

    @Override
    public ValidatedValue getLocalNetValue() {
        // Overrides the base version, which would read getLocalPriceStats() and return null here
        // because cash has no price stats; the amount is used as is and tagged complete.
        return new ValidatedValue(getProfitValidity(), getCash());
    }

    @Override
    public ValidatedValue getSystemNetValue() {
        // The same amount is converted through Currencies.convertCurrency from this entry's
        // currency. The validity is again taken from getProfitValidity rather than
        // getValueValidity, and both are complete.
        return new ValidatedValue(getProfitValidity(), Currencies.convertCurrency(getCurrency(), null, getCash()));
    }

    @Override
    public long getLoanSize() {
        return 0;
    }
}
