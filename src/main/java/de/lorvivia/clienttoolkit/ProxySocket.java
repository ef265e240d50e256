package de.lorvivia.clienttoolkit;

import de.lorvivia.toolkit.Base64;
import de.lorvivia.toolkit.HostInfo;
import de.lorvivia.toolkit.SSLHelper;
import de.lorvivia.toolkit.SettingsLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class supports connecting to a server directly or via HTTPS or HTTP forwarders.
 * 
 */
public class ProxySocket {

	private static final Logger logger = Logger.getLogger(ProxySocket.class
			.getName());

	/** System property key for enabling or disabling direct connections */
	public static final String PROXY_DIRECT_ENABLED_KEY = "tbmx.client.proxy.direct.enabled";

	/** System property key for enabling or disabling HTTPS proxy connections */
	public static final String PROXY_HTTPS_ENABLED_KEY = "tbmx.client.proxy.https.enabled";

	/** System property key for specifying HTTPS forwarders. */
	public static final String PROXY_HTTPS_FORWARDERS_KEY = "tbmx.client.proxy.https.forwarders";

	/** System property key for specifying the HTTPS forwarder version (default 1). */
	public static final String PROXY_HTTPS_FORWARDER_VERSION_KEY = "tbmx.client.proxy.https.forwarder.version";

	/** System property key for enabling or disabling HTTP proxy connections */
	public static final String PROXY_HTTP_ENABLED_KEY = "tbmx.client.proxy.http.enabled";

	/** System property key for specifying HTTP forwarders. */
	public static final String PROXY_HTTP_FORWARDERS_KEY = "tbmx.client.proxy.http.forwarders";

	/**
	 * System property key for specifying the HTTP forwarder base URL. Only used
	 * if {@link #PROXY_HTTP_FORWARDERS_KEY} is not set.
	 */
	public static final String PROXY_HTTP_FORWARDER_KEY = "tbmx.client.proxy.http.forwarder";

	/** System property key for defining the network interface to be used to connect */
	public static final String NET_BIND_KEY = "tbmx.client.net.bind";

	/** Default version of HTTPS forwarder protocol to use */
	public static final int DEFAULT_HTTPS_FORWARDER_VERSION = 1;

	/** Highest supported version of HTTPS forwarder protocol */
	public static final int MAX_HTTPS_FORWARDER_VERSION = 2;

	private static final int DEFAULT_HTTP_PORT = 80;

	private static final int DEFAULT_HTTPS_PORT = 443;

	/** Path component appended to HTTP forwarder URLs */
	private static final String PROXY_HTTP_FORWARDER_VERSION = "v3";

	private static final String DEFAULT_PROXY_FORWARDERS = "forwarder1.example";

	/**
	 * A simple enumeration to indicate how the connection was established
	 */
	public static enum ForwarderType {
		DIRECT, HTTPS, HTTP
	};

	/**
	 * Pack proxy connection info into a simple structure so it can be passed
	 * around and be filled in by this class.
	 */
	static public class ForwarderInfo {

		/** How the connection was made */
		public ForwarderType type;

		/**
		 * Optional name of forwarder used, or null if connection was direct
		 */
		public String forwarder;

		private static void setProxyInfo(ForwarderInfo forwarderInfo,
				ForwarderType type, String forwarder) {
			if (forwarderInfo == null)
				return;

			forwarderInfo.type = type;
			forwarderInfo.forwarder = forwarder;
		}

		@Override
		public String toString() {
			if (type != null) {
				switch (type) {
				case DIRECT:
					return CTMessages.getString("ProxySocket.directConectionTypeText");
					
				case HTTPS:
					return MessageFormat.format(CTMessages.getString("ProxySocket.httpsConectionTypeFormat"), forwarder);
					
				case HTTP:
					return MessageFormat.format(CTMessages.getString("ProxySocket.httpConectionTypeFormat"), forwarder);
					
				}
			}

			return CTMessages.getString("ProxySocket.unknownConectionTypeText");
		}

	}

