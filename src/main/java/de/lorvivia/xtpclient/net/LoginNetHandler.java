/*
 * Runs the client's session with the login server on the thread started by createLoginNetHandler,
 * and exposes that session through static methods. Callers queue LoginRequest objects in a shared
 * list and then start a connection with createLoginNetHandler or processRequests. The run loop
 * connects, negotiates the protocol, logs in by stored LoginAuth, auth token or username and
 * password, and then sends queued requests one per pass, reading one reply line after each. Each
 * reply command goes to a handle method that parses its tags and fires the matching callback to
 * the registered LoginListener objects. The last credentials and the last cookie-based LoginAuth
 * stay in static fields so a later connection can log in again without the caller supplying them.
 */
package de.lorvivia.xtpclient.net;

import de.lorvivia.clienttoolkit.NetHandler;
import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.SSLNetHandler;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.SSLHelper;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.ChangePasswordWin;
import de.lorvivia.xtpclient.LoginManager;
import de.lorvivia.xtpclient.MenuFactory;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.settings.XMLTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

public final class LoginNetHandler extends SSLNetHandler {
	private static final Logger logger = Logger.getLogger(LoginNetHandler.class.getName());

	/**
	 * Sent by sendProtocol at the start of every connection; the server's answer becomes
	 * serverProtocolVersion, which gates the cookie login (>= 5), props retrieval (>= 4) and
	 * multi-date delete (> 2).
	 */
	public static final int CLIENT_PROTOCOL_VERSION = 5;

	public static final Pattern FORBIDDEN_CHARACTERS_PATTERN = NetHandler.DEFAULT_FORBIDDEN_CHARACTERS_PATTERN;

	public static final int MAX_USERNAME_LENGTH = 32;

	public static final int MAX_SETTINGS_NAME_LENGTH = 100;

	/**
	 * A "Q" reply carrying this error sets the kicked flag in run, which makes the thread call
	 * LoginManager.killNetwork on exit.
	 */
	private static final int SERVERERROR_BAD_USERNAME_OR_PASSWORD = 1;

	/**
	 * Credentials of the most recent createLoginNetHandler call; processRequests reuses them to
	 * open a new connection, and handlePasswordChange overwrites lastPassword after a successful
	 * change.
	 */
	private static String lastUsername;
	private static String lastPassword;
	private static String lastAuthToken;
	/**
	 * Replaced by handleCookie on the network thread with the cookie the server returned, so the
	 * next processRequests can log in with it when the server speaks protocol 5 or later.
	 */
	private static volatile LoginAuth lastLoginAuth;

	/**
	 * No-op implementation of every callback, so a listener can extend it and override only the
	 * updates it cares about.
	 */
	public static class LoginAdapter implements LoginListener {
		@Override
		public void loginUpdateUser(String username, String authData, boolean passwordChangeRequired) {}

		@Override
		public void loginUpdateCookie(LoginAuth loginAuth) {}

		@Override
		public void loginUpdateSettingsRetrieve(int error, String errorText, Settings settings) {}

		@Override
		public void loginUpdateSettingsStore(int error, String errorText) {}

		@Override
		public void loginUpdateSettingsDelete(int error, String errorText) {}

		@Override
		public void loginUpdateSettingsRename(int error, String errorText) {}

		@Override
		public void loginUpdateServers(String quoteServer, String tradeServer, String alertServer, String serverID) {}

		@Override
		public void loginUpdateSettingsList(String appID, List<SettingsListItem> settingsList) {}

		@Override
		public void loginUpdatePropsRetrieve(int error, String errorText, Props props) {}

		@Override
		public void loginUpdatePasswordChange(int error, String errorText) {}
	}

	/**
	 * Everything sendLogin needs for a cookie login: the user or authData to identify the account,
	 * the random token sent with the cookie request, and the cookie the server returned for it.
	 */
	public static class LoginAuth {
		public final String username;
		public final String authData;
		public final byte[] token;
		public final String cookie;

		public LoginAuth(String username, String authData, byte[] token, String cookie) {
			super();
			this.username = username;
			this.authData = authData;
			this.token = token;
			this.cookie = cookie;
		}
	}

	/**
	 * One entry of a stored settings list as parsed by handleSettingsListRetrieve from the indexed
	 * VERSION.i, TIME.i and NAME.i tags.
	 */
	public static class SettingsListItem {
		/**
		 * Orders by time first, then by name with null names before non-null ones, then by
		 * version; for two items with equal time and names "A" and "B" the result is -1, and with
		 * equal time and name, versions 3 and 5 also give -1.
		 */
		public static Comparator<SettingsListItem> TIME_NAME_VERSION_COMPARATOR = new Comparator<SettingsListItem>() {
			public int compare(SettingsListItem o1, SettingsListItem o2) {
				int cmp = o1.time.compareTo(o2.time);
				if (cmp != 0)
					return cmp;
				// The reference check lets two null names, or the same string object, fall through
				// to the version comparison.
				if (o1.name != o2.name) {
					if (o1.name == null)
						return -1;
					if (o2.name == null)
						return 1;
					return o1.name.compareTo(o2.name);
				}
				return o1.version < o2.version ? -1 : o1.version > o2.version ? 1 : 0;
			}
		};

		public final int version;
		public final Date time;
		public final String name;

		public SettingsListItem(int version, Date time, String name) {
			super();
			this.version = version;
			this.time = time;
			this.name = name;
		}

		/**
		 * Uses the same three fields as equals, so equal items always hash alike.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((time == null) ? 0 : time.hashCode());
			result = prime * result + version;
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final SettingsListItem other = (SettingsListItem) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (time == null) {
				if (other.time != null)
					return false;
			} else if (!time.equals(other.time))
				return false;
			if (version != other.version)
				return false;
			return true;
		}
	}

	/**
	 * A settings record returned by the server, with old data formats converted on construction so
	 * callers always see the migrated version.
	 */
	public static class Settings {
		public final String appID;
		public final int version;
		public final Date time;
		public final String name;
		public final boolean latest;
		public final byte[] data;

