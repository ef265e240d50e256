/*
 * Deduplicates strings: pool hashes a string into one of 16384 buckets by the low bits of its hash
 * code, scans that bucket's slot array for an equal string and returns the stored instance, or
 * stores and returns the argument on a miss. get does the same lookup without storing and returns
 * null on a miss. The constructor makes every bucket either synchronized or unsynchronized, and
 * both kinds share the slot-growing add. Entries are only ever appended, so the slots fill from
 * index 0 without gaps.
 */
package de.lorvivia.toolkit;

/**
 * a trivial (and very fast) <code>String.intern()</code> alternative.
 * This class is thread-safe when created with <code>synced</code> set to <code>true</code>.
 */
public class StringPool {

  private static final int NUM_BUCKETS = 16 * 1024;
  private static final int NUM_SLOTS_PER_BUCKET = 16;
  private static final int SLOT_GROW_RATE = 32;

  /**
   * NUM_BUCKETS is a power of two, so masking equals taking the hash modulo 16384 and also maps
   * negative hash codes into range, e.g. hash -1 gives bucket 16383.
   */
  private static final int NUM_BUCKETS_MASK = NUM_BUCKETS - 1;

  private Bucket[] buckets;

  public String pool(String s) {
    return pool(s, false);
  }

  public String pool(String s, boolean recreateString) {
    if (s == null) {
      return null;
    }
    int hc = s.hashCode();
    return buckets[hc & NUM_BUCKETS_MASK].pool(s, recreateString, true);
  }

  public String get(String s) {
    if (s == null) {
      return null;
    }
    int hc = s.hashCode();
    return buckets[hc & NUM_BUCKETS_MASK].pool(s, false, false);
  }

  private static abstract class Bucket {

    String[] slots = new String[NUM_SLOTS_PER_BUCKET];

    protected Bucket() {
    }

    /**
     * Because slots fill contiguously, the first null gives the count of used slots; a full array
     * returns its length.
     */
    int usedSlots() {
      for (int c = 0; c < slots.length; c++) {
        if (slots[c] == null) {
          return c;
        }
      }
      return slots.length;
    }

    protected final void add(String s, int ix) {
      // ix is the first free index found by the caller's scan; when it equals the array length,
      // the array grows by 32 (e.g. from 16 to 48) and s goes at the old length.
      if (ix < slots.length) {
        assert (slots[ix] == null);
        slots[ix] = s;
      } else {
        String[] slots_new = new String[slots.length + SLOT_GROW_RATE];
        System.arraycopy(slots, 0, slots_new, 0, slots.length);
        slots_new[slots.length] = s;
        slots = slots_new;
      }
    }

    abstract String pool(String s, boolean recreateString, boolean store);

  }

  private final static class SyncedBucket extends Bucket {

    protected SyncedBucket() {
      super();
    }

    String pool(String s, boolean recreateString, boolean store) {
      // get a local (non-volatile) reference on slots
      String[] slots_ = slots;
      // look for a valid entry
      int ix = 0;
      // The scan stays on one array snapshot even if add swaps in a grown array meanwhile.
      for (; (ix < slots_.length) && (slots_[ix] != null); ix++) {
        if (s.equals(slots_[ix])) {
          return slots_[ix];
        }
      }
      // no entry is available: create entry
      synchronized (this) {
        // search again in entries that were added meanwhile
        for (; (ix < slots.length) && (slots[ix] != null); ix++) {
          if (s.equals(slots[ix])) {
            return slots[ix];
          }
        }
        // we must create a new one
        if (store) {
          if (recreateString) {
            // With recreateString, a new String copy is stored and returned instead of the
            // caller's instance.
            s = new String(s);
          }
          add(s, ix);
        } else {
          // A lookup from get stores nothing and reports a miss as null.
          s = null;
        }
      }
      return s;
    }
  }

  private final static class UnsyncedBucket extends Bucket {

    protected UnsyncedBucket() {
      super();
    }

    String pool(String s, boolean recreateString, boolean store) {
      String[] slots_ = slots;
      // look for a valid entry
      int ix = 0;
      for (; (ix < slots_.length) && (slots_[ix] != null); ix++) {
        if (s.equals(slots_[ix])) {
          return slots_[ix];
        }
      }
      // no entry is available: create entry
      if (store) {
        if (recreateString) {
          s = new String(s);
        }
        add(s, ix);
      } else {
        s = null;
      }
      return s;
    }
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("[SP:");
    sb.append(NUM_BUCKETS);
    int used = 0;
    int total = 0;
    for (int c = 0; c < NUM_BUCKETS; c++) {
      int usedSlots = buckets[c].usedSlots();
      if (usedSlots > 0) {
        used++;
        total += usedSlots;
      }
    }
    sb.append(";U=");
    sb.append(used);
    sb.append(";T=");
    sb.append(total);
    sb.append(";A=");
    if (used != 0) {
      // This is integer division, e.g. 5 stored strings over 2 used buckets prints 2.
      sb.append(total / used);
    } else {
      sb.append("NaN");
    }
    sb.append("]");
    return sb.toString();
  }

  public StringPool(boolean synced) {
    buckets = new Bucket[NUM_BUCKETS];
    for (int c = 0; c < NUM_BUCKETS; c++) {
      buckets[c] = synced ? new SyncedBucket() : new UnsyncedBucket();
    }
  }

}
