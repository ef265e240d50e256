/*
 * Holds one price series of time aggregates for a JFreeChart chart and serves it through the OHLC,
 * interval XY and domain-info interfaces. Callers append items with addHistAggregate, replace the
 * newest with updateLastHistAggregate, and empty the series with clear; the start and end fields
 * follow each of these calls. Each item derives its end time from the dataset's period and
 * calendar, so setPeriod and setCalendar must be called before any end time, duration or toString
 * is read. findAggregateByTime binary-searches on start times, so items must be appended in
 * ascending time order. The static descriptors define the renderer settings kept in
 * rendererParameterMap.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.AlphaColor;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistAggregate;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryProvider;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.AlphaColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.BooleanParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;
import de.lorvivia.xtpclient.chart.parameters.SelectionParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.StringParameterDescriptor;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.marketdata.Ticker;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jfree.data.DomainInfo;
import org.jfree.data.DomainOrder;
import org.jfree.data.Range;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.general.DatasetUtilities;

/**
 * A single series (getSeriesCount is 1) in which X is the aggregate's start time, Y is its close,
 * the X interval runs from start to end time, and the Y interval runs from low to high.
 */
@SuppressWarnings("rawtypes")
public class AggregateDataset extends AbstractXYDataset implements OHLCDataset, IntervalXYDataset, DomainInfo {
    /**
     * Each descriptor pairs a parameter key, a message key for its display name and a default
     * taken from the skin or given here.
     */
    public static final ColorParameterDescriptor CANDLESTICK_UP_COLOR_PD = new ColorParameterDescriptor("renderer.candlestick.upPaint",
            "AggregateDataset.upwardParameterName", XTPSkin.getInstance().getChartCandlestickUpFill());
    public static final ColorParameterDescriptor CANDLESTICK_WICK_COLOR_PD = new ColorParameterDescriptor("renderer.candlestick.wickPaint",
            "AggregateDataset.wicksParameterName", XTPSkin.getInstance().getChartCandlestickOutline());
    public static final ColorParameterDescriptor CANDLESTICK_DOWN_COLOR_PD = new ColorParameterDescriptor("renderer.candlestick.downPaint",
            "AggregateDataset.downwardParameterName", XTPSkin.getInstance().getChartCandlestickDownFill());
    /**
     * Line widths for every renderer choose from the same ToolDataset.LineWidth options and
     * default to NORMAL.
     */
    public static final SelectionParameterDescriptor CANDLESTICK_THICKNESS_PD = new SelectionParameterDescriptor("renderer.candlestick.lineWidth",
            "ToolDataset.lineWidthName", ToolDataset.LineWidth.NORMAL, ToolDataset.LineWidth.OPTIONS);
    
    public static final ColorParameterDescriptor BAR_COLOR_PD = new ColorParameterDescriptor("renderer.bar.paint",
            "AggregateDataset.barColorParameterName", XTPSkin.getInstance().getChartBar());
    public static final SelectionParameterDescriptor BAR_THICKNESS_PD = new SelectionParameterDescriptor("renderer.bar.lineWidth",
            "ToolDataset.lineWidthName", ToolDataset.LineWidth.NORMAL, ToolDataset.LineWidth.OPTIONS);
    
    public static final ColorParameterDescriptor LINE_COLOR_PD = new ColorParameterDescriptor("renderer.line.paint",
            "AggregateDataset.lineColorParameterName", XTPSkin.getInstance().getChartLine());
    public static final SelectionParameterDescriptor LINE_THICKNESS_PD = new SelectionParameterDescriptor("renderer.line.lineWidth",
            "ToolDataset.lineWidthName", ToolDataset.LineWidth.NORMAL, ToolDataset.LineWidth.OPTIONS);
    
    public static final ColorParameterDescriptor STEP_COLOR_PD = new ColorParameterDescriptor("renderer.step.paint",
            "AggregateDataset.stepColorParameterName", XTPSkin.getInstance().getChartStep());
    public static final SelectionParameterDescriptor STEP_THICKNESS_PD = new SelectionParameterDescriptor("renderer.step.lineWidth",
            "ToolDataset.lineWidthName", ToolDataset.LineWidth.NORMAL, ToolDataset.LineWidth.OPTIONS);
    
    public static final ColorParameterDescriptor DOT_COLOR_PD = new ColorParameterDescriptor("renderer.dot.paint",
            "AggregateDataset.dotColorParameterName", XTPSkin.getInstance().getChartDot());
    