		/**
		 * Lazily filled cache of the MD5 digest of data; it stays null when data is null or the
		 * digest cannot be created, and is then recomputed on each call.
		 */
		private byte[] dataHash;

		/**
		 * Returns null for null input or when the runtime offers no MD5 provider, so callers must
		 * accept a null hash.
		 */
		private static byte[] calcSettingsHash(byte[] settingsData) {
			if (settingsData == null)
				return null;
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				return md5.digest(settingsData);
			} catch (NoSuchAlgorithmException nsae) {
				// Ignore
			}
			return null;
		}

		/**
		 * Two null hashes count as equal, through the reference check, while one null against one
		 * non-null hash does not.
		 */
		private static boolean isEqual(byte[] hash1, byte[] hash2) {
			if (hash1 == hash2)
				return true;
			if (hash1 == null || hash2 == null)
				return false;
			return Arrays.equals(hash1, hash2);
		}

		/**
		 * appID must be non-null because equals is called on it before anything else.
		 */
		public Settings(String appID, int version, Date time, String name, boolean latest, byte[] data) {
			byte[] migrated = null;
			// Migration applies to an empty appID up to version 3 and to "XTPCLIENT" below version
			// 14; for example appID "XTPCLIENT" with version 12 is passed to
			// XMLTools.migrateSettings.
			if ((version <= 3 && appID.equals("")) || (appID.equals("XTPCLIENT") && version < 14)) {
				migrated = XMLTools.migrateSettings(version, data);
			}
			// A non-null result replaces the data and sets the version to 14; a null result keeps
			// the received data and version unchanged.
			if (migrated != null) {
				this.data = migrated;
				this.version = 14;
			} else {
				this.data = data;
				this.version = version;
			}
			this.appID = appID;
			this.time = time;
			this.name = name;
			this.latest = latest;
		}

		public byte[] getDataHash() {
			if (this.dataHash == null)
				this.dataHash = calcSettingsHash(data);
			return dataHash;
		}

		/**
		 * Compares by digest rather than bytes: this object's cached hash against a fresh hash of
		 * otherData, so null data on both sides counts as equal.
		 */
		public boolean isDataEqual(byte[] otherData) {
			byte[] thisDataHash = getDataHash();
			byte[] otherDataHash = calcSettingsHash(otherData);
			return isEqual(thisDataHash, otherDataHash);
		}

		/**
		 * The reference check makes two nulls equal; a null name against a non-null argument is
		 * unequal.
		 */
		public boolean isNameEqual(String other) {
			if (name == other)
				return true;
			if (name == null)
				return false;
			return name.equals(other);
		}
	}

	/**
	 * Application properties returned by handlePropsRetrieve; properties is null only when the
	 * server protocol is below 4 and sendPropsRetrieveRequest answers locally.
	 */
	public static class Props {
		public final String appID;
		public final Properties properties;

		public Props(String appID, Properties properties) {
			super();
			this.appID = appID;
			this.properties = properties;
		}
	}

	/**
	 * Retrieves the latest settings for an appID; perform records the appID and clears the time so
	 * handleSettingsRetrieve can pair the reply with this request and mark it as latest.
	 */
	public static class LoginSettingsRetrieveRequest implements LoginRequest {
		private final String appID;
		private final int version;

		public LoginSettingsRetrieveRequest(String appID, int version) {
			super();
			this.appID = appID;
			this.version = version;
		}

		@Override
		public boolean perform(LoginNetHandler lnh) {
			// These static fields are the only link between the request and its "R" reply, which
			// carries no request id.
			lastSettingsRetrieveRequestAppID = appID;
			lastSettingsRetrieveRequestTime = null;
			return lnh.sendSettingsRetrieveRequest(appID, version);
		}

		@Override
		public void notifyConnectionFailed() {}
	}

	/**
	 * Like LoginSettingsRetrieveRequest but for the settings stored at one time; the recorded time
	 * makes the reply's latest flag false.
	 */
	public static class LoginSpecificSettingsRetrieveRequest implements LoginRequest {
		private final String appID;
		private final Date time;

		public LoginSpecificSettingsRetrieveRequest(String appID, Date time) {
			super();
			this.appID = appID;
			this.time = time;
		}

		@Override
		public boolean perform(LoginNetHandler lnh) {
			lastSettingsRetrieveRequestAppID = appID;
			lastSettingsRetrieveRequestTime = time;
			return lnh.sendSpecificSettingsRetrieveRequest(appID, time);
		}

		@Override
		public void notifyConnectionFailed() {}
	}

	public static class LoginSettingsListRetrieveRequest implements LoginRequest {
		private final String appID;

		public LoginSettingsListRetrieveRequest(String appID) {
			super();
			this.appID = appID;
		}

		@Override
		public boolean perform(LoginNetHandler lnh) {
			return lnh.sendSettingsListRetrieveRequest(appID);
		}

		@Override
		public void notifyConnectionFailed() {}
	}

	public static class LoginPropsRetrieveRequest implements LoginRequest {
		private final String appID;

		public LoginPropsRetrieveRequest(String appID) {
			super();
			this.appID = appID;
		}

		@Override
		public boolean perform(LoginNetHandler lnh) {
			return lnh.sendPropsRetrieveRequest(appID);
		}

		@Override
		public void notifyConnectionFailed() {}
	}

	public static class LoginCookieRequest implements LoginRequest {
		public LoginCookieRequest() {
			super();
		}

		@Override
		public boolean perform(LoginNetHandler lnh) {
			return lnh.sendCookieRequest();
		}

		@Override
		public void notifyConnectionFailed() {}
	}

	public static class LoginServersRequest implements LoginRequest {
		public LoginServersRequest() {
			super();
		}

