/*
 * Defines the Fibonacci fan tool as a descriptor with ID "fibonaccifan", two items, the parameter
 * set shared by the Fibonacci tools and the fan renderer, plus a subclass that supplies the skin
 * icon.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import javax.swing.Icon;

/**
 * Tool which draws a fibonacci fan.
 */
public class FibonacciFanTool extends DrawingTool {
    /**
     * The descriptor for this tool.
     */
    public static final DrawingToolDescriptor FIBONACCI_FAN_TOOL_DESCRIPTOR = new DrawingToolDescriptor(
            "fibonaccifan", 2, ToolDataset.FIBONACCI_TOOL_RENDERER_PARAMETER_DESCRIPTORS, ToolRenderer.FIBONACCI_FAN_TOOL_RENDERER) {
        // Looked up through Messages on every call; the base descriptor also uses it as the name
        // of each series it creates.
        @Override
        public String getName() {
            return Messages.getString("ToolDataset.fibonacciFanToolName");
        }

        @Override
        public DrawingTool createTool() {
            return new FibonacciFanTool();
        }
    };

    /**
     * {@inheritDoc}.
     */
    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getFibonacciFanButtonIcon();
    }

    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor() {
        return FIBONACCI_FAN_TOOL_DESCRIPTOR;
    }

}
