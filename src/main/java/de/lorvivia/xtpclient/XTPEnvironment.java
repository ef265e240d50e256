/*
 * Holds one login session's client state: the trade managers handed in, the ticker, news, hotkey
 * and loan managers built here, every settings object, and the GUI bookkeeping for desktops,
 * worksheets, quote sheets, styles and filters. A single current instance sits in a static field.
 * loadEnvironmentSettings disposes the old instance, builds a new one from a parsed settings
 * element or from defaults, marks it loaded and, unless headless, starts the GUI. The constructor
 * offers each child element of the settings to the SettingsStorable array and then to the
 * XTPSettings loaders, and saveSettings writes the same storables back in the same order. Two
 * Swing timers drive a short background pulse that signals trade latency and a once-a-second check
 * for market-data subscription-limit overruns.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.toolkit.SortedArrayList;
import de.lorvivia.toolkit.SortedList;
import de.lorvivia.toolkit.UDocument;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.chart.IndicatorManager;
import de.lorvivia.xtpclient.chart.IndicatorModelListModel;
import de.lorvivia.xtpclient.debug.DebugWin;
import de.lorvivia.xtpclient.events.EventAudioNotifier;
import de.lorvivia.xtpclient.events.EventDialog;
import de.lorvivia.xtpclient.events.EventManager;
import de.lorvivia.xtpclient.events.EventTreeModel;
import de.lorvivia.xtpclient.events.EventType;
import de.lorvivia.xtpclient.events.StatusTapeEntry;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.FilterAccount;
import de.lorvivia.xtpclient.filter.PositionsFilter;
import de.lorvivia.xtpclient.hotkey.AbstractHotkeyListener;
import de.lorvivia.xtpclient.hotkey.HotkeyDefinition;
import de.lorvivia.xtpclient.hotkey.HotkeyManager;
import de.lorvivia.xtpclient.loans.LoanManager;
import de.lorvivia.xtpclient.loans.LoanPortfolio;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.net.LoginNetHandler;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.news.NewsManager;
import de.lorvivia.xtpclient.news.NewsRequestManager;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.APISettings;
import de.lorvivia.xtpclient.settings.CDEventSettings;
import de.lorvivia.xtpclient.settings.CDOrderConfirmationSettings;
import de.lorvivia.xtpclient.settings.CDPriceVisualizationSettings;
import de.lorvivia.xtpclient.settings.CDSessionTimeoutSettings;
import de.lorvivia.xtpclient.settings.ClickTradingSettings;
import de.lorvivia.xtpclient.settings.ClickTradingSettingsEditor;
import de.lorvivia.xtpclient.settings.DebugSettings;
import de.lorvivia.xtpclient.settings.DesktopSettings;
import de.lorvivia.xtpclient.settings.EventSettings;
import de.lorvivia.xtpclient.settings.ExportSettings;
import de.lorvivia.xtpclient.settings.InstrumentNotes;
import de.lorvivia.xtpclient.settings.OrderLineSettings;
import de.lorvivia.xtpclient.settings.PriceCheckSettings;
import de.lorvivia.xtpclient.settings.QuoteSheetExtraColumnSettings;
import de.lorvivia.xtpclient.settings.QuoteSheetSettings;
import de.lorvivia.xtpclient.settings.SettingsEditorDescriptor;
import de.lorvivia.xtpclient.settings.SizeGroup;
import de.lorvivia.xtpclient.settings.SizeGroupTableModel;
import de.lorvivia.xtpclient.settings.SoundSettings;
import de.lorvivia.xtpclient.settings.TwitterSettings;
import de.lorvivia.xtpclient.settings.ViewDefaultsSettings;
import de.lorvivia.xtpclient.settings.ViewSettings;
import de.lorvivia.xtpclient.settings.WorksheetLayouts;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JInternalFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class XTPEnvironment {
	
	/**
	 * Shared logger, also used by other classes through XTPEnvironment.L.
	 */
	public static final Logger L = Logger.getLogger(XTPEnvironment.class.getName());
	
	public static final boolean DEBUG_LEAKS = false;

	/**
	 * Tag of the root element that saveSettings(UDocument) creates; its version and appid
	 * attributes are set to 14 and "XTPCLIENT", the same pair used when the
	 * LoginNetHandler.Settings objects below are built.
	 */
	public static final String ENVIRONMENT_EL = "environment";
	private static final String ENVIRONMENT_VERSION_ATTR = "version";
	private static final String ENVIRONMENT_APPID_ATTR = "appid";
	
	/**
	 * Public names for the order comment history markup; this class itself loads and saves that
	 * history only through XTPSettings.
	 */
	public static final String ORDER_COMMENT_HISTORY_EL = "orderCommentHistory";
	public static final String ORDER_COMMENT_HISTORY_ITEM_EL = "item";
	public static final String ORDER_COMMENT_HISTORY_ITEM_TEXT_ATTR = "text";

	/**
	 * Consecutive status tape kind codes 0 to 3, each derived from the previous one plus one.
	 */
	public static final int STATUSTAPE_INFO = 0;
	public static final int STATUSTAPE_VOLA = STATUSTAPE_INFO + 1;
	public static final int STATUSTAPE_TRADEBUY = STATUSTAPE_VOLA + 1;
	public static final int STATUSTAPE_TRADESELL = STATUSTAPE_TRADEBUY + 1;

	/**
	 * Mutable pair of a status tape message and one of the STATUSTAPE_ codes above.
	 */
	public final static class TapeNode {
		public String msg;
		public int type;
		public TapeNode(String msg, int type) {
			this.type = type;
			this.msg = msg;
		}
	}

	/**
	 * Property names passed to firePropertyChange. The old value is always null, so
	 * PropertyChangeSupport notifies listeners on every call, even when the new value is the same
	 * object as before.
	 */
	public static final String WORKSHEETS_PROPERTY = "worksheets";
	public static final String FILTERS_PROPERTY = "filters";
	
	/**
	 * Selects what fireDesktopsUpdate pushes to every desktop: the worksheet list or the status
	 * tape.
	 */
	public enum DesktopUpdate {
		UPDATE_WORKSHEETS,
		UPDATE_STATUS_TAPE,
	}

	/**
	 * Null between killCurrentEnvironment and the next load. getCurrentEnvironment fills it
	 * lazily, but maybeGetCurrentEnvironment does not.
	 */
	private static XTPEnvironment currentEnvironment;
	
	/**
	 * The disposed instance is kept only through a weak reference, so getZombieEnvironments can
	 * later show whether anything still holds it.
	 */
	public static void killCurrentEnvironment() {
		if (currentEnvironment != null) {
			currentEnvironment.dispose();
			environmentGraveyard.add(new WeakReference<XTPEnvironment>(currentEnvironment));
			currentEnvironment = null;
		}
	}
	
	/**
	 * Unlike getCurrentEnvironment, this never creates an instance and may return null.
	 */
	public static XTPEnvironment maybeGetCurrentEnvironment() {
		return currentEnvironment;
	}

	/**
	 * Fallback path. The warning carries a stack trace to show which caller asked too early. The
	 * instance built here has fresh TradeManagers and no settings, and environmentLoaded stays
	 * false, so saveSettings does nothing and destroyDesktop never unregisters desktops for it.
	 */
	public static XTPEnvironment getCurrentEnvironment() {
		if (currentEnvironment == null) {
			L.log(Level.WARNING, "Creating default environment", new Exception("Stack trace"));
			currentEnvironment = new XTPEnvironment(new TradeManagers(), null, null, null);
		}
		return currentEnvironment;
	}
	
	/**
	 * Weak references to environments retired by killCurrentEnvironment; entries whose referent
	 * has been collected are pruned by getZombieEnvironments.
	 */
	private static List<WeakReference<XTPEnvironment>> environmentGraveyard = new ArrayList<WeakReference<XTPEnvironment>>();
	
	/**
	 * Collects environments that are still reachable, removing cleared references from the
	 * graveyard as it goes, so the list shrinks over time.
	 */
	public static XTPEnvironment[] getZombieEnvironments() {
		List<XTPEnvironment> zombies = new ArrayList<XTPEnvironment>();
		Iterator<WeakReference<XTPEnvironment>> it = environmentGraveyard.iterator();
		while (it.hasNext()) {
			WeakReference<XTPEnvironment> r = it.next();
			XTPEnvironment o = r.get();
			if (null == o) {
				it.remove();
				continue;
			}
			zombies.add(o);
		}
		return zombies.toArray(new XTPEnvironment[zombies.size()]);
	}
	
	/**
	 * Replaces the current environment. The old one is disposed first, then the new one is built
	 * from server settings, from the customer default file, or from plain defaults, in that order
	 * of preference.
	 */
	public static void loadEnvironmentSettings(TradeManagers tradeManagers, Properties properties, LoginNetHandler.Settings settings) {
		killCurrentEnvironment();
		
		// With no server settings or an empty payload, the customer default file is wrapped in a
		// settings object so the parsing path below can be reused.
		if (settings == null || settings.data == null) {
			byte[] defaultSettingsData = XTPMain.loadCustomerDefaultSettingsFile();
			if (defaultSettingsData != null) {
				L.info("Creating environment with customer default settings");

				// Fake up an original settings object
				settings = new LoginNetHandler.Settings("XTPCLIENT", 14, null, null, false, defaultSettingsData);
			}
		}
		
		// Any failure while parsing or constructing is only logged, which leaves
		// currentEnvironment null and drops through to the default construction below.
		if (settings != null && settings.data != null) {
			try {
				L.info("Creating environment from settings with appID=" + settings.appID +
						", version=" + settings.version +
						", time=" + settings.time +
						", name=" + settings.name +
						", data.length=" + settings.data.length);
				// The payload bytes are parsed into the environment element, whose children the
				// constructor then hands to the storables and loaders.
				currentEnvironment = new XTPEnvironment(tradeManagers, XTPSettings.getEnvironmentSettings(new ByteArrayInputStream(settings.data)), properties, settings);
			} catch (Exception e) {
				L.log(Level.WARNING, "THROW", e);
			}
		}
		
		// The default environment is built without the settings object, so getOriginalSettings
		// returns null and the next saveSettings always stores.
		if (currentEnvironment == null) {
			if (settings == null) {
				L.info("No settings - creating default environment");
			} else {
				L.warning("Constructing environment with settings failed - creating default environment");
			}
			currentEnvironment = new XTPEnvironment(tradeManagers, null, properties, null);
		}

		// Set only after construction. While it is false, addWorksheet does not fire desktop
		// updates, destroyDesktop does not unregister, and saveSettings does nothing.
		currentEnvironment.environmentLoaded = true;

		if (XTPMain.headless) {
			// Non GUI environment, don't do the GUI startup
			return;
		}
		// Opens desktops, creates default worksheets and styles, and arms the settle timer.
		currentEnvironment.startGUI();
	}

	/**
	 * Snapshots the live settings with the flag that saveSettings fills from
	 * settings_validation_enabled set to false, wraps them in a synthetic settings object, and
	 * rebuilds with the same trade managers and properties, so trade state carries over while
	 * everything else is recreated.
	 */
	public static void reloadEnvironment(XTPEnvironment environment) {
		byte[] settingsData = XTPSettings.getSettingsAsByteArray(environment, false);
		LoginNetHandler.Settings settings = new LoginNetHandler.Settings("XTPCLIENT", 14, null, null, false, settingsData);
		loadEnvironmentSettings(environment.getTradeManagers(), environment.getProperties(), settings);
	}

	/**
	 * Reads the key "views.<id>.enabled"; for a view ID "chart" that is "views.chart.enabled".
	 * Only the exact string "true" enables it, so a missing key or "TRUE" counts as disabled.
	 */
	public static boolean isViewEnabled(Properties properties, XTPView.Description<?> viewDescription) {
		String val = (String) properties.get("views." + viewDescription.getID() + ".enabled");
		return "true".equals(val);
	}
	
	/**
	 * A view is offered only when every applicable check passes: the account-pattern test for the
	 * order ticket, the account requirement, explicit enabling through XTPMain or the properties,
	 * and finally XTPMain's own enable check with true.
	 */
	public static boolean isViewCompatible(XTPView.Description<?> viewDescription, XTPEnvironment environment) {
		// The order ticket view is only offered when a matching account exists
		if (viewDescription == OrderTicketView.getViewDescription()) {
			// The ID must be eight characters and match the pattern: "KTO28015" passes and
			// "KTO28025" fails because the seventh character must be 0 or 1. The account list is
			// walked while holding the Account class lock.
			boolean found = false;
			synchronized (Account.class) {
				for (Account acc: Account.getAccountList()) {
					String id = acc.getID();
					if (id.length() == 8 && id.matches("KTO280[0-1][0-9]")) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				return false;
			}
		}

		if (viewDescription.isFlagSet(XTPView.Description.Flag.REQUIRES_ACCOUNT)) {
			if (environment.getAccountManager().isAccountless()) {
				return false;
			}
		}
		// An explicitly enabled view passes if either XTPMain enables it when called with false or
		// the environment properties contain the "true" key.
		if (viewDescription.isFlagSet(XTPView.Description.Flag.REQUIRES_EXPLICIT_ENABLE)) {
			if (!XTPMain.isViewEnabled(viewDescription, false)) {
				if (!isViewEnabled(environment.getProperties(), viewDescription)) {
					return false;
				}
			}
		}
		if (!XTPMain.isViewEnabled(viewDescription, true)) {
			return false;
		}
		return true;
	}

	/**
	 * Descriptors that need an account are hidden in accountless sessions, and the click trading
	 * editor is shown only when XTPMain.clicktrading_enabled is set.
	 */
	public static boolean isSettingsDescriptorCompatible(SettingsEditorDescriptor<?> settingsDescriptor, XTPEnvironment environment) {
		if (settingsDescriptor.isAccountRequired() && environment.getAccountManager().isAccountless()) {
			return false;
		}
		if (ClickTradingSettingsEditor.DESCRIPTOR == settingsDescriptor && !XTPMain.clicktrading_enabled) {
			return false;
		}
		return true;
	}

	/**
	 * Account-bound event types are hidden in accountless sessions; all other types depend on
	 * XTPMain.isEventTypeEnabled with true.
	 */
	public static boolean isEventTypeCompatible(EventType<?> eventType, XTPEnvironment environment) {
		if (eventType.isAccountRequired() && environment.getAccountManager().isAccountless()) {
			return false;
		}
		return XTPMain.isEventTypeEnabled(eventType, true);
	}

	/**
	 * Prefers a visible and active frame, then the first visible one, and finally the first frame
	 * of all. Headless runs log a warning with a stack trace and return null.
	 */
	public static Frame findActiveFrame() {
		if (XTPMain.headless) {
			L.log(Level.WARNING, "Attempted to find active frame in headless environment", new Exception("Stack trace"));
			return null;
		}
		Frame f[] = Frame.getFrames();
		Frame firstVisible = null;
		for (int ix = 0; ix < f.length ; ix++) {
			Frame frame = f[ix];
			if (frame.isVisible()) {
				if (frame.isActive()) {
					return frame;
				}
				if (firstVisible == null) {
					firstVisible = f[ix];
				}
			}
		}
		return firstVisible == null ? f[0] : firstVisible;
	}
	
	/**
	 * Marker colour for the latency pulse. The instanceof test in
	 * updateAllDesktopsLatencyBackground tells a replaced background from a normal one, and
	 * original keeps the colour to restore.
	 */
	public static class LatencyIndicationColor extends Color {
		public final Color original;
		public LatencyIndicationColor(Color original) {
			super(0xf4, 0x53, 0x2e);
			this.original = original;
		}
	}
	
	/**
	 * Returns the first child with the given tag, or null when there is no environment element, so
	 * settings objects can fall back to their defaults.
	 */
	private static UElement getSubSettingsEl(UElement environmentEl, String subSettingsTagName) {
		return environmentEl == null ? null : environmentEl.getUElementByTagNameIndex(subSettingsTagName, 0);
	}
	
	private final Properties properties;
	/**
	 * Cleared at the start of dispose and set by loadEnvironmentSettings after construction; see
	 * its uses in destroyDesktop, addWorksheet and saveSettings.
	 */
	private boolean environmentLoaded = false;
	/**
	 * Becomes true one second after startGUI. Until then, reportPortfolioError and
	 * pollSubscriptionLimits return without showing anything.
	 */
	private boolean guiStartupSettled = false;
	private final List<XTPDesktop> desktops = new ArrayList<XTPDesktop>();
	private final List<XTPWorksheet> worksheets = new ArrayList<XTPWorksheet>();
	/**
	 * Sorted list shared with quoteSheetListModel, so add and remove must go through the methods
	 * below that fire the model events.
	 */
	private final SortedList<QuoteSheetModel> quotesheets = new SortedArrayList<QuoteSheetModel>();
	private final QuoteSheetListModel quoteSheetListModel;
	private final QuoteSheetExtraColumnSettings quoteSheetExtraColumnSettings;
	private final IndicatorModelListModel indicatorListModel;
	private final ColourGroup.Manager colourGroupManager;
	private final EventManager eventManager;
	private final Ticker.Manager tickerManager;
	private final Greeker.Manager greekerManager;
	private final FXInstrumentInfo.Manager fxInstrumentExchangeManager;
	private final TradeManagers tradeManagers;
	private final LoanManager loanManager;
	private final IndicatorManager indicatorManager;
	private final NewsManager newsManager;
	private final NewsRequestManager newsRequestManager;
	private final HotkeyManager hotkeyManager;
	private final QuickSizePicker.SizePickerHistory sizePickerHistory;
	/**
	 * Built lazily by getDefaultAccountPortfolioPositions and disposed in dispose when present.
	 */
	private PositionsModel defaultAccountPortfolioPositions;
	private SettingsWin settingsWin;
	private ChangePasswordWin changePasswordWin;
	private SettingsRestoreWin settingsRestoreWin;
	private EventDialog eventDialog;
	private boolean portfolioErrorShowing;
	private DebugWin debugWin;
	/**
	 * Filled once in the constructor from the plugin registry after the compatibility checks; the
	 * style and filter type sets drive initStylesAndFilters.
	 */
	private final Set<XTPView.Description<?>> availableViewDescriptions = new HashSet<XTPView.Description<?>>();
	private final Set<EventType<?>> availableEventTypes = new HashSet<EventType<?>>();
	private final Set<String> usedStyleTypes = new HashSet<String>();
	private final Set<String> usedFilterTypes = new HashSet<String>();
	private final ActionFactory actionFactory;
	private final Map<String, StyleDescriptor> styleDescriptors;
	private final StyleTreeModel styleTreeModel;
	private final FilterTreeModel filterTreeModel;
	private final EventTreeModel eventTreeModel = new EventTreeModel();
	private final SizeGroupTableModel sizeGroupTableModel = new SizeGroupTableModel();
	/**
	 * Last stored or loaded server settings; saveSettings compares against it to avoid storing
	 * identical data again.
	 */
	private LoginNetHandler.Settings originalSettings;
	private final PriceCheckSettings priceCheckSettings;
	private final ClickTradingSettings clickTradingSettings;
	private final EventSettings eventSettings;
	private final DesktopSettings desktopSettings;
	private final QuoteSheetSettings quoteSheetSettings;
	private final SoundSettings soundSettings;
	private final APISettings apiSettings;
	private final ViewSettings viewSettings;
	private final TwitterSettings twitterSettings;
	private final ExportSettings exportSettings;
	private final XTPRangePicker.RangeSettings rangeSettings;
	private final OrderLineSettings orderLineSettings = new OrderLineSettings();
	private final CDOrderConfirmationSettings cdOrderConfirmationSettings;
	private final CDPriceVisualizationSettings cdPriceVisualizationSettings;
	private final CDSessionTimeoutSettings cdSessionTimeoutSettings;
	private final CDEventSettings cdEventSettings;
	private final InstrumentNotes instrumentNotes;
	private final ViewDefaultsSettings viewDefaultsSettings;
	private final WorksheetLayouts worksheetLayouts;
	
	/**
	 * A set, so repeated comments are kept only once; getOrderCommentHistory hands out this same
	 * set.
	 */
	private final Set<String> orderCommentHistory = new HashSet<String>();
	
	/**
	 * Order matters twice: while loading, the first storable whose load returns true claims an
	 * element, and saveSettings writes them in this same order.
	 */
	private final XTPSettings.SettingsStorable[] settingsStorables;
	
	private QuoteSheetModel lastActiveQS;
	/**
	 * Only grows while the environment lives, and only dispose resets it to 0. Desktop numbers are
	 * therefore never reused: with desktops 1, 2 and 3, destroying 2 and creating another gives 4.
	 */
	private int numDesktops = 0;
	/**
	 * Holds at most 32 entries; addStatusTape drops the oldest one.
	 */
	private final LinkedList<StatusTapeEntry> statusTape = new LinkedList<StatusTapeEntry>();
	private DebugSettings debugSettings;
	/**
	 * Weak references to destroyed desktops, worksheets, views and windows, reported by getZombies
	 * and checkZombies.
	 */
	private final List<WeakReference<Object>> graveyard;
	
	private boolean indicateTradeLatency;
	/**
	 * Pulse state driven by tradeLatencyPulseTimer; pulseOn also tells a newly opened desktop
	 * whether to show the highlight colour.
	 */
	private int pulseCount = 0;
	private boolean pulseOn = false;

	/**
	 * Notified in registration order by fireDesktopAdded and fireDesktopRemoved.
	 */
	private final List<DesktopListener> desktopListener = new ArrayList<DesktopListener>();
	public final XTPUtilities.ClickTradingMouseListener clickTradingMouseListener;
	private AbstractHotkeyListener searchInstrumentHotkeyListener;
	private final SessionTimeoutMonitor sessionTimeoutMonitor;
	private final EventAudioNotifier eventAudioNotifier;

	/**
	 * Ticks every 500 ms; each tick toggles the latency highlight on all desktops.
	 */
	private final Timer tradeLatencyPulseTimer = new Timer(500, new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			updateTradeLatencyPulse();
		}
	});
	/**
	 * Each subscription level is reported at most once per environment, even though the poller
	 * keeps running.
	 */
	private boolean l1SubscriptionLimitHitReported = false;
	private boolean l2SubscriptionLimitHitReported = false;
	private boolean subscriptionLimitHitDialogShowing = false;
	/**
	 * Started by the settle timer in startGUI and stopped in dispose.
	 */
	private final Timer subscriptionLimitExceededPoller = new Timer(1000, new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			pollSubscriptionLimits();
		}
	});

	{
		// With no initial delay the first highlight appears at once when the pulse starts.
		tradeLatencyPulseTimer.setInitialDelay(0);
		tradeLatencyPulseTimer.setRepeats(true);
		subscriptionLimitExceededPoller.setRepeats(true);
	}

	/**
	 * One fixed instance, so dispose can remove exactly the listener the constructor added. On any
	 * order book change it refreshes the open-order state of that order's ticker, if one exists.
	 */
	private OrderManager.OrderChangeListener orderChangeHandler = new OrderManager.OrderChangeListener() {
		
		public void orderBookChanged(Order o, boolean mayTriggerEvent) {
			Ticker t = o.findTickerForOrder(XTPEnvironment.this);
			if (t != null) {
				t.processOpenOrdersChanged();
			}
		}
	};
	
	/**
	 * tradeManagers and properties are assigned before the plugin loops because isViewCompatible
	 * and the other checks read getAccountManager and getProperties from this half-built instance.
	 * A null properties argument becomes an empty Properties object.
	 */
	public XTPEnvironment(TradeManagers tradeManagers, UElement environmentEl, Properties properties, LoginNetHandler.Settings settings) {
		if (properties == null) {
			properties = new Properties();
		}
		
		this.properties = properties;
		this.originalSettings = settings;
		
		this.tradeManagers = tradeManagers;
		
		// Null plugin entries are skipped. Each compatible view also records its style and filter
		// types for initStylesAndFilters.
		for (XTPView.Description<?> description : Plugins.getViewDescriptions()) {
			if (description != null && isViewCompatible(description, this)) {
				availableViewDescriptions.add(description);
				if (description.getStyleType() != null) {
					usedStyleTypes.add(description.getStyleType());
				}
				if (description.getFilterType() != null) {
					usedFilterTypes.add(description.getFilterType());
				}
			}
		}
		
		for (EventType<?> eventType : Plugins.getEventTypes()) {
			if (eventType != null && isEventTypeCompatible(eventType, this)) {
				availableEventTypes.add(eventType);
			}
		}
		styleDescriptors = Plugins.createStyleDescriptors();
		
		// Manager construction
		colourGroupManager = new ColourGroup.Manager();
		eventManager = new EventManager(eventTreeModel);
		tickerManager = new Ticker.Manager();
		greekerManager = new Greeker.Manager(tickerManager);
		fxInstrumentExchangeManager = new FXInstrumentInfo.Manager();
		
		exportSettings = new ExportSettings();
		twitterSettings = new TwitterSettings();
		quoteSheetSettings = new QuoteSheetSettings();
		soundSettings = new SoundSettings();
		// The API and view settings receive the account manager taken from the passed-in
		// TradeManagers.
		apiSettings = new APISettings(tradeManagers.accountManager);
		viewSettings = new ViewSettings(tradeManagers.accountManager);
		quoteSheetListModel = new QuoteSheetListModel(quotesheets);
		
		styleTreeModel = new StyleTreeModel();
		filterTreeModel = new FilterTreeModel();
		graveyard = new ArrayList<WeakReference<Object>>();
		
		indicatorManager = new IndicatorManager(tradeManagers.orderManager);
		indicatorListModel = new IndicatorModelListModel(indicatorManager);
		newsManager = new NewsManager();
		newsRequestManager = new NewsRequestManager(newsManager);
		
		// Price check settings are also given their element directly here, before the general load
		// loop below.
		priceCheckSettings = new PriceCheckSettings(getSubSettingsEl(environmentEl, "priceCheckSettings"));
		// No event dialog exists in headless mode; dispose checks for null.
		eventDialog = XTPMain.headless ? null : new EventDialog(this);
		eventAudioNotifier = new EventAudioNotifier(this);
		sizePickerHistory = new QuickSizePicker.SizePickerHistory();

		rangeSettings = new XTPRangePicker.RangeSettings();

		// The objects built from here on receive the half-built environment. Any getter they call
		// during construction returns null for fields assigned further down, such as
		// eventSettings.
		worksheetLayouts = new WorksheetLayouts(this);
		quoteSheetExtraColumnSettings = new QuoteSheetExtraColumnSettings(this);
		clickTradingSettings = new ClickTradingSettings(this);
		// Shares the click trading and price check settings objects, so later edits to them are
		// seen by the listener.
		clickTradingMouseListener = new XTPUtilities.ClickTradingMouseListener(clickTradingSettings, priceCheckSettings);

		actionFactory = new ActionFactory(this);

		debugSettings = new DebugSettings(this);
		loanManager = new LoanManager(this);

		hotkeyManager = new HotkeyManager(this);
		// Any add, change or removal of a hotkey definition reinstalls the action hotkeys.
		// actionFactory is assigned above, before the settings load below can trigger these
		// callbacks.
		hotkeyManager.addDefinitionListChangeListener(new HotkeyManager.DefinitionListChangeListener() {
			
			@Override
			public void hotkeyDefinitionRemoved(HotkeyDefinition removedDefinition) {
				actionFactory.updateHotkeys();
			}
			
			@Override
			public void hotkeyDefinitionChanged(HotkeyDefinition changedDefinition) {
				actionFactory.updateHotkeys();
			}
			
			@Override
			public void hotkeyDefinitionAdded(HotkeyDefinition addedDefinition) {
				actionFactory.updateHotkeys();
			}
		});
		
		// Only customer_cd sessions get the search hotkey; dispose cleans it up.
		if (XTPMain.customer_cd) {
			searchInstrumentHotkeyListener = new AbstractHotkeyListener(this, HotkeyManager.DESKTOP_SEARCHINSTRUMENT) {
				
				@Override
				public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition, XTPView owner, KeyStroke triggerKeyStroke) {
					// Returns false when no desktop is active, so the search is not opened
					// anywhere.
					XTPDesktop desktop = findActiveDesktop();
					if (desktop != null) {
						desktop.getToolbar().activateSearch();
						return true;
					}
					return false;
				}
			};
		}
		
		eventSettings = new EventSettings(this);
		desktopSettings = new DesktopSettings(this);
		
		cdOrderConfirmationSettings = new CDOrderConfirmationSettings();
		cdPriceVisualizationSettings = new CDPriceVisualizationSettings();
		cdSessionTimeoutSettings = new CDSessionTimeoutSettings(this);
		cdEventSettings = new CDEventSettings(this);
		instrumentNotes = new InstrumentNotes();
		
		// Null outside customer_cd, which makes setSessionTimeout do nothing.
		sessionTimeoutMonitor = XTPMain.customer_cd ? new SessionTimeoutMonitor(this) : null;

		viewDefaultsSettings = new ViewDefaultsSettings();
		settingsRestoreWin = new SettingsRestoreWin(this);
		
		// Every object saved and loaded through the SettingsStorable interface; see the ordering
		// note on the field.
		settingsStorables = new XTPSettings.SettingsStorable[] {
				indicatorListModel,
				priceCheckSettings,
				clickTradingSettings,
				sizeGroupTableModel,
				sizePickerHistory,
				debugSettings,
				quoteSheetExtraColumnSettings,
				exportSettings,
				viewSettings,
				quoteSheetSettings,
				settingsRestoreWin,
				twitterSettings,
				soundSettings,
				apiSettings,
				indicatorManager,
				eventSettings,
				hotkeyManager,
				rangeSettings,
				desktopSettings,
				orderLineSettings,
				cdOrderConfirmationSettings,
				cdPriceVisualizationSettings,
				cdSessionTimeoutSettings,
				cdEventSettings,
				instrumentNotes,
				viewDefaultsSettings,
		};
		
		// Removed again in dispose; an environment that is never disposed keeps receiving order
		// events.
		tradeManagers.orderManager.addOrderChangeListener(orderChangeHandler);
		
		// Static hook, so the most recently constructed environment receives quote data, including
		// one made by getCurrentEnvironment's fallback.
		QuoteNetHandler.setEnvironment(this);

		if (environmentEl != null) {
			// Load settings
			loadElements: for (UElement element: environmentEl.getChildUElements()) {
				// Each element is guarded on its own, so one malformed element is logged and the
				// rest still load.
				try {
					for (XTPSettings.SettingsStorable storable: settingsStorables) {
						if (storable.load(element)) {
							continue loadElements;
						}
					}
					// The leading false lets each loader be one line of the || chain. Evaluation
					// stops at the first loader that claims the element, so earlier entries win.
					// Root styles are skipped for customer_cd, and an element nobody claims is
					// silently ignored.
					if (false
							|| getEventSettings().migrateOldSoundSettings(element)
							|| XTPSettings.loadOrderCommentHistory(orderCommentHistory, element)
							|| worksheetLayouts.load(element)
							|| XTPSettings.loadWorksheets(this, element)
							|| XTPSettings.loadQuotesheets(this, element, true)
							|| (!XTPMain.customer_cd ? XTPSettings.loadRootStyle(this, element) : false)
							|| XTPSettings.loadFilters(this, element)
							) {
						// Success
					}
				} catch (Exception e) {
					L.log(Level.WARNING, "Exception while loading settings", e);
				}
			}
		}
	}
	
	/**
	 * Order: reopen desktops restored from settings, create default styles and filters, create
	 * worksheets or a first desktop if none exist, then refresh the worksheet lists. The one-shot
	 * settle timer enables the error dialogs a second later.
	 */
	private void startGUI() {
		openDesktops();
		initStylesAndFilters();
		openFirstDesktop();
		fireDesktopsUpdate(DesktopUpdate.UPDATE_WORKSHEETS);
		
		Timer settleTimer = new Timer(1000, new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// From here, reportPortfolioError can show a pending portfolio error once, and the
				// subscription poller begins.
				guiStartupSettled  = true;
				reportPortfolioError();
				subscriptionLimitExceededPoller.start();
			}
		});
		settleTimer.setRepeats(false);
		settleTimer.start();
	}
	
	/**
	 * Built once. The positions filter first rejects every account and then accepts only the
	 * default account, so with no default account it matches nothing. It includes portfolio and
	 * cash entries.
	 */
	public PositionsModel getDefaultAccountPortfolioPositions() {
		if (defaultAccountPortfolioPositions == null) {
			defaultAccountPortfolioPositions = new PositionsModel(this);
		
			CompositeOrderFilterer filter = new PositionsFilter();
			FilterAccount filterAccount = (FilterAccount) filter.getSubFilter("account");
			filterAccount.rejectAllAccounts();
			Account account = getAccountManager().getDefaultAccount();
			if (account != null) {
				filterAccount.acceptAccount(account);
			}
	        filter.replaceSubFilter(filterAccount);
	        defaultAccountPortfolioPositions.setFilter(filter);
	        defaultAccountPortfolioPositions.setIncludePortfolio(true);
	        defaultAccountPortfolioPositions.setIncludeCash(true);
		}
		return defaultAccountPortfolioPositions;
	}
	
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Starting from off after setTradeLatencyIndicated(true): tick 1 turns it on (count 1), tick 2
	 * off (count 2), tick 3 on (count 3) and stops, so desktops stay highlighted until indicating
	 * is switched off.
	 */
	public void updateTradeLatencyPulse() {
		pulseOn = !pulseOn;
		pulseCount++;
		updateAllDesktopsLatencyBackground(pulseOn);
		if (pulseCount >= 3 && pulseOn) {
			tradeLatencyPulseTimer.stop();
		}
	}
	
	/**
	 * Each desktop changes only when its current state differs from the requested one, so repeated
	 * calls do not wrap a LatencyIndicationColor inside another.
	 */
	public void updateAllDesktopsLatencyBackground(boolean replaceBackground) {
		for (XTPDesktop desktop : desktops) {
			Color currentColor = desktop.getBackground();
			boolean backgroundReplaced = currentColor instanceof LatencyIndicationColor;
			if (backgroundReplaced != replaceBackground) {
				if (replaceBackground) {
					desktop.setBackground(new LatencyIndicationColor(currentColor));
				} else {
					desktop.setBackground(((LatencyIndicationColor)currentColor).original);
				}
			}
		}
	}
	
	/**
	 * Repeated calls with the same value are ignored. Switching on restarts the three-tick pulse;
	 * switching off stops it and restores every desktop's original background.
	 */
	public void setTradeLatencyIndicated(boolean tradeLatencyIndicated) {
		if (tradeLatencyIndicated == this.indicateTradeLatency) {
			return;
		}
		
		this.indicateTradeLatency = tradeLatencyIndicated;
		if (tradeLatencyIndicated) {
			pulseCount = 0;
			tradeLatencyPulseTimer.start();
		} else {
			tradeLatencyPulseTimer.stop();
			pulseOn = false;
			updateAllDesktopsLatencyBackground(false);
		}
	}

	public LoginNetHandler.Settings getOriginalSettings() {
		return originalSettings;
	}

	public void setOriginalSettings(LoginNetHandler.Settings settings) {
		this.originalSettings = settings;
	}

	/**
	 * Unknown IDs give null silently; known but incompatible types give null and are logged at
	 * info level.
	 */
	public EventType<?> findAvailableEventType(String typeID) {
		EventType<?> eventType = Plugins.findEventType(typeID);
		if (eventType == null) {
			return null;
		}
		if (!availableEventTypes.contains(eventType)) {
			L.info("Type exists but is unavailable: " + typeID);
			return null;
		}
		return eventType;
	}
	
	/**
	 * Arrays are copies of the sets; their order follows HashSet iteration and is not stable.
	 */
	public EventType<?>[] getAvailableEventTypes() {
		return availableEventTypes.toArray(new EventType[availableEventTypes.size()]);
	}
	
	public boolean isAvailableViewDescription(XTPView.Description<?> description) {
		return availableViewDescriptions.contains(description);
	}

	public XTPView.Description<?>[] getAvailableViewDescriptions() {
		return availableViewDescriptions.toArray(new XTPView.Description[availableViewDescriptions.size()]);
	}

	/**
	 * Unknown IDs log a warning and return null whatever the flag. Known but unavailable types
	 * return the UnavailableView description when useUnavailableView is set, and null otherwise.
	 */
	private XTPView.Description<?> findAvailableViewDescription(String typeID, boolean useUnavailableView) {
		XTPView.Description<?> description = Plugins.findViewDescription(typeID);
		if (description == null) {
			L.warning("Unknown typeID: " + typeID);
		} else if (!availableViewDescriptions.contains(description)) {
			L.info("Type exists but is unavailable: " + typeID);
			description = useUnavailableView ? UnavailableView.VIEW_DESCRIPTION : null;
		}
		return description;
	}

	/**
	 * Uses the placeholder, so a saved view of a now unavailable type still produces a view; an
	 * unknown type gives null.
	 */
	public XTPView createView(XTPWorksheet worksheet, String typeID, UElement viewEl) {
		XTPView.Description<?> description = findAvailableViewDescription(typeID, true);
		return createView(worksheet, description, viewEl);
	}

	/**
	 * Returns null for a null description. The view is added only when both it and the worksheet
	 * are non-null, so passing a null worksheet yields a detached view.
	 */
	public <T extends XTPView> T createView(XTPWorksheet worksheet, XTPView.Description<T> description, UElement viewEl) {
		if (description == null) {
			return null;
		}
		T view = description.create(this, viewEl);
		if (view != null && worksheet != null) {
			worksheet.addView(view);
		}
		return view;
	}

	
	public IndicatorManager getIndicatorManager() {
		return indicatorManager;
	}
	
	public NewsManager getNewsManager() {
		return newsManager;
	}
	
	public HotkeyManager getHotkeyManager() {
		return hotkeyManager;
	}

	public NewsRequestManager getNewsRequestManager() {
		return newsRequestManager;
	}
	
	public QuoteSheetExtraColumnSettings getQuoteSheetExtraColumnSettings() {
		return quoteSheetExtraColumnSettings;
	}
	
	public QuoteSheetListModel getQuoteSheetListModel() {
		return quoteSheetListModel;
	}
	
	public IndicatorModelListModel getIndicatorModelListModel() {
		return indicatorListModel;
	}
	
	public ActionFactory getActionFactory() {
		return actionFactory;
	}

	public ColourGroup.Manager getColourGroupManager() {
		return colourGroupManager;
	}
	
	public EventManager getEventManager() {
		return eventManager;
	}

	public Ticker.Manager getTickerManager() {
		return tickerManager;
	}

	public Greeker.Manager getGreekerManager() {
		return greekerManager;
	}
	
	public FXInstrumentInfo.Manager getFXInstrumentExchangeManager() {
		return fxInstrumentExchangeManager;
	}

	public Ticker findTicker(InstrumentExchange instrumentExchange) {
		return tickerManager.findTicker(instrumentExchange);
	}

	public Ticker findTicker(String instrumentExchangeID) {
		return tickerManager.findTicker(instrumentExchangeID);
	}

	public Ticker createTicker(InstrumentExchange instrumentExchange) {
		return tickerManager.createTicker(instrumentExchange);
	}

	public Greeker findGreeker(InstrumentExchange instrumentExchange) {
		return greekerManager.findGreeker(instrumentExchange);
	}
	
	public Greeker findGreeker(String instrumentExchangeID) {
		return greekerManager.findGreeker(instrumentExchangeID);
	}

	public Greeker createGreeker(Option option) {
		return greekerManager.createGreeker(option);
	}

	public TradeManagers getTradeManagers() {
		return tradeManagers;
	}

	/**
	 * These managers belong to the TradeManagers passed in, which is why reloadEnvironment carries
	 * them into the new instance while everything else is rebuilt.
	 */
	public AccountManager getAccountManager() {
		return tradeManagers.accountManager;
	}

	public MarginManager getMarginManager() {
		return tradeManagers.marginManager;
	}

	public AccountMessage.Manager getAccountMessageManager() {
		return tradeManagers.accountMessageManager;
	}

	public Cash.Manager getCashManager() {
		return tradeManagers.cashManager;
	}

	public InstrumentTradeInfo.Manager getInstrumentTradeInfoManager() {
		return tradeManagers.instrumentTradeInfoManager;
	}

	public OrderManager getOrderManager() {
		return tradeManagers.orderManager;
	}

	public CombinedTradesManager getCombinedTradeManager() {
		return tradeManagers.combinedTradesManager;
	}

	public Portfolio getPortfolio() {
		return tradeManagers.portfolio;
	}

	public LoanPortfolio getLoanPortfolio() {
		return tradeManagers.loanPortfolio;
	}

	public LoanManager getLoanManager() {
		return loanManager;
	}
	
	public PriceCheckSettings getPriceCheckSettings() {
		return priceCheckSettings;
	}
	
	public ClickTradingSettings getClickTradingSettings() {
		return clickTradingSettings;
	}
	
	public ExportSettings getExportSettings() {
		return exportSettings;
	}
	
	public TwitterSettings getTwitterSettings() {
		return twitterSettings;
	}
	
	public EventSettings getEventSettings() {
		return eventSettings;
	}
	
	public DesktopSettings getDesktopSettings() {
		return desktopSettings;
	}

	public EventTreeModel getEventTreeModel() {
		return eventTreeModel;
	}
	
	public QuoteSheetSettings getQuoteSheetSettings() {
		return quoteSheetSettings;
	}
	
	public SoundSettings getSoundSettings() {
		return soundSettings;
	}
	
	public APISettings getAPISettings() {
		return apiSettings;
	}
	
	public ViewSettings getViewSettings() {
		return viewSettings;
	}

	public CDOrderConfirmationSettings getCDOrderConfirmationSettings() {
		return cdOrderConfirmationSettings;
	}

	public CDPriceVisualizationSettings getCDPriceVisualizationSettings() {
		return cdPriceVisualizationSettings;
	}

	public CDSessionTimeoutSettings getCDSessionTimeoutSettings() {
		return cdSessionTimeoutSettings;
	}

	public CDEventSettings getCDEventSettings() {
		return cdEventSettings;
	}

	public InstrumentNotes getInstrumentNotes() {
		return instrumentNotes;
	}

	/**
	 * Without a monitor (non-customer_cd) the value is neither checked nor applied. Otherwise an
	 * out-of-range value throws IllegalArgumentException before anything changes.
	 */
	public void setSessionTimeout(long timeoutMillis) {
		if (sessionTimeoutMonitor != null) {
			if (!cdSessionTimeoutSettings.isTimeoutAllowed(timeoutMillis)) {
				throw new IllegalArgumentException("timeoutMillis exceeds the allowed maximum");
			}
			sessionTimeoutMonitor.setTimeout(timeoutMillis);
		}
	}
	
	public ViewDefaultsSettings getViewDefaultsSettings() {
		return viewDefaultsSettings;
	}

	public WorksheetLayouts getWorksheetLayouts() {
		return worksheetLayouts;
	}
	
	/**
	 * Returns null for unknown types after logging a warning; initStylesAndFilters relies on that
	 * null.
	 */
	public StyleDescriptor getStyleDescriptor(String type) {
		StyleDescriptor styleDescriptor = styleDescriptors.get(type);
		if (styleDescriptor == null) {
			L.warning("Unrecognised style descriptor type: " + type);
		}
		return styleDescriptor;
	}

	/**
	 * Looks for a child of the default style for the descriptor with exactly this name. If none
	 * matches it returns the default style itself, and it returns null only when there is no
	 * default style.
	 */
	public Style findStyle(String descriptorID, String name) {
		Style style = styleTreeModel.findDefaultStyleByDescriptorID(descriptorID);
		if (style == null) {
			return null;
		}
		for (Style child: style.getChildren()) {
			if (name.equals(child.getName())) {
				return child;
			}
		}
		return style;
	}

	public Filter findFilter(String type, String name) {
		return getFilterTreeModel().findFilter(type, name);
	}

	public StyleTreeModel getStyleTreeModel() {
		return styleTreeModel;
	}

	public Style getRootStyle() {
		return styleTreeModel.getRootStyle();
	}

	/**
	 * Creates and registers a default style under the root on first request, so later calls return
	 * that same object.
	 */
	public Style getDefaultStyleByDescriptor(StyleDescriptor descriptor) {
		Style style = styleTreeModel.findDefaultStyleByDescriptor(descriptor);
		if (style == null) {
			style = new Style(getRootStyle(), descriptor, true);
			styleTreeModel.addStyle(getRootStyle(), style);
		}
		return style;
	}
	
	public Filter createFilter(String type) {
		return Plugins.createFilter(type);
	}
	
	/**
	 * Filter tree changes are announced as FILTERS_PROPERTY with the tree model as the new value.
	 */
	public void addFilter(Filter filter) {
		getFilterTreeModel().addFilter(filter);
		firePropertyChange(FILTERS_PROPERTY, null, filterTreeModel);
	}
	
	public void removeFilter(Filter filter) {
		getFilterTreeModel().removeFilter(filter);
		firePropertyChange(FILTERS_PROPERTY, null, filterTreeModel);
	}
	
	public void renameFilter(Filter filter, String name) {
		getFilterTreeModel().renameFilter(filter, name);
		firePropertyChange(FILTERS_PROPERTY, null, filterTreeModel);
	}
	
	/**
	 * Calling getDefaultFilter here may create and add the default filter as a side effect, which
	 * fires FILTERS_PROPERTY.
	 */
	public boolean isFilterTypeUserEditable(String filterType) {
		Filter defaultFilter = getDefaultFilter(filterType);
		if (defaultFilter == null) {
			return false;
		}
		if (Account.getAccountCount() > 1) {
			// With multiple accounts the user must always be able to edit
			return true;
		}
		// For no-accounts and single-account cases, the default filter type
		// itself decides whether it is user editable.
		return defaultFilter.isUserEditable();
	}

	public FilterTreeModel getFilterTreeModel() {
		return filterTreeModel;
	}

	/**
	 * A null name selects the type's default filter. If none exists, the plugin creates one and it
	 * is added; an unknown type yields null and adds nothing.
	 */
	public Filter getDefaultFilter(String type) {
		Filter filter = findFilter(type, null);
		if (filter == null) {
			filter = createFilter(type);
			if (filter != null) {
				addFilter(filter);
			}
		}
		return filter;
	}

	public Filter[] getFilters() {
		return getFilterTreeModel().getAllFilters();
	}

	public Filter getDefaultFilterForType(String type) {
		return getFilterTreeModel().getDefaultFilterForType(type);
	}
	
	public Collection<Filter> getCustomFiltersForType(String type) {
		return getFilterTreeModel().getCustomFiltersForType(type);
	}

	/**
	 * Makes sure every style and filter type used by an available view has a default entry; style
	 * types without a descriptor are only logged.
	 */
	public void initStylesAndFilters() {
		for (String styleType: usedStyleTypes) {
			StyleDescriptor styleDescriptor = getStyleDescriptor(styleType);
			if (styleDescriptor == null) {
				L.warning("Used style type " + styleType + " does not have an associated styleDescriptor!");
			} else {
				getDefaultStyleByDescriptor(styleDescriptor);
			}
		}
		for (String filterType: usedFilterTypes) {
			getDefaultFilter(filterType);
		}
	}

	/**
	 * Clears the root style and all filters; initStylesAndFilters rebuilds the defaults.
	 */
	public void resetStylesAndFilters() {
		styleTreeModel.setRootStyle(null);
		filterTreeModel.removeAllFilters();
	}
	
	public void dispose() {
		L.info("************************* RESETTING ENVIRONMENT ****************************");
		// Cleared first: destroyDesktop checks this flag, so while it is false it neither quits
		// the application nor touches the desktop list.
		environmentLoaded = false;
		
		if (settingsWin != null) {
			settingsWin.close();
		}		
		
		// Each desktop is taken out of the list before it is closed.
		for (Iterator<XTPDesktop> it = desktops.iterator(); it.hasNext();) {
			XTPDesktop desktop = it.next();
			it.remove();
			desktop.close();
		}
		// Back to 0, so desktops created afterwards are numbered from 1 again.
		numDesktops = 0;
		
		for (Iterator<XTPWorksheet> it = worksheets.iterator(); it.hasNext();) {
			XTPWorksheet worksheet = it.next();
			it.remove();
			worksheet.destroy();
		}
		
		removeAllQuotesheets();
		removeAllSizeGroups();
		resetStylesAndFilters();
		
		apiSettings.reset();
		
		destroyDebugWin();
		
		settingsRestoreWin.destroy();
		
		if (eventDialog != null) {
			eventDialog.dispose();
		}
		eventSettings.dispose();
		eventAudioNotifier.dispose();
		loanManager.dispose();
		
		if (defaultAccountPortfolioPositions != null) {
			defaultAccountPortfolioPositions.dispose();
		}
		
		if (searchInstrumentHotkeyListener != null) {
			searchInstrumentHotkeyListener.cleanup();
		}
		
		if (sessionTimeoutMonitor != null) {
			sessionTimeoutMonitor.stop();
		}
		
		// The poller is stopped and the order listener removed so the retired instance stops
		// reacting to timers and order events.
		subscriptionLimitExceededPoller.stop();
		tradeManagers.orderManager.removeOrderChangeListener(orderChangeHandler);
	}
	
	public boolean isHotkeySelectionKept() {
		return hotkeyManager.isHotkeySelectionKept();
	}
	
	public void setHotkeySelectionKept(boolean hotkeySelectionKept) {
		hotkeyManager.setHotkeySelectionKept(hotkeySelectionKept);
	}

	public SizeGroupTableModel getSizeGroupTableModel() {
		return sizeGroupTableModel;
	}

	/**
	 * Picks the first table entry of each kind, in table order: one for this exact instrument
	 * exchange, one for its exchange, and a "*" default. Entries without a
	 * SwingInstrumentExchangeLookup are skipped and matches use identity. The found groups are
	 * relinked as a parent chain (instrument, then exchange, then default) on every call, and a
	 * new group for the instrument is returned on top of that chain.
	 */
	public SizeGroup getSizeGroup(InstrumentExchange instrumentExchange) {
		assert instrumentExchange != null;
		SizeGroup instrumentExchangeSizeGroup = null;
		SizeGroup exchangeSizeGroup = null;
		SizeGroup defaultSizeGroup = null;
		for (SizeGroup sizeGroup: getSizeGroupTableModel().getSizeGroups()) {
			if (!(sizeGroup.getLookup() instanceof SwingInstrumentExchangeLookup)) {
				continue;
			}
			InstrumentExchange ie = sizeGroup.getInstrumentExchange();
			if (ie != null) {
				if (instrumentExchangeSizeGroup == null && ie == instrumentExchange) {
					instrumentExchangeSizeGroup = sizeGroup;
				}
			} else {
				Exchange exchange = sizeGroup.getExchange();
				if (exchange != null) {
					if (exchange == instrumentExchange.getExchange() && exchangeSizeGroup == null) {
						exchangeSizeGroup = sizeGroup;
					}
				} else {
					if (sizeGroup.getLookup().getSymbol().equals("*") && defaultSizeGroup == null) {
						defaultSizeGroup = sizeGroup;
						
					}
				}
			}
			// The scan stops early once all three kinds have been found.
			if (instrumentExchangeSizeGroup != null && exchangeSizeGroup != null && defaultSizeGroup != null) {
				break;
			}
		}
		// Example: with only a "*" entry and an entry for the instrument's exchange, the default
		// gets no parent, the exchange group's parent becomes the default, and the returned
		// group's parent is the exchange group.
		SizeGroup sg = null;
		if (defaultSizeGroup != null) {
			defaultSizeGroup.setParent(sg);
			sg = defaultSizeGroup;
		}
		if (exchangeSizeGroup != null) {
			exchangeSizeGroup.setParent(sg);
			sg = exchangeSizeGroup;
		}
		if (instrumentExchangeSizeGroup != null) {
			instrumentExchangeSizeGroup.setParent(sg);
			sg = instrumentExchangeSizeGroup;	
		}
		return new SizeGroup(new SwingInstrumentExchangeLookup(instrumentExchange), sg);
	}

	public void removeAllSizeGroups() {
		getSizeGroupTableModel().clear();
	}
	
	public void removeSizeGroup(int index) {
		getSizeGroupTableModel().removeRow(index);
	}

	/**
	 * Hands out the live set, so callers' changes are saved with the settings.
	 */
	public Set<String> getOrderCommentHistory() {
		return orderCommentHistory;
	}

	public void editFilter(Filter filter) {
		ensureSettingsWin();
		settingsWin.editFilter(filter);
	}
	
	public void editStyle(Style style) {
		ensureSettingsWin();
		settingsWin.editStyle(style);
	}

	/**
	 * Created once on first use; destroySettingsWin discards it so the next call builds a new
	 * window.
	 */
	private void ensureSettingsWin() {
		if (settingsWin == null) {
			settingsWin = new SettingsWin(this);
		}
	}
	
	/**
	 * With a null descriptor the window opens on whichever tab it already shows.
	 */
	public void openSettingsWin(SettingsEditorDescriptor<?> settingsDescriptor) {
		ensureSettingsWin();
		if (settingsDescriptor != null) {
			settingsWin.selectTabByDescriptor(settingsDescriptor);
		}
		settingsWin.open();
	}
	
	void openSettingsWin() {
		openSettingsWin(null);
	}
	
	/**
	 * The closed window is buried so the zombie check can report whether it is still referenced.
	 */
	void destroySettingsWin() {
		if (settingsWin != null) {
			settingsWin.close();
			bury(settingsWin);
			settingsWin = null;
		}
	}
	
	/**
	 * Created on first use and kept. passwordChanged forwards results only once this window
	 * exists.
	 */
	void openChangePasswordWin() {
		if (changePasswordWin == null) {
			changePasswordWin = new ChangePasswordWin();
		}
		changePasswordWin.open();
	}
	
	/**
	 * Refreshes the list of stored settings before the restore window is shown.
	 */
	public void openSettingsRestoreWin() {
		XTPSettings.loadEnvironmentSettingsList();
		settingsRestoreWin.open();
	}

	/**
	 * Stays quiet while another dialog from this class is up or before startup settles. If both
	 * levels were exceeded since the last check, one dialog shows the L1 text, a blank line, then
	 * the L2 text; each level is marked reported before anything is shown.
	 */
	private void pollSubscriptionLimits() {
		if (portfolioErrorShowing || subscriptionLimitHitDialogShowing || !guiStartupSettled) {
			return;
		}
		String errorText = null;
		if (!l1SubscriptionLimitHitReported && tickerManager.isL1SubscriptionLimitExceededDuringSession()) {
			l1SubscriptionLimitHitReported = true;
			errorText = Messages.getString("XTPEnvironment.l1SubscriptionLimitExceeded");
		}
		if (!l2SubscriptionLimitHitReported && tickerManager.isL2SubscriptionLimitExceededDuringSession()) {
			l2SubscriptionLimitHitReported = true;
			String l2ErrorText = Messages.getString("XTPEnvironment.l2SubscriptionLimitExceeded");
			if (errorText != null) {
				errorText += "\n\n" + l2ErrorText;
			} else {
				errorText = l2ErrorText;
			}
		}
		if (errorText == null) {
			return;
		}
		// The flag stops a timer tick that arrives while this dialog is still open from starting
		// another; finally clears it even if showing fails.
		subscriptionLimitHitDialogShowing = true;
		try {
			Frame owner = findActiveFrame();
			LongTextWarningDialog.show(owner, errorText, Messages.getString("XTPEnvironment.subscriptionLimitExceededDialogTitle"), "subscriptionLimitExceededDialog");
		} finally {
			subscriptionLimitHitDialogShowing = false;
		}
	}
	
	/**
	 * Does nothing before startup settles; the settle timer calls it once afterwards. The dialog
	 * attaches to the active view when that is a PortfolioView and otherwise to the active frame;
	 * the flag blocks a second dialog while one is showing.
	 */
	public void reportPortfolioError() {
		if (portfolioErrorShowing) {
			return;
		}
		if (!guiStartupSettled) {
			return;
		}
		String errorText = tradeManagers.portfolio.getErrorText();
		if (errorText != null) {
			Component owner = findActiveView();
			if (!(owner instanceof PortfolioView)) {
				owner = findActiveFrame();
			}
			portfolioErrorShowing = true;
			LongTextWarningDialog.show(owner, errorText, Messages.getString("XTPEnvironment.portfolioErrorDialogTitle"), "portfolioErrorDialog");
			portfolioErrorShowing = false;
		}
	}
	
	public SettingsRestoreWin getSettingsRestoreWin() {
		return settingsRestoreWin;
	}
	
	public EventDialog getEventDialog() {
		return eventDialog;
	}
	
	public EventAudioNotifier getEventAudioNotifier() {
		return eventAudioNotifier;
	}
	
	public QuickSizePicker.SizePickerHistory getSizePickerHistory() {
		return sizePickerHistory;
	}
	
	public XTPRangePicker.RangeSettings getRangeSettings() {
		return rangeSettings;
	}
	
	public OrderLineSettings getOrderLineSettings() {
		return orderLineSettings;
	}

	/**
	 * Ignored when the change-password window was never opened.
	 */
	public void passwordChanged(String error) {
		if (changePasswordWin == null) {
			return;
		}
		changePasswordWin.passwordChanged(error);
	}
	
	public SettingsWin getSettingsWin() {
		return settingsWin;
	}

	public DebugSettings getDebugSettings() {
		return debugSettings;
	}

	/**
	 * Created on first use; destroyDebugWin closes it and drops the reference.
	 */
	void openDebugWin() {
		if (debugWin == null) {
			debugWin = new DebugWin(this);
		}
		debugWin.open();
	}
	
	void destroyDebugWin() {
		if (debugWin != null) {
			debugWin.close();
			debugWin = null;
		}
	}
	
	/**
	 * Opens only desktops that are not yet showing, so calling it twice does not reopen windows.
	 */
	private void openDesktops() {
		for (XTPDesktop desktop: desktops) {
			if (!desktop.isShowing()) {
				desktop.open();
			}
		}
	}
	
	/**
	 * The source is the class object, not this instance, so PropertyChangeEvent.getSource()
	 * returns XTPEnvironment.class.
	 */
	protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(XTPEnvironment.class);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

	/**
	 * Both getters hand out the live lists; changing them directly bypasses the listener and
	 * desktop updates.
	 */
	public Collection<XTPDesktop> getDesktops() {
		return desktops;
	}
	
	public List<XTPWorksheet> getWorksheets() {
		return worksheets;
	}

	public SortedList<QuoteSheetModel> getQuotesheets() {
		return quotesheets;
	}
	
	/**
	 * Adds to the sorted list first and then tells the list model, which reads that same list.
	 */
	public void addQuotesheet(QuoteSheetModel quoteSheet) {
		quotesheets.add(quoteSheet);
		quoteSheetListModel.fireAdded();
	}

	public void removeAllQuotesheets() {
		quotesheets.clear();
		quoteSheetListModel.fireRemoved();
	}
	
	public void removeQuotesheet(QuoteSheetModel quoteSheet) {
		quotesheets.remove(quoteSheet);
		quoteSheetListModel.fireRemoved();
	}
	
	/**
	 * Linear search by exact name; a null name matches nothing and returns null.
	 */
	public QuoteSheetModel findQuotesheet(String name) {
		for (QuoteSheetModel qs: quotesheets) {
			if (qs.getName().equals(name)) {
				return qs;
			}
		}
		return null;
	}
	
	public void storeLastActiveQuotesheet(QuoteSheetModel qs) {
		lastActiveQS = qs;
	}
	
	/**
	 * A name looks up that sheet, and no name falls back to the last active sheet. If nothing is
	 * found, a new sheet is created (named when a name was given) and added. A sheet already shown
	 * on a worksheet that sits on a desktop is opened and raised; otherwise it is shown on the
	 * first desktop's worksheet.
	 */
	public QuoteSheetModel findQuotesheetWithFallback(String name) {
		QuoteSheetModel qs = null;
		if (name != null) {
			qs = findQuotesheet(name);
		} else if (this.lastActiveQS != null) {
			qs = this.lastActiveQS;
		}
		if (qs == null) {
			qs = new QuoteSheetModel(this);
			if (name != null) {
				qs.setName(name);
			}
			addQuotesheet(qs);
		} else {
			for (XTPWorksheet worksheet: worksheets) {
				if (worksheet.getDesktop() == null) {
					continue;
				}
				XTPView[] views = worksheet.getViews();
				for (XTPView view : views) {
					if (view instanceof QuoteSheetView) {
						QuoteSheetView qsv = (QuoteSheetView)view;
						if (qsv.getQuoteSheet() == qs) {
							qsv.open();
							Window w = SwingUtilities.getWindowAncestor(qsv);
							if (w != null) {
								w.toFront();
							}
							return qs;
						}
					}
				}
			}
		}
		// Requires at least one desktop. The one-shot timer raises that desktop's window 333 ms
		// after the view is shown.
		XTPDesktop desk = desktops.get(0);
		QuoteSheetView.showQuoteSheetView(qs, desk.getWorksheet());
		Timer t = new Timer(333, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Window w = SwingUtilities.getWindowAncestor(desk);
				if (w != null) {
					w.toFront();
				}
			}
		});
		t.setRepeats(false);
		t.start();
		return qs;
	}
 
	/**
	 * Raises the first account messages view found on a worksheet that sits on a desktop; if there
	 * is none, a new one is created on the first desktop's worksheet.
	 */
	public AccountMessagesView findAndToFrontOrCreateAccountMessageView() {
		for (XTPWorksheet worksheet: worksheets) {
			if (worksheet.getDesktop() == null) {
				continue;
			}
			XTPView[] views = worksheet.getViews();
			for (XTPView view : views) {
				if (view instanceof AccountMessagesView) {
					AccountMessagesView amv = (AccountMessagesView)view;
					amv.open();
					Window w = SwingUtilities.getWindowAncestor(amv);
					if (w != null) {
						w.toFront();
					}
					return amv;
				}
			}
		}
		AccountMessagesView amv = createView(desktops.get(0).getWorksheet(), AccountMessagesView.getViewDescription(), null);
		Window w = SwingUtilities.getWindowAncestor(amv);
		if (w != null) {
			w.toFront();
		}
		return amv;
	} 
	
	/**
	 * A spare worksheet is one not attached to any desktop; the first in list order wins.
	 */
	public XTPWorksheet findSpareWorksheet() {
		for (XTPWorksheet worksheet: worksheets) {
			if (worksheet.getDesktop() == null) {
				return worksheet;
			}
		}
		return null;
	}
	
	public XTPDesktop createDesktop(XTPWorksheet worksheet) {
		return createDesktop(worksheet, true);
	}
	
	/**
	 * With a null worksheet a spare one is used. If the worksheet is already on a desktop, that
	 * desktop is moved to a spare, so no worksheet is ever on two desktops. Returns null when no
	 * spare exists.
	 */
	public XTPDesktop createDesktop(XTPWorksheet worksheet, boolean open) {
		if (worksheet == null) {
			worksheet = findSpareWorksheet();
			if (worksheet == null) {
				return null;
			}
		}
		if (worksheet.getDesktop() != null) {
			XTPWorksheet replacement = findSpareWorksheet();
			if (replacement == null) {
				return null;
			}
			worksheet.getDesktop().setWorksheet(replacement);
		}

		XTPDesktop desktop = new XTPDesktop(worksheet, ++numDesktops);
		desktops.add(desktop);
		fireDesktopAdded(desktop);
		if (open) {
			desktop.open();
			// A desktop opened mid-pulse gets the same highlight state as the others.
			updateAllDesktopsLatencyBackground(pulseOn);
		}
		return desktop;
	}
	
	public void destroyDesktop(XTPDesktop desktop) {
		// Desktops are only unregistered once the environment has finished loading
		if (this.environmentLoaded) {
			if (desktops.size() == 1) {
				// Closing the last desktop quits the application
				XTPMain.quit("Environment:destroyDesktop");
				return;
			}
			desktops.remove(desktop);
			desktop.setWorksheet(null);
			fireDesktopRemoved(desktop);
			// The per-desktop layout config is removed by the desktop's name, so it is not
			// restored later.
			getDesktopSettings().removeConfigByID(desktop.getName());
		}
		// Buried even when not unregistered, so the zombie check can see whether it is released.
		bury(desktop);
	}

	//move worksheets from oldWorksheetIx to newWorksheetIx
	public void moveWorksheet(int oldWorksheetIx, int newWorksheetIx) {
		// After the removal, indexes above the old one shift down by one. Moving 0 to 3 in
		// [A,B,C,D] removes A to give [B,C,D], then inserts at 2 to give [B,C,A,D]; newWorksheetIx
		// means "before the sheet now at that index".
		XTPWorksheet worksheet = worksheets.remove(oldWorksheetIx);
		if (oldWorksheetIx < newWorksheetIx) {
			--newWorksheetIx;
		}
		worksheets.add(newWorksheetIx, worksheet);

		fireDesktopsUpdate(DesktopUpdate.UPDATE_WORKSHEETS);
	}
	
	public void renameWorksheet(XTPWorksheet worksheet, String name) {
		worksheet.setName(name);
		fireDesktopsUpdate(DesktopUpdate.UPDATE_WORKSHEETS);
	}
	
	/**
	 * Refuses to remove the last worksheet. A desktop showing it switches to a spare worksheet or
	 * closes if none exists; its views and the worksheet itself are buried after the worksheet
	 * list is refreshed.
	 */
	public boolean destroyWorksheet(XTPWorksheet worksheet) {
		if (L.isLoggable(Level.FINEST)) {
			L.finest("Destroying worksheet: " + worksheet);
		}
		if (worksheets.size() == 1) {
			return false;
		}
		if (worksheet.getDesktop() != null) {
			XTPWorksheet replacement = findSpareWorksheet();
			if (replacement == null) {
				worksheet.getDesktop().close();
			} else {
				setWorksheet(worksheet.getDesktop(), replacement);
			}
		}
		worksheets.remove(worksheet);
		XTPView[] views = worksheet.getViews();
		for (int i = 0; i < views.length; ++i) {
			bury(views[i]);
		}
		worksheet.destroy();
		fireDesktopsUpdate(DesktopUpdate.UPDATE_WORKSHEETS);
		bury(worksheet);
		return true;
	}

	/**
	 * Swaps worksheets when the target is on another desktop. This desktop is detached first so
	 * its old worksheet is free before that other desktop takes it: with desktop 1 on A and
	 * desktop 2 on B, putting B on desktop 1 leaves desktop 2 on A.
	 */
	public void setWorksheet(XTPDesktop desktop, XTPWorksheet worksheet) {
		XTPWorksheet oldWorksheet = desktop.getWorksheet();
		if (worksheet.getDesktop() != null) {
			desktop.setWorksheet(null);
			worksheet.getDesktop().setWorksheet(oldWorksheet);
		}
		desktop.setWorksheet(worksheet);
		
		worksheet.allDetachedViewsToFront();
	}

	/**
	 * Worksheet updates refresh each desktop's list and fire WORKSHEETS_PROPERTY; status tape
	 * updates pass the same live tape list to every desktop.
	 */
	public void fireDesktopsUpdate(DesktopUpdate type) {
		switch (type) {
		case UPDATE_WORKSHEETS:
			for (XTPDesktop desktop: desktops) {
				desktop.updateWorksheets();
			}
			firePropertyChange(WORKSHEETS_PROPERTY, null, worksheets);
			break;
		case UPDATE_STATUS_TAPE:
			for (XTPDesktop desktop: desktops) {
				desktop.setStatusTape(statusTape);
			}
			break;
		}
	}

	/**
	 * While settings load in the constructor, environmentLoaded is false, so worksheets are added
	 * without desktop refreshes.
	 */
	public void addWorksheet(XTPWorksheet worksheet) {
		worksheets.add(worksheet);
		if (environmentLoaded) {
			fireDesktopsUpdate(DesktopUpdate.UPDATE_WORKSHEETS);
		}
	}

	public XTPWorksheet createWorksheet(String name) {
		XTPWorksheet worksheet = new XTPWorksheet(this, name);
		addWorksheet(worksheet);
		return worksheet;
	}

	public List<String> getWorksheetNames() {
		List<String> names = new ArrayList<String>();
		for (XTPWorksheet ws: worksheets) {
			names.add(ws.getName());
		}
		return names;
	}

	/**
	 * The 33rd entry pushes out the oldest, keeping at most 32.
	 */
	public void addStatusTape(StatusTapeEntry statusTapeEntry) {
		statusTape.add(statusTapeEntry);
		if (statusTape.size() > 32) {
			statusTape.removeFirst();
		}
		fireDesktopsUpdate(DesktopUpdate.UPDATE_STATUS_TAPE);
	}

	/**
	 * A fresh environment gets three default worksheets and a desktop on the first one; existing
	 * worksheets or desktops are left as they are. The active worksheet layout is ensured in every
	 * case.
	 */
	public void openFirstDesktop() {
		if (getWorksheets().size() == 0) {
			createWorksheet("US");
			createWorksheet("Germany");
			createWorksheet("Charts");
		}
		if (desktops.size() == 0) {
			createDesktop(worksheets.get(0));
		}
		worksheetLayouts.ensureActiveLayout();
	}

	/**
	 * Returns the first active desktop in list order, or null.
	 */
	public XTPDesktop findActiveDesktop() {
		for (XTPDesktop desktop: getDesktops()) {
			if (desktop.isActive()) {
				return desktop;
			}
		}
		return null;
	}

	/**
	 * Views whose window container type is 2 are checked first across all worksheets. After that,
	 * only the active desktop's worksheet is searched, and the first active view wins.
	 */
	public XTPView findActiveView() {
		for (XTPWorksheet worksheet: getWorksheets()) {
			for (XTPView view: worksheet.getViews()) {
				if (view.getWindowContainerType() == 2 && view.isActive()) {
					return view;
				}
			}
		}
		XTPDesktop desktop = findActiveDesktop();
		if (desktop != null) {
			XTPWorksheet worksheet = desktop.getWorksheet();
			for (XTPView view: worksheet.getViews()) {
				if (view.isActive()) {
					return view;
				}
			}
		}
		return null;
	}

	/**
	 * These hotkey helpers ask the active view and fall back to null or 0 when no view is active.
	 */
	public Order findActiveOrder() {
		XTPView view = findActiveView();
		if (view != null) {
			return view.getOrder();
		}
		return null;
	}

	public int requestHotkeyOrderCount() {
		XTPView view = findActiveView();
		if (view != null) {
			return view.requestHotkeyOrderCount();
		}
		return 0;
	}
	
	public Order requestHotkeyOrder() {
		XTPView view = findActiveView();
		if (view != null) {
			return view.requestHotkeyOrder();
		}
		return null;
	}
	
	public InstrumentExchange requestHotkeyInstrumentExchange() {
		XTPView view = findActiveView();
		if (view != null) {
			return view.requestHotkeyInstrumentExchange();
		}
		return null;
	}

	public Account requestHotkeyAccount() {
		XTPView view = findActiveView();
		if (view != null) {
			return view.getAccount();
		}
		return null;
	}

	/**
	 * Stores only a weak reference, so burying never keeps an object alive.
	 */
	private void bury(Object o) {
		WeakReference<Object> r = new WeakReference<Object>(o);
		graveyard.add(r);
	}
	
	/**
	 * Lists buried objects that are still reachable and removes cleared references along the way.
	 */
	public Object [] getZombies() {
		List<Object> zombies = new ArrayList<Object>();
		Iterator<WeakReference<Object>> it = graveyard.iterator();
		while (it.hasNext()) {
			WeakReference<Object> r = it.next();
			Object o = r.get();
			if (null == o) {
				it.remove();
				continue;
			}
			zombies.add(o);
		}
		return zombies.toArray(new Object[zombies.size()]); 
	}
	
	/**
	 * Asks for a garbage collection first so more weak references are cleared before the survivors
	 * are logged with a total count.
	 */
	private void checkZombies() {
		System.gc();
		Iterator<WeakReference<Object>> it = graveyard.iterator();
		while (it.hasNext()) {
			WeakReference<Object> r = it.next();
			Object o = r.get();
			if (null == o) {
				it.remove();
				continue;
			}
			L.info("ZOMBIE: " + o);
		}
		if (graveyard.size() > 0) {
			L.info("Zombie population: " + graveyard.size());
		}
	}

	/**
	 * Writes the storables in array order, then quote sheets, filters, the root style (not for
	 * customer_cd), the comment history and the layouts, matching the loaders the constructor
	 * uses.
	 */
	public void saveSettings(UDocument doc) {
		UElement environmentEl = doc.createChildElement(ENVIRONMENT_EL);
		environmentEl.setAttribute(ENVIRONMENT_VERSION_ATTR, 14);
		environmentEl.setAttribute(ENVIRONMENT_APPID_ATTR, "XTPCLIENT");
		for (XTPSettings.SettingsStorable storable: settingsStorables) {
			storable.save(environmentEl);
		}
		XTPSettings.saveQuotesheets(getQuotesheets(), environmentEl);
		XTPSettings.saveFilters(getFilters(), environmentEl);
		if (!XTPMain.customer_cd) {
			XTPSettings.saveRootStyle(getRootStyle(), environmentEl);
		}
		XTPSettings.saveOrderCommentHistory(orderCommentHistory, environmentEl);
		
		worksheetLayouts.save(environmentEl);
	}
	
	/**
	 * Does nothing until the environment is loaded. Cancelling the name dialog returns before
	 * anything is stored or written. The server copy is stored only when forced, when there is no
	 * original, when it is not the latest, or when the name or data differ; the local file is
	 * written every time.
	 */
	public void saveSettings(boolean force, boolean askName) {
		if (environmentLoaded) {
			byte[] settingsData = XTPSettings.getSettingsAsByteArray(this, XTPMain.settings_validation_enabled);
			LoginNetHandler.Settings originalSettings = getOriginalSettings();
			String oldName = originalSettings == null ? null : originalSettings.name;
			String name = oldName == null ? null : oldName.trim();
			
			if (askName) {
				name = NiftyOptionPane.showFilteredInputDialog(findActiveFrame(), Messages.getString("XTPEnvironment.saveDialogText"),
					Messages.getString("XTPEnvironment.saveDialogTitle"),
					XTPSettings.SETTINGS_NAME_DOCUMENT_FILTER, oldName, "SaveDialog");
			
				if (name == null) {
					return;
				}
				name = name.trim();
			}

			// Example: an unchanged name and byte-identical data with latest set skip the store,
			// while changing only the name stores again.
			if (force || originalSettings == null || !originalSettings.latest || 
					!originalSettings.isNameEqual(name) || !originalSettings.isDataEqual(settingsData)) {
				
				XTPSettings.storeSettings("XTPCLIENT", 14, name, settingsData);
				// Remembers what was just stored, so an immediate second save with the same data
				// skips the server store.
				originalSettings = new LoginNetHandler.Settings("XTPCLIENT", 14, null, name, true, settingsData);
				setOriginalSettings(originalSettings);
			}
			
			File settingsFile = XTPSettings.getEnvironmentSettingsFile();
			// A backup is made before overwriting the file; a failed write is dropped without a
			// message.
			XTPSettings.backup5(settingsFile);
			try {
				FileOutputStream fos = new FileOutputStream(settingsFile);
				fos.write(settingsData);
				fos.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	public void addDesktopListener(DesktopListener listener) {
		desktopListener.add(listener);
	}

	public void removeDesktopListener(DesktopListener listener) {
		desktopListener.remove(listener);
	}
	
	/**
	 * Returns the worksheet owning a view in this internal frame, or null when no worksheet has
	 * one.
	 */
	public XTPWorksheet getWorksheetOfInternalFrame(JInternalFrame frame) {
		for (XTPWorksheet worksheet : worksheets) {
			if (worksheet.findViewByInternalFrame(frame) != null) {
				return worksheet;
			}
		}
		return null;
	}

	private void fireDesktopAdded(XTPDesktop desktop) {
		for (DesktopListener dl : desktopListener) {
			dl.desktopAdded(desktop);
		}
	}
	
	private void fireDesktopRemoved(XTPDesktop desktop) {
		for (DesktopListener dl : desktopListener) {
			dl.desktopRemoved(desktop);
		}
	}
	
	/**
	 * Receives desktops as they are added in createDesktop and removed in destroyDesktop.
	 */
	public interface DesktopListener {
		
		void desktopAdded(XTPDesktop desktop);
		void desktopRemoved(XTPDesktop desktop);
	}
}
