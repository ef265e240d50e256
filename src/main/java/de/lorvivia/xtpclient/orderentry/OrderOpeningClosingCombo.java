/*
 * Combo for choosing opening, closing or, when the global auto flag is set, auto. It is enabled
 * only while the chosen instrument's exchange supports opening/closing. The caller's requested
 * enabled state is remembered so that a later exchange change can re-apply it. The selected index
 * is shifted to and from fixed codes.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.orders.Order;

public final class OrderOpeningClosingCombo
        extends OrderCombo<String>
{
    /**
     * Labels come from the message bundle; auto, when enabled, goes first so opening and closing
     * sit at indices 1 and 2.
     */
    private static String[] getTypes() {
        String openingTypeName = Messages.getString(
                "OrderEntryComponents.openingValue");
        String closingTypeName = Messages.getString(
                "OrderEntryComponents.closingValue");
        if (XTPMain.openingClosing_auto_enabled) {
            return new String[] {
                Messages.getString("OrderEntryComponents.autoValue"),
                openingTypeName,
                closingTypeName,
            };
        }
        return new String[] { openingTypeName, closingTypeName };
    }

    private boolean doesOpeningClosing;
    /**
     * Enabled state last requested by callers, kept apart from the effective state.
     */
    private boolean desiredEnabled;

    public OrderOpeningClosingCombo() {
        super(getTypes());
    }

    public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
        if (instrumentExchange == null) {
            doesOpeningClosing = false;
        } else {
            doesOpeningClosing =
                    instrumentExchange.getExchange().isOpeningClosingSupported();
        }
        // Re-applies the requested state so the combo turns on or off with the new exchange's
        // support.
        setEnabled(desiredEnabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        desiredEnabled = enabled;
        if (enabled && !doesOpeningClosing) enabled = false;
        super.setEnabled(enabled);
        }

    /**
     * Returns INVALID_OPENINGCLOSING when disabled; otherwise the index is adjusted so that opening
     * is always 1 and closing 2, with auto as 0.
     */
    public int getOpeningClosing() {
        if (!isEnabled())
            return Order.INVALID_OPENINGCLOSING;
        int openingClosing = getSelectedIndex();
        if (!XTPMain.openingClosing_auto_enabled)
            openingClosing += 1;
        return openingClosing;
        }

    public void setOpeningClosing(int openingClosing) {
        // Without auto, code 1 (opening) maps to index 0 and code 2 (closing) to index 1.
        if (!XTPMain.openingClosing_auto_enabled)
            openingClosing -= 1;
        setSelectedIndex(openingClosing);
    }
}
