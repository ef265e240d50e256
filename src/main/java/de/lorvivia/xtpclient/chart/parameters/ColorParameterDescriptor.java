/*
 * Describes a colour chart parameter. Values are saved as a "color" entry using
 * XTPSettings.colorToStr and loaded back with PaintSource.parseColor. The descriptor's own default
 * is persisted separately as six hex digits in "valueDefault". The protected constructor lets
 * subclasses such as AlphaColorParameterDescriptor supply a default parsed in their own way.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.clienttoolkit.paintsource.PaintSource;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPSettings;

import java.awt.Color;

/**
 * represents a color for a parameter
 */
public class ColorParameterDescriptor extends ParameterDescriptor<Color> {
	public ColorParameterDescriptor(final UElement parameterDescriptorEl) {
		// Reads the default as hex RGB with the one-argument Color constructor, so the colour is
		// always opaque: "ff8000" gives red 255, green 128 and blue 0.
		super(parameterDescriptorEl, new Color(Integer.parseInt(parameterDescriptorEl.getAttributeValue("valueDefault"), 16))); //$NON-NLS-1$
	}

	protected ColorParameterDescriptor(final UElement parameterDescriptorEl, Color valueDefault) {
		super(parameterDescriptorEl, valueDefault);
	}

	public ColorParameterDescriptor(final String id, final String name, final Color valueDefault) {
		super(id, name, valueDefault);
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#getValueClass()
	 */
	@Override
	public Class<Color> getValueClass() {
		return Color.class;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#getType()
	 */
	@Override
	public ParameterDescriptor.Type getType() {
		return ParameterDescriptor.Type.COLOR;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#loadParameter(UElement)
	 */
	@Override
	@SuppressWarnings("nls")
	public Parameter<Color> loadParameter(UElement parentEl) {
		String value = ParameterDescriptor.findParameterSettingsEl(parentEl, id,
				"color");
		if (value == null) {
			return null;
		}
		// A settings entry that exists but cannot be parsed yields null, the same as a missing
		// entry, so callers can fall back to the default.
		final Color color = PaintSource.parseColor(value);
		if (color == null) {
			// No valid color
			return null;
		}
		return new Parameter<Color>(this, color);
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#saveParameter(UElement,
	 *      de.lorvivia.xtpclient.chart.parameters.Parameter)
	 */
	@SuppressWarnings("nls")
	@Override
	public void saveParameter(UElement parentEl,
			Parameter<Color> parameter) {
		ParameterDescriptor.saveParameterSettingsEl(parentEl, id, "color",
				XTPSettings.colorToStr(parameter.getValue()));
	}

	@Override
	@SuppressWarnings("nls")
	public void saveSettings(UElement parentEl) {
		final UElement parameterDescriptorEl = super.saveSettings(parentEl, getType());
		// getRGB puts alpha in the top byte; for an opaque colour the hex string has eight digits
		// and substring(2) leaves the six RGB digits that the constructor above reads back.
		if (valueDefault != null) parameterDescriptorEl.setAttribute("valueDefault", Integer.toHexString(valueDefault.getRGB()).substring(2));
	}
}