	private static String proxyAuth;

	private static boolean didInstallAuthenticator;

	private static boolean settingsInitialised;

	/**
	 * True if a direct socket connection has ever been established by this
	 * process. While true, direct connections are always attempted and
	 * forwarders are not used.
	 */
	private static boolean directConnectionSucceededOnce;

	/**
	 * True if a proxy or forwarder connection has ever been established. This
	 * is used by the proxy logic to skip the direct connection attempts in
	 * future to speed up connection.
	 */
	private static boolean forwardedConnectionSucceededOnce;

	// Settings from System properties
	private static boolean directConnectionEnabled;
	private static boolean httpsConnectionEnabled;
	private static HostInfo httpsForwarders;
	private static int httpsForwarderVersion;
	private static final Map<String, InetSocketAddress> httpsProxyAddrByForwarderHost = new HashMap<String, InetSocketAddress>();
	private static boolean httpConnectionEnabled;
	private static HostInfo httpForwarders;

	/**
	 * Returns the IP or hostname that should be used as the local address when
	 * making a connection of the given type
	 */
	private static String getBindString(NetStatus.NetType netType) {
		return System.getProperty(NET_BIND_KEY + "." + netType, System
				.getProperty(NET_BIND_KEY));
	}

	/**
	 * Read the system property settings
	 */
	private synchronized static void initSettings() {
		if (settingsInitialised)
			return;

		// The HTTPS forwarder list defaults to DEFAULT_PROXY_FORWARDERS when the property is
		// unset; an empty value leaves httpsForwarders null, which turns HTTPS forwarding off.
		final String httpsForwardersStr = System.getProperty(
				PROXY_HTTPS_FORWARDERS_KEY, DEFAULT_PROXY_FORWARDERS);

		if (httpsForwardersStr != null && !httpsForwardersStr.isEmpty()) {
			httpsForwarders = new HostInfo();
			httpsForwarders.parse(DEFAULT_HTTPS_PORT, httpsForwardersStr);
		}

		// Only values above the maximum are clamped. Zero, negative or other values below 2 fall
		// through to the version 1 handshake, because that path only tests for version 2.
		httpsForwarderVersion = Integer.getInteger(
				PROXY_HTTPS_FORWARDER_VERSION_KEY,
				DEFAULT_HTTPS_FORWARDER_VERSION);
		if (httpsForwarderVersion > MAX_HTTPS_FORWARDER_VERSION) {
			logger
					.warning("Unknown HTTPS forwarder version specified in "
							+ PROXY_HTTPS_FORWARDER_VERSION_KEY
							+ ": "
							+ httpsForwarderVersion
							+ " (using "
							+ MAX_HTTPS_FORWARDER_VERSION
							+ " instead)");
			httpsForwarderVersion = MAX_HTTPS_FORWARDER_VERSION;
		}

		// The list setting wins over the single URL setting. If neither is set, the default
		// forwarders are used; an empty single URL disables HTTP forwarding.
		String httpForwardersStr = System.getProperty(
				PROXY_HTTP_FORWARDERS_KEY, null);
		if (httpForwardersStr == null) {
			// fall back to the single httpForwarder URL setting
			final String httpForwarderStr = System.getProperty(
					PROXY_HTTP_FORWARDER_KEY, null);
			if (httpForwarderStr == null) {
				httpForwardersStr = DEFAULT_PROXY_FORWARDERS;
			} else if (httpForwarderStr.isEmpty()) {
				httpForwardersStr = httpForwarderStr;
			} else {
				// get the hostname from the URL
				final Pattern P_FORWARDER_SPEC = Pattern.compile("^(?:http://([a-z:0-9@.-]*)/)?/*v[0-9]*", Pattern.CASE_INSENSITIVE);
				final Matcher mFS = P_FORWARDER_SPEC.matcher(httpForwarderStr);
				if (mFS.matches())
					httpForwardersStr = mFS.group(1);
			}
		}

		if (httpForwardersStr != null && !httpForwardersStr.isEmpty()) {
			httpForwarders = new HostInfo();
			httpForwarders.parse(DEFAULT_HTTP_PORT, httpForwardersStr);
		}

		directConnectionEnabled = SettingsLoader.getBoolean(
				PROXY_DIRECT_ENABLED_KEY, true);
		httpsConnectionEnabled = SettingsLoader.getBoolean(
				PROXY_HTTPS_ENABLED_KEY, true);
		// HTTP forwarding is off unless enabled explicitly, while direct and HTTPS default to on.
		httpConnectionEnabled = SettingsLoader.getBoolean(
				PROXY_HTTP_ENABLED_KEY, false);

		logger.config("Direct connection: enabled=" + directConnectionEnabled);
		logger.config("Via HTTPS CONNECT: enabled=" + httpsConnectionEnabled
				+ ", forwarders=" + httpsForwardersStr
				+ ", forwarderVersion=" + httpsForwarderVersion);
		logger.config("Via HTTP: enabled=" + httpConnectionEnabled
				+ ", forwarders=" + httpForwardersStr);

		// Each pass advances the HostInfo rotation once, so numHosts() passes visit every
		// forwarder once. The map is keyed by HostSpec.toString(), and connectSocket looks it up
		// with the same string.
		if (httpsConnectionEnabled && httpsForwarders != null) {
			for (int i = 0; i < httpsForwarders.numHosts(); i++) {
				final String forwarderHost = getNextForwarderHost(httpsForwarders);
				final InetSocketAddress httpsProxyAddr = findPossibleProxy("https", forwarderHost);
				if (httpsProxyAddr != null) {
					httpsProxyAddrByForwarderHost.put(forwarderHost,
							httpsProxyAddr);
				}

				logger.config("HTTPS proxy configured for " + forwarderHost
						+ ": "
						+ (httpsProxyAddr == null ? "<None>" : httpsProxyAddr));
			}
		}

		// This is set last so a failure part way through leaves settings uninitialised and the
		// next call reads them again.
		settingsInitialised = true;
	}

