/*
 * Defines the Gann fan tool, whose descriptor uses two items when
 * XTPMain.chart_gannFanFreehandDrawing_enabled is set and one otherwise. With the flag set, each
 * series keeps its two points and its price-unit parameter in step both ways:
 * SERIES_CHANGE_HANDLER derives the price unit from the points' price change per day, and the
 * series' parameter map listener moves the second point's price to match an edited price unit. The
 * per-series priceUnitUpdatingLock stops each side from reacting to the other's write.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.util.List;

import javax.swing.Icon;

import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.general.SeriesChangeListener;

/**
 * Tool which draws a gann fan.
 */
public class GannFanTool extends DrawingTool {
    private static class GannFanToolSeries extends ToolDataset.DrawingToolSeries {
        /**
         * True only while one side of the sync is writing, so the other side returns at once
         * instead of writing back.
         */
        private boolean priceUnitUpdatingLock;

        public GannFanToolSeries(List<ToolDataset.ToolDataItem> itemList) {
            super(GANN_FAN_TOOL_DESCRIPTOR.getName(), GANN_FAN_TOOL_DESCRIPTOR, itemList);
        }

        @Override
        protected ParameterMap.Listener createRendererParameterMapListener() {
            // With the flag off the series holds a single item, so the two-point sync below cannot
            // apply.
            if (!XTPMain.chart_gannFanFreehandDrawing_enabled) {
                // Special behaviour disabled.
                return super.createRendererParameterMapListener();
            }
            final GannFanToolSeries series = this;
            return new ParameterMap.Listener() {
                @Override
                public void parameterMapChanged(ParameterMap parameterMap) {
                    if (priceUnitUpdatingLock) {
                        return;
                    }
                    ToolDataset.ToolDataItem i0 = series.getToolDataItem(0);
                    ToolDataset.ToolDataItem i1 = series.getToolDataItem(1);
                    // X values are milliseconds, so dividing by 86,400,000 gives days; points two
                    // days apart give days = 2.
                    double days = (i1.getX().doubleValue() - i0.getX().doubleValue()) / (24 * 60 * 60 * 1000);
                    if (days == 0) {
                        // Keep both points from sharing the same time.
                        i1.setX(i0.getX().doubleValue() + (60 * 1000)); // one minute
                        // Days stays zero here, so the new price below equals the first point's
                        // price.
                        days = 0;
                    }
                    double priceUnit = parameterMap.getParameterValue(ToolDataset.TOOL_RENDERER_PRICE_UNIT_PD).doubleValue();
                    // Example: first point at 100, days 2 and price unit 3 give a second-point
                    // price of 106.
                    double newItem1Y = i0.getY().doubleValue() + priceUnit * days;
                    // Locked so that the series change fired below makes SERIES_CHANGE_HANDLER
                    // return instead of recomputing the price unit.
                    priceUnitUpdatingLock = true;
                    if (newItem1Y != i1.getY().doubleValue()) {
                        i1.setY(newItem1Y);
                    }
                    series.fireSeriesChanged();
                    priceUnitUpdatingLock = false;
                }
            };
        }

    }

    /**
     * The descriptor for this tool.
     */
    public static final DrawingToolDescriptor GANN_FAN_TOOL_DESCRIPTOR = new DrawingToolDescriptor(
            "gannFan", (XTPMain.chart_gannFanFreehandDrawing_enabled ? 2 : 1), ToolDataset.GANN_FAN_TOOL_RENDERER_PARAMETER_DESCRIPTORS, ToolRenderer.GANN_FAN_TOOL_RENDERER) {
        @Override
        public String getName() {
            return Messages.getString("ToolDataset.gannFanToolName");
        }

        @Override
        public DrawingTool createTool() {
            return new GannFanTool();
        }

        // The shared handler is attached only with the flag set, because it reads two items.
        @Override
        public ToolDataset.DrawingToolSeries createToolSeries(List<ToolDataset.ToolDataItem> itemList) {
            GannFanToolSeries series = new GannFanToolSeries(itemList);
            if (XTPMain.chart_gannFanFreehandDrawing_enabled) {
                series.addChangeListener(SERIES_CHANGE_HANDLER);
            }
            return series;
        }
    };

    /**
     * One listener shared by every Gann fan series; it takes the series from the event source and
     * ignores other sources.
     */
    private static final SeriesChangeListener SERIES_CHANGE_HANDLER = new SeriesChangeListener() {
        @Override
        public void seriesChanged(SeriesChangeEvent e) {
            if (!(e.getSource() instanceof GannFanToolSeries)) {
                return;
            }
            GannFanToolSeries series = (GannFanToolSeries) e.getSource();
            if (series.priceUnitUpdatingLock) {
                return;
            }
            ToolDataset.ToolDataItem i0 = series.getToolDataItem(0);
            ToolDataset.ToolDataItem i1 = series.getToolDataItem(1);
            // Calculate price unit based on coordinates.
            double days = (i1.getX().doubleValue() - i0.getX().doubleValue()) / (24 * 60 * 60 * 1000);
            // Price change per day; prices 100 and 110 two days apart give 5.
            double priceUnit = (i1.getY().doubleValue() - i0.getY().doubleValue()) / days;
            // Points at the same time give 0/0 or x/0, so the price unit falls back to 0.
            if ((Double.isNaN(priceUnit)) || (Double.isInfinite(priceUnit))) {
                priceUnit = 0;
            }
            ParameterMap parameterMap = series.getRendererParameterMap();
            double oldPriceUnit = parameterMap.getParameterValue(ToolDataset.TOOL_RENDERER_PRICE_UNIT_PD).doubleValue();
            // Written only on a real change, and under the lock so this series' parameter listener
            // does not move the second point in reply.
            if (oldPriceUnit != priceUnit) {
                series.priceUnitUpdatingLock = true;
                parameterMap.setParameterValue(ToolDataset.TOOL_RENDERER_PRICE_UNIT_PD, priceUnit);
                series.priceUnitUpdatingLock = false;
            }
        }
    };


    /**
     * {@inheritDoc}.
     */
    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getGannFanButtonIcon();
    }

    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor() {
        return GANN_FAN_TOOL_DESCRIPTOR;
    }

}
