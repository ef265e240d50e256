package de.lorvivia.clienttoolkit;

import de.lorvivia.toolkit.HostInfo;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

/**
 * Base class for a line based network connection thread that connects to one of several
 * configured hosts, sends and reads messages and can be pinged periodically.
 */
public abstract class NetHandler extends Thread {

	private static final Logger LOGGER = Logger.getLogger(NetHandler.class
            .getName());

	/**
	 * Pattern for removing forbidden characters from message strings: the character 0x02, <code>\r</code> and <code>\n</code>
	 */
	public static final Pattern DEFAULT_FORBIDDEN_CHARACTERS_PATTERN = Pattern.compile("[\u0002\r\n]");
	/**
	 * Pattern for removing forbidden characters from message strings: <code>|</code>, <code>\r</code> and <code>\n</code>
	 */
	public static final Pattern ALTERNATIVE_FORBIDDEN_CHARACTERS_PATTERN = Pattern.compile("[|\r\n]");
	/**
	 * Pattern for removing forbidden characters from message strings: the character 0x02, <code>|</code>, <code>\r</code> and <code>\n</code>
	 */
	public static final Pattern ALL_FORBIDDEN_CHARACTERS_PATTERN = Pattern.compile("[\u0002|\r\n]");

	/**
	 * Daemon thread that sends a ping to all registered handlers every 30 seconds.
	 */
	private static class PingThread extends Thread {
		public PingThread() {
			super("Ping Thread");
			setDaemon(true);
			Utility.startThread(PingThread.this);
		}

		public void run() {
			try {
				NetHandler pingArray[] = null;
				while(true) {
					Thread.sleep(30 * 1000);
					int i;
					synchronized (pingList) {
						int size = pingList.size();
						if(size == 0)
							continue;
						if(pingArray == null)
							pingArray = new NetHandler[size];
						pingArray = pingList.toArray(pingArray);
						i = 0;
					}
					for(; i<pingArray.length; i++) {
						NetHandler nh = pingArray[i];
						if(nh == null) break;
						try {
							nh.sendPing();
						} catch(Exception e) {
							synchronized (pingList) {
								pingList.remove(nh);
							}
						}
					}
				}
			} catch (Exception e) {
                LOGGER.log(Level.WARNING, "THROW", e);
			}
		}
	}

	private static List<NetHandler> pingList = new ArrayList<NetHandler>();
	private static Map<Class<? extends NetHandler>, HostInfo> hostInfoMap = Collections.synchronizedMap(new HashMap<Class<? extends NetHandler>, HostInfo>(3));

	static {
		new PingThread();
	}

	protected String type;
	protected String username;
	protected PrintWriter sw;
	protected BufferedReader sr;
	protected OutputStream logOutput;

	protected static byte[] parseBytes(String byteStr) {
		StringTokenizer tokenizer = new StringTokenizer(byteStr, ",");
		byte[] bytes = new byte[tokenizer.countTokens()];
		int index = 0;
		while (tokenizer.hasMoreTokens()) {
			bytes[index] = Byte.parseByte(tokenizer.nextToken());
			index++;
		}
		return bytes;
	}

	public static StringBuffer bytesToBuffer(byte[] bytes, StringBuffer sb) {
		for(int index = 0; index< bytes.length; index++) {
			if(index > 0)
				sb.append(',');
			sb.append(bytes[index]);
		}
		return sb;
	}

	public static StringBuilder bytesToBuilder(byte[] bytes, StringBuilder sb) {
		for(int index = 0; index< bytes.length; index++) {
			if(index > 0)
				sb.append(',');
			sb.append(bytes[index]);
		}
		return sb;
	}

	public static String filterForbiddenCharacters(String s, Pattern pattern) {
		return (s == null) ? null : pattern.matcher(s).replaceAll("");
	}

	protected abstract void doConnect(String hostname, int port, int timeout) throws Exception;

	/**
	 * Return the Socket to use for communication
	 * @return The Socket of this connection
	 */
	protected abstract Socket getSocket();

	protected int serverProtocolVersion = 0;

	/**
	 * Constructor
	 * @param type The type, used in the thread name and in log messages
	 * @param serverspec All the hosts to connect to 
	 * @param username The user name
	 * @param defaultport The default port for the type of the server
	 */
	public NetHandler(String type, String serverspec, String username, int defaultport) {
		super(type + "NetHandler");
		this.type = type;
		this.username = username;
		if(serverspec != null)
			getHostInfo().parse(defaultport, serverspec);
	}

	/**
	 * Internal method that closes the NetHandler connection in a safe way without throwing exceptions
	 */
	protected void closeSocket() {
		try {
			if(sw != null) {
				sw.close();
				sw = null;
			}
		} catch(Exception e) {}
		try {
			Socket socket = getSocket();
			if(socket != null)
				socket.close();
		} catch(Exception e) {}
	}

