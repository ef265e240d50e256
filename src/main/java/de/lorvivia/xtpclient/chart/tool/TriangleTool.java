/*
 * Defines the triangle drawing tool as a thin subclass driven by one shared descriptor. The
 * descriptor supplies the localized name and creates instances, and each instance returns that
 * descriptor and a skin icon.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import javax.swing.Icon;

/**
 * Child class of {@link DrawingTool} for entering triangles.
 */
public class TriangleTool extends DrawingTool
{
    /**
     * The single static descriptor pairs the shaped-tool parameter descriptors, not
     * triangle-specific ones, with the triangle renderer. It reads the name from the message
     * bundle on every call and returns a new tool from each createTool call.
     */
    public static final DrawingToolDescriptor TRIANGLE_TOOL_DESCRIPTOR = new DrawingToolDescriptor(
            "triangle", 3,
            ToolDataset.SHAPED_TOOL_RENDERER_PARAMETER_DESCRIPTORS,
            ToolRenderer.TRIANGLE_TOOL_RENDERER)
    {
        public String getName()
        {
            return Messages.getString("ToolDataset.triangleToolName");
        }

        public DrawingTool createTool()
        {
            return new TriangleTool();
        }
    };

    /**
     * Returns the icon for the triangle tool.
     */
    @Override
    public Icon getIcon()
    {
        return XTPSkin.getInstance().getTriangleButtonIcon();
    }

    /**
     * Every triangle tool returns the same static descriptor.
     */
    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor()
    {
        return TRIANGLE_TOOL_DESCRIPTOR;
    }
}
