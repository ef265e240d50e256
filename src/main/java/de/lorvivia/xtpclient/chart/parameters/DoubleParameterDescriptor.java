/*
 * Describes a floating-point chart parameter with default, minimum, maximum and step. A saved
 * value is read from a "double" entry and clamped into [minimum, maximum]; descriptor settings
 * persist all four numbers when they are present.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.toolkit.UElement;

public class DoubleParameterDescriptor extends NumberParameterDescriptor<Double> {

	public DoubleParameterDescriptor(final UElement parameterDescriptorEl) {
		super(parameterDescriptorEl, parameterDescriptorEl.getDoubleAttribute("valueDefault"),
				parameterDescriptorEl.getDoubleAttribute("valueMinimum"),
				parameterDescriptorEl.getDoubleAttribute("valueMaximum"),
				parameterDescriptorEl.getDoubleAttribute("valueStep"));
	}

	/**
	 * The argument order is minimum, maximum, default, while the superclass takes default first;
	 * the step defaults to 0.001.
	 */
	public DoubleParameterDescriptor(final String id, final String name, final double valueMinimum,
			final double valueMaximum, final double valueDefault) {
		this(id, name, valueMinimum, valueMaximum, valueDefault, 0.001);
	}

	public DoubleParameterDescriptor(final String id, final String name, final double valueMinimum,
			final double valueMaximum, final double valueDefault, final double valueStep) {
		super(id, name, Double.valueOf(valueDefault), Double.valueOf(valueMinimum), Double
				.valueOf(valueMaximum), Double.valueOf(valueStep));
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#getValueClass()
	 */
	@Override
	public Class<Double> getValueClass() {
		return Double.class;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#getType()
	 */
	@Override
	public ParameterDescriptor.Type getType() {
		return ParameterDescriptor.Type.DOUBLE;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#loadParameter(UElement)
	 */
	@Override
	@SuppressWarnings("nls")
	public Parameter<Double> loadParameter(final UElement parentEl) {
		// A missing entry returns null before parsing is attempted.
		String valueStr = ParameterDescriptor.findParameterSettingsEl(parentEl, id, "double");
		if (valueStr == null) {
			return null;
		}
		Double value;
		try {
			value = Double.valueOf(valueStr);
		} catch (NumberFormatException e) {
			value = null;
		}
		// Unparsable text gives null. Out-of-range values are clamped: with bounds 0 to 10, "12.5"
		// loads as 10 and "-3" as 0. Because Double.compareTo ranks NaN above every number, a
		// stored "NaN" loads as the maximum.
		if (value == null) {
			return null;
		} else if (value.compareTo(getMinimumValue()) < 0) {
			return new Parameter<Double>(this, getMinimumValue());
		} else if (value.compareTo(getMaximumValue()) > 0) {
			return new Parameter<Double>(this, getMaximumValue());
		} else {
			return new Parameter<Double>(this, value);
		}
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#saveParameter(UElement,
	 *      de.lorvivia.xtpclient.chart.parameters.Parameter)
	 */
	@Override
	@SuppressWarnings("nls")
	public void saveParameter(final UElement parentEl, final Parameter<Double> parameter) {
		// Writes the full Double.toString form so the value parses back unchanged.
		ParameterDescriptor.saveParameterSettingsEl(parentEl, id, "double", Double
				.toString(parameter.getValue().doubleValue()));
	}

	@Override
	@SuppressWarnings("nls")
	public void saveSettings(final UElement parentEl) {
		final UElement parameterDescriptorEl = super.saveSettings(parentEl, getType());
		if (valueDefault != null)
			parameterDescriptorEl.setAttribute("valueDefault", valueDefault.doubleValue());
		if (valueMinimum != null)
			parameterDescriptorEl.setAttribute("valueMinimum", valueMinimum.doubleValue());
		if (valueMaximum != null)
			parameterDescriptorEl.setAttribute("valueMaximum", valueMaximum.doubleValue());
		if (valueStep != null)
			parameterDescriptorEl.setAttribute("valueStep", valueStep.doubleValue());
	}
}
