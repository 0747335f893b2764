/*
 * Handler bound to EmptyRequest that ignores its input and returns null as the result.
 */
package com.wellaza.jbsf.empty;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigBinding;
import com.wellaza.jbsf.HandlerFactory;

@ConfigBinding(configClass = EmptyRequest.class)
public class EmptyService implements HandlerFactory {

  @Override
  public Object createHandler(Config config) {
    return null;
  }

}
