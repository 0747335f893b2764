/*
 * Holds a pending request's Future next to started and done flags that only change when callers
 * set them. Nothing here ties the flags to the future's own state, so markStarted and complete
 * must be called by the code that runs the request.
 */
package com.wellaza.jbsf.http;

import java.util.concurrent.Future;

/**
 * This class wraps a pending request future for later cancellation if needed. It also serves
 * double duty to wrap a few flag booleans.
 */
class FutureHolder {

	/** the request future encapsulated in this holder */
	private Future future;

	/** request is finished */
	private boolean done;

  /** request has started */
  private boolean started;

  /** C'tor */
  public FutureHolder () {
  }

	/**
	 * Sets the future
	 *
	 * @param future the future representing the jbsf server request
	 */
	public void setFuture(Future future) {
		this.future = future;
	}

	/**
	 * Gets the current future held by this container, if there is one.
	 *
	 * @return the future previously set, or null if nothing or if null
	 */
	public Future getFuture() {
		return future;
	}

	/**
	 * Mark this FutureHolder started
	 */
  public void markStarted() {
    started = true;
  }

	/**
	 * Marks completion
	 */
	public void complete() {
	  done = true;
	}

	/**
	 * Gets whether this request has started.
	 *
	 * @return if the request has started
	 */
	public boolean isStarted() {
	  return started;
	}

	/**
	 * True only after complete() has been called; the held future is never consulted.
	 */
	public boolean isDone() {
	  return done;
	}

	/**
	 * Returns this same instance, not a copy.
	 */
	protected FutureHolder self() {
		return this;
	}
}
