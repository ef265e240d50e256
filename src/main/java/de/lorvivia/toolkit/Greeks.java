/*
 * Prices European puts and calls with the Black-Scholes formula and computes their sensitivities,
 * backed by a standard normal density and a polynomial approximation of the cumulative normal. The
 * six-argument constructor derives d1 and d2 from spot, strike, years to expiry, volatility and
 * rate, then fills every final field. The copy-style constructor adds two existing results field
 * by field. impliedVolatility reuses the same d1/d2 pricing and bisects on volatility until the
 * theoretical price meets a quoted one.
 */
package de.lorvivia.toolkit;

import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances are immutable once built, because every result field is final and set only in a
 * constructor.
 */
public class Greeks implements Cloneable {

   private final static Logger L = Logger.getLogger(Greeks.class.getName());

   ////////////////////////////////////////////////////////////////////////////////

   public final static char OPTION_PUT = 'P';
   public final static char OPTION_CALL = 'C';

   ////////////////////////////////////////////////////////////////////////////////

   public final double delta;
   public final double gamma;
   public final double theta;
   public final double rho;
   public final double vega;
   public final double theo;

    private static final double SQRT_2PI = Math.sqrt(2.0 * Math.PI);
    

    public static double NDF(double x) {
        // Standard normal density; for example NDF(0) = 1/sqrt(2*pi), about 0.3989.
        return Math.exp(-x*x / 2) / SQRT_2PI;
    }


    public static double CND(double x) {
        // k falls toward 0 as |x| grows, so the polynomial's tail term shrinks for large inputs.
        double k = 1 / (1 + .2316419 * Math.abs(x));
        double a1 =  0.31938153;
        double a2 =  -0.356563782;
        double a3 =  1.781477937;
        double a4 = -1.821255978;
        double a5 =  1.330274429;
        // Computed on |x|, this approximates the upper tail probability of a standard normal
        // beyond |x|.
        double result = NDF(x) * (((((a5*k + a4)*k + a3)*k + a2)*k + a1)*k) ;
        result -= 0.5 ;
        // The tail t becomes 1 - t for positive x and stays t for negative x, mirroring the curve;
        // for x = 0 signum is 0, so the result is exactly 0.5.
        result = 0.5 - result*Math.signum(x);
        return result;
    }
    
    
    /**
     * Bisects volatility starting from [0, 1] until the Black-Scholes price is within 1e-7 of
     * optionPrice. The upper bound is doubled while the price still lies above it, and the last
     * estimate is returned once bisection can make no further progress.
     */
    public static double impliedVolatility(char optionType, double last, double yearsRemaining, double optionPrice, double strikePrice,  double interestRate) {
    	
    	 double upperLimit = 1.0f;
    	  double lowerLimit = 0.0f;
    	 double estimate = 0.5f;
    	boolean upperFound = false;

    	double sqrtYearsRemaining = Math.sqrt(yearsRemaining);
    	// Discount factor applied to the strike; with rate 0.05 and 1 year it is about 0.9512.
    	double t1 = Math.exp(-interestRate * yearsRemaining);

    	// Wall-clock limit of 100000 ms rather than an iteration count; if there is no
    	// convergence, NaN is returned, not the last estimate.
    	for (long stop = System.currentTimeMillis() + 100000; System.currentTimeMillis() < stop;) {

    	double d1z = Math.log(last / strikePrice) + (interestRate + ((estimate*estimate) / 2.0)) * yearsRemaining;
    	double d1n = estimate * sqrtYearsRemaining;

    	double d1 = d1z / d1n;
    	double d2 = d1 - d1n;

    	double theo;

    	if (optionType == OPTION_CALL) {
    	double Nd1 = CND(d1);
    	double Nd2 = CND(d2);

    	theo = (last * Nd1) - (strikePrice * t1 * Nd2);
    	
    	} else {
    	double N_d1 = CND((-d1));
    	double N_d2 = CND((-d2));

    	theo = (strikePrice * t1 * N_d2) -   (last * N_d1);
    	
    	}

    	double diff = Math.abs(optionPrice - theo);
    	
    	// Writes one trace line to standard output on every iteration.
    	System.out.println("price " + optionPrice + ", theo " + theo + ", diff " + diff  +", est " + estimate);
    	
    	if (diff < 0.0000001) {
    	return estimate;
    	} else if (theo > optionPrice) {
    	 upperLimit = estimate;
    	 upperFound = true;
    	 } else {
    	  lowerLimit = estimate;
    	  if (!upperFound) {
    	   // Until a high price has been seen, the ceiling doubles: starting at 0.5 with a low
    	   // price gives lower 0.5, upper 2.0 and a next estimate of 1.25.
    	   upperLimit *= 2.0;
    	  }
    	 }
    	double next = (upperLimit + lowerLimit) / 2.0f;
    	// The midpoint equals the estimate only when the interval has shrunk below double
    	// precision.
    	if (next == estimate) {
    	return estimate;
    	}
    	estimate = next;
    	}
    	// Reached only when the time limit expires; NaN cannot be mistaken for a genuine result.
    	return Double.NaN;
 	}

    
    


