/*
 * A HashMap keyed by MultiKey2 that lets callers pass the two sub keys directly. put stores a
 * newly built key. get, containsKey and removeKey instead refill the single multiKey field and
 * look that object up, so a lookup creates no key. getUnmodifiableVersion wraps this map in a
 * read-through view.
 */
package de.lorvivia.toolkit;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class MultiKeyHashMap2<K1, K2, V> extends HashMap<MultiKey2<K1, K2>, V> {

    /**
     * A probe key that get, containsKey and removeKey overwrite before each lookup. It is never
     * stored in the table, and a lookup is correct only if nothing changes it between setSubKeys
     * and the HashMap call.
     */
    MultiKey2<K1, K2> multiKey = new MultiKey2<K1, K2>();

    public MultiKeyHashMap2() {
        super();
    }

    public MultiKeyHashMap2(int initialCapacity) {
        super(initialCapacity);
    }

    public MultiKeyHashMap2(MultiKeyHashMap2<K1, K2, V> other) {
        super(other);
    }

    public V put(K1 subKey1, K2 subKey2, V value) {
        // A fresh key is needed because the stored key must not be the shared probe, which the
        // next lookup would overwrite, leaving the entry filed under a stale hash.
        @SuppressWarnings("hiding") MultiKey2<K1, K2> multiKey = new MultiKey2<K1, K2>(subKey1, subKey2);
        return super.put(multiKey, value);
    }

    public V get(K1 subKey1, K2 subKey2) {
        multiKey.setSubKeys(subKey1, subKey2);
        return super.get(multiKey);
    }

    public boolean containsKey(K1 subKey1, K2 subKey2) {
        multiKey.setSubKeys(subKey1, subKey2);
        return super.containsKey(multiKey);
    }

    public V removeKey(K1 subKey1, K2 subKey2) {
        multiKey.setSubKeys(subKey1, subKey2);
        return super.remove(multiKey);
    }

    /**
     * Non-static inner view with its own empty table. The two-key get and containsKey read the
     * enclosing map, so later changes to it show through, while the two-key put and removeKey
     * throw UnsupportedOperationException.
     */
    private final class UnmodifiableMultiKeyHashMap2 extends MultiKeyHashMap2<K1, K2, V> {

        protected UnmodifiableMultiKeyHashMap2() {
            super();
        }

        @Override
        public V put(K1 subKey1, K2 subKey2, V value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public V get(K1 subKey1, K2 subKey2) {
            return MultiKeyHashMap2.this.get(subKey1, subKey2);
        }

        @Override
        public boolean containsKey(K1 subKey1, K2 subKey2) {
            return MultiKeyHashMap2.this.containsKey(subKey1, subKey2);
        }

        @Override
        public V removeKey(K1 subKey1, K2 subKey2) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection<V> values() {
            return Collections.unmodifiableCollection(MultiKeyHashMap2.this.values());
        }
    }

    public MultiKeyHashMap2<K1, K2, V> getUnmodifiableVersion() {
        return new UnmodifiableMultiKeyHashMap2();
    }
}
