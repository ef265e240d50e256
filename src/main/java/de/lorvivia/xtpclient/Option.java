/*
 * Models a listed option as an Instrument and prices it with Black–Scholes formulas built on the
 * normal distribution functions from Greeks. Each pricing method takes time to expiry from the
 * wall clock through yearsUntilExpiry and turns percent-valued volatility and rates into fractions
 * before use. Value, delta and gamma are computed here, while theta, rho and vega come from a
 * Greeks object built for each call. createOption is the entry point: it either updates the
 * registered instance for an id in place or registers a new one.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.Greeks;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Option extends Instrument {
    private final static Logger L = Logger.getLogger(Option.class.getName());
    
    public static enum Scheme { AMERICAN, EUROPEAN, OTHER };

    public static final char OPTION_PUT = 'P';
    public static final char OPTION_CALL = 'C';

    /**
     * Holds OPTION_PUT or OPTION_CALL, but the methods compare against the literals: calcTheo
     * treats anything but 'C' as a put, while calcDelta and calculateFairPrice treat anything but
     * 'P' as a call.
     */
    public char optionType;
    public Instrument underlying;
    public double strikePrice;
    public Date expiryDate;
    public double tradeUnit;
    /**
     * Volatility and rate are stored in percent, so 25.0 means 0.25, and each use divides by 100.
     */
    public double impliedVolatility;
    public double interestRate;
   
    /**
     * Divides the remaining milliseconds by 31,536,000,000, the length of a 365-day year in
     * milliseconds, so an expiry 182.5 days ahead gives 0.5. After expiry the result is negative,
     * and the square roots taken of it in the pricing methods then give NaN.
     */
    public double yearsUntilExpiry() {
        return ((double)expiryDate.getTime()-System.currentTimeMillis()) / 31536000000.0;
    }
    
    public boolean isExpired() {
        return yearsUntilExpiry() < 0.0;
    }
    
    /**
     * Reads index 2 of the CFI string, so the code must be at least three characters long; 'A'
     * maps to AMERICAN, 'E' to EUROPEAN and anything else to OTHER.
     */
    public Option.Scheme getScheme() {
        switch(getCFI().charAt(2)) {
        case 'A':
            return Scheme.AMERICAN;
        case 'E':
            return Scheme.EUROPEAN;
        default:
            return Scheme.OTHER;
        }
    }
    
    /**
     * Takes atVolatility in percent and uses the stored rate in percent; any optionType other than
     * 'C' is priced as a put.
     */
    public double calcTheo(double atVolatility, double atUnderlying) {
        double res = 0;
        double tt = yearsUntilExpiry();
        double L2 = java.lang.Math.log(atUnderlying/strikePrice);
        // This is half the squared volatility as a fraction: atVolatility 20 gives 400/20000 =
        // 0.02, which is 0.2 squared over 2.
        double vv = atVolatility * atVolatility / 20000.0;
        double d1z = L2 +(interestRate/100.0+vv)*tt;
        double d1n = (atVolatility/100.0)*java.lang.Math.sqrt(tt);
        double d1 = d1z/d1n;
        double d2 = d1-(atVolatility/100.0)*java.lang.Math.sqrt(tt);
        if(optionType=='C') {
            res = atUnderlying*Greeks.CND(d1)-
                strikePrice*java.lang.Math.exp(-(interestRate/100.0*tt))*
                Greeks.CND(d2);
        } else {
            res = strikePrice*java.lang.Math.exp(-(interestRate/100.0*tt))*
                Greeks.CND(-d2)-atUnderlying*Greeks.CND(-d1);
        }
        return res;
    }
    
    public double calcDelta(double atVolatility, double atUnderlying) {
        double ST = atUnderlying;
        double X = strikePrice;
        double rf = interestRate/100.0;
        double sigma = atVolatility/100.0;
        double T = yearsUntilExpiry();
        double sqrtT = Math.sqrt(T);
        // d1 is written as (ln(S/X)+rT)/(σ√T)+σ√T/2, which equals the usual
        // (ln(S/X)+(r+σ²/2)T)/(σ√T).
        double d1 = (Math.log(ST/X)+ rf * T) / (sigma*sqrtT) 
            + (sigma*sqrtT)*0.5;
        // The sign s folds both cases into one expression: a call returns N(d1) and a put returns
        // -N(-d1), which is N(d1)-1, so put delta lies between -1 and 0.
        double s=(optionType=='P')?-1.0:1.0;
        return s*Greeks.CND(s*d1);
    }
    
    public double calcGamma(double atVolatility, double atUnderlying) {
        double ST = atUnderlying;
        double X = strikePrice;
        double rf = interestRate/100.0;
        double sigma = atVolatility/100.0;
        double T = yearsUntilExpiry();
        double sqrtT = Math.sqrt(T);
        double d1 = (Math.log(ST/X)+ rf * T) / (sigma*sqrtT) 
            + (sigma*sqrtT)*0.5;
        // Gamma is the normal density at d1 divided by S·σ·√T and ignores optionType, so a call
        // and a put with the same inputs get the same value.
        return Greeks.NDF(d1)/(ST*sigma*sqrtT);
    }
    
    public double calcTheta(double atVolatility, double atUnderlying) {
        // Theta, rho and vega each build a fresh Greeks object from the same converted inputs and
        // read a single field of it.
        Greeks g = new Greeks(optionType, atUnderlying, yearsUntilExpiry(), 
            atVolatility/100.0, strikePrice, interestRate/100.0);
        return g.theta;
    }
    
    public double calcRho(double atVolatility, double atUnderlying) {
        Greeks g = new Greeks(optionType, atUnderlying, yearsUntilExpiry(), 
            atVolatility/100.0, strikePrice, interestRate/100.0);
        return g.rho;
    }
    
    public double calcVega(double atVolatility, double atUnderlying) {
        Greeks g = new Greeks(optionType, atUnderlying, yearsUntilExpiry(), 
            atVolatility/100.0, strikePrice, interestRate/100.0);
        return g.vega;
    }
    
    public double calcImpVol(double atPrice, double atUnderlying) {
        // The implied volatility is not calculated; the stored value is returned.
        return impliedVolatility;
    }

    protected Option(String id, String cfi,
            String name, Map<String,String> symbols, String exchangeIDs, 
            double priceFactor,
            String homeExchangeID, long lastDayTotalSize,
            double lastDayReferencePrice,
            char optionType, Instrument underlying, double strikePrice,
            Date expiryDate, double tradeUnit, double impliedVolatility,
            double interestRate) {
        // Passes the legacy type char of Type.OPTION up, not a caller-supplied type.
        super(id, cfi, Type.OPTION.legacyTypeChar, name, symbols, exchangeIDs, 
            priceFactor, homeExchangeID, lastDayTotalSize, 
            lastDayReferencePrice);
        this.optionType = optionType;
        this.underlying = underlying;
        this.strikePrice = strikePrice;
        this.expiryDate = expiryDate;
        this.tradeUnit = tradeUnit;
        this.impliedVolatility = impliedVolatility;
        this.interestRate = interestRate;
        
    }
    
    protected void set(String id, String cfi,
            String name, Map<String,String> symbols, String exchangeIDs, 
            double priceFactor,
            String homeExchangeID, long lastDayTotalSize,
            double lastDayReferencePrice,
            char optionType, Instrument underlying, double strikePrice, 
            Date expiryDate, double tradeUnit, double impliedVolatility,
            double interestRate) {
        // Overwrites every field in place, including the inherited ones, so code holding this
        // object sees the new data.
        super.set(id, cfi, Type.OPTION.legacyTypeChar, name, symbols, 
            exchangeIDs, priceFactor, 
            homeExchangeID, lastDayTotalSize, lastDayReferencePrice);
        this.optionType = optionType;
        this.underlying = underlying;
        this.strikePrice = strikePrice;
        this.expiryDate = expiryDate;
        this.tradeUnit = tradeUnit;
        this.impliedVolatility = impliedVolatility;
        this.interestRate = interestRate;
    }

    public static Option createOption(String id, String cfi,
            String name, Map<String,String> symbols, String exchangeIDs, 
            double priceFactor,
            String homeExchangeID, long lastDayTotalSize,
            double lastDayReferencePrice,
            char optionType, Instrument underlying, double strikePrice, 
            Date expiryDate, double tradeUnit, double impliedVolatility,
            double interestRate) {
        // An existing Option under this id is updated through set and returned as the same object;
        // otherwise a new Option is built and registered.
        Instrument instrument = findInstrument(id);
        Instrument oldInstrument = null;
        // A non-option instrument under this id is remembered and dropped, so the cast below only
        // ever sees an Option or null.
        if(instrument != null && !(instrument instanceof Option)) {
            oldInstrument = instrument;
            instrument = null;
        }
        Option option = (Option)instrument;
        if(option == null) {
            option = new Option(id, cfi, name, symbols, exchangeIDs, 
                priceFactor, homeExchangeID, lastDayTotalSize, 
                lastDayReferencePrice, optionType, underlying, 
                strikePrice, expiryDate, tradeUnit, impliedVolatility,
                interestRate);
            instruments.put(option.getID(), option);
            if(oldInstrument != null) {
                // Moving the listeners and firing the change both happen while holding the old
                // instrument's monitor, as one step against other code that synchronizes on it.
                synchronized(oldInstrument) {
                    option.takeChangeListeners(oldInstrument);
                    option.fireInstrumentChanged(oldInstrument);
                }
            }
        } else
            option.set(id, cfi, name, symbols, exchangeIDs, priceFactor, 
                homeExchangeID, lastDayTotalSize, lastDayReferencePrice, 
                optionType, underlying, strikePrice, expiryDate, tradeUnit, 
                impliedVolatility, interestRate);
        return option;
    }

    /**
     * Calculate option price for the given underlying price.
     */
    public double calculateFairPrice(double underlyingPrice) {
        double T = yearsUntilExpiry();
        // A rate or implied volatility of zero counts as unset and becomes 3% or 40%; a call with
        // both at 0 is priced with r = 0.03 and v = 0.4.
        double fairPrice = BlackScholes(optionType=='P', underlyingPrice, 
            strikePrice, T, 
            interestRate!=0 ? interestRate/100.0 : 0.03, 
            impliedVolatility!=0 ? impliedVolatility/100.0 : 0.4);
        // Checking the level first means the log string is only built when FINE is enabled.
        if(L.isLoggable(Level.FINE)) {
            L.fine("id="+getID()+", type="+optionType+", years="+T+
                ", strike="+strikePrice+", underlying="+underlyingPrice+
                ", interestRate="+interestRate+
                ", impliedVolatility="+impliedVolatility+" => "+fairPrice);
        }
        return fairPrice;
    }
    
    /**
     * 
     * @param isPut true for a put, false for a call
     * @param S price of the underlying asset 
     * @param X strike price
     * @param T time to expiry in years
     * @param r riskless rate, eg. euribor
     * @param v volatility of underlying asset
     * @return theoretical price of the option
     */
    private static double BlackScholes(boolean isPut, double S, double X, 
            double T, double r, double v) {
        // With S = X = 100, r = 0.03, v = 0.4 and T = 1: d1 = (0 + 0.11)/0.4 = 0.275 and d2 =
        // 0.275 - 0.4 = -0.125. A T of 0 divides by zero.
        double d1 = (Math.log(S/X)+ (r + v*v/2.)*T) / (v * Math.sqrt(T));
        double d2 = d1 - v*Math.sqrt(T);
        double result;
        if (!isPut)
            result = S * Greeks.CND(d1) - X * Math.exp(-r*T)*Greeks.CND(d2);
        else 
            result = X * Math.exp(-r*T) * Greeks.CND(-d2) - S * Greeks.CND(-d1);
        return result;
    }
}
