/*
 * Builds and drives a JFreeChart price chart for one instrument. A combined plot holds a main
 * price plot with the aggregated bars, overlaid indicators and a tool dataset for drawings, plus
 * separate indicator subplots. History callbacks only set flags in the shared Updates object under
 * its lock and wake the refresh thread. That thread's output clears or merges bars into chartData
 * and widens the trading timeline. periodChanged and rangeChanged keep the estimated bar count
 * under MAX_TICKS and use the updating flag against re-entry. Listeners on the indicator model and
 * parameter maps keep indicators, renderer styles and gridlines in step, and static helpers build
 * tick units, timelines and headless PNG charts.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.AggregateHistory;
import de.lorvivia.toolkit.history.HistAggregate;
import de.lorvivia.toolkit.history.HistoryManager;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.chart.AbstractIndicator;
import de.lorvivia.xtpclient.chart.AggregateDataset;
import de.lorvivia.xtpclient.chart.ChartMouseEvent;
import de.lorvivia.xtpclient.chart.IndicatorManager;
import de.lorvivia.xtpclient.chart.IndicatorModel;
import de.lorvivia.xtpclient.chart.MountainRenderer;
import de.lorvivia.xtpclient.chart.OHLCItemLabelGenerator;
import de.lorvivia.xtpclient.chart.OpenOrdersIndicator;
import de.lorvivia.xtpclient.chart.OpenPositionIndicator;
import de.lorvivia.xtpclient.chart.TBMXCandlestickRenderer;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;
import de.lorvivia.xtpclient.chart.TradingDateAxis;
import de.lorvivia.xtpclient.chart.TradingTimeline;
import de.lorvivia.xtpclient.chart.XYBigDotRenderer;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;
import de.lorvivia.xtpclient.chart.tool.DrawingTool;
import de.lorvivia.xtpclient.chart.tool.Tool;
import de.lorvivia.xtpclient.filter.ChartFilter;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.FilterExchange;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.lookup.AbstractLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.net.APIHandler;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.MarkerAxisBand;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.Timeline;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.HighLowRenderer;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.ui.Spacer;

public class ChartManager {
	private static final Logger L = Logger.getLogger(ChartManager.class.getName());
	/**
	 * Upper bound on the estimated number of bars in one chart; checkRange, checkPeriod,
	 * selectPeriod and createMaxRange all compare estimates against it.
	 */
	public static final int MAX_TICKS = 4000;
	/**
	 * Rough trading-calendar assumptions used only by periodsPerDay: 11 trading hours a day, 5
	 * trading days a week and 22 a month.
	 */
	public static final int HOURSPD = 11;
	public static final int DAYSPW = 5;
	public static final int DAYSPM = 22;
	/**
	 * The granularity, in milliseconds, by which the trading hours of the timeline are extended.
	 */
	private static final int TIMELINE_EXTENSION_GRANULARITY = 300_000;

	/**
	 * Pairs of a period threshold and the default range used for periods at least that long.
	 */
	private static final Object DEFAULT_RANGE_BY_PERIOD[] = {
			new HistoryPeriod(Calendar.MILLISECOND, 0), HistoryRange.TODAY,
			new HistoryPeriod(Calendar.MINUTE, 1), HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.DATE, 14)),
			new HistoryPeriod(Calendar.DATE, 1)
	};

	/**
	 * A shared range passed to {@link #rangeChangedHook(HistoryRange)} when the default range
	 * for the period is in use.
	 */
	public static final HistoryRange DEFAULT_RANGE_FOR_PERIOD = new AbsoluteHistoryRange();

	/**
	 * Attribute under which saveSettings and loadSettings keep defaultRangeForPeriodEnabled; it is
	 * only read or written when XTPMain.customer_cd is set.
	 */
	private static final String DEFAULT_RANGE_FOR_PERIOD_ENABLED_ATTR = "defaultRangeForPeriodEnabled";

	/**
	 * Upper bounds of the step ranges used to build the price axis tick units.
	 */
	private static final double[] PRICE_TICK_UNIT_STEPS =
	{0.01, 0.05, 0.5, 2.5, 5.0, 25.0, 100.0, 500.0, 1000.0, 5000.0, 10000.0};

	/**
	 * Source of the indicator manager, the tickers used as history providers and the order manager
	 * for the open-orders overlay.
	 */
	private final XTPEnvironment environment;

	/**
	 * Date tick unit whose formats are switched to the instrument calendar's time zone, optionally
	 * carrying a shorter time-only format that timeToString exposes.
	 */
	public static final class DateTimeTickUnit extends DateTickUnit {
		private final DateFormat timeFormat;

		/**
		 * No time-only format, so timeToString returns null for units built this way.
		 */
		DateTimeTickUnit(int unit, int count, DateFormat format, Calendar calendar) {
			this(unit, count, format, null, calendar);
		}

		/**
		 * The given DateFormat objects are changed in place, so every unit that shares a format
		 * ends up with the time zone of the last calendar passed.
		 */
		DateTimeTickUnit(int unit, int count, DateFormat format, DateFormat timeFormat, Calendar calendar) {
			// DateTickUnit has no week unit (7): a week runs as seven days
			super(unit == 7 ? DAY : unit, unit == 7 ? 7 * count : count, format);
			format.setTimeZone(calendar.getTimeZone());
			if (timeFormat != null)
				timeFormat.setTimeZone(calendar.getTimeZone());
			this.timeFormat = timeFormat;
		}

		/**
		 * Callers must handle null, which is what units without a time-only format return.
		 */
		public String timeToString(Date value) {
			return timeFormat != null ? timeFormat.format(value) : null;
		}
	}

	/**
	 * Pending history events waiting for the refresh thread; each flag is set by a ChartHistory
	 * callback and read by getThreadInput, both while holding the lock on the threadInput
	 * instance.
	 */
	private static class Updates {
		private boolean historyChanged;
		private boolean historyCleared;
		private boolean historyUpdated;
		private boolean waitChanged;

		private void addHistoryChanged() {
			historyChanged = true;
		}

		private void addHistoryCleared() {
			historyCleared = true;
		}

		private void addHistoryUpdated() {
			historyUpdated = true;
		}

		private void addWaitChange() {
			waitChanged = true;
		}

		/**
		 * Copies the flags and clears them in one step, so each event is handled once; several
		 * events of one kind before a take merge into one flag, and events arriving afterwards go
		 * into the next batch.
		 */
		public Updates take() {
			Updates take = new Updates();
			take.historyChanged = historyChanged;
			take.historyCleared = historyCleared;
			take.historyUpdated = historyUpdated;
			take.waitChanged = waitChanged;
			reset();
			return take;
		}

		public void reset() {
			historyChanged = false;
			historyCleared = false;
			historyUpdated = false;
			waitChanged = false;
		}
	}

	/**
	 * Parameters for one headless chart render; a null colour field means the matching getter
	 * supplies its fixed default.
	 */
	private static class AutoChartSettings {
		// Required
		private String lookupRequest;
		private HistoryPeriod period;
		private HistoryRange range;
		private File outputFile;
		// Optional
		private int selectedTitle;
		private String[] titles;
		private String rendererType;
		private Color rendererColor;
		private Color bgColor;
		private URL bgURL;
		/**
		 * Image size in pixels; handleAPIChart uses the same 265 by 225 defaults when WIDTH or
		 * HEIGHT is absent.
		 */
		private int width = 265;
		private int height = 225;
		private Color legendItemColor = new Color(0x9CCE62);
		private Color rangeGridlinePaint;
		/**
		 * Left space for the range axis; only applied when greater than zero.
		 */
		private int fixedRangeAxisSpace;
		private Color domainAxisLineColor;
		private Color domainTickLabelColor;
		private Color rangeAxisLineColor;
		private Color rangeTickLabelColor;
		private Color domainTickMarkColor;

		public Color getRendererColor() {
			return rendererColor == null ? new Color(0x99CC66) : rendererColor;
		}

		public Color getRangeGridlinePaint() {
			return rangeGridlinePaint == null ? new Color(0x999999) : rangeGridlinePaint;
		}

		public Color getDomainAxisLineColor() {
			return domainAxisLineColor == null ? Color.WHITE : domainAxisLineColor;
		}

		public Color getDomainTickLabelColor() {
			return domainTickLabelColor == null ? Color.WHITE : domainTickLabelColor;
		}

		public Color getDomainTickMarkColor() {
			return domainTickMarkColor == null ? Color.WHITE : domainTickMarkColor;
		}

		public Color getRangeAxisLineColor() {
			return rangeAxisLineColor == null ? Color.WHITE : rangeAxisLineColor;
		}

		public Color getRangeTickLabelColor() {
			return rangeTickLabelColor == null ? Color.WHITE : rangeTickLabelColor;
		}
	}
	
	/**
	 * ChartManager that renders one chart to a PNG file without a window. The constructor sets
	 * period and range, then starts a lookup; once the instrument resolves,
	 * updateInstrumentExchange installs the history provider, and each later updateFromHistory
	 * call renders the file and reports to the finisher.
	 */
	private static class AutoChart extends ChartManager {
		private ChartManager.AutoChartSettings settings;
		private AutoChartFinisher finisher;

		public AutoChart(XTPEnvironment environment, AutoChartFinisher finisher, ChartManager.AutoChartSettings settings) {
			super(environment, new IndicatorModel(environment.getIndicatorManager()));
			this.settings = settings;
			this.finisher = finisher;
			// Period is set before range because rangeChanged only stores the range while hist has
			// no period yet.
			periodChanged(settings.period);
			rangeChanged(settings.range);
			// The lookup reports back asynchronously; a null event or a reply that is not an
			// InstrumentExchange ends the render through the finisher with an error naming the
			// symbol, and no file is written.
			new AbstractLookup(settings.lookupRequest, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGE_SYMBOL, true) {
				@Override
				protected void handleEvent(LookupEvent event) {
					if (event == null || !(event.getReply() instanceof InstrumentExchange)) {
						AutoChart.this.finisher.handleAutoChartFinished(AutoChart.this, "Lookup of " + getSymbol() + " failed");
						return;
					}
					updateInstrumentExchange((InstrumentExchange)event.getReply());
				}
			};
		}

		@Override
		protected void updateDomainAxis(InstrumentExchange instrumentExchange) {
			if (instrumentExchange != null && chartData != null) {
				Calendar calendar = (Calendar) instrumentExchange.getCalendar().clone();
				if (chartData.getPeriod().getField() == Calendar.MINUTE) {
					// Built with updating false, which resets this manager's timeline fields to
					// the exchange's trading hours.
					domainAxis.setTimeline(ChartManager.getTimeline(instrumentExchange, this, false));
					TickUnits units = new TickUnits();
					units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 1, new SimpleDateFormat("HH:mm"), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 2, new SimpleDateFormat("HH:mm"), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 5, new SimpleDateFormat("HH:mm"), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 10, new SimpleDateFormat("HH:mm"), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 15, new SimpleDateFormat("HH:mm"), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 20, new SimpleDateFormat("HH:mm"), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 30, new SimpleDateFormat("HH:mm"), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 60, new SimpleDateFormat("HH:mm"), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 90, new SimpleDateFormat("HH:mm"), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 120, new SimpleDateFormat("HH:mm"), calendar));
					domainAxis.setStandardTickUnits(units);
					return;
				}
				if (chartData.getPeriod().getField() == Calendar.DATE) {
					domainAxis.setTimeline(ChartManager.getTimeline(instrumentExchange, this, false));
					TickUnits units = new TickUnits();
					units.add(new DateTimeTickUnit(DateTickUnit.DAY, 1, DateFormat.getDateInstance(DateFormat.SHORT), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.DAY, 2, DateFormat.getDateInstance(DateFormat.SHORT), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.DAY, 7, DateFormat.getDateInstance(DateFormat.SHORT), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.DAY, 14, DateFormat.getDateInstance(DateFormat.SHORT), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MONTH, 1, DateFormat.getDateInstance(DateFormat.SHORT), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MONTH, 2, DateFormat.getDateInstance(DateFormat.SHORT), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MONTH, 3, DateFormat.getDateInstance(DateFormat.SHORT), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MONTH, 4, DateFormat.getDateInstance(DateFormat.SHORT), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MONTH, 6, DateFormat.getDateInstance(DateFormat.SHORT), calendar));
					units.add(new DateTimeTickUnit(DateTickUnit.MONTH, 12, DateFormat.getDateInstance(DateFormat.SHORT), calendar));
					domainAxis.setStandardTickUnits(units);
					return;
				}
			}
			super.updateDomainAxis(instrumentExchange);
		}

		/**
		 * The highlighted title draws with a yellow outline and every other title with pink, all
		 * around the same small circle shape.
		 */
		private LegendItem createLegendItem(String name, boolean selected) {
			return new LegendItem(
					name,
					"Something foo",
					new Ellipse2D.Float(1.0f, 1.0f, 5.0f, 5.0f),
					selected,
					settings.legendItemColor,
					new BasicStroke(10.0f),
					selected ? Color.YELLOW : Color.PINK,
					new BasicStroke(5.0f)
					);
		}

		@Override
		public void updateFromHistory(boolean history) {
			super.updateFromHistory(history);
			JFreeChart jfc = chart;
			try {
				// Dotted stroke, one unit drawn and two skipped, shared by the legend outline and
				// the range gridlines.
				BasicStroke bs = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[] { 1.0f, 2.0f }, 0.0f);
				jfc.setBorderVisible(false);
				// Legend only when titles were given; the fixed items replace the legend entries
				// the plot would build from its series.
				if (settings.titles != null) {
					StandardLegend legend = new StandardLegend();
					legend.setAnchor(177);
					legend.setOuterGap(new Spacer(1, 0.0, 0.0, 0.0, 0.0));
					legend.setOutlineStroke(bs);
					// jfreechart 0.9.21 refuses a null paint; a transparent one draws no outline
					legend.setOutlinePaint(new Color(0, 0, 0, 0));
					legend.setShapeOutlineStroke(new BasicStroke(1.0f));
					legend.setBackgroundPaint(new Color(0xff, 0xff, 0xff, 0x80));
					jfc.setLegend(legend);
					LegendItemCollection lic = new LegendItemCollection();
					for (int i = 0; i < settings.titles.length; ++i) {
						lic.add(createLegendItem(settings.titles[i], i == settings.selectedTitle));
					}
					mainPlot.setFixedLegendItems(lic);
				}
				// The default background is stored back into the settings, so later renders reuse
				// the same object.
				if (settings.bgColor == null) {
					settings.bgColor = new Color(0, 0, 0x33);
				}
				jfc.setBackgroundPaint(settings.bgColor);
				RenderingHints renderingHints = new RenderingHints(null);
				renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				renderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
				jfc.setRenderingHints(renderingHints);
				// A null image clears any background image set by an earlier render.
				Image bgImage = null;
				if (settings.bgURL != null) {
					bgImage = new ImageIcon(settings.bgURL).getImage();
				}
				jfc.setBackgroundImage(bgImage);
				combinedPlot.setInsets(new Insets(0, 0, 0, 0));
				mainPlot.setInsets(new Insets(0, 0, 0, 0));
				mainPlot.setAxisOffset(new Spacer(1, 1.0, 0.0, 0.0, 0.0));
				mainPlot.setOutlinePaint(null);
				ChartManager.XTPRenderer tbmxRenderer = null;
				if (settings.rendererType != null) {
					// Renderer chosen by ID; a missing or unknown rendererType falls back to
					// renderers[3], the line renderer.
					for (int i = 0; i < renderers.length; ++i) {
						ChartManager.XTPRenderer renderer = renderers[i];
						if (settings.rendererType.equals(renderer.getID())) {
							tbmxRenderer = renderer;
							break;
						}
					}
				}
				if (tbmxRenderer == null) {
					tbmxRenderer = renderers[3];
				}
				tbmxRenderer.setPaint(settings.getRendererColor());
				tbmxRenderer.setStroke(new BasicStroke(1.5f));
				mainPlot.setRenderer(tbmxRenderer);
				// Fixed left axis space keeps the plot area aligned across images whose price
				// labels differ in width.
				if (settings.fixedRangeAxisSpace > 0) {
					AxisSpace fixedSpace = new AxisSpace();
					fixedSpace.setLeft(settings.fixedRangeAxisSpace);
					mainPlot.setFixedRangeAxisSpace(fixedSpace);
				}
				mainPlot.setDomainGridlinesVisible(false);
				mainPlot.setRangeAxisLocation(AxisLocation.TOP_OR_LEFT);
				mainPlot.setRangeGridlineStroke(bs);
				mainPlot.setRangeGridlinePaint(settings.getRangeGridlinePaint());
				mainPlot.setBackgroundAlpha(0.4f);
				domainAxis.setUpperMargin(0.0);
				domainAxis.setLowerMargin(0.0);
				domainAxis.setAxisLinePaint(settings.getDomainAxisLineColor());
				domainAxis.setTickLabelPaint(settings.getDomainTickLabelColor());
				domainAxis.setTickMarkPaint(settings.getDomainTickMarkColor());
				domainAxis.setTickMarkInsideLength(2.0f);
				domainAxis.setTickMarkOutsideLength(2.0f);
				priceAxis.setAxisLinePaint(settings.getRangeAxisLineColor());
				priceAxis.setTickLabelPaint(settings.getRangeTickLabelColor());
				priceAxis.setTickMarkPaint(Color.WHITE);
				priceAxis.setTickMarksVisible(false);
				priceAxis.setLabel(null);
				priceAxis.setMarkerBand(null);
				BufferedImage bi = jfc.createBufferedImage(settings.width, settings.height);
				bi.coerceData(true);
				// try-with-resources closes the stream even when writing fails; an existing file
				// of the same name is overwritten.
				try (FileOutputStream out = new FileOutputStream(settings.outputFile)) {
					ChartUtilities.writeChartAsPNG(out, jfc, settings.width, settings.height);
				}
			}
			catch (IOException e) {
				L.log(Level.WARNING, "THROW", e);
			}
			finisher.handleAutoChartFinished(this, null);
		}
	}

	/**
	 * Called once per render attempt with a null error on success or a message when the instrument
	 * lookup failed.
	 */
	public static interface AutoChartFinisher {
		public void handleAutoChartFinished(ChartManager cm, String error);
	}

	/**
	 * Default renderer, at renderers[0]; its colours and stroke are later overwritten from the
	 * price renderer parameters by mainDatasetParameterMapUpdated.
	 */
	public static class XTPCandlestickRenderer extends TBMXCandlestickRenderer implements ChartManager.XTPRenderer {
		public XTPCandlestickRenderer() {
			super(-1.0, false, new OHLCItemLabelGenerator());
			setAutoWidthFactor(0.9);
			setAutoWidthGap(1.0);
			setAutoWidthMethod(2);
			setMaxCandleWidthInMilliseconds(-1.0);
			setUpPaint(XTPSkin.getInstance().getChartCandlestickUpFill());
			setDownPaint(XTPSkin.getInstance().getChartCandlestickDownFill());
			setSeriesPaint(0, XTPSkin.getInstance().getChartCandlestickOutline());
		}
		/**
		 * These IDs are the values kept under RENDERER_ID_PD and matched by
		 * setCurrentRenderer(String) and by AutoChart's rendererType.
		 */
		public String getID() {
			return "candlestick";
		}
		public String getName() {
			return Messages.getString("ChartManager.candlestickRendererName");
		}
		/**
		 * Saves and restores the Graphics2D stroke around the superclass drawing, so a stroke set
		 * for this item does not carry over to whatever the plot draws next.
		 */
		public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataSet, int series, int item, CrosshairState crosshairState, int pass) {
			Stroke oldStroke = g2.getStroke();
			super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataSet, series, item, crosshairState, pass);
			g2.setStroke(oldStroke);
		}
	}

	public static class XTPBarRenderer extends HighLowRenderer implements XTPRenderer {
		public String getID() {
			return "bar";
		}

		public String getName() {
			return Messages.getString("ChartManager.barRendererName");
		}

		public XTPBarRenderer() {
			setToolTipGenerator(new OHLCItemLabelGenerator());
			setSeriesPaint(0, Color.BLACK);

		}

		/**
		 * Same stroke save and restore as the candlestick renderer.
		 */
		public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataSet, int series, int item, CrosshairState crosshairState, int pass) {
			Stroke oldStroke = g2.getStroke();
			super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataSet, series, item, crosshairState, pass);
			g2.setStroke(oldStroke);
		}
	}

	public static class XTPDotRenderer extends XYBigDotRenderer implements ChartManager.XTPRenderer {
		public String getID() {
			return "dot";
		}
		public String getName() {
			return Messages.getString("ChartManager.dotRendererName");
		}
		public XTPDotRenderer() {
			super(null, 2.0);
			setToolTipGenerator(new OHLCItemLabelGenerator());
			setSeriesPaint(0, Color.BLACK);
		}
	}

	public static class XTPLineRenderer extends StandardXYItemRenderer implements ChartManager.XTPRenderer {
		public String getID() {
			return "line";
		}
		public String getName() {
			return Messages.getString("ChartManager.lineRendererName");
		}
		public XTPLineRenderer() {
			// Type 2 is StandardXYItemRenderer.LINES, so the close values are joined by lines
			// without shapes.
			super(2, new OHLCItemLabelGenerator());
			setSeriesPaint(0, Color.BLACK);
		}
		/**
		 * Same stroke save and restore as the candlestick renderer.
		 */
		public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataSet, int series, int item, CrosshairState crosshairState, int pass) {
			Stroke oldStroke = g2.getStroke();
			super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataSet, series, item, crosshairState, pass);
			g2.setStroke(oldStroke);
		}
	}

	public static class XTPStepRenderer extends XYStepRenderer implements ChartManager.XTPRenderer {
		public String getID() {
			return "step";
		}
		public String getName() {
			return Messages.getString("ChartManager.stepRendererName");
		}
		public XTPStepRenderer() {
			setToolTipGenerator(new OHLCItemLabelGenerator());
			setSeriesPaint(0, Color.BLACK);
		}
		/**
		 * Same stroke save and restore as the candlestick renderer.
		 */
		public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataSet, int series, int item, CrosshairState crosshairState, int pass) {
			Stroke oldStroke = g2.getStroke();
			super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataSet, series, item, crosshairState, pass);
			g2.setStroke(oldStroke);
		}
	}

	/**
	 * Its outline, area paint and stroke come only from mainDatasetParameterMapUpdated.
	 */
	private static class XTPMountainRenderer extends MountainRenderer implements ChartManager.XTPRenderer {
		public String getID() {
			return "mountain";
		}
		public String getName() {
			return Messages.getString("ChartManager.mountainRendererName");
		}
		public XTPMountainRenderer() {
			setToolTipGenerator(new OHLCItemLabelGenerator());
		}
	}

	/**
	 * Fired whenever indicators or tool series are added, removed or changed.
	 */
	public static interface ChartStructureListener {
		public void chartStructureUpdated();
	}

	/**
	 * Fired after every setEditing call, including stopEditing.
	 */
	public static interface EditingListener {
		public void editingChanged(boolean affectPropertyPanelVisibility);
	}

	/**
	 * Batches history events: performThreadTask passes the Updates snapshot through unchanged, and
	 * handleThreadOutput does the chart work.
	 */
	private class ChartRefreshThreadManager extends RefreshThreadManager<Updates,Updates> {
		public ChartRefreshThreadManager() {
			super("Order Book Refresh Thread", 500, 1000);
		}

		@Override
		public Updates getThreadInput() {
			Updates input;
			synchronized (threadInput) {
				input = threadInput.take();
			}
			return input;
		}

		@Override
		protected void handleThreadOutput(Updates threadOutput) {
			// Clearing first sets lastHist back to 0, so the following updateFromHistory rebuilds
			// the dataset from the first bar.
			if (threadOutput.historyCleared)
				resetHistory();

			// An update takes precedence over a plain change; when both flags are set,
			// updateFromHistory runs once with true.
			if (threadOutput.historyUpdated)
				updateFromHistory(true);
			else if (threadOutput.historyChanged)
				updateFromHistory(false);

			if (threadOutput.waitChanged)
				waitingChangedHook(hist.isWaiting());
		}

		@Override
		public Updates performThreadTask(Updates threadInput) {
			return threadInput;
		}

	}

	/**
	 * XYPlot that hands mouse events to the current drawing tool.
	 */
	private class MainPlot extends XYPlot {
		public MainPlot(XYDataset chartData, ValueAxis timeAxis, ValueAxis priceAxis, XYItemRenderer mainRenderer) {
			super(chartData, timeAxis, priceAxis, mainRenderer);
			setBackgroundPaint(getMainPlotBackgroundPaint());
		}

		public void handleMouseEvent(ChartMouseEvent e) {
			if (!e.getPlotRenderingInfo().getPlotArea().contains(e.getScaledPoint()))
				return;

			// Without a tool nothing happens; without an instrument, events are still passed on
			// while tool series exist, so drawings stay editable.
			if (currentTool == null || (instrumentExchange == null && toolDataset.getSeriesCount() == 0))
				return;

			currentTool.handleMouseEvent(this, e);
		}
	}

	/**
	 * Separate subplot for one indicator; identity-based equals and hashCode make removal from the
	 * combined plot match this exact plot, not another one with equal settings.
	 */
	private class IndicatorPlot extends MainPlot {
		protected IndicatorPlot(XYDataset chartData, ValueAxis timeAxis, ValueAxis priceAxis, XYItemRenderer mainRenderer) {
			super(chartData, timeAxis, priceAxis, mainRenderer);
		}

		@Override
		public boolean equals(Object obj) {
			return this == obj;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(this);
		}
	}

	/**
	 * Each callback records its flag under the threadInput lock and then asks the refresh thread
	 * to run; no chart state is touched here.
	 */
	private class ChartHistory extends HistoryManager.AggregateHistoryManager {
		@Override
		protected void handleHistoryCleared() {
			synchronized (threadInput) {
				threadInput.addHistoryCleared();
			}
			refreshThreadManager.startUpdate();
		}

		@Override
		protected void handleHistoryUpdated() {
			synchronized (threadInput) {
				threadInput.addHistoryUpdated();
			}
			refreshThreadManager.startUpdate();
		}

		@Override
		protected void handleHistoryChanged() {
			synchronized (threadInput) {
				threadInput.addHistoryChanged();
			}
			refreshThreadManager.startUpdate();
		}

		@Override
		protected void handleWaitChange() {
			synchronized (threadInput) {
				threadInput.addWaitChange();
			}
			refreshThreadManager.startUpdate();
		}
	}

	public static interface XTPRenderer extends XYItemRenderer {
		public String getName();
		public String getID();
	}

	/**
	 * Order matters: index 0 is the fallback in setCurrentRenderer and getCurrentRenderer, and
	 * AutoChart falls back to index 3.
	 */
	protected final XTPRenderer[] renderers = {
			new XTPCandlestickRenderer(),
			new XTPBarRenderer(),
			new XTPDotRenderer(),
			new XTPLineRenderer(),
			new XTPStepRenderer(),
			new XTPMountainRenderer()
	};

	private final ChartRefreshThreadManager refreshThreadManager = new ChartRefreshThreadManager();
	/**
	 * Shared between the history callbacks and the refresh thread; always accessed while holding
	 * its own lock.
	 */
	private final Updates threadInput = new Updates();
	private final IndicatorManager indicatorManager;

	/**
	 * History source; its callbacks feed threadInput, and its range and period are set by
	 * periodChanged and rangeChanged.
	 */
	protected final HistoryManager.AggregateHistoryManager hist = new ChartHistory();
	/**
	 * Selectable periods; selectPeriod falls back to the last entry when no period fits under
	 * MAX_TICKS.
	 */
	public final HistoryPeriod[] periods = XTPPeriodPicker.DEFAULT_PERIODS;

	/**
	 * Built only when XTPMain.customer_cd is set, otherwise null; values may be null, meaning the
	 * maximum range applies.
	 */
	public final Map<HistoryPeriod,HistoryRange> defaultRangeByPeriod;
	private boolean defaultRangeForPeriodEnabled;

	/**
	 * Guards periodChanged and rangeChanged against re-entry: a nested call made while one of them
	 * runs, for example from a hook, returns early.
	 */
	private boolean updating = false;
	private InstrumentExchange instrumentExchange;
	/**
	 * Last non-null instrument, used only when XTPMain.customer_cd is set to drop drawings when
	 * the instrument changes.
	 */
	private InstrumentExchange prevInstrumentExchange;
	/**
	 * ChartFilter holding the account sub-filter from setFilter; updateDatasetFilter narrows its
	 * instrument and exchange sub-filters to the charted instrument.
	 */
	private CompositeOrderFilterer filter;
	public final JFreeChart chart;
	public final XYPlot mainPlot;
	protected final CombinedDomainXYPlot combinedPlot;
	public final TradingDateAxis domainAxis;
	public final NumberAxis priceAxis;
	public final AggregateDataset chartData = new AggregateDataset();
	private final ToolDataset toolDataset = new ToolDataset();
	private Tool currentTool;
	private IndicatorModel indicatorModel;
	/**
	 * Current selection for editing, or null when nothing is selected.
	 */
	private Editing editing;

	private List<ChartStructureListener> chartStructureListeners = new ArrayList<>();
	private List<EditingListener> editingListeners = new ArrayList<>();

	private final List<AbstractIndicator.Instance> visibleIndicators = new ArrayList<AbstractIndicator.Instance>();
	/** the number of history entries that have been consumed into the chart data **/
	private int lastHist = 0;
	
	/**
	 * Trading session as milliseconds after midnight in the instrument calendar; close may exceed
	 * one day when the session runs past midnight. Set by getTimeline and widened by
	 * updateTimeline.
	 */
	private long timelineOpen;
	private long timelineClose;
	/**
	 * Day-start timestamps that the timeline shows although they are non-trading days (include) or
	 * hides although they are trading days (exclude); null when none were computed.
	 */
	private long[] timelineIncludeDays;
	private long[] timelineExcludeDays;

	/**
	 * Overlays for the open position and open orders, created on first enable; they are not in
	 * visibleIndicators, so removeAllIndicatorInstances leaves them alone.
	 */
	private AbstractIndicator.Instance openPositionIndicatorInstance;
	private AbstractIndicator.Instance openOrdersIndicatorInstance;

	/**
	 * A general model change rebuilds every indicator, while single additions and removals are
	 * handled one by one.
	 */
	private final IndicatorModel.Listener indicatorModelListener = new IndicatorModel.Listener() {
		public void indicatorModelChanged() {
			completeUpdateFromIndicatorModel(); 
		}

		public void indicatorModelIndicatorAdded(IndicatorModel.IndicatorSpec indicatorSpec) {
			addIndicator(indicatorSpec);
		}

		public void indicatorModelIndicatorRemoved(IndicatorModel.IndicatorSpec indicatorSpec) {
			removeIndicatorInstance(findIndicatorInstance(indicatorSpec));
		}
	};

	private final ParameterMap.Listener mainDatasetParameterMapListener = new ParameterMap.Listener() {
		public void parameterMapChanged(ParameterMap parameterMap) {
			mainDatasetParameterMapUpdated();
		}
	};

	private final ParameterMap.Listener indicatorDatasetParameterMapListener = new ParameterMap.Listener() {
		public void parameterMapChanged(ParameterMap parameterMap) {
			indicatorDatasetParameterMapUpdated(parameterMap);
		}
	};

	private final ParameterMap.Listener indicatorRendererParameterMapListener = new ParameterMap.Listener() {
		public void parameterMapChanged(ParameterMap parameterMap) {
			indicatorRendererParameterMapUpdated(parameterMap);
		}
	};

	/**
	 * Setup order matters: axes, the combined plot and the main plot with the tool dataset exist
	 * before setIndicatorModel applies renderer parameters and builds indicators.
	 * defaultRangeByPeriod is assigned last, so nothing reached from setIndicatorModel may use it.
	 */
	public ChartManager(XTPEnvironment environment, IndicatorModel indicatorModel) {
		this.environment = environment;
		indicatorManager = environment.getIndicatorManager();
		domainAxis = new TradingDateAxis();
		priceAxis = new NumberAxis(Messages.getString("ChartManager.priceAxisName"));
		priceAxis.setAutoRangeIncludesZero(false);
		resetZoom();
		domainAxis.setTickMarkPosition(DateTickMarkPosition.START);
		combinedPlot = new CombinedDomainXYPlot(domainAxis);
		combinedPlot.setDomainAxisLocation(AxisLocation.BOTTOM_OR_LEFT);

		// No domain axis here; the combined plot supplies the shared domainAxis to every subplot.
		mainPlot = new MainPlot(chartData, null, priceAxis, renderers[0]);
		mainPlot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		// the tool dataset sits at a fixed index above the indicator datasets
		mainPlot.setDataset(100, toolDataset);
		mainPlot.setRenderer(100, new ToolRenderer());
		mainPlot.setRangeAxisLocation(AxisLocation.TOP_OR_RIGHT);

		// Weight 100 against 25 for separate indicator plots; with one indicator subplot the main
		// plot gets 100/125, that is 80%, of the height.
		combinedPlot.add(mainPlot, 100);

		chart = new JFreeChart(
			null,
			JFreeChart.DEFAULT_TITLE_FONT,
			combinedPlot,
			false // legend
			);

		if (XTPMain.chart_antialiasing_enabled)
			chart.setAntiAlias(true);
		else {
			RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			chart.setRenderingHints(renderingHints);
		}

		chart.setBackgroundPaint(XTPSkin.getInstance().getChartBackground());

		// Any change to the drawings notifies the structure listeners, and removing the series
		// being edited ends editing first.
		toolDataset.addChangeListener(new DatasetChangeListener() {
			public void datasetChanged(DatasetChangeEvent e) {
				if (editing != null && editing.dataset == toolDataset && !toolDataset.containsSeries(editing.toolSeries))
					stopEditing(); // the series we were editing has been removed

				fireChartStructureUpdated();
			}
		});

		setIndicatorModel(indicatorModel);
		
	    defaultRangeByPeriod = XTPMain.customer_cd ? createDefaultRangeByPeriod() : null;
	}

	/**
	 * An unknown or null ID matches nothing and selects the candlestick renderer at index 0.
	 */
	public void setCurrentRenderer(String rendererID) {
		ChartManager.XTPRenderer renderer = renderers[0];
		for (ChartManager.XTPRenderer r : renderers) {
			if (r.getID().equals(rendererID)) {
				renderer = r;
				break;
			}
		}
		setCurrentRenderer(renderer);
	}

	/**
	 * Setting RENDERER_ID_PD notifies mainDatasetParameterMapListener, whose handler calls back
	 * into setCurrentRenderer. Because the main plot already holds this renderer by then, the
	 * early return ends that loop, so the plot must be updated before the parameter.
	 */
	public void setCurrentRenderer(XTPRenderer renderer) {
		if (mainPlot.getRenderer() == renderer)
			return;

		mainPlot.setRenderer(renderer);
		indicatorModel.getPriceRendererParameterMap().setParameterValue(AggregateDataset.RENDERER_ID_PD, renderer.getID());
		rendererChangedHook(renderer);
	}

	public XTPRenderer getCurrentRenderer() {
		XYItemRenderer r = mainPlot.getRenderer();
		// Any renderer on the main plot that is not an XTPRenderer is reported as the candlestick
		// renderer.
		if (r instanceof XTPRenderer)
			return (XTPRenderer) r;

		return renderers[0];
	}

	public Tool getCurrentTool() {
		return currentTool;
	}

	/**
	 * The old tool is deactivated before the new one is activated; passing null just removes the
	 * current tool.
	 */
	public void setCurrentTool(Tool tool, ChartPanel chart) {
		if (currentTool != null)
			currentTool.deactivate(chart, toolDataset); // goodbye old tool

		currentTool = tool;

		if (tool != null)
			tool.activate(chart, toolDataset, mainPlot); // welcome new tool
	}

	/**
	 * Hands a mouse event on the chart panel to the plot under the mouse, as a ChartMouseEvent
	 * with the plot's rendering info, the mouse position in Java2D space and the entities there.
	 */
	public void handleMouseEvent(ChartPanel panel, MouseEvent trigger) {
		ChartRenderingInfo info = panel.getChartRenderingInfo();
		Point2D point = panel.translateScreenToJava2D(trigger.getPoint());
		// Collects every entity whose area contains the point; the last one collected is passed as
		// the event's primary entity.
		List<ChartEntity> entities = new ArrayList<>();
		if (info.getEntityCollection() != null) {
			for (Object entity : info.getEntityCollection().getEntities()) {
				if (((ChartEntity) entity).getArea().contains(point))
					entities.add((ChartEntity) entity);
			}
		}
		// Subplot index i in the combined plot matches subplot index i in the rendering info.
		List<?> subplots = combinedPlot.getSubplots();
		for (int i = 0; i < subplots.size(); i++) {
			PlotRenderingInfo plotInfo;
			try {
				plotInfo = info.getPlotInfo().getSubplotInfo(i);
			} catch (IndexOutOfBoundsException e) {
				return; // the chart has not been drawn with this plot yet
			}
			// Only MainPlot subplots, including indicator plots, take events, and only the first
			// whose area holds the point.
			if (subplots.get(i) instanceof MainPlot && plotInfo.getPlotArea() != null && plotInfo.getPlotArea().contains(point)) {
				ChartEntity entity = entities.isEmpty() ? null : entities.get(entities.size() - 1);
				((MainPlot) subplots.get(i)).handleMouseEvent(new ChartMouseEvent(chart, trigger, entity, entities, plotInfo, point));
				return;
			}
		}
	}

	public List<AbstractIndicator.Instance> getVisibleIndicators() {
		return new ArrayList<AbstractIndicator.Instance>(visibleIndicators);
	}

	public IndicatorManager getIndicatorManager() {
		return indicatorManager;
	}

	/**
	 * Floor of MAX_TICKS over bars per day, as a range ending now. One-minute: 660 a day gives 6
	 * days; daily gives 4000 days. Unhandled fields give 0 per day and an infinite quotient, cast
	 * to Integer.MAX_VALUE, which XTPMain.customer_cd then caps at 4000 days.
	 */
	public HistoryRange createMaxRange(HistoryPeriod period) {
		double perDay = periodsPerDay(period);
		int days = (int) Math.floor(MAX_TICKS / perDay);
		
		if (XTPMain.customer_cd && days > MAX_TICKS) {
			days = MAX_TICKS;
		}

		return HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.DATE, days));
	}
	
	public boolean isDefaultRangeForPeriodEnabled() {
		return defaultRangeForPeriodEnabled;
	}

	public void setDefaultRangeForPeriodEnabled(final boolean defaultRangeForPeriodEnabled) {
		this.defaultRangeForPeriodEnabled = defaultRangeForPeriodEnabled;
	}
	
	/**
	 * A period without a map entry, or with a null entry, gets the maximum range instead.
	 */
	private HistoryRange createDefaultRangeForPeriod(HistoryPeriod period) {
		final HistoryRange defaultRangeForPeriod = defaultRangeByPeriod.get(period);
		return defaultRangeForPeriod != null ? defaultRangeForPeriod : createMaxRange(period);
	}
	
	/**
	 * Returns a replacement range or null to keep the given one. With the default range enabled a
	 * replacement is always returned. Example: 30 days of one-minute bars become 21 trading days,
	 * ceil(21 × 660) = 13860 > 4000, so the 6-day maximum range is returned.
	 */
	public HistoryRange checkRange(HistoryRange range, HistoryPeriod period) {
		if (defaultRangeForPeriodEnabled) {
			return createDefaultRangeForPeriod(period);
		} else {
			if (estimateTicks(range, period, null) > MAX_TICKS) {
				return createMaxRange(period);
			}
		}
		return null;
	}

	/**
	 * Changing the period may replace the range; the new range goes to the hook before the dataset
	 * is reset for the new period and hist is given range and period together.
	 */
	public void periodChanged(HistoryPeriod period) {
		if (updating) return;
		updating = true;
        
        // Under XTPMain.customer_cd every period change switches back to the default range for the
        // period.
        if (XTPMain.customer_cd) {
            defaultRangeForPeriodEnabled = true;
        }
		
		final HistoryRange oldRange = hist.getRange();
		HistoryRange newRange = checkRange(oldRange, period);
		if (newRange != null) {
			// With the default range enabled the hook receives the shared DEFAULT_RANGE_FOR_PERIOD
			// object instead of the concrete range, so a listener can tell the two cases apart by
			// identity.
			rangeChangedHook(defaultRangeForPeriodEnabled ? DEFAULT_RANGE_FOR_PERIOD : newRange);
		} else {
			newRange = oldRange;
		}

		// The dataset is cleared and given the new period before hist switches, so bars of the old
		// period are not merged with the new ones.
		updateChartPeriod(period);
		hist.setRangeAndPeriod(newRange, period);
		updating = false;

		resetZoom();
	}

	/**
	 * Changing the range may switch the period (or, under XTPMain.customer_cd, the range itself)
	 * so the estimate stays under MAX_TICKS.
	 */
	public void rangeChanged(HistoryRange range) {
		// Runs even on re-entry, restoring the price axis as the main plot's range axis.
		mainPlot.setRangeAxis(priceAxis);

		if (updating) return;
		
		final HistoryPeriod oldPeriod = hist.getPeriod();
		// Before any period is known the range is only stored, with no checks.
		if (oldPeriod == null) {
			hist.setRange(range);
			return;
		}
		
		updating = true;
		
		HistoryPeriod newPeriod;
		// Under XTPMain.customer_cd the period never changes here; the range becomes the period
		// default or, for ALL, the maximum range.
		if (XTPMain.customer_cd) {
			if (defaultRangeForPeriodEnabled) {
				range = createDefaultRangeForPeriod(oldPeriod);
			} else if (range.equals(AbsoluteHistoryRange.ALL)) {
				range = createMaxRange(oldPeriod);
			}
			newPeriod = oldPeriod;
		} else {
			// Otherwise a coarser period is chosen when the range would need more than MAX_TICKS
			// bars, and the hook and dataset follow it.
			newPeriod = checkPeriod(range, oldPeriod, null);
			if (newPeriod != null) {
				periodChangedHook(newPeriod);
				updateChartPeriod(newPeriod);
			} else {
				newPeriod = oldPeriod;
			}
		}
		
		hist.setRangeAndPeriod(range, newPeriod);
		updating = false;
		// Without history yet, chartData's ranges are left to updateFromHistory.
		if (hist.getHistory() != null) {
			chartData.setRange(range);
			chartData.setAbsoluteRange(hist.getHistory().getRange());
		}
		resetZoom();
	}

	public void setFilter(CompositeOrderFilterer filter) {
		// only the account sub-filter is taken over; instrument and exchange follow the charted instrument
		ChartFilter newFilter = new ChartFilter();
		newFilter.replaceSubFilter(filter.getSubFilter("account"));
		this.filter = newFilter;

		updateDatasetFilter();
	}

	public CompositeOrderFilterer getFilter() {
		return filter;
	}

	/**
	 * Does nothing until both a filter and an instrument exist, so setFilter and
	 * updateInstrumentExchange can come in either order and the second one applies the filter.
	 */
	private void updateDatasetFilter() {
		CompositeOrderFilterer chartFilter = getFilter();
		
		if (chartFilter == null || instrumentExchange == null)
			return;

		FilterInstrument filterInstrument = (FilterInstrument) chartFilter.getSubFilter("instrument");
		FilterExchange filterExchange = (FilterExchange) chartFilter.getSubFilter("exchange");

		// Rejecting everything first leaves exactly the charted instrument and exchange accepted.
		filterInstrument.rejectAllInstruments();
		filterExchange.rejectAllExchanges();

		filterInstrument.acceptInstrument(instrumentExchange.getInstrument());
		filterExchange.acceptExchange(instrumentExchange.getExchange());

		chartData.setFilter(chartFilter);
		chartData.fireDatasetChanged();
	}

	/**
	 * Switches the chart to another instrument, or to none with null. Axis, calendar and label are
	 * set first; then the history provider and chartData are pointed at the new instrument, the
	 * filter is narrowed and price tick units are rebuilt.
	 */
	public void updateInstrumentExchange(InstrumentExchange instrumentExchange) {
		String currencyDisplayName = "";

		if (instrumentExchange != null) {
			updateDomainAxis(instrumentExchange);

			chartData.setCalendar((Calendar) instrumentExchange.getCalendar().clone());

			calendarChangedHook(instrumentExchange.getCalendar());

			currencyDisplayName = OrderText.getCurrencyText(instrumentExchange, false);
		}

		// The currency text is also empty for a null instrument, giving the plain axis name.
		if (currencyDisplayName.isEmpty())
			priceAxis.setLabel(Messages.getString("ChartManager.priceAxisName"));
		else
			priceAxis.setLabel(MessageFormat.format(Messages.getString("ChartManager.priceAxisFormat"), currencyDisplayName));
		
		if (XTPMain.customer_cd) {
			priceAxis.setLabelInsets(new Insets(10, 10, 10, 10));
			if (instrumentExchange != null) {
				// Instruments are compared by identity, so a different object for the same
				// instrument also drops the drawings.
				if (prevInstrumentExchange != null && prevInstrumentExchange != instrumentExchange) {
                    L.info("Removing drawing tools: prevInstrumentExchange=" + prevInstrumentExchange + ", instrumentExchange=" + instrumentExchange);
					removeAllToolDatasets();
				}
				prevInstrumentExchange = instrumentExchange;
			}
		}

		this.instrumentExchange = instrumentExchange;

		// A null instrument leaves hist with no provider.
		hist.setHistoryProvider(instrumentExchange == null ? null : environment.createTicker(instrumentExchange));

		// apply the new range to the new instrument/displayPeriod combo
		if (hist.getHistoryProvider() != null) {
			chartData.setRange(hist.getRange());
			chartData.setHistProvider(hist.getHistoryProvider());
			if (hist.getHistory() != null) {
				chartData.setAbsoluteRange(hist.getHistory().getRange());
			}
		}

		chartData.setInstrumentExchange(instrumentExchange);
		Ticker ticker = instrumentExchange == null ? null : environment.createTicker(instrumentExchange);
		chartData.setTicker(ticker);
		updateDatasetFilter();

		if (instrumentExchange != null) {
			// Tick units come from the smallest price step; a step of zero or less keeps the
			// previous units.
			double priceStep = instrumentExchange.getPriceFromPriceStepIndex(1);
			if (priceStep > 0.0) {
				priceAxis.setStandardTickUnits(createNumberTickUnits(priceStep));
			}
		}
		resetZoom();
	}

	/**
	 * Needs both instrument and period; updateChartPeriod and updateInstrumentExchange both call
	 * this, so whichever comes second completes the axis.
	 */
	protected void updateDomainAxis(InstrumentExchange instrumentExchange) {
		if (instrumentExchange != null && chartData.getPeriod() != null) {
			domainAxis.setTimeline(getTimeline(instrumentExchange, this, false));
			domainAxis.setStandardTickUnits(createStandardTickUnits(instrumentExchange.getCalendar(), chartData.getPeriod()));
		}
	}

	protected void resetZoom() {
		domainAxis.setAutoRange(true);
		priceAxis.setAutoRange(true);
	}

	/**
	 * With lastHist at 0 the next updateFromHistory adds every history bar again.
	 */
	public void resetHistory() {
		lastHist = 0;
		chartData.clear();
		chartData.fireDatasetChanged();
	}

	/**
	 * Clears the bars, since they belong to the old period, and sets the auto-range period to the
	 * new granularity.
	 */
	public void updateChartPeriod(HistoryPeriod period) {
		resetHistory();

		chartData.setPeriod(period);

		domainAxis.setAutoRangePeriod(period.getApproximateMillisecondGranularity());

		updateDomainAxis(instrumentExchange);
	}

	/**
	 * Returns a coarser period, or null when the estimate fits and the period stays.
	 */
	public HistoryPeriod checkPeriod(HistoryRange range, HistoryPeriod period, Calendar calendar) {
		if (estimateTicks(range, period, calendar) > MAX_TICKS) {
			return selectPeriod(range);
		}
		return null;
	}

	/**
	 * Picks the period with the largest estimate still below MAX_TICKS, the finest that fits; the
	 * first of equal estimates wins. Example: 21 trading days reject one-minute bars (13860) but
	 * accept five-minute bars (2772) if periods holds them. When none fits, the last period is
	 * used.
	 */
	public HistoryPeriod selectPeriod(HistoryRange range) {
		int days = getCeilDays(range, null);
		HistoryPeriod selection = periods[periods.length - 1];
		int closest = 0;
		for (int i = 0; i < periods.length; ++ i) {
			int est = estimateTicksForDays(days, periods[i]);
			if (est < MAX_TICKS && est > closest) {
				selection = periods[i];
				closest = est;
			}
		}
		return selection;
	}

	/**
	 * Walks the (threshold, range) pairs; the extra i++ in the body plus the loop increment step
	 * by two. A period reaching a threshold takes the range after it.
	 */
	private Map<HistoryPeriod, HistoryRange> createDefaultRangeByPeriod() {
		Map<HistoryPeriod, HistoryRange> defaultRangeByPeriod = new HashMap<>(periods.length);
		for (HistoryPeriod period : periods) {
			// Millisecond periods count as 0 seconds, so only the zero threshold applies to them.
			long periodSeconds = period.getField() == Calendar.MILLISECOND ? 0L : period.getApproximateSecondGranularity();
			HistoryRange defaultRange = null;
			// entries are (threshold period, range) pairs; the last threshold reached wins
			for (int i = 0; i < DEFAULT_RANGE_BY_PERIOD.length; i++) {
				// Example: a tick period meets only the zero threshold and gets TODAY; one-minute
				// and five-minute periods pass the one-minute threshold and get 14 days ending
				// now.
				HistoryPeriod defaultPeriod = (HistoryPeriod) DEFAULT_RANGE_BY_PERIOD[i++];
				long defaultPeriodSeconds = defaultPeriod.getField() == Calendar.MILLISECOND ? 0L
						: defaultPeriod.getApproximateSecondGranularity();
				if (periodSeconds < defaultPeriodSeconds) {
					break;
				}
				// The trailing one-day threshold has no range after it, so daily and longer
				// periods map to null and later get the maximum range.
				defaultRange = i < DEFAULT_RANGE_BY_PERIOD.length ? (HistoryRange) DEFAULT_RANGE_BY_PERIOD[i] : null;
			}
			defaultRangeByPeriod.put(period, defaultRange);
		}
		return defaultRangeByPeriod;
	}

	/**
	 * Estimated bars per trading day: one-minute 11 × 60 = 660, one-hour 11, daily 1, weekly 1/5,
	 * monthly 1/22. Seconds give a flat MAX_TICKS regardless of count, and unlisted fields such as
	 * YEAR give 0.
	 */
	private static double periodsPerDay(HistoryPeriod period) {
		double perday = 0.0;
		switch (period.getField()) {
		case Calendar.MONTH:
			perday = 1.0 / DAYSPM / period.getCount();
			break;
		case Calendar.WEEK_OF_YEAR:
		    perday = 1.0 / DAYSPW / period.getCount();
			break;
		case Calendar.DATE:
			perday = 1.0/period.getCount();
			break;
		case Calendar.HOUR_OF_DAY:
			perday = (double)HOURSPD / period.getCount();
			break;
		case Calendar.MINUTE:
			perday = (double)HOURSPD * 60 / period.getCount();
			break;
		case Calendar.SECOND:
			perday = (double)MAX_TICKS;
			break;
		}
		return perday;
	}

	/**
	 * Rounds up, so 3 days of one-hour bars give ceil(3 × 11) = 33.
	 */
	public static int estimateTicksForDays(int days, HistoryPeriod period) {
		int est = 0;
		est = (int) Math.ceil(days * periodsPerDay(period));
		return est;
	}

	public static int estimateTicks(HistoryRange range, HistoryPeriod period, Calendar calendar) {
		int days = ChartManager.getCeilDays(range, calendar);
		return estimateTicksForDays(days, period);
	}

	/**
	 * Calendar days rounded up, converted to trading days by 5/7 and truncated only above 7 days.
	 * So 7 days stay 7, 8 become 5 and 10 become 7. The calendar resolves relative range ends and
	 * may be null.
	 */
	public static int getCeilDays(HistoryRange range, Calendar calendar) {
		double millis = range.getEnd(calendar).getTime() - range.getStart(calendar).getTime();
		int days = (int) Math.ceil(millis / (24 * 60 * 60 * 1000));
		if (days > 7) {
			// scale to trading days
			days = (int)((double)days * (5.0 / 7.0));
		}
		return days;
	}

	/**
	 * The time zone is later overridden by DateTimeTickUnit with the instrument calendar's zone.
	 */
	private static DateFormat createDF(Calendar calendar, String str) {
		DateFormat df = new SimpleDateFormat(str);
		df.setCalendar(calendar);
		return df;
	}

	/**
	 * Tick units are the price step and multiples of it, growing coarser past each bound. Example
	 * for 0.01: 0.01 to 0.05 by 0.01, up to 0.5 by 0.05, 1.0 to 2.5 by 0.5, then 5.0, then 10 to
	 * 25 by 5.
	 */
	public static TickUnits createNumberTickUnits(double priceStep) {
		TickUnits standardUnits = new TickUnits();

		int priceStepDP = Util.getFractionDigits(priceStep);
		NumberFormat priceFormat = Util.createPriceFormat(priceStepDP, priceStepDP);
		standardUnits.add(new NumberTickUnit(priceStep, priceFormat));

		double step = priceStep;
		double lower = priceStep;
		for (int stepIx = 0; stepIx < PRICE_TICK_UNIT_STEPS.length; stepIx++) {
			double upper = PRICE_TICK_UNIT_STEPS[stepIx];
			// Bounds at or below the price step add nothing, so a price step of 10000 or more
			// yields only its own unit.
			if (upper <= priceStep) {
				continue;
			}

			int stepDP = Util.getFractionDigits(step);
			// Coarser steps with fewer fraction digits than the price step, e.g. 0.5 against 0.01,
			// build their format from both digit counts; otherwise the step's own count is used.
			if (stepDP < priceStepDP) {
				priceFormat = Util.createPriceFormat(stepDP, priceStepDP);
			} else {
				priceFormat = Util.createPriceFormat(stepDP, stepDP);
			}

			// Number of multiples that fit between the previous bound and this one; after the loop
			// body the bound becomes the next step, e.g. 0.05 to 0.5 by 0.05 gives 9.
			int count = (int)Math.round((upper - lower) / step);

			for (int i = 1; i <= count; i++) {
				standardUnits.add(new NumberTickUnit(lower + i * step, priceFormat));
			}

			lower = upper;
			step = upper;
		}
		return standardUnits;
	}

	/**
	 * Adds units from years downwards and stops after the group matching the period's own field,
	 * so a daily chart gets year, month, week and day units but no hours. Fields not tested, such
	 * as MILLISECOND, get every group down to milliseconds.
	 */
	public static TickUnits createStandardTickUnits(Calendar calendar, HistoryPeriod period) {
        calendar = (Calendar) calendar.clone();
		TickUnits units = new TickUnits();

		Calendar dfcal = Calendar.getInstance();
		DateFormat df = createDF(dfcal, "yyyy");

		units.add(new DateTimeTickUnit(DateTickUnit.YEAR, 1, df, calendar));
		units.add(new DateTimeTickUnit(DateTickUnit.YEAR, 5, df, calendar));
		units.add(new DateTimeTickUnit(DateTickUnit.YEAR, 10, df, calendar));
		units.add(new DateTimeTickUnit(DateTickUnit.YEAR, 50, df, calendar));
		units.add(new DateTimeTickUnit(DateTickUnit.YEAR, 100, df, calendar));

		if (period.getField() == Calendar.YEAR)
			return units;

		df = createDF(dfcal, "MMM-yyyy");

		units.add(new DateTimeTickUnit(DateTickUnit.MONTH, 1, df, calendar));
		units.add(new DateTimeTickUnit(DateTickUnit.MONTH, 3, df, calendar));
		units.add(new DateTimeTickUnit(DateTickUnit.MONTH, 6, df, calendar));

		if (period.getField() == Calendar.MONTH)
			return units;

		df = createDF(dfcal, "d-MMM-yyyy");

		// weekly units
		units.add(new DateTimeTickUnit(7, 1, df, calendar));
		units.add(new DateTimeTickUnit(7, 2, df, calendar));

		if (period.getField() == Calendar.WEEK_OF_YEAR)
			return units;

		units.add(new DateTimeTickUnit(DateTickUnit.DAY, 1, df, calendar));

        if (period.getField() == Calendar.DATE) {
            return units;
        }

        df = createDF(dfcal, "HH:mm d-MMM-yyyy");
        // The short time-only format lets ticks within one day show just the time through
        // timeToString.
        DateFormat timeFormat = createDF(dfcal, "HH:mm");

        units.add(new DateTimeTickUnit(DateTickUnit.HOUR, 1, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.HOUR, 3, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.HOUR, 6, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.HOUR, 12, df, timeFormat, calendar));

        if (period.getField() == Calendar.HOUR_OF_DAY) {
            return units;
        }

        df = createDF(dfcal, "HH:mm d-MMM-yyyy");

        units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 1, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 5, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 10, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.MINUTE, 30, df, timeFormat, calendar));

        if (period.getField() == Calendar.MINUTE) {
            return units;
        }

        df = createDF(dfcal, "HH:mm:ss d-MMM-yyyy");
        timeFormat = createDF(dfcal, "HH:mm:ss");

        units.add(new DateTimeTickUnit(DateTickUnit.SECOND, 1, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.SECOND, 5, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.SECOND, 10, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.SECOND, 30, df, timeFormat, calendar));

        if (period.getField() == Calendar.SECOND) {
            return units;
        }

        df = createDF(dfcal, "HH:mm:ss.SSS d-MMM-yyyy");
        timeFormat = createDF(dfcal, "HH:mm:ss.SSS");

        units.add(new DateTimeTickUnit(DateTickUnit.MILLISECOND, 1, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.MILLISECOND, 5, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.MILLISECOND, 10, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.MILLISECOND, 50, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.MILLISECOND, 100, df, timeFormat, calendar));
        units.add(new DateTimeTickUnit(DateTickUnit.MILLISECOND, 500, df, timeFormat, calendar));

		return units;
	}

	public static boolean isOHLCRenderer(XTPRenderer renderer) {
		return renderer instanceof XTPCandlestickRenderer
				|| renderer instanceof XTPBarRenderer;
	}

	/**
	 * Days counted from Monday: with 5 trading days, Monday gives (2 + 7 − 2) % 7 = 0 and Friday
	 * 4, both trading days; Saturday gives 5 and Sunday 6, both not.
	 */
	private static boolean isTradingDay(int dayOfWeek) {
		return (dayOfWeek + 7 - Calendar.MONDAY) % 7 < XTPMain.chart_tradingDaysFromMonday;
	}
	
	/**
	 * Creates the trading timeline for the specified InstrumentExchange. When not updating,
	 * the exchange's open and close times are used and the chart manager's timeline fields
	 * are reset; when updating, the chart manager's current timeline fields are used.
	 * 
	 * @param ie an instrumentExchange
	 * @param chartManager the chart manager holding the timeline state
	 * @param updating whether to use the chart manager's current timeline fields
	 * @return the new Timeline
	 */
	public static Timeline getTimeline(InstrumentExchange ie, ChartManager chartManager, boolean updating) {
		Calendar calendar = (Calendar) ie.getCalendar().clone();
		
		long open = updating ? chartManager.timelineOpen : ie.getOpen();
		long close = updating ? chartManager.timelineClose : ie.getClose();
		// Example: an open of −3600000 gives −3600000 % 86400000 = −3600000, corrected to
		// 82800000, i.e. 23:00.
		if (open < 0L || 86400000L <= open) {
			long oldOpen = open;
			open = open % 86400000L; // drop date, leave time of day, noting the '%' may yield a negative time
			if (open < 0L) open += 86400000L; // make sure the time of day is non-negative
			L.warning("Bogus exchange open time (" + oldOpen + "), adjusted to: " + open);
		}
		
		long openFor = close - open;
		// Example: open 23:00 (82800000) and close 1:00 (3600000) give −79200000, corrected to
		// 7200000, so close becomes 90000000, 01:00 the next day. A duration of exactly zero
		// becomes a full day.
		if (openFor <= 0L || 86400000L < openFor) {
			openFor = openFor % 86400000L; // reduce to less than a day, noting the '%' may yield a negative duration
			if (openFor <= 0L) openFor += 86400000L; // make sure the session length is positive
			
			long oldClose = close;
			close = open + openFor;
			L.warning("Bogus exchange close time (" + oldClose + ") for open (" + open + "); adjusted to: " + close);
		}
		
		// Later updateTimeline calls widen these values and read them back through getTimeline
		// with updating true.
		if (!updating) { // initialization
			chartManager.timelineOpen = open;
			chartManager.timelineClose = close;
			chartManager.timelineIncludeDays = null;
			chartManager.timelineExcludeDays = null;
		}
		
		// TradingTimeline takes the session length, not the close time.
		Timeline timeline = new TradingTimeline(
				calendar,
				open, // open time
				openFor, // session length
				XTPMain.chart_tradingDaysFromMonday,
				chartManager.timelineIncludeDays,
				chartManager.timelineExcludeDays);
		
		return timeline;
	}

	/**
	 * -1 is the default given for an absent colour tag, so absent colours become null and the
	 * settings getters supply defaults.
	 */
	private static Color makeColor(int colourVal) {
		return colourVal == -1 ? null : new Color(colourVal);
	}

	/**
	 * Builds AutoChartSettings from the message tags and starts an AutoChart; when it finishes, a
	 * HACK-CHART reply with the request ID, plus ERROR on failure, goes back through the
	 * APIHandler. Unparsable RANGE, PERIOD or BGURL values are logged and replaced by defaults or
	 * null.
	 */
	public static void handleAPIChart(XTPEnvironment environment, APIHandler ah, TMsgParser msg) {
		final ChartManager.AutoChartSettings acs = new ChartManager.AutoChartSettings();
		String id = msg.getTag("ID", "-");
		String titlesStr = msg.getTag("TITLES", null);
		String[] titles;
		if (titlesStr != null) {
			// StringTokenizer skips empty tokens, so "a,,b" yields two titles, and SELECTEDTITLE
			// counts only non-empty titles; a string of commas alone gives no legend.
			StringTokenizer titlesTok = new StringTokenizer(titlesStr, ",");
			int numTokens = titlesTok.countTokens();
			if (numTokens > 0) {
				titles = new String[numTokens];
				for (int i = 0; i < numTokens; ++i) {
					titles[i] = titlesTok.nextToken();
				}
			} else {
				titles = null;
			}
		} else {
			titles = null;
		}
		acs.selectedTitle = msg.getTagAsInt("SELECTEDTITLE", 0);
		// Without LOOKUPREQUEST a fixed default request is looked up.
		acs.lookupRequest = msg.getTag("LOOKUPREQUEST", "DAX.XTR");
		acs.rendererType = msg.getTag("RENDERERTYPE", null);
		acs.rendererColor = makeColor(msg.getTagAsInt("RENDERERCOLOUR", -1));
		acs.bgColor = makeColor(msg.getTagAsInt("BGCOLOUR", -1));
		acs.rangeGridlinePaint = makeColor(msg.getTagAsInt("RANGEGRIDLINECOLOUR", -1));
		acs.domainAxisLineColor = makeColor(msg.getTagAsInt("DOMAINAXISLINECOLOUR", -1));
		acs.domainTickLabelColor = makeColor(msg.getTagAsInt("DOMAINTICKLABELCOLOUR", -1));
		acs.domainTickMarkColor = makeColor(msg.getTagAsInt("DOMAINTICKMARKCOLOUR", -1));
		acs.rangeAxisLineColor = makeColor(msg.getTagAsInt("RANGEAXISLINECOLOUR", -1));
		acs.rangeTickLabelColor = makeColor(msg.getTagAsInt("RANGETICKLABELCOLOUR", -1));
		acs.width = msg.getTagAsInt("WIDTH", 265);
		acs.height = msg.getTagAsInt("HEIGHT", 225);
		acs.fixedRangeAxisSpace = msg.getTagAsInt("FIXEDRANGEAXISSPACE", 0);
		String bgURLSpec = msg.getTag("BGURL");
		// The chart ends DELAY milliseconds before now, 900000 (15 minutes) unless given.
		int delay = msg.getTagAsInt("DELAY", 15 * 60 * 1000);
		HistoryMarker endMarker = new HistoryMarker(System.currentTimeMillis() - delay);
		String rangeStr = msg.getTag("RANGE", null);
		HistoryRange range = null;
		if (rangeStr != null) {
			try {
				range = HistoryRange.parseHistoryRange(rangeStr);
				// A range ending now is moved to end at the delayed marker, keeping its absolute
				// start or its relative distance.
				if (range.isEndNow()) {
					if (range.getMode() == HistoryRange.AnchorMode.ABSOLUTE) {
						range = new AbsoluteHistoryRange(range.getStart(null), endMarker);
					} else {
						range = new HistoryRange(range.getMode(), endMarker, range.getDistance());
					}
				}
			} catch (ParseException e) {
				L.log(Level.WARNING, "THROW", e);
			}
		}
		// With no usable range, a zero-day range ending at the delayed marker is used.
		if (range == null) {
			range = HistoryRange.endRelative(endMarker, new HistoryPeriod(Calendar.DATE, 0));
		}
		String periodStr = msg.getTag("PERIOD", null);
		HistoryPeriod period = null;
		if (periodStr != null) {
			try {
				period = HistoryPeriod.parseHistoryPeriod(periodStr);
			} catch (ParseException e) {
				L.log(Level.WARNING, "THROW", e);
			}
		}
		// With no usable period, one-minute bars are used.
		if (period == null) {
			period = new HistoryPeriod(Calendar.MINUTE, 1);
		}
		File outputFile;
		String outputFileName = msg.getTag("OUTPUTFILE");
		if (outputFileName == null) {
			// Without OUTPUTFILE the file is charts/ plus the lookup request plus .png.
			outputFile = ChartManager.makeAutoFile(acs.lookupRequest, ".png");
		} else {
			outputFile = new File(outputFileName);
		}
		URL bgURL = null;
		if (bgURLSpec != null) {
			try {
				bgURL = new URL(bgURLSpec);
			}
			catch (MalformedURLException e) {
				L.log(Level.WARNING, "THROW", e);
			}
		}
		acs.period = period;
		acs.range = range;
		acs.titles = titles;
		acs.bgURL = bgURL;
		acs.outputFile = outputFile;
		new AutoChart(environment, new AutoChartFinisher() {
			@Override
			public void handleAutoChartFinished(ChartManager chart, String error) {
				TMsg reply = new TMsg("HACK-CHART", '|');
				reply.addTag("ID", id);
				if (error != null) {
					reply.addTag("ERROR", error);
				}
				ah.sendMsg(reply, Level.FINE);
			}
		}, acs);
	}

	/**
	 * Replaces the path-list separator and the file separator with underscores, so "A/B" becomes
	 * charts/A_B.png on a system using '/'. The directory is relative to the working directory,
	 * and a failed mkdir only shows up when the file is written.
	 */
	public static File makeAutoFile(String base, String extension) {
		base = base.replace(File.pathSeparatorChar, '_');
		base = base.replace(File.separatorChar, '_');
		File filedir = new File("charts/");
		filedir.mkdir();
		return new File(filedir, base + extension);
	}

	/**
	 * Same render as handleAPIChart with fixed one-minute bars and a zero-day range ending delay
	 * milliseconds before now; num selects the highlighted title.
	 */
	public static void autoChart(XTPEnvironment environment, String lookupRequest, URL bgURL, String[] names, int num, int delay, AutoChartFinisher finisher, int width, int height, int fixedRangeAxisSpace) {
		HistoryPeriod period = new HistoryPeriod(Calendar.MINUTE, 1);
		HistoryMarker endMarker = new HistoryMarker(System.currentTimeMillis() - delay);
		HistoryRange range = HistoryRange.endRelative(endMarker, new HistoryPeriod(Calendar.DATE, 0));
		AutoChartSettings acs = new AutoChartSettings();
		acs.outputFile = ChartManager.makeAutoFile(lookupRequest, ".png");
		acs.period = period;
		acs.range = range;
		acs.lookupRequest = lookupRequest;
		acs.bgURL = bgURL;
		acs.titles = names;
		acs.selectedTitle = num;
		acs.width = width;
		acs.height = height;
		acs.fixedRangeAxisSpace = fixedRangeAxisSpace;
		new AutoChart(environment, finisher, acs);
	}

	/**
	 * Immutable snapshot of the current selection; setEditing replaces it rather than changing it.
	 */
	public static class Editing {
		/** plot of indicator or main plot */
		public final XYPlot plot;

		/** indicator or tool dataset */
		public final Dataset dataset;

		/** series index in {@link #dataset} */
		public final int seriesIndex;

		/** the tool series being edited, otherwise null */
		public final ToolDataset.ToolSeries toolSeries;

		/**
		 * The clicked item, or null when the whole series is selected.
		 */
		public final XYItemEntity entity;

		public Editing(XYPlot plot, Dataset dataset, int seriesIndex, ToolDataset.ToolSeries toolSeries, XYItemEntity entity) {
			this.plot = plot;
			this.dataset = dataset;
			this.seriesIndex = seriesIndex;
			this.toolSeries = toolSeries;
			this.entity = entity;
		}
	}

	/*
	 * Tools
	 */

	public ToolDataset getToolDataset() {
		return toolDataset;
	}

	/**
	 * Tool series are read only when a "tools" element exists; each "tool" element needs a known
	 * toolID and yields one series from its "item" points and renderer parameters. Unknown IDs and
	 * series that fail to build are logged and skipped.
	 */
	public void loadSettings(UElement viewEl) {
		if (viewEl == null) return;

		UElement toolsEl = viewEl.getUElementByTagNameIndex("tools", 0);
		if (toolsEl != null) {
			UNodeList toolNodes = viewEl.getUElementsByTagName("tool");
			for (int i = 0; i < toolNodes.size(); i ++) {
				UElement toolEl = toolNodes.getElement(i);
				String id = toolEl.getAttributeValue("toolID");
				if (id == null) continue;

				DrawingTool.DrawingToolDescriptor toolDescriptor = DrawingTool.getToolDescriptorByID(id);

				if (toolDescriptor == null) {
					L.warning("Unknown tool type: " + id);
					continue;
				}

				UNodeList nodes = toolEl.getUElementsByTagName("item");
				List<ToolDataset.ToolDataItem> itemList = new ArrayList<>(nodes.size());
				for (int nodeIx = 0; nodeIx < nodes.size(); nodeIx ++) {

					// A point without x or y, or one that fails to parse, is added as null for
					// createToolSeries to handle.
					itemList.add(loadToolDataItem(nodes.get(nodeIx)));					
				}
				ToolDataset.ToolSeries toolSeries;
				try {
					toolSeries = toolDescriptor.createToolSeries(itemList, chartData);
				} catch (IllegalArgumentException e) {
					L.log(Level.WARNING, "Exception while loading settings for tool " + i + " (" + id + ")", e);
					continue;
				}
				
				// The series is added before its renderer parameters load, so the dataset change
				// reaches structure listeners before those parameters apply.
				toolDataset.addSeries((XYSeries) toolSeries);

				UElement rendererParametersEl = toolEl.getUElementByTagNameIndex("rendererParameters", 0);
				if (rendererParametersEl != null) {
					toolSeries.getRendererParameterMap().loadSettings(rendererParametersEl);
				}
			}
		}
		
		if (XTPMain.customer_cd) {
		    // The default range for the period is on unless the saved view says otherwise.
		    setDefaultRangeForPeriodEnabled(viewEl.getBooleanAttribute(DEFAULT_RANGE_FOR_PERIOD_ENABLED_ATTR, true));
		}
	}

	/**
	 * Any exception while reading is logged and gives null like a missing coordinate.
	 */
	private static ToolDataset.ToolDataItem loadToolDataItem(UElement pointEl) {
		try {
			Double x = pointEl.getDoubleAttribute("x");
			if (x == null) return null;
	
			Double y = pointEl.getDoubleAttribute("y");
			if (y == null) return null;

			return new ToolDataset.ToolDataItem(x, y);
		} catch (Exception e) {
			L.log(Level.WARNING, "THROW", e);
			return null;
		}
	}
	
	private static UElement saveToolDataItem(final UElement parentEl, final ToolDataset.ToolDataItem item) {
		final UElement itemEl = parentEl.createChildElement("item");
		itemEl.setAttribute("x", item.getX().doubleValue());
		itemEl.setAttribute("y", item.getY().doubleValue());
		return itemEl;
	}

	/**
	 * A "tools" element is created only when at least one tool series exists; each "tool" element
	 * holds its renderer parameters and then one "item" per point. A null view element is returned
	 * as is.
	 */
	public UElement saveSettings(UElement viewEl) {
		if (viewEl != null) {
			UElement toolsEl = null;
			for (int c = 0; c < toolDataset.getSeriesCount(); c ++) {
				if (toolsEl == null) {
					toolsEl = viewEl.createChildElement("tools");
				}

				UElement toolEl = toolsEl.createChildElement("tool");
				ToolDataset.ToolSeries toolSeries = toolDataset.getToolSeries(c);
				toolEl.setAttribute("toolID", toolSeries.getID());
				ParameterMap rendererParameterMap = toolSeries.getRendererParameterMap();
				rendererParameterMap.saveSettings(toolEl.createChildElement("rendererParameters"));
				
				for (int i = 0; i < toolSeries.getItemCount(); i ++) {
					
					ToolDataset.ToolDataItem dataItem = toolSeries.getToolDataItem(i);
					saveToolDataItem(toolEl, dataItem);
				}
			}
			
			if (XTPMain.customer_cd) {
				viewEl.setAttribute(DEFAULT_RANGE_FOR_PERIOD_ENABLED_ATTR, defaultRangeForPeriodEnabled);
			}
		}

		return viewEl;
	}

	/**
	 * Goes through the model; the model listener then creates and attaches the instance.
	 */
	public void showIndicator(AbstractIndicator indicator) {
		indicatorModel.addIndicator(indicator);
	}

	public void addChartStructureListener(ChartStructureListener listener) {
		chartStructureListeners.add(listener);
	}

	public void removeChartStructureListener(ChartStructureListener listener) {
		chartStructureListeners.remove(listener);
	}

	private void fireChartStructureUpdated() {
		// Iterates over a copy so a listener may add or remove listeners while being notified.
		ChartStructureListener[] listenersA = chartStructureListeners.toArray(new ChartStructureListener[chartStructureListeners.size()]);

		for (ChartStructureListener listener : listenersA)
			listener.chartStructureUpdated();
	}

	public void addEditingListener(EditingListener listener) {
		editingListeners.add(listener);
	}

	public void removeEditingListener(EditingListener listener) {
		editingListeners.remove(listener);
	}

	private void fireEditingUpdated(boolean affectChartPropertyPanelVisibility) {
		EditingListener[] listenersA = editingListeners.toArray(new EditingListener[editingListeners.size()]);

		for (EditingListener listener : listenersA)
			listener.editingChanged(affectChartPropertyPanelVisibility);
	}

	/**
	 * The tool dataset's change listener ends editing when the edited series goes away.
	 */
	public void removeAllToolDatasets() {
		toolDataset.removeAllSeries();
	}

	public boolean hasDataset(Dataset dataset) {
		if (dataset == chartData || dataset == toolDataset)
			return true;

		if (findIndicatorInstanceForDataset(dataset) != null)
			return true;

		return false;
	}

	/**
	 * Find the indicator instance, if any, that owns the dataset.
	 * @param dataset A dataset to find.
	 * @return The matching indicator instance, or null if not found.
	 * @see AbstractIndicator.Instance#dataset
	 */
	public AbstractIndicator.Instance findIndicatorInstanceForDataset(Dataset dataset) {
		if (dataset == null)
			return null;

		for (AbstractIndicator.Instance instance : visibleIndicators)
			if (instance.dataset == dataset)
				return instance;

		return null;
	}

	public boolean hasIndicatorsOrToolShapes() {
		return visibleIndicators.size() > 0 || toolDataset.getSeriesCount() > 0;
	}

	/**
	 * Clears the slot instead of compacting, so datasets at other indexes keep their renderer and
	 * axis; a dataset not found is only logged.
	 */
	private void removeDatasetFromMainPlot(Dataset dataset) {
		for (int i = 0; i < mainPlot.getDatasetCount(); i ++) {
			if (mainPlot.getDataset(i) == dataset) {
				mainPlot.setDataset(i, null);
				mainPlot.setRenderer(i, null);
				mainPlot.setRangeAxis(i, null);
				return;
			}
		}

		L.warning("Couldn't find dataset in main plot: " + dataset);
	}

	/**
	 * A null plot means the instance is hidden or not charted; separate plots are removed whole,
	 * overlays only lose their dataset slot.
	 */
	private void detachIndicatorInstance(AbstractIndicator.Instance indicatorInstance) {
		if (indicatorInstance.plot == null)
			return;

		if (indicatorInstance.plot != mainPlot)
			combinedPlot.remove(indicatorInstance.plot);
		else
			removeDatasetFromMainPlot(indicatorInstance.dataset);

		indicatorInstance.plot = null; // indicate that we are charted on no plot
	}

    /**
     * Detaches and unsubscribes before disposing, but leaves visibleIndicators to the caller.
     */
    private void dispose(AbstractIndicator.Instance indicatorInstance) {
		detachIndicatorInstance(indicatorInstance);
		
		indicatorInstance.datasetParameterMap.removeListener(indicatorDatasetParameterMapListener);
		indicatorInstance.rendererParameterMap.removeListener(indicatorRendererParameterMapListener);
		indicatorInstance.dispose();
	}

	public Editing getEditing() {
		return editing;
	}

	public void stopEditing() {
		setEditing(null, null, -1, null, null, false);
	}

	/**
	 * Change what in the chart is being edited.
	 * @param plot plot of indicator or main plot
	 * @param dataset indicator or tool dataset
	 * @param series series index in the dataset
	 * @param toolSeries may be null
	 * @param entity may be null
	 * @param affectPropertyPanelVisibility passed on to the editing listeners
	 */
	public void setEditing(XYPlot plot, Dataset dataset, int series, ToolDataset.ToolSeries toolSeries, XYItemEntity entity, boolean affectPropertyPanelVisibility) {
		// The previous selection is cleared first: a tool series with setSelected(-2), a plot by a
		// gray outline.
		if (editing != null) {
			if (editing.toolSeries != null)
				editing.toolSeries.setSelected(-2);
			else if (editing.plot != null)
				editing.plot.setOutlinePaint(Color.GRAY);
		}

		// Both plot and dataset null means stop editing.
		if (plot == null && dataset == null) {
			editing = null;
		}
		else {
			if (toolSeries != null)
				toolSeries.setSelected(entity == null ? -1 : entity.getItem()); // -1 when no entity is specified
			else if (plot != null)
				plot.setOutlinePaint(SystemColor.textHighlight);

			editing = new Editing(plot, dataset, series, toolSeries, entity);
		}

		fireEditingUpdated(affectPropertyPanelVisibility);
	}

	/**
	 * Editing is set to null here without notifying editing listeners; they hear of it only if
	 * removing the series leads to stopEditing through the dataset or model listeners.
	 */
	public void removeEditingSeries() {
		if (editing != null) {
			remove(editing.dataset, editing.seriesIndex);
			editing = null;
		}
	}

	/**
	 * Matches by identity on the indicator and both parameter maps, the same key the model uses
	 * for a spec.
	 */
	public AbstractIndicator.Instance findIndicatorInstance(IndicatorModel.IndicatorSpec indicatorSpec) {
		for (AbstractIndicator.Instance instance : visibleIndicators) {
			if (instance.indicator == indicatorSpec.indicator
					&& instance.datasetParameterMap == indicatorSpec.datasetParameterMap
					&& instance.rendererParameterMap == indicatorSpec.rendererParameterMap)
				return instance;
		}

		return null;
	}

	private void addIndicator(IndicatorModel.IndicatorSpec indicatorSpec) {
		AbstractIndicator.Instance instance = indicatorSpec.indicator.makeInstance(chartData, indicatorSpec.datasetParameterMap, indicatorSpec.rendererParameterMap);
		addIndicatorInstance(instance);
	}

	/**
	 * Listeners and attachment come before the list entry, so the instance is charted before
	 * structure listeners hear of it.
	 */
	private void addIndicatorInstance(AbstractIndicator.Instance instance) {
		instance.datasetParameterMap.addListener(indicatorDatasetParameterMapListener);
		instance.rendererParameterMap.addListener(indicatorRendererParameterMapListener);
		attachIndicatorInstance(instance);
		visibleIndicators.add(instance);

		fireChartStructureUpdated();
	}

	/**
	 * Hidden indicators get no plot; separate ones get their own subplot with its own axis, weight
	 * 25 and the price plot's gridline settings; others overlay the main plot.
	 */
	private void attachIndicatorInstance(AbstractIndicator.Instance instance) {
		// Without an explicit "separate" parameter the indicator's separatePreferred decides.
		boolean separate = instance.rendererParameterMap.getParameterValue("separate", Boolean.class, Boolean.valueOf(instance.indicator.separatePreferred)).booleanValue();
		if (Boolean.TRUE.equals(instance.rendererParameterMap.getParameterValue(AbstractIndicator.HIDDEN_PARAMETER_DESCRIPTOR))) {
			instance.plot = null;
		}
		else if (separate) {
			NumberAxis axis = new NumberAxis(instance.indicator.getShortName());
			axis.setAutoRangeIncludesZero(false);
			instance.plot = new IndicatorPlot(instance.dataset, null, axis, instance.renderer);
			instance.plot.setBackgroundPaint(getMainPlotBackgroundPaint());
			instance.plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
            boolean gridVisible = chartData.getRendererParameterMap().getParameterValue(AggregateDataset.GRIDLINES_ENABLED_PD).booleanValue();
            instance.plot.setDomainGridlinesVisible(gridVisible);
            instance.plot.setRangeGridlinesVisible(gridVisible);
            Color gridlinePaint = chartData.getRendererParameterMap().getParameterValue(AggregateDataset.GRIDLINE_COLOR_PD);
            instance.plot.setDomainGridlinePaint(gridlinePaint);
            instance.plot.setRangeGridlinePaint(gridlinePaint);
			combinedPlot.add(instance.plot, 25);
		}
		else {
			instance.plot = mainPlot;
			// The overlay's dataset, renderer and axis location all go to the same index,
			// getDatasetCount() + 1.
			int num = mainPlot.getDatasetCount();
			mainPlot.setDataset(num + 1, instance.dataset);
			mainPlot.setRenderer(num + 1, instance.renderer);
			mainPlot.setRangeAxisLocation(num + 1, instance.axisLocation);
		}
	}

	/**
	 * Remove the indicator instance and dataset.
	 * Does nothing for null.
	 * @param indicatorInstance an indicator instance
	 */
	private void removeIndicatorInstance(AbstractIndicator.Instance indicatorInstance) {
		if (indicatorInstance == null)
			return;

		// Editing ends first so no selection refers to a disposed dataset.
		if (editing != null && indicatorInstance.dataset == editing.dataset)
			stopEditing();

		dispose(indicatorInstance);
		
		visibleIndicators.remove(indicatorInstance);

		fireChartStructureUpdated();
	}

	/**
	 * Tool series are removed directly; indicators are removed from the model so it stays the
	 * source of truth, and its listener then removes the instance.
	 */
	public void remove(Dataset dataset, int seriesIndex) {
		if (dataset instanceof ToolDataset)
			((ToolDataset) dataset).removeSeries(seriesIndex);
		else {
			AbstractIndicator.Instance instance = findIndicatorInstanceForDataset(dataset);
			if (instance != null)
				indicatorModel.removeIndicator(indicatorModel.findIndicatorSpec(instance.indicator, instance.datasetParameterMap, instance.rendererParameterMap));
		}
	}

	/**
	 * Merges history into chartData incrementally. lastHist counts history entries already
	 * consumed, including skipped empty ones. The last consumed entry is merged again since it may
	 * still be growing; later entries are appended. The dataset is then synced and the timeline
	 * widened for the new items.
	 */
	public void updateFromHistory(boolean update) {
		historyUpdatedPreHook();
		// Count before this merge; updateTimeline scans from there, and 0 also enables the
		// trading-day scan.
		int lastUpdatedItemCount = lastHist;
		
		if (hist.getHistory() == null) {
			resetHistory();
		} else if (hist.getHistory() instanceof AggregateHistory) {
			List<HistAggregate> bars = ((AggregateHistory) hist.getHistory()).getEntries();
			boolean changed = false;
			// An update of existing data counts as a change even when no new bar arrives, so the
			// merged last bar is redrawn.
			if (update && lastHist > 0) {
				changed = true;
			}
			if (lastHist > 0) {
				HistAggregate histAgg = bars.get(lastHist - 1);
				// An open of 0.0 means the bar has no data yet; the whole call returns, skipping
				// the dataset sync, the timeline and the post hook.
				if (histAgg.getOpen() == 0.0) {
					// last item has no data yet, skip this update
					return;
				}
				chartData.updateLastHistAggregate(histAgg);
			}
			while (lastHist < bars.size()) {
				HistAggregate histAgg = bars.get(lastHist);
				// Entries with no data are consumed but not added, so lastHist can exceed the
				// number of chart items.
				if (histAgg.getOpen() != 0.0) {
					chartData.addHistAggregate(histAgg);
					changed = true;
				}
				++ lastHist;
			}
			if (changed) {
				// The marker follows the close of the newest bar in the chart.
				updateMarker(chartData.getCloseValue(0, chartData.getItemCount(0) - 1));
				chartData.fireDatasetChanged();
			}
		}
		chartData.setRange(hist.getRange());
		chartData.setHistProvider(hist.getHistoryProvider());
		if (hist.getHistory() != null) {
			chartData.setAbsoluteRange(hist.getHistory().getRange());
		}
		chartData.setInstrumentExchange(instrumentExchange);
		if (instrumentExchange != null) {
			updateTimeline(lastUpdatedItemCount);
		}
		historyUpdatedPostHook();
	}

	/**
	 * Replaces the price axis band with a single marker at val, labelled like 101.5 for a close of
	 * 101.5.
	 */
	public void updateMarker(double val) {
		IntervalMarker marker = new IntervalMarker(val, val, Color.white, new BasicStroke(), Color.blue, new BasicStroke(), 1.0f);
		marker.setLabel(Double.toString(val));
		MarkerAxisBand band = new MarkerAxisBand(priceAxis, 2.0, 2.0, 2.0, 2.0, new Font(null));
		band.addMarker(marker);
		priceAxis.setMarkerBand(band);
	}

	/**
	 * No-op hooks for subclasses: the range and period hooks fire when one change forces the
	 * other, and the history hooks bracket updateFromHistory.
	 */
	protected void periodChangedHook(HistoryPeriod period) {}

	protected void rangeChangedHook(HistoryRange range) {}

	protected void rendererChangedHook(XTPRenderer renderer) {}

	protected void calendarChangedHook(Calendar calendar) {}

	protected void waitingChangedHook(boolean isWaiting) {}

    protected void historyUpdatedPreHook() {}

    protected void historyUpdatedPostHook() {}
	
	/**
	 * Moves both listeners from the old model to the new one, points chartData at the new price
	 * parameters, applies them and rebuilds every indicator.
	 */
	public void setIndicatorModel(IndicatorModel indicatorModel) {
		if (this.indicatorModel != null) {
			this.indicatorModel.removeListener(indicatorModelListener);
			this.indicatorModel.getPriceRendererParameterMap().removeListener(mainDatasetParameterMapListener);
		}
		this.indicatorModel = indicatorModel;
		indicatorModel.addListener(indicatorModelListener);
		indicatorModel.getPriceRendererParameterMap().addListener(mainDatasetParameterMapListener);
		chartData.setRendererParameterMap(indicatorModel.getPriceRendererParameterMap());
		mainDatasetParameterMapUpdated();
		completeUpdateFromIndicatorModel();
	}

	/**
	 * Every spec gets a new instance, so state kept in old instances is dropped.
	 */
	public void completeUpdateFromIndicatorModel() {
		removeAllIndicatorInstances();

		for (IndicatorModel.IndicatorSpec indicatorSpec : indicatorModel.getIndicatorSpecs()) {
			addIndicator(indicatorSpec);
		}
	}

	/**
	 * Disposes through the iterator and notifies once at the end instead of once per instance.
	 */
	private void removeAllIndicatorInstances() {
		Iterator<AbstractIndicator.Instance> it = visibleIndicators.iterator();
		while (it.hasNext()) {
			AbstractIndicator.Instance indicatorInstance = it.next();
			dispose(indicatorInstance);
			it.remove();
		}
		fireChartStructureUpdated();
	}

	/**
	 * Stores the colour in the price parameters and paints every subplot with it. Outside
	 * XTPMain.customer_cd, getMainPlotBackgroundPaint ignores the stored value and uses the skin
	 * colour.
	 */
	public void setMainPlotBackgroundPaint(Color background) {
        chartData.getRendererParameterMap().setParameterValue(AggregateDataset.MAIN_PLOT_BACKGROUND_PD, background);
		for (Object plot : combinedPlot.getSubplots()) {
			if (plot instanceof XYPlot) {
				((XYPlot)plot).setBackgroundPaint(background);
			}
		}
	}

    public Color getMainPlotBackgroundPaint() {
        return XTPMain.customer_cd ? chartData.getRendererParameterMap().getParameterValue(AggregateDataset.MAIN_PLOT_BACKGROUND_PD)
                : XTPSkin.getInstance().getChartPlotBackground();
    }

	/**
	 * Applies to every subplot, so indicator plots match the price plot.
	 */
	private void updateGridlines(boolean gridVisible, Color gridlinePaint) {
		for (Object o : combinedPlot.getSubplots()) {
			if (o instanceof XYPlot) {
				XYPlot plot = (XYPlot) o;
				plot.setDomainGridlinesVisible(gridVisible);
				plot.setRangeGridlinesVisible(gridVisible);
				plot.setDomainGridlinePaint(gridlinePaint);
				plot.setRangeGridlinePaint(gridlinePaint);
			}
		}
	}

    /**
     * Creates the overlay only when first enabled; whether it is shown is tracked by its plot
     * being non-null, so a repeated call with the same flag changes nothing.
     */
    private void updateOpenPositionDisplay(boolean showOpenPositionEnabled) {
        if (openPositionIndicatorInstance == null) {
            if (!showOpenPositionEnabled) {
                return;
            }

            OpenPositionIndicator indicator = new OpenPositionIndicator(environment);
            openPositionIndicatorInstance = indicator.makeInstance(chartData,
                    new ParameterMap(indicator.getDatasetParameterDescriptors()),
                    new ParameterMap(indicator.getRendererParameterDescriptors()));
        }
        if (showOpenPositionEnabled == (openPositionIndicatorInstance.plot != null)) {
            return;
        }
        if (showOpenPositionEnabled) {
            attachIndicatorInstance(openPositionIndicatorInstance);
        } else {
            detachIndicatorInstance(openPositionIndicatorInstance);
        }
    }

    /**
     * Same lazy creation and attach or detach logic as the open position overlay.
     */
    private void updateOpenOrdersDisplay(boolean showOpenOrdersEnabled) {
        if (openOrdersIndicatorInstance == null) {
            if (!showOpenOrdersEnabled) {
                return;
            }

            OpenOrdersIndicator indicator = new OpenOrdersIndicator(environment.getOrderManager());
            openOrdersIndicatorInstance = indicator.makeInstance(chartData,
                    new ParameterMap(indicator.getDatasetParameterDescriptors()),
                    new ParameterMap(indicator.getRendererParameterDescriptors()));
        }
        if (showOpenOrdersEnabled == (openOrdersIndicatorInstance.plot != null)) {
            return;
        }
        if (showOpenOrdersEnabled) {
            attachIndicatorInstance(openOrdersIndicatorInstance);
        } else {
            detachIndicatorInstance(openOrdersIndicatorInstance);
        }
    }

    /**
     * Copies colours and strokes from the price parameters into all six renderers, including those
     * not shown, so switching renderers keeps the style. Then selects the renderer by ID, applies
     * gridlines and shows or hides the two overlays.
     */
    private void mainDatasetParameterMapUpdated() {
        ParameterMap parameterMap = chartData.getRendererParameterMap();
        mainPlot.setBackgroundPaint(getMainPlotBackgroundPaint());
        Color candleUpPaint = parameterMap.getParameterValue(AggregateDataset.CANDLESTICK_UP_COLOR_PD);
        Color candleDownPaint = parameterMap.getParameterValue(AggregateDataset.CANDLESTICK_DOWN_COLOR_PD);
        Color candleSeriesPaint = parameterMap.getParameterValue(AggregateDataset.CANDLESTICK_WICK_COLOR_PD);
        ToolDataset.LineWidth candleSeriesWidth = (ToolDataset.LineWidth) parameterMap.getParameterValue(AggregateDataset.CANDLESTICK_THICKNESS_PD);
        Color barSeriesPaint = parameterMap.getParameterValue(AggregateDataset.BAR_COLOR_PD);
        ToolDataset.LineWidth barSeriesWidth = (ToolDataset.LineWidth) parameterMap.getParameterValue(AggregateDataset.BAR_THICKNESS_PD);
        Color lineSeriesPaint = parameterMap.getParameterValue(AggregateDataset.LINE_COLOR_PD);
        ToolDataset.LineWidth lineSeriesWidth = (ToolDataset.LineWidth) parameterMap.getParameterValue(AggregateDataset.LINE_THICKNESS_PD);
        Color stepSeriesPaint = parameterMap.getParameterValue(AggregateDataset.STEP_COLOR_PD);
        ToolDataset.LineWidth stepSeriesWidth = (ToolDataset.LineWidth) parameterMap.getParameterValue(AggregateDataset.STEP_THICKNESS_PD);
        Color dotSeriesPaint = parameterMap.getParameterValue(AggregateDataset.DOT_COLOR_PD);
        Color mountainOutlinePaint = parameterMap.getParameterValue(AggregateDataset.MOUNTAIN_OUTLINE_COLOR_PD);
        Color mountainAreaPaint = parameterMap.getParameterValue(AggregateDataset.MOUNTAIN_AREA_COLOR_PD);
        ToolDataset.LineWidth mountainOutlineWidth = (ToolDataset.LineWidth) parameterMap.getParameterValue(AggregateDataset.MOUNTAIN_OUTLINE_THICKNESS_PD);
        boolean gridEnabled = parameterMap.getParameterValue(AggregateDataset.GRIDLINES_ENABLED_PD).booleanValue();
        Color gridlinePaint = parameterMap.getParameterValue(AggregateDataset.GRIDLINE_COLOR_PD);

        boolean showOpenPositionEnabled = parameterMap.getParameterValue(AggregateDataset.SHOW_OPEN_POSITION_ENABLED_PD).booleanValue();
        boolean showOpenOrdersEnabled = parameterMap.getParameterValue(AggregateDataset.SHOW_OPEN_ORDERS_ENABLED_PD).booleanValue();
        for (XTPRenderer renderer : renderers) {
            if (renderer instanceof XTPCandlestickRenderer) {
                XTPCandlestickRenderer candlestickRenderer = (XTPCandlestickRenderer) renderer;
                candlestickRenderer.setUpPaint(candleUpPaint);
                candlestickRenderer.setDownPaint(candleDownPaint);
                candlestickRenderer.setSeriesPaint(0, candleSeriesPaint);
                BasicStroke stroke = new BasicStroke(candleSeriesWidth.getWidth(), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 10, null, 0);
                candlestickRenderer.setSeriesStroke(0, stroke);
            }
            if (renderer instanceof XTPBarRenderer) {
                XTPBarRenderer barRenderer = (XTPBarRenderer) renderer;
                barRenderer.setSeriesPaint(0, barSeriesPaint);
                BasicStroke stroke = new BasicStroke(barSeriesWidth.getWidth(), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 10, null, 0);
                barRenderer.setSeriesStroke(0, stroke);
            }
            if (renderer instanceof XTPLineRenderer) {
                XTPLineRenderer lineRenderer = (XTPLineRenderer) renderer;
                lineRenderer.setSeriesPaint(0, lineSeriesPaint);
                BasicStroke stroke = new BasicStroke(lineSeriesWidth.getWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, null, 0);
                lineRenderer.setSeriesStroke(0, stroke);

            }
            if (renderer instanceof XTPStepRenderer) {
                XTPStepRenderer stepRenderer = (XTPStepRenderer) renderer;
                stepRenderer.setSeriesPaint(0, stepSeriesPaint);
                BasicStroke stroke = new BasicStroke(stepSeriesWidth.getWidth(), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 10, null, 0);
                stepRenderer.setSeriesStroke(0, stroke);
            }
            if (renderer instanceof XTPDotRenderer) {
                XTPDotRenderer dotRenderer = (XTPDotRenderer) renderer;
                dotRenderer.setSeriesPaint(0, dotSeriesPaint);
            }
            if (renderer instanceof XTPMountainRenderer) {
                XTPMountainRenderer mountainRenderer = (XTPMountainRenderer) renderer;
                mountainRenderer.setOutlinePaint(mountainOutlinePaint);
                mountainRenderer.setPositivePaint(mountainAreaPaint);
                BasicStroke stroke = new BasicStroke(mountainOutlineWidth.getWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, null, 0);
                mountainRenderer.setBaseStroke(stroke);
            }
        }

        // A null or unknown ID selects the candlestick renderer.
        setCurrentRenderer(parameterMap.getParameterValue(AggregateDataset.RENDERER_ID_PD));
        updateGridlines(gridEnabled, gridlinePaint);
        updateOpenPositionDisplay(showOpenPositionEnabled);
        updateOpenOrdersDisplay(showOpenOrdersEnabled);
    }

	/**
	 * Only instances using this exact parameter map recompute their data; structure listeners are
	 * told either way.
	 */
	private void indicatorDatasetParameterMapUpdated(ParameterMap parameterMap) {
		for (AbstractIndicator.Instance instance : visibleIndicators) {
			if (instance.datasetParameterMap == parameterMap)
				instance.dataset.parameterMapUpdated();
		}

		fireChartStructureUpdated();
	}

	/**
	 * Applies renderer parameter changes, then moves the instance when its hidden or separate
	 * setting no longer matches where it is charted.
	 */
	private void indicatorRendererParameterMapUpdated(ParameterMap parameterMap) {
		for (AbstractIndicator.Instance instance : visibleIndicators) {
			if (instance.rendererParameterMap == parameterMap) {
				instance.renderer.parameterMapUpdated();

				boolean currentlyHidden = (instance.plot == null);
				if (parameterMap.getParameterValue(AbstractIndicator.HIDDEN_PARAMETER_DESCRIPTOR).booleanValue()) {
					if (!currentlyHidden)
						detachIndicatorInstance(instance);
				}
				else {
					boolean currentlySeparate = (instance.plot != mainPlot);
					boolean wantsSeparate = parameterMap.getParameterValue("separate", Boolean.class, false).booleanValue();
					// Detaching and attaching again moves an overlay into its own subplot or back,
					// or shows a hidden indicator.
					if (currentlyHidden || wantsSeparate != currentlySeparate) {
						detachIndicatorInstance(instance);
						attachIndicatorInstance(instance);
					}
				}
			}
		}
	}

	/**
	 * Estimate the timeline length, in milliseconds, of one period of the chart.
	 * For periods of a day or longer this is based on the trading hours and trading days;
	 * otherwise the period's approximate millisecond granularity is used.
	 * 
	 * @return the estimate, or 0 if the chart has no period
	 */
	public long estimatePeriodTimelineValue() {
		HistoryPeriod period = chartData.getPeriod();
		if (period == null) {
			return 0L;
		}
		switch (period.getField()) {
		case Calendar.YEAR:
			return period.getCount() * (timelineClose - timelineOpen) * XTPMain.chart_tradingDaysFromMonday * 4L * 12L;
		case Calendar.MONTH:
			return period.getCount() * (timelineClose - timelineOpen) * XTPMain.chart_tradingDaysFromMonday * 4L;
		case Calendar.WEEK_OF_YEAR:
			return period.getCount() * (timelineClose - timelineOpen) * XTPMain.chart_tradingDaysFromMonday;
		case Calendar.DATE:
			return period.getCount() * (timelineClose - timelineOpen);
		default:
			return chartData.getPeriod().getApproximateMillisecondGranularity();
		}
	}

	/**
	 * Updates the domainAxis timeline to set it to skip off times and days, if
	 * trading is occurring only during specific times of day and/or
	 * on weekdays.
	 */
	private void updateTimeline(int lastUpdatedItemCount) {
		// Millisecond periods count as 0 seconds.
		long periodSeconds =
		        chartData.getPeriod().getField() == Calendar.MILLISECOND
		        ? 0L : chartData.getPeriod().getApproximateSecondGranularity();
		
		// Trading hours are widened only for intraday periods and sessions shorter than a day;
		// trading days are checked only on a full rescan and for periods up to two days.
		boolean tradingTimeCheckEnabled =
		        periodSeconds < 3600 * 24 && timelineClose - timelineOpen < 3600 * 24 * 1000L;
		boolean tradingDaysCheckEnabled =
		        lastUpdatedItemCount == 0 && periodSeconds <= 3600 * 48;
		if (!tradingTimeCheckEnabled && !tradingDaysCheckEnabled) return;
		
		Calendar workCalendar = (Calendar) instrumentExchange.getCalendar().clone();
		
		// Include days collect non-trading days that carry data; exclude days, only with
		// chart_excludeDaysWithoutTicks_enabled, collect trading days without data between two
		// items.
		Set<Long> includeDaysSet = tradingDaysCheckEnabled ? new HashSet<Long>() : null;
		Set<Long> excludeDaysSet = tradingDaysCheckEnabled && XTPMain.chart_excludeDaysWithoutTicks_enabled ? new HashSet<Long>() : null;
		
		// Long.MAX_VALUE marks that no previous item was seen, so the first item starts no gap.
		long lastDay = Long.MAX_VALUE; // start of the end day of the previous item
		boolean changed = false;
		// Starts at the last item merged earlier, as that bar may have grown since.
		int lastUpdatedItemIx = 0 < lastUpdatedItemCount ? lastUpdatedItemCount - 1 : 0;
		for (int i = lastUpdatedItemIx; i < chartData.getItemCount(0); i ++) {
			long itemStartMidnightRelative = chartData.getStartX(0, i).longValue();
			workCalendar.setTimeInMillis(itemStartMidnightRelative);
            // truncate to the start of the day
            HistoryPeriod.clearCalendarFieldsBelow(workCalendar, Calendar.DATE);
            int itemStartDayOfWeek = workCalendar.get(Calendar.DAY_OF_WEEK);
            long itemStartDay = workCalendar.getTimeInMillis(); // begin day
            itemStartMidnightRelative -= itemStartDay; // adjust to be relative to beginning of the day
            // end day, exclusive
            long itemEndMidnightRelative = chartData.getEndX(0, i).longValue() - 1; // exclusive -> inclusive
            workCalendar.setTimeInMillis(itemEndMidnightRelative);
            // truncate to the start of the day
            HistoryPeriod.clearCalendarFieldsBelow(workCalendar, Calendar.DATE);
            int itemEndDayOfWeek = workCalendar.get(Calendar.DAY_OF_WEEK);
            long itemEndDay = workCalendar.getTimeInMillis(); // end day
            itemEndMidnightRelative -= itemEndDay; // and adjust to be relative to beginning of the day
            
            // widen the trading hours if the item lies outside them
            if (tradingTimeCheckEnabled) {
                // Adjust values to be time offsets since timelineOpen
                long itemStartOpenRelative = (itemStartMidnightRelative + 24 * 3600 * 1000L - timelineOpen) % (24 * 3600 * 1000L);
                long itemEndOpenRelative = (itemEndMidnightRelative + 24 * 3600 * 1000L - timelineOpen) % (24 * 3600 * 1000L);
                long openDuration = timelineClose - timelineOpen;
				boolean decreaseOpen = false;
                boolean increaseClose = false;
                // Start inside the session and end past the close extends the close. An end
                // wrapping back before the start spans all off hours and opens the whole day.
                // Start outside with the end inside moves the open. An end wrapping around moves
                // both. Both ends in the same gap are settled by neighbouring non-trading days or
                // the nearer edge.
                if (itemStartOpenRelative < openDuration) {
                    if (openDuration < itemEndOpenRelative) {
                        increaseClose = true;
                    } else if (itemEndOpenRelative <= itemStartOpenRelative) {
                        // This is a wrap-around interval, set it to all-inclusive
                        timelineClose = timelineOpen + (24 * 3600 * 1000L);
                        changed = true;
                    }
                } else {
                    if (itemEndOpenRelative <= openDuration) {
                        decreaseOpen = true;
                    } else if (itemEndOpenRelative <= itemStartOpenRelative) {
                        decreaseOpen = true;
                        increaseClose = true;
                    } else {
                        // An item before the open on a day that follows a non-trading day, such as
                        // Monday morning with a five-day week, widens the open.
                        if (itemStartMidnightRelative < timelineOpen) {
                            workCalendar.setTimeInMillis(itemStartDay);
                            workCalendar.add(Calendar.DATE, -1);
                            if (!isTradingDay(workCalendar.get(Calendar.DAY_OF_WEEK))) {
                                decreaseOpen = true;
                            }
                        }
                        // An item after the close on a day before a non-trading day widens the
                        // close.
                        if (!decreaseOpen && timelineClose < itemEndMidnightRelative) {
                            workCalendar.setTimeInMillis(itemEndDay);
                            workCalendar.add(Calendar.DATE, 1);
                            if (!isTradingDay(workCalendar.get(Calendar.DAY_OF_WEEK))) {
                                increaseClose = true;
                            }
                        }
                        // Example with 9:00 to 17:30 on a Tuesday: an item from 8:55 to 9:00 lies
                        // 300000 ms before the open but 55799999 ms after the close, so the open
                        // moves.
                        if (!decreaseOpen && !increaseClose) {
                            long distanceToOpen = 24 * 3600 * 1000L - itemStartOpenRelative;
                            long distanceToClose = itemEndOpenRelative - openDuration;
                            if (distanceToOpen < distanceToClose) {
                                decreaseOpen = true;
                            } else {
                                increaseClose = true;
                            }
                        }
                    }
                }
                if (decreaseOpen) {
    				changed = true;
                    // The open is rounded down to five minutes: an item starting 8:57:30
                    // (32250000) leaves 150000, so the open becomes 8:55.
                    long rem = itemStartMidnightRelative % TIMELINE_EXTENSION_GRANULARITY;
                    timelineOpen = itemStartMidnightRelative - rem;
                    if (timelineClose <= timelineOpen) {
                        timelineClose += 24 * 3600 * 1000L;
                    }
                }
                if (increaseClose) {

    				changed = true;
                    // The close is rounded up to five minutes: an inclusive end of 17:31:59.999
                    // (63119999) becomes 63419998, minus 119998 gives 63300000, i.e. 17:35.
                    itemEndMidnightRelative += TIMELINE_EXTENSION_GRANULARITY - 1;
                    long rem = itemEndMidnightRelative % TIMELINE_EXTENSION_GRANULARITY;
                    timelineClose = itemEndMidnightRelative - rem;
                    if (timelineClose <= timelineOpen) {
                        timelineClose += 24 * 3600 * 1000L;
                    }
                }
                // Once the session covers a full day, it is normalised to 0:00–24:00 and no longer
                // widened; the loop ends early unless trading days are still being collected.
                if (24 * 3600 * 1000L <= timelineClose - timelineOpen) {
                    tradingTimeCheckEnabled = false;
                    if (timelineOpen != 0 || timelineClose != 24 * 3600 * 1000L) {
                        changed = true;
                        // Covers one day, use 0:00-24:00 to make displaying the timeline easier
                        timelineOpen = 0;
                        timelineClose = 24 * 3600 * 1000L;
                    }
                    if (!tradingDaysCheckEnabled) {
                        break; // we have nothing more to compute here for sure
                    }
                }
            }
            
            if (includeDaysSet != null) {
                // Example with a five-day week: an item lying wholly on a Saturday, or spanning
                // Saturday into Sunday, puts those days on the timeline.
                if (itemStartDay == itemEndDay && !isTradingDay(itemStartDayOfWeek)) {
                    includeDaysSet.add(itemStartDay);
                } else if (itemStartDay != itemEndDay && !isTradingDay(itemStartDayOfWeek) && !isTradingDay(itemEndDayOfWeek)) {
                    includeDaysSet.add(itemStartDay);
                    includeDaysSet.add(itemEndDay);
                }
            }
            
            if (excludeDaysSet != null) {
                // Walks the days after the previous item's end day up to this item's start day;
                // trading days among them had no item and are excluded. Items on Thursday and
                // Monday exclude Friday, while the weekend is skipped as non-trading.
                if (lastDay != Long.MAX_VALUE) {
					 workCalendar.setTimeInMillis(lastDay + 24 * 3600 * 1000L);
					 while (workCalendar.getTimeInMillis() < itemStartDay) {
						 if (isTradingDay(workCalendar.get(Calendar.DAY_OF_WEEK))) {
							 excludeDaysSet.add(workCalendar.getTimeInMillis());
						 }
						 workCalendar.add(Calendar.DATE, 1);
					 }
                }
                lastDay = itemEndDay;
            }
		}

		if (includeDaysSet != null) {
			// Each scan replaces the previous arrays wholly, and any day found marks the timeline
			// as changed.
			timelineIncludeDays = new long[includeDaysSet.size()];
			int i = 0;
			for (long day : includeDaysSet)
				timelineIncludeDays[i ++] = day;
			if (i > 0) {
				changed = true;
			}
		}

		if (excludeDaysSet != null) {
			timelineExcludeDays = new long[excludeDaysSet.size()];
			int i = 0;
			for (long day : excludeDaysSet)
				timelineExcludeDays[i ++] = day;
			if (i > 0) {
				changed = true;
			}
		}

		if (changed) {
			// With updating true the timeline uses the widened fields instead of the exchange's
			// trading hours.
			domainAxis.setTimeline(ChartManager.getTimeline(instrumentExchange, this, true));
		}
	}
}
