/*
 * Lookup whose search result is read back as ScoredInstrumentExchanges.
 */
package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.ScoredInstrumentExchanges;

public interface SearchLookup extends Lookup {
    public ScoredInstrumentExchanges getScoredInstrumentExchanges();
}
