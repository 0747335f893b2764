/*
 * Answers an info request with status "running" and the version read from the jar manifest,
 * logging the pccisVersion parameter at debug level.
 */
package com.wellaza.jbsf.builtin.info;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigBinding;
import com.wellaza.jbsf.HandlerFactory;
import com.wellaza.jbsf.util.Version;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ConfigBinding(configClass = InfoRequest.class)
public class InfoService implements HandlerFactory {

  private static final Logger logger = LogManager.getLogger(InfoService.class);

  public InfoService() {
  }

  @Override
  public Object createHandler(Config config) {

    InfoRequest request = (InfoRequest) config;
    logger.debug("processing info request by PCCIS", "pccisVersion", request.pccisVersion);
    // The version can be null when no manifest carries the header and local mode is off.
    return new InfoResponse("running", Version.getVersion());
  }
}
