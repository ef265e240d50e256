package de.lorvivia.toolkit;

import java.util.Map;

/**
 * Runnable that owns its own Thread, passing itself as that thread's target; subclasses implement
 * run() and call start() on this wrapper.
 */
public abstract class ProxyThread implements Runnable {

    private final Thread proxyThread;
    /**
     * Non-final copies of the Thread priority constants, so assigning to them changes no actual
     * limit.
     */
    public static int MAX_PRIORITY = Thread.MAX_PRIORITY;
    public static int MIN_PRIORITY = Thread.MIN_PRIORITY;
    public static int NORM_PRIORITY = Thread.NORM_PRIORITY;

    /**
     * Allocates a new <code>Thread</code> object. This constructor has the same effect as <code>Thread (null, this)</code>.
     */
    public ProxyThread() {
        // Passing this as the target is what makes start() run the subclass's run().
        proxyThread = new Thread(this);
    }

    /**
     * Allocates a new <code>Thread</code> object so that it has <code>target</code> as its run object, has the specified
     * <code>name</code> as its name.
     *
     * @param name
     *         the name of the new thread.
     */
    public ProxyThread(final String name) {
        this.proxyThread = new Thread(this, name);
    }

    /**
     * Allocates a new <code>Thread</code> object. This constructor has the same effect as
     * <code>Thread (group, this, name)</code>.
     *
     * @param group
     *         the thread group.
     * @param name
     *         the name of the new thread.
     */
    public ProxyThread(final ThreadGroup group, final String name) {
        this.proxyThread = new Thread(group, this, name);
    }

    /**
     * Returns the number of active threads in the current thread's thread group.
     *
     * @return the number of active threads in the current thread's thread group.
     * @deprecated Thread.activeCount()
     */
    @Deprecated
    public static int activeCount() {
        // Static helpers like this one act on the calling thread or the whole JVM, never on the
        // wrapped thread.
        return Thread.activeCount();
    }

    /**
     * Determines if the currently running thread has permission to modify this thread.
     */
    public void checkAccess() {
        proxyThread.checkAccess();
    }

    /**
     * Returns a reference to the currently executing thread object.
     *
     * @return the currently executing thread.
     * @deprecated Thread.currentThread()
     */
    @Deprecated
    public static Thread currentThread() {
        return Thread.currentThread();
    }

    /**
     * Prints a stack trace of the current thread to the standard error stream. This method is used only for debugging.
     *
     * @deprecated Thread.dumpStack()
     */
    @Deprecated
    public static void dumpStack() {
        Thread.dumpStack();
    }

    /**
     * Copies into the specified array every active thread in the current thread's thread group and its subgroups.
     *
     * <p> An application might use the activeCount method to get an estimate of how big the array should be, however <i>if
     * the array is too short to hold all the threads, the extra threads are silently ignored.</i> If it is critical to
     * obtain every active thread in the current thread's thread group and its subgroups, the invoker should verify that
     * the returned int value is strictly less than the length of <tt>tarray</tt>.
     * </p>
     *
     * <p> Due to the inherent race condition in this method, it is recommended that the method only be used for debugging
     * and monitoring purposes.</p>
     *
     * @param tarray
     *         an array into which to put the list of threads
     * @return the number of threads put into the array
     *
     * @deprecated Thread.enumerate(Thread[] tarray)
     */
    @Deprecated
    public static int enumerate(final Thread[] tarray) {
        return Thread.enumerate(tarray);
    }

    /**
     * Returns a map of stack traces for all live threads. The map keys are threads and each map value is an array of
     * <tt>StackTraceElement</tt> that represents the stack dump of the corresponding <tt>Thread</tt>. The returned stack
     * traces are in the format specified for the {@link java.lang.Thread#getStackTrace getStackTrace} method. The thread
     * might be in any state, not just alive. The caller could visually inspect the threads and their stacks.
     *
     * @return a <tt>Map</tt> from <tt>Thread</tt> to an array of <tt>StackTraceElement</tt> that represents the stack dump
     */
    @Deprecated
    public static Map<Thread, StackTraceElement[]> getAllStackTraces() {
        return Thread.getAllStackTraces();
    }

