/*
 * Declares what a quote display offers its helpers: the environment, the current and new quote
 * sheets, selecting a sheet, and property change listeners.
 */
package de.lorvivia.xtpclient;

import java.beans.PropertyChangeListener;

public interface QuoteView {

    /**
     * The property name the picker model listens for.
     */
    String QUOTESHEET_PROPERTY = "quotesheet";

    public XTPEnvironment getEnvironment();

    public QuoteSheetModel getQuoteSheet();

    public QuoteSheetModel getNewQuoteSheet();

    public void setQuoteSheet(QuoteSheetModel quotesheet);

    public void showDropAtQuoteTable(boolean show);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

}
