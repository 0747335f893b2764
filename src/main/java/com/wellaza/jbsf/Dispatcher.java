/*
 * Contract for turning one request into a response object; JbsfServer implements it.
 */
package com.wellaza.jbsf;

public interface Dispatcher {
  Object dispatch(RequestData request);
}
