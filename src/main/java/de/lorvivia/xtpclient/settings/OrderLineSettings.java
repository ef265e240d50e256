/*
 * Holds the ordered list of order-line configs, persists them as one settings element, and hands
 * out configs by name, with the first config as the fallback. The constructor and load both ensure
 * at least one config exists by falling back to reset, which creates a single default config.
 * Listeners are held weakly and are notified only when fireChanged is called.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrderLineSettings implements XTPSettings.SettingsStorable {
	private static final Logger LOG = Logger.getLogger(OrderLineSettings.class.getName());

	public interface ChangeListener {
		void orderLineConfigChanged(OrderLineConfig which);
	}

	private static final String ORDER_LINE_SETTINGS_EL = "orderLineSettings";

	private List<OrderLineConfig> orderLineConfigs = new ArrayList<>();
	private List<WeakReference<ChangeListener>> listeners = new ArrayList<>();

	public OrderLineSettings() {
		reset();
	}

	/**
	 * Matches names case-insensitively and returns the first match; a null or unknown name yields
	 * the first config.
	 */
	public OrderLineConfig getConfig(String name) {
		if (name != null) {
			for (OrderLineConfig orderLineConfig : orderLineConfigs) {
				if (orderLineConfig.name.equalsIgnoreCase(name))
					return orderLineConfig;
			}
		}
		return orderLineConfigs.get(0);
	}

	/**
	 * Changes the first config in place, keeping the same object and its name while resetting
	 * cancel mode, fields, exchanges and default field.
	 */
	public void resetDefault() {
		orderLineConfigs.get(0).setCancelModeEnabled(false);
		// Copies the shared unmodifiable list, so later add or remove on this config's fields
		// works.
		orderLineConfigs.get(0).fields = new ArrayList<>(OrderLineConfig.getAllFields());

		synchronized (Exchange.getExchangesLock()) {
			orderLineConfigs.get(0).exchangeIDs = new ArrayList<>(Exchange.getExchangeIDList());
		}

		orderLineConfigs.get(0).defaultField = OrderLineConfig.LIMIT_FIELD;
	}

	public List<OrderLineConfig> getOrderLineConfigs() {
		return orderLineConfigs;
	}

	@Override
	public boolean load(UElement orderLineSettingsEL) {
		if (!ORDER_LINE_SETTINGS_EL.equals(orderLineSettingsEL.getNodeName()))
			return false;
		// Each config is built separately, and a failing one is logged and dropped so it does not
		// lose the others; if none survive, the single default config is restored and true is
		// still returned.
		orderLineConfigs.clear();
		for (UElement orderLineConfigEl : orderLineSettingsEL.getUElementsByTagName(OrderLineConfig.ORDER_LINE_CONFIG_EL)) {
			try {
				orderLineConfigs.add(new OrderLineConfig(orderLineConfigEl));
			} catch (Exception e) {
				LOG.log(Level.WARNING, "THROW", e);
			}
		}
		if (orderLineConfigs.size() == 0)
			reset();
		return true;
	}

	@Override
	public void save(UElement parentEl) {
		// Each config gets its own child element, written in list order, so the fallback config is
		// still first after a reload.
		UElement orderLineSettingsEl = parentEl.createChildElement(ORDER_LINE_SETTINGS_EL);
		for (OrderLineConfig orderLineConfig : orderLineConfigs)
			orderLineConfig.saveSettings(orderLineSettingsEl.createChildElement(OrderLineConfig.ORDER_LINE_CONFIG_EL));
	}

	public void reset() {
		orderLineConfigs.clear();
		orderLineConfigs.add(new OrderLineConfig(Messages.getString("OrderLineSettings.defaultOrderLineConfigName")));
	}

	public synchronized void addListener(ChangeListener l) {
		// Only a weak reference is kept, so a listener not held strongly elsewhere may be dropped;
		// adding the same listener twice registers it twice.
		listeners.add(new WeakReference<ChangeListener>(l));
	}

	public synchronized void fireChanged(OrderLineConfig which) {
		for (Iterator<WeakReference<ChangeListener>> it = listeners.iterator(); it.hasNext();) {
			WeakReference<ChangeListener> wr = it.next();
			ChangeListener cl = wr.get();
			// Listeners that have been garbage-collected are pruned here during iteration.
			if (cl == null)
				it.remove();
			else
				cl.orderLineConfigChanged(which);
		}
	}
}
