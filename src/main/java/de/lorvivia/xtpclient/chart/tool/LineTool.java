/*
 * Defines the straight-line drawing tool: a shared descriptor binds its identifier, ToolDataset's
 * line parameter descriptors and the line renderer, and builds new tools on request, while each
 * tool adds only its button icon.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import javax.swing.Icon;

public class LineTool extends DrawingTool {
    public static final DrawingToolDescriptor LINE_TOOL_DESCRIPTOR = new DrawingToolDescriptor("line", 2, ToolDataset.LINE_TOOL_RENDERER_PARAMETER_DESCRIPTORS, ToolRenderer.LINE_TOOL_RENDERER) {
        // getName reads the localized label from Messages on each call; createTool returns a fresh
        // tool for callers that hold only the descriptor.
        @Override
        public String getName() {
            return Messages.getString("ToolDataset.lineToolName");
        }

        @Override
        public DrawingTool createTool() {
            return new LineTool();
        }
    };

    public LineTool() {
    }

    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getLineButtonIcon();
    }

    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor() {
        // Every instance reports this one shared descriptor.
        return LINE_TOOL_DESCRIPTOR;
    }
}
