/*
 * Diagnostic handler that blocks the request thread in WakeService.waitFor, then returns
 * "success".
 */
package com.wellaza.jbsf.builtin.diagnostics;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigBinding;
import com.wellaza.jbsf.HandlerFactory;

@ConfigBinding(configClass = WaitRequest.class)
public class WaitService implements HandlerFactory {

  @Override
  public Object createHandler(Config config) {
    WaitRequest request = (WaitRequest) config;

    // Returns early if a WakeService request releases the waiter.
    WakeService.waitFor(request.waitSeconds, request.stuck);
    return "success";
  }

}
