/*
 * Holds the connection state, status and latency texts, server time offset and traffic statistics
 * of one network type, and tells registered listeners after each setter changes one of them. Every
 * setter writes its volatile field first and then calls fireNetStatusUpdate with a type code, so a
 * listener can read the new value through the getters from its callback. Traffic enters through
 * Statistics.addReceived, addTransmitted or update, which fold running session totals into
 * snapshots of about five seconds kept for up to fifteen minutes. getTextDump sums those snapshots
 * into a table that dumpNetStats writes to the log.
 */
package de.lorvivia.clienttoolkit;

import java.awt.Toolkit;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class NetStatus
{
	private static final Logger L = Logger.getLogger(NetStatus.class.getName());

	/*
	 * Constants for CONNSTATE_*
	 */
	/** Initially, we're closed. */
	public static final int CONNSTATE_CLOSED = 0;
	
	/** Connecting. */
	public static final int CONNSTATE_CONNECTING = 1;
	
	/** Connected, not yet logged in. */
	public static final int CONNSTATE_CONNECTED = 2;
	
	/** Logged in, but not ready. */
	public static final int CONNSTATE_LOGGEDIN = 3;
	
	/** Ready for use. */
	public static final int CONNSTATE_READY = 4;
	
	/** Constant for no status code set. */
	public static final int NO_STATUS_CODE = -1;

	public static enum NetType {
		QUOTE,
		TRADE,
		LOGIN,
		COMPOSITE,
		ADMIN,
		ALERT
	}

	/**
	 * Keeps cumulative session totals plus a list of snapshots ordered newest first; each snapshot
	 * collects the bytes that arrive while it is the newest, and a new one starts once the newest
	 * is more than five seconds old. Mutators synchronize on this instance.
	 */
	public static class Statistics
	{
		/**
		 * Snapshots started more than this many milliseconds before the update timestamp are
		 * dropped; it is also the period of the widest dump column.
		 */
		private static final long MAX_PERIOD = 900000; // store max 15minutes
		/**
		 * Peak rates divide one snapshot's bytes by this span, or by the session age if that is
		 * shorter.
		 */
		private static final long MIN_PERIOD = 5000; // duration covered by one snapshot
		
		private static class Snapshot
		{
			private final long startTimestamp;
			private long transmitted;
			private long received;

			public Snapshot(long startTimestamp)
			{
				this.startTimestamp = startTimestamp;
			}
		}

		private final LinkedList<Snapshot> snapshots = new LinkedList<Snapshot>();
		/**
		 * Holds running totals for the whole session, not a window; null until the first update
		 * and again after reset, which the getters report as zero.
		 */
		private Snapshot sessionSnapshot;
		/**
		 * Largest byte count of any single snapshot this session, so a peak outlives the expiry of
		 * its snapshot.
		 */
		private long sessionPeakTransmitted;
		private long sessionPeakReceived;

		public synchronized long getSessionTransmitted()
		{
			return sessionSnapshot == null ? 0 : sessionSnapshot.transmitted;
		}
		
		public synchronized long getSessionReceived()
		{
			return sessionSnapshot == null ? 0 : sessionSnapshot.received;
		}

		/**
		 * Turns a delta into the absolute totals that update expects, e.g. transmitted 1000,
		 * received 500 and a delta of 200 give update(t, 1000, 700).
		 */
		public synchronized void addReceived(long timestamp, long deltaReceived)
		{
			update(timestamp, sessionSnapshot == null ? 0 : sessionSnapshot.transmitted, sessionSnapshot == null ? deltaReceived : sessionSnapshot.received + deltaReceived);
		}

		public synchronized void addTransmitted(long timestamp, long deltaTransmitted)
		{
			update(timestamp, sessionSnapshot == null ? deltaTransmitted : sessionSnapshot.transmitted + deltaTransmitted, sessionSnapshot == null ? 0 : sessionSnapshot.received);
		}

		/**
		 * Takes absolute session totals, not deltas; the difference from the stored totals goes
		 * into the current snapshot, e.g. stored transmitted 1000 and up 1200 add 200 and store
		 * 1200.
		 */
		public synchronized void update(long timeStamp, long up, long down)
		{
			if (sessionSnapshot == null)
			{
				sessionSnapshot = new Snapshot(timeStamp);
			}

			Snapshot snap = null;
			if (!snapshots.isEmpty())
			{
				boolean empty = false;
				snap = snapshots.getLast();
				// Only the oldest snapshot is checked, so at most one is dropped per call; if that
				// empties the list, a fresh snapshot is started below.
				if (timeStamp - snap.startTimestamp > MAX_PERIOD)
				{
					snapshots.removeLast();
					snap = null;
					empty = snapshots.isEmpty();
				}
				if (!empty)
				{
					// The newest snapshot is at the front because new ones are added with
					// addFirst; it keeps collecting until it is more than 5000 ms older than the
					// timestamp.
					snap = snapshots.getFirst();
					if (timeStamp - snap.startTimestamp > 5000)
						snap = null;
				}
			}
			if (snap == null)
			{
				snap = new Snapshot(timeStamp);
				snapshots.addFirst(snap);
			}

			// A total lower than the stored one gives a negative delta, which is subtracted from
			// the snapshot.
			long thisUp = up - sessionSnapshot.transmitted;
			long thisDown = down - sessionSnapshot.received;

			snap.transmitted += thisUp;
			snap.received += thisDown;
			sessionSnapshot.transmitted = up;
			sessionSnapshot.received = down;
			
			// Peaks compare per-snapshot byte counts, not rates; getTextDump turns them into
			// rates.
			sessionPeakTransmitted = Math.max(sessionPeakTransmitted, snap.transmitted);
			sessionPeakReceived = Math.max(sessionPeakReceived, snap.received);
		}

		/**
		 * After this the next update opens a new session whose start time is that update's
		 * timestamp.
		 */
		public synchronized void reset()
		{
			snapshots.clear();
			sessionSnapshot = null;
			sessionPeakTransmitted = 0;
			sessionPeakReceived = 0;
		}

		/**
		 * Collects the totals under the lock and formats outside it. Ages are measured against
		 * System.currentTimeMillis, so timestamps passed to update must come from the same clock
		 * for the columns to be right.
		 */
		public String[] getTextDump()
		{
			if (sessionSnapshot == null)
				return new String[] { "No data collected yet" };

			class Summary
			{
				final long period;
				long transmitted;
				long received;
				long peakTransmitted;
				long peakReceived;

				public Summary(long period)
				{
					this.period = period;
				}
			}

			// Periods of 900000, 300000, 60000 and 30000 ms in descending order, which the break
			// logic below relies on.
			Summary[] summaries = new Summary[] {new Summary(MAX_PERIOD), new Summary(MAX_PERIOD / 3), new Summary(MAX_PERIOD / 15), new Summary(MAX_PERIOD / 30)};
			long timeNow = System.currentTimeMillis();
			long maxAge;
			Summary sessSummary;
			synchronized (this)
			{
				maxAge = timeNow - sessionSnapshot.startTimestamp;
				sessSummary = new Summary(maxAge);
				sessSummary.transmitted = sessionSnapshot.transmitted;
				sessSummary.received = sessionSnapshot.received;
				sessSummary.peakTransmitted = sessionPeakTransmitted;
				sessSummary.peakReceived = sessionPeakReceived;
				Summary summary;
				long age;
				// Snapshots run newest first, so one too old for the 15-minute column ends the
				// scan, and one too old for any column is too old for every shorter column after
				// it.
				outer: for (Snapshot snap : snapshots)
				{
					age = timeNow - snap.startTimestamp;
					for (int i = 0; i < summaries.length; ++i)
					{
						summary = summaries[i];
						// A snapshot counts toward a column when its start lies within the period,
						// e.g. one started 45 s ago counts for 1min, 5min and 15min but not 30s.
						if (age <= summary.period)
						{
							summary.transmitted += snap.transmitted;
							summary.received += snap.received;
							summary.peakTransmitted = Math.max(summary.peakTransmitted, snap.transmitted);
							summary.peakReceived = Math.max(summary.peakReceived, snap.received);
						}
						else if (i == 0)
							break outer;
						else
							break;
					}
				}
			}

			String rxStr = "";
			String txStr = "";
			String rxAvgStr = "";
			String txAvgStr = "";
			String rxPeakStr = "";
			String txPeakStr = "";
			Summary summary;
			// Walks the columns from shortest to longest and ends with index -1 for the session,
			// matching the header order 30s, 1min, 5min, 15min, Sess.
			for (int i = summaries.length-1; i >= -1; --i)
			{
				summary = i == -1 ? sessSummary : summaries[i];
				rxStr += (String.format("%11.3f|", summary.received / 1024.0));
				txStr += (String.format("%11.3f|", summary.transmitted / 1024.0));
				// Average rate is bytes divided by the column period in ms, capped at the session
				// age, scaled to KiB/s; e.g. 61440 bytes in the 1min column of a two-minute
				// session give 61440/60000*1000/1024 = 1.0. Sessions younger than 3000 ms show a
				// dash.
				rxAvgStr += (maxAge < 3000 ? "          -|" : (String.format("%11.3f|", summary.received / (double)Math.min(summary.period, maxAge) * 1000.0 / 1024.0)));
				txAvgStr += (maxAge < 3000 ? "          -|" : (String.format("%11.3f|", summary.transmitted / (double)Math.min(summary.period, maxAge) * 1000.0 / 1024.0)));
				rxPeakStr += (maxAge < 3000 ? "          -|" : (String.format("%11.3f|", summary.peakReceived / (double)Math.min(MIN_PERIOD, maxAge) * 1000.0 / 1024.0)));
				txPeakStr += (maxAge < 3000 ? "          -|" : (String.format("%11.3f|", summary.peakTransmitted / (double)Math.min(MIN_PERIOD, maxAge) * 1000.0 / 1024.0)));
			}
			
			return new String[] {
					"           |        30s|       1min|       5min|      15min|       Sess|",
					"-----------+-----------+-----------+-----------+-----------+-----------|",
					"RX(KiB):   |" + rxStr,
					"TX(KiB):   |" + txStr,
					"RX(KiB/s): |" + rxAvgStr,
					"TX(KiB/s): |" + txAvgStr,
					"RXp(KiB/s):|" + rxPeakStr,
					"TXp(KiB/s):|" + txPeakStr,
					};
		}
	}
	
	/**
	 * Null is ignored; otherwise the network name and each table line go out as separate info
	 * records.
	 */
	public static void dumpNetStats(NetStatus ns)
	{
		if (ns != null)
		{
			L.info("== Statistics for "+ns.getNetwork()+" ==");
			String[] lines = ns.getStatistics().getTextDump();
			for (String line : lines)
				L.info(line);
		}
	}

	private volatile String latencyInfo = "";
	private volatile String lastStatus = "";
	/**
	 * Holds one of the CONNSTATE_* values; volatile so other threads see the latest write without
	 * locking.
	 */
	private volatile int connState = CONNSTATE_CLOSED;
	private volatile int statusCode = NO_STATUS_CODE;
	/**
	 * Local clock minus server clock in ms, e.g. local 10000 and offset 250 give a server time of
	 * 9750.
	 */
	private volatile long timeOffset;

	private final NetType network;
	private final Statistics statistics = new Statistics();

	/**
	 * Guarded by its own monitor; fireNetStatusUpdate copies it so callbacks run without the lock.
	 */
	private final List<NetStatusListener> netStatusListeners = new ArrayList<>();

	public NetStatus(NetType network)
	{
		this.network = network;
	}
	
	public long getTimeOffset()
	{
		return timeOffset;
	}
	
	public void setTimeOffset(long timeOffset)
	{
		this.timeOffset = timeOffset;
	}

	public long getServerTimeMillis()
	{
		return System.currentTimeMillis() - timeOffset;
	}

	public void addNetStatusListener(NetStatusListener netStatusListener)
	{
		// Rejecting null here keeps fireNetStatusUpdate from calling through a null entry later.
		if (netStatusListener == null)
			throw new NullPointerException("netStatusListener");
		synchronized (netStatusListeners)
		{
			netStatusListeners.add(netStatusListener);
		}
	}

	public void removeNetStatusListener(NetStatusListener netStatusListener)
	{
		synchronized (netStatusListeners)
		{
			netStatusListeners.remove(netStatusListener);
		}
	}

	/**
	 * Fires conn state change update events.
	 * @param type 0= last status, 1= conn state, 2= latency info
	 */
	public void fireNetStatusUpdate(int type)
	{
		NetStatusListener[] listeners;
		synchronized (netStatusListeners)
		{
			// The copy lets a listener add or remove listeners from its callback without
			// disturbing this loop; such changes apply from the next fire.
			listeners = netStatusListeners.toArray(new NetStatusListener[netStatusListeners.size()]);
		}
		for (int i = 0; i < listeners.length; i++)
		{
			// Codes other than 0, 1 and 2 notify nobody.
			switch (type)
			{
				case 0:
					listeners[i].netStatusUpdated(this);
					break;

				case 1:
					listeners[i].netConnStateUpdated(this);
					break;

				case 2:
					listeners[i].netLatencyInfoUpdated(this);
					break;
			}
		}
	}

	public void notifyError()
	{
		Toolkit.getDefaultToolkit().beep();
	}

	public String getLastStatus()
	{
		return lastStatus;
	}

	public void setLastStatusConnecting(String host, int port)
	{
		setLastStatus(MessageFormat.format(CTMessages.getString("NetStatus.connectingToStatusFormat"), host, port));
	}
	
	/**
	 * Sets the "last status" to the specified string, and informs listeners by means of a call
	 * to {@link #fireNetStatusUpdate(int)}.
	 */
	public void setLastStatus(String lastStatus)
	{
		this.lastStatus = lastStatus;
		fireNetStatusUpdate(0);
	}

	public String getLatencyInfo()
	{
		return latencyInfo;
	}

	/**
	 * Sets the latency info to the specified string, and informs listeners by means of a call
	 * to {@link #fireNetStatusUpdate(int)}.
	 */
	public void setLatencyInfo(String latencyInfo)
	{
		this.latencyInfo = latencyInfo;
		fireNetStatusUpdate(2);
	}
	
	/** Returns true if CONNSTATE_LOGGEDIN or CONNSTATE_READY. */
	public boolean isLoggedIn()
	{
		// READY counts as logged in, so this is true for both states 3 and 4.
		return isReady() || connState == CONNSTATE_LOGGEDIN;
	}
	
	public boolean isReady()
	{
		return connState == CONNSTATE_READY;
	}
	
	public int getConnState()
	{
		return connState;
	}
	
	public int getStatusCode()
	{
		return statusCode;
	}
	
	public void setConnState(int connState)
	{
		setConnState(connState, NO_STATUS_CODE);
	}
	
	/**
	 * State and code are both set before listeners are told; the one-argument form resets the code
	 * to NO_STATUS_CODE.
	 */
	public void setConnState(int connState, int statusCode)
	{
		this.connState = connState;
		this.statusCode = statusCode;
		fireNetStatusUpdate(1);
	}

	public NetType getNetwork()
	{
		return network;
	}
	
	public void resetStatistics()
	{
		statistics.reset();
	}
	
	public Statistics getStatistics()
	{
		return statistics;
	}
}
