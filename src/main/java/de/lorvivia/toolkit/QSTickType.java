/*
 * Tick kinds, each carrying one code letter in two forms: a one-character string returned by
 * asString and the same letter as a char returned by asChar.
 */
package de.lorvivia.toolkit;

public enum QSTickType {

    /**
     * The code letter is set explicitly per constant and does not always match the name's first
     * letter, for example LOW is "M".
     */
    BID("B", 'B'), ASK("A", 'A'), LAST("L", 'L'), PHASE("P", 'P'), L2BID("V", 'V'), L2ASK("S", 'S'),
    OPEN("I", 'I'), PREVIOUS_CLOSE("C", 'C'), HIGH("H", 'H'), LOW("M", 'M'), TOTALDAYSIZE("T", 'T'),
    INDICATIVE("N", 'N'), CORRECTION("X", 'X');

    private final String strVal;
    private final char charVal;

    public String asString() {
        return strVal;
    }

    public char asChar() {
        return charVal;
    }

    private QSTickType(final String strVal, final char charVal) {
        this.strVal = strVal;
        this.charVal = charVal;
    }
}
