/*
 * Defines the text drawing tool: a shared descriptor binds its identifier, ToolDataset's text
 * parameter descriptors and the text renderer, and creates new tools on request, while each tool
 * adds only its button icon.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import javax.swing.Icon;

public class TextTool extends DrawingTool {
    /**
     * getName looks up the localized label on each call; createTool serves callers that hold only
     * the descriptor.
     */
    public static final DrawingToolDescriptor TEXT_TOOL_DESCRIPTOR = new DrawingToolDescriptor("text", 1, ToolDataset.TEXT_TOOL_RENDERER_PARAMETER_DESCRIPTORS, ToolRenderer.TEXT_TOOL_RENDERER) {
        @Override
        public String getName() {
            return Messages.getString("ToolDataset.textToolName");
        }

        @Override
        public DrawingTool createTool() {
            return new TextTool();
        }
    };

    public TextTool() {
    }

    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getTextButtonIcon();
    }

    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor() {
        // Every instance reports this one shared descriptor.
        return TEXT_TOOL_DESCRIPTOR;
    }
}
