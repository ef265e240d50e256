package de.lorvivia.xtpclient;

import de.lorvivia.xtpclient.chart.IndicatorModel;

import java.beans.PropertyChangeListener;

/**
 * Interface to be implemented by a view using an indicator.
 */
public interface IndicatorModelView {
    /**
     * Property naming the <code>IndicatorModel</code> property.
     */
    String INDICATOR_MODEL_PROPERTY = "indicatorModel";

    /**
     * Get the containing environment.
     *
     * @return the containing environment
     */
    XTPEnvironment getEnvironment();

    /**
     * Get the currently used indicator model or <code>null</code> if no such a model is present.
     *
     * @return the currently used indicator model or <code>null</code> if no such a model is present
     */
    IndicatorModel getIndicatorModel();

    /**
     * Create new indicator model for the actual instrument. If the indicator model is present
     * on instrument change then the indicator model has to be adapted, but a view may need
     * a copy when e.g. a different indicator is needed like when using a full screen chart window.
     *
     * @return the actual indicator model
     */
    IndicatorModel getNewIndicatorModel();

    /**
     * Set the indicator model. This will change the displayed indicator on the chart.
     *
     * @param model the indicator model
     */
    void setIndicatorModel(IndicatorModel model);

    /**
     * Register a property change listener. It should be called if the <code>IndicatorModel</code> property is
     * changed.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Deregister a property change listener.
     *
     * @see IndicatorModelView#addPropertyChangeListener(PropertyChangeListener)
     */
    void removePropertyChangeListener(PropertyChangeListener listener);
}