	/**
	 * Starts Logging the connection to this file
	 * @param file the file for logging
	 */
	public void startLogging(File file) {
		if (logOutput != null)
			return;
		try {
			logOutput = new FileOutputStream(file);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "NetHandler (" + type + "): Exception while creating FileOutputStream", e);
			logOutput = null;
		}
	}

	/**
	 * Handles the connection with a fallback to multiple servers to connect to
	 *
	 * @throws Exception if no hosts are specified or the last connection attempt fails
	 */
	protected void doConnect(int timeout) throws Exception {
		HostInfo hi = getHostInfo();
		int cnt = hi.numHosts();
		if(cnt == 0)
			throw new Exception("No hosts specified");
		hi.resetPossibly();
		for(int c=0;;c++) {
			try {
				HostInfo.HostSpec hs = hi.nextHost();
				LOGGER.info("NetHandler (" + type + "): Attempting connection to " + hs.hostname + ":" + hs.port + " for " + username);
				doConnect(hs.hostname, hs.port, timeout);
				return;
			} catch(Exception e) {
				if(c == cnt-1)
					throw e;
				LOGGER.log(Level.WARNING, "NetHandler (" + type + "): Exception during connection - will retry", e);
			}
		}
	}

	private HostInfo getHostInfo() {
		HostInfo hi = hostInfoMap.get(getClass());
		if(hi == null) {
			hi = new HostInfo();
			hostInfoMap.put(getClass(), hi);
		}
		return hi;
	}

	/**
	 * Internal method for sending a line to the server.
	 * <p>
	 * Also logs the line if logging is enabled
	 * @param s The String to send (will be followed by a line separator)
	 * @return Indicates if the send operation was successful or not
	 */
	protected boolean addOut(String s) {
		PrintWriter sw = this.sw;
		if (sw == null)
			return false;

		try {
			sw.println(s);
			stat().getStatistics().addTransmitted(System.currentTimeMillis(), s.length());
			if (logOutput != null) {
				logOutput.write((">> " + s + "\n").getBytes());
				logOutput.flush();
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "NetHandler (" + type + "): Exception during output", e);
			return false;
		}
	}

	/**
	 * Reads a line from the server. If a socket timeout occurs although at
	 * least one second of the configured timeout is left (measured with
	 * System.nanoTime()), the read is retried with the remaining time.
	 *
	 * @return the line read, or null at the end of the stream
	 */
	protected String readLine() throws IOException{
		String line = null;

		final long readStartNanos = System.nanoTime();
		final int originalSoTimeout = getSocket().getSoTimeout();
		boolean timeoutChanged = false;

		boolean success = false;
		while (!success) {
			try {
				line = sr.readLine();
				// SUCCESS
				success = true;
			} catch (SocketTimeoutException ste) {
				final long nanosElapsed = System.nanoTime() - readStartNanos;
				final int millisLeft = originalSoTimeout
						- (int) (nanosElapsed / 1000000L);
				if (millisLeft < 1000) {
					// OK, we timed out
					throw ste;
				}
				// assume the clock jumped and retry with the remaining time
				LOGGER.log(Level.WARNING, "Socket timeout with " + millisLeft
						+ "ms left (Windows time sync?), retrying...", ste);
				getSocket().setSoTimeout(millisLeft);
				timeoutChanged = true;
			}
		}

		if (timeoutChanged) {
			getSocket().setSoTimeout(originalSoTimeout);
		}

		if (logOutput != null) {
			logOutput.write(("<< " + line + "\n").getBytes());
			logOutput.flush();
		}

		if (line != null) {
			stat().getStatistics().addReceived(System.currentTimeMillis(), line.length());
		}

		return line;
	}

	/**
	 * Handles error conditions detected by the handler
	 *
	 * @param errorCode The error code
	 * @param errorText The error text
	 */
	protected abstract void die(final int errorCode, final String errorText);

	/**
	 * Send a ping message
	 */
	protected abstract void sendPing();

	/**
	 * Retrieve the NetStatus object that is used to report the connection
	 * status to the UI
	 *
	 * @return The NetStatus object fitting for this connection
	 */
	protected abstract NetStatus stat();

	/**
	 * starts the pinging
	 */
	protected void startPinging() {
		synchronized(pingList) {
			pingList.add(NetHandler.this);
		}
	}

	/**
	 * stops the pinging
	 */
	protected void stopPinging() {
		synchronized(pingList) {
			pingList.remove(NetHandler.this);
		}
	}

	/**
	 * Send a TMsg to the server and close the connection if checkError fails
	 *
	 * @param msg the message to send
	 * @return Was the message sent successfully. Especially return false if we
	 *         lost the connection before
	 */
	protected boolean sendMsg(TMsg msg) {
		PrintWriter sw = this.sw;
		if (sw == null) {
			return false;
		}
		if (!addOut(msg.toString())) {
			return false;
		}
		if (sw.checkError()) {
			closeSocket();
			return false;
		}
		return true;
	}

	/**
	 * sends a Error message to the server.
	 *
	 * @param command Command code for the message.
	 * @param error Numeric error code (0 for no error).
	 * @param errorText Text of the error.
	 */
	public void sendError(String command, int error, String errorText) {
		TMsg msg = new TMsg(command);
		if (error != 0) {
			msg.addTag("ERROR", error);
			if (errorText != null) {
				msg.addTag("ERRORTEXT", errorText);
			}
		}
		sendMsg(msg);
	}

	/**
	 * Send a Quit message
	 *
	 * @param error Numeric error code (0 for no error)
	 * @param errorTextOrClientSource Error text if error is not 0, otherwise the client source
	 */
	public void sendQuit(int error, String errorTextOrClientSource) {
		if (error != 0) {
			sendError("Q", error, errorTextOrClientSource);
			return;
		}
		TMsg msg = new TMsg("Q");
		if (errorTextOrClientSource != null)
			msg.addTag("CLIENTSOURCE", errorTextOrClientSource);
		sendMsg(msg);
	}

	/**
	 * Sends a protocol message to the server.
	 *
	 * @return Was it possible to send the protocol message
	 */
	protected boolean sendProtocol(int clientProtocolVersion) {
		TMsg msg = new TMsg("V");

		msg.addTag("PROTOCOL", clientProtocolVersion);
		msg.addTag("CLIENTNAME", Util.getClientInfo().getAppLongName());
		msg.addTag("CLIENTVERSION", Util.getClientInfo().getAppVersion());
		msg.addTag("CLIENTSTARTTIME", Util.getClientInfo().getAppStartTime().getTime());
		msg.addTag("OSNAME", System.getProperty("os.name"));
		msg.addTag("OSVERSION", System.getProperty("os.version"));
		msg.addTag("JAVAVMVERSION", System.getProperty("java.version"));
		msg.addTag("JAVAVERSION", System.getProperty("java.version"));
		msg.addTag("TIMEZONE", TimeZone.getDefault().getID());
		msg.addTag("JNLPCODEBASE", Util.getClientInfo().getAppJNLPCodeBase());
		msg.addTag("JNLPHREF", Util.getClientInfo().getAppJNLPHref());
		msg.addTag("T", System.currentTimeMillis());

		return sendMsg(msg);
	}

	/**
	 * Handle a Login message reply from the Server
	 */
	protected void handleLogin(TMsgParser mp) {
		String error = mp.getTag("ERROR");
		if (error != null) {
			String errorText = mp.getTag("ERRORTEXT");
			LOGGER.info("NetHandler (" + type + "): Login error: " + error + " (" + errorText + ")");
			if (errorText != null)
				stat().setLastStatus(MessageFormat.format(CTMessages.getString("NetHandler.loginErrorFormat"), errorText));
			else
				stat().setLastStatus(MessageFormat.format(CTMessages.getString("NetHandler.unknownLoginErrorFormat"), error));
		} else {
			stat().setLastStatus(CTMessages.getString("NetHandler.loggedInStatusText"));
			stat().setConnState(NetStatus.CONNSTATE_LOGGEDIN);
		}
	}

	/**
	 * Handle a Protocol message reply from the Server
	 */
	protected void handleProtocol(TMsgParser mp) {
		serverProtocolVersion = mp.getTagAsInt("PROTOCOL",0);
		LOGGER.info("NetHandler (" + type + "): Protocol received: " + mp);
	}

	protected int getExitStatusCodeForThrowable(Throwable e) {
		if(e instanceof BindException) return 10001;
		if(e instanceof ConnectException) return 10002;
		if(e instanceof NoRouteToHostException) return 10003;
		if(e instanceof PortUnreachableException) return 10004;
		if(e instanceof UnknownHostException) return 10005;
		if(e instanceof SocketException) return 10006;
		if(e instanceof SSLHandshakeException) return 10007;
		if(e instanceof SSLKeyException) return 10008;
		if(e instanceof SSLPeerUnverifiedException) return 10009;
		if(e instanceof SSLProtocolException) return 10010;
		if(e instanceof SSLException) return 10011;
		if(e instanceof IOException) return 10012;
		if(e instanceof Exception) return 10013;
		if(e instanceof OutOfMemoryError) return 10014;
		if(e instanceof Error) return 10015;
		return 10000;
	}
	
}
