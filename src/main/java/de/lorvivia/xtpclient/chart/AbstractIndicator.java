/*
 * Describes a chart indicator and creates its live instances. A subclass supplies the dataset and
 * renderer factories. makeInstance calls createDataset first, passes the result to createRenderer,
 * then wraps both with their parameter maps in an Instance, whose dispose routes back to
 * disposeInstance. The constructor always appends a separate-or-hidden flag to the renderer
 * descriptors, and makeParameterString turns the dataset descriptors' current values into a
 * comma-joined label.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.BooleanParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.plot.XYPlot;

public abstract class AbstractIndicator {

	/**
	 * Indicator groups in GUI menu.
	 */
	public static enum IndicatorGroup {

		AVERAGES("AbstractIndicator.averagesIndicatorGroupName"),
		OSCILLATORS("AbstractIndicator.oscillatorsIndicatorGroupName"),
		OTHER("AbstractIndicator.otherIndicatorGroupName"),
		SCRIPTED("AbstractIndicator.scriptedIndicatorGroupName"),
		;

		/**
		 * Message key resolved through Messages on every getDisplayName call rather than cached.
		 */
		private String key;

		private IndicatorGroup(final String key) {
			this.key = key;
		}

		public String getDisplayName() {
			return Messages.getString(key);
		}

	}

	/**
	 * Indicator instance.
	 */
	public static class Instance {

		public final AbstractIndicator indicator;
		public final ParameterMap datasetParameterMap;
		public final ParameterMap rendererParameterMap;
		public final IndicatorDataset dataset;
		public final IndicatorRenderer renderer;
		public final AxisLocation axisLocation;
		/**
		 * Only mutable field: the constructor does not set it, so it stays null until assigned
		 * from outside.
		 */
		public XYPlot plot;

		public Instance(final AbstractIndicator indicator, final ParameterMap datasetParameterMap, final ParameterMap rendererParameterMap, final IndicatorDataset dataset, final IndicatorRenderer renderer) {
			this.indicator = indicator;
			this.datasetParameterMap = datasetParameterMap;
			this.rendererParameterMap = rendererParameterMap;
			this.dataset = dataset;
			this.renderer = renderer;
			this.axisLocation = AxisLocation.BOTTOM_OR_RIGHT;
		}

		public ParameterMap getDatasetParameterMap() {
			return this.datasetParameterMap;
		}

		public ParameterMap getRendererParameterMap() {
			return this.rendererParameterMap;
		}

		public void parameterMapUpdated() {
			this.dataset.parameterMapUpdated();
		}

		/**
		 * Delegates to the indicator so subclasses can override disposeInstance; by default only
		 * the dataset is disposed and the renderer is left alone.
		 */
		public void dispose() {
			indicator.disposeInstance(this);
		}

	}

	public static final String SEPARATE_PARAMETER_DESCRIPTOR_ID = "separate";
	/**
	 * Shared instance appended in place of the separate flag when XTPMain.customer_cd is set; it
	 * defaults to false.
	 */
	public static final BooleanParameterDescriptor HIDDEN_PARAMETER_DESCRIPTOR = new BooleanParameterDescriptor("hidden", "AbstractIndicator.hiddenParameterName", false);
	public boolean isScripted = false;
	public final String id;
	public String shortName;
	public String longName;
	public String description;
	private final ParameterDescriptor<?>[] datasetParameterDescriptors;
	private final ParameterDescriptor<?>[] rendererParameterDescriptors;
	public String sourceCode;
	public final boolean separatePreferred;

	/**
	 * Returns a new array one longer than descriptors with the flag last, leaving the caller's
	 * array untouched; e.g. two descriptors give three with the flag at index 2, and null gives a
	 * one-element array.
	 */
	static ParameterDescriptor<?>[] addSeparatePD(ParameterDescriptor<?>[] descriptors, final boolean separatePreferred) {

		//add separate parameter descriptor
		final BooleanParameterDescriptor separatePD;
		// With XTPMain.customer_cd set, the hidden descriptor is used in place of the separate
		// one; otherwise the separate flag defaults to separatePreferred.
		if (XTPMain.customer_cd) {
			separatePD = HIDDEN_PARAMETER_DESCRIPTOR; // not settable
		} else {
			separatePD = new BooleanParameterDescriptor(SEPARATE_PARAMETER_DESCRIPTOR_ID, "AbstractIndicator.separateParameterName", separatePreferred);
		}
		if (descriptors == null) {
			return new ParameterDescriptor<?>[] { separatePD };
		} else {
			descriptors = Arrays.copyOf(descriptors, descriptors.length + 1);
			descriptors[descriptors.length - 1] = separatePD;
			return descriptors;
		}

	}

	public AbstractIndicator(final String id, final String shortName, final String longName, final ParameterDescriptor<?>[] datasetParameterDescriptors, final ParameterDescriptor<?>[] rendererParameterDescriptors, final boolean separatePreferred) {
		this.id = id;
		this.shortName = shortName;
		this.longName = longName;
		this.datasetParameterDescriptors = datasetParameterDescriptors;
		// Because of addSeparatePD this array is never null, even when the subclass passes null.
		this.rendererParameterDescriptors = addSeparatePD(rendererParameterDescriptors, separatePreferred);
		this.separatePreferred = separatePreferred;
	}

	public abstract IndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap);

	public abstract IndicatorRenderer createRenderer(AggregateDataset baseDataset, IndicatorDataset dataset, ParameterMap parameterMap);

	/**
	 * @return Field in main menu. Must not be null.
	 */
	public abstract IndicatorGroup getIndicatorGroup();

	public ParameterDescriptor<?>[] getDatasetParameterDescriptors() {
		if (this.datasetParameterDescriptors == null) {
			return new ParameterDescriptor<?>[0];
		}
		return this.datasetParameterDescriptors;
	}

	public ParameterDescriptor<?>[] getRendererParameterDescriptors() {
		if (this.rendererParameterDescriptors == null) {
			return new ParameterDescriptor<?>[0];
		}
		return this.rendererParameterDescriptors;
	}

	/**
	 * The dataset must exist before the renderer, since createRenderer receives it; both share the
	 * given base dataset.
	 */
	public Instance makeInstance(final AggregateDataset baseDataset, final ParameterMap datasetParameterMap, final ParameterMap rendererParameterMap) {
		final IndicatorDataset dataset = createDataset(baseDataset, datasetParameterMap);
		final IndicatorRenderer renderer = createRenderer(baseDataset, dataset, rendererParameterMap);
		return new Instance(this, datasetParameterMap, rendererParameterMap, dataset, renderer);
	}

	public void disposeInstance(final Instance instance) {
		instance.dataset.dispose();
	}

	public String getShortName() {
		return this.shortName;
	}

	public String getLongName() {
		return this.longName;
	}

	public String getDescription() {
		return null;
	}

	/**
	 * Joins the dataset parameter values with commas in descriptor order, reading defaults when
	 * parameterMap is null; e.g. values 14, 2.5 and null give "14,2.5,-", and no descriptors give
	 * an empty string.
	 */
	public String makeParameterString(final ParameterMap parameterMap) {

		final ParameterDescriptor<?>[] ps = getDatasetParameterDescriptors();
		String parameterString = "";
		if (ps.length > 0) {
			for (int pdn = 0; pdn < ps.length; pdn += 1) {
				if (pdn != 0) {
					parameterString += ",";
				}
				@SuppressWarnings("unchecked")
				final ParameterDescriptor<Object> pd = (ParameterDescriptor<Object>) ps[pdn];
				final Object value = (parameterMap == null) ? pd.getDefaultValue() : parameterMap.getParameterValue(pd);
				final String valueStr;
				if (value == null) {
					valueStr = "-";
				} else if (value instanceof Number) {
					// A fresh default-locale DecimalFormat drops trailing zeros and keeps at most
					// six fraction digits, so 14.0 prints as 14 and 1/3 as 0.333333; the locale
					// may add grouping and its own decimal separator.
					final DecimalFormat df = new DecimalFormat();
					df.setMaximumFractionDigits(6);
					valueStr = df.format(((Number) value).doubleValue());
				} else {
					valueStr = value.toString();
				}
				parameterString += valueStr;
			}
		}
		return parameterString;
	}

}
