/*
 * Defines the arrow tool as a descriptor with ID "arrow", two items, the arrow parameter set and
 * the arrow renderer, plus a subclass that only adds its skin icon. DrawingTool registers the
 * descriptor under its ID and places both points from mouse events.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import javax.swing.Icon;

/**
 * Tool which draws an arrow.
 */
public class ArrowTool extends DrawingTool {
    /**
     * The descriptor for this tool.
     */
    public static final DrawingToolDescriptor ARROW_TOOL_DESCRIPTOR = new DrawingToolDescriptor(
            "arrow", 2, ToolDataset.ARROW_TOOL_RENDERER_PARAMETER_DESCRIPTORS, ToolRenderer.ARROW_TOOL_RENDERER) {
        @Override
        public String getName() {
            return Messages.getString("ToolDataset.arrowToolName");
        }

        @Override
        public DrawingTool createTool() {
            return new ArrowTool();
        }
    };

    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getArrowButtonIcon();
    }

    /**
     * Must return a static value, because DrawingTool calls this while initializing its own
     * fields, before this subclass's fields exist.
     */
    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor() {
        return ARROW_TOOL_DESCRIPTOR;
    }

}
