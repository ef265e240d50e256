package de.lorvivia.toolkit;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple JDBC wrapper, offering some convenience functions for 
 * everyday use and couple of "helper" functions to avoid 
 * chocking on broken database sessions by retrying to set up 
 * the connection up to 10 times before giving up, logging 
 * a warning for each broken session.<p>
 *
 * To ensure the database fail safe capability you must 
 * every time return a open Statement to DB.putStatement 
 * since this puts its connection back into the pool of connections.
 */
public final class DB {
	static final int MAX_RETRIES = 10;
	static final int RETRY_DELAY = 5000; // Retry delay in ms

	public static Statement getStatement(String connclass, BaseConfigCB cb) {
		DB db = getConnectionForClass(connclass, cb);
		return db.getSt(false);
	}

	public static PreparedStatement getStatement(String connclass, BaseConfigCB cb, String sql) {
		DB db = getConnectionForClass(connclass, cb);
		return db.getSt(sql, false, false);
	}

	public static PreparedStatement getStatementWithGeneratedKeys(String connclass, BaseConfigCB cb, String sql) {
		DB db = getConnectionForClass(connclass, cb);
		return db.getSt(sql, true, false);
	}

	public static PreparedStatement getStreamingStatement(String connclass, BaseConfigCB cb, String sql) {
		DB db = getConnectionForClass(connclass, cb);
		return db.getSt(sql, false, true);
	}

	public static PreparedStatement getStatement(String connclass, BaseConfigCB cb, String sql, boolean streamingStatement) {
		DB db = getConnectionForClass(connclass, cb);
		return db.getSt(sql, false, streamingStatement);
	}

	/**
	 * Returns a statement allowing reading lots of data (not necessarily
	 * implemented for all DB types)
	 */
	public static Statement getStreamingStatement(String connclass, BaseConfigCB cb) {
		DB db = getConnectionForClass(connclass, cb);
		return db.getSt(true);
	}

	public static Statement getStatement(String connclass, BaseConfigCB cb, boolean streamingStatement) {
		DB db = getConnectionForClass(connclass, cb);
		return db.getSt(streamingStatement);
	}

	/** Query column metadata for a given table and column */
	public static ResultSet getColumnMetaData(String connclass, BaseConfigCB cb, String tableName, String columnName) {
		return getColumnMetaData(connclass, cb, null, tableName, columnName);
	}

	/** Query column metadata for a given database, table and column */
	public static ResultSet getColumnMetaData(String connclass, BaseConfigCB cb, String db, String tableName,
			String columnName) {
		DB conn = getConnectionForClass(connclass, cb);
		ResultSet r = null;
		try {
			DatabaseMetaData md = conn.fetchMetaData();
			r = md.getColumns(db, "%", tableName, columnName);
		} catch (SQLException sqle) {
			conn.log.log(Level.SEVERE, "Unable to obtain metadata for column " + tableName + "." + columnName, sqle);
		}
		// No statement is held, so the connection can go back
		// to the pool right away.
		synchronized (usedDBs) {
			usedDBs.remove(conn);
		}
		synchronized (freeDBs) {
			freeDBs.add(conn);
		}
		return r;
	}

	private static void dumpList(String prefix, List<DB> l) {
		int s = l.size();
		System.out.print(prefix + " [" + s + "] ");
		for (int c = 0; c < s; c++) {
			DB db = l.get(c);
			if (c > 0)
				System.out.print(",");
			System.out.print(db.connclass + "/" + db.stmt);
		}
		System.out.println("");
	}

	public static void dumpLists() {
		System.out.println("---");
		synchronized (usedDBs) {
			dumpList("Used", usedDBs);
		}
		synchronized (freeDBs) {
			dumpList("Free", freeDBs);
		}
	}

	/**
	 * Returns a Statement's connection to the pool of available connections
	 * This simply calls the putStatement method with the throwAway parameter
	 * set to a value of "false"
	 */
	public static void putStatement(Statement st) {
		putStatement(st, false);
	}

