/*
 * Parameters for TimeoutService: the new request timeout, in seconds.
 */
package com.wellaza.jbsf.builtin.diagnostics;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigProperty;

public class TimeoutRequest extends Config {

  @ConfigProperty
  public int newTimeout;

}
