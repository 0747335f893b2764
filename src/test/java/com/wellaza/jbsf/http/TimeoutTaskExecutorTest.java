/*
 * Checks TimeoutTaskExecutor with a handler that sleeps instead of doing work: each RequestData
 * carries a label in its path and a duration in milliseconds in its method. A task past its
 * timeout is interrupted. A plain task then ends through a RuntimeException that reaches
 * exceptionCaught. A stuck task swallows the interrupt and keeps running, and getStuckCount counts
 * it until it finishes.
 */
package com.wellaza.jbsf.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellaza.jbsf.RequestData;

import io.netty.channel.ChannelHandlerContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeoutTaskExecutorTest {

	/** Runs each request for the milliseconds its method names, ignoring interrupts when the path is "stuck". */
	private static class SleepingHandler implements ServerRequestHandler {
		final List<Throwable> failures = new CopyOnWriteArrayList<Throwable>();
		/**
		 * Counts down once per task, whether the task ends normally or by exception, so the test
		 * can wait for both.
		 */
		final CountDownLatch done = new CountDownLatch(2);

		@Override
		public void initContext(RequestData requestData, ChannelHandlerContext context) {
		}

		@Override
		public void handleRequest(ChannelHandlerContext ctx, RequestData rd, DataWrapper jsonBag) {
			long end = System.currentTimeMillis() + Long.parseLong(rd.getMethod());
			try {
				while (System.currentTimeMillis() < end) {
					try {
						// Sleeps only for the time left, at least 1 ms, so after a swallowed
						// interrupt the loop resumes and still ends close to end.
						Thread.sleep(Math.max(1, end - System.currentTimeMillis()));
					} catch (InterruptedException e) {
						if (!"stuck".equals(rd.getPath())) {
							throw new RuntimeException(e);
						}
					}
				}
			} finally {
				done.countDown();
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			failures.add(cause);
		}
	}

	private static RequestData request(String path, long millis) {
		RequestData request = new RequestData();
		request.setPath(path);
		request.setMethod(String.valueOf(millis));
		request.setParameters(Collections.<String, Object>emptyMap());
		return request;
	}

	@Test
	public void cancelsTasksPastTheTimeoutAndCountsTheStuckOnes() throws Exception {
		TimeoutTaskExecutor executor = new TimeoutTaskExecutor(2, 60000);
		SleepingHandler handler = new SleepingHandler();
		executor.setHandler(handler);
		// the new timeout also applies to the tasks already submitted
		executor.submit(null, request("slow", 5000), null);
		executor.submit(null, request("stuck", 3000), null);
		executor.setTimeout(300);

		Thread.sleep(2000);
		// At 2 seconds both tasks are past the 300 ms timeout. slow was interrupted and reported
		// once, with the InterruptedException as the cause of the wrapping RuntimeException. stuck
		// ignored the interrupt and is the one counted.
		assertEquals(1, handler.failures.size());
		assertTrue(handler.failures.get(0).getCause() instanceof InterruptedException);
		assertEquals(1, executor.getStuckCount());

		assertTrue(handler.done.await(5, TimeUnit.SECONDS));
		// The short pause gives the executor time to see that the stuck task ended before the
		// count is read again.
		Thread.sleep(100);
		assertEquals(0, executor.getStuckCount());
		executor.stop();
	}
}
