/*
 * Defines a drawing tool for linear regression channels, which, unlike the plain drawing tools,
 * needs the chart's AggregateDataset. The descriptor rejects the creation overloads that lack a
 * dataset and forwards the dataset to the tool and to its series. When a tool finishes, addTool
 * builds the series from the recorded clicks plus that dataset and adds it to the tool dataset.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.AggregateDataset;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import java.util.List;

import javax.swing.Icon;

public class LinearRegressionChannelTool extends DrawingTool {
    public static final DrawingToolDescriptor LINEAR_REGRESSION_CHANNEL_TOOL_DESCRIPTOR = new DrawingToolDescriptor("linearRegressionChannel", 2, ToolDataset.LINEAR_REGRESSION_CHANNEL_TOOL_RENDERER_PARAMETER_DESCRIPTORS, ToolRenderer.LINEAR_REGRESSION_CHANNEL_TOOL_RENDERER) {
        @Override
        public String getName() {
            return Messages.getString("ToolDataset.linearRegressionChannelToolName");
        }

        @Override
        public DrawingTool createTool() {
            // Both overloads without a dataset throw UnsupportedOperationException, so any caller
            // must go through the overloads that take an AggregateDataset.
            throw new UnsupportedOperationException("baseDataset is required");
        }

        @Override
        public DrawingTool createTool(AggregateDataset baseDataset) {
            return new LinearRegressionChannelTool(baseDataset);
        }

        @Override
        public ToolDataset.DrawingToolSeries createToolSeries(List<ToolDataset.ToolDataItem> itemList) {
            throw new UnsupportedOperationException("baseDataset is required");
        }

        @Override
        public ToolDataset.DrawingToolSeries createToolSeries(List<ToolDataset.ToolDataItem> itemList, AggregateDataset baseDataset) {
            return new LinearRegressionChannelToolSeries(itemList, baseDataset);
        }
    };

    /**
     * Series kind that carries the base dataset alongside the tool's items, so it is available
     * wherever the series is handled later.
     */
    public static final class LinearRegressionChannelToolSeries extends ToolDataset.DrawingToolSeries {
        private final AggregateDataset baseDataset;

        public LinearRegressionChannelToolSeries(List<ToolDataset.ToolDataItem> itemList, AggregateDataset baseDataset) {
            // The series name is copied from the descriptor's localized name when the series is
            // built, so it does not change with later locale changes.
            super(LINEAR_REGRESSION_CHANNEL_TOOL_DESCRIPTOR.getName(), LINEAR_REGRESSION_CHANNEL_TOOL_DESCRIPTOR, itemList);
            this.baseDataset = baseDataset;
        }

        public AggregateDataset getBaseDataset() {
            return baseDataset;
        }
    }

    private final AggregateDataset baseDataset;

    /**
     * The dataset is stored unchanged and later handed to each series this tool creates.
     */
    public LinearRegressionChannelTool(AggregateDataset baseDataset) {
        this.baseDataset = baseDataset;
    }

    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getTrendChannelButtonIcon();
    }

    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor() {
        return LINEAR_REGRESSION_CHANNEL_TOOL_DESCRIPTOR;
    }

    @Override
    protected void addTool() {
        // Overrides the inherited step to go through the dataset-taking overload, since the
        // overload without a dataset would throw.
        toolDataset.addSeries(LINEAR_REGRESSION_CHANNEL_TOOL_DESCRIPTOR.createToolSeries(clicks, baseDataset));
    }
}