	/**
	 * Returns a Statement's connection to the pool of available connections;
	 * throwAway indicates, that the Statement must not be reused.
	 */
	public static void putStatement(Statement st, boolean throwaway) {
		if (st == null) {
			Exception e = new IllegalArgumentException("putStatement(null)");
			globalLogger.log(Level.SEVERE, "*** Trying to DB.putStatement(null)", e);
			return;
		}

		synchronized (usedDBs) {
			for (DB db : usedDBs) {
				// Statements are matched by identity, not equals(), so only the exact object
				// handed out returns its connection.
				if (db.stmt == st) {
					// A thrown-away statement is closed and forgotten, so the next getSt call on
					// this connection creates a fresh one.
					if (throwaway) {
						try {
							st.close();
						} catch (SQLException se) {
						}
						db.stmt = null;
					}
					usedDBs.remove(db);
					synchronized (freeDBs) {
						freeDBs.add(db);
					}
					// ok, done here.
					return;
				}
			}
			// If we get here the statement could not be found!
			boolean wasFree = false;
			synchronized (freeDBs) {
				for (DB d : freeDBs) {
					if (st == d.stmt) {
						freeDBs.remove(d);
						wasFree = true;
						break;
					}
				}
			}
			Exception e = new IllegalArgumentException("putStatement(null)");
			globalLogger.log(Level.SEVERE, "*** Trying to DB.putStatement(" + st + ") which is not in use"
					+ (wasFree ? " but free" : ""), e);
			if (!Boolean.getBoolean("tbmx.db.dontExit")) {
				System.exit(4002);
			}
		}
	}

	/**
	 * Close and remove all cached statements for one connection class
	 */
	public static void cleanupConnectionClass(String connclass) {
		// Only free connections of the class are closed; connections currently in use stay
		// untouched.
		synchronized (freeDBs) {
			Iterator<DB> i = freeDBs.iterator();
			while (i.hasNext()) {
				DB db = i.next();
				if (db.connclass.equals(connclass)) {
					try {
						if (db.stmt != null)
							db.stmt.close();
						db.conn.close();
					} catch (SQLException se) {
					}
					i.remove();
				}
			}
		}
	}

	public static void init(String dbdriver, Logger L) {
		init(dbdriver, L, -1);
	}

	/**
	 * A connectionTimeout of -1 makes each connection ask the server for its wait timeout on the
	 * first ping check. The driver defaults to the MySQL driver, and any setup error exits with
	 * 4002.
	 */
	public static void init(String dbdriver, Logger L, int connectionTimeout) {
		try {
			globalLogger = L;
			defaultConnectionTimeout = connectionTimeout;
			if (dbdriver == null)
				dbdriver = "com.mysql.jdbc.Driver";
			L.info("Setting up DB with driver " + dbdriver + " and defaultConnectTimeout=" + connectionTimeout);
			Class.forName(dbdriver).newInstance();
			pinger = new Pinger();
			pinger.start();
		} catch (Exception e) {
			L.log(Level.SEVERE, "DB setup failed", e);
			System.exit(4002);
		}
	}

	private static Pinger pinger;
	private static Logger globalLogger;

	private static class Pinger extends Thread {
		Pinger() {
			super("DB Pinger");
			// Daemon thread, so the pinger never keeps the JVM alive; exceptions are logged and
			// the loop continues.
			setDaemon(true);
		}

		public void run() {
			while (true) {
				try {
					Thread.sleep(5000);
					pingConnections();
				} catch (Exception e) {
					globalLogger.log(Level.WARNING, "Error in DB pinger", e);
					Thread.yield();
				}
			}
		}
	}

