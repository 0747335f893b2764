/*
 * Declares the start and stop pair that a runnable server implements.
 */
package com.wellaza.launcher.system;

public interface Server {
    /**
     * Starts the server
     */
    public void startServer();

    /**
     * Stops the server
     */
    public void stopServer();
}
