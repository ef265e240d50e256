package de.lorvivia.toolkit;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * 
 * This class is used to create high instance maps. High instance maps
 * are optimised for small maps with excellent memory performance but
 * relatively poor performance for larger maps. In general HighInstanceMaps
 * perform in order O(n) rather than in order O(1).<br/><br/>
 * 
 * Unlike a normal HashMap, HighInstanceMaps possess the following restrictions:<br/><br/>
 * 
 * <ul>
 * <li>
 * The set of permitted keys is declared and fixed when the HIMC is created.
 * Putting any other key throws an IllegalArgumentException.
 * </li><br/>
 * <li>
 * The expected total number of entries across all of the maps created using a
 * given HIMC must be known in advance.
 * </li><br/>
 * <li>
 * The number of possible keys must not exceed 254.
 * </li><br/>
 * <li>
 * Null keys are not permitted.
 * </li>
 * </ul>
 * 
 * These restrictions arise since the HighInstanceMaps are backed by arrays.
 * The same arrays are shared across all such maps. This leads to excellent
 * memory efficiency but the need to create all of the backing arrays at this
 * time. For example, a HIMC created with possibleKeys={"A", "B", "C"} and an
 * expectedTotalEntries of 4 would use 2 arrays of length 6 (byte[] for the keys
 * and the values are declared as Object[]).
 * 
 * @see Map
 */

public class HighInstanceMapCreator<K, V > {

   /**
    * A headIndex packs the length into the high bits and the start index into the low bits; this
    * value marks an empty map.
    */
   private static final int NULL_HEAD = -1;
   /**
    * FREE marks an unused slot. BLANK reserves a slot that has been claimed but not yet filled, so
    * that free-slot scans skip it.
    */
   private static final byte FREE = (byte)-1;
   private static final byte BLANK = (byte)-2;

   protected final int lengthShift;
   protected final int indexMask;
   protected final int lengthMask;
   protected final int maxKeys;
   protected final int maxEntries;

   protected final K[] keyValues;
   protected byte[] keyIndexes;  // bytes used as re-purposed unsigned values
   protected V[] values; 
   private int firstFree;

   /**
    * Create a HighInstanceMaps creator
    * 
    * @param possibleKeys
    *            the collection of keys that may be used
    * @param expectedTotalEntries
    *            the total number of entries in maps created by this HIMC.
    */
   public HighInstanceMapCreator(final Collection<K> possibleKeys, int expectedTotalEntries) {
      if (possibleKeys.size() > 254) {
         throw new IllegalArgumentException("No more than 254 keys allowed");
      }

      // The smallest all-ones mask covering the key count. For example 3 keys give highestOneBit
      // 2, so maxKeys = 3; 4 keys give 7.
      maxKeys = (Integer.highestOneBit(possibleKeys.size()) << 1) - 1;
      // Number of bits left for the start index. For maxKeys = 3 this is 30, so the length
      // occupies the top bits and the index the lower 30.
      lengthShift = Integer.numberOfLeadingZeros(maxKeys);
      indexMask = (1 << lengthShift) - 1;
      // This is a mask on the length field; with maxKeys up to 511 the shift 1 << maxKeys wraps
      // modulo 32 in Java.
      lengthMask = ((1 << maxKeys) - 1) << lengthShift;
      maxEntries = indexMask + 1;

      K[] a = getGenericArray(possibleKeys.size());
      if (expectedTotalEntries > indexMask) {
         throw new IllegalArgumentException("No more than " + maxEntries + " entries allowed");
      }

      keyValues = possibleKeys.toArray(a);
      for (int i = 0; i != keyValues.length; i++) {
         if (keyValues[i] == null) {
            throw new NullPointerException("HighInstanceMaps do not permit null keys");
         }
      }

      // round up to a multiple of 3
      expectedTotalEntries += 2;
      expectedTotalEntries /= 3;
      expectedTotalEntries *= 3;

      // Key bytes are read as unsigned 0..253, which leaves 255 (FREE) and 254 (BLANK) free to act
      // as markers.
      keyIndexes = new byte[expectedTotalEntries];
      for (int i = 0; i < expectedTotalEntries; i++) {
         keyIndexes[i] = FREE;
      }
      firstFree = 0;
      values = getGenericArray(expectedTotalEntries);
   }

