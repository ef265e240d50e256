/*
 * Starts the trading client. main turns system properties into the static settings fields below:
 * command-line values come first, then a bundled customer properties file fills only keys still
 * unset. It then logs the environment and takes one of two paths. With charthack or no display, it
 * logs in with configured credentials, waits for the connection and may render auto charts.
 * Otherwise it sets up Swing and, on the event thread, registers plugins, styles, filters, event
 * types, views and toolbar items before opening the login window. The helpers build per-view,
 * per-style, per-filter and per-chart property keys at call time, and quit runs an ordered
 * shutdown at most once and then ends the process.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.Logging;
import de.lorvivia.clienttoolkit.LoginSettings;
import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.NetStatusListener;
import de.lorvivia.clienttoolkit.ProxySocket;
import de.lorvivia.clienttoolkit.SionMetalTheme;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.desktop.EmptyDesktopIconUI;
import de.lorvivia.clienttoolkit.desktop.snapping.SnapperFactory;
import de.lorvivia.clienttoolkit.plaf.sion.SionLookAndFeel;
import de.lorvivia.clienttoolkit.sound.SoundPlayer;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.toolkit.SSLHelper;
import de.lorvivia.toolkit.SettingsLoader;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.cdordercosts.CDOrderCostsView;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.desktop.DesktopToolbarClock;
import de.lorvivia.xtpclient.desktop.DesktopToolbarFiller;
import de.lorvivia.xtpclient.desktop.DesktopToolbarPanicButton;
import de.lorvivia.xtpclient.desktop.DesktopToolbarSearch;
import de.lorvivia.xtpclient.events.EventType;
import de.lorvivia.xtpclient.events.ExchangeChangeEventDefinition;
import de.lorvivia.xtpclient.events.ExecutionEventDefinition;
import de.lorvivia.xtpclient.events.NewsEventDefinition;
import de.lorvivia.xtpclient.events.OrderChangeEventDefinition;
import de.lorvivia.xtpclient.events.QuoteEventDefinition;
import de.lorvivia.xtpclient.filter.AccountMessagesFilter;
import de.lorvivia.xtpclient.filter.AllExchangesFilter;
import de.lorvivia.xtpclient.filter.CashFilter;
import de.lorvivia.xtpclient.filter.ChartFilter;
import de.lorvivia.xtpclient.filter.ComprehensiveExchangeFilter;
import de.lorvivia.xtpclient.filter.DepthTradingFilter;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.FilterAccount;
import de.lorvivia.xtpclient.filter.FilterCDOrderState;
import de.lorvivia.xtpclient.filter.FilterCDOrderType;
import de.lorvivia.xtpclient.filter.FilterCDRegion;
import de.lorvivia.xtpclient.filter.FilterCountry;
import de.lorvivia.xtpclient.filter.FilterExchange;
import de.lorvivia.xtpclient.filter.FilterExchangeState;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.filter.FilterInstrumentType;
import de.lorvivia.xtpclient.filter.FilterNewsText;
import de.lorvivia.xtpclient.filter.FilterOptionScheme;
import de.lorvivia.xtpclient.filter.FilterOrderID;
import de.lorvivia.xtpclient.filter.FilterOrderState;
import de.lorvivia.xtpclient.filter.FilterOrderType;
import de.lorvivia.xtpclient.filter.FilterUser;
import de.lorvivia.xtpclient.filter.NewsFilter;
import de.lorvivia.xtpclient.filter.OptionSheetFilter;
import de.lorvivia.xtpclient.filter.OrderBookFilter;
import de.lorvivia.xtpclient.filter.PortfolioFilter;
import de.lorvivia.xtpclient.filter.PositionAdjustmentFilter;
import de.lorvivia.xtpclient.filter.PositionsFilter;
import de.lorvivia.xtpclient.filter.QuoteSheetFilter;
import de.lorvivia.xtpclient.filter.SearchFilter;
import de.lorvivia.xtpclient.filter.TradesFilter;
import de.lorvivia.xtpclient.grid.GridDisplay;
import de.lorvivia.xtpclient.net.APIAcceptor;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.plaf.xtp.XTPLookAndFeel;
import de.lorvivia.xtpclient.settings.SettingsEditorDescriptor;

import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import net.miginfocom.layout.PlatformDefaults;

public final class XTPMain {
	private static final Logger logger = Logger.getLogger(XTPMain.class.getName());

	/**
	 * Exit reasons passed to quit. Only EXIT_USER_LOGOUT is tested there; any other value lets
	 * quit open relaunchURL in a browser.
	 */
	public static final int EXIT_USER_LOGOUT = 0;
	public static final int EXIT_DISCONNECTED = 1;
	public static final int EXIT_SESSION_TIMEOUT = 2;

	/**
	 * Single-bit flag with the value 4.
	 */
	public static final int SAVE_SETTINGS = 1 << 2;

	/**
	 * Names of the system properties read when logging is set up: one names a logging properties
	 * file, the other carries logging properties inline. Both values go unchanged to
	 * Logging.initLogging and are dumped later in main.
	 */
	private static final java.lang.String LOGGING_PROPERTIES_FILE_KEY =
	"tbmx.client.logging.properties.file";
	private static final java.lang.String LOGGING_PROPERTIES_KEY =
	"tbmx.client.logging.properties";
	/**
	 * Class.getResourceAsStream resolves these names relative to the package of XTPClientInfo, so
	 * both files must sit beside that class on the class path.
	 */
	private static final String CUSTOMER_PROPERTIES_FILE_NAME = "tbmxclient.customer.properties";
	private static final String CUSTOMER_DEFAULT_SETTINGS_FILE_NAME = "defaultSettings.xml";
	/**
	 * Shared by the lookup helpers and by the start-up dump in main, which logs every system
	 * property whose key begins with either prefix.
	 */
	private static final String STYLE_PROPERTY_PREFIX = "tbmx.client.styles.";
	private static final String CHART_DEFAULTS_PROPERTY_PREFIX = "tbmx.client.chart.defaults.";

	/* Application state */
	public static EventQueue awtEventQueue;

	/**
	 * Created in initSwing and installed as the Metal theme before the look and feel is set.
	 */
	public static SionMetalTheme sionMetalTheme;

	/* Application start date */
	public static final Date appStartDate = new Date();

	/* Test warning */
	public static Pattern acceptedUsers;
	/**
	 * main reads this after acceptedUsers and uses acceptedUsers != null as its default, so
	 * configuring an accepted-user pattern turns the warning on unless the property says
	 * otherwise.
	 */
	public static boolean testWarning_enabled;
	public static String testWarning_text;

	/**
	 * Compiled from a system property in main. It stays null when the property is absent or does
	 * not compile as a regular expression.
	 */
	public static Pattern accountMessages_descriptionRegex;

	/**
	 * Counts down as each of the four auto charts started in charthack mode finishes; the callback
	 * that brings it to zero ends the process. Reads and writes happen while synchronized on
	 * XTPMain.class.
	 */
	private static int numAutoChartsLeft = 4;

	/* CD */
	public static boolean customer_cd;

	/* Settings */
	public static boolean settings_useServer;
	public static boolean settings_validation_enabled;

	/* Features */
	public static boolean trading_enabled;
	public static boolean api_enabled;
	public static String api_countryAccountMap;
	public static boolean combinedTrades_enabled;
	public static boolean clicktrading_enabled;
	public static boolean alerts_configuration_enabled;
	public static boolean alerts_subscription_enabled;

	/* Chart hack */
	public static boolean charthack;
	/**
	 * True in charthack mode, when java.awt.headless is set, or when AWT reports no display. It
	 * selects the non-GUI start path in main and stops quit from saving settings.
	 */
	public static boolean headless;

	public static boolean sound_enabled;
	/**
	 * Read in main before initSwing runs. When false, initSwing replaces the look and feel's cue
	 * list with an empty array.
	 */
	public static boolean lafSound_enabled;

	public static boolean immediateCanceledDialog_enabled;

	public static boolean openingClosing_auto_enabled;

	/* Chart Features */
	public static boolean chart_hourRanges_enabled;
	public static boolean chart_autoScroll_enabled;
	public static boolean chart_zoom_xorRendering_enabled;
	public static boolean chart_antialiasing_enabled;
	public static boolean chart_crosshair_enabled;
	public static boolean chart_crosshairAxisMarkers_enabled;
	public static boolean chart_indicatorGrouping_enabled;
	public static boolean chart_gannFanFreehandDrawing_enabled;
	public static boolean chart_multitoolAfterToolCreation_enabled;
	public static boolean chart_excludeDaysWithoutTicks_enabled;
	/**
	 * Read through intProp, so the default of 5 applies both when the property is unset and when
	 * it is not a decimal integer.
	 */
	public static int chart_tradingDaysFromMonday;
	public static float chart_defaultInitialZoom;
	public static boolean chart_scrollablePriceAxis_enabled;
	public static boolean chart_zoomableAxes_enabled;
	public static boolean chart_oneSecondPeriod_enabled;

	/* Orders */
	public static boolean orders_showOrdersLackingIFOID;
	public static boolean orderBook_showQuotesForUnmodifiable;
	public static boolean orderBook_showOpenRows;
	public static boolean orderBook_showExecutionRows;
	public static boolean orderBook_controlPanelVisible;
	public static boolean orderBook_deleteKeyCancelsSelectedOrders;
	/**
	 * Parsed by strsProp: a missing property keeps OrderBookView.DEFAULT_BUT_IDS, while an empty
	 * value gives an empty list.
	 */
	public static List<String> orderBook_orderButtons;

	public static int portfolio_showCashSumMinEntries;
	public static boolean portfolio_showClosedPositions;
	public static boolean portfolio_showAccountSums;
	public static boolean portfolio_showInstrumentSums;
	public static boolean portfolio_showTotalSum;
	public static boolean portfolio_summaryPanel_enabled;
	public static boolean timeSales_showInfoButton;
	public static boolean timeSales_showInstrumentExchange;
	public static boolean timeSales_showUpdateMode;
	public static boolean timeSales_showMinSize;
	public static String timeSales_defaultRange;
	public static boolean tradeStats_showInstrumentSums;
	public static boolean tradeStats_showTotalSum;
	public static boolean positions_useBidAskRef;
	public static boolean loans_commentsAllowed;
	private static boolean hidePhasedOwnOrders;
	/**
	 * Exchange ID sets parsed by createExchangeIDSet. Null means the property was absent or held
	 * no IDs, and the is...Exchange checks then treat the set as empty. The exception is
	 * orderCheck_crossCheckExchangeIDs, whose null makes isCrossCheckExchange fall back to one
	 * built-in ID.
	 */
	private static Set<String> api_l2ProhibitedExchangeIDs;
	private static Set<String> hideCancelReqOwnOrdersExchangeIDs;
	private static Set<String> quotelessExchanges;
	private static Set<String> orderCheck_crossCheckExchangeIDs;
	public static boolean orderCheck_requireComment;

	/* Ticker settings */
	public static boolean ticker_useTrends;
	public static boolean ticker_historyCache_enabled;
	public static int ticker_maxPendingResubscriptions;
	public static boolean ticker_sortL2BySize;
	public static int ticker_tickDelayWarnMinMillis;
	public static String fx_exchange;

	/* API connectivity */
	public static int api_port;
	public static String api_host;
	public static String api_accept;
	public static int api_socketTimeout;
	public static int api_socketReceiveBufferSize;
	public static int api_socketSendBufferSize;
	public static boolean api_noDelay;
	public static int api_sendBufferSize;
	public static boolean api_checkError;
	public static boolean api_useTrends;
	/**
	 * Stored as a long but read through intProp, so a value outside the int range falls back to
	 * the default of 500.
	 */
	public static long api_defaultFlushPeriod;
	public static boolean api_allowLogin;

	/* External components */
	public static boolean ddeLink_enabled;

	/* FX */
	public static boolean fxtrade_useTodayPos;
	public static boolean fxtrade_allowIfDone;

	/* Debugging */
	public static boolean debug_display_enabled;
	public static boolean debug_showQSProcessingTime;
	public static boolean debug_showAPISendingTime;

	/* Instrument identifiers */
	public static boolean mspidAlwaysWKN;
	public static boolean mspidPreferred;
	public static boolean wknPreferred;

	/* Hack settings */
	public static List<QuoteSheetModel.IEMetaColumn> hack_quoteSheet_ieMetaColumns;
	public static float hack_orderLineZoom;
	/**
	 * Used only on the headless start path, where it installs a listener that logs in again with
	 * growing delays after the connection closes.
	 */
	public static boolean hack_reconnectForever;

	public static boolean twitter_enabled;
	public static String twitter_proxyurl;

	public static boolean net_login_noDelay;
	public static int net_loginTimeout;
	public static int net_quote_soTimeout;
	public static int net_trade_soTimeout;
	public static boolean net_login_plainConnection;
	public static boolean net_trade_plainConnection;
	public static boolean net_alert_plainConnection;
	/**
	 * The initializer is overwritten unconditionally in main, where the default is false.
	 */
	public static boolean net_quote_latencyReconnect_enabled = true;
	/**
	 * These three are read through intProp. Their defaults are 40000 ms, 2 samples and 600000 ms
	 * (ten minutes).
	 */
	public static long net_quote_latencyReconnect_millis;
	public static long net_quote_latencyReconnect_samples;
	public static long net_quote_latencyReconnect_after;
	/**
	 * Read through intProp with a default of 3600000 ms, one hour.
	 */
	public static long net_timeOffsetWarning;
	public static boolean net_qsproxy_enabled;
	public static boolean autologin_enabled;
	public static String defaultUsername;
	/**
	 * Taken straight from system properties in main. The start-up dump of the password key
	 * replaces its value with asterisks, and the auth token is read through passProp, which does
	 * the same.
	 */
	public static String defaultPassword;
	public static String login_authToken;

	public static boolean greeks_enabled;
	public static boolean explicitOrderCreationCosts_enabled;
	public static boolean loginCostAcknowledgement_enabled;
	public static boolean aboutWin_logDir_enabled;
	public static boolean orderLine_enabled;
	public static boolean orderLine_sendButton_withCosts_newLine;
	public static boolean orderLine_sendButton_hotkey_visible;
	public static boolean orderLine_sendButton_hotkey_newLine;
	public static boolean orderLine_clearButton_enabled;
	public static boolean searchView_comboBoxArrow_enabled;
	public static boolean viewTitleBar_filterPicker_enabled;
	public static boolean viewTitleBar_stylePicker_enabled;
	public static boolean tableHeaders_descriptions_enabled;
	public static boolean newsFilter_filterCountriesByRegion;
	public static boolean newsHeaders_cdStyle;
	public static boolean quoteSheet_groupExpansionWithoutOwnOrderOrL2;
	public static boolean quoteSheet_showOwnOrderTime;
	public static boolean quoteSheet_editAllOwnOrdersOfUnexpandedGroup;
	public static boolean leveltwo_showECNOnly;
	public static boolean leveltwo_showFullDepth;
	public static boolean leveltwo_showInfoButton;
	public static boolean leveltwo_showInstrumentExchange;
	public static boolean leveltwo_alignTopOfBook;
	public static boolean leveltwo_preferToShowStopLimit;
	public static boolean chartView_showInstrumentExchange;
	public static boolean chartView_showInfoButton;

	/* Misc */
	public static String systemCurrency_id = "EUR";
	public static String systemCurrency_symbol = "€";
	/**
	 * quit opens this URL in a browser for any exit reason other than EXIT_USER_LOGOUT. It stays
	 * null, which skips that step, when the property is missing or is not a valid URL.
	 */
	public static URL relaunchURL;
	public static URL manualURL;

	/**
	 * Copied from system properties in main and passed into XTPClientInfo.
	 */
	public static String jnlp_codebase;
	public static String jnlp_href;

	/* WIP */
	public static boolean wip_desktopSettings = false;
	public static boolean wip_chartModels = false;
	public static boolean excelRTDGatePresent = false;

	/* Desktop */
	public static SnapperFactory desktop_snapperFactory;
	public static boolean desktop_dragBeyondTopLeftAllowed;

	/* Worksheets */
	public static boolean worksheets_layouts_enabled;

	/**
	 * Captured from the shared ToolTipManager at the end of initSwing, so resetTooltipDelays can
	 * restore these baseline values after other code changes them.
	 */
	private static int defaultTooltipInitialDelay;
	private static int defaultTooltipDismissDelay;
	private static int defaultTooltipReshowDelay;

	/**
	 * Changed only through setMessagesLocale. It is null when main finds no messages language
	 * configured.
	 */
	private static Locale messagesLocale;

	/**
	 * compareAndSet on this flag makes quit's shutdown sequence run at most once per process.
	 */
	private static AtomicBoolean quitting = new AtomicBoolean(false);

	/**
	 * Uses the plain, non-bold format.
	 */
	public static String addWithCostsText(String s) {
		return addWithCostsText(s, false);
	}

	/**
	 * When explicit order-creation costs are on, s becomes argument 0 of the localized with-costs
	 * pattern, bold or plain. Otherwise s comes back unchanged, so callers can pass any label
	 * without checking the flag themselves.
	 */
	public static String addWithCostsText(String s, boolean bold) {
		return explicitOrderCreationCosts_enabled
			? MessageFormat.format(Messages.getString(bold
								  ? "XTPMain.withCostsBoldFormat"
								  : "XTPMain.withCostsFormat"),
								  s)
			: s;
	}

	static boolean isTest() {
		return testWarning_enabled;
	}

	/**
	 * A null pattern accepts every user. Otherwise the whole name must match, because
	 * Matcher.matches rejects partial matches: the pattern abc accepts abc but rejects abcd.
	 */
	static boolean checkUser(String user) {
		if (acceptedUsers == null) {
			return true;
		}
		return acceptedUsers.matcher(user).matches();
	}

	/**
	 * Returns false when no set is configured. IDs in the set were upper-cased when parsed, so
	 * only upper-case exchange IDs can match.
	 */
	public static boolean isQuotelessExchange(Exchange exchange) {
		return quotelessExchanges != null && quotelessExchanges.contains(exchange.getID());
	}

	public static boolean isHidePhasedOwnOrders() {
		return hidePhasedOwnOrders;
	}

	/**
	 * Same null-means-none rule as isQuotelessExchange. Unlike the other sets, this one has a
	 * built-in list that main uses when its property is absent.
	 */
	public static boolean isAPIL2ProhibitedExchange(Exchange exchange) {
		return api_l2ProhibitedExchangeIDs != null && api_l2ProhibitedExchangeIDs.contains(exchange.getID());
	}

	/**
	 * A null set means no exchange hides cancel-requested own orders.
	 */
	public static boolean isHideCancelReqOwnOrdersExchange(Exchange exchange) {
		return hideCancelReqOwnOrdersExchangeIDs != null &&
			hideCancelReqOwnOrdersExchangeIDs.contains(exchange.getID());
	}

	/**
	 * With no list configured, only the exchange whose ID is XTR is cross-checked. Once the
	 * property holds any ID, the list replaces that default entirely, so XTR must be listed again
	 * to keep it. An empty or comma-only value parses to null and keeps the default.
	 */
	public static boolean isCrossCheckExchange(Exchange exchange) {
		if (orderCheck_crossCheckExchangeIDs == null) {
			return "XTR".equals(exchange.getID());
		}
		return orderCheck_crossCheckExchangeIDs.contains(exchange.getID());
	}

	/**
	 * Restores the delays captured by storeTooltipDelays. Before initSwing has run, the stored
	 * values are still zero.
	 */
	public static void resetTooltipDelays() {
		ToolTipManager instance = ToolTipManager.sharedInstance();
		instance.setInitialDelay(defaultTooltipInitialDelay);
		instance.setDismissDelay(defaultTooltipDismissDelay);
		instance.setReshowDelay(defaultTooltipReshowDelay);
	}

	/**
	 * Called as the last step of initSwing. The values become the baseline that resetTooltipDelays
	 * restores.
	 */
	private static void storeTooltipDelays() {
		ToolTipManager instance = ToolTipManager.sharedInstance();
		defaultTooltipInitialDelay = instance.getInitialDelay();
		defaultTooltipDismissDelay = instance.getDismissDelay();
		defaultTooltipReshowDelay = instance.getReshowDelay();
	}

	/**
	 * Finds the File space methods by reflection and logs total, free and usable bytes for the
	 * install directory. Any lookup or invocation failure is caught and reported as one line, so
	 * the dump cannot abort start-up.
	 */
	private static void dumpDiskSpace() {
		File dir = XTPSettings.getXTPDir();
		try {
			logger.config("Disk space on " + dir + ":");
			Method m;
			m = File.class.getMethod("getTotalSpace");
			logger.config(" Total : " + m.invoke(dir));
			m = File.class.getMethod("getFreeSpace");
			logger.config(" Free  : " + m.invoke(dir));
			m = File.class.getMethod("getUsableSpace");
			logger.config(" Usable: " + m.invoke(dir));
		}
		catch (Exception e) {
			logger.config(" Unable to determine (Java version probably too old)");
		}
	}

	/**
	 * Figures come from the running JVM; the memory values are in bytes.
	 */
	private static void dumpRuntime() {
		Runtime runtime = Runtime.getRuntime();
		logger.config("Available processors: " + runtime.availableProcessors());
		logger.config("Max memory  : " + runtime.maxMemory());
		logger.config("Total memory: " + runtime.totalMemory());
		logger.config("Free memory : " + runtime.freeMemory());
	}

	/**
	 * Installs the uncaught-exception logger first, so failures during the rest of start-up reach
	 * the log. It then hands the log directory, the two package roots and the optional inline and
	 * file logging properties to Logging.initLogging. main logs each returned handler.
	 */
	private static Handler[] initLogging() {
		LoggingUncaughtExceptionHandler.install();
		File logDir = XTPSettings.getLogDir();
		String[] packageRoots = {"de.lorvivia", "de.tbmx"};
		String loggingProperties = System.getProperty(LOGGING_PROPERTIES_KEY);
		String loggingPropertiesFile = System.getProperty(LOGGING_PROPERTIES_FILE_KEY);
		return Logging.initLogging(logDir, packageRoots, loggingProperties, loggingPropertiesFile);
	}

	/**
	 * Runs on the main thread. It first blocks until the event thread has adopted this class's
	 * class loader, then installs the theme and look and feel, and finally records the tooltip
	 * delays. A failure in either try block is logged and start-up continues with whatever was
	 * installed.
	 */
	private static void initSwing() {
		// Set this class's class loader as context class loader of the EDT.
		try {
			EventQueue.invokeAndWait(new ClassLoaderFixCmd());
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "THROW", e);
		}

		// Do not let Swing move popups to fit on screen.
		System.setProperty("javax.swing.adjustPopupLocationToFit", "false");

		try {
			XTPLookAndFeel xtpLookAndFeel = new XTPLookAndFeel();

			// The theme must be current before setLookAndFeel, because MetalLookAndFeel reads the
			// current theme when it is installed. loadSkin runs after the theme is created and
			// before it is installed.
			sionMetalTheme = new SionMetalTheme();
			XTPSettings.loadSkin();
			MetalLookAndFeel.setCurrentTheme(sionMetalTheme);

			UIManager.setLookAndFeel(xtpLookAndFeel);

			// Use an empty DesktopIconUI.
			UIManager.getDefaults().put("DesktopIconUI", EmptyDesktopIconUI.class.getName());

			// Disable the look and feel's auditory cues.
			if (!lafSound_enabled) {
				// An empty cue list leaves the look and feel with no sounds to play.
				UIManager.getDefaults().put("AuditoryCues.cueList", new Object[0]);
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "THROW", e);
		}

		storeTooltipDelays();
	}

	/**
	 * Performs graphics device detection in a separate thread.
	 */
	private static void checkGraphics() {
		// Detection runs off the calling thread so querying the screens does not hold up start-up.
		// Each device's bit depth goes into a set. Screens at 32 and 16 bits give two entries and
		// the first warning. One 24-bit screen gives the second warning, and so do no screens at
		// all, since the set then lacks 32. A single 32-bit depth returns early unless display
		// debugging is on; every other case falls through to the per-device dump.
		Thread t = new Thread() {
			@Override
			public void run() {
				GraphicsEnvironment environment =
					GraphicsEnvironment.getLocalGraphicsEnvironment();
				GraphicsDevice[] devices = environment.getScreenDevices();
				// We use a HashSet here because we don't care about the order of the elements, just
				// if they differ.
				Set<Integer> depths = new HashSet<Integer>();
				for (int d = 0; d != devices.length; d ++) {
					depths.add(devices[d].getDisplayMode().getBitDepth());
				}

				if (depths.size() > 1) {
					logger.warning("Multiple display bit depths found. If there are issues with " +
						"display speed, this may be a cause. Setting " +
						"sun.java2d.noddraw=true may be a solution.");
				}
				else if (!depths.contains(32)) {
					logger.warning("Non-32-bit bit depth found. If there are issues with display " +
						"speed, this may be a cause. Setting sun.java2d.noddraw=true may be a " +
						"solution.");
				}
				else if (!debug_display_enabled) {
					return; // short-circuit
				}
				else {
					logger.config("Display debugging active");
				}

				// For each device, logs its ID, depth and accelerated memory, then the bounds and
				// description of each of its configurations.
				for (int d = 0; d != devices.length; d ++) {
					logger.config("Device " + d + ": ");
					logger.config("    ID string   : " + devices[d].getIDstring());
					logger.config("    Bit depth   : " +
						devices[d].getDisplayMode().getBitDepth());
					logger.config("    Accel memory: " +
						devices[d].getAvailableAcceleratedMemory());
					GraphicsConfiguration[] configs = devices[d].getConfigurations();
					for (int c = 0; c != configs.length; c ++) {
						logger.config("    Config " + c + "    : " + configs[c].getBounds());
						logger.config("    Config " + c + "    : " + configs[c].toString());
					}
				}
			}
		};

		Utility.startThread(t);
	}

	/**
	 * Unlike regexProp, this does not dump the property. A missing property gives def, and a
	 * pattern that fails to compile is logged and also gives def.
	 */
	private static Pattern getRegexProp(String prop, Pattern def) {
		try {
			String str = System.getProperty(prop);
			if (str == null) {
				return def;
			}
			return Pattern.compile(str);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "THROW", e);
			return def;
		}
	}

	/**
	 * Returns a system property as string, dumps its value.
	 *
	 * @param prop : property name
	 * @param def : default value if property is not defined
	 *
	 * @return  string value of property
	 */
	private static String strProp(String prop, String def) {
		dumpProperty(prop);
		return System.getProperty(prop, def);
	}

	/**
	 * Returns a system property as pass property, dump value as *****.
	 *
	 * @param prop : property name
	 * @param def : default value if property is not defined
	 *
	 * @return  string value of property
	 */
	private static String passProp(String prop, String def) {
		dumpProperty(prop, true);
		return System.getProperty(prop, def);
	}

	/**
	 * Logs the raw value, then parses it. Both a missing and a malformed value return def, the
	 * latter after logging, so callers never see an exception.
	 */
	private static URL urlProp(String prop, URL def) {
		dumpProperty(prop);
		try {
			String str = System.getProperty(prop);
			if (str == null) {
				return def;
			}
			return new URL(str);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "THROW", e);
			return def;
		}
	}

	private static Pattern regexProp(String prop, Pattern def) {
		dumpProperty(prop);
		return getRegexProp(prop, def);
	}

	/**
	 * Integer.getInteger falls back to def both when the property is unset and when it is not a
	 * decimal integer.
	 */
	private static int intProp(String prop, int def) {
		dumpProperty(prop);
		return Integer.getInteger(prop, def);
	}

	private static boolean boolProp(String prop, boolean def) {
		dumpProperty(prop);
		return SettingsLoader.getBoolean(prop, def);
	}

	private static float floatProp(String prop, float def) {
		dumpProperty(prop);
		return SettingsLoader.getFloat(prop, def);
	}

	/**
	 * Splits on commas without trimming, so "A, B" gives A and " B" with its leading space. An
	 * empty value gives an empty list, unlike a missing value, which gives def. Arrays.asList
	 * wraps the split result in a fixed-size list.
	 */
	private static List<String> strsProp(String prop, List<String> def) {
		dumpProperty(prop);
		String val = System.getProperty(prop);
		if (val == null) {
			return def;
		}
		if (val.length() == 0) {
			return Collections.emptyList();
		}
		String[] vals = val.split(",");
		return Arrays.asList(vals);
	}

	/**
	 * Only a missing property gives def. Any present value goes through createExchangeIDSet, which
	 * returns null when it finds no IDs, so an empty value replaces even a non-null default with
	 * null.
	 */
	private static Set<String> exchsProp(String prop, Set<String> def) {
		dumpProperty(prop);
		String val = System.getProperty(prop);
		if (val == null) {
			return def;
		}
		return createExchangeIDSet(val);
	}

	/**
	 * Each comma-separated entry needs exactly one '='. For a=b, the part after '=' is the first
	 * constructor argument and the part before it the second. Entries such as c, a= (split drops
	 * the trailing empty part) or a=b=c are logged and skipped, so the list can be shorter than
	 * the entry count, even empty.
	 */
	private static List<QuoteSheetModel.IEMetaColumn> qsiemcProp(String prop,
			List<QuoteSheetModel.IEMetaColumn> def) {
		dumpProperty(prop);
		String val = System.getProperty(prop);
		if (val == null) {
			return def;
		}
		String[] columnDefs = val.split(",");
		List<QuoteSheetModel.IEMetaColumn> columns = new ArrayList<QuoteSheetModel.IEMetaColumn>();
		for (String columnDef : columnDefs) {
			String[] split = columnDef.split("=");
			if (split.length != 2) {
				logger.warning("Unable to parse column definition: " + columnDef);
			}
			else {
				columns.add(new QuoteSheetModel.IEMetaColumn(split[1], split[0]));
			}
		}
		return columns;
	}

	/**
	 * Scans the installation folder for plugins.
	 * @return the names of the plugin classes
	 */
	static List<String> findPlugins() {
		// Opens every file in the ext directory as a JAR. Those whose manifest main attributes
		// include TBMXClient-Plugin-Class contribute that class name. A file that cannot be opened
		// as a JAR is skipped entirely and is not put on the class path. A readable JAR without
		// the attribute is still added.
		List<String> plugins = new ArrayList<String>();
		File xtpDir = XTPSettings.getXTPDir();
		File extDir = new File(xtpDir, "ext");
		if (extDir.isDirectory()) {
			File[] extFiles = extDir.listFiles();
			List<URL> extURLs = new ArrayList<URL>();
			for (int i = 0; i < extFiles.length; i++) {
				try {
					JarFile jar = new JarFile(extFiles[i]);
					Manifest mf = jar.getManifest();
					if (mf != null) {
						Attributes attrs = mf.getMainAttributes();
						String pluginClassName = attrs.getValue("TBMXClient-Plugin-Class");
						if (pluginClassName != null) {
							plugins.add(pluginClassName);
						}
					}
					jar.close();
					extURLs.add(extFiles[i].toURI().toURL());
				}
				catch (MalformedURLException e) {
				}
				catch (IOException e) {
				}
			}
			// Install a class loader for the extension jars.
			URL[] extURLsArray = extURLs.toArray(new URL[extURLs.size()]);
			// The new loader has the previous context loader as parent, so plugin classes can see
			// the client's classes. It is set only on the current thread, so registerPlugins must
			// run on this same thread to find the plugin classes.
			Thread.currentThread().setContextClassLoader(
				new URLClassLoader(extURLsArray,
								   Thread.currentThread().getContextClassLoader()));
		}
		return plugins;
	}

	/**
	 * Loads each class through the current thread's context loader and calls its public
	 * no-argument registerPlugin. The class object is passed as receiver, so the method has to be
	 * static to succeed. Each failure is logged and the next plugin is still tried.
	 */
	private static void registerPlugins(List<String> pluginClassNames) {
		for (String pluginClassName : pluginClassNames) {
			try {
				Class<?> cl = Thread.currentThread().getContextClassLoader().loadClass(
					pluginClassName);
				Method m = cl.getMethod("registerPlugin");
				m.invoke(cl);
				logger.info("Registered plugin: " + cl.toString());
			}
			catch (ClassNotFoundException e) {
				logger.log(Level.WARNING, "Unable to load plugin", e);
			}
			catch (NoSuchMethodException e) {
				logger.log(Level.WARNING, "Unable to load plugin", e);
			}
			catch (IllegalAccessException e) {
				logger.log(Level.WARNING, "Unable to load plugin", e);
			}
			catch (InvocationTargetException e) {
				logger.log(Level.WARNING, "Unable to load plugin", e);
			}
			catch (Throwable e) {
				logger.log(Level.WARNING, "Unable to load plugin", e);
			}
		}
	}

	/**
	 * Reads tbmx.client.hotkeys.<type>.defaultKeyStroke. KeyStroke.getKeyStroke returns null for a
	 * missing or unparsable value, so callers must allow null.
	 */
	public static KeyStroke getDefaultKeyStrokeForHotkey(String type) {
		return KeyStroke.getKeyStroke(
			System.getProperty("tbmx.client.hotkeys." + type + ".defaultKeyStroke", null));
	}

	/**
	 * The key is built on every call, so a view with ID chart is switched by
	 * tbmx.client.views.chart.enabled; def applies when that key is unset.
	 */
	public static boolean isViewEnabled(XTPView.Description<?> description, boolean def) {
		return SettingsLoader.getBoolean("tbmx.client.views." + description.getID() + ".enabled",
			def);
	}

	public static boolean isEventTypeEnabled(EventType<?> eventType, boolean def) {
		return SettingsLoader.getBoolean("tbmx.client.events." + eventType.id + ".enabled", def);
	}

	public static boolean isViewRangeEditable(XTPView.Description<?> description, boolean def) {
		return SettingsLoader.getBoolean("tbmx.client.views." + description.getID() +
			".rangeEditable", def);
	}

	/**
	 * A missing key gives def. A value that HistoryRange.parseHistoryRange rejects is logged and
	 * also gives def.
	 */
	public static HistoryRange getViewDefaultRange(XTPView.Description<?> description,
			HistoryRange def) {
		String defaultRangeKey = "tbmx.client.views." + description.getID() + ".defaultRange";
		String defaultRange = System.getProperty(defaultRangeKey);
		if (defaultRange == null) {
			return def;
		}
		try {
			return HistoryRange.parseHistoryRange(defaultRange);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "THROW", e);
			return def;
		}
	}

	/**
	 * Style column keys follow tbmx.client.styles.<style>.<column>.<suffix>, the prefix main dumps
	 * at start-up. Style qs and column bid, for example, give tbmx.client.styles.qs.bid.enabled.
	 */
	public static boolean isStyleColumnEnabled(String styleID, String columnID, boolean def) {
		return SettingsLoader.getBoolean("tbmx.client.styles." + styleID + "." + columnID +
			".enabled", def);
	}

	/**
	 * A non-numeric value falls back to def.
	 */
	public static int getStyleColumnDefaultPosition(String styleID, String columnID, int def) {
		return Integer.getInteger("tbmx.client.styles." + styleID + "." + columnID + ".position",
			def);
	}

	public static boolean isStyleColumnVisibleByDefault(String styleID, String columnID,
			boolean def) {
		return SettingsLoader.getBoolean(
			"tbmx.client.styles." + styleID + "." + columnID + ".visible", def);
	}

	/**
	 * Takes in a <code>SettingsEditorDescriptor</code> and determines whether it should be enabled or
	 * not.
	 */
	public static boolean isSettingsDescriptorEnabled(SettingsEditorDescriptor<?> descriptor,
			boolean def) {
		return SettingsLoader.getBoolean("tbmx.client.settings." + descriptor.id + ".enabled", def);
	}

	/**
	 * Returns whether a sub-filter of a given filter is editable by the user or not.
	 *
	 * @param filter : filter
	 * @param subFilter : subfilter
	 * @param def : default enabled value
	 * @return <code>true</code> if the user may edit the subfilter
	 */
	public static boolean isSubFilterUserEditable(Filter filter, Filter subFilter, boolean def) {
		// The key joins both filter types: tbmx.client.filters.<filter type>.<sub-filter
		// type>.userEditable.
		return SettingsLoader.getBoolean("tbmx.client.filters." + filter.getFilterType() + "." +
			subFilter.getFilterType() + ".userEditable", def);
	}

	/**
	 * Keys are the chart-defaults prefix plus dataset and parameter. For the int form, a
	 * non-numeric value falls back to def.
	 */
	public static int getChartDefaultInt(String dataset, String parameter, int def) {
		return Integer.getInteger(CHART_DEFAULTS_PROPERTY_PREFIX + dataset + "." + parameter, def);
	}

	public static double getChartDefaultDouble(String dataset, String parameter, double def) {
		return SettingsLoader.getDouble(CHART_DEFAULTS_PROPERTY_PREFIX + dataset + "." + parameter,
			def);
	}

	public static boolean isCombinedTradesEnabled() {
		return combinedTrades_enabled;
	}

	/**
	 * Upper-cases the whole string, splits on commas skipping empty tokens, and pools each ID
	 * through StringPools. For xtr,,abc the result holds XTR and ABC. Null, an empty string or
	 * only commas give null rather than an empty set, which callers treat as not configured.
	 * Tokens are not trimmed, so " abc" keeps its space.
	 */
	public static Set<String> createExchangeIDSet(String exchangeIDsStr) {
		Set<String> exchangeIDSet = null;
		if (exchangeIDsStr != null) {
			exchangeIDsStr = exchangeIDsStr.toUpperCase();
			StringTokenizer tok = new StringTokenizer(exchangeIDsStr, ",");
			while (tok.hasMoreTokens()) {
				String exchangeID = tok.nextToken();
				if (exchangeIDSet == null) {
					exchangeIDSet = new HashSet<String>();
				}
				exchangeIDSet.add(StringPools.poolExchangeID(exchangeID));
			}
		}
		return exchangeIDSet;
	}

	// Looks up the Java Web Start code base via reflection; null if unavailable.
	private static URL getCodeBase() {
		// Resolving the JNLP classes by name avoids a compile-time dependency on that API. Outside
		// a JNLP launch the lookup throws, and the method returns null, which main logs as the
		// code base.
		try {
			Class<?> serviceManagerCl = Class.forName("javax.jnlp.ServiceManager");
			Class<?> basicServiceCl = Class.forName("javax.jnlp.BasicService");

			Method lookupMethod = serviceManagerCl.getMethod("lookup", String.class);
			Method getCodeBaseMethod = basicServiceCl.getMethod("getCodeBase");

			Object basicService = lookupMethod.invoke(serviceManagerCl,
				"javax.jnlp.BasicService");
			return (URL)getCodeBaseMethod.invoke(basicService);
		}
		catch (Exception e) {
			logger.log(Level.FINE, "THROW", e);
			return null;
		}
	}

	private static void dumpProperty(String key) {
		dumpProperty(key, false);
	}

	/**
	 * Missing properties are not logged at all. Keys shorter than 40 characters are padded so the
	 * '=' signs line up: a 30-character key gets 10 spaces, and a key of 40 or more gets none.
	 * With censor set, the value is replaced by five asterisks.
	 */
	private static void dumpProperty(String key, boolean censor) {
		String value = System.getProperty(key);
		if (value == null) {
			return;
		}
		final StringBuilder sb = new StringBuilder(50);
		sb.append("* ");
		sb.append(key);
		int keyLength = key.length();
		for (int i = 40; i > keyLength; i --) {
			sb.append(' ');
		}
		sb.append(" = ");
		if (censor) {
			sb.append("*****");
		}
		else {
			sb.append(value);
		}
		logger.config(sb.toString());
	}

	/**
	 * Copies the whole resource into memory in 32 KB chunks until read reports no more bytes. It
	 * returns null, not an empty array, when the resource is missing or reading fails.
	 */
	public static byte[] loadCustomerDefaultSettingsFile() {
		InputStream resource =
			XTPClientInfo.class.getResourceAsStream(CUSTOMER_DEFAULT_SETTINGS_FILE_NAME);
		if (resource == null) {
			logger.config("Customer default settings file not found");
			return null;
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] tmp = new byte[32768];
		try {
			int read;
			while ((read = resource.read(tmp)) > 0) {
				content.write(tmp, 0, read);
			}
			return content.toByteArray();
		}
		catch (IOException e) {
			logger.log(Level.WARNING, "THROW", e);
			return null;
		}
	}

	/**
	 * Fills in only keys that are still unset, so values already set by SettingsLoader.parseArgs
	 * or passed to the JVM win over the file. Each skipped key is logged. A missing or unreadable
	 * file leaves the system properties unchanged.
	 */
	private static void loadCustomerPropertiesFile() {
		InputStream resource =
			XTPClientInfo.class.getResourceAsStream(CUSTOMER_PROPERTIES_FILE_NAME);
		if (resource == null) {
			logger.config("Customer properties file not found");
			return;
		}
		Properties customerProperties = new Properties();
		try {
			customerProperties.load(resource);
		}
		catch (IOException e) {
			logger.config("Customer properties file cannot be loaded: " + e.getMessage());
			return;
		}
		logger.config("Loading customer properties file:");
		for (String key : customerProperties.stringPropertyNames()) {
			if (System.getProperty(key) == null) {
				System.setProperty(key, customerProperties.getProperty(key));
			}
			else {
				logger.config(
					" Skipping property: " + key + " - already defined in System properties");
			}
		}
		logger.config("Customer properties file loaded");
	}

	/**
	 * Builds a jar: URL for a file in dir, such as jar:file:<dir>/javaws.jar!/. URLClassLoader
	 * treats a URL of that form as a whole JAR.
	 */
	private static URL fileToJARURL(File dir, String fileName) throws MalformedURLException {
		File file = new File(dir, fileName);
		URL jarURL = new java.net.URL("jar:" + file.toURI().toURL().toString() + "!/");
		logger.info(jarURL.toString());
		return jarURL;
	}

	/**
	 * Runs only when tbmx.client.hack.initJWSExecEnv is true. It loads com.sun.javaws.Main from
	 * two JARs in the JVM's lib directory through a new class loader and calls its static
	 * initializeExecutionEnvironment, passing null as receiver. Any failure, such as missing JARs,
	 * is logged and start-up continues.
	 */
	private static void initJavaWSExecEnvironment() {
		try {
			File libDir = new File(System.getProperty("java.home"), "lib");
			Class<?> c = new URLClassLoader(new URL[]{
												   fileToJARURL(libDir, "javaws.jar"),
												   fileToJARURL(libDir, "deploy.jar")
											   }).loadClass("com.sun.javaws.Main");
			Method m = c.getMethod("initializeExecutionEnvironment");
			m.invoke(null);
			logger.info("Invoked!");
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "THROW", e);
		}
	}

	public static boolean isMSPIDAlwaysWKN() {
		return mspidAlwaysWKN;
	}

	/**
	 * Tries the WKN, then the MSPID, each only when its preference flag is on and the value is
	 * non-empty; otherwise it uses the instrument symbol. With both flags on, an empty WKN and
	 * MSPID 1234, the result is 1234.
	 */
	public static String getPreferredInstrumentSymbol(
			InstrumentExchange instrumentExchange) {
		if (wknPreferred) {
			String wkn = instrumentExchange.getWKN();
			if (wkn != null && !wkn.isEmpty()) {
				return wkn;
			}
		}
		if (mspidPreferred) {
			String mspid = instrumentExchange.getMSPID();
			if (mspid != null && !mspid.isEmpty()) {
				return mspid;
			}
		}
		return instrumentExchange.getInstrumentSymbol();
	}

	/**
	 * Joins the preferred instrument symbol and the exchange symbol with a dot.
	 */
	public static String getPreferredSymbol(InstrumentExchange instrumentExchange) {
		return getPreferredInstrumentSymbol(instrumentExchange) +
				"." +
				instrumentExchange.getExchangeSymbol();
	}

	/**
	 * Same precedence as the InstrumentExchange overload, applied to the order's own fields.
	 */
	public static String getPreferredInstrumentSymbol(Order order) {
		if (wknPreferred) {
			String wkn = order.getWKN();
			if (wkn != null && wkn.length() != 0) {
				return wkn;
			}
		}
		if (mspidPreferred) {
			String mspid = order.getMSPID();
			if (mspid != null && mspid.length() != 0) {
				return mspid;
			}
		}
		return order.getInstrumentSymbol();
	}

	public static Locale getMessagesLocale() {
		return messagesLocale;
	}

	/**
	 * Pushes the locale into both message bundles and reinstalls the look and feel's
	 * locale-dependent strings, so UI built afterwards uses the new language. main calls it with
	 * null when no messages language is configured.
	 */
	public static void setMessagesLocale(Locale locale) {
		messagesLocale = locale;
		Messages.setLocale(locale);
		CTMessages.setLocale(locale);
		SionLookAndFeel.installLocaleDependentStrings();
	}

	public static void main(String[] args) {
		// The system event queue is captured before any other start-up step.
		awtEventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();

		// Arguments are parsed first so the customer file loaded next cannot override them.
		SettingsLoader.parseArgs(args);

		loadCustomerPropertiesFile();

		// Logging starts after the customer properties are loaded, so logging keys from that file
		// take effect.
		Handler[] oldHandlers = initLogging();

		for (Handler h : oldHandlers) {
			logger.config("Found logging Handler: " +
					h +
					", formatter=" +
					h.getFormatter() +
					", level=" +
					h.getLevel() +
					(h instanceof ConsoleHandler ? " (Removed)" : ""));
		}

		// Old property keys are carried over to their current names before any value is read
		// below, so the readers only need to look up the new keys.
		SettingsLoader.migrate();
		SettingsLoader.migrateBooleanNot("tbmx.client.proxy.nodirect",
			"tbmx.client.proxy.direct.enabled");
		SettingsLoader.migrateBooleanNot("tbmx.client.proxy.noHTTPS",
			"tbmx.client.proxy.https.enabled");
		SettingsLoader.migrate("tbmx.client.proxy.forwarder",
			"tbmx.client.proxy.https.forwarders");
		SettingsLoader.migrate("tbmx.client.proxy.httpsForwarder.version",
			"tbmx.client.proxy.https.forwarder.version");
		SettingsLoader.migrate("tbmx.client.proxy.httpForwarder",
			"tbmx.client.proxy.http.forwarder");
		SettingsLoader.migrate("tbmx.client.proxy.https.forwarder",
			"tbmx.client.proxy.https.forwarders");
		SettingsLoader.migrate("lorvivia.api.port", "tbmx.client.api.port");
		SettingsLoader.migrate("tbmx.client.alertserver.plainConnection",
			"tbmx.client.net.alert.plainConnection");
		SettingsLoader.migrate("authentifizierung", "tbmx.client.login.authToken");

		final String appVersion = XTPClientInfo.readAppVersion();

		logger.config("****************************************************************");
		logger.config("*** Started at:          " + appStartDate);
		logger.config("*** Application:         " + XTPClientInfo.DEFAULT_APP_LONG_NAME);
		logger.config("*** Application Version: " + appVersion);
		logger.config("*** JavaWS Home:         " + System.getProperty("deployment.javaws.home"));
		logger.config("*** JVM:                 " + System.getProperty("java.vm.name"));
		logger.config("*** JVM Vendor:          " + System.getProperty("java.vm.vendor"));
		logger.config("*** JVM Version:         " + System.getProperty("java.vm.version"));
		logger.config("*** Java Vendor:         " + System.getProperty("java.vendor"));
		logger.config("*** Java Vendor URL:     " + System.getProperty("java.vendor.url"));
		logger.config("*** Java Version:        " + System.getProperty("java.version"));
		logger.config("*** Java Spec:           " + System.getProperty("java.specification.name"));
		logger.config("*** Java Spec Vendor:    " +
				System.getProperty("java.specification.vendor"));
		logger.config("*** Java Spec Version:   " +
				System.getProperty("java.specification.version"));
		logger.config("*** Java Class Version:  " + System.getProperty("java.class.version"));
		logger.config("*** OS:                  " + System.getProperty("os.name"));
		logger.config("*** OS Version:          " + System.getProperty("os.version"));
		logger.config("*** User Home:           " + System.getProperty("user.home"));
		logger.config("*** JavaWS Code Base:    " + getCodeBase());
		logger.config("****************************************************************");

		// From here on, dumpProperty and the *Prop helpers log each configured value. Keys that
		// are only dumped here are read later in main or elsewhere.
		dumpProperty("tbmx.jnlp.codebase");
		dumpProperty("tbmx.jnlp.href");
		dumpProperty("tbmx.client.server");
		dumpProperty("tbmx.client.loginserver");
		dumpProperty("tbmx.client.quoteserver");
		dumpProperty("tbmx.client.tradeserver");
		dumpProperty("tbmx.client.alertserver");
		dumpProperty("tbmx.client.proxy.direct.enabled");
		dumpProperty("tbmx.client.proxy.https.enabled");
		dumpProperty("tbmx.client.proxy.https.forwarders");
		dumpProperty("tbmx.client.proxy.https.forwarder.version");
		dumpProperty("tbmx.client.proxy.http.enabled");
		dumpProperty("tbmx.client.proxy.http.forwarders");
		// Both keep their initial values, EUR and €, when the properties are unset.
		systemCurrency_id = strProp("tbmx.client.systemCurrency.id", systemCurrency_id);
		systemCurrency_symbol = strProp("tbmx.client.systemCurrency.symbol", systemCurrency_symbol);
		dumpProperty("tbmx.client.trading.enabled");
		dumpProperty("tbmx.client.settings.useServer");
		dumpProperty("tbmx.client.username");
		dumpProperty("tbmx.client.password", true);
		dumpProperty("tbmx.client.login.xml");
		dumpProperty("tbmx.client.charthack");
		dumpProperty("tbmx.client.clicktrading.enabled");
		dumpProperty("tbmx.client.alerts.configuration.enabled");
		dumpProperty("tbmx.client.alerts.subscription.enabled");
		dumpProperty("tbmx.client.alerts.exchanges");
		dumpProperty("tbmx.client.alerts.exchangegroups");
		dumpProperty("tbmx.client.alerts.segments.exchanges");
		dumpProperty("tbmx.client.contacts.sms.enabled");
		dumpProperty("tbmx.client.sound.enabled");
		quotelessExchanges = exchsProp("tbmx.client.quotelessExchanges", null);
		orderCheck_crossCheckExchangeIDs = exchsProp("tbmx.client.orderCheck.crossCheck.exchanges",
			null);
		dumpProperty("tbmx.client.fxtrade.allowIfDone");
		dumpProperty("tbmx.client.chart.hourRanges.enabled");
		dumpProperty("tbmx.client.chart.autoScroll.enabled");

		settings_validation_enabled = boolProp("tbmx.client.settings.validation.enabled", true);
		api_enabled = boolProp("tbmx.client.api.enabled", true);
		autologin_enabled = boolProp("tbmx.client.autologin.enabled", false);
		aboutWin_logDir_enabled = boolProp("tbmx.client.aboutWin.logDir.enabled", true);
		combinedTrades_enabled = boolProp("tbmx.client.combinedTrades.enabled", false);
		chart_zoom_xorRendering_enabled = boolProp(
			"tbmx.client.chart.zoom.xorRendering.enabled", false);
		chart_tradingDaysFromMonday = intProp("tbmx.client.chart.tradingDaysFromMonday", 5);
		chart_defaultInitialZoom = floatProp("tbmx.client.chart.defaultInitialZoom", 0);
		chart_antialiasing_enabled = boolProp("tbmx.client.chart.antialiasing.enabled", false);
		chart_crosshair_enabled = boolProp("tbmx.client.chart.crosshair.enabled", false);
		chart_crosshairAxisMarkers_enabled =
			boolProp("tbmx.client.chart.crosshairAxisMarkers.enabled", false);
		chart_indicatorGrouping_enabled =
			boolProp("tbmx.client.chart.indicatorGrouping.enabled", false);
		chart_gannFanFreehandDrawing_enabled =
			boolProp("tbmx.client.chart.gannFanFreehandDrawing.enabled", true);
		chart_multitoolAfterToolCreation_enabled =
			boolProp("tbmx.client.chart.multitoolAfterToolCreation.enabled", false);
		chart_excludeDaysWithoutTicks_enabled =
			boolProp("tbmx.client.chart.excludeDaysWithoutTicks.enabled", false);
		chart_scrollablePriceAxis_enabled =
			boolProp("tbmx.client.chart.scrollablePriceAxis.enabled", false);
		chart_zoomableAxes_enabled =
			boolProp("tbmx.client.chart.zoomableAxes.enabled", false);
		chart_oneSecondPeriod_enabled =
			boolProp("tbmx.client.chart.oneSecondPeriod.enabled", false);
		hack_quoteSheet_ieMetaColumns =
			qsiemcProp("tbmx.client.hack.quoteSheet.ieMetaColumns", Collections.
			<QuoteSheetModel.IEMetaColumn>emptyList());
		mspidAlwaysWKN = boolProp("tbmx.client.mspidAlwaysWKN", false);
		mspidPreferred = boolProp("tbmx.client.mspidPreferred", false);
		wknPreferred = boolProp("tbmx.client.wknPreferred", false);
		customer_cd = boolProp("tbmx.client.customer.cd", false);
		orders_showOrdersLackingIFOID = boolProp("tbmx.client.orders.showOrdersLackingIFOID", true);
		orderBook_showExecutionRows = boolProp("tbmx.client.orderBook.showExecutionRows", false);
		orderBook_showOpenRows = boolProp("tbmx.client.orderBook.showOpenRows", false);
		orderBook_showQuotesForUnmodifiable =
			boolProp("tbmx.client.orderBook.showQuotesForUnmodifiable", false);
		orderBook_controlPanelVisible =
			boolProp("tbmx.client.orderBook.controlPanelVisible", true);
		orderBook_deleteKeyCancelsSelectedOrders =
			boolProp("tbmx.client.orderBook.deleteKeyCancelsSelectedOrders", true);
		orderBook_orderButtons =
			strsProp("tbmx.client.orderBook.orderButtons", OrderBookView.DEFAULT_BUT_IDS);
		portfolio_showCashSumMinEntries = intProp("tbmx.client.portfolio.showCashSumMinEntries", -1);
		portfolio_showClosedPositions = boolProp("tbmx.client.portfolio.showClosedPositions", false);
		portfolio_showAccountSums = boolProp("tbmx.client.portfolio.showAccountSums", true);
		portfolio_showInstrumentSums = boolProp("tbmx.client.portfolio.showInstrumentSums", false);
		portfolio_showTotalSum = boolProp("tbmx.client.portfolio.showTotalSum", false);
		portfolio_summaryPanel_enabled =
			boolProp("tbmx.client.portfolio.summaryPanel.enabled", true);
		timeSales_showInfoButton = boolProp("tbmx.client.timeSales.showInfoButton", true);
		timeSales_showInstrumentExchange =
			boolProp("tbmx.client.timeSales.showInstrumentExchange", true);
		timeSales_showUpdateMode =
			boolProp("tbmx.client.timeSales.showUpdateMode", true);
		timeSales_showMinSize =
			boolProp("tbmx.client.timeSales.showMinSize", true);
		timeSales_defaultRange =
			strProp("tbmx.client.timeSales.defaultRange", "PT10M/now");
		tradeStats_showInstrumentSums =
			boolProp("tbmx.client.tradeStats.showInstrumentSums", false);
		tradeStats_showTotalSum = boolProp("tbmx.client.tradeStats.showTotalSum", false);
		positions_useBidAskRef = boolProp("tbmx.client.positions.useBidAskRef", true);
		loans_commentsAllowed = boolProp("tbmx.client.loans.commentsAllowed", true);
		hideCancelReqOwnOrdersExchangeIDs =
			exchsProp("tbmx.client.hideCancelReqOwnOrders", null);
		dumpProperty("tbmx.client.hidePhasedOwnOrders");
		dumpProperty("tbmx.client.immediateCanceledDialog.enabled");
		openingClosing_auto_enabled = boolProp("tbmx.client.openingClosing.auto.enabled", true);
		relaunchURL = urlProp("tbmx.client.relaunchURL", null);
		manualURL = urlProp("tbmx.client.manualURL", null);
		ticker_historyCache_enabled = boolProp("tbmx.client.ticker.historyCache.enabled", true);
		ticker_useTrends = boolProp("tbmx.client.ticker.useTrends", true);
		ticker_maxPendingResubscriptions = intProp("tbmx.client.ticker.maxPendingResubscriptions",
			0);
		ticker_sortL2BySize = boolProp("tbmx.client.ticker.sortL2BySize", false);
		ticker_tickDelayWarnMinMillis = intProp("tbmx.client.ticker.tickDelayWarnMinMillis", 0);
		fx_exchange = strProp("tbmx.client.fx.exchange", "FX");
		api_host = strProp("tbmx.client.api.host", null);
		api_port = intProp("tbmx.client.api.port", 40411);
		api_accept = strProp("tbmx.client.api.accept", "127.0.0.1;192.168.;10.");
		api_socketTimeout = intProp("tbmx.client.api.socketTimeout", 0);
		api_socketReceiveBufferSize = intProp("tbmx.client.api.socketReceiveBufferSize", 0);
		api_socketSendBufferSize = intProp("tbmx.client.api.socketSendBufferSize", 0);
		api_noDelay = boolProp("tbmx.client.api.noDelay", true);
		api_sendBufferSize = intProp("tbmx.client.api.sendBufferSize", 8192);
		api_checkError = boolProp("tbmx.client.api.checkError", true);
		api_useTrends = boolProp("tbmx.client.api.useTrends", true);
		api_defaultFlushPeriod = intProp("tbmx.client.api.defaultFlushPeriod", 500);
		api_countryAccountMap = strProp("tbmx.client.api.countryAccountMap", null);
		api_allowLogin = boolProp("tbmx.client.api.allowLogin", false);
		// Unlike the other exchange sets, this one has a built-in list of five IDs, used only when
		// the property is absent.
		api_l2ProhibitedExchangeIDs =
			exchsProp("tbmx.client.api.l2ProhibitedExchanges", createExchangeIDSet("NNM,OTC,HEX,KFX,SAX"));
		ddeLink_enabled = boolProp("tbmx.client.ddeLink.enabled", true);
		twitter_enabled = boolProp("tbmx.client.twitter.enabled", false);
		twitter_proxyurl =
			strProp("tbmx.client.twitter.proxyurl", "https://reporting.example/twitsi/submit.php");
		accountMessages_descriptionRegex =
			regexProp("tbmx.client.accountMessages.descriptionRegex", null);
		debug_display_enabled = boolProp("tbmx.client.debug.display.enabled", false);
		debug_showQSProcessingTime = boolProp("tbmx.client.debug.showQSProcessingTime", false);
		debug_showAPISendingTime = boolProp("tbmx.client.debug.showAPISendingTime", false);
		net_loginTimeout = intProp("tbmx.client.net.loginTimeout", 15000);
		net_login_noDelay = boolProp("tbmx.client.net.login.noDelay", false);
		net_login_plainConnection = boolProp("tbmx.client.net.login.plainConnection", false);
		net_trade_plainConnection = boolProp("tbmx.client.net.trade.plainConnection", false);
		net_alert_plainConnection = boolProp("tbmx.client.net.alert.plainConnection", false);
		net_quote_soTimeout = intProp("tbmx.client.net.quote.soTimeout", 60000);
		net_trade_soTimeout = intProp("tbmx.client.net.trade.soTimeout", 90000);
		net_quote_latencyReconnect_enabled =
			boolProp("tbmx.client.net.quote.latencyReconnect.enabled", false);
		net_quote_latencyReconnect_millis =
			intProp("tbmx.client.net.quote.latencyReconnect.millis", 40000);
		net_quote_latencyReconnect_samples =
			intProp("tbmx.client.net.quote.latencyReconnect.samples", 2);
		net_quote_latencyReconnect_after =
			intProp("tbmx.client.net.quote.latencyReconnect.after", 10 * 60000);
		net_timeOffsetWarning = intProp("tbmx.client.net.timeOffsetWarning", 60 * 60000);
		net_qsproxy_enabled = boolProp("tbmx.client.net.qsproxy.enabled", true);
		orderCheck_requireComment = boolProp("tbmx.client.orderCheck.requireComment", false);
		hack_orderLineZoom = floatProp("tbmx.client.hack.orderLineZoom", 1.0f);
		explicitOrderCreationCosts_enabled =
			boolProp("tbmx.client.explicitOrderCreationCosts.enabled", false);
		// The default follows explicitOrderCreationCosts_enabled, which is why that flag is read
		// just before. orderLine_sendButton_hotkey_visible below uses the same default.
		loginCostAcknowledgement_enabled =
			boolProp("tbmx.client.loginCostAcknowledgement.enabled",
							explicitOrderCreationCosts_enabled);
		testWarning_text = strProp("tbmx.client.testWarning.text", "WARNING: Test version");
		orderLine_sendButton_withCosts_newLine =
			boolProp("tbmx.client.orderLine.sendButton.withCosts.newLine", false);
		orderLine_sendButton_hotkey_visible =
			boolProp("tbmx.client.orderLine.sendButton.hotkey.visible",
							explicitOrderCreationCosts_enabled);
		orderLine_sendButton_hotkey_newLine =
			boolProp("tbmx.client.orderLine.sendButton.hotkey.newLine", true);
		orderLine_clearButton_enabled =
			boolProp("tbmx.client.orderLine.clearButton.enabled", true);
		searchView_comboBoxArrow_enabled =
			boolProp("tbmx.client.searchView.comboBoxArrow.enabled", true);
		viewTitleBar_filterPicker_enabled =
			boolProp("tbmx.client.viewTitleBar.filterPicker.enabled", true);
		viewTitleBar_stylePicker_enabled =
			boolProp("tbmx.client.viewTitleBar.stylePicker.enabled", true);
		tableHeaders_descriptions_enabled =
			boolProp("tbmx.client.tableheaders.description.enabled", false);
		newsFilter_filterCountriesByRegion =
			boolProp("tbmx.client.newsFilter.filterCountriesByRegion", false);
		newsHeaders_cdStyle = boolProp("tbmx.client.newsHeaders.cdStyle", false);
		quoteSheet_groupExpansionWithoutOwnOrderOrL2 =
			boolProp("tbmx.client.quoteSheet.groupExpansionWithoutOwnOrderOrL2", true);
		quoteSheet_showOwnOrderTime =
			boolProp("tbmx.client.quoteSheet.showOwnOrderTime", true);
		quoteSheet_editAllOwnOrdersOfUnexpandedGroup =
			boolProp("tbmx.client.quoteSheet.editAllOwnOrdersOfUnexpandedGroup", false);
		leveltwo_showECNOnly =
			boolProp("tbmx.client.leveltwo.showECNOnly", true);
		leveltwo_showFullDepth =
			boolProp("tbmx.client.leveltwo.showFullDepth", true);
		leveltwo_showInfoButton =
			boolProp("tbmx.client.leveltwo.showInfoButton", true);
		leveltwo_showInstrumentExchange =
			boolProp("tbmx.client.leveltwo.showInstrumentExchange", true);
		leveltwo_alignTopOfBook =
			boolProp("tbmx.client.leveltwo.alignTopOfBook", false);
		leveltwo_preferToShowStopLimit =
			boolProp("tbmx.client.leveltwo.preferToShowStopLimit", false);
		chartView_showInfoButton =
			boolProp("tbmx.client.chartView.showInfoButton", true);
		chartView_showInstrumentExchange =
			boolProp("tbmx.client.chartView.showInstrumentExchange", true);

		lafSound_enabled = boolProp("tbmx.client.lafSound.enabled", true);
		sound_enabled = boolProp("tbmx.client.sound.enabled", true);
		orderLine_enabled = boolProp("tbmx.client.orderLine.enabled", true);
		desktop_snapperFactory =
			SnapperFactory.byID(strProp("tbmx.client.desktop.snapperID", null));
		desktop_dragBeyondTopLeftAllowed = boolProp("tbmx.client.desktop.dragBeyondTopLeftAllowed",
			true);
		worksheets_layouts_enabled = boolProp("tbmx.client.worksheets.layouts.enabled", false);
		login_authToken = passProp("tbmx.client.login.authToken", null);

		// MigLayout's button order changes only when a value is given.
		String buttonOrder = strProp("tbmx.client.buttonOrder", null);
		if (buttonOrder != null) {
			PlatformDefaults.setButtonOrder(buttonOrder);
		}

		// A missing language tag leads to a null locale; otherwise Util.getLocale converts the
		// tag.
		String messagesLanguageTag = strProp("tbmx.client.locale.messages", null);
		setMessagesLocale(messagesLanguageTag == null
										 ? null
										 : Util.getLocale(messagesLanguageTag));

		PlatformDefaults.setDefaultHorizontalUnit(1);
		PlatformDefaults.setDefaultVerticalUnit(2);

		dumpProperty("tbmx.client.net.bind");
		dumpProperty(LOGGING_PROPERTIES_FILE_KEY);
		dumpProperty(LOGGING_PROPERTIES_KEY);
		dumpProperty("tbmx.client.hack.cacheTableModelValues");
		dumpProperty("tbmx.client.hack.reconnectForever");
		dumpProperty("tbmx.client.hack.newInactiveOrderSound");
		dumpProperty("tbmx.client.hack.initJWSExecEnv");
		dumpProperty("tbmx.compression.usejzlib");
		dumpProperty("tbmx.compression.level");
		dumpProperty("java.awt.headless");

		// Dump properties from special sections.
		{
			// Walks all system properties and dumps those in families whose keys are only built at
			// lookup time: hotkeys, views, events, styles, settings, filters, chart defaults and a
			// few others. Non-String keys are skipped.
			Properties properties = System.getProperties();
			Enumeration<?> propertyNames = properties.propertyNames();
			while (propertyNames.hasMoreElements()) {
				Object keyObj = propertyNames.nextElement();
				if (!(keyObj instanceof String)) {
					continue;
				}
				String key = (String)keyObj;
				boolean doDump =
					key.startsWith("tbmx.client.hotkeys.") ||
					key.startsWith("tbmx.client.views.") ||
					key.startsWith("tbmx.client.events.") ||
					key.startsWith(STYLE_PROPERTY_PREFIX)||
					key.startsWith("tbmx.client.settings.") ||
					key.startsWith("tbmx.client.filters") ||
					key.startsWith("tbmx.client.emdplugins.") ||
					key.startsWith("sun.java2d.") ||
					key.startsWith("tbmx.client.net.bind.") ||
					key.startsWith(CHART_DEFAULTS_PROPERTY_PREFIX);
				if (doDump) {
					dumpProperty(key);
				}
			}
		}

		dumpDiskSpace();
		dumpRuntime();

		if (SettingsLoader.getBoolean("tbmx.client.hack.initJWSExecEnv", false)) {
			initJavaWSExecEnvironment();
		}

		jnlp_codebase = System.getProperty("tbmx.jnlp.codebase");
		jnlp_href = System.getProperty("tbmx.jnlp.href");

		Util.setClientInfo(
			new XTPClientInfo(appStartDate, jnlp_codebase, jnlp_href, appVersion));

		// These flags are read without the logging helpers because their keys were already dumped
		// above.
		settings_useServer = SettingsLoader.getBoolean("tbmx.client.settings.useServer", true);
		trading_enabled = SettingsLoader.getBoolean("tbmx.client.trading.enabled", true);
		clicktrading_enabled = SettingsLoader.getBoolean("tbmx.client.clicktrading.enabled", true);
		charthack = SettingsLoader.getBoolean("tbmx.client.charthack", false);
		// charthack alone forces headless, so chart generation never takes the Swing path even
		// when a display exists.
		headless = charthack || SettingsLoader.getBoolean("java.awt.headless", false) ||
				GraphicsEnvironment.isHeadless();
		alerts_configuration_enabled = SettingsLoader.getBoolean(
			"tbmx.client.alerts.configuration.enabled", true);
		alerts_subscription_enabled = SettingsLoader
																	.getBoolean(
			"tbmx.client.alerts.subscription.enabled", true);
		immediateCanceledDialog_enabled =
			SettingsLoader.getBoolean("tbmx.client.immediateCanceledDialog.enabled", true);
		fxtrade_allowIfDone = SettingsLoader.getBoolean("tbmx.client.fxtrade.allowIfDone", true);
		fxtrade_useTodayPos = SettingsLoader.getBoolean("tbmx.client.fxtrade.useTodayPos", false);
		chart_hourRanges_enabled = SettingsLoader.getBoolean(
			"tbmx.client.chart.hourRanges.enabled", false);
		chart_autoScroll_enabled = SettingsLoader
																 .getBoolean("tbmx.client.chart.autoScroll.enabled",
			false);
		hack_reconnectForever = SettingsLoader.getBoolean("tbmx.client.hack.reconnectForever",
			false);
		hidePhasedOwnOrders = SettingsLoader.getBoolean("tbmx.client.hidePhasedOwnOrders", false);
		defaultUsername = System.getProperty("tbmx.client.username");
		defaultPassword = System.getProperty("tbmx.client.password");
		greeks_enabled = SettingsLoader.getBoolean("tbmx.client.greeks", false);

		// Read before testWarning_enabled because it supplies that flag's default.
		acceptedUsers = getRegexProp("tbmx.client.acceptedUsers", null);
		testWarning_enabled = boolProp("tbmx.client.testWarning.enabled", acceptedUsers != null);

		boolean hack_cacheTableModelValues =
			SettingsLoader.getBoolean("tbmx.client.hack.cacheTableModelValues", false);

		GeneralTable.setModelValueCachingEnabled(hack_cacheTableModelValues);

		SoundPlayer.setSoundEnabled(sound_enabled);

		try {
			// Play all auditory cues, except in chart generation mode.
			if (!charthack) {
				// Copies the full set of auditory cues into the play list. The catch around this
				// ignores any failure.
				UIManager.put("AuditoryCues.playList", UIManager.get("AuditoryCues.allAuditoryCues"));
			}
		}
		catch (Throwable e) {
		}

		SSLHelper.initRandom();

		Exchange.getExchange("ADJUST");
		QuoteNetHandler.init();
		QSProxyDiscoverer.initiateDiscovery();

		// Non-GUI path. The API acceptor is created first, when API login is allowed, and the
		// credentials from system properties are used only when both are set.
		if (charthack || headless) {
			maybeCreateAPIAcceptor();

			if (defaultUsername != null && defaultPassword != null) {
				LoginSettings ls = new LoginSettings(defaultUsername, defaultPassword);

				LoginManager.getInstance().login(ls);
			}

			XTPSettings.loadSkin();

			try {
				if (hack_reconnectForever) {
					// backoff is a field of the listener and is shared with every timer it
					// creates. Each CLOSED event while login is still desired schedules one
					// relogin attempt.
					LoginManager.simpleNetStatus.addNetStatusListener(
						new NetStatusListener() {
							private int backoff = 1000;

							@Override
							public void netStatusUpdated(NetStatus netStatus) {
							}

							@Override
							public void netConnStateUpdated(NetStatus netStatus) {
								int connState = netStatus.getConnState();
								// CONNSTATE_READY is treated as connected: it resets the
								// reconnect backoff to one second. CONNECTING and CONNECTED are deliberately
								// ignored, and CLOSED schedules a reconnect.
								if (connState == NetStatus.CONNSTATE_READY) {
									backoff = 1000;
								}
								else if (connState == NetStatus.CONNSTATE_CONNECTING ||
										connState == NetStatus.CONNSTATE_CONNECTED) {
								}
								else if (connState == NetStatus.CONNSTATE_CLOSED) {
									if (!LoginManager.getInstance().isLoginDesired()) {
										return;
									}
									// One-shot reconnect timer that waits the current backoff.
									// Before the first successful connection the backoff starts
									// at one second.
									Timer reconnectTimer = new Timer(backoff,
										new ActionListener() {
											@Override
											public void actionPerformed(ActionEvent e) {
												// A timer does nothing if, when it fires, the
												// connection state is no longer 0 or login is no
												// longer wanted. Otherwise it doubles backoff for
												// the next closure, capped at 32000 ms, so
												// successive waits run 1, 2, 4, 8, 16, 32, 32
												// seconds until READY resets the value to 1000.
												if (LoginManager.simpleNetStatus.getConnState() !=
													0) {
													return;
												}
												if (!LoginManager.getInstance().
													isLoginDesired()) {
													return;
												}
												backoff = Math.min(backoff * 2, 32000);
												ProxySocket.resetProxyState();
												LoginManager.getInstance().relogin();
											}
										});
									// Each timer fires once; the next attempt comes only from the
									// next CLOSED event.
									reconnectTimer.setRepeats(false);
									reconnectTimer.start();
								}
							}

							@Override
							public void netLatencyInfoUpdated(NetStatus netStatus) {
							}
						});
				}
				// Polls every 300 ms until connected. Without api_allowLogin, a dropped connection
				// (CONNSTATE_CLOSED) ends the wait, and 20 seconds without a result exits with code 10.
				// With api_allowLogin the loop waits for CONNSTATE_READY with no limit, because the login
				// may come through the API.
				long start = System.currentTimeMillis();
				final long waitLimit = 20000;
				for (;;) {
					int connState = LoginManager.simpleNetStatus.getConnState();
					if (connState == NetStatus.CONNSTATE_READY) {
						break;
					}
					else if (!api_allowLogin) {
						if (connState == NetStatus.CONNSTATE_CLOSED) {
							break;
						}
						if (System.currentTimeMillis() - start > waitLimit) {
							logger.severe("Timeout waiting for connection to complete");
							// The limit is tested after the state checks, so with 300 ms sleeps
							// the exit with code 10 happens on the first poll more than 20 seconds
							// after start.
							System.exit(10);
						}
					}
					Thread.sleep(300);
				}
			}
			catch (InterruptedException e) {
			}

			// Only a completed connection (CONNSTATE_READY) continues. Any other state is logged and the
			// process exits.
			if (LoginManager.simpleNetStatus.getConnState() == NetStatus.CONNSTATE_READY) {
				// Four auto charts are started, matching the initial value of numAutoChartsLeft.
				// The finisher ends the process when the count reaches zero, whether or not a
				// chart reported an error; an error is logged after the count.
				if (charthack) {
					final int delay15m = 15 * 60 * 1000;
					ChartManager.AutoChartFinisher finisher = new ChartManager.
						AutoChartFinisher() {
						@Override
						public void handleAutoChartFinished(ChartManager chart, String error) {
							// Decrement and test happen under the class lock, so two charts
							// finishing at the same time cannot both skip the zero check.
							synchronized (XTPMain.class) {
								logger.info("CHART FINISHED, REMAINING: " + (numAutoChartsLeft - 1));
								if (-- numAutoChartsLeft == 0) {
									System.exit(0);
								}
							}
							if (error != null) {
								logger.severe("AutoChart failure: " + error);
							}
						}
					};
					String[] names = new String[]{"DAX", "TecDAX", "€/$", "NASDAQ"};
					// An absent or malformed background URL leaves bgURL null.
					String urlSpec = System.getProperty("tbmx.client.charthack.bgurl");
					URL bgURL = null;
					if (urlSpec != null) {
						try {
							bgURL = new URL(urlSpec);
						}
						catch (MalformedURLException e) {
						}
					}
					int width = 265;
					int height = 225;
					int fixedRangeAxisSpace = 30;
					XTPEnvironment environment = XTPEnvironment.getCurrentEnvironment();
					// Each call gets its own index into names, 0 to 3, and the same size and axis
					// space. All but the third use the 15-minute delay; the third passes 0.
					ChartManager.autoChart(environment, "DAX.XTR", bgURL, names, 0, delay15m,
						finisher, width, height, fixedRangeAxisSpace);
					ChartManager.autoChart(environment, "TDXP.XTR", bgURL, names, 1, delay15m,
						finisher, width, height, fixedRangeAxisSpace);
					ChartManager.autoChart(environment, "EUR/USD.IX", bgURL, names, 2, 0,
						finisher, width, height, fixedRangeAxisSpace);
					ChartManager.autoChart(environment, "$COMPX.IX", bgURL, names, 3, delay15m,
						finisher, width, height, fixedRangeAxisSpace);
				}
			}
			else {
				// Unlike the timeout exit with code 10, this path exits with status 0.
				logger.severe("Connection failed: " + LoginManager.simpleNetStatus.getConnState());
				logger.severe("Last status: " + LoginManager.simpleNetStatus.getLastStatus());
				System.exit(0);
			}
		}
		else {
			// GUI path. Swing setup and the graphics check run on the main thread before the
			// remaining setup is queued on the event thread.
			initSwing();

			checkGraphics();

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (customer_cd) {
						// Use fixed platform layout defaults for the CD customer.
						PlatformDefaults.setPlatform(0);
					}

					KeyboardFocusManager currentKeyboardFocusManager =
						KeyboardFocusManager.getCurrentKeyboardFocusManager();

					// Every key event goes to the current environment's hotkey manager first.
					// Returning true stops normal dispatch of that event, and before any
					// environment exists all events pass through.
					currentKeyboardFocusManager.addKeyEventDispatcher(
						new KeyEventDispatcher() {
							@Override
							public boolean dispatchKeyEvent(KeyEvent e) {
								XTPEnvironment environment =
									XTPEnvironment.maybeGetCurrentEnvironment();
								if (environment != null) {
									return environment.getHotkeyManager().dispatchKeyEvent(e);
								}
								else {
									return false;
								}
							}
						});

					// Sets the event thread's context loader back to this class's loader.
					// findPlugins then replaces it with a loader that also sees the ext JARs, and
					// registerPlugins loads classes through that loader.
					Thread.currentThread().setContextClassLoader(XTPMain.class.getClassLoader());

					registerPlugins(findPlugins());

					// Plugins have already run their registerPlugin above, before any of these
					// built-in style descriptors, filter types, event types and views are
					// registered.
					Plugins.registerStyleDescriptor(StandardStyleDescriptor.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(TimeSalesModel.STYLE_DESCRIPTOR);
					Plugins.
						registerStyleDescriptor(QuoteSheetModel.QUOTE_SHEET_STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(QuoteSheetModel.QUOTE_MAP_STYLE_DESCRIPTOR);
					if (customer_cd) {
						Plugins.registerStyleDescriptor(QuoteSheetModel.
							ALL_EXCHANGES_STYLE_DESCRIPTOR);
					}
					Plugins.registerStyleDescriptor(OrderBookModel.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(OrderBookModel.TERMINATED_ORDERS_STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(OrderBookModel.POSITION_ADJUSTMENT_STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(OptionSheetModel.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(PositionsModel.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(PositionsModel.PORTFOLIO_STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(TradesModel.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(LevelTwoModel.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(QuoteRequestModel.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(LoansModel.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(AccountMessagesModel.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(NewsModel.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(DepthModel.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(EventsModel.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(CashView.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(GridDisplay.STYLE_DESCRIPTOR);
					Plugins.registerStyleDescriptor(SearchModel.STYLE_DESCRIPTOR);

					// Each filter class is registered under a string ID. allExchanges exists only
					// for the CD customer.
					Plugins.registerFilterType("chart", ChartFilter.class);
					Plugins.registerFilterType("quotesheet", QuoteSheetFilter.class);
					Plugins.registerFilterType("orderbook", OrderBookFilter.class);
					Plugins.registerFilterType("trades", TradesFilter.class);
					Plugins.registerFilterType("positions", PositionsFilter.class);
					Plugins.registerFilterType("portfolio", PortfolioFilter.class);
					Plugins.registerFilterType("cash", CashFilter.class);
					Plugins.registerFilterType("accountmessages", AccountMessagesFilter.class);
					Plugins.registerFilterType("news", NewsFilter.class);
					Plugins.registerFilterType("search", SearchFilter.class);
					Plugins.registerFilterType("depthtrading", DepthTradingFilter.class);
					Plugins.registerFilterType("positionAdjustment",
						PositionAdjustmentFilter.class);
					Plugins.registerFilterType("optionSheet", OptionSheetFilter.class);
					if (customer_cd) {
						Plugins.registerFilterType("allExchanges", AllExchangesFilter.class);
					}

					Plugins.registerFilterType("orderid", FilterOrderID.class);
					Plugins.registerFilterType("account", FilterAccount.class);
					Plugins.registerFilterType("user", FilterUser.class);
					Plugins.registerFilterType("instrument", FilterInstrument.class);
					Plugins.registerFilterType("exchange", FilterExchange.class);
					Plugins.registerFilterType("orderstate", FilterOrderState.class);
					Plugins.registerFilterType("cd_orderstate", FilterCDOrderState.class);
					Plugins.registerFilterType("instrumentType", FilterInstrumentType.class);
					Plugins.registerFilterType("country", FilterCountry.class);
					Plugins.registerFilterType("cd_region", FilterCDRegion.class);
					Plugins.registerFilterType("newsText", FilterNewsText.class);
					Plugins.registerFilterType("orderType", FilterOrderType.class);
					Plugins.registerFilterType("cdOrderType", FilterCDOrderType.class);
					Plugins.registerFilterType("optionScheme", FilterOptionScheme.class);
					Plugins.registerFilterType("comprehensiveExchange", ComprehensiveExchangeFilter.class);
					Plugins.registerFilterType("exchangeState", FilterExchangeState.class);

					Plugins.registerEventType(OrderChangeEventDefinition.TYPE);
					Plugins.registerEventType(ExecutionEventDefinition.TYPE);
					Plugins.registerEventType(ExchangeChangeEventDefinition.TYPE);
					Plugins.registerEventType(NewsEventDefinition.TYPE);
					Plugins.registerEventType(QuoteEventDefinition.TYPE);

					// The CD customer gets a shorter, differently ordered view list. In the other
					// branch, the alert management view is added only when alert subscriptions are
					// enabled.
					if (customer_cd) {
						Plugins.registerViewDescription(SearchView.getViewDescription());
						Plugins.registerViewDescription(QuoteSheetView.getViewDescription());
						Plugins.registerViewDescription(CDOrderEntryView.VIEW_DESCRIPTION);
						Plugins.registerViewDescription(OrderBookView.getViewDescription());
						Plugins.registerViewDescription(PortfolioView.getViewDescription());
						Plugins.registerViewDescription(NewsView.getViewDescription());
						Plugins.registerViewDescription(ChartView.getViewDescription());
						Plugins.registerViewDescription(null); // separator
						Plugins.registerViewDescription(LevelTwoView.getViewDescription());
						Plugins.registerViewDescription(TimeSalesView.getViewDescription());
						Plugins.registerViewDescription(OrderEditView.VIEW_DESCRIPTION);
						Plugins.registerViewDescription(AllExchangesView.VIEW_DESCRIPTION);
						Plugins.registerViewDescription(CDOrderCostsView.getViewDescription());
					}
					else {
						Plugins.registerViewDescription(SearchView.getViewDescription());
						Plugins.registerViewDescription(null); // separator
						Plugins.registerViewDescription(QuoteSheetView.getViewDescription());
						Plugins.registerViewDescription(OptionView.getViewDescription());
						Plugins.registerViewDescription(QuoteMapView.getViewDescription());
						Plugins.registerViewDescription(null); // separator
						Plugins.registerViewDescription(OptionStrategyRequestView.VIEW_DESCRIPTION);
						Plugins.registerViewDescription(null); // separator
						Plugins.registerViewDescription(TimeSalesView.getViewDescription());
						Plugins.registerViewDescription(LevelTwoView.getViewDescription());
						Plugins.registerViewDescription(ChartView.getViewDescription());
						Plugins.registerViewDescription(null); // separator
						Plugins.registerViewDescription(OrderBookView.getViewDescription());
						Plugins.registerViewDescription(TradesView.getViewDescription());
						Plugins.registerViewDescription(PositionsView.getViewDescription());
						Plugins.registerViewDescription(PortfolioView.getViewDescription());
						Plugins.registerViewDescription(CashView.getViewDescription());
						Plugins.registerViewDescription(QuoteRequestView.getViewDescription());
						Plugins.registerViewDescription(DepthTradingView.getViewDescription());
						Plugins.registerViewDescription(FXTradeView.getViewDescription());
						Plugins.registerViewDescription(FXQuoteRequestView.getViewDescription());
						Plugins.registerViewDescription(GridView.getViewDescription());
						Plugins.registerViewDescription(OrderEditView.VIEW_DESCRIPTION);
						Plugins.registerViewDescription(ExchangesView.getViewDescription());
						Plugins.registerViewDescription(OrderTicketView.getViewDescription());
						Plugins.registerViewDescription(BlockTradesView.getViewDescription());
						Plugins.registerViewDescription(PositionAdjustmentView.getViewDescription());
						Plugins.registerViewDescription(LoansView.getViewDescription());
						Plugins.registerViewDescription(null); // separator
						Plugins.registerViewDescription(AccountMessagesView.getViewDescription());
						Plugins.registerViewDescription(NewsView.getViewDescription());
						Plugins.registerViewDescription(EventsView.getViewDescription());
						Plugins.registerViewDescription(null); // separator
						Plugins.registerViewDescription(WebView.VIEW_DESCRIPTION);
						Plugins.registerViewDescription(OrderInfoView.getViewDescription());
						Plugins.registerViewDescription(BulkCancelView.getViewDescription());
						if (alerts_subscription_enabled) {
							Plugins.registerViewDescription(AlertManagementView.
								getViewDescription());
						}
						Plugins.registerViewDescription(CDOrderEntryView.VIEW_DESCRIPTION);
						Plugins.registerViewDescription(null); // separator
						Plugins.registerViewDescription(AlgoView.getViewDescription());
					}

					Plugins.registerDesktopToolbarItemType(
						DesktopToolbarSearch.DEFAULT_DEFINITION);
					Plugins.registerDesktopToolbarItemType(
						DesktopToolbarPanicButton.DEFAULT_DEFINITION);
					Plugins.registerDesktopToolbarItemType(
						DesktopToolbarClock.DEFAULT_DEFINITION);
					Plugins.registerDesktopToolbarItemType(
						DesktopToolbarFiller.DEFAULT_DEFINITION);

					// The API acceptor is created after the login window opens, and only when API
					// login is allowed.
					LoginManager.getInstance().openLoginWin();

					maybeCreateAPIAcceptor();
				}
			});
		}
	}

	/**
	 * Treated as a user logout with settings saving allowed.
	 */
	public static void quit(String clientSource) {
		quit(clientSource, true, EXIT_USER_LOGOUT);
	}

	/**
	 * The first caller wins the compareAndSet and runs the shutdown; any later call returns at
	 * once while the first is still working. The steps run in this order: start saving settings
	 * (skipped when headless or not allowed), stop the API acceptor, wait up to 20 s for the save,
	 * wait for API cleanup, stop the network with a 10 s limit, and open relaunchURL for
	 * non-logout exits. The finally block exits with status 0 whatever happens.
	 */
	public static void quit(String clientSource, boolean saveSettingsAllowed, int reasonForExit) {
		if (!quitting.compareAndSet(false, true)) {
			return;
		}

		logger.info("Client exit requested. Triggered by: " + clientSource);

		try {
			boolean waitSettingsSave = false;
			if (saveSettingsAllowed && !headless) {
				// The CD branch saves through its own dialog, given the exit reason.
				// waitSettingsSave stays false, so quit does not wait afterwards.
				if (customer_cd) {
					CDSettingsSaveDialog.saveSettings(reasonForExit);
				}
				else {
					XTPEnvironment environment = XTPEnvironment.maybeGetCurrentEnvironment();
					if (environment != null) {
						// Both flags are passed as false. waitSettingsSave is set even when no
						// environment exists, so the 20-second wait below still runs.
						environment.saveSettings(false, false);
					}
					waitSettingsSave = true;
				}
			}

			// Kill the API acceptor if it's running.
			APIAcceptor.killAcceptor();

			if (waitSettingsSave) {
				XTPSettings.waitSettingsSave(20000);
			}

			APIAcceptor.waitForCleanup();

			LoginManager.killNetwork(clientSource, 10000);

			if (reasonForExit != EXIT_USER_LOGOUT && relaunchURL != null) {
				if (!Util.showURL(relaunchURL)) {
					logger.log(Level.WARNING, "Unable to launch browser for " + relaunchURL);
				}
			}
		}
		catch (Throwable t) {
			logger.log(Level.WARNING, "THROW", t);
		}
		finally {
			logger.info("Client exiting normally. Triggered by: " + clientSource);
			System.exit(0);
		}
	}

	/**
	 * <code>Runnable</code> object that fixes the AWT/EDT
	 * <code>ClassLoader</code> to be equal to the <code>ClassLoader</code>
	 * that was used to load this class.
	 */
	public final static class ClassLoaderFixCmd implements Runnable {
		public ClassLoaderFixCmd() {
		}

		@Override
		public void run() {
			// Must run on the event thread, as initSwing arranges through invokeAndWait, so that
			// thread's context loader is the one changed.
			Thread currentThread = Thread.currentThread();
			currentThread.setContextClassLoader(XTPMain.class.getClassLoader());
		}
	}

	/**
	 * <code>Thread.UncaughtExceptionHandler</code> that forwards all
	 * uncaught exceptions to <code>java.util.logging</code>.
	 * <p/>
	 * Also registers itself as <code>sun.awt.exception.handler</code>
	 * for exceptions thrown on the AWT event thread.
	 */
	public final static class LoggingUncaughtExceptionHandler implements
			Thread.UncaughtExceptionHandler {
		private LoggingUncaughtExceptionHandler() {
		}

		/**
		 * initLogging calls this first, so exceptions thrown during the rest of start-up are
		 * logged.
		 */
		public static void install() {
			System.setProperty("sun.awt.exception.handler",
				LoggingUncaughtExceptionHandler.class.getName());
			Thread.setDefaultUncaughtExceptionHandler(
				new LoggingUncaughtExceptionHandler());
		}

		public void handle(Throwable ex) {
			logger.log(Level.SEVERE, "AWT exception caught", ex);
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			logger.log(Level.SEVERE, "Uncaught exception in thread " + t, e);
		}
	}

	/**
	 * Does nothing unless API login is allowed. If no current environment exists, a new one is
	 * built from fresh TradeManagers and handed to the acceptor.
	 */
	private static void maybeCreateAPIAcceptor() {
		if (api_allowLogin) {
			XTPEnvironment environment = XTPEnvironment.maybeGetCurrentEnvironment();
			if (environment == null) {
				environment = new XTPEnvironment(new TradeManagers(), null, null, null);
			}
			APIAcceptor.maybeCreateAcceptor(environment);
		}
	}

	/**
	 * The class holds only static state and methods and is never instantiated.
	 */
	private XTPMain() {
	}
}
