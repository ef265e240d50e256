/*
 * Currency chooser listing the currencies from Currency.getCurrencies in the set's sorted order.
 * It preselects the system currency and returns the selection as a Currency.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.clienttoolkit.XTPComboBox;
import de.lorvivia.toolkit.Currency;
import de.lorvivia.xtpclient.Currencies;

import java.util.SortedSet;

public class OrderCurrencyCombo extends XTPComboBox {

    public static Currency[] makeCurrencyArray() {
        SortedSet<Currency> currencies = Currency.getCurrencies();
        return currencies.toArray(new Currency[currencies.size()]);
    }

    public OrderCurrencyCombo() {
        super(makeCurrencyArray());
        selectSystemCurrency();
    }
    
    public Currency getCurrency() {
        return (Currency)getSelectedItem();
    }
    
    public void selectSystemCurrency() {
        // Looks up the Currency for the system currency and selects it; calling it again restores
        // that default.
        setSelectedItem(Currency.getCurrency(Currencies.getSystemCurrency()));        
    }
}
