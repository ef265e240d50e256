/*
 * Behaves like the string parameter but reports type TEXT and stores its values under "text"
 * elements, so a string and a text value saved under one parent with the same id are kept apart.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.toolkit.UElement;

public class TextParameterDescriptor extends StringParameterDescriptor {

	private static final String TEXT_VALUE_TYPE_EL = "text";

	public TextParameterDescriptor(UElement parameterDescriptorEl) {
		super(parameterDescriptorEl);
	}

	public TextParameterDescriptor(String id, String name, String valueDefault) {
		super(id, name, valueDefault);
	}

	@Override
	public Type getType() {
		// The inherited saveSettings writes this type, so the descriptor's valueType attribute
		// becomes "text".
		return Type.TEXT;
	}

	@Override
	public Parameter<String> loadParameter(UElement parentEl) {
		String value = ParameterDescriptor.findParameterSettingsEl(parentEl, this.id, TEXT_VALUE_TYPE_EL);
		if (value == null) {
			return null;
		}
		return new Parameter<>(this, value);
	}

	@Override
	public void saveParameter(UElement parentEl, Parameter<String> parameter) {
		ParameterDescriptor.saveParameterSettingsEl(parentEl, this.id, TEXT_VALUE_TYPE_EL, parameter.getValue());
	}
}
