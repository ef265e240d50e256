package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;

import java.awt.Component;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** {@link EventDefinition} for order change events. */
public class OrderChangeEventDefinition extends AbstractEventDefinition<OrderChangeEvent>
{
	/** Event type representing this type of {@link EventDefinition}. */
	public static final EventType<OrderChangeEventDefinition> TYPE = new EventType<OrderChangeEventDefinition>("orderChange", OrderChangeEventDefinition.class, true); //$NON-NLS-1$
	
	/** Class bearing all elements needed to evaluate the trigger. */
	private static class Trigger
	{
		/** Copy of the order filter representing the triggering criteria. */
		public final CompositeOrderFilterer filter;
		
		/** Orders currently matching {@link #filter}. */
		public final Set<Order> matches;
		
		/**
		 * @param orderManager order manager this Trigger relates to
		 * @param orderFilter filter expression, will be copied
		 */
		public Trigger(OrderManager orderManager, CompositeOrderFilterer orderFilter)
		{
			// The copy keeps later edits to the live filter from changing this trigger; edits
			// instead reach setOrderFilter through the filter listener, which builds a new
			// trigger.
			this.filter = orderFilter.clone();
			
			// Execute filter on all orders.
			matches = new HashSet<Order>();
			// Seeds the matches with orders that already pass the filter, so only orders that
			// newly start matching cause events.
			for (Order o : orderManager.getAllOrders())
			{
				if (filter.filterOrder(o))
				{
					matches.add(o);
				}
			}
		}
		
		/**
		 * Updates the set of matches for the given order.
		 * @param order the order to check
		 * @return true if the order was newly matched, false if not
		 */
		public boolean match(Order order)
		{
			boolean shouldInclude = filter.filterOrder(order);
			// Nothing happens unless the membership changes; an order that keeps matching fires no
			// further events.
			if (matches.contains(order) != shouldInclude)
			{
				// State changed
				if (shouldInclude)
				{
					// Changed to "contains".
					matches.add(order);
					return true;
				}
				else
				{
					// Changed to "does not contain".
					matches.remove(order);
				}
			}
			// Orders that stop matching are dropped, so they can trigger again if they match
			// later.
			return false;
		}
	}

	/** Current event trigger. */
	private volatile Trigger trigger;
	
	/** Filter this event definition uses to test for matching orders. */
	private CompositeOrderFilterer orderFilter;
	
	/**
	 * FilterListener to update the trigger list when the filter changes.
	 */
	private Filter.FilterListener filterListener = new Filter.FilterListener()
	{
		@Override
		public void filterChanged(Filter filter, int changeType)
		{
			// Any change to the filter rebuilds the trigger and resets its matches against all
			// current orders.
			setOrderFilter((CompositeOrderFilterer)filter);
		}
	};
	
	/**
	 * OrderChangeListener added to {@link OrderManager} to be informed about OrderChanges.
	 */
	private final OrderManager.OrderChangeListener orderChangeListener = new OrderManager.OrderChangeListener()
	{
		@Override
		public void orderBookChanged(Order order, boolean mayTriggerEvent)
		{
			process(order, mayTriggerEvent);
		}
	};
	
	/** Constructor accepting a settings XML element. */
	public OrderChangeEventDefinition(XTPEnvironment environment, UElement settingsEl)
	{
		// The default short message shows the instrument exchange of the order.
		super(environment, TYPE, "${order.instrument_exchange}");
		
		loadSettings(settingsEl);
	}
	
	@Override
	public EventType<OrderChangeEventDefinition> getType()
	{
		return TYPE;
	}
	
	/** Sets the order filter as event trigger. */
	public void setOrderFilter(CompositeOrderFilterer orderFilter)
	{
		// Moves the listener only when the filter object changes, so the same filter is never
		// registered twice.
		if (this.orderFilter != orderFilter)
		{
			if (this.orderFilter != null)
				this.orderFilter.removeFilterListener(filterListener);

			this.orderFilter = orderFilter;

			if (orderFilter != null)
				orderFilter.addFilterListener(filterListener);
		}
		
		// Rebuilt even when the filter object is the same, because filterChanged passes the same
		// instance after it is edited.
		this.trigger = new Trigger(environment.getOrderManager(), orderFilter);
	}
	
	/** Returns the order filter used as event trigger. */
	public CompositeOrderFilterer getOrderFilter()
	{
		return orderFilter;
	}

	@Override
	public void start()
	{
		environment.getOrderManager().addOrderChangeListener(orderChangeListener);
	}

	@Override
	public void stop()
	{
		environment.getOrderManager().removeOrderChangeListener(orderChangeListener);
	}
	
	/**
	 * Checks if the event should be triggered.
	 * @param order order to check
	 * @param mayTriggerEvent whether an event should really be triggered
	 */
	public void process(Order order, boolean mayTriggerEvent)
	{
		Trigger trigger = this.trigger;
		
		if (trigger != null)
		{
			// match runs even when mayTriggerEvent is false, so the set of matches stays current
			// without raising an event.
			if (trigger.match(order))
			{
				if (!mayTriggerEvent)
					return;
				
				OrderChangeEvent event = new OrderChangeEvent(new Date(), this, order);
				environment.getEventManager().addAsyncEvent(event);
			}
		}
	}
	
	@Override
	public Component createEditor()
	{
		return new OrderChangeEventDefinitionEditor(this);
	}

	@Override
	public void loadSettings(UElement eventDefinitionEl)
	{
		super.loadSettings(eventDefinitionEl);
		
		if (eventDefinitionEl == null)
			return;
		
		UElement triggerEl;
		
		// Trigger
		triggerEl = eventDefinitionEl.getUElementByTagNameIndex("trigger", 0);
		if (triggerEl != null)
		{
			Filter filter = XTPSettings.loadFilter(environment, triggerEl.getUElementByTagNameIndex("filter", 0));
			// Filters of any other type are ignored, leaving the trigger as it was.
			if (filter instanceof CompositeOrderFilterer)
			{
				setOrderFilter((CompositeOrderFilterer)filter);
			}
		}
	}

	@Override
	public void saveSettings(UElement eventDefinitionEl)
	{
		super.saveSettings(eventDefinitionEl);
		
		UElement triggerEl = eventDefinitionEl.createChildElement("trigger");
		
		// Filter
		XTPSettings.saveFilter(triggerEl, getOrderFilter());
	}
}
