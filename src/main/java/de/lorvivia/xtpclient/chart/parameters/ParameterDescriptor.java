/*
 * Describes one typed, named chart parameter with a default value, and turns descriptors and their
 * values to and from UElement XML. Subclasses fix the value class and type and choose how a value
 * is stored. The static helpers store each value as an element named after the type, with "key"
 * holding the descriptor id and "value" the text. loadParameterDescriptor reads the valueType
 * attribute to pick which subclass to build.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.xtpclient.Messages;

public abstract class ParameterDescriptor<T> {

	public static enum Type {

		BOOLEAN, INT, DOUBLE, PERCENTAGE, STRING, COLOR, FONT, TEXT, SELECTION, ALPHACOLOR
	}

	/* XML Elements and Attributes */
	private static final String PARAMETER_DESCRIPTOR_ID_ATTR = "id";
	private static final String PARAMETER_DESCRIPTOR_NAME_ATTR = "name";
	private static final String PARAMETER_DESCRIPTOR_VALUE_TYPE_ATTR = "valueType";
	public static final String PARAMETER_DESCRIPTOR_VALUE_DEFAULT_ATTR = "valueDefault";
	public static final String PARAMETER_DESCRIPTOR_VALUE_MINIMUM_ATTR = "valueMinimum";
	public static final String PARAMETER_DESCRIPTOR_VALUE_MAXIMUM_ATTR = "valueMaximum";
	public static final String PARAMETER_DESCRIPTOR_VALUE_STEP_ATTR = "valueStep";

	/**
	 * Returns the value attribute of the first element with the given tag whose key equals id, or
	 * null when none matches; later elements with the same key are ignored.
	 */
	public static String findParameterSettingsEl(UElement parentEl, String id, String type) {
		UNodeList els = parentEl.getUElementsByTagName(type);
		for (int i = 0; i < els.size(); i++) {
			UElement el = els.get(i);
			String key = el.getAttributeValue("key");
			if (id.equals(key)) {
				return el.getAttributeValue("value");
			}
		}
		return null;
	}

	/**
	 * Each call adds a new child, so saving twice under one parent leaves two elements and a later
	 * lookup reads the first; a null value leaves out the value attribute.
	 */
	public static void saveParameterSettingsEl(UElement parentEl, String id, String type, String value) {
		UElement parameterEl = parentEl.createChildElement(type);
		parameterEl.setAttribute("key", id);
		if (value != null) {
			parameterEl.setAttribute("value", value);
		}
	}

	public static ParameterDescriptor<?> loadParameterDescriptor(UElement parameterDescriptorEl) {
		String valueTypeStr = parameterDescriptorEl.getAttributeValue(PARAMETER_DESCRIPTOR_VALUE_TYPE_ATTR);
		// Upper-casing makes the match case-insensitive, so "int" and "INT" both give INT; a name
		// outside Type makes valueOf throw IllegalArgumentException rather than return null.
		Type valueType = valueTypeStr == null ? null : Type.valueOf(valueTypeStr.toUpperCase());
		if (valueType == null) {
			return null;
		}

		// Only these six types can be built from XML; SELECTION, TEXT and the remaining types
		// return null.
		switch (valueType) {
			case INT:
				return new IntParameterDescriptor(parameterDescriptorEl);
			case DOUBLE:
				return new DoubleParameterDescriptor(parameterDescriptorEl);
			case STRING:
				return new StringParameterDescriptor(parameterDescriptorEl);
			case BOOLEAN:
				return new BooleanParameterDescriptor(parameterDescriptorEl);
			case COLOR:
				return new ColorParameterDescriptor(parameterDescriptorEl);
			case FONT:
				return new FontParameterDescriptor(parameterDescriptorEl);
			default:
				return null;
		}
	}
	/**
	 * Used as the key in ParameterMap and as the key attribute of saved values; two descriptors
	 * with the same id in one map share a single entry, and the later one's default wins.
	 */
	public final String id;
	private final String displayNameKey;
	protected final T valueDefault;

	public ParameterDescriptor(UElement parameterDescriptorEl, T valueDefault) {
		this.id = parameterDescriptorEl.getAttributeValue(PARAMETER_DESCRIPTOR_ID_ATTR);
		this.displayNameKey = parameterDescriptorEl.getAttributeValue(PARAMETER_DESCRIPTOR_NAME_ATTR);
		this.valueDefault = valueDefault;
	}

	public ParameterDescriptor(String id, String name, T valueDefault) {
		this.id = id;
		this.displayNameKey = name;
		this.valueDefault = valueDefault;
	}

	public abstract Class<T> getValueClass();

	public abstract Type getType();

	public T getDefaultValue() {
		return this.valueDefault;
	}

	public Parameter<T> createDefaultParameter() {
		return new Parameter<>(this, this.valueDefault);
	}

	public abstract void saveParameter(UElement parentEl, Parameter<T> parameter);

	public abstract Parameter<T> loadParameter(UElement parentEl);

	public abstract void saveSettings(UElement parentEl);

	/**
	 * Sets the attributes on the element it is given, not on a new child; the type name is
	 * lower-cased, which the upper-casing in loadParameterDescriptor reverses.
	 */
	protected UElement saveSettings(UElement parameterDescriptorEl, ParameterDescriptor.Type valueType) {
		parameterDescriptorEl.setAttribute(PARAMETER_DESCRIPTOR_ID_ATTR, this.id);
		parameterDescriptorEl.setAttribute(PARAMETER_DESCRIPTOR_NAME_ATTR, getDisplayName());
		parameterDescriptorEl.setAttribute(PARAMETER_DESCRIPTOR_VALUE_TYPE_ATTR, valueType.name().toLowerCase());
		return parameterDescriptorEl;
	}

	public String getDisplayName() {
		return Messages.getString(displayNameKey);
	}
}
