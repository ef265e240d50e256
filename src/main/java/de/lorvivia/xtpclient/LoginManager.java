/*
 * Coordinates a client login through one lazily created instance that listens both to login-server
 * replies and to the connection state of the login, quote, trade and (when enabled) alert links.
 * login() resets the retry flags, records the credentials and sends requests for servers, cookie,
 * settings and props. Each reply callback stores its answer and calls maybeLogin, which opens the
 * backend connections once every needed piece has arrived. NetStatusHandler folds the per-link
 * state changes into the shared simpleNetStatus, retries a closed quote or trade link, and loads
 * the environment once quote (and trade, if enabled) are ready.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.LoginSettings;
import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.NetStatusListener;
import de.lorvivia.xtpclient.net.APIAcceptor;
import de.lorvivia.xtpclient.net.AlertNetHandler;
import de.lorvivia.xtpclient.net.LoginNetHandler;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.net.TradeNetHandler;

import java.awt.EventQueue;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Handles all required communication with the login server.
 */
public final class LoginManager extends LoginNetHandler.LoginAdapter {
	private final static Logger logger = Logger.getLogger(LoginManager.class.getName());

	/**
	 * Composite status shown to the rest of the client; it is written by login() and by
	 * NetStatusHandler, never by the individual links.
	 */
	public static final NetStatus simpleNetStatus = new NetStatus(NetStatus.NetType.COMPOSITE);

	private static LoginManager instance;

	/**
	 * Synchronized so concurrent callers get one instance; the first call also registers the
	 * listeners in the constructor, including a call that comes from killNetwork.
	 */
	public synchronized static LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	/**
	 * Closes all network connections in a separate thread and waits up to the given timeout for it to finish.
	 */
	public static void killNetwork(final String clientSource, long timeoutMillis) {
		// Cleared before closing so that the CLOSED events caused by the kill fail the
		// loginDesired check in netConnStateUpdated and start no retries.
		getInstance().loginDesired = false;
		// the network is closed outside of the current thread
		Thread closeThread = new Thread() {
			public void run() {
				LoginNetHandler.kill(clientSource);
				QuoteNetHandler.kill(clientSource);
				TradeNetHandler.kill(clientSource);
				// Exceptions from the alert kill are only logged; the login, quote and trade kills
				// above have already run by then.
				if (XTPMain.alerts_subscription_enabled)
					try {
						AlertNetHandler.kill(clientSource);
					}
					catch (Exception e) {
						logger.log(Level.WARNING, "THROW", e);
					}
			}
		};
		closeThread.start();
		try {
			// The caller waits at most timeoutMillis and then returns even if closing is still in
			// progress; by Thread.join semantics a timeout of 0 waits until the thread ends.
			closeThread.join(timeoutMillis);
			if (closeThread.isAlive())
				logger.warning("Timed out waiting for network closing thread to complete");
		}
		catch (InterruptedException e) {
			logger.log(Level.WARNING, "THROW", e);
		}
	}

	/**
	 * Volatile because these flags are read and written from network callback threads, the event
	 * dispatch thread and callers of killNetwork.
	 */
	private volatile boolean loginDesired;
	private volatile boolean awaitingLogin;
	private volatile boolean environmentLoaded;

	private boolean quoteRetryable;
	private boolean tradeRetryable;
	/**
	 * The retrying flags mark a reconnect already in flight; they are cleared when that link
	 * reports READY, which allows one more retry after a later close.
	 */
	private boolean quoteRetrying;
	private boolean tradeRetrying;
	/**
	 * Set once a closed link will not be retried; from then on CONNECTING or CONNECTED events no
	 * longer override the composite CLOSED state, until the next login().
	 */
	private boolean loginFailed;

	/**
	 * Replaced when a different user logs in, so trade data of the previous user is not handed to
	 * the new trade connection or environment.
	 */
	private TradeManagers tradeManagers = new TradeManagers();
	private LoginWin loginWin;
	private LoginSettings currentLoginSettings;
	private String username;
	private LoginNetHandler.LoginAuth loginAuth;
	private String serverID;
	private String quoteServer;
	private String tradeServer;
	private String alertServer;
	private LoginNetHandler.Settings settings;
	/**
	 * The received flags record that a reply arrived even if its value is null; later replies are
	 * ignored until a user change resets them.
	 */
	private boolean settingsReceived = false;
	private LoginNetHandler.Props props;
	private boolean propsReceived = false;
	private final NetStatusHandler netStatusHandler = new NetStatusHandler();

