/*
 * Base for event definitions, holding the environment, type, name and StandardEventActions built
 * with the given default short message. Settings round-trip through a UElement: saveSettings
 * writes the type id, the name and an actions child, while loadSettings reads the name and the
 * first actions child. copy reuses this round trip, saving into a fresh document and letting the
 * type create a new definition from it. Definitions sort by name in natural order.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.toolkit.UDocument;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

/**
 * This class is the default starting point how to implement Event definitions. Custom event definitions should inherit
 * this class
 */
public abstract class AbstractEventDefinition<T extends TBMXEvent> implements EventDefinition<T>
{

	/**
	 * Logger instance
	 */
	private static final Logger logger = Logger.getLogger(AbstractEventDefinition.class.getName());

	private static final String TYPE_ATTR = "type";
	private static final String NAME_ATTR = "name";
	private static final String ACTIONS_ATTR = "actions";
	protected static final String TRIGGER_EL = "trigger";
	protected static final String TRIGGER_FILTER_EL = "filter";
	protected static final String QUERY_ATTR = "query";

	protected final XTPEnvironment environment;
	protected final EventType<? extends EventDefinition<T>> type;
	protected String name;
	private final  StandardEventActions standardEventActions;

	public AbstractEventDefinition(XTPEnvironment environment, EventType<? extends EventDefinition<T>> type, String defaultShortMessage )
	{
		this.environment = environment;
		this.type = type;
		standardEventActions = new StandardEventActions(defaultShortMessage);
	}

	@Override
	public StandardEventActions getStandardEventActions()
	{
		return standardEventActions;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Each action checks its flag on the event, so passing the same event again does not repeat
	 * it; self-destruct has no flag and runs on every call. Always returns true, meaning all
	 * actions are done.
	 */
	public boolean performActions(AbstractEvent event)
	{

		// fill the actions
		if (standardEventActions.addToStatusTape && ! event.tapeAdded)
		{
			environment.addStatusTape(event);
			event.tapeAdded = true;
		}

		if (standardEventActions.playSound && ! event.soundPlayed)
		{
			environment.getEventAudioNotifier().processEvent(event);
			event.soundPlayed = true;
		}

		if (standardEventActions.showDialog && ! event.dialogShown) // add to event dialog
		{
			EventDialog eventDialog = environment.getEventDialog();
			if (eventDialog != null)
				eventDialog.addEvent(event);
			// The flag is set even when no dialog exists, so this event is not offered to a dialog
			// on a later call.
			event.dialogShown = true;
		}

		if (standardEventActions.selfDestruct) // Self destruction of event definition
		{
			environment.getEventTreeModel().removeEventDefinition(this);
		}

		return true; // all actions applied. Remove from action queue
	}

	@Override
	public String toString()
	{
		return getName();
	}

	@Override
	public void loadSettings(UElement eventDefinitionEl)
	{
		// A null element leaves the name and actions unchanged.
		if (eventDefinitionEl == null) return;
		setName(eventDefinitionEl.getAttributeValue(NAME_ATTR));

		// load actions
		UElement actionsEl = eventDefinitionEl.getUElementByTagNameIndex(ACTIONS_ATTR, 0);
		// Without an actions child the actions keep the values set in the constructor.
		if (actionsEl != null)
			standardEventActions.loadSettings(actionsEl);

	}

	@Override
	public void saveSettings(UElement eventDefinitionEl)
	{
		eventDefinitionEl.setAttribute(TYPE_ATTR, type.id);
		eventDefinitionEl.setAttribute(NAME_ATTR, getName());
		standardEventActions.saveSettings(eventDefinitionEl.createChildElement(ACTIONS_ATTR));

	}

	@Override
	public int compareTo(EventDefinition<?> o)
	{
		return NaturalOrderComparator.compareStringsCaseLast(getName(), o.getName());
	}

	@Override
	public EventDefinition<T> copy(String newName)
	{
		EventDefinition<T> newEventDefinition = null;

		try
		{
			UDocument doc = Utility.createUDocument();
			UElement eventDefinitionEl = doc.createChildElement("eventDefinition");
			// Anything a subclass writes in saveSettings is carried into the copy, since the new
			// definition is built only from this element.
			this.saveSettings(eventDefinitionEl);
			newEventDefinition = getType().create(environment, eventDefinitionEl);
			if (newEventDefinition != null)
			{
				// copy the name
				newEventDefinition.setName(newName);
			}
		}
		catch (ParserConfigurationException e)
		{
			// On failure the exception is logged and null is returned.
			logger.log(Level.WARNING, "THROW", e);
		}

		return newEventDefinition;
	}
}
