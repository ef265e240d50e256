/*
 * Maintains one connection to the alert server and a background queue thread that decides when
 * that connection should exist. The connection thread (run) connects, sends the version, login and
 * initial requests, then reads lines, parses each into a TMsgParser and dispatches on its command
 * letter to TaskData, MetaParameter or local handlers until it is closed or an exception ends it.
 * Other callers enqueue messages with sendMsgPerQueue, and the QueueThread sends them only while
 * the shared NetStatus reports logged in. It also opens a connection while windows are registered
 * or messages wait, and closes an idle one shortly after the last window is released. Static state
 * (self, queueMsg, window counter, timers) is shared by both threads and coordinated mostly
 * through the queueMsg monitor, and initAlertNetHandler must run before the other static calls.
 */
package de.lorvivia.xtpclient.net;

import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.NetStatusListener;
import de.lorvivia.clienttoolkit.SSLNetHandler;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.alert.MetaParameter;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.alerts.task.TaskData;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Implements the connection to the Alert server
 */
public final class AlertNetHandler
        extends SSLNetHandler {

    private static final Logger logger = Logger.getLogger(AlertNetHandler.class
            .getName());
    /**
     * The one current handler, or null when no connection exists; the queue thread sets it, and
     * run() and the autoclose path clear it.
     */
    private static volatile AlertNetHandler self = null;

    /**
     * Shared counter for getNextRequestID; it is only changed inside that class-synchronized
     * method.
     */
    private static int lastRequestID = 0;

    /**
     * Stored by initAlertNetHandler and read by createAlertNetHandler and by the queue thread's
     * start-up check.
     */
    private static String static_server;
    private static LoginNetHandler.LoginAuth static_loginAuth;

    /**
     * Returns the next request ID for the device
     * 
     * @return next request ID
     */
    public static synchronized Integer getNextRequestID() {
        // Synchronized on the class so concurrent callers get distinct values; the first call
        // returns 1.
        lastRequestID++;
        return lastRequestID;
    }

    /**
     * Static method to init AlertNetHandler (need to run before other calls to
     * AlertNetHandler can be made)
     * 
     * @param loginAuth Login object to authenticate the user
     */
    public static void initAlertNetHandler(String server, LoginNetHandler.LoginAuth loginAuth) {
        AlertNetHandler.static_server = server;
        AlertNetHandler.static_loginAuth = loginAuth;
        // Only the first init creates the queue thread; later calls just replace server and login
        // data, which the next created handler uses. The fields are assigned before the thread
        // starts, so its start-up check sees them.
        if (out == null)
            out = new QueueThread();
    }

    /**
     * Return username of this device
     * 
     * @return username (cache) as sent to the server
     */
    public static String getUsername() {
        // Throws NullPointerException if initAlertNetHandler has not been called yet.
        return AlertNetHandler.static_loginAuth.username;
    }

    /**
     * Creates new AlertNetHandler and establishes connection to Alert server
     * 
     * @return new AlertNetHandler
     * @throws Exception if creating new AlertNetHandler failed
     */
    public static AlertNetHandler createAlertNetHandler()
            throws Exception {
        // The plain-connection flag comes from XTPMain; the handler is then passed to
        // Utility.startThread, which runs its connect-and-read loop.
        AlertNetHandler ah = new AlertNetHandler(AlertNetHandler.static_server,
                AlertNetHandler.static_loginAuth, XTPMain.net_alert_plainConnection);
        Utility.startThread(ah);
        return ah;

    }

    /**
     * Creates new AlertNetHandler
     */
    public AlertNetHandler(String server, LoginNetHandler.LoginAuth loginAuth, boolean isDirect) {
        // Direct connections use port 40515, the others 40415; the same flag is also passed on to
        // the superclass.
        super("Alert", server, loginAuth.username, isDirect?40515:40415, isDirect);
        this.loginAuth = loginAuth;
    }

    private final LoginNetHandler.LoginAuth loginAuth;

    /**
     * die() closes the alert connection after sending a quit
     */
    @Override
    public void die(int error, String errorTextOrClientSource) {
        logger.fine("AlertNetHandler.die() start");
        // Setting doClose before anything else makes run() treat the end as intentional, so it
        // keeps its own message and schedules no reconnect.
        this.doClose = true;
        this.exitStatusCode = error;
        try {
            // A quit is attempted only when sw exists; failures are swallowed so the socket is
            // still closed and the thread interrupted.
            if (this.sw != null) {
                try {
                    this.sendQuit(error, errorTextOrClientSource);
                } catch (Exception e) {
                }
            }
            this.closeSocket();
            interrupt();
        } catch (Throwable e) {
        }
        logger.fine("AlertNetHandler.die() stop");
    }

    @Override
    public void sendPing() {
        // Ping message "E" carries the send time in tag T; replies arrive as "E" and go to
        // handlePingReply.
        TMsg ping = new TMsg("E");
        ping.addTag("T", System.currentTimeMillis());
        this.sendMsg(ping);
    }

    private void handlePingReply(TMsgParser mp) {
    }

    protected boolean sendProtocol() {
        // Version message declaring protocol 1 plus client, OS and JVM details; run() ignores the
        // returned send result.
        TMsg msg = new TMsg("V");
        msg.addTag("PROTOCOL", 1);

        msg.addTag("CLIENTNAME", Util.getClientInfo().getAppLongName());
        msg.addTag("CLIENTVERSION", Util.getClientInfo().getAppVersion());
        msg.addTag("OSNAME", System.getProperty("os.name"));
        msg.addTag("OSVERSION", System.getProperty("os.version"));
        msg.addTag("JAVAVMVERSION", System.getProperty("java.version"));

        msg.addTag("T", System.currentTimeMillis());

        return this.sendMsg(msg);
    }

    /**
     * Send a login Message to Alert Server
     */
    private void sendLogin() {
        // user, authData, cookie, token
        TMsg lm = new TMsg("L");
        // AUTHDATA replaces USER when present; cookie and token are always sent, the token bytes
        // turned into text by bytesToBuilder.
        if (loginAuth.authData != null) {
            lm.addTag("AUTHDATA", loginAuth.authData);
        } else {
            lm.addTag("USER", loginAuth.username);
        }
        lm.addTag("COOKIE", loginAuth.cookie);
        lm.addTag("TOKEN", bytesToBuilder(loginAuth.token, new StringBuilder()));
        this.sendMsg(lm);
    }

    /**
     * True once the end is intentional (die, kill, quit before login, failed login); run() then
     * keeps diemsg and does not reconnect.
     */
    private volatile boolean doClose = false;
    /**
     * Stays -1 until a close path sets it; it is reported with CONNSTATE_CLOSED.
     */
    private volatile int exitStatusCode = -1;


    /**
     * Main method, includes incoming and outgoing Net-communication with Alert
     * Server; sending String to server, recieving String from server,
     * converting String into Task, deleting Task. Task formating
     */
    @Override
    public void run() {
        // Kept as the final message when the loop ends intentionally without another text, for
        // example after kill().
        String diemsg = Messages.getString("AlertNetHandler.loggedOutMessageText"); // Use loggedOut as default disconnect message

        try {
            // connect and check login
        	// connecting
            logger.info("Starting Connection");
            // A connect failure or timeout throws into the catch below, which leads to a delayed
            // reconnect.
            this.doConnect(XTPMain.net_loginTimeout);

			// Ausgabe mit verbundenem Host und Port
            Object[] args = getSessionInfo();
            netStatus.setLatencyInfo(MessageFormat.format(
					Messages.getString("AlertNetHandler.latencyInfoPrefix")
					+ Messages.getString("AlertNetHandler.latencyInfoConnectionFormat"), args));
        	
            // Protocol, login and the initial requests are written directly without waiting for
            // the login reply, because queued messages are held back until NetStatus reports
            // logged in.
            this.sendProtocol();
            this.sendLogin();
            this.startPinging();

            sendRequestActionGroups();
            // Metadata is requested only while MetaParameter reports it incomplete, so reconnects
            // skip it once loaded.
            if (!MetaParameter.isComplete())
                sendRequestMetaParameters();
            // Passing null leaves out the taskId tag, asking for the user's tasks in general
            // rather than one task.
            sendRequestTask(null);
        	
            String lastL = null; // variable for debugging purposes
            while (!doClose) {
                // read message
                String l = this.readLine();
                // A null line means the stream ended; throwing sends it through the catch path, so
                // a reconnect is scheduled unless doClose is set.
                if (l == null) {
                    throw new RuntimeException(Messages.getString("AlertNetHandler.disconnectedMessageText"));
                }

                // Statistics count characters of the line, not bytes on the wire.
                stat().getStatistics().addReceived(System.currentTimeMillis(), l.length());
                TMsgParser mp;
                try {
                    mp = new TMsgParser(l);
                } catch (Exception e) {
                    // Only the first 20 characters of the bad and previous lines are logged; one
                    // further line is read for diagnosis, then the exception ends the connection.
                    logger.log(Level.WARNING, "Exception creating TMsgParser for line(20b) '"+l.substring(0,Math.min(20,l.length()))+
                            "', last line=(20b)'" + (lastL==null?null:lastL.substring(0, Math.min(20, lastL.length()))) + "'",
                            e);
                    logger.log(Level.WARNING, "Reading more lines...");
                    logger.log(Level.WARNING, "Next line = " + this.readLine());
                    throw e;
                }
                lastL = l;
                String cmd = mp.getSCmd();
                // A quit before login marks the end intentional and takes the ERROR tag as exit
                // code. After login doClose stays false, so the catch block rebuilds diemsg from
                // this exception and a reconnect follows.
                if ("Q".equals(cmd)) {
                    if (!netStatus.isLoggedIn()) {
                        doClose = true;
                        exitStatusCode = mp.getTagAsInt("ERROR");
                    }

                    // Text priority: ERRORTEXT, else the ERROR value inside
                    // unknownErrorMessageFormat, else unknownErrorText.
                    diemsg = mp.getTag("ERRORTEXT");
                    if (diemsg == null) {
                        diemsg = mp.getTag("ERROR");
                        if (diemsg == null)
                            diemsg = Messages.getString("AlertNetHandler.unknownErrorText");
                        else
                            diemsg = MessageFormat.format(Messages.getString("AlertNetHandler.unknownErrorMessageFormat"),
                                    diemsg);
                    }
                    throw new RuntimeException(diemsg);
                } else if ("V".equals(cmd)) {
                    this.handleProtocol(mp);
                    netStatus.setLastStatus(Messages.getString("AlertNetHandler.protocolNegotiatedStatusText"));
                } else if ("L".equals(cmd)) {
                    this.handleLogin(mp);
                    // A failed login ends the loop without an exception: exit code 1, a quit is
                    // sent, and no reconnect is scheduled.
                    if (!netStatus.isLoggedIn()) {
                    	// disconnect and leave loop if login failed
                        exitStatusCode = 1;
                        sendQuit(exitStatusCode, "Login failed");
                        diemsg = Messages.getString("AlertNetHandler.loginFailedMessageText");
                        doClose = true;
                    }
                } else if ("E".equals(cmd)) {
                    this.handlePingReply(mp);
                } else if ("T".equals(cmd)) {
                    TaskData.handleAddTask(mp);
                } else {
                	// Any other command carrying an ERROR tag is only logged, so an R or A reply
                	// with ERROR is not processed and does not set READY.
                	Integer errorId = mp.getTagAsInteger("ERROR", null);
                	if (errorId != null) {
                		logger.warning("Alertserver sent error, message:" + mp);
                	} else if ("R".equals(cmd)) {
                        // handle retrieved tasks
                        TaskData.handleRequestTasks(mp);
                        // Either the task reply or the action-group reply may arrive first;
                        // whichever does moves the state to READY once.
                        if (!netStatus.isReady()) {
                            netStatus.setLastStatus(Messages.getString("AlertNetHandler.readyStatusText"));
                            // CONNSTATE_READY is set on the first R or A reply after login.
                            // This is what isReady() reflects.
                            netStatus.setConnState(NetStatus.CONNSTATE_READY);
                        }
                    } else if ("A".equals(cmd)) {
                        TaskData.handleRequestActionGroup(mp);
                        if (!netStatus.isReady()) {
                            netStatus.setLastStatus(Messages.getString("AlertNetHandler.readyStatusText"));
                            netStatus.setConnState(NetStatus.CONNSTATE_READY);
                        }
                    } else if ("U".equals(cmd)) {
                        TaskData.handleSubscriptionChange(mp);
                    }  else if ("M".equals(cmd)) {
                        MetaParameter.handleMetaParameters(mp);
                        // Listeners are notified later on the Swing event thread after the
                        // parameters are stored.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                TaskData.globalTaskDataChanged(15);
                            }
                        });
                    } else if ("D".equals(cmd)) {
                        logger.info("Task deleted succesfully.");
                    } else {
                    	// we don't support other commands than those mentioned here
                        logger.warning("Got unexpected command: " + mp);
                    }
                }
            }
        } catch (Throwable e) {
            // Only unplanned ends get an exit code from the throwable and the error-format
            // message; intentional ends keep the values already set.
            if (!this.doClose) {
                exitStatusCode = getExitStatusCodeForThrowable(e);
                logger.log(Level.WARNING, "Unexpected end of AlertNetHandler Thread.", e);
                diemsg = MessageFormat.format(
						Messages.getString("AlertNetHandler.errorMessageFormat"),
						Util.getExceptionMessage(e)
						);
            }
        } finally {
            // Runs on every exit path, including failed connects.
            this.stopPinging();
        }

        // Clears the global handler before reporting CONNSTATE_CLOSED, so the queue thread sees that no
        // connection exists.
        self = null;
        logger.finer("Thread close - " + diemsg);
        this.closeSocket();
        netStatus.setLastStatus(diemsg);
        netStatus.setLatencyInfo(Messages.getString("AlertNetHandler.latencyInfoPrefix") + diemsg);
        netStatus.setConnState(NetStatus.CONNSTATE_CLOSED, exitStatusCode);
        // Unplanned ends schedule a retry RECONNECT_TIMER (10 s) later; the queue thread then
        // creates a new handler if windows or messages are waiting.
        if (!this.doClose)
            out.scheduleReconnect(false);
    }

    // *************************************************************************************
    // *****
    // ***** part to manage sending messages, handles multi-threading to only send messages when alert-connection is logged in
    // *****
    // *************************************************************************************

    private static final LinkedList<TMsg> queueMsg = new LinkedList<>();
    private static boolean queueThreadStop = false;
    private static QueueThread out;

    /**
     * Single worker that sends queued messages and opens or closes the connection. Each pass
     * decides under the queueMsg lock what to do, then performs the send, connect or close outside
     * it so producers are not blocked by network calls.
     */
    private static class QueueThread extends Thread implements NetStatusListener {
        /**
         * Absolute time in ms to close the idle connection after the last window was released;
         * null when no close is pending.
         */
        private Long timeToClose = null;
        /**
         * Earliest absolute time in ms for the next connect attempt; null when none is pending.
         */
        private Long timeToReconnect = null;
        /**
         * Number of registered windows; while above zero a connection is kept or re-established.
         */
        private int windowCounter = 0;

        public QueueThread() {
            super("AlertManagementMessageQueue");
            // The thread starts itself, so creating it in initAlertNetHandler is enough.
            Utility.startThread(this);
        }

        @Override
        public void run() {
            // With subscriptions disabled the thread ends at once and queued messages are never
            // sent; out stays non-null, so init does not start another.
            if (!XTPMain.alerts_subscription_enabled) {
                logger.info("No Alertserver needed. Stopping Thread.");
                return;
            }
            if (AlertNetHandler.static_loginAuth == null || AlertNetHandler.static_server == null) {
                logger.warning("Improperly initialised: loginAuth=" + AlertNetHandler.static_loginAuth + ", server=" + AlertNetHandler.static_server);
                return;
            }
            // Registered so a successful login wakes the wait in the not-logged-in branch.
            AlertNetHandler.netStatus.addNetStatusListener(this);

            while (true) {
                try {
                    // wait until next event: network connection
                    Object work = null;
                    synchronized (queueMsg) {
                        if (queueThreadStop) return;
                        if (queueMsg.isEmpty()) {
                            work = null;
                            // A handler marked to close is handed to die() here, but only once the
                            // queue is empty.
                            if (self != null && self.doClose)
                                work = self;
                            // Example: the last window is released at t, so timeToClose is t+2000;
                            // the thread waits 2000 ms, then closes self, unless addWindow cleared
                            // the timer meanwhile.
                            if (work == null && self != null && timeToClose != null) {
                                long timediff = timeToClose - System.currentTimeMillis();
                                if (timediff <= 0) {
                                    work = self;
                                    timeToClose = null;
                                } else {
                                    queueMsg.wait(timediff);
                                }
                            } else
                            if (self == null && windowCounter > 0) {
                                if (timeToReconnect == null) {
                                    logger.warning("Should not happen: " + windowCounter +
                                            "  Windows open without AlertNetHandler, and no reconnect scheduled");
                                    this.scheduleReconnect(false);
                                }
                                long timediff = timeToReconnect - System.currentTimeMillis();
                                if (timediff <= 0) {
                                    work = Long.valueOf(0);
                                    timeToReconnect = null;
                                } else {
                                    queueMsg.wait(timediff);
                                }
                            } else if (work == null)
                                queueMsg.wait();
                        } else if (self == null) {
                            if (timeToReconnect == null) {
                                logger.warning("Should not happen: Message without AlertnetHandler, and no reconnect scheduled");
                                logger.warning("scheduled Message:" + queueMsg.getFirst());
                                this.scheduleReconnect(false);
                            }
                            long timediff = timeToReconnect - System.currentTimeMillis();
                            if (timediff <= 0) {
                                work = Long.valueOf(0);
                                timeToReconnect = null;
                            } else {
                                queueMsg.wait(timediff);
                            }
                        } else if (!netStatus.isLoggedIn()) {
                            // The handler exists but is not logged in yet; recheck after at most
                            // 10 s or when the listener notifies.
                            queueMsg.wait(RECONNECT_TIMER);
                        } else
                            work = queueMsg.removeLast();
                    }
                    if (work == null) {
                        // wakeup w/o reason - start again
                    } else if (work instanceof TMsg) {
                        // Work: Message to send
                        try {
                            self.sendMsg((TMsg) work);
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "Error during message " + work, e);
                        }
                    } else if (work instanceof Long) {
                        // Connects only if no handler appeared meanwhile; a failed attempt
                        // schedules another 10 s later.
                        if (self == null) {
                            try {
                                self = AlertNetHandler.createAlertNetHandler();
                            } catch (Exception e) {
                                logger.log(Level.WARNING, "Connect failed", e);
                                this.scheduleReconnect(false);
                            }
                        }
                    } else if (work instanceof AlertNetHandler) {
                        // autoclose
                        ((AlertNetHandler)work).die(0, null);
                        // Cleared here as well, since the queue thread closed the handler on
                        // purpose.
                        self = null;
                    }
                } catch (Exception e) {
                    // Catch all other Exceptions here
                    logger.log(Level.WARNING, "Queue to Alertserver failed", e);
                }
            }
        }

        @Override
        public void netConnStateUpdated(NetStatus netStatus) {
            // Only transitions into the logged-in state wake the queue thread, to flush held
            // messages.
            if (netStatus.isLoggedIn()) {
                synchronized (queueMsg) {
                    queueMsg.notify();
                }
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("QueueThread.netConnStateUpdated(), Thread " +
                            Thread.currentThread().getName() + ": Status got ready." +
                            netStatus.getConnState());
            }
        }

        @Override
        public void netStatusUpdated(NetStatus netStatus) {
            // we don't care about a change in the status description
        }

        @Override
        public void netLatencyInfoUpdated(NetStatus netStatus) {
            // any more latency info (i.e., ping time) doesn't interest us
        }

        public void scheduleReconnect(boolean immediate) {
            // Immediate requests target the current time, others now plus 10 s.
            long newReconnect = System.currentTimeMillis() + (immediate ? 0 : RECONNECT_TIMER);
            synchronized (queueMsg) {
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("Thread " + Thread.currentThread().getName() +
                            ":Reconnect scheduled old " + timeToReconnect +
                            ", new " + newReconnect +
                            " immediate " + immediate);
                // The pending time only ever moves later: with a retry pending at now+10000, an
                // immediate request computing now leaves it at now+10000.
                if (timeToReconnect == null || timeToReconnect < newReconnect) {
                    timeToReconnect = newReconnect;
                }
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("Thread " + Thread.currentThread().getName() +
                            ":Reconnect scheduled at " + timeToReconnect +
                            ".");
                // Wakes the queue thread so it recomputes its wait against the new time.
                queueMsg.notify();
            }
        }
    }


    /**
     * Callable from any thread; the message waits until a logged-in handler exists, and a connect
     * is scheduled if none does.
     */
    public static void sendMsgPerQueue(TMsg msg) {
        synchronized (queueMsg) {
            queueMsg.addFirst(msg);
            queueMsg.notify();
        }
    }

    // Request Tasks
    private void sendRequestTask(Integer taskID) {
        // Request for tasks, narrowed to one task when taskID is given.
        TMsg nm = new TMsg("R");
        nm.addTag("user", this.username);
        if (taskID != null) {
            nm.addTag("taskId", taskID);
        }
        this.sendMsg(nm);
    }

    // Delete Task
    public static void sendDeleteTaskPerQueue(TaskData toDelete) {
        // Checked only when assertions are enabled; a null argument otherwise fails on the next
        // getter call.
        assert toDelete != null;
        TMsg m = new TMsg("D");
        m.addTag("user", getUsername());
        m.addTag("taskId", toDelete.getId());
        m.addTag("taskName", toDelete.getTaskName());
        m.addTag("owner", toDelete.getOwner());

        sendMsgPerQueue(m);
    }

    private void sendRequestActionGroups() {
        TMsg nm = new TMsg("A");
        nm.addTag("user", this.username);

        this.sendMsg(nm);
    }

    private void sendRequestMetaParameters() {
        TMsg nm = new TMsg("M");
        nm.addTag("user", this.username);

        this.sendMsg(nm);
    }

    /**
     * Requires initAlertNetHandler first, since out is used directly. The first window asks for an
     * immediate connect, though a later pending time wins, and any pending idle close is
     * cancelled.
     */
    public static void addWindow() {
        synchronized (queueMsg) {
            if (out.windowCounter == 0)
                out.scheduleReconnect(true);
            out.windowCounter++;
            out.timeToClose = null;
            queueMsg.notify();
        }
    }

    /**
     * Releasing the last window starts the TIMEOUT_USER (2 s) idle close timer instead of closing
     * at once.
     */
    public static void releaseWindow() {
        synchronized (queueMsg) {
            out.windowCounter--;
            if (out.windowCounter == 0) {
                out.timeToClose = System.currentTimeMillis() + TIMEOUT_USER;
            }
            queueMsg.notify();
        }
    }

    // *****
    // ***** end of part of the code to handle multi-threading
    // *****

    private static NetStatus netStatus = new NetStatus(NetStatus.NetType.ALERT);

    public static NetStatus getNetStatus() {
        return netStatus;
    }

    /**
     * Returns the static status, so every handler instance reports into the same object across
     * reconnects.
     */
    @Override
    protected NetStatus stat() {
        return netStatus;
    }

    /**
     * Delay in ms between releasing the last window and closing the idle connection.
     */
    private static final long TIMEOUT_USER = 2000;
    /**
     * Delay in ms before a reconnect attempt and the longest wait while not logged in.
     */
    private static final long RECONNECT_TIMER = 10000;

    /**
     * Marks the running AlertNetHandler to be closed
     */
    public static void kill(String clientSource) {
    	// Only sets flags: the read loop sees doClose after its next line arrives, and the woken
    	// queue thread calls die() once the queue is empty; exit code 0 and no reconnect follow.
    	synchronized (queueMsg) {
            if (self != null) {
                logger.info("Killing AlertNetHandler, caused by: " + clientSource);
                self.doClose = true;
                self.exitStatusCode = 0;
                queueMsg.notify();
            }
    	}
        Thread.yield();
    }
}
