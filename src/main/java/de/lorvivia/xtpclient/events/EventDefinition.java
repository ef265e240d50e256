package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.UElement;

import java.awt.Component;

/**
 * The interface for all event types in the tree.
 */
public interface EventDefinition<T extends TBMXEvent> extends Comparable<EventDefinition<?>>
{

	/**
	 * The type is used by AbstractEventDefinition to save the type id and to recreate a definition
	 * on copy.
	 */
	public EventType<? extends EventDefinition<T>> getType();

	/**
	 * @return  name of this event
	 */
	public String getName();

	/**
	 * @param name  name of this event
	 */
	public void setName(String name);

	/**
	 * @return  standard event actions associated with this event
	 */
	public StandardEventActions getStandardEventActions();

	/**
	 * @return  editor component for this event
	 */
	public Component createEditor();

	/**
	 * Should trigger the event definition to "subscribe" to events and start generating event instances.
	 * starting the def should not start anything else yet like the eventDialog, for example, but directly look for the events.
	 */
	public void start();

	/**
	 * Should trigger the event definition to "unsubscribe" to events and stop generating event instances
	 */
	public void stop();

	/**
	 * Tells the definition to load settings from the given element.
	 *
	 * @param eventDefinitionEl {@link UElement}
	 */
	public void loadSettings(UElement eventDefinitionEl);

	/**
	 * Called at the moment the definition is serialized for report or config files
	 *
	 * @param eventDefinitionEl the <code>&lt;eventDefinition&gt;</code> element inside which to save this definition's settings
	 */
	public void saveSettings(UElement eventDefinitionEl);

	/**
	 * Copies the event Definition
	 *
	 * @param newName new name of the copy
	 */
	public EventDefinition<T> copy(String newName);

}
