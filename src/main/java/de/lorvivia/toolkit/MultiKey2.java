/*
 * Pairs two values, either of which may be null, into one key compared by value, e.g. for hash
 * maps. hashCode XORs the hashes of the non-null parts, so (a,b) and (b,a) collide and two equal
 * parts cancel to 0. equals needs the exact same class and then compares each part, treating two
 * nulls as equal. The setters change the hash, so a key must not be changed while it sits in a
 * hash-based collection.
 */
package de.lorvivia.toolkit;

import java.io.Serializable;

public class MultiKey2<K1,K2> implements Serializable {
    K1 subKey1;
    K2 subKey2;

    /**
     * Leaves both parts null until the setters fill them.
     */
    public MultiKey2() {

    }

    public MultiKey2(K1 subKey1,K2 subKey2) {
        this.subKey1 = subKey1;
        this.subKey2 = subKey2;
    }


    public K1 getSubKey1() {
        return subKey1;
    }

    public K2 getSubKey2() {
        return subKey2;
    }

    public void setSubKey1(K1 key) {
        subKey1 = key;
    }

    public void setSubKey2(K2 key) {
        subKey2 = key;
    }

    public void setSubKeys(K1 subKey1, K2 subKey2) {
        this.subKey1 = subKey1;
        this.subKey2 = subKey2;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        if (subKey1 != null)
            hashCode ^= subKey1.hashCode();
        if (subKey2 != null)
            hashCode ^= subKey2.hashCode();

        return hashCode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (getClass() != other.getClass())
            return false;

        MultiKey2<?,?> othermk = (MultiKey2<?,?>)other;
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
        return true;
    }
}
