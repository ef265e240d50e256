/*
 * Pairs a descriptor with one value and lets the descriptor write it out; both fields are final,
 * so a new value needs a new Parameter, which is how ParameterMap changes values.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.toolkit.UElement;

public class Parameter<T> {

	private final ParameterDescriptor<T> descriptor;
	private final T value;

	public Parameter(ParameterDescriptor<T> descriptor, T value) {
		this.descriptor = descriptor;
		this.value = value;
	}

	public ParameterDescriptor<T> getDescriptor() {
		return descriptor;
	}

	public T getValue() {
		return value;
	}

	public void saveSettings(UElement parentEl) {
		descriptor.saveParameter(parentEl, this);
	}
}