    /**
     * Returns the context ClassLoader for this Thread. The context ClassLoader is provided by the creator of the thread
     * for use by code running in this thread when loading classes and resources. If not {@link #setContextClassLoader
     * set}, the default is the ClassLoader context of the parent Thread.
     *
     * @return the context ClassLoader for this Thread, or <tt>null</tt> indicating the system class loader (or, failing
     * that, the bootstrap class loader)
     *
     * @throws SecurityException
     *         if the current thread cannot get the context ClassLoader
     */
    public ClassLoader getContextClassLoader() {
        return proxyThread.getContextClassLoader();
    }

    /**
     * Returns the default handler invoked when a thread abruptly terminates due to an uncaught exception. If the returned
     * value is <tt>null</tt>, there is no default.
     *
     * @deprecated Thread.getDefaultUncaughtExceptionHandler()
     */
    @Deprecated
    public static Thread.UncaughtExceptionHandler getDefaultUncaughtExceptionHandler() {
        return Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Returns the identifier of this Thread. The thread ID is a positive <tt>long</tt> number generated when this thread
     * was created. The thread ID is unique and remains unchanged during its lifetime. When a thread is terminated, this
     * thread ID may be reused.
     *
     * @return this thread's ID.
     */
    public long getId() {
        return proxyThread.getId();
    }

    /**
     * Returns this thread's name.
     *
     * @return this thread's name.
     */
    public String getName() {
        return proxyThread.getName();
    }

    /**
     * Returns this thread's priority.
     *
     * @return this thread's priority.
     * @see #setPriority
     */
    public int getPriority() {
        return proxyThread.getPriority();
    }

    /**
     * Returns an array of stack trace elements representing the stack dump of this thread. This method will return a zero
     * length array if this thread has not started, has started but has not yet been scheduled to run by the system, or has
     * terminated. If the returned array is of non-zero length then the first element of the array represents the top of
     * the stack, which is the last method invocation in the sequence.
     *
     * @return an array of <tt>StackTraceElement</tt>, each represents one stack frame.
     * @throws java.lang.SecurityException
     *         if a security manager exists and its <tt>checkPermission</tt> method doesn't allow getting the stack trace of
     *         thread.
     * @see SecurityManager#checkPermission
     */
    public StackTraceElement[] getStackTrace() {
        return proxyThread.getStackTrace();
    }

    /**
     * Returns the state of this thread. This method is designed for use in monitoring of the system state, not for
     * synchronization control.
     *
     * @return this thread's state.
     */
    public Thread.State getState() {
        return proxyThread.getState();
    }

    /**
     * Exposes the wrapped thread for APIs that need a real Thread object.
     */
    public Thread getThread() {
        return proxyThread;
    }

    /**
     * Returns the thread group to which this thread belongs. This method returns null if the thread has terminated.
     *
     * @return this thread's thread group.
     */
    public ThreadGroup getThreadGroup() {
        return proxyThread.getThreadGroup();
    }

    /**
     * Returns the handler invoked when this thread abruptly terminates due to an uncaught exception. If this thread has
     * not had an uncaught exception handler explicitly set then this thread's <tt>ThreadGroup</tt> object is returned,
     * unless this thread has terminated, in which case <tt>null</tt> is returned.
     */
    public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return proxyThread.getUncaughtExceptionHandler();
    }

    /**
     * Reports whether the calling thread, not the wrapped one, holds the monitor of obj.
     */
    @Deprecated
    public static boolean holdsLock(final Object obj) {
        return Thread.holdsLock(obj);
    }

    /**
     * Interrupts this thread.
     *
     * @throws SecurityException
     *         if the current thread cannot modify this thread
     */
    public void interrupt() {
        proxyThread.interrupt();
    }

    /**
     * Tests whether the current thread has been interrupted. The <i>interrupted status</i> of the thread is cleared by
     * this method. In other words, if this method were to be called twice in succession, the second call would return
     * false (unless the current thread were interrupted again, after the first call had cleared its interrupted status and
     * before the second call had examined it).
     *
     * @return <code>true</code> if the current thread has been interrupted; <code>false</code> otherwise.
     * @see #isInterrupted
     * @deprecated Thread.interrupted()
     */
    @Deprecated
    public static boolean interrupted() {
        // Clears the interrupt flag of the calling thread, whereas isInterrupted() reads the
        // wrapped thread's flag and leaves it unchanged.
        return Thread.interrupted();
    }

    /**
     * Tests if this thread is alive. A thread is alive if it has been started and has not yet died.
     *
     * @return <code>true</code> if this thread is alive; <code>false</code> otherwise.
     */
    public boolean isAlive() {
        return proxyThread.isAlive();
    }

