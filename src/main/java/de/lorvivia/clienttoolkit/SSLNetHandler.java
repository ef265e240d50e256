package de.lorvivia.clienttoolkit;

import de.lorvivia.toolkit.FlushableGZIPOutputStream;
import de.lorvivia.toolkit.SSLHelper;
import de.lorvivia.toolkit.SaneGZIPInputStream;
import de.lorvivia.toolkit.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.cert.X509Certificate;

/**
 * Abstract connection class for connections via SSL
 * 
 *
 * @see NetHandler
 */
public abstract class SSLNetHandler extends NetHandler {

	/**
	 * If true, the connection is used as plain stream without TLS and
	 * compression on top of the connected socket.
	 */
	boolean direct = false;
	
	/**
	 * This is the connected socket: an SSLSocket in TLS mode, or the plain forwarded or direct
	 * socket when direct is set.
	 */
	private Socket s;
	
	/** Indicates how the SSL connection was made */
    protected String connectionInfo;
    
    /** Indicates what port was connected to */
    protected int remotePort;
    
    /**
	 * Constructor for specifying whether or not to use a direct connection.
	 * A direct connection skips the TLS layer and the compression streams.
	 * @param type type
	 * @param server server	
	 * @param username username
	 * @param defaultport defaultport
	 * @param direct true indicates to use a plain connection
	 */
	protected SSLNetHandler(String type, String server, String username, int defaultport, boolean direct) {
		super(type, server, username, defaultport);
		this.direct = direct;
	}

	/**
	 * Default constructor. Uses TLS connections.
	 * @param type type
	 * @param server server
	 * @param username username
	 * @param defaultport defaultport
	 */
	protected SSLNetHandler(String type, String server, String username, int defaultport)
	{
		super(type, server, username, defaultport);
	}

	/**
	 * @return the socket.
	 */
	@Override
	protected Socket getSocket() {
		return s;
	}
	
	/**
     * Perform a connection
     * 
	 * @param host
	 *            host to connect to
	 * @param port
	 *            port to connect on
	 * @param timeout
	 *            connection timeout
     * @throws InterruptedException thrown if interrupted
     * @throws KeyStoreException thrown if keystore problem occurs
     * @throws NoSuchAlgorithmException  thrown if SSL problem occurs
     * @throws IOException thrown if IO error occurs
     * @throws KeyManagementException thrown if keystore problem occurs
     * @throws CertificateException thrown if certificate error occurs
	 */
	@Override
	protected void doConnect(String host, int port, int timeout) throws InterruptedException, KeyStoreException, NoSuchAlgorithmException, IOException, KeyManagementException, CertificateException {
		doConnect(Util.getClientInfo().getClass(), host, port, timeout);
	}
	
	/**
	 * Perform a connection
	 * 
	 * @param host
	 *            host to connect to
	 * @param port
	 *            port to connect on
	 * @param timeout
	 *            connection timeout
	 * @throws KeyStoreException thrown if keystore problem occurs
	 * @throws NoSuchAlgorithmException  thrown if SSL problem occurs
	 * @throws IOException thrown if IO error occurs
	 * @throws KeyManagementException thrown if keystore problem occurs
	 */
	protected void doConnect(Class<?> cl, String host, int port, int timeout) throws KeyStoreException, NoSuchAlgorithmException, IOException, KeyManagementException
	{
		stat().setLastStatus(CTMessages.getString("SSLNetHandler.preparingTLSConnectionStatusText")); //$NON-NLS-1$
		stat().setConnState(NetStatus.CONNSTATE_CONNECTING); // connecting
		
		// Ensure any previous socket is closed
		closeSocket();

		stat().setLastStatusConnecting(host, port);
		
		connectionInfo = ""; //$NON-NLS-1$
		remotePort = -1;
		
		ProxySocket.ForwarderInfo proxyInfo = new ProxySocket.ForwarderInfo();
		Reader inputReader;
		OutputStream outputStream;
		
		if (!direct)
		{		
			SSLContext ctx = SSLHelper.getSSLContext(cl);
			
			// The TLS session is layered over whatever ProxySocket returned, so it runs end to end
			// to host:port even through a forwarder that itself uses TLS.
			s = ctx.getSocketFactory().createSocket(ProxySocket.connectSocket(stat().getNetwork(),
					host, port, timeout, proxyInfo), host, port, true);

			SSLHelper.restrictAvailableCiphersAndProtocols("tbmx.client", (SSLSocket)s); //$NON-NLS-1$

			// Set read timeout to 90 seconds
			s.setSoTimeout(90000); 

			// Both directions are gzip-compressed inside TLS. The flushable output stream lets
			// each flush send data without closing the stream.
			inputReader = new InputStreamReader(new SaneGZIPInputStream(s.getInputStream()), Utility.UTF8);
			outputStream = FlushableGZIPOutputStream.create(s.getOutputStream(), 65536, "tbmx.client"); //$NON-NLS-1$
		}
		else
		{
			s = ProxySocket.connectSocket(stat().getNetwork(),
					host, port, timeout, proxyInfo);
			
			s.setSoTimeout(90000); 

			inputReader = new InputStreamReader(s.getInputStream(), Utility.UTF8);
			outputStream = s.getOutputStream();
		}

		// Create the input/output streams
		sr = new BufferedReader(inputReader, 131072);
		// Autoflush is off, so callers must flush sw for data to pass through the gzip layer.
		sw = new PrintWriter (new OutputStreamWriter(outputStream, Utility.UTF8), false);

		// proxyInfo is filled in by connectSocket, so its text is only meaningful after a
		// successful connect.
		connectionInfo = proxyInfo.toString();
		remotePort = port;
		
		stat().setLastStatus(CTMessages.getString("SSLNetHandler.connectionEstablishedStatusText")); //$NON-NLS-1$
		stat().setConnState(NetStatus.CONNSTATE_CONNECTED); // connected
	}

	/**
	 * Get info about the connection
	 * @return Object array with info
	 * @throws SSLPeerUnverifiedException thrown if the peer certificate is not verified
	 */
	protected Object[] getSessionInfo() throws SSLPeerUnverifiedException
	{
		Object[] args;
		
		if (s instanceof SSLSocket)
		{
			SSLSocket sslS = (SSLSocket)s;
			
			SSLSession sess = sslS.getSession();
		
			// Only the first certificate in the chain, the peer's own, is described.
			X509Certificate cert = sess.getPeerCertificateChain()[0];
			args = new Object[] {
		    		sess.getPeerHost(),
		    		remotePort,
		    		username,
		    		sess.getProtocol(),
		    		sess.getCipherSuite(),
		    		cert.getIssuerDN().getName(),
		    		connectionInfo
				};
		}
		else
		{
			// The plain-connection array has six entries against seven in the TLS case. remotePort
			// and connectionInfo are not reported there.
			args = new Object[] {
		    		"", //$NON-NLS-1$
		    		0,
		    		"", //$NON-NLS-1$
		    		"", //$NON-NLS-1$
		    		"", //$NON-NLS-1$
		    		"" //$NON-NLS-1$
				};
		}
	
		return args;
	}
}