		@Override
		public boolean perform(LoginNetHandler lnh) {
			return lnh.sendServersRequest();
		}

		@Override
		public void notifyConnectionFailed() {}
	}

	/**
	 * The change window is told through notifyConnectionFailed when the connection dies while this
	 * request is still queued.
	 */
	public static class LoginPasswordChangeRequest implements LoginRequest {
		private final char[] oldPassword;
		private final char[] newPassword;
		private final ChangePasswordWin disconnectionHandler;

		public LoginPasswordChangeRequest(char[] oldPassword, char[] newPassword,
				ChangePasswordWin disconnectionHandler) {
			super();
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
			this.disconnectionHandler = disconnectionHandler;
		}

		@Override
		public boolean perform(LoginNetHandler lnh) {
			return lnh.sendPasswordChangeRequest(oldPassword, newPassword);
		}

		/**
		 * Reports the failure through the window's passwordChanged callback, using the
		 * connection-failed text as the message.
		 */
		@Override
		public void notifyConnectionFailed() {
			disconnectionHandler
					.passwordChanged(Messages.getString("LoginNetHandler.connectionFailedMessageText"));
		}
	}

	public static class LoginSettingsRenameRequest implements LoginRequest {
		private final String appID;
		private final String name;
		private final Date time;

		public LoginSettingsRenameRequest(String appID, String name, Date time) {
			super();
			this.appID = appID;
			this.name = name;
			this.time = time;
		}

		@Override
		public boolean perform(LoginNetHandler lnh) {
			return lnh.sendSettingsRenameRequest(appID, name, time);
		}

		@Override
		public void notifyConnectionFailed() {}
	}

	public static class LoginSettingsDeleteRequest implements LoginRequest {
		private final String appID;
		private final Date[] dates;

		public LoginSettingsDeleteRequest(String appID, Date[] dates) {
			super();
			this.appID = appID;
			this.dates = dates;
		}

		@Override
		public boolean perform(LoginNetHandler lnh) {
			return lnh.sendSettingsDeleteRequest(appID, dates);
		}

		@Override
		public void notifyConnectionFailed() {}
	}

	public static class LoginSettingsStoreRequest implements LoginRequest {
		private final String appID;
		private final int version;
		private final String name;
		private final byte[] data;

		public LoginSettingsStoreRequest(String appID, int version, String name, byte[] data) {
			super();
			this.appID = appID;
			this.version = version;
			this.name = name;
			this.data = data;
		}

		@Override
		public boolean perform(LoginNetHandler lnh) {
			return lnh.sendSettingsStoreRequest(appID, version, name, data);
		}

		/**
		 * Reports a store failure to the listeners with error -1 so a pending save is not left
		 * waiting for a reply.
		 */
		@Override
		public void notifyConnectionFailed() {
			LoginNetHandler.fireLoginUpdateSettingsStore(-1,
					Messages.getString("LoginNetHandler.connectionFailedMessageText"));
		}
	}

	/**
	 * Carries the arguments of die from the calling thread to the run loop, which sends them in a
	 * quit message.
	 */
	private static class LoginImmediateQuitRequest {
		public final int error;
		public final String errorTextOrClientSource;

		public LoginImmediateQuitRequest(int error, String errorTextOrClientSource) {
			super();
			this.error = error;
			this.errorTextOrClientSource = errorTextOrClientSource;
		}
	}

	/**
	 * Vector so each add, remove and contains is synchronized; compound steps such as scanning and
	 * removing are wrapped in synchronized blocks on the same object.
	 */
	private static List<LoginListener> loginListeners = new Vector<LoginListener>();
	/**
	 * The handler most recently created; kill clears it and isSettingsMultiDeleteSupported reads
	 * its server protocol version.
	 */
	private static LoginNetHandler lnh;
	/**
	 * Pending requests, consumed by the run loop in list order except that while a password change
	 * is required only password-change requests are taken.
	 */
	private static List<LoginRequest> loginRequests = new Vector<LoginRequest>();

	private static String lastSettingsRetrieveRequestAppID;
	private static Date lastSettingsRetrieveRequestTime;

	/**
	 * Shared instances so requestCookie and requestServers can detect an already-queued request;
	 * contains falls back to reference equality because these classes do not override equals.
	 */
	private static LoginCookieRequest loginCookieRequest = new LoginCookieRequest();
	private static LoginServersRequest loginServersRequest = new LoginServersRequest();

	/**
	 * One status object shared by every handler instance and returned by stat and getNetStatus.
	 */
	private static NetStatus netStatus = new NetStatus(NetStatus.NetType.LOGIN);

	public static void clearRequests() {
		loginRequests.clear();
	}
	
	/**
	 * Each fire method copies the listener list under its lock and calls the copy outside it, so a
	 * listener can add or remove listeners during a callback; callbacks run on the thread that
	 * calls the fire method, which is the network thread in this class.
	 */
	private static void fireLoginUpdateUser(String username, String authData, boolean passwordChangeRequired) {
		LoginListener[] listenersA;
		synchronized (loginListeners) {
			listenersA = loginListeners.toArray(new LoginListener[loginListeners.size()]);
		}
		for (LoginListener listener : listenersA) {
			listener.loginUpdateUser(username, authData, passwordChangeRequired);
		}
	}

	private static void fireLoginUpdateCookie(LoginAuth loginAuth) {
		LoginListener[] listenersA;
		synchronized (loginListeners) {
			listenersA = loginListeners.toArray(new LoginListener[loginListeners.size()]);
		}
		for (LoginListener listener : listenersA) {
			listener.loginUpdateCookie(loginAuth);
		}
	}

	private static void fireLoginUpdateServers(String quoteServer, String tradeServer, String alertServer,
			String serverID) {
		LoginListener[] listenersA;
		synchronized (loginListeners) {
			listenersA = loginListeners.toArray(new LoginListener[loginListeners.size()]);
		}
		for (LoginListener listener : listenersA) {
			listener.loginUpdateServers(quoteServer, tradeServer, alertServer, serverID);
		}
	}