	/**
	 * Finds an HTTP proxy on the configured host and port
	 * 
	 * @param protocol http or https
	 * @param proxyForwarder host[:port]
	 * @return a {@link InetSocketAddress} representing the proxy to use, or
	 *         null if we're not configured to use an HTTP proxy
	 */
	private static InetSocketAddress findPossibleProxy(String protocol,
			String proxyForwarder) {
		if (proxyForwarder == null)
			return null;

		final URI targetURI;
		try {
			targetURI = new URI(protocol + "://" + proxyForwarder + "/");
		} catch (URISyntaxException urise) {
			logger.log(Level.WARNING,
					"Problem creating URI for proxyForwarder \""
							+ proxyForwarder + "\"", urise);
			return null;
		}

		return findPossibleProxy(targetURI);
	}

	/**
	 * Finds an HTTP proxy on the configured host and port
	 * 
	 * @param targetURI
	 *            the target URL to connect to
	 * @return a {@link InetSocketAddress} representing the proxy to use, or
	 *         null if we're not configured to use an HTTP proxy
	 */
	private static InetSocketAddress findPossibleProxy(URI targetURI) {
		if (targetURI == null)
			return null;

		// Ask the default ProxySelector for an HTTP proxy
		final List<Proxy> ps = ProxySelector.getDefault().select(targetURI);
		for (Proxy p : ps) {
			if (p.type() == Proxy.Type.HTTP) {
				final SocketAddress proxyAddress = p.address();
				if (proxyAddress instanceof InetSocketAddress) {
					InetSocketAddress proxyInetAddress = (InetSocketAddress) proxyAddress;
					// An unresolved address is rebuilt so that name resolution is attempted now,
					// before it is cached for later connects.
					if (proxyInetAddress.isUnresolved()) {
						proxyInetAddress = new InetSocketAddress(proxyInetAddress
								.getHostName(), proxyInetAddress.getPort());
					}

					return proxyInetAddress;
				}
			}
		}

		return null;
	}

