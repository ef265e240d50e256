/*
 * Holds a named set of chart indicators, each paired with its own dataset and renderer parameter
 * maps, plus one parameter map for the price renderer. Mutators notify registered listeners,
 * either with a general change event or with a per-indicator added or removed event. loadSettings
 * and saveSettings map the whole model to and from a UElement tree with indicators and main
 * sections. clone and copyTo produce a copy with cloned parameter maps that shares the indicator
 * objects but no listeners, and compareTo orders models by name.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class IndicatorModel implements Cloneable, Comparable<IndicatorModel> {
    private static final Logger L = Logger.getLogger(IndicatorModel.class.getName());

    /**
     * One indicator placement in the model; the same indicator may appear several times, each with
     * separate parameter maps, so specs are told apart by the identity of these three references.
     */
    public static class IndicatorSpec {
        public final AbstractIndicator indicator;
        public final ParameterMap datasetParameterMap;
        public final ParameterMap rendererParameterMap;

        public IndicatorSpec(AbstractIndicator indicator, ParameterMap datasetParameterMap, ParameterMap rendererParameterMap) {
            this.indicator = indicator;
            this.datasetParameterMap = datasetParameterMap;
            this.rendererParameterMap = rendererParameterMap;
        }
    }

    public interface Listener {
        /** Indicates that the model itself was changed. */
        void indicatorModelChanged();

        void indicatorModelIndicatorAdded(IndicatorSpec indicatorSpec);
        void indicatorModelIndicatorRemoved(IndicatorSpec indicatorSpec);
    }

    /**
     * Shared zero-length array used whenever there are no listeners; copyTo also resets a copy's
     * listeners to it.
     */
    private static final Listener[] EMPTY_LISTENERS = new Listener[0];

    private static final String MAIN_EL = "main";
    private static final String INDICATORS_EL = "indicators";
    private static final String INDICATOR_EL = "indicator";
    private static final String INDICATOR_ID_ATTR = "indicatorID";
    private static final String DATASET_PARAMETERS_EL = "datasetParameters";
    private static final String RENDERER_PARAMETERS_EL = "rendererParameters";

    private final IndicatorManager indicatorManager;

    private String name;
    private ParameterMap priceRendererParameterMap = new ParameterMap(AggregateDataset.RENDERER_PARAMETER_DESCRIPTORS);
    private List<IndicatorSpec> indicatorSpecs = new ArrayList<IndicatorSpec>();

    /**
     * Replaced wholesale on every add or remove, never changed in place, so a fire loop keeps
     * iterating the array it started with even if a listener registers or unregisters during
     * notification.
     */
    private Listener[] listeners = EMPTY_LISTENERS;

    public IndicatorModel(IndicatorManager indicatorManager) {
        this.indicatorManager = indicatorManager;
    }

    public void addListener(Listener listener) {
        // Copy-on-write: build a new list from the current array, change it, then swap in a fresh
        // array.
        List<Listener> listenersList = new ArrayList<Listener>(Arrays.asList(listeners));
        listenersList.add(listener);
        listeners = listenersList.toArray(new Listener[listenersList.size()]);
    }

    public void removeListener(Listener listener) {
        List<Listener> listenersList = new ArrayList<Listener>(Arrays.asList(listeners));
        // Removes only the first equal entry; an unknown listener leaves the contents unchanged.
        listenersList.remove(listener);
        listeners = listenersList.toArray(new Listener[listenersList.size()]);
    }

    private void fireChanged() {
        for (Listener listener : listeners) {
            listener.indicatorModelChanged();
        }
    }

    private void fireIndicatorAdded(IndicatorSpec indicatorSpec) {
        for (Listener listener : listeners) {
            listener.indicatorModelIndicatorAdded(indicatorSpec);
        }
    }

    private void fireIndicatorRemoved(IndicatorSpec indicatorSpec) {
        for (Listener listener : listeners) {
            listener.indicatorModelIndicatorRemoved(indicatorSpec);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        fireChanged();
    }

    /**
     * Returns the live list, so changes made through it fire no listener events.
     */
    public List<IndicatorSpec> getIndicatorSpecs() {
        return indicatorSpecs;
    }

    public ParameterMap getPriceRendererParameterMap() {
        return priceRendererParameterMap;
    }

    /**
     * Each added spec gets fresh parameter maps built from the indicator's descriptors, so adding
     * the same indicator twice yields two independent specs.
     */
    public void addIndicator(AbstractIndicator indicator) {
        IndicatorSpec indicatorSpec = new IndicatorSpec(
                indicator,
                new ParameterMap(indicator.getDatasetParameterDescriptors()),
                new ParameterMap(indicator.getRendererParameterDescriptors()));
        indicatorSpecs.add(indicatorSpec);
        fireIndicatorAdded(indicatorSpec);
    }

    /**
     * Reports a single general change rather than one removal event per spec.
     */
    public void removeAllIndicators() {
        indicatorSpecs.clear();
        fireChanged();
    }

    /**
     * Null is ignored; otherwise the removal event fires even if the spec was not in the list.
     */
    public void removeIndicator(IndicatorSpec indicatorSpec) {
        if (indicatorSpec == null) return;
        indicatorSpecs.remove(indicatorSpec);
        fireIndicatorRemoved(indicatorSpec);
    }

    /**
     * Matches by reference on all three fields, so a spec whose maps hold equal values but are
     * different instances is not found; returns null when nothing matches.
     */
    public IndicatorSpec findIndicatorSpec(AbstractIndicator indicator, ParameterMap datasetParameterMap,
                                           ParameterMap rendererParameterMap) {
        for (IndicatorSpec indicatorSpec : indicatorSpecs) {
            if (indicatorSpec.indicator == indicator && indicatorSpec.datasetParameterMap == datasetParameterMap &&
                    indicatorSpec.rendererParameterMap == rendererParameterMap)
                return indicatorSpec;
        }
        return null;
    }

    /**
     * Appends the loaded specs to any already present instead of replacing them, and fires one
     * change event at the end rather than per-indicator added events.
     */
    public void loadSettings(UElement indicatorModelEl) {
        UElement indicatorsEl = indicatorModelEl.getUElementByTagNameIndex(INDICATORS_EL, 0);
        if (indicatorsEl != null) {
            UNodeList indicatorNodes = indicatorsEl.getUElementsByTagName(INDICATOR_EL);
            for (int i = 0; i < indicatorNodes.size(); i++) {
                UElement indicatorEl = indicatorNodes.getElement(i);
                String indicatorID = indicatorEl.getAttributeValue(INDICATOR_ID_ATTR);
                // A missing indicatorID attribute or an ID the manager cannot resolve skips that
                // element with a warning; the remaining indicators still load.
                AbstractIndicator foundIndicator = indicatorID == null ? null :
                        indicatorManager.findIndicatorByID(indicatorID);
                if (foundIndicator == null) {
                    L.warning("Indicator ID not found: " + indicatorID);
                } else {
                    UElement datasetParametersEl = indicatorEl.getUElementByTagNameIndex(DATASET_PARAMETERS_EL, 0);
                    ParameterMap datasetParameterMap = new ParameterMap(foundIndicator.getDatasetParameterDescriptors());
                    datasetParameterMap.loadSettings(datasetParametersEl);
                    UElement rendererParametersEl = indicatorEl.getUElementByTagNameIndex(RENDERER_PARAMETERS_EL, 0);
                    ParameterMap rendererParameterMap = new ParameterMap(foundIndicator.getRendererParameterDescriptors());
                    rendererParameterMap.loadSettings(rendererParametersEl);
                    indicatorSpecs.add(new IndicatorSpec(foundIndicator, datasetParameterMap, rendererParameterMap));
                }
            }
        }
        // The price renderer map is only overwritten when main/rendererParameters exists;
        // otherwise it keeps its current values.
        UElement mainEl = indicatorModelEl.getUElementByTagNameIndex(MAIN_EL, 0);
        if (mainEl != null) {
            UElement mainRendererParametersEl = mainEl.getUElementByTagNameIndex(RENDERER_PARAMETERS_EL, 0);
            if (mainRendererParametersEl != null)
                priceRendererParameterMap.loadSettings(mainRendererParametersEl);
        }
        fireChanged();
    }

    /**
     * Writes the layout loadSettings reads: indicators/indicator with an indicatorID attribute and
     * datasetParameters and rendererParameters children, followed by main/rendererParameters. The
     * indicators section is left out when there are no specs, while main is always written.
     */
    public void saveSettings(UElement indicatorModelEl) {
        if (indicatorSpecs.size() > 0) {
            UElement indicatorsEl = indicatorModelEl.createChildElement(INDICATORS_EL);
            for (IndicatorSpec indicatorSpec : indicatorSpecs) {
                UElement indicatorEl = indicatorsEl.createChildElement(INDICATOR_EL);
                indicatorEl.setAttribute(INDICATOR_ID_ATTR, indicatorSpec.indicator.id);
                UElement datasetParametersEl = indicatorEl.createChildElement(DATASET_PARAMETERS_EL);
                indicatorSpec.datasetParameterMap.saveSettings(datasetParametersEl);
                UElement rendererParametersEl = indicatorEl.createChildElement(RENDERER_PARAMETERS_EL);
                indicatorSpec.rendererParameterMap.saveSettings(rendererParametersEl);
            }
        }
        priceRendererParameterMap.saveSettings(indicatorModelEl.createChildElement(MAIN_EL).
                createChildElement(RENDERER_PARAMETERS_EL));
    }

    @Override
    protected IndicatorModel clone() {
        try {
            // super.clone copies field references, including name, the listener array and the spec
            // list; copyTo then replaces the last two so the clone shares neither with this model.
            IndicatorModel clone = (IndicatorModel) super.clone();
            copyTo(clone);
            return clone;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Overwrites the target's price renderer map, listener array and spec list but leaves its name
     * alone and fires no events on it. Indicators are shared between both models while every
     * parameter map is cloned; a null target does nothing.
     */
    public void copyTo(IndicatorModel newIndicatorModel) {
        if (newIndicatorModel == null) return;
        newIndicatorModel.priceRendererParameterMap = this.priceRendererParameterMap.clone();
        newIndicatorModel.listeners = EMPTY_LISTENERS;
        newIndicatorModel.indicatorSpecs = new ArrayList<IndicatorSpec>(indicatorSpecs.size());
        for (IndicatorSpec indicatorSpec : indicatorSpecs) {
            newIndicatorModel.indicatorSpecs.add(new IndicatorSpec(indicatorSpec.indicator,
                    indicatorSpec.datasetParameterMap.clone(), indicatorSpec.rendererParameterMap.clone()));
        }
    }

    @Override
    public int compareTo(IndicatorModel o) {
        // A null argument sorts before this model, and a null name sorts after any non-null name.
        if (o == null) return 1;
        // Reference equality on the names: the same String instance, or both null, compares as
        // equal.
        if (this.name == o.name) return 0;
        if (this.name == null) return 1;
        if (o.getName() == null) return -1;
        return NaturalOrderComparator.compareStringsCaseLast(getName(), o.getName());
    }
}
