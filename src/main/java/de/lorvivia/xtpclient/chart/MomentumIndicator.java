package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

/**
 * Momentum indicator.
 */
public class MomentumIndicator extends AbstractIndicator {

    /**
     * The renderer parameter set (i.e. renderer-specific parameters).
     */
    public static final ParameterDescriptor<?>[] RENDERER_PARAMETER_DESCRIPTORS;
    /**
     * Paints for the mountain renderer; defaults come from the skin under "mom", falling back to
     * blue, green and red.
     */
    public static final ColorParameterDescriptor OUTLINE_COLOR_PD;
    public static final ColorParameterDescriptor POSITIVE_AREA_COLOR_PD;
    public static final ColorParameterDescriptor NEGATIVE_AREA_COLOR_PD;

    static /*
     * static initializer
     */
    {
        RENDERER_PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[]{
                    OUTLINE_COLOR_PD = new ColorParameterDescriptor("renderer.line.momentum.color",
                    "MomentumIndicator.outlineColorParameterName", 
                    XTPSkin.getInstance().getChartIndicatorColor("mom", "outline", Color.BLUE)),
                    POSITIVE_AREA_COLOR_PD = new ColorParameterDescriptor("renderer.momentum.positiveArea.color",
                    "MomentumIndicator.positiveAreaColorParameterName", 
                    XTPSkin.getInstance().getChartIndicatorColor("mom", "positive", Color.GREEN)),
                    NEGATIVE_AREA_COLOR_PD = new ColorParameterDescriptor("renderer.momentum.negativeArea.color",
                    "MomentumIndicator.negativeAreaColorParameterName",
                    XTPSkin.getInstance().getChartIndicatorColor("mom", "negative", Color.RED)),
                };
    }

    /**
     * Constructs a new momentum indicator.
     */
    public MomentumIndicator() {
        // Dataset and renderer parameter sets are passed separately so the renderer colors can
        // change without recomputing the momentum values.
        super("momentum", "MOM", Messages.getString("MomentumIndicator.momentumIndicatorName"),
                MomentumDataset.PARAMETER_DESCRIPTORS, RENDERER_PARAMETER_DESCRIPTORS, true);
    }

    /**
     * Creates the dataset.
     * 
     * @param baseDataset the base dataset.
     * @param parameterMap the parameter map.
     * 
     * @return The dataset.
     */
    @Override
    public IndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
        return new MomentumDataset(this, baseDataset, parameterMap);
    }

    /**
     * Creates the renderer.
     * 
     * @param baseDataset the base dataset.
     * @param indicatorDataset the dataset returned by createDataset.
     * @param rendererParameterMap the renderer parameter map.
     * 
     * @return The renderer.
     */
    @Override
    public IndicatorRenderer createRenderer(AggregateDataset baseDataset, IndicatorDataset indicatorDataset,
            ParameterMap rendererParameterMap) {
        // The renderer reads its colors from the renderer parameter map through these three
        // descriptors, so their order must match the outline, positive and negative arguments.
        return new MountainIndicatorRenderer(rendererParameterMap, OUTLINE_COLOR_PD, POSITIVE_AREA_COLOR_PD, NEGATIVE_AREA_COLOR_PD);
    }

    /**
     * Returns the 'oscillators' group.
     * 
     * @return The group.
     */
    @Override
    public IndicatorGroup getIndicatorGroup() {
        // Momentum swings around zero, which places it among the oscillators.
        return IndicatorGroup.OSCILLATORS;
    }
}
