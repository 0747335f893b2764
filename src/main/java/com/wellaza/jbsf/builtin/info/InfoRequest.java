/*
 * Info request parameters; pccisVersion is only written to a debug log entry.
 */
package com.wellaza.jbsf.builtin.info;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigProperty;

public class InfoRequest extends Config {
  @ConfigProperty
  public String pccisVersion;
}
