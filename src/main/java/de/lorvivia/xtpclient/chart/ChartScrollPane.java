/*
 * Wraps a chart panel in a border layout and adds scroll bars bound to the given plots. A
 * horizontal bar goes below the chart only when horizPlot is non-null, and a vertical one goes on
 * the right only when vertPlot is non-null.
 */
package de.lorvivia.xtpclient.chart;

import java.awt.Adjustable;
import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

/**
 * simple scrollpane implementation for charts
 */
@SuppressWarnings("serial")
public class ChartScrollPane extends JPanel {

	private XYPlot horizPlot;
	private XYPlot vertPlot;
	private JFreeChart chart;
	private ChartPanel chartPanel;

	public ChartScrollPane(ChartPanel chartPanel, XYPlot horizPlot,
			XYPlot vertPlot) {
		this.chartPanel = chartPanel;
		this.chart = chartPanel.getChart();
		this.horizPlot = horizPlot;
		this.vertPlot = vertPlot;
		// Runs last because initComponents reads all four fields.
		initComponents();
	}

	private void initComponents() {
		setLayout(new BorderLayout());
		add(chartPanel, BorderLayout.CENTER);
		if (horizPlot != null)
			add(new ChartScrollBar(Adjustable.HORIZONTAL, chart, horizPlot,
					true), BorderLayout.SOUTH);
		if (vertPlot != null)
			add(new ChartScrollBar(Adjustable.VERTICAL, chart, vertPlot, false),
					BorderLayout.EAST);
	}
}
