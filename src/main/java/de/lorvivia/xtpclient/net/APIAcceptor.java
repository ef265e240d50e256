package de.lorvivia.xtpclient.net;

import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.NetStatusListener;
import de.lorvivia.toolkit.ProxyThread;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.LoginManager;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.settings.APISettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accepts and maintains incoming API connections
 */
public final class APIAcceptor extends ProxyThread implements NetStatusListener
{
	private static final Logger logger = Logger.getLogger(APIAcceptor.class.getName());

	private static final long DDELINK_EXIT_TIMEOUT_NANOS = 1000000000L;
	private static final int DDELINK_DESTROY_ATTEMPTS = 3;

	/** the current acceptor, if any */
	private static APIAcceptor acceptor;

	/** the temporary file the DDELink executable is extracted to, if needed */
	private static File DDELinkTempFile;

	private final String listenHost;

	/** the port to accept on */
	private final int listenPort;

	/** the environment of this acceptor */
	private final XTPEnvironment environment;

	/** the ServerSocket we are using to accept incoming connections on */
	private ServerSocket serverSocket;

	/** true if API handlers should be disconnected upon acceptor disconnect */
	private boolean disconnectHandlers;

	/** true if the acceptor is shutting down due to a DISCONNECTED message */
	private boolean disconnected;

	/** true if the DDELink shall not be started in any case */
	private boolean inhibitDDELink;

	private Process DDELinkProcess;

	/**
	 * (Attempt to) create a new APIAcceptor instance if there is not already one running
	 * @param environment the environment to run under
	 */
	public static void maybeCreateAcceptor(XTPEnvironment environment)
	{
		if(!XTPMain.api_enabled)
			return;

		synchronized(APIAcceptor.class)
		{
			boolean inhibitDDELink = false;
			if(acceptor != null && acceptor.environment != environment)
			{
				logger.info("Recreating acceptor due to environment differences");
				acceptor.interruptAcceptor(false, false);
				// Gives the old acceptor time to close its socket and leave run() before handlers
				// are moved and a new socket binds the port.
				try { Thread.sleep(250); } catch(InterruptedException ie) {}
				APIHandler.reenvironmentAPIHandlers(environment);
				// The running DDELink process belongs to the old acceptor and keeps running, so
				// the new one must not start another.
				inhibitDDELink = true;
			}

			// if the acceptor is already running, bail out...
			if(acceptor != null)
				return;

			String host = environment.getAPISettings().getHost();
			int port = environment.getAPISettings().getPort();

			acceptor = new APIAcceptor(environment, host, port, inhibitDDELink);

			Utility.startThread(acceptor);
		}
	}

	/**
	 * Destroy any running instance of the acceptor
	 */
	public static void killAcceptor()
	{
		synchronized(APIAcceptor.class)
		{
			if(acceptor == null)
				return;

			acceptor.interruptAcceptor(false, true);
		}
	}

	/**
	 * Tries to delete the temporary DDELink file, retrying for a short while
	 */
	public static void waitForCleanup()
	{
		if(DDELinkTempFile == null)
			return;

		try
		{
			// Retries for about one second, since the file may stay locked briefly after DDELink
			// exits.
			for(int i=0;i<100;i++)
			{
				DDELinkTempFile.delete();
				if(!DDELinkTempFile.exists())
					break;
				Thread.sleep(10);
			}
		}
		catch(Exception e)
		{
		}

		DDELinkTempFile = null;
	}

	/**
	 * Instantiate a new APIAcceptor
	 * @param environment the environment we're running under
	 * @param host the interface to listen on
	 * @param port the port to listen on
	 */
	private APIAcceptor(XTPEnvironment environment, String host, int port, boolean inhibitDDELink)
	{
		super("APIAcceptor");
		// An empty host means bind on all interfaces, same as no host.
		if(host != null && host.length()==0) host = null;
		this.listenHost = host;
		this.listenPort = port;
		this.environment = environment;
		this.inhibitDDELink = inhibitDDELink;
	}

