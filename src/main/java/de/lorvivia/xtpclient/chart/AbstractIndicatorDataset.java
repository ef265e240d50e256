/*
 * Keeps a set of indicator series in step with a base chart dataset. The constructor registers a
 * listener on the base dataset and builds once. Any base change or parameterMapUpdated call
 * rebuilds every series through recreate, which asks the subclass's createSeries for each base
 * series. dispose removes the listener.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Default implementation for {@link IndicatorDataset}.
 */
public abstract class AbstractIndicatorDataset extends XYSeriesCollection implements IndicatorDataset {

	public final AbstractIndicator indicator;
	protected final AggregateDataset baseDataset;
	private final ParameterMap parameterMap;
	private final DatasetChangeListener baseDatasetListener;

	public AbstractIndicatorDataset(final AbstractIndicator indicator, final AggregateDataset baseDataset, final ParameterMap parameterMap) {
		this.indicator = indicator;
		this.baseDataset = baseDataset;
		this.parameterMap = parameterMap;

		if (baseDataset != null) {
			this.baseDatasetListener = new DatasetChangeListener() {

				@Override
				public void datasetChanged(final DatasetChangeEvent event) {
					recreate();
				}

			};
			baseDataset.addChangeListener(this.baseDatasetListener);
		} else {
			this.baseDatasetListener = null;
		}

		recreate();
	}

	@Override
	public ParameterMap getParameterMap() {
		return this.parameterMap;
	}

	@Override
	public void parameterMapUpdated() {
		recreate();
	}

	public abstract XYSeries[] createSeries(AggregateDataset baseDataset, int seriesIndex, String seriesName);

	/**
	 * Clears first so a rebuild never keeps stale series; with a null base dataset or parameter
	 * map the collection stays empty and no change is fired.
	 */
	protected void recreate() {

		// remove all series
		removeAllSeries();

		// no job to do
		if (this.baseDataset == null || this.parameterMap == null) {
			return;
		}

		// add all series
		for (int i = 0; i < this.baseDataset.getSeriesCount(); i += 1) {
			final String name = this.indicator.getShortName();
			final XYSeries[] series = createSeries(this.baseDataset, i, name);
			// createSeries may return null or several series for one base series; e.g. two base
			// series yielding two each produce four series, and each call receives the indicator's
			// short name.
			if (series != null) {
				for (final XYSeries s : series) {
					addSeries(s);
				}
			}
		}

		// trigger notification for dataset change
		fireDatasetChanged();
	}

	@Override
	public void dispose() {
		if (this.baseDataset != null) {
			this.baseDataset.removeChangeListener(this.baseDatasetListener);
		}
	}

}