	private static void fireLoginUpdateSettingsRetrieve(int error, String errorText, Settings settings) {
		LoginListener[] listenersA;
		synchronized (loginListeners) {
			listenersA = loginListeners.toArray(new LoginListener[loginListeners.size()]);
		}
		for (LoginListener listener : listenersA) {
			listener.loginUpdateSettingsRetrieve(error, errorText, settings);
		}
	}

	private static void fireLoginUpdateSettingsDelete(int error, String errorText) {
		LoginListener[] listenersA;
		synchronized (loginListeners) {
			listenersA = loginListeners.toArray(new LoginListener[loginListeners.size()]);
		}
		for (LoginListener listener : listenersA) {
			listener.loginUpdateSettingsDelete(error, errorText);
		}
	}

	private static void fireLoginUpdateSettingsRename(int error, String errorText) {
		LoginListener[] listenersA;
		synchronized (loginListeners) {
			listenersA = loginListeners.toArray(new LoginListener[loginListeners.size()]);
		}
		for (LoginListener listener : listenersA) {
			listener.loginUpdateSettingsRename(error, errorText);
		}
	}

	private static void fireLoginUpdateSettingsStore(int error, String errorText) {
		LoginListener[] listenersA;
		synchronized (loginListeners) {
			listenersA = loginListeners.toArray(new LoginListener[loginListeners.size()]);
		}
		for (LoginListener listener : listenersA) {
			listener.loginUpdateSettingsStore(error, errorText);
		}
	}

	private static void fireLoginUpdateSettingsList(String appID, List<SettingsListItem> settingsList) {
		LoginListener[] listenersA;
		synchronized (loginListeners) {
			listenersA = loginListeners.toArray(new LoginListener[loginListeners.size()]);
		}
		for (LoginListener listener : listenersA) {
			listener.loginUpdateSettingsList(appID, settingsList);
		}
	}

	private static void fireLoginUpdatePropsRetrieve(int error, String errorText, Props props) {
		LoginListener[] listenersA;
		synchronized (loginListeners) {
			listenersA = loginListeners.toArray(new LoginListener[loginListeners.size()]);
		}
		for (LoginListener listener : listenersA) {
			listener.loginUpdatePropsRetrieve(error, errorText, props);
		}
	}

	private static void fireLoginUpdatePasswordChange(int error, String errorText) {
		LoginListener[] listenersA;
		synchronized (loginListeners) {
			listenersA = loginListeners.toArray(new LoginListener[loginListeners.size()]);
		}
		for (LoginListener listener : listenersA) {
			listener.loginUpdatePasswordChange(error, errorText);
		}
	}

	/**
	 * Unlike the other request methods this also starts a new connection with the last
	 * credentials, so the change goes out at once.
	 */
	public static void changePassword(char[] oldPassword, char[] newPassword,
			ChangePasswordWin disconnectionHandler) {
		loginRequests.add(new LoginPasswordChangeRequest(oldPassword, newPassword, disconnectionHandler));
		processRequests();
	}

	/**
	 * The request methods below only queue; nothing is sent until createLoginNetHandler or
	 * processRequests starts a connection.
	 */
	public static void requestSettingsStore(String appID, int version, String name, byte[] data) {
		loginRequests.add(new LoginSettingsStoreRequest(appID, version, name, data));
	}

	public static void requestSettingsRename(String appID, String name, Date date) {
		loginRequests.add(new LoginSettingsRenameRequest(appID, name, date));
	}

	public static void requestSettingsDelete(String appID, Date[] dates) {
		loginRequests.add(new LoginSettingsDeleteRequest(appID, dates));
	}

	public static void requestSettings(String appID, int version) {
		loginRequests.add(new LoginSettingsRetrieveRequest(appID, version));
	}

	public static void requestSettingsList(String appID) {
		loginRequests.add(new LoginSettingsListRetrieveRequest(appID));
	}

	public static void requestSpecificSettings(String appID, Date time) {
		loginRequests.add(new LoginSpecificSettingsRetrieveRequest(appID, time));
	}

	public static void requestProps(String appID) {
		loginRequests.add(new LoginPropsRetrieveRequest(appID));
	}

	public static void requestServers() {
		// The check and the add happen under the list's lock so the run loop cannot remove a copy
		// between them, and at most one servers request is queued.
		synchronized (loginRequests) {
			if (!loginRequests.contains(loginServersRequest))
				loginRequests.add(loginServersRequest);
		}
	}

	public static void requestCookie() {
		synchronized (loginRequests) {
			if (!loginRequests.contains(loginCookieRequest))
				loginRequests.add(loginCookieRequest);
		}
	}

	/**
	 * Only signals the running handler through die and forgets it; the thread itself sends the
	 * quit and closes the connection when it next checks for requests.
	 */
	public static void kill(String clientSource) {
		if (lnh != null) {
			logger.info("Killing LoginNetHandler, caused by: " + clientSource);
			lnh.die(0, clientSource);
			lnh = null;
		}
	}

	public static NetStatus getNetStatus() {
		return netStatus;
	}

	/**
	 * Starts a fresh handler and thread each time, reusing the stored credentials and the latest
	 * cookie LoginAuth.
	 */
	public static void processRequests() {
		createLoginNetHandler(lastUsername, lastPassword, lastAuthToken, lastLoginAuth);
	}

	/**
	 * Stores its arguments in the static last fields before starting the thread, so
	 * processRequests later reconnects with the same login data.
	 */
	public static LoginNetHandler createLoginNetHandler(String username, String password, String authToken,
			LoginAuth loginAuth) {
		lastUsername = username;
		lastPassword = password;
		lastAuthToken = authToken;
		lastLoginAuth = loginAuth;
		lnh = new LoginNetHandler(username, password, authToken, loginAuth);
		Utility.startThread(lnh);
		return lnh;
	}

