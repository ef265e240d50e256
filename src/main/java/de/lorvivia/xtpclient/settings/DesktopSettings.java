/*
 * Holds the desktop-wide options: worksheet tab extensions, the cancel-all-orders (panic) button,
 * the toolbar item style, and the list of toolbar configurations. The constructor builds a
 * read-only catalog of toolbar item definitions from the plugin view descriptions and toolbar item
 * types. It then fills the default configuration, which is the first entry of that list. Editors
 * ask getConfiguration for one configuration per desktop ID; when the work-in-progress flag is
 * set, a missing one is created from the default's items. load and save map all of this to a
 * "desktopSettings" element, and toolbar configurations are only persisted when one of two XTPMain
 * flags is set.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.xtpclient.ChartView;
import de.lorvivia.xtpclient.LevelTwoView;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.NewsView;
import de.lorvivia.xtpclient.OrderBookView;
import de.lorvivia.xtpclient.Plugins;
import de.lorvivia.xtpclient.PortfolioView;
import de.lorvivia.xtpclient.PositionsView;
import de.lorvivia.xtpclient.QuoteSheetView;
import de.lorvivia.xtpclient.TimeSalesView;
import de.lorvivia.xtpclient.TradesView;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.desktop.DesktopToolbarClock;
import de.lorvivia.xtpclient.desktop.DesktopToolbarConfig;
import de.lorvivia.xtpclient.desktop.DesktopToolbarItemDefinition;
import de.lorvivia.xtpclient.desktop.DesktopToolbarPanicButton;
import de.lorvivia.xtpclient.desktop.DesktopToolbarSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesktopSettings implements XTPSettings.SettingsStorable {
	/**
	 * To get notified when the desktop Settings change
	 */
	public interface DesktopSettingsListener {
		void desktopSettingsChanged();
	}

	/**
	 * Each constant overrides only the flags that are true for it, because the base isIconShown
	 * and isTextShown return false. toString gives the localized name shown in the style combo
	 * box, and getAttrValue gives the token written to the settings file.
	 */
	public static enum ItemStyle {
		ICONS {
			@Override
			public boolean isIconShown() {
				return true;
			}
			@Override
			public String toString() {
				return Messages.getString("DesktopSettings.iconsItemStyleName"); //$NON-NLS-1$
			}
			@Override
			public String getAttrValue() {
				return "icons";
			}
		},
		TEXT {
			@Override
			public boolean isTextShown() {
				return true;
			}
			@Override
			public String toString() {
				return Messages.getString("DesktopSettings.textItemStyleName"); //$NON-NLS-1$
			}
			@Override
			public String getAttrValue() {
				return "text";
			}
		},
		ICONS_AND_TEXT {
			@Override
			public boolean isIconShown() {
				return true;
			}
			@Override
			public boolean isTextShown() {
				return true;
			}
			@Override
			public String toString() {
				return Messages.getString("DesktopSettings.bothItemStyleName"); //$NON-NLS-1$
			}
			@Override
			public String getAttrValue() {
				return "both";
			}
		};
		public boolean isIconShown() { return false; }
		public boolean isTextShown() { return false; }
		public abstract String getAttrValue();
		/**
		 * Matches the stored token exactly and is case-sensitive. A null, unknown or differently
		 * cased value such as "Both" returns def, so an old or damaged file falls back to the
		 * caller's default.
		 */
		public static ItemStyle findByAttrValue(String attrValue, ItemStyle def) {
			for (ItemStyle itemStyle : ItemStyle.values()) {
				if (itemStyle.getAttrValue().equals(attrValue)) return itemStyle;
			}
			return def;
		}
	}

	private static final String DESKTOP_SETTINGS_EL = "desktopSettings"; //$NON-NLS-1$
	private static final String DESKTOP_SETTINGS_TOOLBARS_EL = "toolbars"; //$NON-NLS-1$
	private static final String DESKTOP_SETTINGS_TOOLBAR_EL = "toolbar"; //$NON-NLS-1$

	private static final String DESKTOP_SETTINGS_WORKSHEET_TAB_EXTENSIONS_ATTR = "tabExtensionsEnabled"; //$NON-NLS-1$
	private static final String DESKTOP_SETTINGS_CANCEL_ALL_ORDERS_BUTTON_SHOWN_ATTR = "toolbarCancelAllOrdersButtonShown"; //$NON-NLS-1$
	private static final String DESKTOP_SETTINGS_ITEM_STYLE_ATTR = "itemStyle"; //$NON-NLS-1$

	private final XTPEnvironment environment;
	/**
	 * These initial values are the same defaults that load uses when an attribute is missing.
	 */
	private boolean tabExtensionEnabled = true;
	private boolean panicButtonShown = false;
	private ItemStyle toolbarItemStyle = ItemStyle.ICONS_AND_TEXT;

	public final DesktopToolbarConfig defaultToolbarConfig;
	/**
	 * Keyed by view ID for view buttons and by item type for plugin items; wrapped unmodifiable
	 * after construction.
	 */
	private final Map<String, DesktopToolbarItemDefinition> availableToolbarItems;
	/**
	 * The default configuration is added in the constructor; other entries come from
	 * getConfiguration or load.
	 */
	private List<DesktopToolbarConfig> configurations = new ArrayList<DesktopToolbarConfig>();
	private List<DesktopSettingsListener> desktopSettingsListener = new ArrayList<DesktopSettingsListener>();

	public DesktopSettings(XTPEnvironment environment) {
		this.environment = environment;

		Map<String, DesktopToolbarItemDefinition> tmpAvailableToolbarItems
				= new HashMap<String, DesktopToolbarItemDefinition> ();
		// Skips null descriptions, views that the environment does not offer, and views flagged as
		// not user-creatable. Each remaining view becomes a toolbar button keyed by its view ID.
		for (XTPView.Description<?> viewDescription : Plugins.getViewDescriptions()) {
			if (viewDescription != null && environment.isAvailableViewDescription(viewDescription)
					&& !viewDescription.isFlagSet(XTPView.Description.Flag.PROHIBITS_USER_CREATION)) {
				String id = viewDescription.getID();
				tmpAvailableToolbarItems.put(id, new DesktopToolbarItemDefinition(id,
						"View Button - " + viewDescription.getName(), false)); //$NON-NLS-1$
			}
		}
		// Runs after the view loop, so a plugin item type equal to a view ID replaces that view's
		// button entry.
		for (DesktopToolbarItemDefinition itemDefinition : Plugins.getDesktopToolbarItemTypes()) {
			tmpAvailableToolbarItems.put(itemDefinition.getType(), itemDefinition);
		}

		availableToolbarItems = Collections.unmodifiableMap(tmpAvailableToolbarItems);

		defaultToolbarConfig = new DesktopToolbarConfig(this, "default", "Default Configuration");
		// The customer flag picks between two fixed default layouts. View buttons are looked up by
		// view ID in the catalog built above.
		if (XTPMain.customer_cd) {
			defaultToolbarConfig.addItem(DesktopToolbarSearch.DEFAULT_DEFINITION);
			defaultToolbarConfig.addItem(DesktopToolbarClock.DEFAULT_DEFINITION);
			defaultToolbarConfig.addItem(availableToolbarItems.get(PortfolioView.getViewDescription().getID()));
			defaultToolbarConfig.addItem(availableToolbarItems.get(QuoteSheetView.getViewDescription().getID()));
			defaultToolbarConfig.addItem(availableToolbarItems.get(ChartView.getViewDescription().getID()));
			defaultToolbarConfig.addItem(availableToolbarItems.get(CDOrderEntryView.VIEW_DESCRIPTION.getID()));
			defaultToolbarConfig.addItem(availableToolbarItems.get(OrderBookView.getViewDescription().getID()));
			defaultToolbarConfig.addItem(availableToolbarItems.get(NewsView.getViewDescription().getID()));
		} else {
			defaultToolbarConfig.addItem(availableToolbarItems.get(QuoteSheetView.getViewDescription().getID()));
			defaultToolbarConfig.addItem(availableToolbarItems.get(OrderBookView.getViewDescription().getID()));
			defaultToolbarConfig.addItem(availableToolbarItems.get(TradesView.getViewDescription().getID()));
			defaultToolbarConfig.addItem(availableToolbarItems.get(PositionsView.getViewDescription().getID()));
			defaultToolbarConfig.addItem(availableToolbarItems.get(ChartView.getViewDescription().getID()));
			defaultToolbarConfig.addItem(availableToolbarItems.get(TimeSalesView.getViewDescription().getID()));
			defaultToolbarConfig.addItem(availableToolbarItems.get(LevelTwoView.getViewDescription().getID()));
			defaultToolbarConfig.addItem(DesktopToolbarSearch.DEFAULT_DEFINITION);
		}
		configurations.add(defaultToolbarConfig);
	}

	/**
	 * Returns a fresh copy sorted by the definitions' natural order, so callers may change it
	 * without touching the catalog.
	 */
	public List<DesktopToolbarItemDefinition> getAllAvailableDefinitions() {
		List<DesktopToolbarItemDefinition> list = new ArrayList<DesktopToolbarItemDefinition>(availableToolbarItems.values());
		Collections.sort(list);
		return list;
	}

	/**
	 * No sorting here, so the order follows HashMap iteration and is not stable across runs.
	 */
	public List<DesktopToolbarItemDefinition> getMultiusableDefinitions() {
		List<DesktopToolbarItemDefinition> list = new ArrayList<DesktopToolbarItemDefinition>();
		for (DesktopToolbarItemDefinition comp : availableToolbarItems.values()) {
			if (comp.isMultipleUseable()) list.add(comp);
		}
		return list;
	}

	/**
	 * Hands out a clone rather than the catalog entry. Returns null for an unknown type ID.
	 */
	public DesktopToolbarItemDefinition createToolbarItem(String typeID) {
		DesktopToolbarItemDefinition tid = availableToolbarItems.get(typeID);
		return (tid == null? null : tid.clone());
	}

	public void addDesktopSettingsListener(DesktopSettingsListener listener) {
		desktopSettingsListener.add(listener);
	}

	public void removeDesktopSettingsistener(DesktopSettingsListener listener) {
		desktopSettingsListener.remove(listener);
	}

	private void fireDesktopSettingsChanged() {
		for (DesktopSettingsListener l : desktopSettingsListener) {
			l.desktopSettingsChanged();
		}
	}

	public void changeToolbarItemParameter(DesktopToolbarConfig conf, int itemIndex, String name, String value) {
		conf.setItemParameter(itemIndex, name, value);
	}
	/**
	 * Finds the item's position with indexOf and quietly ignores an item that is not in the
	 * configuration.
	 */
	public void changeToolbarItemParameter(DesktopToolbarConfig conf, DesktopToolbarItemDefinition item, String name, String value) {
		int itemIndex = conf.indexOf(item);
		if (itemIndex < 0) return;
		conf.setItemParameter(itemIndex, name, value);
	}

	/**
	 * Copies the list, removes the default and sorts the rest by the configurations' natural
	 * order. The stored list keeps its insertion order.
	 */
	public List<DesktopToolbarConfig> getNonDefaultConfigurations() {
		List<DesktopToolbarConfig> sortedList = new ArrayList<DesktopToolbarConfig>(configurations);
		sortedList.remove(defaultToolbarConfig);
		Collections.sort(sortedList);
		return sortedList;
	}

	/**
	 * For an unknown ID the lookup yields null, so nothing is removed.
	 */
	public void removeConfigByID(String configID) {
		configurations.remove(getConfigurationByID(configID));
	}

	/**
	 * With the work-in-progress flag off, every desktop shares the default configuration and the
	 * title is ignored. Otherwise an existing configuration only gets its title refreshed. A new
	 * one starts from the default's current item list and is appended.
	 */
	public DesktopToolbarConfig getConfiguration(String id, String title) {
		if (!XTPMain.wip_desktopSettings) return defaultToolbarConfig;
		DesktopToolbarConfig conf = getConfigurationByID(id);
		if (conf != null) {
			conf.setDescription(title);
		} else {
			conf = new DesktopToolbarConfig(this, id, title);
			conf.setItems(defaultToolbarConfig.getItems());
			configurations.add(conf);
		}
		return conf;
	}

	/**
	 * Linear scan by exact ID. The first match wins, and a null ID finds nothing.
	 */
	private DesktopToolbarConfig getConfigurationByID(String configID) {
		for (DesktopToolbarConfig config : configurations) {
			if (config.getID().equals(configID)) return config;
		}
		return null;
	}

	public boolean isTabExtensionsEnabled() {
		return tabExtensionEnabled;
	}

	/**
	 * Desktops are told to update their worksheets only when the value actually changes.
	 */
	public void setTabExtensionsEnabled(boolean enabled) {
		if (tabExtensionEnabled != enabled) {
			tabExtensionEnabled = enabled;
			environment.fireDesktopsUpdate(XTPEnvironment.DesktopUpdate.UPDATE_WORKSHEETS);
		}
	}
	
	public boolean isPanicButtonShown() {
		return panicButtonShown;
	}

	/**
	 * The button is a toolbar item of the default configuration only. The change guard stops a
	 * repeated true from adding it twice, and false removes every item of that type.
	 */
	public void setPanicButtonShown(boolean panicButtonShown) {
		if (this.panicButtonShown != panicButtonShown) {
			this.panicButtonShown = panicButtonShown;
			if (panicButtonShown) {
				defaultToolbarConfig.addItem(DesktopToolbarPanicButton.DEFAULT_DEFINITION);
			} else {
				defaultToolbarConfig.removeAll(DesktopToolbarPanicButton.DEFAULT_DEFINITION.getType());
			}
		}
	}

	public ItemStyle getToolbarItemStyle() {
		return toolbarItemStyle;
	}

	/**
	 * Only a real change refreshes each open desktop toolbar; settings listeners are not notified.
	 */
	public void setToolbarItemStyle(ItemStyle itemStyle) {
		if (itemStyle != this.toolbarItemStyle) {
			toolbarItemStyle = itemStyle;
			for (XTPDesktop desktop : environment.getDesktops()) {
				desktop.refreshToolbar();
			}
		}
	}

	@Override
	public boolean load(UElement desktopSettingsEl) {
		if (!DESKTOP_SETTINGS_EL.equals(desktopSettingsEl.getNodeName())) return false;

		tabExtensionEnabled = desktopSettingsEl.getBooleanAttribute(
				DESKTOP_SETTINGS_WORKSHEET_TAB_EXTENSIONS_ATTR, true);
		setPanicButtonShown(desktopSettingsEl.getBooleanAttribute(
				DESKTOP_SETTINGS_CANCEL_ALL_ORDERS_BUTTON_SHOWN_ATTR, false));
		toolbarItemStyle = ItemStyle.findByAttrValue(
				desktopSettingsEl.getAttributeValue(DESKTOP_SETTINGS_ITEM_STYLE_ATTR),
				ItemStyle.ICONS_AND_TEXT);

		// Without either flag, stored toolbars are ignored and the configurations built by the
		// constructor stay in place.
		if (!XTPMain.wip_desktopSettings && !XTPMain.customer_cd) {
			return true;
		}
		UElement toolbarsEl = desktopSettingsEl.getUElementByTagNameIndex(DESKTOP_SETTINGS_TOOLBARS_EL, 0);
		if (toolbarsEl != null) {
			UNodeList toolbars = toolbarsEl.getUElementsByTagName(DESKTOP_SETTINGS_TOOLBAR_EL);
			for (UElement toolbarEl : toolbars) {
				// The "name" attribute is the configuration ID. A known ID such as the default is
				// reloaded in place, and an unknown one is built from the element and appended.
				String configID = toolbarEl.getAttribute("name", null); //$NON-NLS-1$
				DesktopToolbarConfig config = getConfigurationByID(configID);
				if (config == null) {
					config = new DesktopToolbarConfig(this, toolbarEl);
					configurations.add(config);
					continue;
				} else {
					config.load(toolbarEl);
				}
			}
		}
		return true;
	}

	@Override
	public void save(UElement parentEl) {
		UElement desktopSettingsEl = parentEl.createChildElement(DESKTOP_SETTINGS_EL);
		desktopSettingsEl.setAttribute(DESKTOP_SETTINGS_WORKSHEET_TAB_EXTENSIONS_ATTR, tabExtensionEnabled);
		desktopSettingsEl.setAttribute(DESKTOP_SETTINGS_CANCEL_ALL_ORDERS_BUTTON_SHOWN_ATTR, panicButtonShown);
		desktopSettingsEl.setAttribute(DESKTOP_SETTINGS_ITEM_STYLE_ATTR, toolbarItemStyle.getAttrValue());

		if (!XTPMain.wip_desktopSettings && !XTPMain.customer_cd) {
			return;
		}
		UElement toolbarsEl = desktopSettingsEl.createChildElement(DESKTOP_SETTINGS_TOOLBARS_EL);
		for (DesktopToolbarConfig config : configurations) {
			UElement toolbarEl = toolbarsEl.createChildElement(DESKTOP_SETTINGS_TOOLBAR_EL);
			config.save(toolbarEl);
		}
	}
}
