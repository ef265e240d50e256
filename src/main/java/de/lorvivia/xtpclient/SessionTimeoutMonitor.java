/*
 * Quits the application once no qualifying user input has been seen for the configured timeout. As
 * an AWT event listener, it stamps the time of each mouse, motion, wheel or key event. A daemon
 * thread sleeps for the time that remains, re-checks on each wake until the stamp is older than
 * the timeout, and then calls XTPMain.quit on the event thread. Monitoring starts in the
 * constructor only for a positive timeout, never in headless mode, and setTimeout changes, starts
 * or stops it.
 */
package de.lorvivia.xtpclient;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class SessionTimeoutMonitor implements AWTEventListener {
    private Thread sessionTimerThread;
    /**
     * These fields are volatile because the event thread and callers write them while the timer
     * thread reads them.
     */
    private volatile boolean running;
    private volatile long timeoutMillis;
    private volatile long lastAWTEventNanos;

    public SessionTimeoutMonitor(XTPEnvironment environment) {
        timeoutMillis = environment.getCDSessionTimeoutSettings().getTimeoutMillis();
        if (timeoutMillis > 0)
            start();
    }

    @Override
    public void eventDispatched(AWTEvent event) {
        int id = event.getID();
        // mouse events only count when they hit an active window
        if (MouseEvent.MOUSE_FIRST <= id && id <= MouseEvent.MOUSE_LAST) {
            Object source = event.getSource();
            Window win;
            if (source instanceof Window) {
                win = (Window) source;
            } else if (source instanceof Component) {
                win = SwingUtilities.windowForComponent((Component) source);
            } else {
                return;
            }
            // Mouse events from inactive windows, or from sources outside any window, leave the
            // stamp unchanged; key events always pass through.
            if (win == null || ! win.isActive())
                return;
        }
        // nanoTime is used because it does not jump with wall-clock changes.
        lastAWTEventNanos = System.nanoTime();
    }

    public void start() {
        if (running || XTPMain.headless)
            return;
        sessionTimerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(running) {
                    // Remaining time is the timeout minus the idle milliseconds: with a 60000 ms
                    // timeout and input 45000 ms ago, the thread sleeps 15000 ms and then
                    // recomputes, since newer input may have moved the stamp.
                    long millisToSleep = timeoutMillis - (System.nanoTime() - lastAWTEventNanos) / 1_000_000;
                    if (millisToSleep < 0) {
                        // Once overdue, the thread posts timeoutReached to the event thread and
                        // ends.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                timeoutReached();
                            }
                        });
                        return;
                    }
                    // An interrupt from setTimeout or stop only cuts the sleep short, so the loop
                    // recomputes with the new timeout or sees running false.
                    try {
                        Thread.sleep(millisToSleep);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }, "Session timeout monitor");
        // Resetting the stamp before the thread starts makes idle time count from the start of
        // monitoring, not from older input.
        lastAWTEventNanos = System.nanoTime();
        sessionTimerThread.setDaemon(true);
        running = true;
        sessionTimerThread.start();
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }

    public void stop() {
        if (!running)
            return;
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        running = false;
        // Interrupts and joins repeatedly until the thread has ended, so no timer thread outlives
        // stop.
        while (sessionTimerThread.isAlive()) {
            sessionTimerThread.interrupt();
            try { sessionTimerThread.join(); } catch (InterruptedException e) { }
        }
        sessionTimerThread = null;
    }

    /**
     * A positive value replaces the timeout and either wakes the running thread to use it or
     * starts monitoring; zero or a negative value stops monitoring.
     */
    public void setTimeout(long timeoutMillis) {
        if (timeoutMillis > 0) {
            this.timeoutMillis = timeoutMillis;
            if (running)
                sessionTimerThread.interrupt();
            else
                start();
            return;
        }
        stop();
    }

    private void timeoutReached() {
        XTPMain.quit("SessionTimeoutMonitor:sessionTimeoutReached", true, 2);
    }
}