	private ChangePasswordWin forcedChangePasswordWin;

	/**
	 * Returns the given auth unchanged; both the first quote connection and its retry obtain their
	 * auth through here.
	 */
	private static LoginNetHandler.LoginAuth makeQSLoginAuth(LoginNetHandler.LoginAuth loginAuth) {
		return loginAuth;
	}

	private LoginManager() {
		LoginNetHandler.addLoginListener(this);
		LoginNetHandler.getNetStatus().addNetStatusListener(netStatusHandler);
		QuoteNetHandler.getNetStatus().addNetStatusListener(netStatusHandler);
		TradeNetHandler.getNetStatus().addNetStatusListener(netStatusHandler);
		// The alert status listener is registered only if alerts were enabled when the singleton
		// was created.
		if (XTPMain.alerts_subscription_enabled)
			AlertNetHandler.getNetStatus().addNetStatusListener(netStatusHandler);
	}

	public boolean isLoginDesired() {
		return loginDesired;
	}

	/**
	 * The window is created lazily and reused; it is always touched on the event dispatch thread,
	 * directly if already there, otherwise queued.
	 */
	public void openLoginWin() {
		Runnable loginWinOpener = new Runnable() {
			public void run() {
				if (loginWin == null) {
					loginWin = new LoginWin();
				}
				loginWin.showLogin();
			}
		};
		if (EventQueue.isDispatchThread()) {
			loginWinOpener.run();
		}
		else {
			SwingUtilities.invokeLater(loginWinOpener);
		}
	}

	/**
	 * Update the password of the currently logged in user and save it to disk.
	 */
	public void updatePasswordAndSave(String newPassword) {
		// Does nothing before the first login; keeps the username and auto-login choice and writes
		// the new settings to the client's login settings file.
		if (currentLoginSettings != null) {
			currentLoginSettings = new LoginSettings(currentLoginSettings.getUsername(), newPassword, currentLoginSettings.getAutoLogin());
			LoginSettings.saveLoginSettings(XTPSettings.getXTPLoginSettingsFile(), currentLoginSettings);
		}
	}

	public String getCurrentUsername() {
		return username;
	}

	private void setSettings(LoginNetHandler.Settings settings) {
		this.settings = settings;
	}

	private void setSimpleNetStatus(final String message) {
		simpleNetStatus.setLastStatus(message);
	}

	public void relogin() {
		// No-op until login() has been called once.
		if (currentLoginSettings == null)
			return;
		login(currentLoginSettings);
	}

	public void login(LoginSettings loginSettings) {
		loginDesired = true;
		quoteRetryable = true;
		tradeRetryable = true;
		tradeRetrying = false;
		quoteRetrying = false;
		loginFailed = false;

		simpleNetStatus.setConnState(NetStatus.CONNSTATE_CONNECTING);
		setSimpleNetStatus(Messages.getString("LoginManager.loggingInText")); //$NON-NLS-1$

		// if it's a different username then re-fetch the settings and props
		if (currentLoginSettings != null) {
			String oldUsername = currentLoginSettings.getUsername();
			String newUsername = loginSettings.getUsername();
			// Null-safe comparison: two null usernames count as the same user. Going from "a" to
			// "b" kills the environment and clears settings, props and trade data; logging in
			// again as "a" keeps them, so settings are not requested again once the environment is
			// loaded.
			if (!(newUsername == oldUsername || (newUsername != null && newUsername.equals(oldUsername)))) {
				XTPEnvironment.killCurrentEnvironment();
				// need to reset everything gathered about the environment
				setSettings(null);
				settingsReceived = false;
				props = null;
				propsReceived = false;
				environmentLoaded = false;
				// need to clear old trade info
				tradeManagers = new TradeManagers();
			}
		}

		// awaitingLogin is set and the cookie and server fields are cleared before any request is
		// sent, so maybeLogin waits for fresh replies rather than using values from an earlier
		// session.
		awaitingLogin = true;
		currentLoginSettings = loginSettings;

		username = loginSettings.getUsername();
		loginAuth = null;
		quoteServer = null;
		tradeServer = null;
		alertServer = null;

		LoginNetHandler.clearRequests();
		LoginNetHandler.requestServers();
		LoginNetHandler.requestCookie();
		// Settings are requested only when server-side settings are in use and no environment has
		// been loaded yet.
		if (XTPMain.settings_useServer && !environmentLoaded) {
			LoginNetHandler.requestSettings("XTPCLIENT", 14); //$NON-NLS-1$
		}
		LoginNetHandler.requestProps("XTPCLIENT"); //$NON-NLS-1$
		LoginNetHandler.createLoginNetHandler(loginSettings.getUsername(), loginSettings.getPassword(), loginSettings.getAuthToken(), null);
	}