	/**
	 * Ping connections that seem more or less likely to have been timed out.
	 */
	private static void pingConnections() {
		// Due entries are taken out of the free list before pinging, so no caller can pick them up
		// during the ping; entries whose ping fails are not put back and so leave the pool.
		Collection<DB> toPing = null;
		synchronized (freeDBs) {
			Iterator<DB> dbit = freeDBs.iterator();
			while (dbit.hasNext()) {
				DB db = dbit.next();
				if (db.needsPing()) {
					dbit.remove();
					if (toPing == null)
						toPing = new ArrayList<DB>();
					toPing.add(db);
				}
			}
		}

		if (toPing != null) {
			for (DB db : toPing) {
				if (db.doPing())
					synchronized (freeDBs) {
						freeDBs.add(db);
					}
			}
		}
	}

	/**
	 * Returns true when the entry may go back to the pool. An entry without a statement is kept as
	 * is; a cached prepared statement is closed and the entry dropped instead of pinged.
	 */
	private boolean doPing() {
		try {
			if (stmt == null)
				return true;
			if (!(stmt instanceof PreparedStatement)) {
				ResultSet r = stmt.executeQuery("SELECT 1");
				r.next();
				r.close();
				return true;
			}
			stmt.close();
			conn.close();
			return false;
		} catch (SQLException e) {
			globalLogger.log(Level.WARNING, "Error during PING, discarding statement " + this, e);
			try {
				conn.close();
			} catch (SQLException ce) {
			}
			return false;
		}
	}

	/** Checks whether this connection has been idle long enough to need a ping */
	private boolean needsPing() {
		// -1 means "not known yet"; the server is asked once per connection, and 300000 ms stays
		// in place if the query fails or returns no row.
		if (connectionTimeout == -1) {
			// Fallback until the server's wait timeout is known
			connectionTimeout = 300000;
			try {
				Statement probeStatement = conn.createStatement();
				ResultSet probeResult = probeStatement.executeQuery("SHOW VARIABLES LIKE 'WAIT_TIMEOUT'");
				if (probeResult.next()) {
					// Half of the server's wait timeout (seconds), in ms
					connectionTimeout = probeResult.getInt(2) * 1000 / 2;
					globalLogger.log(Level.FINE, "Connection timeout for " + this + " set to " + connectionTimeout
							+ "ms");
				}
				probeResult.close();
				probeStatement.close();
			} catch (SQLException e) {
				globalLogger.log(Level.WARNING, "Error when determining session timeout for " + this + ", using "
						+ connectionTimeout, e);
			}
		}
		return System.currentTimeMillis() - lastUsed > connectionTimeout;
	}

	/*
	 * Note: No locking is needed per DB object. Objects of class DB are only
	 * handled by DB, so at most one caller holds a given DB object. Fetching
	 * and putting back is synchronized.
	 */

	public static interface ConfigCB extends BaseConfigCB {
		String getDBURL();

		String getDBUser();

		String getDBPass();
	}

	public static interface ClassedConfigCB extends BaseConfigCB {

		String getDBURL(String connclass);

		String getDBUser(String connclass);

		String getDBPass(String connclass);

		boolean isDBEssential(String connclass);
	}

	private static interface BaseConfigCB {
		Logger getDBLogger();
	}

	/**
	 * ClassedConfigCB gives settings per connection class and may mark a class as non-essential; a
	 * plain ConfigCB always counts as essential. Any other callback type fails the cast.
	 */
	public DB(String connclass, BaseConfigCB cb) {
		this.connclass = connclass;
		this.log = cb.getDBLogger();
		if (cb instanceof ClassedConfigCB) {
			ClassedConfigCB ccb = (ClassedConfigCB) cb;
			this.dburl = ccb.getDBURL(connclass);
			this.dbuser = ccb.getDBUser(connclass);
			this.dbpass = ccb.getDBPass(connclass);
			this.dbessential = ccb.isDBEssential(connclass);
		} else {
			ConfigCB ccb = (ConfigCB) cb;
			this.dburl = ccb.getDBURL();
			this.dbuser = ccb.getDBUser();
			this.dbpass = ccb.getDBPass();
			this.dbessential = true;
		}
		connect();
	}

