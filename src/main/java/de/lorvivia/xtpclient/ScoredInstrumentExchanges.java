/*
 * A list of scored instrument exchanges tied to one request string, which serves as both its
 * lookup ID and symbol.
 */
package de.lorvivia.xtpclient;

import java.util.ArrayList;

public class ScoredInstrumentExchanges extends ArrayList<ScoredInstrumentExchange>
        implements LookupElement {
    private String request;

    public ScoredInstrumentExchanges(String request) {
        this.request = request;
    }

    @Override
    public String getID() {
        return request;
    }

    @Override
    public String getSymbol() {
        return request;
    }
}
