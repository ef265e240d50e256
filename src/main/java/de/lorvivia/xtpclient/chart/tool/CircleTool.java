/*
 * Defines the circle tool as a descriptor with ID "circle", two items, the shared shaped-tool
 * parameter set and the circle renderer, plus a subclass that supplies the skin icon. DrawingTool
 * turns mouse clicks or a drag into the two points.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import javax.swing.Icon;

/**
 * Tool which draws a circle.
 */
public class CircleTool extends DrawingTool {
    /**
     * The descriptor for this tool.
     */
    public static final DrawingToolDescriptor CIRCLE_TOOL_DESCRIPTOR = new DrawingToolDescriptor(
            "circle", 2, ToolDataset.SHAPED_TOOL_RENDERER_PARAMETER_DESCRIPTORS, ToolRenderer.CIRCLE_TOOL_RENDERER) {
        @Override
        public String getName() {
            return Messages.getString("ToolDataset.circleToolName");
        }

        // Returns a fresh instance, so the click list and drag state of one drawing are never
        // carried into the next.
        @Override
        public DrawingTool createTool() {
            return new CircleTool();
        }
    };

    /**
     * {@inheritDoc}.
     */
    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getCircleButtonIcon();
    }

    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor() {
        return CIRCLE_TOOL_DESCRIPTOR;
    }

}
