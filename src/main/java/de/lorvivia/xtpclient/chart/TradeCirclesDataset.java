/*
 * Groups the trades of a TradesModel into circles keyed by period start and price, keeping
 * separate buy and sell sums, and exposes them as one XYSeries sorted by time, then price. The
 * trades model's listener rebuilds that series from all single trades and then calls recreate.
 * recreate compares the base dataset's instrument exchange, range, period and filter by reference
 * against cached copies. When any of them differs, it drops the series and passes the new range
 * and filter to the trades model.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.toolkit.MultiKey2;
import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.TradesModel;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class TradeCirclesDataset extends AbstractIndicatorDataset {

	/**
	 * One point on the chart at period start and price, carrying the summed buy and sell sizes;
	 * time and price are repeated as plain doubles for direct access by the renderer and the sort.
	 */
	public static class TradeCircle extends XYDataItem {
		public final double time;
		public final double price;
		public final long buySize;
		public final long sellSize;
		
		public TradeCircle(long time, double price, long buySize, long sellSize) {
			super(time, price);
			this.time = time;
			this.price = price;
			this.buySize = buySize;
			this.sellSize = sellSize;
		}
	}
	
	/**
	 * Returns an empty map when there is no instrument exchange. Otherwise each trade's changed
	 * time is mapped to its period start, and its size is added to the circle for that key.
	 * Because the fields are final, a repeated key replaces the old circle with a new one holding
	 * the running sums. Example: buys of 100 and 50 and a sell of 30, all at 10.5 in one period,
	 * end as a single circle with buySize 150 and sellSize 30.
	 */
	private static MultiKeyHashMap2<Long, Double, TradeCircle> buildTradeMap(List<TradesModel.Trade> trades,
			InstrumentExchange instrumentExchange, HistoryPeriod period) {

		MultiKeyHashMap2<Long, Double, TradeCircle> tradeMap = new MultiKeyHashMap2<Long, Double, TradeCircle>();

		if (instrumentExchange != null) {
			// Works on a clone, so calendar changes made while computing period starts stay off
			// the exchange's own instance.
			Calendar calendar = (Calendar) instrumentExchange.getCalendar().clone();
			for (int i=0; i<trades.size(); i++) {
				TradesModel.Trade trade = trades.get(i);
				long periodTime = period.getStartTime(calendar, trade.e.getChangedTime());
				
				MultiKey2<Long, Double> key =
					new MultiKey2<Long, Double>(
							Long.valueOf(periodTime),
							Double.valueOf(trade.e.getPrice()));
				
				TradeCircle oldCircle = tradeMap.get(key);
				long buySize = oldCircle == null ? 0 : oldCircle.buySize;
				long sellSize = oldCircle == null ? 0 : oldCircle.sellSize;
				
				long size = trade.e.getSize();
				
				// Order.TYPE_SELL is a sell, everything else counts as buy
				if (trade.o.getType() == Order.TYPE_SELL) {
					sellSize += size;
				}
				else {
					buySize += size;
				}
				
				tradeMap.put(key, new TradeCircle(periodTime, trade.e.getPrice(), buySize, sellSize));
			}
		}
		
		return tradeMap;
	}

	/**
	 * These four hold the base dataset parameters last seen by recreate and are compared by
	 * reference, not equality.
	 */
	private HistoryPeriod period;
	private CompositeOrderFilterer filter;
	private InstrumentExchange instrumentExchange;
	private HistoryRange range;
	private TradesModel tm;
	/**
	 * Null means there is nothing to show, and createSeries then returns null.
	 */
	private XYSeries tradeCirclesSeries;
	
	
	public TradeCirclesDataset(AbstractIndicator indicator,
			final AggregateDataset baseDataset, ParameterMap parameterMap,
			OrderManager orderManager) {
		
		super(indicator, baseDataset, parameterMap);
		this.tm = new TradesModel(orderManager);
		tm.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// Rebuild the trade circles series to reflect new trades
				MultiKeyHashMap2<Long, Double, TradeCircle> tradeMap =
					buildTradeMap(
						TradeCirclesDataset.this.tm.getAllSingleTrades(),
						baseDataset.getInstrumentExchange(),
						baseDataset.getPeriod());
				
				List<TradeCircle> tradeCircles = new ArrayList<TradeCircle>(tradeMap.values());
				
				// Sort trade circles by time and price
				Collections.sort(tradeCircles, new Comparator<TradeCircle>() {
					@Override
					public int compare(TradeCircle o1, TradeCircle o2) {
						if (o1.time < o2.time)
							return -1;
						if (o1.time > o2.time)
							return 1;
						if (o1.price < o2.price)
							return -1;
						if (o1.price > o2.price)
							return 1;
						return 0;
					}
				});
				
				// A fresh series is built each time instead of editing the old one, so the
				// circles' order comes from the sort above.
				tradeCirclesSeries = new XYSeries("TC");
				
				// Storing the period just used means recreate does not treat it as a change. The
				// other cached parameters keep their old values.
				period = baseDataset.getPeriod();
				
				for (TradeCircle tc : tradeCircles) {
					tradeCirclesSeries.add(tc);
				}

				// Hands the new series to the superclass through createSeries, along the unchanged
				// or reload path.
				recreate();
			}
		});
		
		// On this first full call the cached parameters are still null, so a base dataset with an
		// exchange takes the reload branch.
		recreate();
		
	}

	/**
	 * Only series 0 exists. Any other series index, or no series yet, yields null; item indexes
	 * the time-then-price sorted series.
	 */
	public TradeCircle getTradeCircle(int series, int item) {
		
		if (series > 0 || tradeCirclesSeries == null) {
			return null;
		}
		
		return (TradeCircle) tradeCirclesSeries.getDataItem(item);
	}
	
	/* (non-Javadoc)
	 * @see de.lorvivia.xtpclient.chart.AbstractIndicatorDataset#recreate()
	 */
	@Override
	protected void recreate() {
		
		if (tm == null) {
			// Called from constructor, nothing to do here
			return;
		}
		
		// Check whether base dataset parameters changed
		if (baseDataset.getInstrumentExchange() == null) {
			// Without an exchange, the cached exchange and the series are cleared, so the chart
			// shows nothing.
			instrumentExchange = null;
			tradeCirclesSeries = null;
			
			super.recreate();
		}
		else if (
				baseDataset.getInstrumentExchange() == instrumentExchange &&
				baseDataset.getRange() == range &&
				baseDataset.getPeriod() == period &&
				baseDataset.getFilter() == filter) {
			
			// Nothing relevant changed, so the current series is kept.
			super.recreate();
		}
		else {
			// Parameters changed, reload the trades
			instrumentExchange = baseDataset.getInstrumentExchange();
			range = baseDataset.getRange();
			period = baseDataset.getPeriod();
			filter = baseDataset.getFilter();
			
			// Dropped before super.recreate so stale circles from the old parameters are not shown
			// until the listener rebuilds the series.
			tradeCirclesSeries = null;
			
			super.recreate();
			tm.setRangeAndFilter(range, filter);
		}
	}
	
	@Override
	public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
		// Ignores its arguments and only wraps the series built by the listener.
		return tradeCirclesSeries == null ? null : new XYSeries[] { tradeCirclesSeries };
	}
	
	/**
	 * @return the period
	 */
	public HistoryPeriod getPeriod() {
		return period;
	}
	
}
