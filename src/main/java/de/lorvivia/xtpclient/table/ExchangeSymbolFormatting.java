/*
 * Turns exchange-related cell values into the exchange's symbol for display. A selectable exchange
 * with nothing selected yields null, and values of any other type are returned unchanged.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.InstrumentExchange;

public class ExchangeSymbolFormatting extends GeneralTableCellFormatting {
    @Override
    public Object processValue(Object value) {
        // The checks run in this order, so a value that matches several of these types is handled
        // by the first match.
        if (value instanceof SelectableExchange) {
            Exchange selectedExchange = ((SelectableExchange) value).getSelectedExchange();
            value = selectedExchange == null ? null : selectedExchange.getSymbol();
        } else if (value instanceof InstrumentExchange)
            value = ((InstrumentExchange) value).getExchange().getSymbol();
        else if (value instanceof Exchange)
            value = ((Exchange) value).getSymbol();
        return value;
    }
}
