/*
 * Defines the Fibonacci arc tool as a descriptor with ID "fibonacciarc", two items, the parameter
 * set shared by the Fibonacci tools and the arc renderer, plus a subclass that supplies the skin
 * icon.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import javax.swing.Icon;

/**
 * Tool which draws a fibonacci arc.
 */
public class FibonacciArcTool extends DrawingTool {
    /**
     * The descriptor for this tool.
     */
    public static final DrawingToolDescriptor FIBONACCI_ARC_TOOL_DESCRIPTOR = new DrawingToolDescriptor(
            "fibonacciarc", 2, ToolDataset.FIBONACCI_TOOL_RENDERER_PARAMETER_DESCRIPTORS, ToolRenderer.FIBONACCI_ARC_TOOL_RENDERER) {
        @Override
        public String getName() {
            return Messages.getString("ToolDataset.fibonacciArcToolName");
        }

        // Each call yields a new tool with an empty click list, since DrawingTool keeps its click
        // state per instance.
        @Override
        public DrawingTool createTool() {
            return new FibonacciArcTool();
        }
    };

    /**
     * {@inheritDoc}.
     */
    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getFibonacciArcButtonIcon();
    }

    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor() {
        return FIBONACCI_ARC_TOOL_DESCRIPTOR;
    }

}
