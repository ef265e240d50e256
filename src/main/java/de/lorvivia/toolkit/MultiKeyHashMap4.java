/*
 * Lets callers store and look up values under four separate sub keys. Each entry's key is a
 * MultiKey4 inside the inherited HashMap. put allocates a key per entry, while get, containsKey
 * and removeKey overwrite the shared multiKey probe and hand it to HashMap. The read-only view
 * from getUnmodifiableVersion forwards the four-key reads to this map and refuses the four-key
 * writes.
 */
package de.lorvivia.toolkit;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * A subclass of HashMap that uses MultiKey4s for keys, rather than doing it externally.
 */
public class MultiKeyHashMap4<K1, K2, K3, K4, V> extends HashMap<MultiKey4<K1, K2, K3, K4>, V> {

    /**
     * A single mutable probe shared by all lookup methods. Each method sets all four sub keys
     * before use, so no earlier lookup's values carry over into the next.
     */
    MultiKey4<K1, K2, K3, K4> multiKey = new MultiKey4<K1, K2, K3, K4>();

    public MultiKeyHashMap4() {
        super();
    }

    public MultiKeyHashMap4(MultiKeyHashMap4<K1, K2, K3, K4, V> other) {
        super(other);
    }

    public V put(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4, V value) {
        // Uses a newly created key, not the probe, so that the stored key's hash and equality stay
        // fixed after later lookups.
        MultiKey4<K1, K2, K3, K4> multiKey = new MultiKey4<K1, K2, K3, K4>(subKey1, subKey2, subKey3, subKey4);
        return super.put(multiKey, value);
    }

    public V get(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4) {
        multiKey.setSubKeys(subKey1, subKey2, subKey3, subKey4);
        return super.get(multiKey);
    }

    public boolean containsKey(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4) {
        multiKey.setSubKeys(subKey1, subKey2, subKey3, subKey4);
        return super.containsKey(multiKey);
    }

    public V removeKey(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4) {
        multiKey.setSubKeys(subKey1, subKey2, subKey3, subKey4);
        return super.remove(multiKey);
    }

    /**
     * A view over the enclosing instance, not a copy. Its own table stays empty, and only the
     * four-key read methods and values are forwarded to the outer map.
     */
    private final class UnmodifiableMultiKeyHashMap4 extends MultiKeyHashMap4<K1, K2, K3, K4, V> {

        protected UnmodifiableMultiKeyHashMap4() {
            super();
        }

        @Override
        public V put(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4, V value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public V get(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4) {
            return MultiKeyHashMap4.this.get(subKey1, subKey2, subKey3, subKey4);
        }

        @Override
        public boolean containsKey(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4) {
            return MultiKeyHashMap4.this.containsKey(subKey1, subKey2, subKey3, subKey4);
        }

        @Override
        public V removeKey(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4) {
            // Removal through the view is refused in the same way as put, so the four-key API
            // offers no way to change the outer map from here.
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection<V> values() {
            return Collections.unmodifiableCollection(MultiKeyHashMap4.this.values());
        }
    }

    /**
     * Each call creates a new view object, and all such views read the same underlying map.
     */
    public MultiKeyHashMap4<K1, K2, K3, K4, V> getUnmodifiableVersion() {
        return new UnmodifiableMultiKeyHashMap4();
    }
}
