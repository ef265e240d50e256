/*
 * Pairs an instrument exchange with a fixed score and a mutable result number, which stays
 * Integer.MAX_VALUE until setResultNum is called.
 */
package de.lorvivia.xtpclient;

public class ScoredInstrumentExchange {

    public final int score;
    public final InstrumentExchange instrumentExchange;
    private int resultNum = Integer.MAX_VALUE;

    public ScoredInstrumentExchange(int score, InstrumentExchange instrumentExchange) {
        this.score = score;
        this.instrumentExchange = instrumentExchange;
    }

    public int getResultNum() {
        return resultNum;
    }

    public void setResultNum(int resultNum) {
        this.resultNum = resultNum;
    }

}
