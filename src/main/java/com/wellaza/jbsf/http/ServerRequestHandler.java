/*
 * Callbacks the TimeoutTaskExecutor uses on its worker threads: open a request's log context, run
 * the request and send the reply, or turn a failure into an error response.
 */
package com.wellaza.jbsf.http;

import com.wellaza.jbsf.RequestData;

import io.netty.channel.ChannelHandlerContext;

/**
 * Additional routines needed by {@link TimeoutTaskExecutor} for interop.
 *
 */
public interface ServerRequestHandler {

  /**
   * Opens the log context on the calling thread; HttpServerHandler's version reuses the sequence
   * stored on the channel.
   */
  void initContext(RequestData requestData, ChannelHandlerContext context);

  /**
   * Mechanism used by the TimeoutTaskExecutor to call back into creating and
   * sending a request
   */
  void handleRequest(ChannelHandlerContext ctx, RequestData rd,
      DataWrapper jsonBag);

  /**
   * Error handler callback used by the TimeoutTaskExecutor to form the server
   * response on its worker threads.
   */
  void exceptionCaught(ChannelHandlerContext ctx, Throwable cause);

}