	/**
	 * If we have the login cookie, the quote server and if trading is enabled the trade server then proceed backend login.
	 */
	public void maybeLogin() {
		// Example: with trading disabled and server settings off, only the cookie, a quote server
		// and the props are needed. awaitingLogin is cleared first so that later replies cannot
		// open the connections a second time.
		if (awaitingLogin && loginAuth != null && quoteServer != null && (!XTPMain.trading_enabled || tradeServer != null) && (!XTPMain.settings_useServer || settingsReceived) && propsReceived) {
			awaitingLogin = false;

			// servers set as system properties are preferred over the ones provided by the login server
			QSProxyDiscoverer.waitForDiscoveryCompletion();
			String override = System.getProperty("tbmx.client.quoteserver"); //$NON-NLS-1$
			if (override != null) {
				quoteServer = override;
			}
			if (XTPMain.net_qsproxy_enabled && QSProxyDiscoverer.qsProxyLocation != null) {
				// The proxy location is put in front of the server list, so "Q" becomes "P,Q".
				quoteServer = QSProxyDiscoverer.qsProxyLocation + "," + quoteServer; //$NON-NLS-1$
			}
			QuoteNetHandler.createQuoteNetHandler(quoteServer, makeQSLoginAuth(loginAuth), serverID);

			if (XTPMain.trading_enabled) {
				override = System.getProperty("tbmx.client.tradeserver"); //$NON-NLS-1$
				if (override != null) {
					tradeServer = override;
				}
				TradeNetHandler.createTradeNetHandler(tradeServer, loginAuth, tradeManagers);
			}
			if (XTPMain.alerts_subscription_enabled) {
				override = System.getProperty("tbmx.client.alertserver");
				if (override != null)
					alertServer = override;
				// Failures while starting alerts are only logged, so the quote and trade
				// connections already started stay up.
				try {
					AlertNetHandler.initAlertNetHandler(alertServer, loginAuth);
				}
				catch (Exception e) {
					logger.log(Level.WARNING, "THROW", e);
				}
			}
		}
	}

