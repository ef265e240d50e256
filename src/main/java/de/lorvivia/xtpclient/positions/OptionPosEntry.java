/*
 * Position row for an option that adds Greeks on top of PosEntry. The constructor takes the
 * underlying from the option and asks the environment for a Greeker, and every Greek,
 * interest-rate and volatility getter delegates to that Greeker.
 */
package de.lorvivia.xtpclient.positions;

import de.lorvivia.toolkit.Greeks;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Greeker;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Option;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;

public final class OptionPosEntry extends PosEntry {
    private final Instrument underlying;
    private final Greeker greeker;

    public OptionPosEntry(XTPEnvironment environment, EntryKey entryKey, InstrumentExchange instrumentExchange, Exchange  referenceExchange, SwingInstrumentExchangeLookup lookup) {
        super(environment.getMarginManager(), entryKey, referenceExchange, lookup);
        // The instrument must be an Option or this cast throws ClassCastException;
        // instrumentExchange is used only here and is not handed to the superclass.
        Option option = (Option) instrumentExchange.getInstrument();
        underlying = option.underlying;
        greeker = environment.createGreeker(option);
    }

    public Instrument getUnderlying() {
        return underlying;
    }

    @Override
    public Greeker getGreeker() {
        return greeker;
    }

    public Greeks getGreeks() {

        return greeker.getGreeks();
    }

    @Override
    public Object  getTheoreticalPrice() {
        // Each getter calls getGreeks() on its own, so values read one after another come from
        // separate calls rather than from one snapshot.
        return greeker.getGreeks().theo;
    }

    @Override
    public Object getDelta() {
        return greeker.getGreeks().delta;
    }

    @Override
    public Object getGamma() {
        return greeker.getGreeks().gamma;
    }

    @Override
    public Object getVega() {
        return greeker.getGreeks().vega;
    }

    @Override
    public Object getRho() {
        return greeker.getGreeks().rho;
    }

    @Override
    public Object getTheta() {
        return greeker.getGreeks().theta;
    }
    
    @Override
    public Object getInterestRate() {
        return greeker.getInterestRate();
    }

    @Override
    public Object getVolatility() {
        return greeker.getImpliedVolatility();
    }
}
