/*
 * Row that carries summed option Greeks for one underlying, with no trades, accounts, prices or
 * market data behind it. The Greek getters read the Greeks object given at construction, and the
 * instrument ID is built from the underlying's ID. The remaining identity and stats getters return
 * null, empty or false. Every validity is VALIDITY_NONE, and because both price stats are null the
 * inherited net-value getters return null.
 */
package de.lorvivia.xtpclient.positions;

import de.lorvivia.toolkit.Greeks;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.ValidatedValue;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;

import java.util.Collection;
import java.util.Collections;

public class GreekSumEntry extends Entry {
    /**
     * Both fields are set only in the constructor. getInstrumentID dereferences underlying and the
     * Greek getters dereference sumGreeks, so each must be non-null by the time those are called.
     */
    private Greeks sumGreeks;
    private Instrument underlying;

    public GreekSumEntry(Instrument underlying, Greeks sumGreeks) {
        this.sumGreeks = sumGreeks;
        this.underlying = underlying;
    }

    @Override
    public String getCurrency() {
        return null;
    }

    @Override
    public String getName() {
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
    public String getInstrumentID() {
        // A summation sign, the underlying's ID and " Opt" make up the label, so an ID of X gives
        // "∑ X Opt".
        return  "\u2211 "+underlying.getID() +" Opt";
    }

    @Override
    public String getInstrumentType() {
        return null;
    }

    @Override
    public Collection<Account> getAccounts() {
        // A typed empty list rather than null, so getAccountsCSV in the base still has a
        // collection to pass to Util.collectionToCSV.
        return Collections.<Account>emptyList();
    }

    @Override
    public Double getDelta() {
        return sumGreeks.delta;
    }

    @Override
    public Double getGamma() {
        return sumGreeks.gamma;
    }

    @Override
    public Double getTheoreticalPrice() {
        return sumGreeks.theo;
    }

    @Override
    public Double getTheta() {
        return sumGreeks.theta;
    }

    @Override
    public Double getRho() {
        return sumGreeks.rho;
    }

    @Override
    public Double getVega() {
        return sumGreeks.vega;
    }

    @Override
    public PriceStats getLocalPriceStats() {
        return null;
    }

    @Override
    public SwingInstrumentExchangeLookup getLookup() {
        return null;
    }

    @Override
    public int getProfitValidity() {
        // All six validity getters return VALIDITY_NONE. getLocalDifferentialDueProfit still
        // returns a complete 0.0, because this row is neither a sum nor differential.
        return ValidatedValue.VALIDITY_NONE;
    }

    @Override
    public int getCostValidity() {
        return ValidatedValue.VALIDITY_NONE;
    }

    @Override
    public int getValueValidity() {
        return ValidatedValue.VALIDITY_NONE;
    }

    @Override
    public int getDifferentialDueProfitValidity() {
        return ValidatedValue.VALIDITY_NONE;
    }

    @Override
    public int getDayProfitValidity() {
        return ValidatedValue.VALIDITY_NONE;
    }

    @Override
    public int getCDReferenceChangeProfitValidity() {
        return ValidatedValue.VALIDITY_NONE;
    }

    @Override
    public String getSymbol() {
       return null;
    }

    @Override
    public String getInstrumentExchangeSymbol() {
        return null;
    }

    @Override
    public String getMSPID() {
        return null;
    }

    @Override
    public String getWKN() {
        return null;
    }

    @Override
    public PriceStats getSystemPriceStats() {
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
    public boolean processLast(Ticker t) {
        return false;
    }

    @Override
    public boolean processSum() {
        return false;
    }

    @Override
    public long getLoanSize() {
        return 0;
    }
}
