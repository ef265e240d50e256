/*
 * Defines the trend channel drawing tool as a thin subclass whose behaviour comes from one shared
 * descriptor. The descriptor supplies the localized tool name and creates new tool instances, and
 * each instance hands back that same descriptor plus an icon taken from the skin.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;

import javax.swing.Icon;

/**
 * Child class of {@link DrawingTool} for entering Trend channel.
 */
public class TrendChannelTool extends DrawingTool
{
    /**
     * One static descriptor serves every instance. Its anonymous subclass looks the name up in the
     * message bundle on every call and builds a new, separate tool on each createTool call. It
     * pairs the trend-channel parameter descriptors with the trend-channel renderer.
     */
    public static final DrawingToolDescriptor TREND_CHANNEL_TOOL_DESCRIPTOR = new DrawingToolDescriptor(
            "trendChannel", 3,
            ToolDataset.TREND_CHANNEL_TOOL_RENDERER_PARAMETER_DESCRIPTORS,
            ToolRenderer.TREND_CHANNEL_TOOL_RENDERER)
    {
        public String getName()
        {
            return Messages.getString("ToolDataset.trendChannelToolName");
        }

        public DrawingTool createTool()
        {
            return new TrendChannelTool();
        }
    };

    @Override
    public Icon getIcon()
    {
        return XTPSkin.getInstance().getTrendChannelButtonIcon();
    }

    /**
     * Returns the static descriptor, so all trend channel tools share the same descriptor object.
     */
    @Override
    protected DrawingToolDescriptor getDrawingToolDescriptor()
    {
        return TREND_CHANNEL_TOOL_DESCRIPTOR;
    }
}
