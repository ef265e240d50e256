/*
 * Base for timestamped events whose display text comes from raw short and long messages resolved
 * through a Substitutor with a resolver each subclass supplies. The tooltip puts an escaped HTML
 * header (compact date, definition type display name and definition name) above the resolved short
 * message and, if present, the long message. The three action flags are checked and set by the
 * definition's performActions so each action runs once per event.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.Substitutor;
import de.lorvivia.toolkit.scripting.ScriptGettable;

import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Date;

public abstract class AbstractEvent implements TBMXEvent, StatusTapeEntry, Serializable

{
	public final Date date;
	/**
	 * Set once this event is added to the status tape; together with soundPlayed and dialogShown
	 * it keeps a repeated performActions call from redoing actions.
	 */
	public boolean tapeAdded = false;
	public boolean soundPlayed = false;
	public boolean dialogShown = false;

	public AbstractEvent(Date date)
	{
		this.date = date;
	}

	public abstract String getRawShortMessage();

	public abstract String getRawLongMessage();

	public abstract Substitutor.Resolver getResolver();

	@Override
	public Date getDate()
	{
		return date;
	}

	@Override
	public String getShortMessage()
	{
		return Substitutor.create(getRawShortMessage()).resolve(getResolver());
	}

	@Override
	public String getLongMessage()
	{
		return Substitutor.create(getRawLongMessage()).resolve(getResolver());
	}

	@Override
	public String getStatusTapeLabel()
	{
		return getShortMessage();
	}

	public String getHTMLIdentifier()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<tt>[");
		sb.append(de.lorvivia.clienttoolkit.Util.formatDateCompact(date));
		sb.append("]</tt> ");
		sb.append(de.lorvivia.clienttoolkit.Util.escapeHTML(getAssociatedEventDefinition().getType().getDisplayName()));
		sb.append(" - \"");
		sb.append(de.lorvivia.clienttoolkit.Util.escapeHTML(getAssociatedEventDefinition().getName()));
		sb.append("\"");
		return sb.toString();
	}

	@Override
	public String getTooltipText()
	{
		StringBuilder sb = new StringBuilder("<html><body><font size=-2>");
		sb.append(getHTMLIdentifier());
		sb.append("</font><br>");
		sb.append(getShortMessage());
		String longMessage = getLongMessage();
		// A null or whitespace-only long message adds neither the separator nor an empty body;
		// otherwise the text is escaped and each newline becomes a line break.
		if (longMessage != null && longMessage.trim().length() > 0)
		{
			sb.append("<hr>");
			sb.append(de.lorvivia.clienttoolkit.Util.escapeHTML(longMessage).replace("\n", "<br>"));
		}

		sb.append("</html>");
		return sb.toString();
	}

	@Override
	public boolean isClickActionEnabled()
	{
		// false by default
		return false;
	}

	@Override
	public ActionListener clickAction()
	{
		return null;
	}

	@ScriptGettable(id = "event_name")
	public String getEventDefinitionName()
	{
		return getAssociatedEventDefinition().getName();
	}

}
