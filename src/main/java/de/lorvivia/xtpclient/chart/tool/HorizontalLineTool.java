/*
 * Defines the horizontal-line drawing tool. A shared descriptor combines an identifier,
 * ToolDataset's horizontal-line parameter descriptors and the matching ToolRenderer. The
 * descriptor also serves as a factory for new tools, while each tool instance adds only its button
 * icon.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import javax.swing.Icon;

public class HorizontalLineTool extends DrawingTool {
    /**
     * The anonymous subclass looks up the display name in the Messages bundle on each call, so the
     * label follows the loaded locale; createTool lets code that holds only the descriptor build a
     * new tool.
     */
    public static final DrawingToolDescriptor HORIZONTAL_LINE_TOOL_DESCRIPTOR = new DrawingToolDescriptor("horizontalLine", 1, ToolDataset.HORIZONTAL_LINE_TOOL_RENDERER_PARAMETER_DESCRIPTORS, ToolRenderer.HORIZONTAL_LINE_TOOL_RENDERER) {
        @Override
        public String getName() {
            return Messages.getString("ToolDataset.horizontalLineToolName");
        }

        @Override
        public DrawingTool createTool() {
            return new HorizontalLineTool();
        }
    };

    public HorizontalLineTool() {
    }

    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getHorizontalLineButtonIcon();
    }

    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor() {
        // Every instance returns the same shared constant.
        return HORIZONTAL_LINE_TOOL_DESCRIPTOR;
    }
}
