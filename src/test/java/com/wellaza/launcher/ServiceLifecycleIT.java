/*
 * Runs the built jar in a separate JVM as the real service and drives it with TestService in its
 * running-service mode. It checks the usage text for -h, and for -c given without a path. It then
 * follows one full life of the service: info with the project version, and a request cancelled by
 * a one second timeout. Once two tasks are stuck, the service no longer answers info, and it is
 * then shut down through ShutdownApp in another JVM.
 */
package com.wellaza.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellaza.TestService;
import com.wellaza.TestService.Response;

import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Starts the packaged jar as the README does, and stops it with ShutdownApp.
 */
public class ServiceLifecycleIT {

	private static Process java(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		// Uses the java of the JVM that runs the tests; stderr is merged into stdout so the usage
		// text is read from one stream.
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	@Test
	public void printsTheUsageWithoutAConfigPath() throws Exception {
		for (String[] args : new String[][] {{"-h"}, {"-c"}}) {
			Process usage = java("-jar", "target/pdfps.jar", args[0]);
			assertTrue(usage.waitFor(30, TimeUnit.SECONDS));
			assertTrue(IOUtils.toString(usage.getInputStream(), StandardCharsets.UTF_8).startsWith("Service accepts command line arguments"));
		}
	}

	@Test
	public void startsAnswersTimesOutAndStops() throws Exception {
		File config = new File("target/lifecycle-it.config");
		Files.write(config.toPath(), ("{\"address\": \"127.0.0.1\", \"port\": " + TestService.PORT
				+ ", \"requestTimeoutSeconds\": 300, \"logLevel\": 30, \"logFileLocation\": \"target/it-logs/pdfps.log\"}")
				.getBytes(StandardCharsets.UTF_8));
		// The child listens on TestService.PORT because TestService sends only to that port.
		Process service = java("-jar", "target/pdfps.jar", "-c", config.getPath());
		try {
			// Waits for the child's port and marks TestService as started, so post won't launch an
			// in-process server.
			TestService.useRunningService();
			Response info = TestService.post("info", "{\"pccisVersion\": \"1\"}");
			// project.version must be set as a system property of the test JVM for this comparison
			// to hold.
			assertEquals("{\"data\":{\"serviceStatus\":\"running\",\"pdfpsVersion\":\"" + System.getProperty("project.version") + "\"}}", info.body);

			assertEquals(200, TestService.post("setRequestTimeout", "{\"newTimeout\": 1}").status);
			long start = System.currentTimeMillis();
			// With the timeout at 1 second, the 20 second delay is cancelled and answered with
			// 580, well within 10 seconds.
			Response cancelled = TestService.post("delay", "{\"waitSeconds\": 20}");
			assertTrue(System.currentTimeMillis() - start < 10000);
			assertEquals(580, cancelled.status);

			// two stuck tasks make the service unhealthy: info no longer answers
			for (int i = 0; i < 2; i++) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							TestService.post("delay", "{\"waitSeconds\": 60, \"stuck\": true}");
						} catch (Exception e) {
							// the service is stopped before this answers
						}
					}
				}).start();
			}
			Thread.sleep(4000);
			try {
				// A 3 second read timeout turns the unanswered info into a SocketTimeoutException,
				// the expected outcome.
				TestService.send("POST", "/PDFPS/info", "{\"data\": {\"pccisVersion\": \"1\"}}", true, 3000);
				assertTrue("info answered", false);
			} catch (SocketTimeoutException expected) {
			}

			Process shutdown = java("-cp", "target/pdfps.jar", "com.wellaza.launcher.ShutdownApp");
			assertTrue(shutdown.waitFor(30, TimeUnit.SECONDS));
			assertTrue(service.waitFor(30, TimeUnit.SECONDS));
		} finally {
			// Kills the child in any case, so a failed assertion doesn't leave it holding the
			// port; after a clean shutdown this has no effect.
			service.destroyForcibly();
		}
		assertFalse(service.isAlive());
	}
}
