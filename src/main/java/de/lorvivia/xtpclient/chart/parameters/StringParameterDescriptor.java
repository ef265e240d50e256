/*
 * Describes a free-text parameter whose default comes straight from the valueDefault attribute and
 * whose value is saved as is under a "string" element.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.toolkit.UElement;

public class StringParameterDescriptor extends ParameterDescriptor<String> {

	public StringParameterDescriptor(UElement parameterDescriptorEl) {
		super(parameterDescriptorEl, parameterDescriptorEl.getAttributeValue(PARAMETER_DESCRIPTOR_VALUE_DEFAULT_ATTR));
	}

	public StringParameterDescriptor(String id, String name, String valueDefault) {
		super(id, name, valueDefault);
	}

	@Override
	public Class<String> getValueClass() {
		return String.class;
	}

	@Override
	public Type getType() {
		return Type.STRING;
	}

	@Override
	public Parameter<String> loadParameter(UElement parentEl) {
		String value = ParameterDescriptor.findParameterSettingsEl(parentEl, this.id, "string");
		// With no stored element the map keeps its current value, the default.
		if (value == null) {
			return null;
		}
		return new Parameter<>(this, value);
	}

	@Override
	public void saveParameter(UElement parentEl, Parameter<String> parameter) {
		// A null value is saved as an element carrying only its key.
		ParameterDescriptor.saveParameterSettingsEl(parentEl, this.id, "string", parameter.getValue());
	}

	@Override
	public void saveSettings(UElement parentEl) {
		UElement parameterDescriptorEl = super.saveSettings(parentEl, getType());
		// A null default writes no valueDefault attribute.
		if (this.valueDefault != null) {
			parameterDescriptorEl.setAttribute(PARAMETER_DESCRIPTOR_VALUE_DEFAULT_ATTR, this.valueDefault);
		}
	}
}
