/*
 * Holds the current value of each parameter of a fixed descriptor list, keyed by descriptor id,
 * and notifies listeners whenever values are set, reset or loaded. Values start at each
 * descriptor's default, and value reads and writes check that the requested class matches the
 * descriptor's value class exactly. Loading first resets every value to its default and then
 * overwrites those the XML holds, so parameters missing from the settings fall back to defaults.
 */
package de.lorvivia.xtpclient.chart.parameters;

import de.lorvivia.toolkit.UElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ParameterMap implements Cloneable {

	private static final Logger L = Logger.getLogger(ParameterMap.class.getName());

	public static interface Listener {

		void parameterMapChanged(ParameterMap parameterMap);
	}
	private static final ParameterMap.Listener[] EMPTY_LISTENERS = new ParameterMap.Listener[0];
	private static final ParameterDescriptor<?>[] EMPTY_PARAMETER_DESCRIPTORS = new ParameterDescriptor[0];
	/**
	 * Replaced by a new array on each add or remove, so fireChanged iterates a snapshot and a
	 * listener added or removed during a callback only takes part from the next change on.
	 */
	private ParameterMap.Listener[] listeners = EMPTY_LISTENERS;
	private final ParameterDescriptor<?>[] orderedParameterDescriptors;
	private Map<String, Parameter<?>> delegate = new HashMap<>();

	public ParameterMap(ParameterDescriptor<?>[] parameterDescriptors) {
		if (parameterDescriptors == null) {
			parameterDescriptors = EMPTY_PARAMETER_DESCRIPTORS;
		}
		// The copy keeps the caller's order for getParameterDescriptors and resetDefaults,
		// unaffected by later changes to the passed array.
		this.orderedParameterDescriptors = Arrays.copyOf(parameterDescriptors, parameterDescriptors.length);
		for (ParameterDescriptor<?> parameterDescriptor : parameterDescriptors) {
			putParameter(parameterDescriptor.createDefaultParameter());
		}
	}

	public void addListener(ParameterMap.Listener listener) {
		List<ParameterMap.Listener> listenersList = new ArrayList<>(Arrays.asList(this.listeners));
		listenersList.add(listener);
		this.listeners = listenersList.toArray(new ParameterMap.Listener[listenersList.size()]);
	}

	public void removeListener(ParameterMap.Listener listener) {
		List<ParameterMap.Listener> listenersList = new ArrayList<>(Arrays.asList(this.listeners));
		// Removes only the first equal entry, so a listener added twice stays registered once.
		listenersList.remove(listener);
		this.listeners = listenersList.toArray(new ParameterMap.Listener[listenersList.size()]);
	}

	private void fireChanged() {
		for (ParameterMap.Listener listener : this.listeners) {
			listener.parameterMapChanged(this);
		}
	}

	private <T> Parameter<T> getParameter(String id, Class<T> cl) {
		Parameter<?> parameter = this.delegate.get(id);
		if (parameter == null) {
			return null;
		} else if (parameter.getDescriptor().getValueClass() != cl) {
			L.warning("Parameter " + id + " is of wrong type. Expected: " + cl + ", got: " + parameter);
			return null;
		}
		return (Parameter<T>) parameter;
	}

	public <T> T getParameterValue(String id, Class<T> cl, T def) {
		Parameter<T> parameter = getParameter(id, cl);
		if (parameter == null) {
			return def;
		}
		return parameter.getValue();
	}

	public <T> T getParameterValue(ParameterDescriptor<T> descriptor) {
		return getParameterValue(descriptor.id, descriptor.getValueClass(), descriptor.getDefaultValue());
	}

	/**
	 * Returns false when the id is unknown or the class differs; otherwise it replaces the entry
	 * with a new Parameter and notifies listeners even if the value is unchanged.
	 */
	public <T> boolean setParameterValue(String id, Class<T> cl, T value) {
		Parameter<T> parameter = getParameter(id, cl);
		if (parameter == null) {
			return false;
		}
		this.delegate.put(id, new Parameter<>(parameter.getDescriptor(), value));
		fireChanged();
		return true;
	}

	public <T> boolean setParameterValue(ParameterDescriptor<T> descriptor, T value) {
		return setParameterValue(descriptor.id, descriptor.getValueClass(), value);
	}

	public ParameterDescriptor<?>[] getParameterDescriptors() {
		return this.orderedParameterDescriptors;
	}

	private void putParameter(Parameter<?> parameter) {
		this.delegate.put(parameter.getDescriptor().id, parameter);
	}

	public void resetDefaults() {
		for (ParameterDescriptor<?> pd : getParameterDescriptors()) {
			putParameter(pd.createDefaultParameter());
		}
		fireChanged();
	}

	public void loadSettings(UElement parametersEl) {
		// resetDefaults already notifies listeners, so a load with settings notifies them twice,
		// the first time with defaults only.
		resetDefaults();
		if (parametersEl == null) {
			return;
		}
		for (ParameterDescriptor<?> parameterDescriptor : getParameterDescriptors()) {
			Parameter<?> parameter = parameterDescriptor.loadParameter(parametersEl);
			if (parameter != null) {
				putParameter(parameter);
			}
		}
		fireChanged();
	}

	public void saveSettings(UElement parametersEl) {
		// Iterates the hash map, so elements are written in no fixed order rather than in
		// descriptor order.
		for (Parameter<?> parameter : this.delegate.values()) {
			parameter.saveSettings(parametersEl);
		}
	}

	@Override
	public ParameterMap clone() {
		ParameterMap clone;
		try {
			clone = (ParameterMap) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
		// The map is copied so sets on the clone leave this map untouched; the Parameter objects
		// are shared, which holds because they cannot change. The clone starts with no listeners.
		clone.delegate = new HashMap<>(this.delegate);
		clone.listeners = EMPTY_LISTENERS;
		return clone;
	}
}
