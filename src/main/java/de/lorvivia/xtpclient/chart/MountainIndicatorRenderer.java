package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

/**
 * A mountain renderer whose colors are taken from a parameter map.
 *
 * @see de.lorvivia.xtpclient.chart.MountainRenderer
 */
public class MountainIndicatorRenderer extends MountainRenderer implements IndicatorRenderer {

    /**
     * The properties for the renderer.
     */
    private final ParameterMap parameterMap;

    /**
     * The color property descriptors.
     */
    private final ColorParameterDescriptor outlineColorPD;
    /**
     * Colors are not stored directly; they are looked up from parameterMap on each
     * parameterMapUpdated call.
     */
    private final ColorParameterDescriptor positiveColorPD;
    private final ColorParameterDescriptor negativeColorPD;

    /**
     * Creates a new renderer.
     *
     * @param parameterMap the renderer properties.
     * @param outlineColorPD outline color parameter descriptor.
     * @param upColorPD up color parameter descriptor.
     * @param downColorPD down color parameter descriptor.
     */
    public MountainIndicatorRenderer(ParameterMap parameterMap, ColorParameterDescriptor outlineColorPD,
            ColorParameterDescriptor upColorPD, ColorParameterDescriptor downColorPD) {
        super();
        this.parameterMap = parameterMap;
        this.outlineColorPD = outlineColorPD;
        this.positiveColorPD = upColorPD;
        this.negativeColorPD = downColorPD;

        // Tooltips come from IndicatorToolTipGenerator rather than the superclass default.
        this.setToolTipGenerator(new IndicatorToolTipGenerator());

        // Applies the current map values right away, so the renderer starts with the configured
        // colors and not the superclass defaults.
        this.parameterMapUpdated();
    }

    /**
     * Notification method that is called when the parameters have changed and
     * the renderer needs to validate/update itself.
     */
    @Override
    public void parameterMapUpdated() {
        // With no map the colors stay at blue, green and red.
        if (parameterMap == null) {
            return;
        }

        // A null value from the map falls back to the default paint in the setter.
        this.setOutlinePaint(
                parameterMap.getParameterValue(
                this.outlineColorPD));

        this.setPositivePaint(
                parameterMap.getParameterValue(
                this.positiveColorPD));
        this.setNegativePaint(
                parameterMap.getParameterValue(
                this.negativeColorPD));
    }
}
