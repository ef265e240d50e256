package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.xtpclient.chart.ChartMouseEvent;
import de.lorvivia.xtpclient.chart.ToolDataset;

import javax.swing.Icon;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;

/**
 * A tool encapsulates an action.
 */
public interface Tool {
    /**
     * Localized name shown to the user.
     */
    String getName();
    Icon getIcon();

    /**
     * Informs the tool that it has been selected.
     */
    void activate(ChartPanel panel, ToolDataset toolDataset, XYPlot plot);

    /**
     * Informs the tool it can stop its work.
     */
    void deactivate(ChartPanel panel, ToolDataset toolDataset);

    /**
     * Allows tool to react to chart events.
     */
    void handleMouseEvent(XYPlot plot, ChartMouseEvent event);
}
