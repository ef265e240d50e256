/*
 * Describes a true/false chart parameter. The value is read from and written to a "bool" settings
 * entry under the descriptor's id, and the default is written to the "valueDefault" attribute of
 * the descriptor's own settings element.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.toolkit.UElement;

public class BooleanParameterDescriptor extends ParameterDescriptor<Boolean> {
	public BooleanParameterDescriptor(final UElement parameterDescriptorEl) {
		// getBooleanAttribute may return null here; saveSettings below tolerates a null default.
		super(parameterDescriptorEl, parameterDescriptorEl
				.getBooleanAttribute("valueDefault")); //$NON-NLS-1$
	}

	public BooleanParameterDescriptor(final String id, final String name, final Boolean valueDefault) {
		super(id, name, valueDefault);
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#getValueClass()
	 */
	@Override
	public Class<Boolean> getValueClass() {
		return Boolean.class;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#getType()
	 */
	@Override
	public ParameterDescriptor.Type getType() {
		return ParameterDescriptor.Type.BOOLEAN;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#loadParameter(UElement)
	 */
	@Override
	@SuppressWarnings("nls")
	public Parameter<Boolean> loadParameter(UElement parentEl) {
		String valueStr = ParameterDescriptor.findParameterSettingsEl(parentEl,
				id, "bool");
		if (valueStr == null) {
			return null;
		}
		// Boolean.valueOf is true only for "true" in any letter case; every other stored text
		// loads as false, not null.
		return new Parameter<Boolean>(this, Boolean.valueOf(valueStr));
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#saveParameter(UElement,
	 *      de.lorvivia.xtpclient.chart.parameters.Parameter)
	 */
	@Override
	@SuppressWarnings("nls")
	public void saveParameter(UElement parentEl,
			Parameter<Boolean> parameter) {
		ParameterDescriptor.saveParameterSettingsEl(parentEl, id, "bool", parameter
		.getValue().toString());
	}

	@Override
	@SuppressWarnings("nls")
	public void saveSettings(UElement parentEl) {
		final UElement parameterDescriptorEl = super.saveSettings(parentEl, getType());
		// The default is written only when present, so a descriptor without one produces no
		// "valueDefault" attribute.
		if (valueDefault != null) parameterDescriptorEl.setAttribute("valueDefault", valueDefault.booleanValue());
	}
}