	/**
	 * This advances the rotation of the shared HostInfo, so successive calls return successive
	 * hosts.
	 */
	private static String getNextForwarderHost(HostInfo hostInfo) {
		final HostInfo.HostSpec hostSpec = hostInfo.nextHost();
		return hostSpec.toString();
	}

	/**
	 * Reset the proxy state causing this class to attempt a direct connect next
	 * time, instead of trying a proxy.
	 */
	public static void resetProxyState() {
		// The direct-success flag is left as is, so once a direct connection has worked,
		// forwarders stay unused.
		forwardedConnectionSucceededOnce = false;
	}

	/**
	 * Connect to the specified host and port. This would normally be connected
	 * directly, but may instead be forwarded via an HTTP CONNECT request
	 * 
	 * @param host host to connect to
	 * @param port port to connect on
	 * @return a Socket connected to the remote.
	 * @throws IOException
	 *             thrown if the connection could not be made via any method.
	 */
	public static Socket connectSocket(NetStatus.NetType netType, String host,
			int port, int timeout) throws IOException {
		return connectSocket(netType, host, port, timeout, null);
	}

	/**
	 * Connect to the specified host and port. This would normally be connected
	 * directly, but may instead be forwarded via an HTTP CONNECT request
	 * 
	 * @param host
	 *            host to connect to
	 * @param port
	 *            port to connect on
	 * @return a Socket connected to the remote.
	 * @throws IOException
	 *             thrown if the connection could not be made via any method.
	 */
	public static Socket connectSocket(NetStatus.NetType netType, String host,
			int port, int timeout, ForwarderInfo proxyInfo) throws IOException {
		initSettings();

		final boolean httpsPotentiallyAvailable = httpsConnectionEnabled
				&& httpsForwarders != null;
		final boolean httpPotentiallyAvailable = httpConnectionEnabled
				&& httpForwarders != null;

		final String logPrefix = "NetHandler (" + netType + ") connection to "
				+ host + ":" + port + ": ";

		// First, try connecting directly
		if (directConnectionEnabled
				&& (directConnectionSucceededOnce || !forwardedConnectionSucceededOnce)) {
			logger.info(logPrefix + "Attempting direct connection");
			try {
				// A failure is expected when a proxy was detected and direct has never worked. The
				// timeout is then capped at 10 s, so 30000 becomes 10000, while 5000 stays 5000.
				boolean failureLikely = !directConnectionSucceededOnce
						&& !httpsProxyAddrByForwarderHost.isEmpty();

				// if we need to use a proxy, and we haven't used one before,
				// trying a direct connection is likely to fail so limit the
				// timeout to 10 seconds
				int realTimeout = failureLikely ? Math.min(timeout, 10000)
						: timeout;
				Socket s = connectSocketDirect(netType, host, port, realTimeout);
				directConnectionSucceededOnce = true;
				ForwarderInfo.setProxyInfo(proxyInfo, ForwarderType.DIRECT,
						null);
				return s;
			} catch (IOException ioe) {
				logger.log(Level.INFO, logPrefix + "Direct connection failed.",
						ioe);
			}
		}

		// Next, if we need to try put the connection through a proxy, attempt
		// to do so
		if (!directConnectionSucceededOnce) {
			if (httpsPotentiallyAvailable) {
				// A clone is iterated so concurrent connects do not share or disturb the rotation
				// of the static list.
				final HostInfo httpsForwarders = ProxySocket.httpsForwarders
						.clone();

				for (int i = httpsForwarders.numHosts(); i > 0; i--) {
					final HostInfo.HostSpec forwarderHost = httpsForwarders.nextHost();
					final InetSocketAddress httpsProxyAddr = httpsProxyAddrByForwarderHost
							.get(forwarderHost.toString());
					final String logProxyString = httpsProxyAddr == null ? "<None>"
							: httpsProxyAddr.toString();
					logger.info(logPrefix
							+ "Attempting to connect via HTTPS forwarder "
							+ forwarderHost + " (proxy: " + logProxyString
							+ ")");

					try {
						final Socket s = connectSocketViaHTTPSForwarder(
								netType, host, port, forwarderHost,
								httpsProxyAddr, timeout);
						// A null result means the TLS layer could not be set up, so the next
						// forwarder is tried.
						if (s == null) {
							continue;
						}

						forwardedConnectionSucceededOnce = true;
						ForwarderInfo.setProxyInfo(proxyInfo,
								ForwarderType.HTTPS, forwarderHost.toString());
						return s;
					} catch (IOException ioe) {
						final String message = logPrefix
								+ "Connection via HTTPS CONNECT failed.";
						// Check for MitM errors
						if (ioe instanceof SSLHandshakeException
								&& ioe.getCause() instanceof CertificateException) {
							logger
									.info(message
											+ " The certificate used was not trusted, possibly due to a MitM proxy.");
						} else {
							logger.log(Level.INFO, message, ioe);
						}
					}
				}
			}
			if (httpPotentiallyAvailable) {
				final HostInfo httpForwarders = ProxySocket.httpForwarders
						.clone();

				// Each host in the clone is tried once. A malformed URL is an IOException, so it
				// only skips that host.
				for (int i = httpForwarders.numHosts(); i > 0; i--) {
					try {
						final URL httpForwarder = new URL(
								"http://"
										+ getNextForwarderHost(httpForwarders)
										+ "/" + PROXY_HTTP_FORWARDER_VERSION);
						logger.info(logPrefix
								+ "Attempting to connect via HTTP forwarder "
								+ httpForwarder);
						final Socket s = connectSocketViaHTTPForwarder(
								httpForwarder, host, port);
						if (s == null) {
							continue;
						}

						forwardedConnectionSucceededOnce = true;
						ForwarderInfo.setProxyInfo(proxyInfo,
								ForwarderType.HTTP, httpForwarder.toString());
						return s;
					} catch (IOException ioe) {
						logger
								.log(Level.INFO, logPrefix
										+ "Connection via HTTP failed", ioe);
					}
				}
			}
		}

		// This is reached when every enabled route failed, or when direct was used before and
		// failed again.
		throw new ConnectException("Failed to connect");
	}

