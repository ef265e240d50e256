/*
 * Holds the quote-sheet display options and persists them as attributes of one XML element:
 * default exchange ids, visibility of own, stop and inactive orders, the quote flash mode and
 * level-2 flashing. An exchange filter for auto-opening depth is kept alongside and saved as a
 * child element. The setters for the order-visibility and flash options, as well as load and
 * reset, notify every registered listener; setDefaultExchangeIDs doesn't, and changes inside the
 * filter don't go through these listeners. Field initializers, the fallbacks in load and reset all
 * use the same defaults.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.filter.AbstractFilterSet;
import de.lorvivia.xtpclient.filter.FilterExchange;

import java.util.ArrayList;
import java.util.List;

public class QuoteSheetSettings implements XTPSettings.SettingsStorable {
    private static final String QS_SET_EL = "quoteSheetSettings";
    private static final String QS_SET_DEFAULTMARKETS_ATTR = "defaultMarkets";
    private static final String QS_SET_OWN_ORDER_VISIBLE_ATTR = "ownOrdersVisible";
    private static final String QS_SET_STOP_ORDER_VISIBLE_ATTR = "stopOrdersVisible";
    private static final String QS_SET_INACTIVE_ORDER_VISIBLE_ATTR = "inactiveOrdersVisible";
    private static final String QS_SET_FLASH_QUOTES_ATTR = "flashQuotes";
    private static final String QS_SET_FLASH_L2_ATTR = "flashL2";
    private static final String QS_SET_AUTO_OPEN_DEPTH_EXCHANGES_EL = "autoOpenDepthExchanges";

    /**
     * Flash mode values; they are also the index into the editor's combo box options, so their
     * order must stay 0, 1, 2.
     */
    public static final int FLASH_NEVER = 0;
    public static final int FLASH_ONCHANGE = 1;
    public static final int FLASH_ONEVERYTICK = 2;

    private String defaultExchangeIDs = "*";
    private boolean ownOrdersVisible = true;
    private boolean stopOrdersVisible = true;
    private boolean inactiveOrdersVisible = true;
    /**
     * Holds one of the FLASH_ constants; load stores any integer without a range check.
     */
    private int flashQuotesheets = FLASH_ONEVERYTICK;
    private boolean flashL2 = false;

    /**
     * Exchange filter built on a filter set over Exchange.IteratorMode.NON_ADJUST_NON_LOAN; the
     * anonymous subclass supplies that set.
     */
    private final FilterExchange autoOpenDepthExchanges =
            new FilterExchange() {
                @Override
                protected AbstractFilterSet<Exchange> createFilterSet() {
                    return new ExchangeFilterSet(Exchange.IteratorMode.NON_ADJUST_NON_LOAN);
                }
            };

    /**
     * Called in registration order; adding a listener twice gets it called twice, and
     * removeChangeListener drops one occurrence.
     */
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public QuoteSheetSettings() {
        // the auto-open filter set is not exclusive and starts with no exchanges selected
        autoOpenDepthExchanges.getFilterSet().setExclusive(false);
        autoOpenDepthExchanges.getFilterSet().setSavedExclusive(false);
        autoOpenDepthExchanges.rejectAllExchanges();
    }

    public interface ChangeListener {
        void quoteSheetSettingsChanged();
    }

    public boolean getOwnOrdersVisible() {
        return ownOrdersVisible;
    }

    public void setOwnOrdersVisible(boolean ownOrdersVisible) {
        this.ownOrdersVisible = ownOrdersVisible;
        fireSettingsChanged();
    }

    public boolean getStopOrdersVisible() {
        return stopOrdersVisible;
    }

    public void setStopOrdersVisible(boolean stopOrdersVisible) {
        this.stopOrdersVisible = stopOrdersVisible;
        fireSettingsChanged();
    }

    public boolean getInactiveOrdersVisible() {
        return inactiveOrdersVisible;
    }

    public void setInactiveOrdersVisible(boolean inactiveOrdersVisible) {
        this.inactiveOrdersVisible = inactiveOrdersVisible;
        fireSettingsChanged();
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public int getFlashQuotesheets() {
        return flashQuotesheets;
    }

    public void setFlashQuotesheets(int flashQuotesheets) {
        this.flashQuotesheets = flashQuotesheets;
        fireSettingsChanged();
    }

    public boolean isFlashL2() {
        return flashL2;
    }

    public void setFlashL2(boolean flashL2) {
        this.flashL2 = flashL2;
        fireSettingsChanged();
    }

    /**
     * Runs on the caller's thread and iterates the live list, so listeners must not add or remove
     * listeners from inside the callback.
     */
    public void fireSettingsChanged() {
        for (ChangeListener listener : listeners) {
            listener.quoteSheetSettingsChanged();
        }
    }

    public String getDefaultExchangeIDs() {
        // When XTPMain.customer_cd is set, the stored value is ignored and "$" is returned.
        if (XTPMain.customer_cd)
            return "$";
        return defaultExchangeIDs;
    }

    /**
     * Stores without notifying listeners.
     */
    public void setDefaultExchangeIDs(String defaultExchangeIDs) {
        this.defaultExchangeIDs = defaultExchangeIDs;
    }

    public FilterExchange getAutoOpenDepthExchanges() {
        return autoOpenDepthExchanges;
    }

    @Override
    public void save(UElement parentEl) {
        UElement qsEl = parentEl.createChildElement(QS_SET_EL);

        // Writes the stored field rather than getDefaultExchangeIDs, so the "$" override never
        // reaches the saved settings.
        qsEl.setAttribute(QS_SET_DEFAULTMARKETS_ATTR, defaultExchangeIDs);
        qsEl.setAttribute(QS_SET_OWN_ORDER_VISIBLE_ATTR, ownOrdersVisible);
        qsEl.setAttribute(QS_SET_STOP_ORDER_VISIBLE_ATTR, stopOrdersVisible);
        qsEl.setAttribute(QS_SET_INACTIVE_ORDER_VISIBLE_ATTR, inactiveOrdersVisible);
        qsEl.setAttribute(QS_SET_FLASH_QUOTES_ATTR, flashQuotesheets);
        qsEl.setAttribute(QS_SET_FLASH_L2_ATTR, flashL2);
        autoOpenDepthExchanges.saveSettings(qsEl.createChildElement(QS_SET_AUTO_OPEN_DEPTH_EXCHANGES_EL));
    }

    @Override
    public boolean load(UElement quoteSheetSettingsEl) {
        // Only an element named quoteSheetSettings is accepted; missing attributes fall back to
        // the same defaults as the field initializers.
        if (!QS_SET_EL.equals(quoteSheetSettingsEl.getNodeName()))
            return false;

        defaultExchangeIDs =
                quoteSheetSettingsEl.getAttribute(QS_SET_DEFAULTMARKETS_ATTR, "*");
        ownOrdersVisible =
                quoteSheetSettingsEl.getBooleanAttribute(QS_SET_OWN_ORDER_VISIBLE_ATTR, true);
        stopOrdersVisible =
                quoteSheetSettingsEl.getBooleanAttribute(QS_SET_STOP_ORDER_VISIBLE_ATTR, true);
        inactiveOrdersVisible =
                quoteSheetSettingsEl.getBooleanAttribute(QS_SET_INACTIVE_ORDER_VISIBLE_ATTR, true);
        flashQuotesheets = quoteSheetSettingsEl.getIntegerAttribute(QS_SET_FLASH_QUOTES_ATTR, FLASH_ONEVERYTICK);
        flashL2 = quoteSheetSettingsEl.getBooleanAttribute(QS_SET_FLASH_L2_ATTR, false);
        // Uses the first nested autoOpenDepthExchanges element.
        autoOpenDepthExchanges.loadSettings(quoteSheetSettingsEl.getUElementByTagNameIndex(QS_SET_AUTO_OPEN_DEPTH_EXCHANGES_EL, 0));

        // Listeners fire once, after every field is set.
        fireSettingsChanged();
        return true;
    }

    /**
     * Listeners fire before the filter is cleared, so a listener that reads the filter during the
     * callback still sees the old selection.
     */
    public void reset() {
        defaultExchangeIDs = "*";
        ownOrdersVisible = true;
        inactiveOrdersVisible = true;
        stopOrdersVisible = true;
        flashQuotesheets = FLASH_ONEVERYTICK;
        flashL2 = false;
        fireSettingsChanged();
        autoOpenDepthExchanges.rejectAllExchanges();
    }
}