	private static int defaultConnectionTimeout;
	private Connection conn;
	private Statement stmt;
	private final String connclass;
	private boolean stmtIsStreaming;
	private String preparedSQL;
	private int connectionTimeout = defaultConnectionTimeout;
	private long lastUsed;
	private DatabaseMetaData metadata;

	static List<DB> freeDBs = new ArrayList<DB>();
	static List<DB> usedDBs = new ArrayList<DB>();

	/**
	 * Query or create a connection to the database based upon connection string
	 * and un-/password
	 * 
	 * This method fetches a connection from the freeDBs List and put it onto
	 * the usedDBs List. If it doesn't exists a new one get created.
	 * 
	 * @param connclass
	 *            the db connection class
	 * @param cb
	 *            callback to get database connection configuration
	 * @return a DB instance
	 */
	private static DB getConnectionForClass(String connclass, BaseConfigCB cb) {
		DB founddb = null;
		int c;
		synchronized (freeDBs) {
			for (c = 0; c < freeDBs.size(); c++) {
				DB db = freeDBs.get(c);
				// Only connections of the requested class are taken; connections found closed are
				// dropped from the pool instead of being handed out.
				if (db.connclass.equals(connclass)) {
					freeDBs.remove(db);
					try {
						if (db.conn.isClosed()) {
							c = 0;
							db.log.warning(db.connclass + " Connection is closed, Statement:'" + db.stmt
									+ "' Connection '" + db.conn + "'");
							continue;
						}
					} catch (SQLException se) {
						c = 0;
						db.log.log(Level.WARNING, db.connclass + " Connection is closed, Statement:'" + db.stmt
								+ "' Connection '" + db.conn + "'", se);
						continue;
					}
					founddb = db;
					break;
				}

			}
		}
		// No usable free connection: a new one is opened, which may retry for up to MAX_RETRIES *
		// RETRY_DELAY = 50 s or exit the process.
		if (founddb == null)
			founddb = new DB(connclass, cb);
		// Every connection handed out is recorded as used until putStatement moves it back to the
		// free list.
		synchronized (usedDBs) {
			usedDBs.add(founddb);
		}
		return founddb;
	}

	// Parameters for this very connection object
	private String dburl, dbuser, dbpass;
	private boolean dbessential = true;
	private final Logger log;

	public String toString() {
		return "[DB:" + dburl + "]";
	}

	// Can use to check wether an error is "retryable"
	boolean isRetryable(SQLException e) {
		if (log != null) {
			log.log(Level.WARNING, this + " Got SQLException: " + e.getLocalizedMessage(), e);
		}
		// Get the SQLState to check transience
		String state = e.getSQLState();
		// Check for known retry-able conditions
		if ("01002".equals(state) || // "Disconnect error", i.e. DISCONNECT
										// RECOVERABLE
				"08S01".equals(state) || // "Communication failure"
				"08003".equals(state) // "Lost connection"
		) {
			return true;
		}
		return false;
	}

	private void connect() {
		try {
			if (conn != null)
				conn.close();
		} catch (Throwable t) {
		}

		SQLException se = null;
		int tr = 0;
		// Only errors accepted by isRetryable are retried, each after RETRY_DELAY ms; any other
		// error stops at once.
		while (tr < MAX_RETRIES) {
			try {
				conn = DriverManager.getConnection(dburl, dbuser, dbpass);
				return;
			} catch (SQLException e) {
				se = e;

				if (isRetryable(e)) {
					// Wait until retrying
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
					}
				} else {
					break;
				}
			}
			tr++;
		}

