package de.lorvivia.toolkit;

/**
 * Small pool of interned strings.<br>
 * Strings already in the pool are found by equals() without
 * calling String.intern() again. This pool is useful for short
 * strings and simplifies interning such strings wherever necessary...
 */
public class SmallInterningStringPool {

    /**
     * The scan is unsynchronized and stops at the first empty slot. On a miss, intern() checks
     * again under the lock. Because the strings are interned, equal strings are the same instance,
     * so an identity check suffices there. The pool grows by 16 slots and never shrinks.
     */
    public static String pool(String s) {
        for (String e : entries) {
            if (e == null)
                break;
            if (s.equals(e))
                return e;
        }
        return intern(s);
    }

    private static String[] entries = new String[16];

    private static String intern(String s) {
        s = s.intern();
        synchronized (SmallInterningStringPool.class) {
            for (int c = 0; c < entries.length; c++) {
                if (entries[c] == null) {
                    entries[c] = s;
                    return s;
                }
                if (entries[c] == s)
                    return s;
            }

            String[] newentries = new String[entries.length + 16];
            System.arraycopy(entries, 0, newentries, 0, entries.length);
            newentries[entries.length] = s;
            entries = newentries;
            return s;
        }
    }
}
