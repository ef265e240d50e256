/*
 * Keeps the latest cash value and flags for each account and currency, and tells registered
 * listeners about every update. Manager stores entries in a map of maps that is locked on itself.
 * Listeners are held through weak references in a list guarded by its own lock. Entries are
 * updated in place, so entries handed out earlier show later values.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Cash {
	private Cash() {}
	
	public static class Entry {
		public final Account account;
		public final String currency;
		
		/**
		 * Volatile because Manager writes these in place under its map lock, while the getters
		 * read them without any lock.
		 */
		private volatile double val;
		private volatile Map<String, String> flags;
		
		public Entry(Account account, String currency, double val, Map<String, String> flags) {
			this.account = account;
			this.currency = currency;
			this.val = val;
			this.flags = flags;
		}

		public double getVal() {
			return val;
		}
		
		/**
		 * Returns a read-only view of the current map, or an empty map when the flags are null.
		 */
		public Map<String, String> getFlags() {
			return flags != null ? Collections.unmodifiableMap(flags) : Collections.<String, String>emptyMap();
		}
	}
	
	public static interface Listener {
		/**
		 * Called whenever cash data was received for the given account and currency.
		 * 
		 * @param acc the account
		 * @param currency the currency
		 * @param val the new cash value
		 */
		void cashChanged(Account acc, String currency, double val);
	}
	
	public static class Manager {
		private Map<Account, Map<String, Entry>> accByAcc = new HashMap<Account, Map<String,Entry>>();

		/**
		 * Held weakly, so a listener that nothing else references can be collected. It is then
		 * dropped during the next notification.
		 */
		private List<WeakReference<Listener>> listeners = new ArrayList<WeakReference<Listener>>();

		public void setCashEntry(Account account, String currency, double val, Map<String, String> flags) {
			synchronized(accByAcc) {
				Map<String, Entry> emap = accByAcc.get(account);
				if(emap == null) {
					emap = new HashMap<String, Entry>();
					accByAcc.put(account, emap);
				}

				// The first update for a currency creates its entry; later updates overwrite the
				// existing entry's value and flags.
				Entry e = emap.get(currency);
				if(e == null) {
					e = new Entry(account, currency, val, flags);
					emap.put(currency, e);
				}
				e.val = val;
				e.flags = flags;
			}

			// notify all listeners, dropping those already collected
			synchronized(listeners) {
				for (Iterator<WeakReference<Listener>> it = listeners.iterator(); it.hasNext();) {
					WeakReference<Listener> wr = it.next();
					Listener l = wr.get();
					if (l == null) {
						it.remove();
						continue;
					}
					l.cashChanged(account, currency, val);
				}
			}
		}
		
		public void addListener(Listener l) {
			synchronized(listeners) {
				listeners.add(new WeakReference<Listener>(l));
			}
		}
		
		public void removeListener(Listener l) {
			synchronized(listeners) {
				Util.removeWeakReferenceTo(listeners, l);
			}
		}

		public List<Entry> getCashForAccount(Account account) {
			synchronized(accByAcc) {
				Map<String, Entry> emap = accByAcc.get(account);
				if(emap == null) {
					return Collections.emptyList();
				}

				// Returns a copy, so currencies added later do not appear in it, although the
				// entries it holds keep updating.
				return new ArrayList<Entry>(emap.values());
			}
		}
	}
}