		log.severe(this + " Unable to connect to database after " + MAX_RETRIES + " attempts");
		if (se != null) {
			log.severe(this + " Most recent exception: " + se.getLocalizedMessage());
			log.throwing("DB", "connect", se);
		}
		// Essential databases end the process with 4000; otherwise the method returns without a
		// working connection.
		if (dbessential) {
			log.severe(this + " Database was essential, performing System.exit(" + 4000 + ")");
			System.exit(4000);
		}
	}

	private DatabaseMetaData fetchMetaData() throws SQLException {
		if (metadata == null) {
			metadata = conn.getMetaData();
		}
		return metadata;
	}

	/** Takes this connection off the used list; it goes back to the free list if it has a connection. */
	private void release() {
		synchronized (usedDBs) {
			usedDBs.remove(this);
		}
		if (conn != null)
			synchronized (freeDBs) {
				freeDBs.add(this);
			}
	}

	private Statement getSt(boolean streaming) {
		if (conn == null) {
			release();
			return null;
		}
		try {
			// The cached plain statement is reused only when it has the same streaming mode and no
			// SQL was prepared on it; otherwise it is closed and created again.
			if ((preparedSQL != null || streaming != stmtIsStreaming) && stmt != null) {
				stmt.close();
				stmt = null;
			}
			stmtIsStreaming = streaming;
			preparedSQL = null;

			if (stmt == null) {
				if (streaming) {
					// With MySQL's JDBC driver, a forward-only, read-only statement with fetch
					// size Integer.MIN_VALUE streams rows one by one instead of loading the whole
					// result into memory.
					stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					stmt.setFetchSize(Integer.MIN_VALUE);
				} else {
					stmt = conn.createStatement();
				}
			}
			lastUsed = System.currentTimeMillis();
			return stmt;
		} catch (SQLException e) {
			// Only communication-type errors reconnect and try once more; any other error or a
			// second failure returns null, so callers must check for null.
			if (!isRetryable(e)) {
				release();
				return null;
			}
			// Phew, looks like we can retry.
			connect();

			try {
				if (streaming) {
					stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					stmt.setFetchSize(Integer.MIN_VALUE);
				} else {
					stmt = conn.createStatement();
				}
				stmtIsStreaming = streaming;
				preparedSQL = null;
				lastUsed = System.currentTimeMillis();
				return stmt;
			} catch (SQLException e2) {
				release();
				return null;
			}
		}

	}

	private PreparedStatement getSt(String sql, boolean returnAutoGeneratedKeys, boolean streaming) {
		if (conn == null) {
			release();
			return null;
		}
		try {
			if (stmt != null) {
				// The cached prepared statement is reused only for the same SQL text, the same
				// streaming mode and while it is still open; anything else is replaced.
				if (streaming != stmtIsStreaming || !sql.equals(preparedSQL) || stmt.isClosed()) {
					stmt.close();
					stmt = null;
				} else
					return (PreparedStatement) stmt;
			}
			stmtIsStreaming = streaming;
			preparedSQL = sql;
			PreparedStatement newStmt;
			if (streaming) {
				newStmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				newStmt.setFetchSize(Integer.MIN_VALUE);
			} else if (returnAutoGeneratedKeys) {
				newStmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			} else {
				newStmt = conn.prepareStatement(sql);
			}
			stmt = newStmt;
			lastUsed = System.currentTimeMillis();
			return newStmt;
		} catch (SQLException e) {
			if (!isRetryable(e)) {
				release();
				return null;
			}
			// Phew, looks like we can retry.
			connect();
			try {
				PreparedStatement newStmt;
				if (streaming) {
					newStmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					newStmt.setFetchSize(Integer.MIN_VALUE);
				} else if (returnAutoGeneratedKeys) {
					newStmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				} else {
					newStmt = conn.prepareStatement(sql);
				}
				stmt = newStmt;
				stmtIsStreaming = streaming;
				preparedSQL = sql;
				lastUsed = System.currentTimeMillis();
				return newStmt;
			} catch (SQLException e2) {
				release();
				return null;
			}
		}
	}

}
