/*
 * Runs a background task in debounced rounds, with at most one worker at a time. The worker waits
 * until its refresh time and then calls getThreadInput and performThreadTask on its own thread. It
 * then reposts itself to the event dispatch thread, where finishUpdate passes the result to
 * handleThreadOutput. Calls made while the worker waits push its start later; calls made after it
 * starts queue one more round.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.Utility;

import java.awt.EventQueue;

import javax.swing.SwingUtilities;

public abstract class RefreshThreadManager<I, O> {

    private class RefreshThread extends Thread {

        private I threadInput;
        private O threadOutput;
        private long refreshTime;
        private long maxRefreshTime;
        private boolean waiting = true;

        /**
         * Returns false once the task has started. Otherwise it pushes the start to at least 300
         * ms from now, but never past maxRefreshTime, so a burst of calls cannot postpone the work
         * without end.
         */
        public boolean tickle() {
            synchronized (this) {
                if (!waiting) {
                    return false;
                }
                refreshTime = Math.min(maxRefreshTime,
                        Math.max(refreshTime, System.currentTimeMillis() + 300));
                return true;
            }
        }

        @Override
        public void run() {
            // The same object runs twice: first on its own thread, then, with waiting false, on
            // the event dispatch thread, where it only delivers the output.
            if (!waiting) {
                finishUpdate(threadOutput);
                return;
            }
            while (true) {
                long delay;
                synchronized (this) {
                    delay = refreshTime - System.currentTimeMillis();
                    if (delay <= 0) {
                        waiting = false;
                        break;
                    }
                }
                try {
                    sleep(delay);
                } catch (InterruptedException e) {
                }
            }
            threadInput = getThreadInput();
            threadOutput = performThreadTask(threadInput);
            // run again on the event dispatch thread to hand over the output
            SwingUtilities.invokeLater(this);
        }

        public RefreshThread(long refreshTime, long maxRefreshTime) {
            super(threadName);
            this.refreshTime = refreshTime;
            this.maxRefreshTime = maxRefreshTime;
            setPriority(Thread.NORM_PRIORITY - 2);
        }
    }

    private int refreshMin;
    private int refreshMax;
    private boolean disposed;
    private boolean needsUpdateAfterHTO;
    private String threadName;
    private long lastUpdateEndTime;
    private RefreshThread thread;

    public RefreshThreadManager(String threadName) {
        this(threadName, 1000, 5000);
    }

    public RefreshThreadManager(String threadName, int refreshMin, int refreshMax) {
        this.threadName = threadName;
        this.refreshMin = refreshMin;
        this.refreshMax = refreshMax;
    }

    protected abstract I getThreadInput();

    protected abstract void handleThreadOutput(O output);

    protected abstract O performThreadTask(I input);

    protected RefreshThread createNewThread(long refreshTime, long maxRefreshTime) {
        assert Thread.holdsLock(this);
        return new RefreshThread(refreshTime, maxRefreshTime);
    }

    public synchronized void dispose() {
        disposed = true;
    }

    public synchronized void startUpdate() {
        if (thread != null) {
            if (thread.tickle()) {
                return;
            }
            // The worker is already computing, so a fresh round is queued for after its output is
            // handled.
            needsUpdateAfterHTO = true;
        } else if (!disposed) {
            long now = System.currentTimeMillis();
            long maxRefreshTime = lastUpdateEndTime + refreshMax;
            // With refreshMin 1000 and refreshMax 5000, a last end of 10000 and a now of 12000
            // give min(15000, max(11000, 12300)) = 12300. A now of 16000 gives 15000, which has
            // already passed, so the worker runs at once.
            long refreshTime =
                    Math.min(maxRefreshTime,
                            Math.max(lastUpdateEndTime + refreshMin, now + 300));
            thread = createNewThread(refreshTime, lastUpdateEndTime + refreshMax);
            Utility.startThread(thread);
        }
    }

    private void finishUpdate(O threadOutput) {
        assert EventQueue.isDispatchThread();
        synchronized (this) {
            if (disposed) {
                return;
            }
            // Stamped before handling, so the next round's spacing counts from this point.
            lastUpdateEndTime = System.currentTimeMillis();
        }
        try {
            handleThreadOutput(threadOutput);
        } finally {
            // Clearing thread in finally lets later calls create a worker even if
            // handleThreadOutput throws.
            synchronized (this) {
                thread = null;
                if (needsUpdateAfterHTO) {
                    needsUpdateAfterHTO = false;
                    startUpdate();
                }
            }
        }
    }
}
