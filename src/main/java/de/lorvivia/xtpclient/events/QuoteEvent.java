package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.Substitutor;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.scripting.ScriptGettable;
import de.lorvivia.toolkit.scripting.ScriptGettableClass;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.marketdata.Ticker;

import java.awt.Color;
import java.util.Date;

/**
 * {@link Event} type used by {@link QuoteEventDefinition}s.
 * 
 */
public class QuoteEvent extends AbstractEvent
{
	/** {@link EventDefinition} this event originates from. */
	public final QuoteEventDefinition eventDefinition;
	
	/**
	 * Ticker this event relates to.
	 */
	public final Ticker ticker;
	
	/**
	 * Tick values captured when the event was created; the getters below read from it, not from
	 * the live ticker.
	 */
	public final TickerSnapshot snapshot;

	/**
	 * The snapshot must not be null, since every tick getter reads it without checking.
	 */
	public QuoteEvent(Date date, QuoteEventDefinition eventDefinition, Ticker ticker, TickerSnapshot snapshot) {
		super(date);
		
		this.eventDefinition = eventDefinition;
		
		this.ticker = ticker;
		this.snapshot = snapshot;
	}
	
	@Override
	public String getRawShortMessage()
	{
		// The messages are read from the definition each time, so later edits to its actions
		// affect events that already exist.
		return eventDefinition.getStandardEventActions().shortMessage;
	}
	
	@Override
	public String getRawLongMessage()
	{
		return eventDefinition.getStandardEventActions().longMessage;
	}
	
	@Override
	public EventDefinition<QuoteEvent> getAssociatedEventDefinition()
	{
		return eventDefinition;
	}
	
	@Override
	public Substitutor.Resolver getResolver()
	{
		// Templates resolve names through the ScriptGettable members, which include the tick
		// getters and getInstrumentExchange.
		return new Substitutor.ScriptGettableResolver<QuoteEvent>(ScriptGettableClass.getScriptGettableClass(QuoteEvent.class), this);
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
		return eventDefinition.performActions(this);
	}

	/**
	 * Returns the instrument exchange of the ticker this event relates to.
	 * @see #ticker
	 */
	@ScriptGettable
	public InstrumentExchange getInstrumentExchange()
	{
		// Looked up from the live ticker when called, not taken from the snapshot.
		return ticker.getInstrumentExchange();
	}

	/**
	 * Returns the most recent tick for last prices. May be {@code null}.
	 * @see #snapshot
	 */
	@ScriptGettable
	public HistTick getLast()
	{
		// Null when the snapshot had no last tick; templates that use this value need to handle
		// that case.
		return snapshot.last;
	}

	/**
	 * Returns the most recent tick for BID prices. May be {@code null}.
	 * @see #snapshot
	 */
	@ScriptGettable
	public HistTick getBid()
	{
		return snapshot.bid;
	}

	/**
	 * Returns the most recent tick for ASK prices. May be {@code null}.
	 * @see #snapshot
	 */
	@ScriptGettable
	public HistTick getAsk()
	{
		return snapshot.ask;
	}
	
	/**
	 * Returns the most recent tick for pre prices. May be {@code null}.
	 * @see #snapshot
	 */
	@ScriptGettable
	public HistTick getPre()
	{
		return snapshot.pre;
	}
	
	/**
	 * Returns the most recent tick for open prices. May be {@code null}.
	 * @see #snapshot
	 */
	@ScriptGettable
	public HistTick getOpen()
	{
		return snapshot.open;
	}
	
	/**
	 * Returns the most recent tick for high prices. May be {@code null}.
	 * @see #snapshot
	 */
	@ScriptGettable
	public HistTick getHigh()
	{
		return snapshot.high;
	}
	
	/**
	 * Returns the most recent tick for low prices. May be {@code null}.
	 * @see #snapshot
	 */
	@ScriptGettable
	public HistTick getLow()
	{
		return snapshot.low;
	}

	/**
	 * Events of this type are complete when created, so a listener is notified at once and never
	 * needs to be removed.
	 */
	@Override
	public void addListener(EventListener eventListener)
	{
		// The event is ready at once, so the listener is called immediately.
		eventListener.eventReady(this);
	}

	@Override
	public void removeListener(EventListener eventListener)
	{
	}
}
