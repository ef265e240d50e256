/*
 * Describes an integer chart parameter with default, minimum, maximum and step. A saved value is
 * read from an "int" entry and clamped into [minimum, maximum]. Descriptor settings write the
 * minimum, maximum and default attributes when they are present.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.toolkit.UElement;

public class IntParameterDescriptor extends NumberParameterDescriptor<Integer> {

	public IntParameterDescriptor(final UElement parameterDescriptorEl) {
		super(parameterDescriptorEl, parameterDescriptorEl.getIntegerAttribute("valueDefault"),
				parameterDescriptorEl.getIntegerAttribute("valueMinimum"),
				parameterDescriptorEl.getIntegerAttribute("valueMaximum"),
				parameterDescriptorEl.getIntegerAttribute("valueStep"));
	}

	public IntParameterDescriptor(final String id, final String name, final int valueMinimum,
			final int valueMaximum, final int valueDefault) {
		// The argument order is minimum, maximum, default; the step defaults to 1.
		this(id, name, valueMinimum, valueMaximum, valueDefault, 1);
	}

	public IntParameterDescriptor(final String id, final String name, final int valueMinimum,
			final int valueMaximum, final int valueDefault, final int valueStep) {
		super(id, name, Integer.valueOf(valueDefault), Integer.valueOf(valueMinimum), Integer
				.valueOf(valueMaximum), Integer.valueOf(valueStep));
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#getValueClass()
	 */
	@Override
	public Class<Integer> getValueClass() {
		return Integer.class;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#getType()
	 */
	@Override
	public ParameterDescriptor.Type getType() {
		return ParameterDescriptor.Type.INT;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#loadParameter(UElement)
	 */
	@Override
	@SuppressWarnings("nls")
	public Parameter<Integer> loadParameter(final UElement parentEl) {
		String valueStr = ParameterDescriptor.findParameterSettingsEl(parentEl, id, "int");
		Integer value;
		try {
			// There is no separate null check: a missing entry makes Integer.valueOf throw
			// NumberFormatException, which is caught, so both missing and non-numeric text end as
			// null.
			value = Integer.valueOf(valueStr);
		} catch (NumberFormatException e) {
			value = null;
		}
		if (value == null) {
			return null;
		} else if (value.compareTo(getMinimumValue()) < 0) {
			return new Parameter<Integer>(this, getMinimumValue());
		} else if (value.compareTo(getMaximumValue()) > 0) {
			return new Parameter<Integer>(this, getMaximumValue());
		} else {
			return new Parameter<Integer>(this, value);
		}
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#saveParameter(UElement,
	 *      de.lorvivia.xtpclient.chart.parameters.Parameter)
	 */
	@Override
	@SuppressWarnings("nls")
	public void saveParameter(final UElement parentEl, final Parameter<Integer> parameter) {
		ParameterDescriptor.saveParameterSettingsEl(parentEl, id, "int", Integer.toString(parameter.getValue().intValue()));
	}

	@Override
	@SuppressWarnings("nls")
	public void saveSettings(final UElement parentEl) {
		final UElement parameterDescriptorEl = super.saveSettings(parentEl, getType());
		// Each attribute is written only when the field is non-null; valueStep is not among those
		// written.
		if (valueMinimum != null) parameterDescriptorEl.setAttribute("valueMinimum", valueMinimum.intValue());
		if (valueMaximum != null) parameterDescriptorEl.setAttribute("valueMaximum", valueMaximum.intValue());
		if (valueDefault != null) parameterDescriptorEl.setAttribute("valueDefault", valueDefault.intValue());
	}
}
