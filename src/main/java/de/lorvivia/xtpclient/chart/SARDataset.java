package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.DoubleParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.XYSeries;

/**
 * An dataset that creates a 'parabolic stop and reverse' 
 */
public class SARDataset extends AbstractIndicatorDataset {

	/** A parameter descriptor that specifies the AF step. */
	public static final DoubleParameterDescriptor STEP_PD = new DoubleParameterDescriptor(
			"step", "SARDataset.stepParameterName", 0.0, //$NON-NLS-1$ //$NON-NLS-2$
			Double.MAX_VALUE, XTPMain.getChartDefaultDouble("sar", "step", 0.02)); //$NON-NLS-1$ //$NON-NLS-2$

	/** A parameter descriptor that specifies the maximum AF. */
	public static final DoubleParameterDescriptor MAX_STEP_PD = new DoubleParameterDescriptor(
			"maxStep", "SARDataset.maxStepParameterName", 0.0, //$NON-NLS-1$ //$NON-NLS-2$
			Double.MAX_VALUE, XTPMain.getChartDefaultDouble("sar", "maxStep", 0.2)); //$NON-NLS-1$ //$NON-NLS-2$

	/** The parameter descriptors for this dataset. */
	public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
			STEP_PD, MAX_STEP_PD };

	/**
	 * Creates a SAR with a given step and max step.
	 * @param source A source data set.
	 * @param series	The series of the source dataset.
	 * @param name The name of the created series.
	 * @param step The step of acceleration factor (AF).
	 * @param maxStep The max AF.
	 * @return A created SAR data series.
	 * @throws IllegalArgumentException If <code>source</code> is null or
	 * <code>step</code> is >= <code>maxStep</code>. 
	 */
	private static XYSeries createSAR(AggregateDataset source, int series,
			String name, double step, double maxStep) {
		if (source == null) {
			throw new IllegalArgumentException("null source");
		}
		// Equal values are rejected too, so af always has room to grow at least once.
		if (step >= maxStep) {
			throw new IllegalArgumentException("Step " + step
					+ " > Max step " + maxStep);
		}
		boolean isNewPosition = false;
		boolean isLong = false;
		double sarNew = 0.0;
		double af = step;
		XYSeries result = new XYSeries(name);
		int itemCount = source.getItemCount(series);
		// Needs at least three bars: bars 0 and 1 seed the trend and the loop starts at bar 2.
		if (itemCount > 2) {
			double sarInitial;
			double ep;
			// set extreme point
			// and initial SAR
			if (source.getCloseValue(series, 1) > source.getOpenValue(series, 0)) {
				isLong = true;
				sarInitial = source.getLowValue(series, 0);
				ep = Math.max(source.getHighValue(series, 0),
						source.getHighValue(series, 1));
			} else {
				isLong = false;
				sarInitial = source.getHighValue(series, 0);
				ep = Math.min(source.getLowValue(series, 0),
						source.getLowValue(series, 1));
			}
			double x = source.getXValue(series, 1);
			// The first point is placed at bar 1's x, so the output has itemCount - 1 points.
			result.add(x, sarInitial);
			for (int i = 2; i < itemCount; i++) {
				double sar;
				// After a reversal the previous extreme point becomes the base, and the direction
				// flips one bar late.
				if (isNewPosition) {  // if now a new position is created
					isLong = !isLong;
					isNewPosition = false;
					// Example: sarNew 10, ep 12, af 0.02 gives 10.04.
					sar = sarNew + af * (ep - sarNew);
				} else {
					sar = sarInitial + af * (ep - sarInitial);
				}
				// limit SAR correctly
				if (isLong
						&& sar > Math.min(source.getLowValue(series, i - 1),
								source.getLowValue(series, i - 2))) {
					sar = Math.min(source.getLowValue(series, i - 1),
							source.getLowValue(series, i - 2));
				} else if (!isLong
						&& sar < Math.max(source.getHighValue(series, i - 1),
								source.getHighValue(series, i - 2))) {
					sar = Math.max(source.getHighValue(series, i - 1),
							source.getHighValue(series, i - 2));
				}
				// raise the AF in case of a new extreme point
				if (isLong && source.getHighValue(series, i) > ep) {
					ep = source.getHighValue(series, i);
					// With step 0.02 and maxStep 0.2, af reaches its cap after nine new extremes.
					af = Math.min(af + step, maxStep);
				}
				if (!isLong && source.getLowValue(series, i) < ep) {
					ep = source.getLowValue(series, i);
					af = Math.min(af + step, maxStep);
				}
				// reverse new position
				if ((isLong && source.getLowValue(series, i) <= sar)
						|| (!isLong && source.getHighValue(series, i) >= sar)) {
					isNewPosition = true;
					sarNew = ep;
					af = step;
					if (isLong) {
						ep = source.getLowValue(series, i);
					} else {
						ep = source.getHighValue(series, i);
					}
				}
				// This bar's SAR is the base for the next bar unless a reversal was flagged.
				sarInitial = sar;
				x = source.getXValue(series, i);
				result.add(x, sar);
			}
		}
		return result;
	}

	/**
	 * Creates an SAR data set.
	 * @param indicator The chart indicator specifing the parameter descriptors.
	 * @param baseDataset A source data set.
	 * @param parameterMap The actual indicator parameter values.
	 */
	public SARDataset(AbstractIndicator indicator,
			AggregateDataset baseDataset, ParameterMap parameterMap) {
		super(indicator, baseDataset, parameterMap);
	}

	/**
	 * Creates a SAR series.
	 * @param baseDataset The source data set.
	 * @param series The series of the source dataset.
	 * @param title The name of the created series.
	 * @return A created SAR series.
	 */
	@Override
	public XYSeries[] createSeries(AggregateDataset baseDataset, int series,
			String title) {
		final double step = getParameterMap().getParameterValue(STEP_PD)
				.doubleValue();
		final double maxStep = getParameterMap().getParameterValue(MAX_STEP_PD)
				.doubleValue();
		return new XYSeries[] { createSAR(baseDataset, series, title, step,
				maxStep) };
	}
}
