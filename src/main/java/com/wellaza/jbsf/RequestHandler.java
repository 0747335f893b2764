/*
 * Handles requests with a config, dispatcher and task executor, and can be stopped.
 */
package com.wellaza.jbsf;

import com.wellaza.jbsf.http.TimeoutTaskExecutor;

public interface RequestHandler {

    void stop();

    void handle(Config config, Dispatcher dispatcher, TimeoutTaskExecutor taskExecutor);
}
