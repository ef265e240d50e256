package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.util.logging.Logger;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

/**
 * An dataset that creates a 'full stochastic' or 'slow stochastic'
 * indicator lines. 
 */
public class STOCDataset extends AbstractIndicatorDataset {

	static final Logger L =
		Logger.getLogger(STOCDataset.class.getName());

	/** An parameter descriptor that specifies the length of the time period. */
	public static final IntParameterDescriptor PERIOD_PD = new IntParameterDescriptor(
			"period", "STOCDataset.periodParameterName", 1, //$NON-NLS-1$ //$NON-NLS-2$
			Integer.MAX_VALUE, XTPMain.getChartDefaultInt("stoc", "period", 10)); //$NON-NLS-1$ //$NON-NLS-2$

	/** The parameter descriptors for this dataset. */
	public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
			PERIOD_PD, };

	/**
	 * Creates an EMA
	 * @param val The source.
	 * @param r The length of the time period.
	 * @return The EMA as double[].
	 */
	private static double[] ema(double[] val, int r) {
		// Returns null when too short; createSTOC only calls this after ensuring enough items
		// exist.
		if (val.length < r) {
			// too few values
			return null;
		}

		double sum = 0;
		for (int i = 0; i < r; i++) {
			sum += val[i];
		}
		// initialize
		double[] res = new double[(val.length - r) + 1];
		res[0] = sum / r;
		for (int i = r; i < val.length; i++) {
			// Standard EMA with alpha 2/(r+1), seeded by the simple mean of the first r values.
			res[i - r + 1] = (val[i] - res[i - r]) * 2 / (r + 1) + res[i - r];
			if (Double.isNaN(res[i - r + 1])) {
				L.warning("NaN in STOCDataset.ema");
			}
			if (Double.isInfinite(res[i - r + 1])) {
				L.warning("Inf in STOCDataset.ema");
			}
		}
		return res;
	}

	/**
	 * Creates an STOC data series.
	 * @param source A source data set.
	 * @param series	The series of the source dataset.
	 * @param name The name of the created series.
	 * @param range The length of the time period.
	 * @param slow Whether to calculate the slow stochastic.
	 * @return A created STOC series.
	 * @throws IllegalArgumentException if <code>source</code> is null or
	 * <code>range</code> is less than 1.
	 */
	private static XYSeries createSTOC(final OHLCDataset source, int series,
			String name, int range, boolean slow) {
		if (source == null) {
			throw new IllegalArgumentException("null source");
		}
		if (range < 1) {
			throw new IllegalArgumentException("range " + range + " < 1");
		}

		// Needs range+1 bars; otherwise an empty series with a fixed name is returned instead of
		// the given name.
		if (source.getItemCount(series) < range + 1) {
			return new XYSeries("Not enough Data");
		}

		double[] tmp;
		tmp = new double[(source.getItemCount(series) - range) + 1];
		double lastvalid = 0;

		for (int i = 0; i < source.getItemCount(series) - range + 1; i++) {

			double high = source.getHighValue(series, i);
			double low = source.getLowValue(series, i);
			for (int j = i + 1; j < i + range; j++) {
				high = Math.max(high, source.getHighValue(series, j));
				low = Math.min(low, source.getLowValue(series, j));

			}
			double close = source
					.getCloseValue(series, i + range - 1);
			if (high - close < 0) {
				L.warning("Hr-C < 0");
			}
			// Flat windows with high equal to low repeat the last valid value (0 at start) to
			// avoid dividing by zero.
			double stoc = lastvalid;
			if (high - low != 0) {
				stoc = (close - low) / (high - low) * 100;
				lastvalid = stoc;
			}
			tmp[i] = stoc;
		}

		// plot it

		XYSeries result = new XYSeries(name);

		if (slow) {
			// Smoothing drops range-1 more values, so points start at index 2*range-2.
			tmp = ema(tmp, range);
			// -2 since every range is part of the new range now
			for (int t = 0; t < (source.getItemCount(series) - (2 * range) + 2); t++) {
				result.add(source
						.getXValue(series, t + (2 * range) - 2), tmp[t]);
			}
		} else {
			for (int t = 0; t < (source.getItemCount(series) - range + 1); t++) {
				result.add(source.getXValue(series,
						t + (range) - 1), tmp[t]);
			}

		}
		return result;
	}

	/** Whether to calculate the slow stochastic */
	private final boolean slow;

	// false while the super constructor runs, so its recreate() call is skipped
	private boolean initialised = true;

	/**
	 * Creates a STOC dataset.
	 * @param indicator The chart indicator specifing the parameter descriptors.
	 * @param baseDataset A source data set.
	 * @param parameterMap The actual indicator parameter values.
	 * @param slow Whether to calculate the slow stochastic.
	 */
	public STOCDataset(AbstractIndicator indicator,
			AggregateDataset baseDataset, ParameterMap parameterMap,
			boolean slow) {
		super(indicator, baseDataset, parameterMap);
		this.slow = slow;
		// Deferred until slow is set, so createSeries sees the right mode.
		recreate();
	}

	@Override
	protected void recreate() {
		if (initialised) {
			super.recreate();
		}
	}

	/**
	 * Creates a STOC series.
	 * @param baseDataset The source data set.
	 * @param series The series of the source dataset.
	 * @param title The name of the created series.
	 * @return A created STOC series.
	 */
	@Override
	public XYSeries[] createSeries(AggregateDataset baseDataset, int series,
			String title) {
		ParameterMap parameters = getParameterMap();
		int periods = parameters.getParameterValue(PERIOD_PD).intValue();

		return new XYSeries[] { createSTOC(baseDataset, series, title,
				periods, slow) };
	}
}