   /**
    * Get a map for this HIMC. There is no upper bound on the number of maps
    * that may be obtained, but no more than the expected number of entries must
    * be applied across all maps obtained from this HIMC.
    * 
    * @return a new BabyMap, ready for use
    */
   public Map<K, V> getMap() {
      return new BabyMap();
   }

   /**
    * Get a generic array of the given size
    * 
    * @param size
    *            the size of the array
    * @return create generic array
    */
   @SuppressWarnings("unchecked")
   protected static <T> T[] getGenericArray(int size) {
      return (T[])new Object[size];
   }

   /**
    * Get the index of the given key
    * 
    * @param o
    *            the key
    * @return the associated index if found, -1 otherwise
    */
   protected int getKeyIndex(Object o) {
      if (o == null) {
         return -1;
      }
      for (int i = 0; i != keyValues.length; i++) {
         if (o.equals(keyValues[i])) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Increment the block size
    * 
    * @param oldBlockIndex
    *            the old block index
    * @param oldBlockLen
    *            the old length of the block index
    * @return the start index of the block, which may have moved
    */
   protected int incrementBlock(int oldBlockIndex, int oldBlockLen) {
      // Fast path: the slot just past the block is the first free one, so the block grows in place
      // and firstFree moves to the next FREE slot.
      if (firstFree == oldBlockIndex + oldBlockLen) {
         keyIndexes[firstFree] = BLANK;
         while (firstFree < keyIndexes.length && keyIndexes[firstFree] != FREE) {
            firstFree++;
         }
         return oldBlockIndex;
      }

      // Otherwise, look for oldBlockLen + 1 consecutive FREE slots starting from firstFree, then
      // move the block there. Nothing stops the scan at the array end, so running out of capacity
      // ends in an ArrayIndexOutOfBoundsException.
      int blockStart = firstFree;
      int scanFree = firstFree;
      int cnt = 0;
      for (;;) {
         if (cnt < oldBlockLen + 1 && keyIndexes[scanFree] == FREE) {
            scanFree++;
            cnt++;
            continue;
         }
         if (cnt == oldBlockLen + 1) {
            // Copy the block first, then free the old slots, so that entries are never lost when
            // the two ranges are disjoint.
            System.arraycopy(keyIndexes, oldBlockIndex, keyIndexes, blockStart, oldBlockLen);
            System.arraycopy(values, oldBlockIndex, values, blockStart, oldBlockLen);
            keyIndexes[blockStart + oldBlockLen] = BLANK;
            for (int i = oldBlockIndex; i < oldBlockIndex + oldBlockLen; i++) {
               keyIndexes[i] = FREE;
               values[i] = null;
            }
            // The freed old block may now be the lowest free slot; otherwise firstFree moves past
            // the slots just taken.
            if (oldBlockIndex < firstFree) {
               firstFree = oldBlockIndex;
            } else {
               while (keyIndexes[firstFree] != FREE) {
                  firstFree++;
               }
            }
            return blockStart;
         }
         for (blockStart = scanFree; keyIndexes[blockStart] != FREE; blockStart++) {
         }
         scanFree = blockStart;
         cnt = 0;
      }
   }

   /**
    * Decrement the size of a block
    * 
    * @param oldBlockIndex
    *            the index of the old block
    * @param oldBlockLen
    *            the old block size
    * @return the index of the new block
    */
   protected int decrementBlock(int oldBlockIndex, int oldBlockLen) {
      // Shrinking frees only the last slot, so the caller must first shift the remaining entries
      // down. The block never moves.
      int freeIx = oldBlockIndex + oldBlockLen - 1;
      keyIndexes[freeIx] = FREE;
      if (freeIx < firstFree) {
         firstFree = freeIx;
      }
      return oldBlockIndex;
   }

   /**
    * Get a single block
    * 
    * @return the start of the block
    */
   protected int getSingletonBlock() {
      // Claims firstFree and advances it to the next FREE slot; claiming a slot once the array is
      // exhausted throws.
      int ret = firstFree;
      keyIndexes[ret] = BLANK;
      do {
         firstFree++;
      } while (firstFree < keyIndexes.length && keyIndexes[firstFree] != FREE);
      return ret;
   }

   private final class BabyMap implements Map<K, V> {

      int headIndex = NULL_HEAD;

      protected BabyMap() {
         super();
      }

      /**
       * Returns the number of key-value mappings in this map.
       * 
       * @return the number of key-value mappings in this map
       */
      @Override
      public int size() {
         if (headIndex == NULL_HEAD) {
            return 0;
         }
         // The length is stored in the high bits; >>> keeps it non-negative.
         return headIndex >>> lengthShift;
      }

      /**
       * Returns the hash code value for this map. The hash code of a map is
       * defined to be the sum of the hash codes of each entry in the map's
       * entrySet() view. This ensures that <tt>t1.equals(t2)</tt> implies that
       * <tt>t1.hashCode()==t2.hashCode()</tt> for any two maps <tt>t1</tt> and
       * <tt>t2</tt>, as required by the general contract of
       * {@link Object#hashCode()}.
       * 
       * @return the hash code value for this map
       * @see java.util.Map.Entry#hashCode()
       * @see Object#equals(Object)
       * @see #equals(Object)
       */
      @Override
      public int hashCode() {
         if (headIndex == NULL_HEAD) {
            return 0;
         }
         int hash = 0;
         int len = headIndex >>> lengthShift;
         int start = headIndex & indexMask;
         int end = start + len;
         for (int i = start; i < end; i++) {
            // The & 255 mask undoes Java's signed byte, so indexes from 128 to 253 are read
            // correctly.
            int key = keyIndexes[i] & 255;
            int h = 0;
            h = keyValues[key].hashCode();
            if (values[i] != null) {
               h ^= values[i].hashCode();
            }
            hash += h;
         }
         return hash;
      }

      /**
       * Compares the specified object with this map for equality. Returns
       * <tt>true</tt> if the given object is also a map and the two Maps
       * represent the same mappings. More formally, two maps <tt>t1</tt> and
       * <tt>t2</tt> represent the same mappings if
       * <tt>t1.entrySet().equals(t2.entrySet())</tt>. This ensures that the
       * <tt>equals</tt> method works properly across different implementations
       * of the <tt>Map</tt> interface.
       *
       * @param obj
       *            object to be compared for equality with this map
       * @return <tt>true</tt> if the specified object is equal to this map
       * @see java.util.Map.Entry#equals(Object)
       * @see Object#hashCode()
       * @see #hashCode()
       */
      @Override
      public boolean equals(Object obj) {
         if (!(obj instanceof Map)) {
            return false;
         }

         @SuppressWarnings("unchecked")
         Map<Object, Object> om = (Map<Object, Object>)obj;
         int os = om.size();
         int ms = size();
         if (os != ms) {
            return false;
         }

         for (Map.Entry<Object, Object> e : om.entrySet()) {
            Object k = e.getKey();
            if (k == null) {
               return false;
            }
            if (!containsKey(k)) {
               return false;
            }
            V v = get(k);
            // If either value is null, both must be the same reference (that is, both null) for
            // the entries to match.
            if (e.getValue() == null || v == null) {
               if (e.getValue() != v) {
                  return false;
               }
            } else {
               if (v != null && !v.equals(e.getValue())) {
                  return false;
               }
            }
         }

         return true;
      }

      /**
       * Checks if this map is empty
       *
       * @return true if this map has no entries
       */
      @Override
      public boolean isEmpty() {
         return headIndex == NULL_HEAD;
      }

      /**
       * Checks if this map contains the indicated key
       *
       * @param key
       *            the key to look for
       * @return true if the map contains the indicates key, false otherwise
       */
      @Override
      public boolean containsKey(Object key) {
         if (headIndex == NULL_HEAD) {
            return false;
         }
         int kix = getKeyIndex(key);
         if (kix == -1) {
            return false;
         }
         int len = headIndex >>> lengthShift;
         int start = headIndex & indexMask;
         int end = start + len;
         for (int i = start; i < end; i++) {
            int thiskix = keyIndexes[i] & 255;
            if (thiskix == kix) {
               return true;
            }
         }
         return false;
      }
/** Checks if this map contains the indicated value
*
* @param value
*            the value to look for
* @return true if the map contains the indicates value, false otherwise
*/
      @Override
      public boolean containsValue(Object value) {
         if (headIndex == NULL_HEAD) {
            return false;
         }
         int len = headIndex >>> lengthShift;
         int start = headIndex & indexMask;
         int end = start + len;
         for (int i = start; i < end; i++) {
            V av = values[i];
            if (av == value) {
               return true;
            } else {
               if (av != null && av.equals(value)) {
                  return true;
               }
            }
         }
         return false;
      }

      /**
       * Get the value of the entry with the key
       *
       * @param key
       *            the key to query the entry
       * @return the value of the entry or null if the entry does not exist
       */
      @Override
      public V get(Object key) {
         if (headIndex == NULL_HEAD) {
            return null;
         }
         int kix = getKeyIndex(key);
         if (kix == -1) {
            return null;
         }
         int len = headIndex >>> lengthShift;
         int start = headIndex & indexMask;
         int end = start + len;
         for (int i = start; i < end; i++) {
            int thiskix = keyIndexes[i] & 255;
            if (thiskix == kix) {
               return values[i];
            }
         }
         return null;
      }

      /**
       * Associates the specified value with the specified key in this map.
       * 
       * @param key
       *            key with which the specified value is to be associated
       * @param value
       *            the value to be associated with the specified key
       * @return the previous value associated with <tt>key</tt>, or
       *         <tt>null</tt> if there was no mapping for <tt>key</tt>.
       */
      @Override
      public V put(K key, V value) {
         int kix = getKeyIndex(key);
         if (kix == -1) {
            throw new IllegalArgumentException("Attempt to put() key not present when HIMC was constructed");
         }

         if (headIndex == NULL_HEAD) {
            headIndex = getSingletonBlock();
            keyIndexes[headIndex] = (byte)kix;
            values[headIndex] = value;
            // A new map starts at length 1 with its start index in the low bits.
            headIndex |= (1 << lengthShift);
            return null;
         }

         int len = headIndex >>> lengthShift;
         int start = headIndex & indexMask;
         int end = start + len;
         for (int i = start; i < end; i++) {
            int thiskix = keyIndexes[i] & 255;
            if (thiskix == kix) {
               V oldv = values[i];
               values[i] = value;
               return oldv;
            }
         }

         // The block may move, so start is taken from the return value before the slot at start +
         // len is written.
         start = incrementBlock(start, len);
         // the block may have moved
         end = start + len;
         keyIndexes[end] = (byte)kix;
         values[end] = value;
         len += 1;
         headIndex = (len << lengthShift) | start;
         return null;
      }

      protected int removeIndex(int start, int len, int rem) {
         int end = start + len;
         // Removing an entry before the end shifts the tail left by one, so the freed slot is
         // always the last one in the block.
         if (rem < end - 1) {
            System.arraycopy(keyIndexes, rem + 1, keyIndexes, rem, end - (1 + rem));
            System.arraycopy(values, rem + 1, values, rem, end - (1 + rem));
         }
         values[end - 1] = null;
         start = decrementBlock(start, len);
         len -= 1;
         // A map that becomes empty holds no block at all, even though decrementBlock has already
         // released the slot.
         headIndex = len == 0 ? NULL_HEAD : (len << lengthShift) | start;
         return start;
      }

      /**
       * Remove an entry from the map
       * 
       * @param key
       *            the key associated with the entry to be removed
       * @return the value of the removed entry, or null if no entry
       *         corresponding to the key was found
       */
      @Override
      public V remove(Object key) {
         if (headIndex == NULL_HEAD) {
            return null;
         }
         int kix = getKeyIndex(key);
         if (kix == -1) {
            return null;
         }
         int len = headIndex >>> lengthShift;
         int start = headIndex & indexMask;
         int end = start + len;
         for (int i = start; i < end; i++) {
            int thiskix = keyIndexes[i] & 255;
            if (thiskix == kix) {
               V ret = values[i];
               removeIndex(start, len, i);
               return ret;
            }
         }
         return null;
      }

      /**
       * Copies all of the mappings from the specified map to this map
       * 
       * @param m
       *            the map to copy from
       */
      @Override
      public void putAll(Map<? extends K, ? extends V> m) {
         for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
            this.put(e.getKey(), e.getValue());
         }
      }

      /**
       * Clear this map of entries
       */
      @Override
      public void clear() {
         if (headIndex == NULL_HEAD) {
            return;
         }
         int len = headIndex >>> lengthShift;
         int start = headIndex & indexMask;
         // Frees slots from the end one at a time, which is the only shrink that decrementBlock
         // supports.
         int last = start + len - 1;
         while (len > 0) {
            values[last] = null;
            start = decrementBlock(start, len);
            len -= 1;
            last = start + len - 1;
         }
         headIndex = NULL_HEAD;
      }

      private class BabyMapEntry implements Map.Entry<K, V> {

         /**
          * The entry holds an absolute array index, so it becomes stale once its map is changed or
          * its block moves.
          */
         private int ix;

         /**
         * Create a BabyMapEntry
         * 
         * @param entryIx
         *            the index of the entry
         */
         BabyMapEntry(int entryIx) {
            super();
            ix = entryIx;
         }

         /**
          * Get the key of this entry
          *
          * @return the key of this map entry
          */
         @Override
         public K getKey() {
            return keyValues[keyIndexes[ix] & 255];
         }

         /**
          * Get the value of this entry
          *
          * @return the value of this map entry
          */
         @Override
         public V getValue() {
            return values[ix];
         }

         /**
          * Set the value of this entry
          *
          * @param value
          *            the new value to store in this entry
          * @return the old value formerly stored in thie entry, or null if not
          *         previously mapped
          */
         @Override
         public V setValue(V value) {
            V old = values[ix];
            values[ix] = value;
            return old;
         }

         /**
          * Calculate the hash code of this entry
          *
          * @return tje hash code of this entry
          */
         @Override
         public int hashCode() {
            K k = keyValues[keyIndexes[ix] & 255];
            int h = k.hashCode();
            if (values[ix] != null) {
               h ^= values[ix].hashCode();
            }
            return h;
         }

         /**
          * Compare this entry with another for equality
          *
          * @param obj
          *            the object this entry is being compared with
          *            for equality
          * @return true if the key and values of this and the obj
          *            are equal
          */
         @Override
         public boolean equals(Object obj) {
            if (!(obj instanceof Map.Entry)) {
               return false;
            }
            @SuppressWarnings("unchecked")
            Map.Entry<Object, Object> e = (Map.Entry<Object, Object>)obj;
            K mk = keyValues[keyIndexes[ix] & 255];
            Object ok = e.getKey();
            if (!mk.equals(ok)) {
               return false;
            }
            Object v = e.getValue();
            if (values[ix] == null || v == null) {
               return values[ix] == v;
            }
            return values[ix].equals(v);
         }

      }

      private abstract class BabyMapIterator<E> implements Iterator<E> {

         private int len;
         private int start;
         private int end;
         private int ix;

         BabyMapIterator() {
            super();
            if (headIndex == NULL_HEAD) {
               len = ix = end = start = 0;
               return;
            }
            len = headIndex >>> lengthShift;
            start = headIndex & indexMask;
            end = start + len;
            ix = start;
            return;
         }

         /**
          * Checks if the iterator has another element
          *
          * @return true if the iterator has more elements, false o/wise
          */
         @Override
         public boolean hasNext() {
            return ix < end;
         }

         Map.Entry<K, V> nextEntry() {
            if (ix == end) {
               throw new NoSuchElementException();
            }
            Map.Entry<K, V> ret = new BabyMapEntry(ix);
            ix++;
            return ret;
         }

         /**
          * Remove the last element accessed by a call to next() from this iterator.
          * Can be called only once per call to next(). This method will modify
          * {@link BabyMap#headIndex}.
          * 
          * @throws IllegalStateException
          *             if next() has not yet been called
          */
         @Override
         public void remove() {
            // ix == start means that next() has not been called. Calling remove() twice after a
            // single next() is not detected.
            if (ix == start) {
               throw new IllegalStateException("remove() called before next()");
            }

            // After removal the entries shift left, so ix, end and len are each stepped back by
            // one to stay aligned.
            start = removeIndex(start, len, ix - 1);
            ix--;
            len--;
            end--;
         }

      }

      private final class ValueIterator extends BabyMapIterator<V> {

         public ValueIterator() {
            super();
         }

         /**
          * {@inheritDoc}
          */
         @Override
         public V next() {
            return nextEntry().getValue();
         }

      }

      private final class KeyIterator extends BabyMapIterator<K> {

         /**
          * {@inheritDoc}
          */
         @Override
         public K next() {
            return this.nextEntry().getKey();
         }

      }

      private final class EntryIterator extends BabyMapIterator<Map.Entry<K, V>> {

         /**
          * {@inheritDoc}
          */
         @Override
         public Map.Entry<K, V> next() {
            return this.nextEntry();
         }

      }

      private final class KeySet extends AbstractSet<K> {
         /**
          * {@inheritDoc}
          */
         @Override
         public Iterator<K> iterator() {
            return new KeyIterator();
         }

         /**
          * {@inheritDoc}
          */
         @Override
         public int size() {
            return BabyMap.this.size();
         }

         /**
          * {@inheritDoc}
          */
         @Override
         public boolean contains(Object o) {
            return BabyMap.this.containsKey(o);
         }

         /**
          * {@inheritDoc}
          */
         @Override
         public boolean remove(Object o) {
            // This reports false when the removed key was mapped to null, even though the entry is
            // removed.
            return BabyMap.this.remove(o) != null;
         }

         /**
          * {@inheritDoc}
          */
         @Override
         public void clear() {
            BabyMap.this.clear();
         }

      }

      /**
       * {@inheritDoc}
       */
      @Override
      public Set<K> keySet() {
         return new KeySet();
      }

      private final class Values extends AbstractCollection<V> {
         /**
          * {@inheritDoc}
          */
         @Override
         public Iterator<V> iterator() {
            return new ValueIterator();
         }

         /**
          * {@inheritDoc}
          */
         @Override
         public int size() {
            return BabyMap.this.size();
         }

         /**
          * {@inheritDoc}
          */
         @Override
         public boolean contains(Object o) {
            return BabyMap.this.containsValue(o);
         }

         /**
          * {@inheritDoc}
          */
         @Override
         public void clear() {
            BabyMap.this.clear();
         }

      }

      /**
       * {@inheritDoc}
       */
      @Override
      public Collection<V> values() {
         return new Values();
      }

      private final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
         /**
          * {@inheritDoc}
          */
         @Override
         public Iterator<Map.Entry<K, V>> iterator() {
            return new EntryIterator();
         }

         private Map.Entry<K, V> mapEntryKVFromObject(Object o) {
            // Using this helper function rather than a bald cast to avoid a
            // compile warning.
            @SuppressWarnings("unchecked")
            Map.Entry<K, V> is = (Map.Entry<K, V>)o;
            return is;
         }

         /**
          * {@inheritDoc}
          */
         @Override
         public boolean contains(Object o) {
            if (!(o instanceof Map.Entry)) {
               return false;
            }
            Map.Entry<K, V> e = mapEntryKVFromObject(o);
            if (!BabyMap.this.containsKey(e.getKey())) {
               return false;
            }
            V v = BabyMap.this.get(e.getKey());
            // A null value counts as a match only when the entry's value is also null; the
            // containsKey check above excludes absent keys.
            if (v == null) {
               return e.getValue() == null;
            }
            return v.equals(e.getValue());
         }

         /**
          * {@inheritDoc}
          */
         @Override
         public boolean remove(Object o) {
            if (!(o instanceof Map.Entry)) {
               return false;
            }
            @SuppressWarnings("unchecked")
            Map.Entry<Object, Object> e = (Map.Entry<Object, Object>)o;
            if (!BabyMap.this.containsKey(e.getKey())) {
               return false;
            }
            Object v = e.getValue();
            Object myv = BabyMap.this.get(e.getKey());
            if (v == null) {
               if (myv != null) {
                  return false;
               }
            } else {
               if (v != null && !v.equals(myv)) {
                  return false;
               }
            }
            BabyMap.this.remove(e.getKey());
            return true;
         }

         /**
          * {@inheritDoc}
          */
         @Override
         public int size() {
            return BabyMap.this.size();
         }

         /**
          * {@inheritDoc}
          */
         @Override
         public void clear() {
            BabyMap.this.clear();
         }

      }

      /**
       * {@inheritDoc}
       */
      @Override
      public Set<Map.Entry<K, V>> entrySet() {
         return new EntrySet();
      }

   }

}