   /**
    * Summing each sensitivity and the theoretical price gives combined figures for two positions.
    */
   public Greeks(Greeks add1, Greeks add2) {
      delta = add1.delta + add2.delta;
      gamma = add1.gamma + add2.gamma;
      theo = add1.theo + add2.theo;
      rho = add1.rho + add2.rho;
      theta = add1.theta + add2.theta;
      vega = add1.vega + add2.vega;
   }

   public Greeks(char optionType, double last, double yearsRemaining, double volatility, double strikePrice, double interestRate) {
      double Nprimed1, theta1, d1, d2, d1z, d1n, N_d1, N_d2, Nd1, Nd2, t1;
      double sqrtYearsRemaining = Math.sqrt(yearsRemaining);
      d1z = Math.log(last / strikePrice) + (interestRate + volatility * volatility / 2.0) * yearsRemaining;
		d1n = volatility * sqrtYearsRemaining;
      d1 = d1z / d1n;
      d2 = d1 - d1n;
      Nprimed1 = NDF(d1);
      // The decay term shared by both option types, before the interest part is added or
      // subtracted.
      theta1 = -(last * Nprimed1 * volatility) / (2.0 * sqrtYearsRemaining);
      t1 = Math.exp(-interestRate * yearsRemaining);
      if (optionType == OPTION_CALL) {
         Nd1 = CND(d1);
         Nd2 = CND(d2);
         theo = (last * Nd1) - (strikePrice * t1 * Nd2);
         delta = Nd1;
         theta = theta1 - (interestRate * strikePrice * t1 * Nd2);
         rho = strikePrice * yearsRemaining * t1 * Nd2;
      } else {
         N_d1 = CND((-d1));
         N_d2 = CND((-d2));
         theo = (strikePrice * t1 * N_d2) -   (last * N_d1);
         // The put delta is -N(-d1), which equals N(d1) - 1.
         delta = -N_d1;
         theta = theta1 + interestRate * strikePrice * t1 * N_d2;
         rho = -strikePrice * yearsRemaining * t1 * N_d2;
      }
      // Vega and gamma are the same for puts and calls, so they are computed after the branch.
      vega = last * Nprimed1 * sqrtYearsRemaining;
      gamma = Nprimed1 / (last * volatility * sqrtYearsRemaining);
   }

   public void dump(PrintStream out) {
      out.println("Theoretical Price:\t" + Double.toString(theo));
      out.println("Delta:\t" + Double.toString(delta));
      out.println("Theta:\t" + Double.toString(theta));
      out.println("Rho:\t" + Double.toString(rho));
      out.println("Gamma:\t" + Double.toString(gamma));
      out.println("Vega:\t" + Double.toString(vega));
   }

   @Override
   protected Greeks clone() {
      try {
         // A field-by-field copy is complete here, since all fields are primitives; the catch
         // cannot trigger while the class implements Cloneable.
         return (Greeks)super.clone();
      } catch (CloneNotSupportedException e) {
         L.log(Level.SEVERE, "THROW", e);
         return null;
      }
   }

}
