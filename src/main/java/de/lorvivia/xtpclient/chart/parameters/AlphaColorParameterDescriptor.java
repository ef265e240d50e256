/*
 * Describes a colour parameter whose value keeps an alpha channel, stored as an AlphaColor.
 * Reading works like ColorParameterDescriptor, with the parsed colour wrapped as AlphaColor.
 * Saving parameters and settings is inherited unchanged.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.clienttoolkit.AlphaColor;
import de.lorvivia.clienttoolkit.paintsource.PaintSource;
import de.lorvivia.toolkit.UElement;

import java.awt.Color;

/**
 * represents a color for a parameter
 */
public class AlphaColorParameterDescriptor extends ColorParameterDescriptor {
	public AlphaColorParameterDescriptor(final UElement parameterDescriptorEl) {
		// Parses the hex default as a long and then casts it to int, so eight-digit values above
		// Integer.MAX_VALUE are still accepted. For example, "80ff0000" is 2164195328 as a long,
		// which becomes -2130771968 as an int with the same 32 bits.
		super(parameterDescriptorEl, new AlphaColor((int) Long.parseLong(parameterDescriptorEl.getAttributeValue("valueDefault"), 16))); //$NON-NLS-1$
	}

	public AlphaColorParameterDescriptor(final String id, final String name, final AlphaColor valueDefault) {
		super(id, name, valueDefault);
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor#getType()
	 */
	@Override
	public ParameterDescriptor.Type getType() {
		return ParameterDescriptor.Type.ALPHACOLOR;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor#loadParameter(UElement)
	 */
	@Override
	@SuppressWarnings("nls")
	public Parameter<Color> loadParameter(UElement parentEl) {
		String value = ParameterDescriptor.findParameterSettingsEl(parentEl, id,
				"color");
		if (value == null) {
			return null;
		}
		final Color color = PaintSource.parseColor(value);
		if (color == null) {
			// No valid color
			return null;
		}
		// PaintSource.parseColor yields a plain Color, which is wrapped here so the loaded value
		// has the AlphaColor type; a missing or unparsable entry gives null.
		return new Parameter<Color>(this, new AlphaColor(color));
	}
}