	public static void addLoginListener(LoginListener listener) {
		loginListeners.add(listener);
	}

	public static void removeLoginListener(LoginListener listener) {
		loginListeners.remove(listener);
	}

	/**
	 * The login-specific system property wins, then the general server property, then a built-in
	 * default host.
	 */
	public static String getLoginServer() {
		return (System.getProperty("tbmx.client.loginserver",
				System.getProperty("tbmx.client.server", "login.example")));
	}

	/**
	 * Uses the same threshold as sendSettingsDeleteRequest, which sends all dates only when the
	 * server protocol is above 2; false when no handler exists.
	 */
	public static boolean isSettingsMultiDeleteSupported() {
		return lnh != null && lnh.serverProtocolVersion > 2;
	}

	private final String password;
	private final String authToken;
	private final LoginAuth loginAuth;
	/**
	 * Filled from the login reply and from sendCookieRequest, then combined by handleCookie into
	 * the next LoginAuth.
	 */
	private String newUsername;
	private byte[] newToken;
	private String newAuthData;

	/**
	 * Kept until the reply to the change arrives, so handlePasswordChange can store the new
	 * password only on success.
	 */
	private char[] lastPasswordChange;

	/**
	 * Written by die on any thread and read by the run loop, hence volatile.
	 */
	private volatile LoginImmediateQuitRequest immediateQuitRequest;

	private LoginNetHandler(String username, String password, String authToken, LoginAuth loginAuth) {
		// A null username is replaced by a fixed placeholder name for the superclass, as happens
		// for an auth-token login.
		super("Login", getLoginServer(), username == null ? "<authToken>" : username, 40413,
				XTPMain.net_login_plainConnection);
		this.password = password;
		this.authToken = authToken;
		this.loginAuth = loginAuth;
	}

	/**
	 * The 20 random bytes are kept in newToken because the reply carries only the cookie, and
	 * handleCookie needs the token to build the LoginAuth.
	 */
	private boolean sendCookieRequest() {
		TMsg msg = new TMsg("T");
		newToken = SSLHelper.makeRandomBytes(20);
		msg.addTag("TOKEN", bytesToBuilder(newToken, new StringBuilder()));
		return sendMsg(msg);
	}

	private boolean sendLogin() {
		TMsg msg;
		// The cookie login is used only when the server speaks protocol 5 or later; otherwise an
		// auth token is tried, then username and password, so a stored LoginAuth on an older
		// server with no token falls through to the password login.
		if (loginAuth != null && serverProtocolVersion >= 5) {
			msg = new TMsg("L");
			// authData takes the place of the username when the server supplied it at login.
			if (loginAuth.authData != null) {
				msg.addTag("AUTHDATA",
						filterForbiddenCharacters(loginAuth.authData, LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN));
			} else {
				msg.addTag("USER",
						filterForbiddenCharacters(loginAuth.username, LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN));
			}
			msg.addTag("TOKEN", bytesToBuilder(loginAuth.token, new StringBuilder()));
			msg.addTag("COOKIE",
					filterForbiddenCharacters(loginAuth.cookie, LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN));
		} else if (authToken != null) {
			msg = new TMsg("LA");
			msg.addTag("AUTHTOKEN",
					filterForbiddenCharacters(authToken, LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN));
		} else {
			msg = new TMsg("L");
			msg.addTag("USER", filterForbiddenCharacters(username, LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN));
			msg.addTag("PASS", filterForbiddenCharacters(password, LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN));
		}
		return sendMsg(msg);
	}

	private boolean sendSettingsStoreRequest(String appID, int version, String name, byte[] data) {
		TMsg msg = new TMsg("S");
		msg.addTag("APPID", appID);
		msg.addTag("VERSION", version);
		msg.addTag("SETTINGS", data);
		if (name != null)
			msg.addTag("NAME", filterForbiddenCharacters(name, LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN));
		return sendMsg(msg);
	}

	private boolean sendSettingsRenameRequest(String appID, String name, Date time) {
		TMsg msg = new TMsg("C");
		msg.addTag("APPID", appID);
		msg.addTag("NAME", filterForbiddenCharacters(name, LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN));
		msg.addTag("TIME", time.getTime());
		return sendMsg(msg);
	}

	/**
	 * An empty array counts as handled without sending anything; protocol 2 and below receive only
	 * the first date, later ones get SIZE plus indexed tags, for example three dates become SIZE 3
	 * and TIME.0 to TIME.2.
	 */
	private boolean sendSettingsDeleteRequest(String appID, Date[] dates) {
		if (dates.length == 0) {
			return true;
		}
		TMsg msg = new TMsg("D");
		msg.addTag("APPID", appID);
		if (serverProtocolVersion <= 2) {
			msg.addTag("TIME", dates[0].getTime());
		} else {
			msg.addTag("SIZE", dates.length);
			for (int i = 0; i < dates.length; ++i) {
				msg.addTag("TIME." + i, dates[i].getTime());
			}
		}
		return sendMsg(msg);
	}

	private boolean sendSettingsRetrieveRequest(String appID, int version) {
		TMsg msg = new TMsg("R");
		msg.addTag("APPID", appID);
		msg.addTag("VERSION", version);
		return sendMsg(msg);
	}

	private boolean sendSpecificSettingsRetrieveRequest(String appID, Date time) {
		TMsg msg = new TMsg("R");
		msg.addTag("APPID", appID);
		msg.addTag("TIME", time.getTime());
		return sendMsg(msg);
	}

	private boolean sendSettingsListRetrieveRequest(String appID) {
		TMsg msg = new TMsg("W");
		msg.addTag("APPID", appID);
		return sendMsg(msg);
	}

