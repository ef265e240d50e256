/*
 * Describes a parameter whose value is one of a fixed array of Selection options, stored and
 * restored by the option's id under a "selection" element. Ids are matched ignoring case, and an
 * id that matches no option makes loadParameter return null, so ParameterMap keeps the default.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.toolkit.UElement;

import java.util.Arrays;

import javax.swing.Icon;

public class SelectionParameterDescriptor extends ParameterDescriptor<SelectionParameterDescriptor.Selection> {

	/**
	 * Returns the first option whose id equals id ignoring case; a null id matches nothing, since
	 * equalsIgnoreCase(null) is false.
	 */
	public static Selection findSelectionByID(Selection[] options, String id) {
		for (Selection s : options) {
			if (s.getID().equalsIgnoreCase(id)) {
				return s;
			}
		}
		return null;
	}
	private final Selection[] options;

	public SelectionParameterDescriptor(UElement parameterDescriptorEl, Selection[] options) {
		// The default is looked up from the valueDefault attribute; when no option matches it, the
		// default is null.
		super(parameterDescriptorEl, findSelectionByID(options, parameterDescriptorEl.getAttributeValue(PARAMETER_DESCRIPTOR_VALUE_DEFAULT_ATTR)));
		this.options = options;
	}

	public SelectionParameterDescriptor(String id, String name, Selection valueDefault, Selection[] options) {
		super(id, name, valueDefault);
		if (options == null) {
			throw new NullPointerException("options is null");
		}
		this.options = options;
	}

	@Override
	public Class<Selection> getValueClass() {
		return Selection.class;
	}

	@Override
	public Type getType() {
		return Type.SELECTION;
	}

	@Override
	public Parameter<Selection> loadParameter(UElement parentEl) {
		String valueID = ParameterDescriptor.findParameterSettingsEl(parentEl, this.id, "selection");
		Selection value = findSelectionByID(this.options, valueID);
		return value == null ? null : new Parameter<>(this, value);
	}

	@Override
	public void saveParameter(UElement parentEl, Parameter<Selection> parameter) {
		Selection value = parameter.getValue();
		ParameterDescriptor.saveParameterSettingsEl(parentEl, this.id, "selection", value == null ? null : value.getID());
	}

	@Override
	public void saveSettings(UElement parentEl) {
		UElement parameterDescriptorEl = super.saveSettings(parentEl, getType());
		if (this.valueDefault != null) {
			parameterDescriptorEl.setAttribute(ParameterDescriptor.PARAMETER_DESCRIPTOR_VALUE_DEFAULT_ATTR, this.valueDefault.getID());
		}
	}

	public Selection[] getOptions() {
		return this.options.clone();
	}

	/**
	 * Out-of-range indexes, negative ones included, give null rather than throwing.
	 */
	public Selection getSelectionAt(int index) {
		if (index < 0 || index >= this.options.length) {
			return null;
		}
		return this.options[index];
	}

	public int getSelectionIndex(Selection selection) {
		// Compares with equals and returns -1 when the selection is not among the options.
		return Arrays.asList(this.options).indexOf(selection);
	}

	public static interface Selection {

		String getID();

		String getDisplayName();

		Icon getIcon();
	}
}