    /**
     * Tests if this thread is a daemon thread.
     *
     * @return <code>true</code> if this thread is a daemon thread; <code>false</code> otherwise.
     * @see #setDaemon(boolean)
     */
    public boolean isDaemon() {
        return proxyThread.isDaemon();
    }

    /**
     * Tests whether this thread has been interrupted. The <i>interrupted status</i> of the thread is unaffected by this
     * method.
     *
     * @return <code>true</code> if this thread has been interrupted; <code>false</code> otherwise.
     * @see #interrupted()
     */
    public boolean isInterrupted() {
        return proxyThread.isInterrupted();
    }

    /**
     * Waits for this thread to die.
     *
     * @throws InterruptedException
     *         if any thread has interrupted the current thread. The <i>interrupted status</i> of the current thread is
     *         cleared when this exception is thrown.
     */
    public void join() throws InterruptedException {
        proxyThread.join();
    }

    /**
     * Waits at most <code>millis</code> milliseconds for this thread to die. A timeout of <code>0</code> means to wait
     * forever.
     *
     * @param millis
     *         the time to wait in milliseconds.
     * @throws IllegalArgumentException
     *         if the value of millis is negative.
     * @throws InterruptedException
     *         if any thread has interrupted the current thread. The <i>interrupted status</i> of the current thread is
     *         cleared when this
     *         exception is thrown.
     */
    public void join(final long millis) throws InterruptedException {
        proxyThread.join(millis);
    }

    /**
     * Waits at most <code>millis</code> milliseconds plus <code>nanos</code> nanoseconds for this thread to die.
     *
     * @param millis
     *         the time to wait in milliseconds.
     * @param nanos
     *         <code>0-999999</code> additional nanoseconds to wait.
     * @throws IllegalArgumentException
     *         if the value of millis is negative, or the value of nanos is not in the range <code>0-999999</code>.
     * @throws InterruptedException
     *         if any thread has interrupted the current thread. The <i>interrupted status</i> of the current thread is
     *         cleared when this
     *         exception is thrown.
     */
    public void join(final long millis, final int nanos) throws InterruptedException {
        proxyThread.join(millis, nanos);
    }

    /**
     * The work executed by the wrapped thread once it has been started.
     *
     * @see #start()
     */
    @Override
    public abstract void run();

    /**
     * Sets the context ClassLoader for this Thread. The context ClassLoader can be set when a thread is created, and
     * allows the creator of the thread to provide the appropriate class loader to code running in the thread when loading
     * classes and resources.
     *
     * @param cl
     *         the context ClassLoader for this Thread, or <tt>null</tt> indicating the system class loader (or, failing
     *         that, the bootstrap class loader)
     * @throws SecurityException
     *         if the current thread cannot set the context ClassLoader
     */
    public void setContextClassLoader(final ClassLoader cl) {
        proxyThread.setContextClassLoader(cl);
    }

    /**
     * Marks this thread as either a {@linkplain #isDaemon daemon} thread or a user thread. The Java Virtual Machine exits
     * when the only threads running are all daemon threads.
     *
     * <p> This method must be invoked before the thread is started. </p>
     *
     * @param on
     *         if <code>true</code>, marks this thread as a daemon thread.
     * @throws IllegalThreadStateException
     *         if this thread is {@linkplain #isAlive alive}.
     * @throws SecurityException
     *         if {@link #checkAccess} determines that the current thread cannot modify this thread.
     */
    public void setDaemon(final boolean on) {
        proxyThread.setDaemon(on);
    }

    /**
     * Set the default handler invoked when a thread abruptly terminates due to an uncaught exception, and no other
     * handler has been defined for that thread.
     *
     * @param eh
     *         the object to use as the default uncaught exception handler. If <tt>null</tt> then there is no default
     *         handler.
     * @throws SecurityException
     *         if the current thread does not hold "modifyThread" permission.
     * @see #setUncaughtExceptionHandler
     * @see #getUncaughtExceptionHandler
     * @see ThreadGroup#uncaughtException
     */
    @Deprecated
    public static void setDefaultUncaughtExceptionHandler(final Thread.UncaughtExceptionHandler eh) {
        Thread.setDefaultUncaughtExceptionHandler(eh);
    }

    /**
     * Changes the name of this thread to be equal to the argument <code>name</code>.
     *
     * @param name
     *         the new name for this thread.
     */
    public void setName(final String name) {
        proxyThread.setName(name);
    }