    public static final AlphaColorParameterDescriptor MOUNTAIN_OUTLINE_COLOR_PD = new AlphaColorParameterDescriptor("renderer.mountain.outlinePaint",
            "AggregateDataset.outlineParameterName", new AlphaColor(XTPSkin.getInstance().getChartMountainOutline()));
    public static final AlphaColorParameterDescriptor MOUNTAIN_AREA_COLOR_PD = new AlphaColorParameterDescriptor("renderer.mountain.areaPaint",
            "AggregateDataset.areaParameterName", new AlphaColor(XTPSkin.getInstance().getChartMountainArea()));
    public static final SelectionParameterDescriptor MOUNTAIN_OUTLINE_THICKNESS_PD = new SelectionParameterDescriptor("renderer.mountain.outlineWidth",
            "ToolDataset.lineWidthName", ToolDataset.LineWidth.NORMAL, ToolDataset.LineWidth.OPTIONS);
    
    public static final StringParameterDescriptor RENDERER_ID_PD = new StringParameterDescriptor("rendererID",
            "AggregateDataset.rendererParameterName", "candlestick");
    
    public static final AlphaColorParameterDescriptor MAIN_PLOT_BACKGROUND_PD = new AlphaColorParameterDescriptor("renderer.mainPlot.backgroundPaint",
            "AggregateDataset.mainPlotBackgroundParameterName", new AlphaColor(XTPSkin.getInstance().getChartPlotBackground()));
    public static final BooleanParameterDescriptor GRIDLINES_ENABLED_PD = new BooleanParameterDescriptor("renderer.mainPlot.gridlinesEnabled",
            "AggregateDataset.gridlinesEnabledParameterName", Boolean.TRUE);
    public static final AlphaColorParameterDescriptor GRIDLINE_COLOR_PD = new AlphaColorParameterDescriptor("renderer.mainPlot.gridlinePaint",
            "AggregateDataset.gridlineColorParameterName", new AlphaColor(Color.LIGHT_GRAY));
    
    /**
     * The display-position label has no default, and these three descriptors are added to the
     * renderer array only when XTPMain.customer_cd is set.
     */
    public static final StringParameterDescriptor DISPLAY_POSITION_LABEL_PD = new StringParameterDescriptor("options.mainPlot.displayPositionLabel", "AggregateDataset.displayPositionLabelText", null);
    public static final BooleanParameterDescriptor SHOW_OPEN_POSITION_ENABLED_PD = new BooleanParameterDescriptor("options.mainPlot.showOpenPositionEnabled",
            "AggregateDataset.showOpenPositionEnabledParameterName", Boolean.TRUE);
    public static final BooleanParameterDescriptor SHOW_OPEN_ORDERS_ENABLED_PD = new BooleanParameterDescriptor("options.mainPlot.showOpenOrdersEnabled",
            "AggregateDataset.showOpenOrdersEnabledParameterName", Boolean.TRUE);

    /**
     * This field must stay below every descriptor it collects, because static fields initialise in
     * source order and any descriptor declared after it would still be null inside the array.
     */
    public static final ParameterDescriptor<?>[] RENDERER_PARAMETER_DESCRIPTORS = createRendererParameterDescriptors();

