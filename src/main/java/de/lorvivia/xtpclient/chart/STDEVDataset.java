package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.DoubleParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

/**
 * A dataset for a 'standard deviation' indicator.
 */
public class STDEVDataset extends AbstractIndicatorDataset {

	/** An parameter descriptor that specifies the length of the time period. */
	public static final IntParameterDescriptor PERIOD_PD = new IntParameterDescriptor(
			"period", "STDEVDataset.periodParameterName", 1, //$NON-NLS-1$ //$NON-NLS-2$
			Integer.MAX_VALUE, XTPMain.getChartDefaultInt("stdev", "period", 10)); //$NON-NLS-1$ //$NON-NLS-2$

	/** An parameter descriptor that specifies the deviations that are displayed. */
	public static final DoubleParameterDescriptor DEVIATIONS_PD = new DoubleParameterDescriptor(
			"deviations", "STDEVDataset.deviationsParameterName", 0.0, //$NON-NLS-1$ //$NON-NLS-2$
			Double.MAX_VALUE, XTPMain.getChartDefaultDouble("stdev", "deviations", 1.0)); //$NON-NLS-1$ //$NON-NLS-2$

	/** The parameter descriptors for this dataset. */
	public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
			PERIOD_PD, DEVIATIONS_PD };

	/**
	 * Creates a standard deviation series for a source data set.
	 * @param source A source data set.
	 * @param series	The series of the source dataset.
	 * @param name The name of the created series.
	 * @param period The length of the time period.
	 * @param deviations The deviations that are displayed.
	 * @return A created standard deviation series.
	 */
	public static XYSeries createSTDEV(final OHLCDataset source, int series,
			String name, int period, double deviations) {
		if (source == null) {
			throw new IllegalArgumentException("null source");
		}

		XYSeries result = new XYSeries(name);

		// If not enough data.
		int itemCount = source.getItemCount(series);
		// With too few bars the series stays empty; period below 1 is left to the descriptor
		// minimum of 1.
		if (itemCount < period) {
			return result;
		}

		double sum = 0.0;
		for (int i = 0; i < itemCount; i++) {
			double y = source.getYValue(series, i);
			sum += y;
			// sum holds exactly the last period values here; the oldest is removed after use.
			if (i >= period - 1) {
				double x = source.getXValue(series, i);
				double sd;
				double sma = sum / period;
				double sdSum = 0.d;
				for (int j = i - period + 1; j <= i; j++) {
					double sdY = source.getYValue(series, j);
					sdSum += Math.pow(sdY - sma, 2);
				}
				// Population deviation (divisor period), scaled by deviations; e.g. values 1,2,3
				// give sd 0.816.
				sd = Math.sqrt(sdSum / period);
				result.add(x, sd * deviations);

				sum -= source.getYValue(series, i - period + 1);
			}
		}
		return result;
	}

	/**
	 * Creates an dataset for the standard deviation indicator.
	 * @param indicator The chart indicator specifing the parameter descriptors.
	 * @param baseDataset A source data set.
	 * @param parameterMap The actual indicator parameter values.
	 */
	public STDEVDataset(AbstractIndicator indicator,
			AggregateDataset baseDataset, ParameterMap parameterMap) {
		super(indicator, baseDataset, parameterMap);
	}

	/**
	 * Creates a standard deviation series.
	 * @param baseDataset The source data set.
	 * @param series The series of the source dataset.
	 * @param title The name of the created series.
	 * @return A created standard deviation series.
	 */
	@Override
	public XYSeries[] createSeries(AggregateDataset baseDataset, int series,
			String title) {
		ParameterMap parameters = getParameterMap();
		int period = parameters.getParameterValue(PERIOD_PD).intValue();
		double deviations = parameters.getParameterValue(DEVIATIONS_PD).doubleValue();

		return new XYSeries[] { createSTDEV(baseDataset, series, title,
				period, deviations) };
	}
}