	/**
	 * Registered with every link's status; its callbacks hand all UI work to the event dispatch
	 * thread.
	 */
	public class NetStatusHandler implements NetStatusListener {
		public void netStatusUpdated(NetStatus netStatus) {
			// NetStatus status changes (e.g. current server name) are only useful info for the networklogwin
			final NetStatus.NetType network = netStatus.getNetwork();
			final String status = netStatus.getLastStatus();
			// Status text goes to the network log window only when a UI exists.
			if (!XTPMain.headless) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						NetworkLogWin.addStatus(network, status);
					}
				});
			}
		}

		public void netConnStateUpdated(NetStatus netStatus) {
			final NetStatus.NetType network = netStatus.getNetwork();
			int connState = netStatus.getConnState();
			// Example: trading enabled, quote READY and trade still connecting gives false, so the
			// composite status is not yet marked logged in.
			final boolean loggedIn = QuoteNetHandler.getNetStatus().isReady() && (!XTPMain.trading_enabled || TradeNetHandler.getNetStatus().isReady());
			switch (network) {
			case QUOTE:
			case TRADE:
				if (connState == NetStatus.CONNSTATE_READY) {
					if (loggedIn) {
						simpleNetStatus.setConnState(NetStatus.CONNSTATE_READY);
						setSimpleNetStatus(Messages.getString("LoginManager.loggedInText")); //$NON-NLS-1$
					}
					if (network == NetStatus.NetType.QUOTE)
						quoteRetrying = false;
					else tradeRetrying = false;
				}
				else if (connState == NetStatus.CONNSTATE_CONNECTING || connState == NetStatus.CONNSTATE_CONNECTED) {
					// After a failed login, reconnect attempts do not hide the CLOSED state that
					// was already reported.
					if (!loginFailed)
						simpleNetStatus.setConnState(NetStatus.CONNSTATE_CONNECTING);
				}
				else if (connState == NetStatus.CONNSTATE_CLOSED) {
					if (network == NetStatus.NetType.TRADE) {
						// A retry happens only while login is wanted and no retry for this link is
						// already running; the early return keeps the composite status from
						// showing CLOSED during the retry and skips the environment steps below.
						if (tradeRetryable && loginDesired && !tradeRetrying && !loginFailed) {
							tradeRetrying = true;
							TradeNetHandler.createTradeNetHandler(tradeServer, loginAuth, tradeManagers);
							return;
						}
						else loginFailed = true;
					}
					else if (network == NetStatus.NetType.QUOTE) {
						if (quoteRetryable && loginDesired && !quoteRetrying && !loginFailed) {
							quoteRetrying = true;
							QuoteNetHandler.createQuoteNetHandler(quoteServer, makeQSLoginAuth(loginAuth), serverID);
							return;
						}
						else loginFailed = true;
					}
					// relay error to main NetStatus
					simpleNetStatus.setConnState(NetStatus.CONNSTATE_CLOSED, getCompositeStatusCode(network, netStatus.getStatusCode()));
					String message;
					if (QuoteNetHandler.getNetStatus().getConnState() == NetStatus.CONNSTATE_CLOSED) {
						message = MessageFormat.format(Messages.getString("LoginManager.quoteServerStatusFormat"), new Object[]{QuoteNetHandler.getNetStatus().getLastStatus()}); //$NON-NLS-1$
					}
					else {
						message = MessageFormat.format(Messages.getString("LoginManager.tradeServerStatusFormat"), new Object[]{TradeNetHandler.getNetStatus().getLastStatus()}); //$NON-NLS-1$
					}
					setSimpleNetStatus(message);
				}
				break;
			case LOGIN:
				// A closed login link is reported only while the backend login has not started
				// yet; once maybeLogin has run, it is ignored.
				if (awaitingLogin && connState == NetStatus.CONNSTATE_CLOSED) {
					simpleNetStatus.setConnState(NetStatus.CONNSTATE_CLOSED, getCompositeStatusCode(NetStatus.NetType.LOGIN, netStatus.getStatusCode()));
					setSimpleNetStatus(MessageFormat.format(Messages.getString("LoginManager.loginServerStatusFormat"), new Object[]{LoginNetHandler.getNetStatus().getLastStatus()})); //$NON-NLS-1$
				}
				break;
			}
			// The environment is loaded once per session on the event dispatch thread; the API
			// acceptor is only considered for quote or trade events.
			if (!XTPMain.headless) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (loggedIn) {
							if (!environmentLoaded) {
								XTPEnvironment.loadEnvironmentSettings(tradeManagers, props == null ? null : props.properties, settings);
								environmentLoaded = true;
							}
							if (network == NetStatus.NetType.QUOTE || network == NetStatus.NetType.TRADE) {
								APIAcceptor.maybeCreateAcceptor(XTPEnvironment.getCurrentEnvironment());
							}
						}
					}
				});
			}
			else {
				// Without a UI, a missing environment is loaded without server settings before the
				// API acceptor is considered.
				if ((network == NetStatus.NetType.QUOTE || network == NetStatus.NetType.TRADE) && loggedIn) {
					XTPEnvironment environment = XTPEnvironment.maybeGetCurrentEnvironment();
					if (environment == null) {
						XTPEnvironment.loadEnvironmentSettings(tradeManagers, props == null ? null : props.properties, null);
						environment = XTPEnvironment.getCurrentEnvironment();
					}
					APIAcceptor.maybeCreateAcceptor(XTPEnvironment.getCurrentEnvironment());
				}
			}
		}

		public void netLatencyInfoUpdated(NetStatus netStatus) {
			// Builds HTML with "<hr>" between the sections; the login part appears only while that
			// link is logged in and the trade part only with trading enabled.
			StringBuffer info = new StringBuffer();
			if (LoginNetHandler.getNetStatus().isLoggedIn()) {
				info.append(LoginNetHandler.getNetStatus().getLatencyInfo());
				info.append("<hr>");
			}
			info.append(QuoteNetHandler.getNetStatus().getLatencyInfo());
			if (XTPMain.trading_enabled) {
				info.append("<hr>");
				info.append(TradeNetHandler.getNetStatus().getLatencyInfo());
			}
			simpleNetStatus.setLatencyInfo(info.toString());
			// the time offset is taken from the quote connection
			simpleNetStatus.setTimeOffset(QuoteNetHandler.getNetStatus().getTimeOffset());
		}
	}

	/**
	 * Adds an offset per link so the source can be told apart from the code: trade code 42 becomes
	 * 2000042, and -1 (no code) is passed through unchanged.
	 */
	private int getCompositeStatusCode(NetStatus.NetType network, int statusCode) {
		if (statusCode != -1) {
			switch (network) {
			case QUOTE:
				statusCode += 3000000;
				break;
			case TRADE:
				statusCode += 2000000;
				break;
			case LOGIN:
				statusCode += 1000000;
				break;
			}
		}
		return statusCode;
	}

	public void loginUpdateUser(String username, String authData, boolean passwordChangeRequired) {
		// A null username keeps the one taken from the login settings; the forced password window
		// is created once and reopened only if it is hidden.
		if (username != null) {
			this.username = username;
		}
		if (passwordChangeRequired) {
			if (forcedChangePasswordWin == null)
				forcedChangePasswordWin = new ChangePasswordWin();
			if (!forcedChangePasswordWin.isVisible())
				forcedChangePasswordWin.open();
		}
	}

	/**
	 * Each reply stores its part and tries maybeLogin, so the replies may arrive in any order.
	 */
	public void loginUpdateCookie(LoginNetHandler.LoginAuth loginAuth) {
		this.loginAuth = loginAuth;
		maybeLogin();
	}

	public void loginUpdateServers(String quoteServer, String tradeServer, String alertServer, String serverID) {
		logger.info("quoteserver=" + quoteServer + ", tradeserver=" + tradeServer + ", alertserver=" + alertServer + ", serverID=" + serverID); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		this.quoteServer = quoteServer;
		this.tradeServer = tradeServer;
		this.alertServer = alertServer;
		this.serverID = serverID;
		maybeLogin();
	}

	public void loginUpdateSettingsList(String appID, List<LoginNetHandler.SettingsListItem> settingsList) {
	}

	public void loginUpdateSettingsRetrieve(int error, String errorText, LoginNetHandler.Settings settings) {
		// Replies for other applications are ignored; the first matching reply is kept even on a
		// repeated request.
		if (!"XTPCLIENT".equals(settings.appID)) //$NON-NLS-1$
			return;
		if (!settingsReceived) {
			setSettings(settings);
			settingsReceived = true;
		}
		maybeLogin();
	}

	public void loginUpdateSettingsStore(int error, String errorText) {
	}

	public void loginUpdateSettingsDelete(int error, String errorText) {
	}

	public void loginUpdateSettingsRename(int error, String errorText) {
	}

	public void loginUpdatePropsRetrieve(int error, String errorText, LoginNetHandler.Props props) {
		// The first props reply is kept whatever its error value; later ones only trigger another
		// maybeLogin check.
		if (!propsReceived) {
			this.props = props;
			propsReceived = true;
		}
		maybeLogin();
	}
}
