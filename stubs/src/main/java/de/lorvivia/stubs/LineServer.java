package de.lorvivia.stubs;

import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.Utility;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the back-end servers, which cannot be had: the plain TCP part they share. It
 * listens on localhost only and gives every connection its own thread, which reads the client's
 * lines and hands them to the connection; lines are written as UTF-8, one message a line, with no
 * TLS and no compression, as the client expects of a plain connection.
 */
abstract class LineServer implements Closeable {
	private static final Logger logger = Logger.getLogger(LineServer.class.getName());

	private final String name;
	private final ServerSocket serverSocket;
	private final List<Connection> connections = new ArrayList<Connection>();

	protected LineServer(String name, int port) throws IOException {
		this.name = name;
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** The refusal the TMsg servers answer a command with: ERROR and ERRORTEXT. */
	static TMsg error(String cmd, int error, String text) {
		TMsg msg = new TMsg(cmd);
		msg.addTag("ERROR", error);
		msg.addTag("ERRORTEXT", text);
		return msg;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Starts accepting; kept apart from the constructor so subclasses are complete before the
	 * first client comes in.
	 */
	public void start() {
		Thread acceptor = new Thread(this::acceptLoop, name + "-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		logger.info(name + " server listening on localhost:" + getPort());
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Connection connection = connect(socket);
				synchronized (connections) {
					connections.add(connection);
				}
				Thread thread = new Thread(connection, name + "-" + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed())
					logger.log(Level.WARNING, name + ": accept failed", e);
			}
		}
	}

	protected abstract Connection connect(Socket socket) throws IOException;

	/**
	 * The connections open now, for sending to several of them.
	 */
	protected List<Connection> getConnections() {
		synchronized (connections) {
			return new ArrayList<Connection>(connections);
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		for (Connection connection : getConnections())
			connection.close();
	}

	/**
	 * One client connection: lines in go to handle() on the connection's own thread, lines out
	 * may come from any thread.
	 */
	protected abstract class Connection implements Runnable {
		private final Socket socket;
		private final BufferedReader in;
		private final PrintWriter out;

		protected Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), Utility.UTF8));
			this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), Utility.UTF8), false);
		}

		protected abstract void handle(String line) throws Exception;

		/**
		 * Called once when the connection has ended.
		 */
		protected void closed() {
		}

		public void send(Object line) {
			synchronized (out) {
				out.print(line);
				out.print('\n');
				out.flush();
			}
		}

		public void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		@Override
		public void run() {
			try {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.isEmpty())
						continue;
					try {
						handle(line);
					} catch (Exception e) {
						logger.log(Level.WARNING, name + ": failed on line " + line, e);
					}
				}
			} catch (IOException e) {
				logger.fine(name + ": connection ended: " + e);
			} finally {
				close();
				synchronized (connections) {
					connections.remove(this);
				}
				closed();
			}
		}
	}

	/**
	 * A connection to a server behind the login server, in TMsg lines: V gets the protocol, L
	 * logs in with the login server's cookie, E gets the time and Q ends it; the other commands
	 * go to command() once logged in, one at a time for the whole server.
	 */
	protected abstract class SessionConnection extends Connection {
		protected volatile Market.User user;
		private final int protocolVersion;

		protected SessionConnection(Socket socket, int protocolVersion) throws IOException {
			super(socket);
			this.protocolVersion = protocolVersion;
		}

		/** Sets user from the cookie and answers the login, or refuses it and leaves user null. */
		protected abstract void login(TMsgParser mp);

		protected abstract void command(String cmd, TMsgParser mp);

		@Override
		protected void handle(String line) throws Exception {
			TMsgParser mp = new TMsgParser(line);
			String cmd = mp.getSCmd();
			if ("V".equals(cmd)) {
				TMsg msg = new TMsg("V");
				msg.addTag("PROTOCOL", protocolVersion);
				send(msg);
			} else if ("L".equals(cmd)) {
				login(mp);
			} else if ("E".equals(cmd)) {
				TMsg msg = new TMsg("E");
				msg.addTag("T", System.currentTimeMillis());
				send(msg);
			} else if ("Q".equals(cmd)) {
				close();
			} else if (user == null) {
				logger.warning(name + " stand-in: " + cmd + " before login");
			} else {
				synchronized (LineServer.this) {
					command(cmd, mp);
				}
			}
		}
	}
}
