/*
 * Builds pivot-point levels (pivot, two resistances, two supports) for the time span of a chart's
 * base dataset from a separately loaded history of day aggregates. createSeries works out the day
 * range it needs from the base dataset. It then either asks for a reload or recomputes from the
 * history already loaded. Reloads are queued through triggerUpdate onto the Swing event thread;
 * when the day history manager reports completion, the series are rebuilt there and listeners are
 * notified. lastResults holds the latest computed series and is added again whenever series are
 * recreated, while the current* fields remember what was last requested so that a reload happens
 * only when provider, name or needed range change.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.AggregateHistory;
import de.lorvivia.toolkit.history.HistAggregate;
import de.lorvivia.toolkit.history.HistoryManager;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryProvider;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.util.Calendar;

import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYSeries;

/**
 * Dataset to create PPT data for an AggregateDataset.
 */
public class PPTDataset extends AbstractIndicatorDataset {
	
	/**
	 * Period passed with every range request made to the day history manager.
	 */
	public static final HistoryPeriod ONE_DAY_PERIOD = new HistoryPeriod(5, 1);

	private HistoryProvider historyProvider = null;
	/**
	 * Start and end of the range last requested from the day history manager; both begin at
	 * Long.MAX_VALUE, so the first check against a wanted range finds it uncovered.
	 */
	private long currentStartTime = Long.MAX_VALUE;
	/**
	 * Day range wanted now, from five calendar days before the first chart day to the chart end;
	 * an endTime of Long.MAX_VALUE means the chart range ends now.
	 */
	private long startTime = Long.MAX_VALUE;
	private long currentEndTime = Long.MAX_VALUE;
	private long endTime = Long.MAX_VALUE;

	/**
	 * First chart day, truncated to midnight in the provider's calendar, and the end x of the last
	 * chart item, passed to createPPT as its startTime and endTime.
	 */
	private double cdStartTime;
	private double cdEndTime;
	
	private String currentName;
	private String name;

	/**
	 * Series from the last createPPT run, read by createSeries and by the completion callback on
	 * the event thread.
	 */
	private XYSeries[] lastResults;
	
	private HistoryManager.AggregateHistoryManager dayHistoryManager;

	/**
	 * Set while a reallyUpdateDayHistory call is queued, so repeated triggers before it runs post
	 * only one.
	 */
	private boolean needsUpdate;

	// Stays false while the super constructor runs, so its recreate() call is skipped
	private boolean initialised = true;
	
	/**
	 * Walks the day aggregates in order, and for each complete day plots its levels from the next
	 * day on, as steps: before a new value at x the previous one is repeated at x-1, so the line
	 * stays flat up to the change. Example: high 110, low 90, close 100 give P 100, R1 110, S1 90,
	 * R2 120, S2 80. Returns five series in the order P, R1, S1, R2, S2, all empty when no day is
	 * used.
	 */
	public static XYSeries[] createPPT(
        AggregateHistory source, double startTime, double endTime,
        String name) {
		if (source == null) {
			throw new IllegalArgumentException("null source");
		}

        XYSeries pivotPoint = new XYSeries(name + " (Pivot Points)"); // Pivot Point (P)
        XYSeries firstResistance = new XYSeries(name + " (Resistance1)"); // First Resistance (R1)
        XYSeries firstSupport = new XYSeries(name + " (Support1)"); // First Support (S1)
        XYSeries secondResistance = new XYSeries(name + " (Resistance2)"); // Second Resistance (R2)
        XYSeries secondSupport = new XYSeries(name + " (Support2)"); // Second Support (S2)

		int itemCount = source.size();

        double prevP = Double.NaN;
        double prevR1 = Double.NaN;
        double prevS1 = Double.NaN;
        double prevR2 = Double.NaN;
        double prevS2 = Double.NaN;


		for (int i = 0; i < itemCount; i ++) {
			HistAggregate histAggregate = source.get(i);
			// The last aggregate is left out while its day is incomplete, so only finished days
			// produce levels.
			if ((i == itemCount-1) && (!source.isComplete(histAggregate))) {
				break;
			}
			
			double x = histAggregate.getTime()+86400000L;
			// An earlier day is skipped when the following aggregate also starts before startTime;
			// the last day before the chart start is kept and supplies the level in force there.
			if ((x < startTime) && 
				((i != itemCount-1) && (source.get(i+1).getTime() < startTime))) {
				continue;
			}
			double close = histAggregate.getClose();
            double high = histAggregate.getHigh();
            double low = histAggregate.getLow();

            // No step point exists before the first plotted day.
            if (!Double.isNaN(prevP)) {
                pivotPoint.add(x-1d, prevP);
                firstResistance.add(x-1d, prevR1);
                firstSupport.add(x-1d, prevS1);
                secondResistance.add(x-1d, prevR2);
                secondSupport.add(x-1d, prevS2);
            }

            double p = (high+close+low)/3.0;
            double r1 = 2*p-low;
            double s1 = 2*p-high;
            double r2 = p+high-low;
            double s2 = p+low-high;

            pivotPoint.add(x, p);
            firstResistance.add(x, r1);
            firstSupport.add(x, s1);
            secondResistance.add(x, r2);
            secondSupport.add(x, s2);

            prevP = p;
            prevR1 = r1;
            prevS1 = s1;
            prevR2 = r2;
            prevS2 = s2;
		}

        // The last levels are extended to endTime so the final step reaches the chart end.
        if (!Double.isNaN(prevP)) {
            pivotPoint.add(endTime, prevP);
            firstResistance.add(endTime, prevR1);
            firstSupport.add(endTime, prevS1);
            secondResistance.add(endTime, prevR2);
            secondSupport.add(endTime, prevS2);
		}

        return new XYSeries[] {pivotPoint, firstResistance, firstSupport, secondResistance, secondSupport};
	}

