/*
 * Holds two enum-valued display choices, price label colors and price update mode, defaulting to
 * RED_AND_GREEN and SHOW_ALL_PRICE_UPDATES, and persists them as attributes of one child element.
 * Setters notify registered ChangeListener objects synchronously, while load assigns the fields
 * directly and notifies no one.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Price visualization settings, such as price update mode and price label colors.
 */
public class CDPriceVisualizationSettings implements XTPSettings.SettingsStorable
{
    private static final String CD_PRICE_VISUALIZATION_EL = "cdPriceVisualizationSettings";
    private static final String CD_PRICE_VISUALIZATION_PRICE_LABEL_COLORS_ATTR = "priceLabelColors";
    private static final String CD_PRICE_VISUALIZATION_PRICE_UPDATE_MODE_ATTR = "priceUpdateMode";

    /**
     * Returns the first constant whose toString equals name ignoring case, or null when none
     * matches, including when name is null; "red_and_blue" yields RED_AND_BLUE.
     */
    private static <E extends Enum<E>> E findEnumValue(E[] values, String name)
    {
        for (E value : values)
        {
            // Matches the enum's string form, ignoring case.
            if (value.toString().equalsIgnoreCase(name))
            {
                return value;
            }
        }
        return null;
    }

    public static enum CDPriceLabelColors { RED_AND_GREEN, RED_AND_BLUE }
    public static enum CDPriceUpdateMode { SHOW_ALL_PRICE_UPDATES, SHOW_PRICE_CHANGES_ONLY, SHOW_NEVER }

    private CDPriceLabelColors priceLabelColors = CDPriceLabelColors.RED_AND_GREEN;
    private CDPriceUpdateMode priceUpdateMode = CDPriceUpdateMode.SHOW_ALL_PRICE_UPDATES;


    /**
     * A plain list: a listener added twice is notified twice, and each remove call drops one
     * occurrence.
     */
    private List<ChangeListener> listeners = new ArrayList<>();


    public CDPriceVisualizationSettings()
    {
    }

    public CDPriceLabelColors getPriceLabelColors()
    {
        return priceLabelColors;
    }

    public void setPriceLabelColors(CDPriceLabelColors priceLabelColors)
    {
        // Null falls back to the default rather than being stored, so the getter never returns
        // null; listeners are notified even when the value does not change.
        this.priceLabelColors = priceLabelColors != null ? priceLabelColors : CDPriceLabelColors.RED_AND_GREEN;
        fireSettingsChanged();
    }

    public CDPriceUpdateMode getPriceUpdateMode()
    {
        return priceUpdateMode;
    }

    public void setPriceUpdateMode(CDPriceUpdateMode priceUpdateMode)
    {
        this.priceUpdateMode = priceUpdateMode != null ? priceUpdateMode : CDPriceUpdateMode.SHOW_ALL_PRICE_UPDATES;
        fireSettingsChanged();
    }


    public void addChangeListener(ChangeListener listener)
    {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Iterates the live list, so a listener must not add or remove listeners from inside
     * settingsChanged.
     */
    private void fireSettingsChanged()
    {
        for (ChangeListener listener : listeners)
        {
            listener.settingsChanged();
        }
    }


    @Override
    public void save(UElement parentEl)
    {
        UElement cdPriceVisualizationEl = parentEl.createChildElement(CD_PRICE_VISUALIZATION_EL);
        // Constants are written by toString, which findEnumValue matches back in load.
        cdPriceVisualizationEl.setAttribute(CD_PRICE_VISUALIZATION_PRICE_LABEL_COLORS_ATTR, priceLabelColors.toString());
        cdPriceVisualizationEl.setAttribute(CD_PRICE_VISUALIZATION_PRICE_UPDATE_MODE_ATTR, priceUpdateMode.toString());
    }

    @Override
    public boolean load(UElement cdPriceVisualizationEl)
    {
        // A differently named element is rejected with false and leaves both fields unchanged.
        if (!CD_PRICE_VISUALIZATION_EL.equals(cdPriceVisualizationEl.getNodeName()))
        {
            return false;
        }

        // The current value serves as the attribute default, so a missing attribute keeps the
        // current setting.
        String priceLabelColorsName = cdPriceVisualizationEl.getAttribute(
            CD_PRICE_VISUALIZATION_PRICE_LABEL_COLORS_ATTR, priceLabelColors.toString());
        CDPriceLabelColors priceLabelColorsValue = findEnumValue(CDPriceLabelColors.values(), priceLabelColorsName);
        if (priceLabelColorsValue != null)
        {
            // Unknown values keep the current setting.
            priceLabelColors = priceLabelColorsValue;
        }

        String priceUpdateModeName = cdPriceVisualizationEl.getAttribute(
            CD_PRICE_VISUALIZATION_PRICE_UPDATE_MODE_ATTR, priceUpdateMode.toString());
        CDPriceUpdateMode priceUpdateModeValue = findEnumValue(CDPriceUpdateMode.values(), priceUpdateModeName);
        if (priceUpdateModeValue != null)
        {
            priceUpdateMode = priceUpdateModeValue;
        }

        return true;
    }


    public static interface ChangeListener
    {
        public void settingsChanged();
    }
}
