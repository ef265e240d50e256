/*
 * Immutable six-part key: all parts are final and set once in the constructor, so its own fields
 * cannot change while it is stored in a map or set. Any part may be null. hashCode XORs the hashes
 * of the non-null parts, and equals compares the parts one by one after requiring the exact same
 * class, so equal keys get equal hashes. The final fields do not freeze the part objects
 * themselves; a mutable part changed from outside still changes equality and hash.
 */
package de.lorvivia.toolkit;

import java.io.Serializable;

public class MultiKey6<K1, K2, K3, K4, K5, K6> implements Serializable {
    private final K1 subKey1;
    private final K2 subKey2;
    private final K3 subKey3;
    private final K4 subKey4;
    private final K5 subKey5;
    private final K6 subKey6;

     /**
      * The only constructor; with no setters, a different combination of parts needs a new
      * instance.
      */
     public MultiKey6(K1 subKey1, K2 subKey2, K3 subKey3, K4 subKey4, K5 subKey5, K6 subKey6) {
        this.subKey1 = subKey1;
        this.subKey2 = subKey2;
        this.subKey3 = subKey3;
        this.subKey4 = subKey4;
        this.subKey5 = subKey5;
        this.subKey6 = subKey6;
    }


    public K1 getSubKey1() {
        return subKey1;
    }

    public K2 getSubKey2() {
        return subKey2;
    }

    public K3 getSubKey3() {
        return subKey3;
    }

    public K4 getSubKey4() {
        return subKey4;
    }

    public K5 getSubKey5() {
        return subKey5;
    }

    public K6 getSubKey6() {
        return subKey6;
    }

    /**
     * Example: parts with hashes 1, 2 and 3 plus three nulls hash to 1^2^3 = 0, the same as six
     * null parts.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;
        if (subKey1 != null)
            hashCode ^= subKey1.hashCode();
        if (subKey2 != null)
            hashCode ^= subKey2.hashCode();
        if (subKey3 != null)
            hashCode ^= subKey3.hashCode();
        if (subKey4 != null)
            hashCode ^= subKey4.hashCode();
        if (subKey5 != null)
            hashCode ^= subKey5.hashCode();
        if (subKey6 != null)
            hashCode ^= subKey6.hashCode();

        return hashCode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        // Only an object of exactly this class can be equal; a subclass instance is not.
        if (getClass() != other.getClass())
            return false;

        MultiKey6<?, ?, ?, ?, ?, ?> othermk = (MultiKey6<?, ?, ?, ?, ?, ?>) other;
        // A mismatch in any part returns false at once, so later parts are not compared; two null
        // parts match through the identity test.
        if (subKey1 != othermk.subKey1) {
            if (subKey1 == null || othermk.subKey1 == null) {
                return false;
            }
            if (!subKey1.equals(othermk.subKey1))
                return false;
        }
        if (subKey2 != othermk.subKey2) {
            if (subKey2 == null || othermk.subKey2 == null) {
                return false;
            }

            if (!subKey2.equals(othermk.subKey2))
                return false;
        }
        if (subKey3 != othermk.subKey3) {
            if (subKey3 == null || othermk.subKey3 == null) {
                return false;
            }

            if (!subKey3.equals(othermk.subKey3))
                return false;
        }
        if (subKey4 != othermk.subKey4) {
            if (subKey4 == null || othermk.subKey4 == null) {
                return false;
            }

            if (!subKey4.equals(othermk.subKey4))
                return false;
        }
        if (subKey5 != othermk.subKey5) {
            if (subKey5 == null || othermk.subKey5 == null) {
                return false;
            }

            if (!subKey5.equals(othermk.subKey5))
                return false;
        }
        if (subKey6 != othermk.subKey6) {
            if (subKey6 == null || othermk.subKey6 == null) {
                return false;
            }

            if (!subKey6.equals(othermk.subKey6))
                return false;
        }

        return true;
    }

}
