/*
 * Holds the minimum, maximum and step shared by the numeric parameter descriptors, on top of the
 * default kept by ParameterDescriptor. Nothing here checks that the default lies within the bounds
 * or that minimum does not exceed maximum; the Double and Int subclasses use getMinimumValue and
 * getMaximumValue to clamp values they load.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.toolkit.UElement;

public abstract class NumberParameterDescriptor<T extends Number> extends
		ParameterDescriptor<T> {
	/**
	 * Fields are final, so the bounds and step cannot change after construction; from the element
	 * constructor they may be null if the attributes are absent.
	 */
	protected final T valueMinimum;
	protected final T valueMaximum;
	protected final T valueStep;

	public NumberParameterDescriptor(final UElement parameterDescriptorEl, final T valueDefault,
			final T valueMinimum, final T valueMaximum, final T valueStep) {
		super(parameterDescriptorEl, valueDefault);
		this.valueMinimum = valueMinimum;
		this.valueMaximum = valueMaximum;
		this.valueStep = valueStep;
	}

	public NumberParameterDescriptor(final String id, final String name, final T valueDefault, 
			final T valueMinimum, final T valueMaximum,
			final T valueStep) {
		super(id, name, valueDefault);
		this.valueMinimum = valueMinimum;
		this.valueMaximum = valueMaximum;
		this.valueStep = valueStep;
	}

	public T getMinimumValue() {
		return valueMinimum;
	}

	public T getMaximumValue() {
		return valueMaximum;
	}

	public T getStep() {
		return valueStep;
	}
}
