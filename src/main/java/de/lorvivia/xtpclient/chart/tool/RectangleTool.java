/*
 * Defines the rectangle drawing tool: a shared descriptor pairs its identifier with ToolDataset's
 * shaped-tool parameter descriptors and the rectangle renderer, and it creates new tools on
 * request, while each tool adds only its button icon.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import javax.swing.Icon;

public class RectangleTool extends DrawingTool {
    /**
     * The parameter descriptors are the shared shaped-tool set, not a rectangle-only set; getName
     * reads the localized label on each call.
     */
    public static final DrawingToolDescriptor RECTANGLE_TOOL_DESCRIPTOR = new DrawingToolDescriptor("rectangle", 2, ToolDataset.SHAPED_TOOL_RENDERER_PARAMETER_DESCRIPTORS, ToolRenderer.RECTANGLE_TOOL_RENDERER) {
        @Override
        public String getName() {
            return Messages.getString("ToolDataset.rectangleToolName");
        }

        @Override
        public DrawingTool createTool() {
            return new RectangleTool();
        }
    };

    public RectangleTool() {
    }

    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getRectangleButtonIcon();
    }

    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor() {
        // Every instance returns this one shared descriptor.
        return RECTANGLE_TOOL_DESCRIPTOR;
    }
}