	/**
	 * Attempt to connect to host:port using an HTTP forwarder
	 * 
	 * @param httpForwarder httpForwarder
	 * @param host host to connect to
	 * @param port port to connect on
	 * @return a forwarder socket if successful
	 * @throws IOException thrown if the connection fails
	 */
	private static Socket connectSocketViaHTTPForwarder(
			final URL httpForwarder, String host, int port) throws IOException {
		return new HTTPProxySocket(httpForwarder, host, port);
	}

	/**
	 * Attempt to connect to host:port directly
	 * 
	 * @param netType NetHandler type for proper logging
	 * @param host host to connect to
	 * @param port port to connect on
	 * @param timeout Connection timeout
	 * @return a connected socket if successful
	 * @throws IOException
	 *             thrown if the connection fails
	 */
	private static Socket connectSocketDirect(NetStatus.NetType netType,
			String host, int port, int timeout) throws IOException {
		Socket s = new Socket();

		Util.maybeBindSocket(s, getBindString(netType));

		s.connect(new InetSocketAddress(host, port), timeout);

		return s;
	}
	
	/**
	 * Attempt to connect to host:port using an HTTPS forwarder
	 * 
	 * @param netType NetHandler type for proper logging
	 * @param host host to connect to
	 * @param port port to connect on
	 * @param httpsForwarder httpsForwarder
	 * @param httpsProxyAddr httpsProxyAddr
	 * @param timeout timeout
	 * @return a forwarder socket if successful
	 * @throws IOException thrown if the connection fails
	 */
	private static Socket connectSocketViaHTTPSForwarder(
			NetStatus.NetType netType, String host, int port,
			HostInfo.HostSpec httpsForwarder, InetSocketAddress httpsProxyAddr,
			int timeout) throws IOException {
		return connectSocketViaHTTPSForwarder(Util.getClientInfo().getClass(),
				netType, host, port, httpsForwarder, httpsProxyAddr, timeout);
	}

