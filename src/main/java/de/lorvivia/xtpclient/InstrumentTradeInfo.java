/*
 * Caches trade parameters per instrument/account pair and tells listeners when new values arrive.
 * A request first puts a null placeholder for each unknown pair in the shared map, so later
 * requests for the same pair are skipped, and then asks TradeNetHandler to fetch the parameters.
 * Incoming values go through update, which replaces the placeholders and notifies every registered
 * listener. The map and the listener array are guarded by separate locks, so listener calls never
 * run while the map is locked.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.MultiKey2;
import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.xtpclient.net.TradeNetHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Holds two final values for one pair and is never changed after construction.
 */
public class InstrumentTradeInfo {
	/**
	 * capital required in percent
	 */
	public final double capitalRequiredPercent;
	public final boolean capitalRequiredMarginBased;

	public static class Manager {
		public interface Listener {
			void instrumentManagerUpdated(Collection<MultiKey2<String, Account>> updatedInstrumentAcccountPairs);
		}
		
		/**
		 * A key mapped to null means a request was sent but no value has arrived yet; containsKey
		 * is true for such keys.
		 */
		private final MultiKeyHashMap2<String, Account, InstrumentTradeInfo> instrumentAccountMap= new MultiKeyHashMap2<String, Account, InstrumentTradeInfo>();
		private Listener[] listeners= new Listener[0];
		
		
		public void requestInstrumentInfo(String instrumentID, Account account) {
			requestInstrumentInfo(new MultiKey2<String, Account>(instrumentID, account));
		}
		
		/**
		 * Checking and inserting happen under one lock, so two threads asking for the same new
		 * pair send only one request.
		 */
		public void requestInstrumentInfo(MultiKey2<String, Account> pair) {
			synchronized (instrumentAccountMap) {
				if (instrumentAccountMap.containsKey(pair)) {
					return;
				}
				instrumentAccountMap.put(pair, null);
			}

			List<MultiKey2<String, Account>> pairs= new ArrayList<MultiKey2<String, Account>>(1);
			pairs.add(pair);
			TradeNetHandler.requestInstrumentParameters(pairs);
		}
		
		public void requestInstrumentInfo(Collection<MultiKey2<String, Account>> pairs) {
			synchronized (instrumentAccountMap) {
				
				// Removes already known or pending pairs from the caller's own collection, which
				// is then passed on; if every pair was known, an empty collection is still handed
				// to TradeNetHandler.
				pairs.removeAll(instrumentAccountMap.keySet());
				for (MultiKey2<String, Account> pair : pairs) {
					instrumentAccountMap.put(pair, null);
				}
			}
			
			TradeNetHandler.requestInstrumentParameters(pairs);
		}
		
		/**
		 * Returns null both for pairs never requested and for pairs whose values have not arrived
		 * yet.
		 */
		public InstrumentTradeInfo getInstrumentInfo(MultiKey2<String, Account> pair) {
			synchronized (instrumentAccountMap) {
				return instrumentAccountMap.get(pair);
			}
		}
		
		/**
		 * Copy-on-write: a new array replaces the old one, so an array already taken by fireUpdate
		 * never changes during iteration.
		 */
		public synchronized void addListener(Listener listener) {
			List<Listener> listenersL= new ArrayList<InstrumentTradeInfo.Manager.Listener>(Arrays.asList(listeners));
			listenersL.add(listener);
			listeners= listenersL.toArray(new Listener[listenersL.size()]);
		}
		
		public synchronized void removeListener(Listener listener) {
			List<Listener> listenersL= new ArrayList<InstrumentTradeInfo.Manager.Listener>(Arrays.asList(listeners));
			listenersL.remove(listener);
			listeners= listenersL.toArray(new Listener[listenersL.size()]);
		}
		
		public void fireUpdate(Collection<MultiKey2<String, Account>> instrumentAccountPairs) {
			Listener[] listeners;
			
			// Only the array reference is read under the lock; listeners then run unlocked.
			synchronized (this) {
				listeners= this.listeners;
			}
			
			for (Listener listener : listeners) {
				listener.instrumentManagerUpdated(instrumentAccountPairs);
			}
		}
		
		/**
		 * putAll overwrites the null placeholders, after which listeners get exactly the keys of
		 * updateMap.
		 */
		public void update(MultiKeyHashMap2<String, Account, InstrumentTradeInfo> updateMap) {
			synchronized (instrumentAccountMap) {
				instrumentAccountMap.putAll(updateMap);
			}
			
			fireUpdate(updateMap.keySet());
		}		
	}
	
	public InstrumentTradeInfo(double capitalRequiredPercent, boolean capitalRequiredMarginBased) {
		this.capitalRequiredPercent= capitalRequiredPercent;
		this.capitalRequiredMarginBased= capitalRequiredMarginBased;
	}	
}
