package com.wellaza.jbsf;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for services with one start/stop lifecycle; the running flag only changes after onStart or
 * onStop returns, under a lock on that flag.
 */
public abstract class AbstractService {

    /**
     * Message used when an operation needs the service running and it is not.
     */
    final String notRunningMessage = getClass().getSimpleName() + " is not running.";
    final String alreadyStartedMessage = getClass().getSimpleName() + " has already been launched.";

    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Returns whether service is started
     * 
     * @return Returns true if service has begun its operation.
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Start the service and run event handlers
     * 
     * @throws IllegalStateException
     *             The service has already been started
     */
    public void start() {
        synchronized (running) {
            if (running.get()) {
                throw new IllegalStateException(alreadyStartedMessage);
            } else {
                // onStart runs before the flag is set, so if it throws the service stays stopped
                // and start can be tried again.
                onStart();
                running.set(true);
            }
        }
    }

    /**
     * Stop the service and run event handlers
     * 
     * @throws IllegalStateException
     *             The service has already been stopped
     */
    public void stop() {
        synchronized (running) {
            if (!running.get()) {
                throw new IllegalStateException(notRunningMessage);
            } else {
                // If onStop throws, the service stays marked running.
                onStop();
                running.set(false);
            }
        }
    }

    /**
     * If the service is running exactly as expected, run the supplied runnable (you can assume
     * there is an exclusive lock while it runs). Otherwise, throw IllegalStateException with a
     * helpful error message for why the service isn't in the expected state.
     * 
     * @param shouldBeRunning
     *            True if the state should be started.
     * @param runnable
     *            The runnable to run when in the expected state.
     */
    protected void guard(boolean shouldBeRunning, Runnable runnable) {
        // Uses the same lock as start and stop, so the state cannot change while runnable runs;
        // the monitor is reentrant, so runnable may itself call start or stop.
        synchronized (running) {
            if (running.get() != shouldBeRunning) {
                if (shouldBeRunning) {
                    throw new IllegalStateException(notRunningMessage);
                } else {
                    throw new IllegalStateException(alreadyStartedMessage);
                }
            }

            runnable.run();
        }
    }

    /**
     * Called with the lock held; a concurrent start, stop or guard waits until it returns.
     */
    abstract void onStart();

    abstract void onStop();

}