	public PPTDataset(AbstractIndicator indicator,
			AggregateDataset baseDataset, ParameterMap parameterMap) {
		super(indicator, baseDataset, parameterMap);
		// Unlike the call during super construction, this one runs with initialised true, so the
		// base recreate sees this class's fields set.
		recreate();
	}

	@Override
	protected void recreate() {
		if (initialised) {
			super.recreate();
		}
	}

	private void addLastResults() {
		if (lastResults == null) {
			return;
		}

        for (XYSeries s : lastResults) {
            addSeries(s);
        }
    }
	
	/**
	 * Recomputes lastResults from the history the manager already holds, over cdStartTime to
	 * cdEndTime, without reloading; callers only reach it once dayHistoryManager exists.
	 */
	private void recreateResults() {
		AggregateHistory dayAggregateHistory = (AggregateHistory)dayHistoryManager.getHistory();
		lastResults = createPPT(dayAggregateHistory,
				cdStartTime, cdEndTime, name);
	}

	/**
	 * Runs on the event thread and first records the wanted range and name as requested, so later
	 * createSeries calls compare against them. Without a provider the manager is only detached.
	 * The manager is created once, and its completion callback rebuilds the series.
	 */
	private void reallyUpdateDayHistory(){
		needsUpdate = false;
		currentStartTime = startTime;
		currentEndTime = endTime;
		currentName = name;
		if (historyProvider == null) {
			if (dayHistoryManager != null) {
				dayHistoryManager.setHistoryProvider(null);
			}
			return;
		}

		if (dayHistoryManager == null) {
			dayHistoryManager = new HistoryManager.AggregateHistoryManager() {
				@Override
				protected void handleHistoryCompleted() {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Remove, recompute, re-add, then notify, so listeners see only the
							// new series.
							PPTDataset.this.removeAllSeries();
							PPTDataset.this.recreateResults();
							PPTDataset.this.addLastResults();
							PPTDataset.this.fireDatasetChanged();
						}
					});
				}
			};
		}
		if (historyProvider != dayHistoryManager.getHistoryProvider()) {
			dayHistoryManager.setHistoryProvider(historyProvider);
		}
		// An endTime of Long.MAX_VALUE becomes an open range ending at HistoryMarker.NOW.
		HistoryRange newRange = new AbsoluteHistoryRange(
				new HistoryMarker(startTime),
				endTime == Long.MAX_VALUE ? HistoryMarker.NOW :
					new HistoryMarker(endTime));
		dayHistoryManager.setRangeAndPeriod(newRange, ONE_DAY_PERIOD);
	}
	
	private void triggerUpdate() {
		if (needsUpdate) {
			return;
		}

		needsUpdate = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				reallyUpdateDayHistory();
			}
		});
	}

	/**
	 * Always returns null: results are added directly through addSeries, and an empty base series
	 * yields nothing.
	 */
	@Override
	public XYSeries[] createSeries(AggregateDataset baseDataset, int series,
			String name) {
		int cdItemCount = baseDataset.getItemCount(series);
		if (cdItemCount == 0) {
			return null;
		}

		double oldCDStartTime = cdStartTime;
		double oldCDEndTime = cdEndTime;

		this.historyProvider = baseDataset.getHistoryProvider();
		// Without a provider, a manager still attached to one is detached through a queued update,
		// and nothing is drawn.
		if (historyProvider == null) {
			if ((dayHistoryManager != null) && (dayHistoryManager.getHistoryProvider() != null)) {
				triggerUpdate();
			}
			return null;
		}

		
		cdStartTime = baseDataset.getXValue(series, 0);
        // The calendar is cloned so that truncating and shifting it leave the provider's calendar
        // unchanged; a first bar at 14:30 becomes midnight of that day, and startTime falls five
        // days earlier.
        Calendar cdCalendar = (Calendar)historyProvider.getCalendar().clone();
        cdCalendar.setTimeInMillis((long)cdStartTime);
        HistoryPeriod.clearCalendarFieldsBelow(cdCalendar, Calendar.DATE);
        cdStartTime = cdCalendar.getTimeInMillis();
		cdEndTime = baseDataset.getEndXValue(series, cdItemCount-1);
		cdCalendar.add(Calendar.DAY_OF_YEAR, -5);
        startTime = cdCalendar.getTimeInMillis();
		if (baseDataset.getRange().isEndNow()) {
			endTime = Long.MAX_VALUE;
		} else {
			baseDataset.getRange().getEnd(cdCalendar);
	        HistoryPeriod.clearCalendarFieldsBelow(cdCalendar, Calendar.DATE);
	        endTime = cdCalendar.getTimeInMillis();
		}
		this.name = name;
		// A reload is needed when there is no manager yet, the provider or name changed, or the
		// last requested range does not cover the wanted one; series then arrive later through the
		// completion callback.
		if ((dayHistoryManager == null) ||
			(dayHistoryManager.getHistoryProvider() != historyProvider) ||
			(currentStartTime > startTime) ||
			(currentEndTime < endTime) ||
			(currentName == null ? (name != null) : !currentName.equals(name))) {
			
			triggerUpdate();

			return null;
		} else if ((cdEndTime != oldCDEndTime) || (cdStartTime != oldCDStartTime)) {
			recreateResults();
		}

		addLastResults();

		return null;
	}
}