	/**
	 * handle a single accept() operation
	 */
	private boolean handleAccept() throws InterruptedException
	{
		// Reset on every accept so the flag only reflects a disconnect requested during the
		// current wait.
		disconnected = false;
		try
		{
			Socket s = serverSocket.accept();
			APISettings apiSettings = environment.getAPISettings();
			if(!apiSettings.isAPIEnabled())
			{
				logger.info("Refusing connection from " + this.serverSocket + ": API disabled");
				s.close();
				return false;
			}

			InetAddress addr = s.getInetAddress();
			String remoteHost = addr.getHostAddress();
			logger.info("accept()ed connection from " + remoteHost + ":" + s.getPort());

			String[] accept = apiSettings.getAcceptList();
			int idx;
			for(idx=0; idx!=accept.length; ++idx)
				if(matchesAcceptEntry(remoteHost, accept[idx]))
					break;

			if(idx == accept.length)
			{
				logger.info("Refusing connection from " + remoteHost);
				s.close();
				return false;
			}

			// We have a valid accept - create the APIHandler
			APIHandler.createHandler(environment, s);
			return true;
		}
		catch(IOException ioe)
		{
			// An IOException after interruption means shutdown, not a transient failure, so it
			// ends the run loop.
			if(isInterrupted())
				throw new InterruptedException("accept interrupted");
			logger.log(Level.WARNING, "THROW", ioe);
		}
		return false;
	}

	/**
	 * Checks whether the given address matches an accept list entry, either
	 * exactly or as a prefix ending on an address component boundary
	 */
	private static boolean matchesAcceptEntry(String remoteHost, String entry)
	{
		if(!remoteHost.startsWith(entry))
			return false;
		if(remoteHost.length() == entry.length() || entry.length() == 0)
			return true;
		char last = entry.charAt(entry.length() - 1);
		if(last == '.' || last == ':')
			return true;
		// Otherwise the next address character must start a new component; '%' covers an IPv6
		// scope suffix, e.g. entry "fe80::1" matches "fe80::1%3".
		char next = remoteHost.charAt(entry.length());
		return next == '.' || next == ':' || next == '%';
	}

	/**
	 * Main thread run loop, accept()s, starts the DDELink, etc.
	 */
	@Override
	public void run()
	{
		LoginManager.simpleNetStatus.addNetStatusListener(this);
		try
		{
			serverSocket = new ServerSocket();
			// Allows rebinding the port right after a previous acceptor closed it.
			serverSocket.setReuseAddress(true);

			InetSocketAddress bindAddr;
			if (listenHost != null)
				bindAddr = new InetSocketAddress(listenHost, listenPort);
			else
				bindAddr = new InetSocketAddress(listenPort);
			serverSocket.bind(bindAddr);

			logger.info("Socket bound to " + serverSocket.getLocalSocketAddress() +
				"; ready to accept() connections");

			if (XTPMain.ddeLink_enabled &&
				!inhibitDDELink &&
				System.getProperty("os.name").toLowerCase().indexOf("windows") > -1 &&
				DDELinkProcess == null)
				runDDELink();

			int failcnt = 0;
			while(true)
			{
				if(!handleAccept())
				{
					failcnt++;
					// Backoff grows linearly with consecutive failures: 1 s, 2 s, 3 s... and
					// resets on the first accepted connection. Refused connections also count as
					// failures.
					Thread.sleep(failcnt * 1000);
				}
				else
				{
					failcnt = 0;
				}
			}
		}
		catch(BindException be)
		{
			// Do not handle handlers in this case
			logger.warning("Could not bind APIAcceptor. Maybe another client is running.");
		}
		catch(InterruptedException ie)
		{
			// Synchronized so disconnectHandlers and disconnected are read after interruptAcceptor
			// finished setting them.
			synchronized(this)
			{
				if (disconnectHandlers)
				{
					logger.info("Stopping API Acceptor due to interruption, " +
										"killing all handlers");
					//vaporize all the handlers
					APIHandler.killAllAPIHandlers(disconnected);
					stopDDELink();
				}
				else
				{
					logger.info("Stopping API Acceptor due to interruption, " +
										"not killing handlers");
				}
			}
		}
		catch(Throwable t)
		{
			logger.log(Level.WARNING, "THROW", t);
		}
		LoginManager.simpleNetStatus.removeNetStatusListener(this);
	}