    /**
     * Changes the priority of this thread.
     *
     * <p> The priority of this thread is set to the smaller of the specified <code>newPriority</code> and the
     * maximum permitted priority of the thread's thread group.
     *
     * @param newPriority
     *         priority to set this thread to.
     * @throws IllegalArgumentException
     *         If the priority is not in the range <code>MIN_PRIORITY</code> to <code>MAX_PRIORITY</code>.
     * @throws SecurityException
     *         if <code>checkAccess</code> determines that the current thread cannot modify this thread.
     * @see #getPriority
     * @see #checkAccess()
     * @see #getThreadGroup()
     * @see #MAX_PRIORITY
     * @see #MIN_PRIORITY
     * @see ThreadGroup#getMaxPriority()
     */
    public void setPriority(final int newPriority) {
        proxyThread.setPriority(newPriority);
    }

    /**
     * Set the handler invoked when this thread abruptly terminates due to an uncaught exception.
     *
     * <p> A thread can take full control of how it responds to uncaught exceptions by having its uncaught exception
     * handler explicitly set. If no such handler is set then the thread's <tt>ThreadGroup</tt> object acts as its handler.
     *
     * @param eh
     *         the object to use as this thread's uncaught exception handler. If <tt>null</tt> then this thread has no
     *         explicit handler.
     * @throws SecurityException
     *         if the current thread is not allowed to modify this thread.
     * @see #setDefaultUncaughtExceptionHandler
     * @see ThreadGroup#uncaughtException
     */
    public void setUncaughtExceptionHandler(final Thread.UncaughtExceptionHandler eh) {
        proxyThread.setUncaughtExceptionHandler(eh);
    }

    /**
     * Causes the currently executing thread to sleep (temporarily cease execution) for the specified number of
     * milliseconds, subject to the precision and accuracy of system timers and schedulers. The thread does not lose
     * ownership of any monitors.
     *
     * @param millis
     *         the time to sleep in milliseconds.
     * @throws IllegalArgumentException
     *         if the value of millis is negative
     * @throws InterruptedException
     *         if any thread has interrupted the current thread. The <i>interrupted status</i> of the current thread is
     *         cleared when this
     *         exception is thrown.
     * @deprecated Thread.sleep(millis)
     */
    @Deprecated
    public static void sleep(final long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * Causes the currently executing thread to sleep (cease execution) for the specified number of milliseconds plus the
     * specified number of nanoseconds, subject to the precision and accuracy of system timers and schedulers. The thread
     * does not lose ownership of any monitors.
     *
     * @param millis
     *         the length of time to sleep in milliseconds.
     * @param nanos
     *         <code>0-999999</code> additional nanoseconds to sleep.
     * @throws IllegalArgumentException
     *         if the value of millis is negative, or the value of nanos is not in the range <code>0-999999</code>.
     * @throws InterruptedException
     *         if any thread has interrupted the current thread. The <i>interrupted status</i> of the current thread is
     *         cleared when this
     *         exception is thrown.
     * @deprecated Thread.sleep(millis, nanos)
     */
    @Deprecated
    public static void sleep(final long millis, final int nanos) throws InterruptedException {
        Thread.sleep(millis, nanos);
    }

    /**
     * Causes this thread to begin execution; the Java Virtual Machine calls the <code>run</code> method of this thread.
     *
     * <p> The result is that two threads are running concurrently.
     *
     * @throws IllegalThreadStateException
     *         if the thread was already started.
     * @see #run()
     */
    public void start() {
        // A ProxyThread can be started only once, since it owns a single Thread.
        proxyThread.start();
    }

    /**
     * Returns a string representation of the thread, including the thread's name, priority, and thread group.
     *
     * @return a string representation of this thread.
     */
    @Override
    public String toString() {
        // Describes the wrapped thread rather than this wrapper object.
        return proxyThread.toString();
    }

    /**
     * A hint to the scheduler that the current thread is willing to yield its current use of a processor. The scheduler is
     * free to ignore this hint.
     *
     * <p> It is rarely appropriate to use this method. It may be useful for debugging or testing purposes, where it may
     * help to reproduce bugs due to race conditions. It may also be useful when designing concurrency control
     * constructs such as the ones in the {@link java.util.concurrent.locks} package.
     */
    @Deprecated
    public static void yield() {
        Thread.yield();
    }
}
