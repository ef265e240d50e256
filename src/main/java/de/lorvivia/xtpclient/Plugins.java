/*
 * Keeps static, process-wide registries that plugins fill with view descriptions, style
 * descriptors, filter classes, event types and desktop toolbar item definitions. Register methods
 * add to these collections and get/find methods read them back, with each find doing a linear scan
 * by ID. createFilter builds a new filter from a registered class by reflection.
 * createStyleDescriptors hands out cloned copies of the registered style descriptors rather than
 * the registered objects.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.xtpclient.desktop.DesktopToolbarItemDefinition;
import de.lorvivia.xtpclient.events.EventType;
import de.lorvivia.xtpclient.filter.Filter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Plugins {
	private static final Logger L = Logger.getLogger(Plugins.class.getName());
	
	private static final List<XTPView.Description<?>> viewDescriptions = new ArrayList<>();
	/**
	 * Keyed by the descriptor's own ID, so registering a second descriptor with the same ID
	 * replaces the first.
	 */
	private static final Map<String, StyleDescriptor> defaultStyleDescriptors = new HashMap<>();
	private static final Map<String, Class<? extends Filter>> filterTypes = new HashMap<>();
	private static final List<EventType<?>> eventTypes = new ArrayList<>();
	private static final List<DesktopToolbarItemDefinition> desktopToolbarItemTypes = new ArrayList<>();
	
	public static void registerDesktopToolbarItemType(DesktopToolbarItemDefinition desktopToolbarItemType) {
		if (desktopToolbarItemType == null)
			throw new NullPointerException("desktopToolbarItemType cannot be null");
		desktopToolbarItemTypes.add(desktopToolbarItemType);
	}
	
	public static List<DesktopToolbarItemDefinition> getDesktopToolbarItemTypes() {
		// Callers get a read-only view over the live list, so toolbar types registered later still
		// show up through it.
		return Collections.unmodifiableList(desktopToolbarItemTypes);
	}
	
	/**
	 * A later call with the same filterType replaces the earlier class; createFilter looks classes
	 * up by this key.
	 */
	public static void registerFilterType(String filterType, Class<? extends Filter> filterClass) {
		filterTypes.put(filterType, filterClass);
	}
	
	public static void registerStyleDescriptor(StyleDescriptor styleDescriptor) {
		defaultStyleDescriptors.put(styleDescriptor.getID(), styleDescriptor);
	}
	
	public static void registerEventType(EventType<?> eventType) {
		if (eventType == null)
			throw new NullPointerException("eventType cannot be null");
		eventTypes.add(eventType);
	}
	
	public static Collection<EventType<?>> getEventTypes() {
		// Unlike the toolbar getter, this returns the backing list itself rather than a read-only
		// view.
		return eventTypes;
	}

	public static EventType<?> findEventType(String typeID) {
		if (typeID == null)
			return null;
		
		// registerEventType does not reject duplicate IDs, so the first registered match wins.
		for (EventType<?> eventType : eventTypes) {
			if (typeID.equals(eventType.id))
				return eventType;
		}
		
		return null;
	}
	
	public static void registerViewDescription(XTPView.Description<?> viewDescription) {
		viewDescriptions.add(viewDescription);
	}
	
	public static Collection<XTPView.Description<?>> getViewDescriptions() {
		return viewDescriptions;
	}
	
	/**
	 * typeID must be non-null, because equals is called on it; null entries in the list are
	 * skipped.
	 */
	public static XTPView.Description<?> findViewDescription(String typeID) {
		for (XTPView.Description<?> viewDescription : viewDescriptions) {
			if (viewDescription == null || !typeID.equals(viewDescription.getID()))
				continue;
			return viewDescription;
		}
		
		return null;
	}
	
	//uses reflection to create the filter class registered for the given type
	public static Filter createFilter(String type) {
		Class<? extends Filter> cl = filterTypes.get(type);
		if (cl == null) {
			L.warning("Unknown type: " + type);
			return null;
		}
		
		// getConstructor finds only a public no-argument constructor, so a registered class must
		// declare one. Any reflective failure is logged and falls through to null, so callers must
		// handle null both for unknown types and for failed creation.
		try {
			Constructor<? extends Filter> constructor = cl.getConstructor();
			return constructor.newInstance();
		}
		catch (Exception e) {
			L.log(Level.WARNING, "THROW", e);
		}
		return null;
	}

	public static Map<String, StyleDescriptor> createStyleDescriptors() {
		Map<String, StyleDescriptor> styleDescriptors = new HashMap<>(defaultStyleDescriptors.size());
		for (Map.Entry<String, StyleDescriptor> defaultStyleDescriptorEntry : defaultStyleDescriptors.entrySet()) {
			// The shared default is relocalized on every call before it is cloned, so each
			// returned map holds clones carrying the current localization, not the registered
			// instances.
			defaultStyleDescriptorEntry.getValue().relocalizeDefaultColumnModel();
			styleDescriptors.put(defaultStyleDescriptorEntry.getKey(), defaultStyleDescriptorEntry.getValue().clone());
		}
		return styleDescriptors;
	}
}