    /**
     * Builds the base list of 18 descriptors; in the customer_cd case it reorders two of them and
     * appends three more, so the array holds 21.
     */
    private static ParameterDescriptor<?>[] createRendererParameterDescriptors() {
        ParameterDescriptor<?>[] descriptors = new ParameterDescriptor<?>[] {
                CANDLESTICK_UP_COLOR_PD,
                CANDLESTICK_WICK_COLOR_PD, 
                CANDLESTICK_DOWN_COLOR_PD,
                CANDLESTICK_THICKNESS_PD,
                
                BAR_COLOR_PD,
                BAR_THICKNESS_PD,
                
                LINE_COLOR_PD,
                LINE_THICKNESS_PD,
                
                STEP_COLOR_PD,
                STEP_THICKNESS_PD,
                
                DOT_COLOR_PD,
                
                MOUNTAIN_OUTLINE_COLOR_PD,
                MOUNTAIN_AREA_COLOR_PD,
                MOUNTAIN_OUTLINE_THICKNESS_PD,
                
                RENDERER_ID_PD,
                
                MAIN_PLOT_BACKGROUND_PD,
                GRIDLINES_ENABLED_PD, GRIDLINE_COLOR_PD
        };
        
        if(XTPMain.customer_cd) {
            // Swapping slots 1 and 2 puts the down colour before the wick colour; the same
            // descriptors stay in the array and only their order changes.
            descriptors[1] = CANDLESTICK_DOWN_COLOR_PD;
            descriptors[2] = CANDLESTICK_WICK_COLOR_PD;
            
            ParameterDescriptor<?>[] displayPositionDescriptors = new ParameterDescriptor<?>[] {DISPLAY_POSITION_LABEL_PD, SHOW_OPEN_POSITION_ENABLED_PD, SHOW_OPEN_ORDERS_ENABLED_PD};
            // Arrays.copyOf grows the array to 18 + 3 = 21 with null tail slots, which arraycopy
            // then fills with the three display descriptors.
            int baseDescriptorsLength = descriptors.length;
            descriptors = Arrays.copyOf(descriptors, baseDescriptorsLength + displayPositionDescriptors.length);
            System.arraycopy(displayPositionDescriptors, 0, descriptors, baseDescriptorsLength, displayPositionDescriptors.length);
        }
        
        return descriptors;
    }

    /**
     * Backs the single series; findAggregateByTime's binary search depends on it staying sorted by
     * start time.
     */
    private final List<AggregateDataItem> aggregateTicks = new ArrayList<>();
    /**
     * The calendar and period are not used on their own here; items read them through the
     * enclosing instance to compute end times and durations.
     */
    private Calendar calendar;
    private HistoryPeriod period;
    private HistoryRange range;
    private CompositeOrderFilterer filter;
    private AbsoluteHistoryRange absoluteRange;
    private InstrumentExchange instrumentExchange;
    private HistoryProvider histProvider;
    private Ticker ticker;
    /**
     * Start and end begin at the opposite extremes so that the first addHistAggregate sets both
     * through min and max; getDomainRange treats start == Long.MAX_VALUE as "no data yet".
     */
    private long start = Long.MAX_VALUE;
    private long end = Long.MIN_VALUE;
    /**
     * The map starts from the descriptor defaults. setRendererParameterMap replaces it by
     * reference, so later changes to the caller's map show up here.
     */
    private ParameterMap rendererParameterMap = new ParameterMap(RENDERER_PARAMETER_DESCRIPTORS);

	/**
	 * A non-static inner class, so every item reads period and calendar from its owning dataset at
	 * the time an end time or duration is asked for.
	 */
	public class AggregateDataItem {
		private HistAggregate histAggregate;
		/**
		 * Null until getEndTime runs for the first time, and then kept.
		 */
		private Long endTime;

		public AggregateDataItem(HistAggregate histAggregate) {
			this.histAggregate = histAggregate;
		}

		public double getHighAsPrimitiveDouble() {
			return histAggregate.getHigh();
		}

		public Double getHigh() {
			return histAggregate.getHighAsDouble();
		}

		public double getLowAsPrimitiveDouble() {
			return histAggregate.getLow();
		}

		public Double getLow() {
			return histAggregate.getLowAsDouble();
		}

		public double getOpenAsPrimitiveDouble() {
			return histAggregate.getOpen();
		}

		public Double getOpen() {
			return histAggregate.getOpenAsDouble();
		}

		public double getCloseAsPrimitiveDouble() {
			return histAggregate.getClose();
		}

		public Double getClose() {
			return histAggregate.getCloseAsDouble();
		}

		public double getVolumeAsPrimitiveDouble() {
			return histAggregate.getVolume();
		}

		public Long getVolume() {
			return histAggregate.getVolumeAsLong();
		}

		public Long getStartTime() {
			return histAggregate.getTimeAsLong();
		}
		
		/**
		 * Computed fresh on every call, unlike getEndTime. Both arguments are ignored.
		 */
		public long getDuration(int series, int item) {
			long time  = histAggregate.getTime();
			
			return period.getNextTime(calendar, time) - time;
		}

		public Long getEndTime() {
			// The end time is computed once and cached. A later setPeriod or setCalendar does not
			// change an end time that was already read, but getDuration still picks up the new
			// values.
			if(endTime == null) {
				endTime = period.getNextTime(calendar, histAggregate.getTime());
			}
			
			return endTime;
		}
		
