package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * A dataset for an 'historical volatility' indicator.
 */
public class SHVDataset extends AbstractIndicatorDataset {

	/** An parameter descriptor that specifies the length of the time period. */
	public static final IntParameterDescriptor PERIOD_PD = new IntParameterDescriptor(
			"period", "SHVDataset.periodParameterName", 3, //$NON-NLS-1$ //$NON-NLS-2$
			Integer.MAX_VALUE, XTPMain.getChartDefaultInt("shv", "period", 20)); //$NON-NLS-1$ //$NON-NLS-2$

	/** The parameter descriptors for this dataset. */
	public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = { PERIOD_PD, };

	/**
	 * Creates an historical volatility series for a source data set.
	 * @param source A source data set.
	 * @param series	The series of the source dataset.
	 * @param name The name of the created series.
	 * @param period The length of the time period.
	 * @return A created historical volatility series.
	 */
	public static XYSeries createHistoricalVolatility(final XYDataset source,
			int series, String name, int period) {
		if (source == null) {
			throw new IllegalArgumentException("null source");
		}
		// Needs three prices: two log returns are the minimum for the n-1 divisor below.
		if (period < 3) {
			throw new IllegalArgumentException("period " + period + " < 3");
		}

		XYSeries result = new XYSeries(name);

		// ring buffer of the latest log prices, newest at logPricesHead
		double[] logPrices = new double[period];
		int logPricesHead = 0;
		int logPricesCount = 0;
		for (int itemIndex = 0; itemIndex < source.getItemCount(series); itemIndex++) {
			double price = source.getYValue(series, itemIndex);
			// Non-positive prices are skipped, since log would give NaN or negative infinity; they
			// add no point to the output.
			if (0.0 < price)
			{
				// Head moves backwards, so index head+k holds the price k steps older; with period
				// 5 and head 0 the next head is 4.
				logPricesHead = (logPricesHead + period - 1) % period;
				logPrices[logPricesHead] = Math.log(price);

				if (logPricesCount < period) {
					++logPricesCount;
				}
				if (logPricesCount >= 3) {
					int logProfitCount = logPricesCount - 1;
					// Oldest kept price; mean return is (newest - oldest)/count, e.g. log prices
					// 0, 0.1, 0.3 give 0.15.
					double firstLogPrice = logPrices[(logPricesHead + logProfitCount) % period];
					double lastLogPrice = logPrices[logPricesHead];
					double averageLogProfit = (lastLogPrice - firstLogPrice)
							/ logProfitCount;
					double sum = 0;
					for (int i = 0; i < logProfitCount; i++) {
						double logProfit = logPrices[(logPricesHead + i)
								% period]
								- logPrices[(logPricesHead + i + 1) % period];
						double volatility = logProfit - averageLogProfit;
						sum += volatility * volatility;
					}
					// Sample deviation with divisor count-1; the result is per-bar and not
					// annualized.
					double stdDeviation = Math.sqrt(sum / (logProfitCount - 1));

					result.add(source.getXValue(series, itemIndex), stdDeviation);
				}
			}
		}
		return result;
	}

	/**
	 * Creates an dataset for the historical volatility indicator.
	 * @param indicator The chart indicator specifing the parameter descriptors.
	 * @param baseDataset A source data set.
	 * @param parameterMap The actual indicator parameter values.
	 */
	public SHVDataset(AbstractIndicator indicator,
			AggregateDataset baseDataset, ParameterMap parameterMap) {
		super(indicator, baseDataset, parameterMap);
	}

	/**
	 * Creates a historical volatility series.
	 * @param baseDataset The source data set.
	 * @param series The series of the source dataset.
	 * @param title The name of the created series.
	 * @return A created historical volatility series.
	 */
	@Override
	public XYSeries[] createSeries(AggregateDataset baseDataset, int series,
			String title) {
		ParameterMap parameters = getParameterMap();
		int period = parameters.getParameterValue(PERIOD_PD).intValue();

		return new XYSeries[] { createHistoricalVolatility(baseDataset,
				series, title, period) };
	}
}
