/*
 * Adds traded sizes per exact price and keeps the largest per-price total seen so far. `addTick`
 * updates both values, and the getters read them without changing anything.
 */
package de.lorvivia.xtpclient;

import java.util.HashMap;
import java.util.Map;

//======================================================================
//Aggregation der Mengen
//======================================================================
public class PriceDaySizes {

    /**
     * Keys are boxed doubles, so prices must be exactly equal to share a total; for example, 10.1
     * and 10.100000001 are separate entries.
     */
    private final Map<Double, Long> map = new HashMap<Double, Long>();
    private long maxSize = 0;

    // Die Mengen addieren
    public void addTick(double price, long size) {
        Double priceObj = price;
        Long curSizeObj = map.get(priceObj);
        long curSize = curSizeObj == null ? 0 : curSizeObj;
        long newSize = curSize + size;
        map.put(priceObj, newSize);
        // `maxSize` only ever grows: a negative size lowers a price's total but never lowers the
        // maximum.
        if (newSize > maxSize) {
            maxSize = newSize;
        }
    }

    public long getDaySize(double price) {
        Long curSizeObj = map.get(price);
        // A price with no ticks reports 0 rather than null.
        if (curSizeObj == null) {
            return 0;
        }
        return curSizeObj;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
