/*
 * Swing list model over a SortedList of IndicatorModels and a settings storable for them. load
 * rebuilds models from indicatorModel elements under an indicatorModels element, and save writes
 * them back with the name as an attribute. Adding or removing a model fires Swing list events,
 * which list data listeners such as the picker model react to.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.toolkit.SortedArrayList;
import de.lorvivia.toolkit.SortedList;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPSettings;

import java.util.logging.Logger;

import javax.swing.AbstractListModel;

public class IndicatorModelListModel extends AbstractListModel implements XTPSettings.SettingsStorable {
    private static final Logger L = Logger.getLogger(IndicatorModelListModel.class.getName());

    public static final String INDICATOR_MODELS_EL = "indicatorModels";
    private static final String INDICATOR_MODEL_EL = "indicatorModel";
    private static final String INDICATOR_MODEL_NAME_ATTR = "name";

    private final IndicatorManager indicatorManager;

    /**
     * Kept in a SortedList, so a model's index comes from the list's ordering rather than from
     * when it was added.
     */
    private final SortedList<IndicatorModel> indicatorModels = new SortedArrayList<IndicatorModel>();


    public IndicatorModelListModel(IndicatorManager indicatorManager) {
        this.indicatorManager = indicatorManager;
    }

    public SortedList<IndicatorModel> getIndicatorModels() {
        return indicatorModels;
    }

    public boolean contains(IndicatorModel indicatorModel) {
        return indicatorModels.contains(indicatorModel);
    }

    /**
     * Linear scan returning the first model whose name equals the argument exactly, or null.
     */
    public IndicatorModel findIndicatorModel(String name) {
        for (IndicatorModel im : indicatorModels) {
            if (im.getName().equals(name))
                return im;
        }
        return null;
    }

    public void addIndicatorModel(IndicatorModel indicatorModel) {
        indicatorModels.add(indicatorModel);
        fireAdded();
    }

    public void removeIndicatorModel(IndicatorModel indicatorModel) {
        indicatorModels.remove(indicatorModel);
        fireRemoved();
    }

    @Override
    public IndicatorModel getElementAt(int index) {
        return indicatorModels.get(index);
    }

    @Override
    public int getSize() {
        return indicatorModels.size();
    }

    /**
     * Reports a one-element interval at the current last index; with three models that is interval
     * 2 to 2.
     */
    public void fireAdded() {
        fireIntervalAdded(this, getSize() - 1, getSize() - 1);
    }

    /**
     * Signals the whole range 0 to size-1 as changed; with an empty list that range is 0 to -1.
     */
    public void fireRemoved() {
        fireContentsChanged(this, 0, getSize() - 1);
    }

    @Override
    public boolean load(UElement indicatorModelsEl) {
        // Any element not tagged indicatorModels is rejected without reading it.
        if (!INDICATOR_MODELS_EL.equals(indicatorModelsEl.getTagName()))
            return false;
        for (UElement indicatorModelEl : indicatorModelsEl.getUElementsByTagName(INDICATOR_MODEL_EL)) {
            // An element without a name attribute gets the name "?", and a name that is already
            // loaded is skipped, so the first model with a given name wins.
            String name = indicatorModelEl.getAttribute(INDICATOR_MODEL_NAME_ATTR, "?");
            if (findIndicatorModel(name) != null) {
                L.warning("name already exists, not loading: " + name);
                continue;
            }
            IndicatorModel indicatorModel = new IndicatorModel(indicatorManager);
            indicatorModel.loadSettings(indicatorModelEl);
            // The name is set before adding so the model carries its name when it enters the
            // sorted list.
            indicatorModel.setName(name);
            addIndicatorModel(indicatorModel);
        }
        return false;
    }

    @Override
    public void save(UElement parentEl) {
        // Writes nothing at all, not even an empty indicatorModels element, when there are no
        // models.
        if (indicatorModels.isEmpty()) return;
        UElement indicatorModelsEl = parentEl.createChildElement(INDICATOR_MODELS_EL);
        for (IndicatorModel indicatorModel : indicatorModels) {
            UElement indicatorModelEl = indicatorModelsEl.createChildElement(INDICATOR_MODEL_EL);
            indicatorModelEl.setAttribute(INDICATOR_MODEL_NAME_ATTR, indicatorModel.getName());
            indicatorModel.saveSettings(indicatorModelEl);
        }
    }
}
