package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AccountManager;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;

import java.util.StringTokenizer;

/**
 * This class stores all options from the API Tab of the settings.
 * It also implement {@link XTPSettings.SettingsStorable} to load and save.
 */
public class APISettings
	implements XTPSettings.SettingsStorable {

	/**
	 * Minimum allowed port value, constant {@value}.
	 */
	public static final int PORT_MINIMUM_VALUE = 1;
	
	/**
	 * Maximum allowed port value, constant {@value}.
	 */
	public static final int PORT_MAXIMUM_VALUE = 65535;
	
	/** 
	 * Default port value means inherit from host.<p>
	 * Constant {@value}.
	 */
	public static final int DEFAULT_PORT = -1;
	
	private static final String API_SETTINGS_EL = "apiSettings";
	
	private static final String ENABLED_ATTR = "enabled";
	private static final String TRADING_PERMITTED_ATTR = "tradingPermitted";
	private static final String ACCEPT_FROM_ATTR = "acceptFrom";
	private static final String DEFAULT_ACCOUNT_ATTR = "defaultAccount";
	private static final String DDE_MAX_TICKS_PER_SECOND_ATTR = "ddeMaxTicksPerSecond";
	private static final String RTD_MAX_TICKS_PER_SECOND_ATTR = "rtdMaxTicksPerSecond";
	private static final String PORT_ATTR = "port";
	
	private final AccountManager accountManager;
	private boolean  apiEnabled;
	private boolean  apiTradingPermitted;
	private String   apiAcceptFrom;
	private String   defaultAccountID;
	private int      ddeMaxTicksPerSecond;
	private int      rtdMaxTicksPerSecond;
	private int      apiPort;
	
	private String[] apiAcceptList;

	/**
	 * Creates an instance with default values.
	 */
	public APISettings(AccountManager accountManager) {
		this.accountManager = accountManager;
		reset();
	}

	/**
	 * @return true if API is enabled
	 */
	public boolean isAPIEnabled() {
		return apiEnabled;
	}
	
	/**
	 * @return true if trading is permitted
	 */
	public boolean isTradingPermitted() {
		return apiTradingPermitted;
	}

	/**
	 * For host api settings are always based on default host settings
	 * 
	 * @return the current hostname 
	 */
	public String getHost() {
		return XTPMain.api_host;
	}
	
	/**
	 * For host the port setting is based on default setting only
	 * if port is {@link #DEFAULT_PORT}.
	 * 
	 * @return the current API port
	 */
	public int getPort() {
		// DEFAULT_PORT means use the global API port, so the getter never returns -1.
		return apiPort == DEFAULT_PORT ? XTPMain.api_port : apiPort;
	}
	
	/**
	 * @return returns a semicolon separated hosts list
	 */
	public String getAcceptFrom() {
		return apiAcceptFrom;
	}
	
	/**
	 * @return a list of hosts, built from the accept
	 * 		{@link #getAcceptFrom() String}.
	 */
	public String[] getAcceptList() {
		// The split list is cached and returned as the same array; setAcceptFrom and reset clear
		// the cache. Empty tokens between semicolons are skipped, so "a;;b" gives two hosts.
		if (apiAcceptList != null) {
			return apiAcceptList;
		}
		// If not generated yet:
		int x = 0;
		// A null accept string would fail here; reset and load take it from global or stored
		// values.
		StringTokenizer stz = new StringTokenizer(apiAcceptFrom, ";"); //$NON-NLS-1$
		apiAcceptList = new String[stz.countTokens()];
		while (stz.hasMoreTokens()) {
			apiAcceptList[x++] = stz.nextToken();
		}
		return apiAcceptList;
	}
	
	/**
	 * @return the default account id
	 */
	public String getDefaultAccountID() {
		return defaultAccountID;
	}
	
	/**
	 * @return the current DDE throttling value
	 */
	public int getDDEMaxTicksPerSecond() {
		return ddeMaxTicksPerSecond;
	}

	/**
	 * @return the current RTD throttling value
	 */
	public int getRTDMaxTicksPerSecond() {
		return rtdMaxTicksPerSecond;
	}
	
	/**
	 * @param enabled the new enabled
	 */
	public void setAPIEnabled(boolean enabled) {
		this.apiEnabled = enabled;
	}

	/**
	 * The port is only stored if 
	 * {@value APISettings#PORT_MINIMUM_VALUE} &lt;= port &lt;= {@value APISettings#PORT_MAXIMUM_VALUE}.
	 * If not the value {@link #DEFAULT_PORT} will be stored.
	 * 
	 * @param port the port to set
	 */
	public void setPort(int port) {
		// Out of range ports, including 0 and negative values, fall back to DEFAULT_PORT rather
		// than being rejected.
		this.apiPort = (PORT_MINIMUM_VALUE <= port 
				&& port <= PORT_MAXIMUM_VALUE) ? port : DEFAULT_PORT;
	}

	/**
	 * @param permitted the permitted to set
	 */
	public void setTradingPermitted(boolean permitted) {
		this.apiTradingPermitted = permitted;
	}
	
	/**
	 * @param acceptFrom the correct formatted hostname(s).
	 */
	public void setAcceptFrom(String acceptFrom) {
		this.apiAcceptFrom = acceptFrom;
		// reset cached data:
		apiAcceptList = null;
	}
	
	/**
	 * @param account the default account to set
	 */
	public void setDefaultAccountID(String account) {
		this.defaultAccountID = account;
	}
	
	/**
	 * @param max the maximum ticks per second to limit
	 */
	public void setDDEMaxTicksPerSecond(int max) {
		this.ddeMaxTicksPerSecond = max;
	}
	
	/**
	 * @param max the maximum ticks per second to limit
	 */
	public void setRTDMaxTicksPerSecond(int max) {
		this.rtdMaxTicksPerSecond = max;
	}

	/**
	 * Resets all values to their defaults; the default account ID is taken
	 * from the account manager's default account, if any.
	 */
	public void reset() {
		apiEnabled = true;
		apiPort = DEFAULT_PORT;
		apiTradingPermitted = true;
		apiAcceptFrom = XTPMain.api_accept;
		apiAcceptList = null;
		// The default account comes from the account manager at reset time, so it may differ
		// between resets.
		final Account defaultAccount = accountManager.getDefaultAccount();
		if (defaultAccount != null) {
			defaultAccountID = defaultAccount.getID();
		} else {
			defaultAccountID = null;
		}
		// Zero is the default throttle value for both DDE and RTD.
		ddeMaxTicksPerSecond = 0;
		rtdMaxTicksPerSecond = 0;
	}

	@Override
	public boolean load(UElement currentEL) {
		if (!API_SETTINGS_EL.equals(currentEL.getNodeName())) {
			return false;
		}
		
		// Reset first so attributes absent from the element keep defaults rather than earlier
		// values.
		reset();
		
		apiEnabled = currentEL.getBooleanAttribute(ENABLED_ATTR, apiEnabled);
		// The port is read without the range check in setPort, so a stored out of range value is
		// kept as is.
		apiPort = currentEL.getIntegerAttribute(PORT_ATTR, DEFAULT_PORT);
		apiTradingPermitted = currentEL.getBooleanAttribute(TRADING_PERMITTED_ATTR, apiTradingPermitted);
		// The acceptFrom field is assigned directly, so the cached accept list is not cleared
		// here; reset has already cleared it.
		apiAcceptFrom = currentEL.getAttribute(ACCEPT_FROM_ATTR, apiAcceptFrom);
		defaultAccountID = currentEL.getAttribute(DEFAULT_ACCOUNT_ATTR, defaultAccountID);
		ddeMaxTicksPerSecond = currentEL.getIntegerAttribute(DDE_MAX_TICKS_PER_SECOND_ATTR, 0);
		rtdMaxTicksPerSecond = currentEL.getIntegerAttribute(RTD_MAX_TICKS_PER_SECOND_ATTR, 0);
		
		return true;
	}

	@Override
	public void save(UElement parentEL) {
		UElement apiEl = parentEL.createChildElement(API_SETTINGS_EL);
		apiEl.setAttribute(ENABLED_ATTR, apiEnabled);
		// The port is written only when set explicitly; absent on load it becomes DEFAULT_PORT
		// again.
		if (!isPortDefault()) {
			apiEl.setAttribute(PORT_ATTR, apiPort);
		}
		apiEl.setAttribute(TRADING_PERMITTED_ATTR, apiTradingPermitted);
		apiEl.setAttribute(ACCEPT_FROM_ATTR, apiAcceptFrom);
		// The default account ID may be null here.
		apiEl.setAttribute(DEFAULT_ACCOUNT_ATTR, defaultAccountID);
		apiEl.setAttribute(DDE_MAX_TICKS_PER_SECOND_ATTR, ddeMaxTicksPerSecond);
		apiEl.setAttribute(RTD_MAX_TICKS_PER_SECOND_ATTR, rtdMaxTicksPerSecond);
	}

	/**
	 * @return true if port is default
	 */
	public boolean isPortDefault() {
		return apiPort == DEFAULT_PORT;
	}

}