	private boolean sendPropsRetrieveRequest(String appID) {
		// Older servers cannot serve props, so the listeners get an empty result at once and false
		// tells the run loop to move straight to the next request instead of waiting for a reply.
		if (serverProtocolVersion < 4) {
			fireLoginUpdatePropsRetrieve(0, null, new Props(appID, null));
			return false;
		}
		TMsg msg = new TMsg("O");
		msg.addTag("APPID", appID);
		return sendMsg(msg);
	}

	private boolean sendServersRequest() {
		TMsg msg = new TMsg("N");
		return sendMsg(msg);
	}

	private boolean sendPasswordChangeRequest(char[] oldPassword, char[] newPassword) {
		TMsg msg = new TMsg("P");
		msg.addTag("OLDPASS",
				filterForbiddenCharacters(new String(oldPassword), LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN));
		msg.addTag("NEWPASS",
				filterForbiddenCharacters(new String(newPassword), LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN));
		// The char array is kept by reference, so the stored value is whatever the array holds
		// when the reply arrives.
		lastPasswordChange = newPassword;
		return sendMsg(msg);
	}

	/**
	 * Prefers the username from the login reply over the one used to connect, and stores the
	 * result in lastLoginAuth for later reconnections before telling the listeners.
	 */
	private void handleCookie(TMsgParser mp) {
		String cookie = mp.getTag("COOKIE");
		LoginAuth loginAuth = new LoginAuth(newUsername == null ? username : newUsername, newAuthData, newToken,
				cookie);
		lastLoginAuth = loginAuth;
		fireLoginUpdateCookie(loginAuth);
	}

	private void handleSettingsRetrieve(TMsgParser mp) {
		// A reply that does not match a recorded retrieve request is only logged, and clearing the
		// fields below makes a second unsolicited reply hit this branch too.
		if (lastSettingsRetrieveRequestAppID == null) {
			logger.warning("LoginNetHandler.handleSettingsRetrieve(): Settings retrieved seemingly without associated request!");
			return;
		}

		String requestedAppID = lastSettingsRetrieveRequestAppID;
		Date requestedTime = lastSettingsRetrieveRequestTime;

		lastSettingsRetrieveRequestAppID = null;
		lastSettingsRetrieveRequestTime = null;

		// Missing tags fall back to the request: the appID and time that were asked for, error 0
		// and version 14; errorText is read only when error is non-zero.
		int error = mp.getTagAsInt("ERROR", 0);
		String errorText = (error == 0) ? null : mp.getTag("ERRORTEXT");
		String appID = mp.getTag("APPID", requestedAppID);
		int version = mp.getTagAsInt("VERSION", 14);
		Date time = mp.getTagAsDate("TIME", requestedTime);
		String name = mp.getTag("NAME");
		byte[] settingsData = mp.getTagAsBytes("SETTINGS");
		// The latest flag is true only for a retrieve without a time, where requestedTime is null.
		Settings settings = new Settings(appID, version, time, name, (requestedTime == null), settingsData);

		fireLoginUpdateSettingsRetrieve(error, errorText, settings);
	}

	/**
	 * Reads SIZE entries from indexed tags; with SIZE 2 it reads VERSION.0, TIME.0, NAME.0, then
	 * VERSION.1, TIME.1, NAME.1, and keeps the server's order.
	 */
	private void handleSettingsListRetrieve(TMsgParser mp) {
		String appID = mp.getTag("APPID");
		int size = mp.getTagAsInt("SIZE");
		List<SettingsListItem> settingsList = new ArrayList<SettingsListItem>();
		for (int i = 0; i < size; ++i) {
			int version = mp.getTagAsInt("VERSION." + i);
			Date time = mp.getTagAsDate("TIME." + i);
			String name = mp.getTag("NAME." + i);
			SettingsListItem sli = new SettingsListItem(version, time, name);
			settingsList.add(sli);
		}
		fireLoginUpdateSettingsList(appID, settingsList);
	}

