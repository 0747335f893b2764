/*
 * Parameters for WaitService: seconds to wait, and whether interrupts are ignored, false by
 * default.
 */
package com.wellaza.jbsf.builtin.diagnostics;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigProperty;

public class WaitRequest extends Config {

  @ConfigProperty
  public int waitSeconds;

  @ConfigProperty(defaultValue="false")
  public boolean stuck;

}
