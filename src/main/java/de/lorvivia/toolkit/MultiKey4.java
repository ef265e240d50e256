/*
 * Four-part composite key with value equality, where each part may be null, for use in maps and
 * sets. The parts are reachable through the getters and also directly from within the package.
 * hashCode XORs the hashes of the non-null parts, and equals demands the exact class and compares
 * the parts null-safely. Since every part can be reassigned, a stored key must keep its values
 * while it is in a hash-based collection.
 */
package de.lorvivia.toolkit;

import java.io.Serializable;

public class MultiKey4<K1, K2,K3,K4> implements Serializable {
    K1 subKey1;
    K2 subKey2;
    K3 subKey3;
    K4 subKey4;
    
    /**
     * Leaves all four parts null; setSubKeys or the single setters fill them later.
     */
    public MultiKey4() {
        
    }
    
    public MultiKey4(K1 subKey1, K2 subKey2, K3 subKey3,K4 subKey4) {
        this.subKey1 = subKey1;
        this.subKey2 = subKey2;
        this.subKey3 = subKey3;
        this.subKey4 = subKey4;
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

    public void setSubKey1(K1 key) {
        subKey1 = key;
    }

    public void setSubKey2(K2 key) {
        subKey2 = key;
    }

    public void setSubKey3(K3 key) {
        subKey3 = key;
    }
    public void setSubKey4(K4 key) {
        subKey4 = key;
    }

    public void setSubKeys(K1 subKey1, K2 subKey2, K3 subKey3,K4 subKey4) {
        this.subKey1 = subKey1;
        this.subKey2 = subKey2;
        this.subKey3 = subKey3;
        this.subKey4 = subKey4;
    }

    /**
     * Nulls contribute nothing, so a key whose parts are all null hashes to 0, just like one whose
     * non-null hashes XOR to 0, e.g. two parts that both hash to 6.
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
        
        return hashCode;
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        // Comparing getClass keeps equals symmetric between this class and any subclass.
        if (getClass() != other.getClass())
            return false;

        MultiKey4<?,?,?,?> othermk = (MultiKey4<?,?,?,?>)other;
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
        
        return true;
    }
}