	private void handleConnectHandlerProtocol(final TMsgParser mp) {
		// The protocol value is written to MenuFactory on the Swing event thread; the parser is
		// captured so the tag is read there.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				MenuFactory.loginServerProtocolVersion = mp.getTagAsInt("PROTOCOL");
			}
		});
	}

	private void handleSettingsStore(TMsgParser mp) {
		fireLoginUpdateSettingsStore(mp.getTagAsInt("ERROR"), mp.getTag("ERRORTEXT"));
	}

	private void handleSettingsDelete(TMsgParser mp) {
		fireLoginUpdateSettingsDelete(mp.getTagAsInt("ERROR"), mp.getTag("ERRORTEXT"));
	}

	private void handleSettingsRename(TMsgParser mp) {
		fireLoginUpdateSettingsRename(mp.getTagAsInt("ERROR"), mp.getTag("ERRORTEXT"));
	}

	/**
	 * An absent PROPS tag gives an empty Properties object; a load failure is logged and whatever
	 * was read before the failure is kept.
	 */
	private void handlePropsRetrieve(TMsgParser mp) {
		int error = mp.getTagAsInt("ERROR", 0);
		String errorText = (error == 0) ? null : mp.getTag("ERRORTEXT");
		String appID = mp.getTag("APPID", null);
		Properties properties = new Properties();
		byte[] propertyBytes = mp.getTagAsBytes("PROPS");
		if (propertyBytes != null) {
			InputStream is = new ByteArrayInputStream(propertyBytes);
			try {
				properties.load(is);
			} catch (IOException e) {
				logger.log(Level.WARNING, "THROW", e);
			}
		}
		Props props = new Props(appID, properties);

		fireLoginUpdatePropsRetrieve(error, errorText, props);
	}

	/**
	 * The singular tag is preferred and the plural one used only when the singular is absent;
	 * either result may still be null.
	 */
	private void handleServers(TMsgParser mp) {
		String qs = mp.getTag("QUOTESERVER");
		if (qs == null)
			qs = mp.getTag("QUOTESERVERS");

		String ts = mp.getTag("TRADESERVER");
		if (ts == null)
			ts = mp.getTag("TRADESERVERS");
		fireLoginUpdateServers(qs, ts, mp.getTag("ALERTSERVERS"), mp.getTag("SERVERID"));
	}

	/**
	 * A missing ERROR tag means success; a non-numeric one throws, which the run loop treats as a
	 * connection error and reconnects.
	 */
	private void handlePasswordChange(TMsgParser mp) {
		int errornum;
		String error = mp.getTag("ERROR");
		if (error == null) {
			errornum = 0;
		} else {
			errornum = Integer.parseInt(error);
		}
		String errortext = mp.getTag("ERRORTEXT");

		// Saving the new password makes later reconnects through processRequests log in with it.
		if (errornum == 0) {
			lastPassword = new String(lastPasswordChange);
		}

		if (errornum == 0) {
			errortext = null;
		} else if (errortext == null) {
			errortext = Messages.getString("LoginNetHandler.unknownErrorText");
		}

		fireLoginUpdatePasswordChange(errornum, errortext);
	}

	@Override
	protected NetStatus stat() {
		return netStatus;
	}

	@Override
	protected void sendPing() {}

	/**
	 * Connects, logs in and serves queued requests until the queue is empty or a quit is
	 * requested; errors inside an established session lead to a reconnect after two seconds, while
	 * errors while connecting or sending the protocol end the thread.
	 */
	public void run() {
		// Default closing text, replaced by the server's quit text or an error message on the way
		// out.
		String diemsg = Messages.getString("LoginNetHandler.loggedOutMessageText");
		boolean kicked = false;
		boolean dienow = false;

		// Stays -1 unless a quit path, a server quit before login, or the outer error handler sets
		// it, and is passed to the closed connection state.
		int exitStatusCode = -1;

		try {
			while (!dienow) {
				doConnect(XTPMain.net_loginTimeout);
				// The socket timeout makes a stalled readLine throw, which the inner handler
				// treats as a connection error.
				getSocket().setSoTimeout(XTPMain.net_loginTimeout);
				getSocket().setTcpNoDelay(XTPMain.net_login_noDelay);
				Object[] args = getSessionInfo();
				netStatus.setLatencyInfo(
						MessageFormat.format(Messages.getString("LoginNetHandler.latencyInfoFormat"), args));

				if (!sendProtocol(CLIENT_PROTOCOL_VERSION)) {
					throw new RuntimeException(
							Messages.getString("LoginNetHandler.unableToSendProtocolMessageText"));
				}

				// Starts true so nothing but a password change can be sent until the login reply
				// says otherwise through CHANGEPW.
				boolean passwordChangeRequired = true;

				try {
					while (!dienow) {
						// Requests are sent only once the login has set the status to ready; until
						// then the loop only reads replies.
						if (netStatus.isReady()) {
							boolean requestsHandled = false;
							// Loops until one request has actually been sent or a quit has been
							// issued, because perform may return false to skip a request that
							// needed no reply.
							while (!requestsHandled) {
								// An outside die request wins over any queued work and ends the
								// session with its error code.
								if (immediateQuitRequest != null) {
									sendQuit(immediateQuitRequest.error, immediateQuitRequest.errorTextOrClientSource);
									dienow = requestsHandled = true;
									exitStatusCode = immediateQuitRequest.error;
								} else {
									synchronized (loginRequests) {
										LoginRequest req = null;
										// Takes the first eligible request; with CHANGEPW set and
										// a queue of a settings store followed by a password
										// change, only the password change is removed and the
										// store stays queued.
										for (int i = 0; i < loginRequests.size(); ++i) {
											LoginRequest nextReq = loginRequests.get(i);
											if (!passwordChangeRequired || nextReq instanceof LoginPasswordChangeRequest) {
												loginRequests.remove(i);
												req = nextReq;
												break;
											}
										}
										// No eligible request left means the session is finished,
										// so the handler logs out with code 0 and the thread ends
										// once the next reply or error arrives.
										if (req == null) {
											sendQuit(0, null);
											dienow = requestsHandled = true;
											exitStatusCode = 0;
										} else if (req.perform(this)) {
											// Processed.
											requestsHandled = true;
										}
									}
								}
							}
						}
						// Blocks for exactly one reply per pass, which keeps requests and replies
						// in step.
						String l = readLine();
						if (l == null) {
							throw new RuntimeException(Messages.getString("LoginNetHandler.disconnectedMessageText"));
						}
						stat().getStatistics().addReceived(System.currentTimeMillis(), l.length());
						TMsgParser mp = new TMsgParser(l);
						String cmd = mp.getSCmd();
						// A server quit always throws; before login it also sets dienow so the
						// thread ends instead of reconnecting, while after login the throw leads
						// to a reconnect.
						if ("Q".equals(cmd)) {
							int errorNum = mp.getTagAsInt("ERROR");
							if (errorNum == SERVERERROR_BAD_USERNAME_OR_PASSWORD) {
								kicked = true;
							}
							if (!netStatus.isLoggedIn()) {
								dienow = true;
								exitStatusCode = errorNum;
							}
							diemsg = mp.getTag("ERRORTEXT");
							// Without ERRORTEXT, a non-zero ERROR becomes an unknown-error text
							// with the code filled in, and a missing or zero ERROR gives the
							// normal logged-out text.
							if (diemsg == null) {
								diemsg = mp.getTag("ERROR");
								if (diemsg != null && !"0".equals(diemsg)) {
									diemsg = MessageFormat.format(
											Messages.getString("LoginNetHandler.unknownErrorMessageFormat"), diemsg);
								} else {
									diemsg = Messages.getString("LoginNetHandler.loggedOutMessageText");
								}
							}
							throw new RuntimeException(diemsg);
						} else if ("V".equals(cmd)) {
							// The protocol reply is the trigger for sending the login, so
							// serverProtocolVersion is known when sendLogin picks a login method.
							handleProtocol(mp);
							handleConnectHandlerProtocol(mp);
							netStatus.setLastStatus(
									Messages.getString("LoginNetHandler.protocolNegotiatedStatusText"));
							if (!sendLogin()) {
								throw new RuntimeException(
										Messages.getString("LoginNetHandler.unableToSendLoginMessageText"));
							}
						} else if ("L".equals(cmd) || "LA".equals(cmd)) {
							// The username, authData and CHANGEPW flag are read after handleLogin;
							// the ready state is set only if handleLogin marked the session as
							// logged in.
							handleLogin(mp);
							newUsername = mp.getTag("USERNAME");
							newAuthData = mp.getTag("AUTHDATA");
							passwordChangeRequired = mp.getTagAsBoolean("CHANGEPW", false);
							fireLoginUpdateUser(newUsername, newAuthData, passwordChangeRequired);
							if (netStatus.isLoggedIn()) {
								netStatus.setLastStatus(Messages.getString("LoginNetHandler.readyStatusText"));
								netStatus.setConnState(NetStatus.CONNSTATE_READY);
							}
						} else if ("T".equals(cmd)) {
							handleCookie(mp);
						} else if ("S".equals(cmd)) {
							handleSettingsStore(mp);
						} else if ("C".equals(cmd)) {
							handleSettingsRename(mp);
						} else if ("D".equals(cmd)) {
							handleSettingsDelete(mp);
						} else if ("R".equals(cmd)) {
							handleSettingsRetrieve(mp);
						} else if ("W".equals(cmd)) {
							handleSettingsListRetrieve(mp);
						} else if ("O".equals(cmd)) {
							handlePropsRetrieve(mp);
						} else if ("N".equals(cmd)) {
							handleServers(mp);
						} else if ("P".equals(cmd)) {
							handlePasswordChange(mp);
						}
					}
				} catch (Exception e) {
					// A failure after dienow was set, such as the server quit before login, ends
					// the outer loop and goes straight to the closing steps.
					if (dienow)
						break;
					logger.log(Level.WARNING, "THROW", e);
					String msg = MessageFormat.format(Messages.getString("LoginNetHandler.errorMessageFormat"),
							Util.getExceptionMessage(e));
					// The socket is closed and the state set to closed before the two-second
					// pause, after which the outer loop connects again with the same queue.
					closeSocket();
					netStatus.setLastStatus(msg);
					netStatus.setLatencyInfo(msg);
					diemsg = null;
					netStatus.setConnState(NetStatus.CONNSTATE_CLOSED, exitStatusCode);
					sleep(2000);
				}
			}
		} catch (Throwable e) {
			// Only when the thread dies unexpectedly are queued requests told about the failure
			// and dropped, so windows waiting on a store or password change get an answer.
			if (!dienow) {
				exitStatusCode = getExitStatusCodeForThrowable(e);
				logger.log(Level.WARNING, "THROW", e);
				diemsg = MessageFormat.format(Messages.getString("LoginNetHandler.errorMessageFormat"),
						Util.getExceptionMessage(e));
				synchronized (loginRequests) {
					for (LoginRequest lr : loginRequests) {
						lr.notifyConnectionFailed();
					}
					loginRequests.clear();
				}
			}
		}
		// A bad-credentials quit shuts the whole client network down through LoginManager after
		// this handler's own cleanup is logged.
		if (kicked) {
			LoginManager.killNetwork(Messages.getString("LoginNetHandler.kickedKillNetworkMessageText"), 0);
		}
		logger.info("Closing connection (dieNow=" + dienow + ", kicked=" + kicked + "): " + diemsg);
		// Runs on every exit path and resets the shared status, so the next handler starts from
		// closed state with fresh statistics.
		closeSocket();
		netStatus.setLastStatus(diemsg);
		netStatus.setLatencyInfo(diemsg);
		netStatus.resetStatistics();
		netStatus.setConnState(NetStatus.CONNSTATE_CLOSED, exitStatusCode);

	}

	/**
	 * The flag is checked only when the connection is ready and a request is about to be chosen,
	 * so a thread blocked in readLine sees it after the next reply or timeout.
	 */
	@Override
	protected void die(int error, String errorTextOrClientSource) {
		// This may be called by another thread, so just set a variable
		immediateQuitRequest = new LoginImmediateQuitRequest(error, errorTextOrClientSource);
	}

	/**
	 * perform returns true once a message is sent and a reply should be read; false makes the run
	 * loop try the next queued request right away. notifyConnectionFailed is called for each
	 * request still queued when the thread dies on an error.
	 */
	public interface LoginRequest {
		boolean perform(LoginNetHandler lnh);

		void notifyConnectionFailed();
	}

	/**
	 * Callbacks are invoked on the network thread, not the Swing event thread, so implementations
	 * that touch the user interface must hand the work over themselves.
	 */
	public interface LoginListener {
		/**
		 * @param username
		 *        the logged-in user.
		 * @param authData
		 *        can be null.
		 * @param passwordChangeRequired
		 *        if a password change is required.
		 */
		void loginUpdateUser(String username, String authData, boolean passwordChangeRequired);

		void loginUpdateCookie(LoginAuth loginAuth);

		void loginUpdateSettingsRetrieve(int error, String errorText, Settings settings);

		void loginUpdateSettingsStore(int error, String errorText);

		void loginUpdateSettingsDelete(int error, String errorText);

		void loginUpdateSettingsRename(int error, String errorText);

		void loginUpdateSettingsList(String appID, List<SettingsListItem> settingsList);

		void loginUpdateServers(String quoteServer, String tradeServer, String alertServer, String serverID);

		void loginUpdatePropsRetrieve(int error, String errorText, Props props);

		void loginUpdatePasswordChange(int error, String errorText);
	}
}
