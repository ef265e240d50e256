/*
 * Describes a font chart parameter. Values are converted to and from text with
 * XTPSettings.fontToString and parseFont and stored in a "font" entry under the descriptor's id;
 * the default font is kept in the "valueDefault" attribute in the same text form.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPSettings;

import java.awt.Font;

public class FontParameterDescriptor extends ParameterDescriptor<Font> {

	/**
	 * Shared by loadParameter and saveParameter so that the entry written is the one read back.
	 */
	private static final String FONT_VALUE_TYPE_EL = "font";

	public FontParameterDescriptor(final UElement parameterDescriptorEl) {
		super(parameterDescriptorEl, XTPSettings.parseFont(parameterDescriptorEl.getAttributeValue("valueDefault")));
	}

	public FontParameterDescriptor(final String id, final String name, final Font valueDefault) {
		super(id, name, valueDefault);
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#getValueClass()
	 */
	@Override
	public Class<Font> getValueClass() {
		return Font.class;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#getType()
	 */
	@Override
	public ParameterDescriptor.Type getType() {
		return ParameterDescriptor.Type.FONT;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#loadParameter(UElement)
	 */
	@SuppressWarnings("nls")
	@Override
	public Parameter<Font> loadParameter(UElement parentEl) {
		String value = ParameterDescriptor.findParameterSettingsEl(parentEl, this.id, FONT_VALUE_TYPE_EL);
		if (value == null) {
			return null;
		}
		// Text that parseFont cannot turn into a font is treated like a missing entry and yields
		// null.
		final Font font = XTPSettings.parseFont(value);
		if (font == null) {
			return null;
		}
		return new Parameter<Font>(this, font);
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor#saveParameter(de.lorvivia.toolkit.UElement,
	 *      de.lorvivia.xtpclient.chart.parameters.Parameter)
	 */
	@Override
	public void saveParameter(final UElement parentEl, final Parameter<Font> parameter) {
		final Font font = parameter.getValue();
		// Stores the font as the string produced by fontToString, the format that loadParameter
		// passes back to parseFont.
		ParameterDescriptor.saveParameterSettingsEl(parentEl, this.id, FONT_VALUE_TYPE_EL, XTPSettings.fontToString(font));
	}

	@Override
	@SuppressWarnings("nls")
	public void saveSettings(final UElement parentEl) {
		final UElement parameterDescriptorEl = super.saveSettings(parentEl, getType());
		if (valueDefault != null) parameterDescriptorEl.setAttribute("valueDefault", XTPSettings.fontToString(valueDefault));
	}
}
