package de.lorvivia.toolkit.history;

/**
 * Combined interface for objects capable of providing historical prices
 * aggregated over a time period (such as OHLC) or tick by tick.
 * 
 */
public interface HistProvider extends HistTickProvider, HistAggregateProvider {

}
