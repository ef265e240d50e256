/*
 * Holds the latest open-order counts per account and exchange and passes each new set to
 * registered listeners. While at least one listener is registered, a Swing timer asks the server
 * for open-order info every 3000 ms. The timer starts with no delay when the first listener is
 * added and stops when the last one is removed. Each update replaces the whole map instead of
 * changing the old one.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.xtpclient.net.TradeNetHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

public class OpenOrderInfoManager {
	
	public static class OpenOrderInfo {
		public final Account account;
		public final Exchange exchange;
		public final int count;
		public OpenOrderInfo(Account account, Exchange exchange, int count) {
			this.account = account;
			this.exchange = exchange;
			this.count = count;
		}
		public OpenOrderInfo(Account account, Exchange exchange) {
			this(account, exchange, 0);
		}
	}
	
	public interface OpenOrderInfoListener {
		public void openOrderInfoArrived(MultiKeyHashMap2<Account, Exchange, Integer> openOrderMap);
	}
	
	/**
	 * Guarded by synchronizing on the list itself, because listeners may be added, removed and
	 * notified from different threads.
	 */
	private List<OpenOrderInfoListener> listeners = new ArrayList<OpenOrderInfoListener>();
	private MultiKeyHashMap2<Account, Exchange, Integer> map = new MultiKeyHashMap2<Account, Exchange, Integer>();
	
	/**
	 * A javax.swing.Timer, so each request is sent from the event dispatch thread.
	 */
	private Timer timer = new Timer(3000, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			TradeNetHandler.sendOpenOrderInfoRequest("ooim");
		}
	});
	
	public OpenOrderInfoManager() {
		timer.setInitialDelay(0);
	}

	public void setOpenOrderInfo(List<OpenOrderInfo> openOrderList) {
		// Builds a fresh map and skips entries whose account or exchange is null. Callers still
		// holding the previous map from getOpenOrderMap keep its old contents.
		MultiKeyHashMap2<Account, Exchange, Integer> map = new MultiKeyHashMap2<Account, Exchange, Integer>();
		for (OpenOrderInfo ooi : openOrderList) {
			if (ooi.account != null && ooi.exchange != null) {
				map.put(ooi.account, ooi.exchange, ooi.count);
			}
		}
		this.map = map;
		fireOpenOrderInfoArrived(map);
		
	}
	
	/**
	 * Sends one cancel-all request per entry; the entries' counts are not used.
	 */
	public void cancelOpenOrderFor(List<OpenOrderInfo> list, String clientSource) {
		for (OpenOrderInfo ooi : list) {
			TradeNetHandler.sendCancelAllOrders(ooi.account, ooi.exchange, clientSource);
		}
	}

	public MultiKeyHashMap2<Account, Exchange, Integer> getOpenOrderMap() {
		return map;
	}
	
	public void addOpenOrderInfoListener(OpenOrderInfoListener l) {
		boolean restartTimer; 
		synchronized (listeners) {
			listeners.add(l);
			// Restarts the timer only on the change from zero listeners to one, so adding more
			// listeners does not reset the polling.
			restartTimer = listeners.size() == 1;
		}
		if (restartTimer) {
			timer.restart();
		}
	}
	
	public void removeOpenOrderInfoListener(OpenOrderInfoListener l) {
		boolean stopTimer;
		synchronized (listeners) {
			listeners.remove(l);
			stopTimer = listeners.size() == 0;
		}
		if (stopTimer) {
			timer.stop();
		}
	}
	
	private void fireOpenOrderInfoArrived(MultiKeyHashMap2<Account, Exchange, Integer> map) {
		final OpenOrderInfoListener[] listenersA;
		synchronized (listeners) {
			// Copies the listeners under the lock and calls them outside it. Listeners can then
			// add or remove themselves during notification without a
			// ConcurrentModificationException.
			listenersA = listeners.toArray(new OpenOrderInfoListener[listeners.size()]);
		}
		for (OpenOrderInfoListener l : listenersA) {
			l.openOrderInfoArrived(map);
		}
	}


}
