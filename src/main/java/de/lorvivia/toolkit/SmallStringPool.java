package de.lorvivia.toolkit;

/**
 * Small pool of canonical string instances without String.intern().<br>
 * Equal strings passed to pool() are replaced by the first pooled<br>
 * instance. This pool is useful for short strings with more or less<br>
 * repeated words or values.
 */
public class SmallStringPool {

    /**
     * Each instance has its own pool, and the first instance pooled wins. The unsynchronized scan
     * may miss, so canonicalize() checks again under the lock. The pool grows by 16 slots and
     * never removes entries.
     */
    public String pool(String s) {
        for (String e : entries) {
            if (e == null) break;
            if (s.equals(e)) return e;
        }
        return canonicalize(s);
    }

    private String[] entries = new String[16];

    private synchronized String canonicalize(String s) {
        for (int c = 0; c < entries.length; c++) {
            if (entries[c] == null) {
                entries[c] = s;
                return s;
            }
            if (entries[c].equals(s))
                return entries[c];
        }
        String[] newentries = new String[entries.length + 16];
        System.arraycopy(entries, 0, newentries, 0, entries.length);
        newentries[entries.length] = s;
        entries = newentries;
        return s;
    }
}
