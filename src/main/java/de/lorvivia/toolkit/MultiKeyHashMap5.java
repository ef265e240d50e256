/*
 * Keys a HashMap by five sub keys wrapped in a MultiKey5. put stores a new key per entry, while
 * get, containsKey and removeKey refill one shared probe key and look it up. Unlike the smaller
 * variants, it has no read-only view.
 */
package de.lorvivia.toolkit;

import java.util.HashMap;

/**
 * A subclass of HashMap that uses MultiKey5s for keys, rather than doing it externally.
 */
public class MultiKeyHashMap5<K1, K2, K3, K4, K5, V> extends HashMap<MultiKey5<K1, K2, K3, K4, K5>, V> {

    /**
     * Probe key overwritten by each lookup and never inserted. put builds its own key so that
     * stored keys keep their sub keys.
     */
    MultiKey5<K1, K2, K3, K4, K5> multiKey = new MultiKey5<K1, K2, K3, K4, K5>();

    public MultiKeyHashMap5() {
        super();
    }

    public MultiKeyHashMap5(MultiKeyHashMap5<K1, K2, K3, K4, K5, V> other) {
        super(other);
    }

    public V put(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4, K5 subKey5, V value) {
        MultiKey5<K1, K2, K3, K4, K5> multiKey = new MultiKey5<K1, K2, K3, K4, K5>(subKey1, subKey2, subKey3, subKey4, subKey5);
        return super.put(multiKey, value);
    }

    public V get(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4, K5 subKey5) {
        multiKey.setSubKeys(subKey1, subKey2, subKey3, subKey4, subKey5);
        return super.get(multiKey);
    }

    public boolean containsKey(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4, K5 subKey5) {
        multiKey.setSubKeys(subKey1, subKey2, subKey3, subKey4, subKey5);
        return super.containsKey(multiKey);
    }

    public V removeKey(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4, K5 subKey5) {
        multiKey.setSubKeys(subKey1, subKey2, subKey3, subKey4, subKey5);
        return super.remove(multiKey);
    }
}
