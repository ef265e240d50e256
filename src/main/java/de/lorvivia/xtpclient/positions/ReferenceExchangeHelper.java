/*
 * Converts a map from position entry keys to reference exchanges to and from UElement children.
 * saveReferenceExchangeMap writes one referenceExchange element per entry under a new
 * referenceExchanges element, storing the key's settings and the exchange ID.
 * loadReferenceExchangeMap reads those elements back and turns each stored ID into an Exchange
 * through Exchange.findExchange.
 */
package de.lorvivia.xtpclient.positions;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Exchange;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ReferenceExchangeHelper {

    public final static String REFERENCE_EXCHANGES_EL = "referenceExchanges";

    private final static String REFERENCE_EXCHANGE_EL = "referenceExchange";
    private final static String REFERENCE_EXCHANGE_EXCHANGE_ID_ATTR = "exchangeID";

    /**
     * Writes nothing, not even the container element, when the map is empty. An entry with a null
     * exchange is skipped, so it does not survive a save followed by a load.
     */
    public static void saveReferenceExchangeMap(Map<EntryKey, Exchange> referenceExchangeMap, UElement parentEl) {
        if(referenceExchangeMap.isEmpty())  return;

        UElement referenceExchangesEl = parentEl.createChildElement(REFERENCE_EXCHANGES_EL);

        for(Map.Entry<EntryKey, Exchange> entry : referenceExchangeMap.entrySet()) {
            Exchange exchange = entry.getValue();
            if(exchange == null) continue;

            UElement referenceExchangeEl = referenceExchangesEl.createChildElement(REFERENCE_EXCHANGE_EL);

            entry.getKey().saveSettings(referenceExchangeEl);

            referenceExchangeEl.setAttribute(REFERENCE_EXCHANGE_EXCHANGE_ID_ATTR, exchange.getID());
        }
    }

    /**
     * Returns an immutable empty map for a null element, otherwise a new HashMap. An element is
     * dropped without error if its key fails to load, it has no exchangeID attribute, or
     * findExchange cannot resolve its ID.
     */
    public static Map<EntryKey, Exchange> loadReferenceExchangeMap(UElement referenceExchangesEl) {
        if(referenceExchangesEl == null)    return Collections.emptyMap();

        Map<EntryKey, Exchange> referenceExchangeMap = new HashMap<>();

        for(UElement referenceExchangeEl : referenceExchangesEl.getUElementsByTagName(REFERENCE_EXCHANGE_EL)) {
            // Only the first positionEntryKey child is read.
            EntryKey entryKey = EntryKey.loadSettings(referenceExchangeEl.getUElementByTagNameIndex("positionEntryKey", 0));
            if(entryKey == null)    continue;

            String exchangeID = referenceExchangeEl.getAttributeValue(REFERENCE_EXCHANGE_EXCHANGE_ID_ATTR);
            if(exchangeID == null)  continue;

            Exchange referenceExchange = Exchange.findExchange(exchangeID);
            if(referenceExchange == null)   continue;

            referenceExchangeMap.put(entryKey, referenceExchange);
        }

        return referenceExchangeMap;
    }

    private ReferenceExchangeHelper() {
    }

}
