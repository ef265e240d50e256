/*
 * Defines the curve tool as a descriptor with ID "curve", three items, the shaped-tool parameters
 * and the curve renderer, plus a subclass that supplies the skin icon.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import javax.swing.Icon;

/**
 * Tool which draws a curve defined by three points.
 */
public class CurveTool extends DrawingTool {
    /**
     * The descriptor for this tool.
     */
    public static final DrawingToolDescriptor CURVE_TOOL_DESCRIPTOR = new DrawingToolDescriptor(
            "curve", 3, ToolDataset.SHAPED_TOOL_RENDERER_PARAMETER_DESCRIPTORS, ToolRenderer.CURVE_TOOL_RENDERER) {
        @Override
        public String getName() {
            return Messages.getString("ToolDataset.curveToolName");
        }

        @Override
        public DrawingTool createTool() {
            return new CurveTool();
        }
    };

    /**
     * {@inheritDoc}.
     */
    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getCurveButtonIcon();
    }

    /**
     * With three items, DrawingTool puts all three at the first click; the mouse then moves item 1
     * until the second click and item 2 until the third, which ends creation.
     */
    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor() {
        return CURVE_TOOL_DESCRIPTOR;
    }

}
