/*
 * Defines the ellipse tool as a descriptor with ID "ellipse", two items, the shared shaped-tool
 * parameters and the ellipse renderer, plus a subclass that supplies the skin icon.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import javax.swing.Icon;

/**
 * Tool which draws an ellipse.
 */
public class EllipseTool extends DrawingTool {
    /**
     * The descriptor for this tool.
     */
    public static final DrawingToolDescriptor ELLIPSE_TOOL_DESCRIPTOR = new DrawingToolDescriptor(
            "ellipse", 2, ToolDataset.SHAPED_TOOL_RENDERER_PARAMETER_DESCRIPTORS, ToolRenderer.ELLIPSE_TOOL_RENDERER) {
        @Override
        public String getName() {
            return Messages.getString("ToolDataset.ellipseToolName");
        }

        @Override
        public DrawingTool createTool() {
            return new EllipseTool();
        }
    };

    /**
     * {@inheritDoc}.
     */
    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getEllipseButtonIcon();
    }

    /**
     * Two items here mean that a drag starts the ellipse at the first dragged position and moves
     * its second item, and releasing fixes it and ends creation; two plain clicks do the same.
     */
    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor() {
        return ELLIPSE_TOOL_DESCRIPTOR;
    }

}
