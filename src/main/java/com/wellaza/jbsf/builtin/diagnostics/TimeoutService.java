/*
 * Diagnostic handler that changes the shared executor's request timeout and returns NO_CONTENT.
 */
package com.wellaza.jbsf.builtin.diagnostics;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigBinding;
import com.wellaza.jbsf.HandlerFactory;
import com.wellaza.jbsf.http.TimeoutTaskExecutor;

@ConfigBinding(configClass = TimeoutRequest.class)
public class TimeoutService implements HandlerFactory {

  private TimeoutTaskExecutor taskExecutor;

  @Override
  public Object createHandler(Config config) {
    TimeoutRequest request = (TimeoutRequest) config;

    // setTaskExecutor must have been called first; seconds become milliseconds, e.g. 30 becomes
    // 30000.
    taskExecutor.setTimeout(request.newTimeout * 1000);
    return NO_CONTENT;
  }

  public void setTaskExecutor(TimeoutTaskExecutor taskExecutor) {
    this.taskExecutor = taskExecutor;
  }

}
