/*
 * An event raised for one order. The definition creates it when an order newly matches its filter
 * and events are allowed. Messages and status tape colors are read from the definition's standard
 * actions each time they are asked for, not copied. Later edits to the definition therefore show
 * on events that already exist. The resolver exposes the script-gettable members, such as order,
 * for placeholders like the default ${order.instrument_exchange}.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.Substitutor;
import de.lorvivia.toolkit.scripting.ScriptGettable;
import de.lorvivia.toolkit.scripting.ScriptGettableClass;
import de.lorvivia.xtpclient.OrderInfoView;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

/** {@link Event} for changes of an order. */
public class OrderChangeEvent extends AbstractEvent
{
	/** {@link EventDefinition} associated with this event. */
	public final OrderChangeEventDefinition eventDefinition;
	
	/** {@link Order} causing the event. */
	@ScriptGettable
	public final Order order;
	
	/** Click action listener lazily initialized in {@link #clickAction()}. */
	public ActionListener clickAction;
	
	public OrderChangeEvent(Date date, OrderChangeEventDefinition eventDefinition, Order order)
	{
		super(date);
		
		this.eventDefinition = eventDefinition;
		this.order = order;
	}

	@Override
	public EventDefinition<OrderChangeEvent> getAssociatedEventDefinition()
	{
		return eventDefinition;
	}
	
	@Override
	public String getRawShortMessage()
	{
		// This is read at call time from the definition, so it always reflects the current
		// settings.
		return eventDefinition.getStandardEventActions().shortMessage;
	}
	
	@Override
	public String getRawLongMessage()
	{
		return eventDefinition.getStandardEventActions().longMessage;
	}
	
	@Override
	public Substitutor.Resolver getResolver()
	{
		// A new resolver is built on each call over this class's script-gettable members, with
		// this event as the target.
		return new Substitutor.ScriptGettableResolver<OrderChangeEvent>(ScriptGettableClass.getScriptGettableClass(OrderChangeEvent.class), this);
	}
	
	@Override
	public Color getStatusTapeOldColor()
	{
		return eventDefinition.getStandardEventActions().statusTapeOldColor;
	}

	@Override
	public Color getStatusTapeNewColor()
	{
		return eventDefinition.getStandardEventActions().statusTapeNewColor;
	}

	@Override
	public boolean performActions()
	{
		// Delegates to the owning definition, passing this event, and returns its result
		// unchanged.
		return eventDefinition.performActions(this);
	}

	@Override
	public void addListener(EventListener eventListener)
	{
		// The event is ready at once, so the listener is called immediately.
		eventListener.eventReady(this);
	}

	/**
	 * Nothing to remove, since addListener keeps no reference to the listener.
	 */
	@Override
	public void removeListener(EventListener eventListener)
	{
	}
	
	@Override
	public boolean isClickActionEnabled()
	{
		// This is true because clickAction always returns a listener.
		return true;
	}
	
	@Override
	public ActionListener clickAction()
	{
		// The listener is created on the first call and reused afterwards. Because the field is
		// public, a listener assigned beforehand is returned instead.
		if (clickAction == null)
		{
			clickAction = new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Shows the info view for this event's order within the definition's
					// environment.
					OrderInfoView.showOrderInfo(eventDefinition.environment, order);
				}
			};
		}
		
		return clickAction;
	}
}