	private void interruptAcceptor(boolean disconnect, boolean disconnectHandlers)
	{
		synchronized(this)
		{
			// A second interrupt is ignored so the first caller's disconnect flags are the ones
			// the run loop sees.
			if(isInterrupted())
				return;

			if(disconnect)
				disconnected = true;

			this.disconnectHandlers = disconnectHandlers;
			interrupt();
		}
		try
		{
			// Closing the socket makes a blocked accept() throw; handleAccept then sees the
			// interrupt flag and converts it to InterruptedException.
			serverSocket.close();
		}
		catch(IOException ioe)
		{
			logger.log(Level.INFO, "THROW", ioe);
		}
		// Cleared outside the instance lock but callers hold the class lock, so
		// maybeCreateAcceptor can start a fresh acceptor right after.
		acceptor = null;
	}

	@Override
	public void netConnStateUpdated(NetStatus netStatus)
	{
		if(netStatus.getConnState() == NetStatus.CONNSTATE_CLOSED)
		{
			// With re-login allowed, handlers stay connected and are only told about the logout;
			// otherwise the acceptor and all handlers are shut down.
			if(XTPMain.api_allowLogin || XTPMain.hack_reconnectForever)
			{
				APIHandler.sendLogoutMessageToAllAPIHandlers();
			}
			else
			{
				// force all API Handlers to disconnect
				interruptAcceptor(true, true);
			}
		}
		else if(netStatus.getConnState() == NetStatus.CONNSTATE_READY)
		{
			if(XTPMain.hack_reconnectForever || XTPMain.api_allowLogin)
			{
				APIHandler.sendLoginMessageToAllAPIHandlers();
			}
		}
	}

	@Override
	public void netStatusUpdated(NetStatus netStatus)
	{
	}

	@Override
	public void netLatencyInfoUpdated(NetStatus netStatus)
	{
	}

	private void runDDELink()
	{
		try
		{
			// The executable is extracted once per process and reused by later acceptors;
			// waitForCleanup deletes it.
			if(DDELinkTempFile == null)
			{
				URL url = APIAcceptor.class.getResource("/ddegate.exe");
				if(url == null)
				{
					logger.info("No DDELink found, not starting");
					return;
				}
				InputStream fin = url.openStream();
				DDELinkTempFile = File.createTempFile("tbmxddegate", ".exe");
				FileOutputStream fout = new FileOutputStream(DDELinkTempFile);
				byte[] buf = new byte[32768];
				int cnt;
				// read returns -1 at end of stream; 0 only happens for an empty buffer, which
				// cannot occur here.
				while((cnt = fin.read(buf)) > 0)
					fout.write(buf, 0, cnt);
				fin.close();
				fout.close();
				DDELinkTempFile.deleteOnExit();
			}

			// DDELink gets the listen port so it can connect back to this acceptor.
			DDELinkProcess = Runtime.getRuntime().exec(
					new String[] {DDELinkTempFile.toString(), String.valueOf(listenPort)});
		}
		catch(Throwable t)
		{
			logger.log(Level.WARNING, "THROW", t);
		}
	}

	private void stopDDELink()
	{
		if (DDELinkProcess == null)
			return;

		logger.info("Waiting for DDELink to exit...");

		// Each round waits up to one second (DDELINK_EXIT_TIMEOUT_NANOS) before calling destroy,
		// so this can take about three seconds in total.
		for (int attempt = 0; attempt < DDELINK_DESTROY_ATTEMPTS; attempt++)
		{
			long startTime = System.nanoTime();

			// Wait DDELINK_EXIT_TIMEOUT_NANOS nanoseconds for the process to exit
			while (System.nanoTime() - startTime < DDELINK_EXIT_TIMEOUT_NANOS)
			{
				boolean ddeLinkExited;

				try
				{
					// exitValue throws IllegalThreadStateException while the process is still
					// running, which serves as a non-blocking check.
					DDELinkProcess.exitValue();
					ddeLinkExited = true;
				}
				catch (IllegalThreadStateException e)
				{
					// Process has not exited yet.
					ddeLinkExited = false;
				}

				if (ddeLinkExited)
				{
					logger.info("DDELink exited");
					DDELinkProcess = null;
					return;
				}

				// Was not done waiting yet, wait for 10 milliseconds.
				try
				{
					Thread.sleep(10);
				}
				catch (Exception e)
				{

				}
			}

			// Try to destroy process that is still alive
			logger.warning("DDELink still hasn't exited, terminating...");
			DDELinkProcess.destroy();
		}

		logger.warning("DDELink still hasn't exited, giving up");
	}
}