		@Override
		public String toString() {
			// Calls getEndTime, so printing an item before a period and calendar are set will use
			// whatever those fields hold.
			return "Start: " + new Date(getStartTime()) + ", End: " + new Date(getEndTime());
		}
	}
    
    public void setRendererParameterMap(ParameterMap rendererParameterMap) {
    	this.rendererParameterMap = rendererParameterMap;
    }
    
    public ParameterMap getRendererParameterMap() {
    	return rendererParameterMap;
    }
    
    public HistoryPeriod getPeriod() {
        return period;
    }
    
    public HistoryRange getRange() {
        return range;
    }
    
    public void setRange(HistoryRange range) {
        this.range = range;
    }

    public void setPeriod(HistoryPeriod period) {
        this.period = period;
    }
    
    public CompositeOrderFilterer getFilter() {
        return filter;
    }
    
    public void setFilter(CompositeOrderFilterer filter) {
        this.filter = filter;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }
    
    public HistoryProvider getHistoryProvider() {
    	return histProvider;
    }
    
    public void setHistProvider(HistoryProvider histProvider) {
		this.histProvider = histProvider;
	}
    
    public InstrumentExchange getInstrumentExchange() {
    	return instrumentExchange;
    }
    
    public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
		this.instrumentExchange = instrumentExchange;
	}
    
    public AbsoluteHistoryRange getAbsoluteRange() {
        return absoluteRange;
    }

    public void setAbsoluteRange(AbsoluteHistoryRange absoluteRange) {
        this.absoluteRange = absoluteRange;
    }
    
    public Ticker getTicker() {
        return ticker;
    }

    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
    }

    /**
     * The series index is ignored because all items belong to the one series.
     */
    AggregateDataItem get(int series, int item) {
    	return aggregateTicks.get(item);
    }
    
    /**
     * Appends without checking order. The first call sets both start and end to that time: with
     * the fields at their extremes, min and max each give 1000 for an aggregate at 1000.
     */
    public void addHistAggregate(HistAggregate histAggregate) {
    	aggregateTicks.add(new AggregateDataItem(histAggregate));
        start = Math.min(start, histAggregate.getTime());
        end = Math.max(end, histAggregate.getTime());
    }
    
    /**
     * The list must hold at least one item, since on an empty list set(-1) throws
     * IndexOutOfBoundsException. Only end is widened here and start is left as it is.
     */
    public void updateLastHistAggregate(HistAggregate histAggregate) {
    	aggregateTicks.set(aggregateTicks.size() - 1, new AggregateDataItem(histAggregate));
        end = Math.max(end, histAggregate.getTime());
    }
    
    /**
     * Resets start and end to their sentinels so getDomainRange returns null again.
     */
    public void clear() {
    	aggregateTicks.clear();
        start = Long.MAX_VALUE;
        end = Long.MIN_VALUE;
    }

    /**
     * Liefert den Index des Aggregates in der Datenreihe, welches den gegebenen
     * Zeitstempel enthält, also zw. dem Start und dem Endzeitpunkt liegt.
     * 
     * @param millis Zeitstempel
     * @return Index (0-Basiert) oder -1, falls kein bestimmtes Aggegat gefunden
     * wurde
     */
    public int findAggregateByTime(final long millis) {
         // Besides saving work, this guard is needed: a time before the first start would give
         // insertion point 0, and the adjustment below would then produce index -1.
         if(aggregateTicks.isEmpty() || millis < start) {
             return -1;
         }
         
         // binarySearch compares list items against the Long key, so the comparator turns either
         // kind of argument into a start time before comparing.
         int i = Collections.binarySearch(aggregateTicks, millis, new Comparator<Object>() {
             @Override
             public int compare(Object o1, Object o2) {
            	 return getTime(o1).compareTo(getTime(o2));
             }
             
             private Long getTime(Object o) {
            	 if(o instanceof AggregateDataItem) {
            		 return ((AggregateDataItem)o).getStartTime();
            	 }  else {
            		 return (Long) o;
            	 }
             }
         });
         
         // A miss returns -(insertion point) - 1, and -2 - i turns that into the item just before
         // the insertion point. Example: starts 1000, 2000, 3000 and millis 2500 give -3, so i =
         // 1, the item starting at 2000.
         if(i < 0) {
             i = -2 - i;
         }
         
         // Rejects times in a gap after the chosen item or past the last item. With a period of
         // 1000, millis 5000 gives i = 2, whose end of 4000 is at or below 5000, so the result is
         // -1.
         if(aggregateTicks.get(i).getEndTime() <= millis) {
             return -1;
         }
         
         return i;
    }
    
    public double getCloseValue(int series, int item) {
        return get(series, item).getCloseAsPrimitiveDouble();
    }
    
    public Number getClose(int series, int item) {
    	return get(series, item).getClose();
    }

    public double getHighValue(int series, int item) {
    	return get(series, item).getHighAsPrimitiveDouble();
    }
    
    public Number getHigh(int series, int item) {
    	return get(series, item).getHigh();
    }

    /**
     * Ignores the series index and reports the size of the one list.
     */
    public int getItemCount(int series) {
        return aggregateTicks.size();
    }

    public int getSeriesCount() {
        return 1;
    }

    public String getSeriesName(int series) {
        return Messages.getString("AggregateDataset.priceSeriesName");
    }

    public double getLowValue(int series, int item) {
    	return get(series, item).getLowAsPrimitiveDouble();
    }
    
    public Number getLow(int series, int item) {
    	return get(series, item).getLow();
    }

    public double getOpenValue(int series, int item) {
    	return get(series, item).getOpenAsPrimitiveDouble();
    }
    
    public Number getOpen(int series, int item) {
    	return get(series, item).getOpen();
    }
    
    public double getVolumeValue(int series, int item) {
    	return get(series, item).getVolumeAsPrimitiveDouble();
    }

    public Number getVolume(int series, int item) {
        return get(series, item).getVolume();
    }

    /**
     * X is the aggregate's start time, which is also the value that findAggregateByTime searches
     * on.
     */
    public Number getX(int series, int item) {
    	return get(series, item).getStartTime();
    }
    
    public double getXValue(int series, int item) {
        return getX(series, item).doubleValue();
    }
    
    /**
     * Y is the close price, so line and step style plots trace closes.
     */
    public Number getY(int series, int item) {
    	return get(series, item).getClose();
    }

    public double getYValue(int series, int item) {
        return getY(series, item).doubleValue();
    }

    /**
     * The interval ends at the cached end time, which is the period's next time after the start,
     * so bar widths follow the period.
     */
    public double getEndXValue(int series, int item) {
    	return get(series, item).getEndTime().doubleValue();
    }
    
    public Number getEndX(int series, int item) {
    	return get(series, item).getEndTime();
    }
    
    /**
     * The Y interval reuses the high here and the low in the start-Y methods, so interval
     * renderers span each aggregate's full price range.
     */
    public double getEndYValue(int series, int item) {
    	return get(series, item).getHighAsPrimitiveDouble();
    }

    public Number getEndY(int series, int item) {
        return get(series, item).getHigh();
    }
    
    public double getStartXValue(int series, int item) {
    	return get(series, item).getStartTime().doubleValue();
    }
    
    public Number getStartX(int series, int item) {
    	return get(series, item).getStartTime();
    }
    
    public double getStartYValue(int series, int item) {
    	return get(series, item).getLowAsPrimitiveDouble();
    }
    
    public Number getStartY(int series, int item) {
        return get(series, item).getLow();
    }   
    
    /**
     * Overridden only to widen the access to public, so that code outside the dataset can notify
     * listeners after adding or updating items.
     */
    @Override
    public void fireDatasetChanged() {
    	super.fireDatasetChanged();
    }

    /**
     * Returns null while start still holds its sentinel, meaning no data. The range covers start
     * times only, so the last aggregate's end time is not included.
     */
    public Range getDomainRange() {
    	if(start == Long.MAX_VALUE) {
    		return null;
    	} else {
    		return new Range(start, end);
    	}
    }

    /**
     * With no items this returns the Long.MIN_VALUE sentinel (and the minimum returns
     * Long.MAX_VALUE) instead of null.
     */
    public Number getMaximumDomainValue() {
        return end;
    }

    public Number getMinimumDomainValue() {
        return start;
    }

    /**
     * Recomputed by scanning every item on each call, with no cached result.
     */
    public Range getValueRange() {
        return DatasetUtilities.iterateXYRangeExtent(this);
    }

    /**
     * Reports no guaranteed order to JFreeChart, although findAggregateByTime itself relies on
     * ascending start times.
     */
    @Override
    public DomainOrder getDomainOrder() {
        return DomainOrder.NONE;
    }
}