	/**
	 * Attempt to connect to host:port using an HTTPS forwarder
	 * 
	 * @param netType NetHandler type for proper logging
	 * @param host host to connect to
	 * @param port port to connect on
	 * @param httpsForwarder httpsForwarder
	 * @param httpsProxyAddr httpsProxyAddr
	 * @param timeout timeout
	 * @return a forwarder socket if successful
	 * @throws IOException
	 *             thrown if the connection fails
	 */
	private static Socket connectSocketViaHTTPSForwarder(Class<?> cl,
			NetStatus.NetType netType, String host, int port,
			HostInfo.HostSpec httpsForwarder,
			InetSocketAddress httpsProxyAddr, int timeout) throws IOException {
		StringBuilder response;
		String[] rp;
		int responseCode;

		Socket s = null;

		if (httpsProxyAddr != null) {

			// make proxy authorisation synchronised so we only have to
			// authorise once if user authorisation is required
			synchronized (ProxySocket.class) {

				while (true) {
					// A new socket is opened for each attempt, because the proxy's 407 reply
					// usually ends the exchange.
					s = new Socket();

					Util.maybeBindSocket(s, System.getProperty(NET_BIND_KEY));

					s.connect(httpsProxyAddr, timeout);
					OutputStream os = s.getOutputStream();
					InputStream is = s.getInputStream();

					String httpReq = "CONNECT " + httpsForwarder + " HTTP/1.1\r\n";

					if (proxyAuth != null) {
						httpReq += proxyAuth + "\r\n";
					}

					httpReq += "\r\n";

					os.write(httpReq.getBytes("ASCII"));

					response = new StringBuilder();

					// Reading stops at end of stream or at the blank line. Bytes after the headers
					// in the same read stay in the buffer and are not passed on.
					for (;;) {
						byte[] rb = new byte[1024];

						int rc = is.read(rb);
						if (rc <= 0)
							break;

						for (int c = 0; c < rc; c++) {
							if (rb[c] != '\r')
								response.append((char) rb[c]);
						}

						// Check if this is the end of the headers. Carriage
						// returns are stripped above, so an empty line shows
						// up as "\n\n".
						if (response.indexOf("\n\n") >= 0)
							break;
					}

					rp = response.toString().split(" ");

					if (logger.isLoggable(Level.FINE)) {
						logger.fine("NetHandler (" + netType
								+ "): Proxy response: " + response.toString());
					}

					// The status code is the second space-separated token of the status line, as
					// in "HTTP/1.1 200 Connection established". An empty or malformed reply throws
					// a runtime exception here, not an IOException.
					responseCode = Integer.parseInt(rp[1]);

					// Got what we wanted, proceed
					if (responseCode == 200) {
						logger.info("NetHandler (" + netType
								+ "): Proxy responded with code 200 (OK)");
						break;
					}

					if (responseCode == 407) {
						logger
								.info("NetHandler ("
										+ netType
										+ "): Proxy reponded with code 407 (Proxy Authentication Required)");

						// Proxy authentication required

						PasswordAuthentication auth = null;

						try {
							auth = Authenticator
									.requestPasswordAuthentication(
											httpsProxyAddr.getHostName(),
											httpsProxyAddr.getAddress(),
											httpsProxyAddr.getPort(), "HTTP",
											"Web Proxy", null);
						} catch (RuntimeException e) {
							logger.log(Level.WARNING,
									"NetHandler (" + netType
											+ "): Unexpected exception while trying to get username/password",
									e);
						}

						// When no credentials are available, the dialog authenticator is installed
						// once and the request is retried. A second failure gives up.
						if (auth == null) {
							proxyAuth = null;

							if (!didInstallAuthenticator) {
								logger
										.info("NetHandler ("
												+ netType
												+ "): Unable to get username/password - installing DialogAuthenticator");
								Authenticator
										.setDefault(new DialogAuthenticator());
								didInstallAuthenticator = true;
								// go back round the loop again to re-request
								// authentication
								continue;
							}

							logger
									.warning("NetHandler (" + netType
											+ "): Unable to get username/password even after installing DialogAuthenticator");
							throw new IOException(
									"Unable to get username/password to authenticate with proxy");
						}

						// These are Basic credentials: "user:pass" encoded as ISO-8859-1, then
						// Base64.
						String up = auth.getUserName() + ":"
								+ new String(auth.getPassword());
						proxyAuth = "Proxy-Authorization: Basic "
								+ Base64.encodeBytes(up.getBytes("ISO-8859-1"));

						continue;
					}

					// Got something other than authentication required - don't
					// understand, so give up
					throw new IOException("Proxy response: "
							+ response.toString().split("[\r\n]", 2)[0]);
				}
			}
		} else {
			s = new Socket();

			Util.maybeBindSocket(s, System.getProperty(NET_BIND_KEY));

			s.connect(new InetSocketAddress(httpsForwarder.hostname,
					httpsForwarder.port), timeout);
		}

		OutputStream os;
		InputStream is;

		int oldTimeout;

		try {
			// Set up the SSL connection on top of the forwarder socket
			SSLSocketFactory factory = SSLHelper.getSSLContext(cl)
					.getSocketFactory();
			// autoClose is true, so closing the TLS socket also closes the underlying tunnel
			// socket.
			s = factory.createSocket(s, host, port, true);

			oldTimeout = s.getSoTimeout();
			// The read timeout is held to at most 10 s while the forwarder's reply is awaited. A
			// socket timeout of 0 means no limit, so it is replaced too.
			if (oldTimeout <= 0 || oldTimeout > 10000)
				s.setSoTimeout(10000); // Set a sensible (10s) timeout whilst we
			// read this specific reply

			// Create the input/output streams
			os = s.getOutputStream();
			is = s.getInputStream();
		} catch (Exception e) {
			logger.log(Level.WARNING, "NetHandler (" + netType
					+ "): Couldn't set up SSL socket", e);
			return null;
		}

		if (httpsForwarderVersion == 2) {
			// V2 forwarders answer with a line that starts with "OK" on success.

			String fwmsg = "V2 TBMXC " + host + " " + port + "\n";
			os.write(fwmsg.getBytes());
			os.flush();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Each response should be a line
			for (;;) {
				// The reply is read one byte at a time so that nothing past the newline is
				// consumed from the stream.
				int b = is.read();
				if (b == -1)
					throw new IOException(
							"Unexpected end of stream while waiting for forwarder OK");

				baos.write(b);

				if (b == '\n')
					break;
			}

			String fwResponse = baos.toString("UTF-8")
					.replaceAll("[\\r\\n]+", "");

			if (!fwResponse.startsWith("OK")) {
				logger.warning("Proxy error response: " + fwResponse);
				throw new IOException("Forwarder responded with error");
			} else {
				logger.info("Proxy OK response: " + fwResponse);
			}

			// The original timeout is restored once the reply has been read.
			s.setSoTimeout(oldTimeout);
		} else {
			// Default to version 1

			String fwmsg = "TBMXC" + host + ":" + port + "\n";
			os.write(fwmsg.getBytes());

			// Version 1 has no reply to wait for, so the original timeout is restored.
			s.setSoTimeout(oldTimeout);
		}

		logger
				.info("NetHandler ("
						+ netType
						+ "): Forwarding of "
						+ host
						+ ":"
						+ port
						+ (httpsProxyAddr != null ? " via Proxy "
								+ httpsProxyAddr : " via forwarder "
								+ httpsForwarder) + " seems to be successful");

		return s;
	}
}
