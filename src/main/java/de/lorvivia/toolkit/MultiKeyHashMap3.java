/*
 * Maps triples of sub keys to values by wrapping them in MultiKey3 keys of an ordinary HashMap.
 * Writes build a new key for each entry. Reads and removals reuse the one multiKey field: they set
 * its sub keys and then pass it to the HashMap method. getUnmodifiableVersion returns an inner
 * view that reads this map and rejects the three-key writes.
 */
package de.lorvivia.toolkit;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * A subclass of HashMap that uses MultiKey3s for keys, rather than doing it externally.
 */
public class MultiKeyHashMap3<K1, K2, K3, V> extends HashMap<MultiKey3<K1, K2, K3>, V> {

    /**
     * Reused by every get, containsKey and removeKey call, each of which overwrites its three sub
     * keys first. The object only serves as a lookup probe and never becomes a key in the table.
     */
    MultiKey3<K1, K2, K3> multiKey = new MultiKey3<K1, K2, K3>();

    public MultiKeyHashMap3() {
        super();
    }

    public MultiKeyHashMap3(MultiKeyHashMap3<K1, K2, K3, V> other) {
        super(other);
    }

    public V put(K1 subKey1, K2 subKey2, K3 subKey3, V value) {
        // This local shadows the shared probe on purpose. A stored key has to keep its sub keys,
        // and the probe's sub keys change on every lookup.
        MultiKey3<K1, K2, K3> multiKey = new MultiKey3<K1, K2, K3>(subKey1, subKey2, subKey3);
        return super.put(multiKey, value);
    }

    public V get(K1 subKey1, K2 subKey2, K3 subKey3) {
        multiKey.setSubKeys(subKey1, subKey2, subKey3);
        return super.get(multiKey);
    }

    public boolean containsKey(K1 subKey1, K2 subKey2, K3 subKey3) {
        multiKey.setSubKeys(subKey1, subKey2, subKey3);
        return super.containsKey(multiKey);
    }

    public V removeKey(K1 subKey1, K2 subKey2, K3 subKey3) {
        multiKey.setSubKeys(subKey1, subKey2, subKey3);
        return super.remove(multiKey);
    }

    /**
     * Built with an empty table of its own. Its three-key reads are forwarded to the enclosing map
     * through MultiKeyHashMap3.this, so it always reflects that map's current entries.
     */
    private final class UnmodifiableMultiKeyHashMap3 extends MultiKeyHashMap3<K1, K2, K3, V> {

        protected UnmodifiableMultiKeyHashMap3() {
            super();
        }

        @Override
        public V put(K1 subKey1, K2 subKey2, K3 subKey3, V value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public V get(K1 subKey1, K2 subKey2, K3 subKey3) {
            return MultiKeyHashMap3.this.get(subKey1, subKey2, subKey3);
        }

        @Override
        public boolean containsKey(K1 subKey1, K2 subKey2, K3 subKey3) {
            return MultiKeyHashMap3.this.containsKey(subKey1, subKey2, subKey3);
        }

        @Override
        public V removeKey(K1 subKey1, K2 subKey2, K3 subKey3) {
            throw new UnsupportedOperationException();
        }

        /**
         * Wraps the enclosing map's live values, so the view sees later puts there, but removing
         * through the returned collection throws.
         */
        @Override
        public Collection<V> values() {
            return Collections.unmodifiableCollection(MultiKeyHashMap3.this.values());
        }
    }

    public MultiKeyHashMap3<K1, K2, K3, V> getUnmodifiableVersion() {
        return new UnmodifiableMultiKeyHashMap3();
    }
}
