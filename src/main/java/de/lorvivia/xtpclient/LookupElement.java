package de.lorvivia.xtpclient;

/**
 * Classes implementing {@code LookupElement} represent types of data elements to
 * be looked up. They should be immutable.
 */
public interface LookupElement {
    /**
     * Implementations are used as lookup replies, so the ID and symbol should stay fixed once the
     * element is built.
     */
    public String getID();
    public String getSymbol();
}
