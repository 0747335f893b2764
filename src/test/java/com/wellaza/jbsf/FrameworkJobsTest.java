/*
 * Exercises the framework's built-in jobs and request checks through the shared in-process service
 * of TestService. These cover info, delay and unblockDelays, the dest parameter, the header, path
 * and JSON checks, and the JSON log. Two tests bypass HTTP. One builds a CustomJsonLayout and
 * checks that its header, two events and footer parse as one JSON array. The other starts a
 * NettyServer on another loopback address and port to check that it binds only there.
 */
package com.wellaza.jbsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonParser;
import com.wellaza.TestService;
import com.wellaza.TestService.Response;
import com.wellaza.jbsf.http.NettyServer;
import com.wellaza.jbsf.http.TimeoutTaskExecutor;
import com.wellaza.jbsf.log4j2.CustomJsonLayout;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The framework's own jobs over HTTP, on the service as RunApp starts it.
 */
public class FrameworkJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void infoAnswersRunningAndNamesAMissingParameter() throws Exception {
		Response ok = TestService.post("info", "{\"pccisVersion\": \"1\"}");
		assertEquals(200, ok.status);
		assertTrue(ok.body, ok.body.contains("\"serviceStatus\":\"running\""));

		Response missing = TestService.post("info", "{}");
		assertEquals(480, missing.status);
		// A missing body parameter answers 480 with the bare error object, not wrapped in data.
		assertEquals("{\"errorCode\":\"MissingInput\",\"errorDetails\":{\"in\":\"body\",\"at\":\"pccisVersion\"}}", missing.body);
	}

	@Test
	public void unblockDelaysReleasesAWaitingDelay() throws Exception {
		// A one-element array lets the anonymous thread hand its response back, since a captured
		// local variable must be final.
		final Response[] delayed = new Response[1];
		Thread waiter = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					delayed[0] = TestService.post("delay", "{\"waitSeconds\": 30}");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		long start = System.currentTimeMillis();
		waiter.start();
		// The pause gives the delay request time to arrive and start waiting before unblockDelays
		// is sent.
		Thread.sleep(1000);
		assertEquals(200, TestService.post("unblockDelays", "{}").status);
		// join gives up after 10 seconds without failing; the elapsed-time check that follows is
		// what shows the 30 second delay ended early.
		waiter.join(10000);
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertEquals("{\"data\":\"success\"}", delayed[0].body);

		start = System.currentTimeMillis();
		assertEquals(200, TestService.post("delay", "{\"waitSeconds\": 1}").status);
		// After the release, a new delay waits its full time again.
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}

	@Test
	public void rejectsMalformedRequests() throws Exception {
		// send does not start the service, so it is started here before the raw requests.
		TestService.start();
		assertEquals(405, TestService.send("GET", "/PDFPS/info", null, true).status);

		Response header = TestService.send("POST", "/PDFPS/info", "{\"data\": {}}", false);
		assertEquals(480, header.status);
		assertTrue(header.body, header.body.contains("\"in\":\"headers\",\"at\":\"Wellaza-Gid\""));

		HttpURLConnection badGid = (HttpURLConnection) new URL("http://127.0.0.1:" + TestService.PORT + "/PDFPS/info").openConnection();
		badGid.setRequestMethod("POST");
		for (String name : new String[] {"Wellaza-Parent-Name", "Wellaza-Parent-Pid", "Wellaza-Parent-Taskid"}) {
			badGid.setRequestProperty(name, "1");
		}
		// The other three headers are set, but the Gid is shorter than GID, and the request is
		// rejected.
		badGid.setRequestProperty("Wellaza-Gid", "AAECAwQF");
		assertEquals(480, badGid.getResponseCode());

		assertEquals(480, TestService.send("POST", "/NOSERVICE/info", "{\"data\": {}}", true).status);
		assertEquals(480, TestService.post("nomethod", "{}").status);
		// An unknown service prefix, an unknown method and unparsable JSON all answer 480.
		assertEquals(480, TestService.send("POST", "/PDFPS/info", "{not json", true).status);

		// data that is not an object fails unexpectedly: 580 with the error as JSON
		Response failure = TestService.post("info", "5");
		assertEquals(580, failure.status);
		assertTrue(failure.body, failure.body.startsWith("{\"data\":{") && failure.body.contains("\"errorCode\":\"ClassCast\""));
	}

	@Test
	public void destWritesTheResponseToAFile() throws Exception {
		File dest = new File(folder.getRoot(), "info.json");
		Response response = TestService.post("info", "{\"pccisVersion\": \"1\", \"dest\": " + TestService.json(dest) + "}");
		assertEquals(200, response.status);
		// With dest the answer goes to the file and the response body is empty; the file holds the
		// bare data, without the data wrapper that the HTTP answer has.
		assertEquals("", response.body);
		String written = new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.startsWith("{\"serviceStatus\":\"running\""));
	}

	@Test
	public void logsEachRequestAsJsonLines() throws Exception {
		TestService.post("info", "{\"pccisVersion\": \"1\"}");
		// Reads the log file set in TestService's config; every line must be one JSON object, and
		// at least one must be this request's accepted entry.
		List<String> lines = Files.readAllLines(new File("target/test-logs/pdfps.log").toPath(), StandardCharsets.UTF_8);
		boolean accepted = false;
		for (String line : lines) {
			assertTrue(line, line.startsWith("{") && line.endsWith("}"));
			accepted |= line.contains("\"reqAccepted\":true") && line.contains("\"path\":\"/PDFPS/info\"");
		}
		assertTrue(accepted);
	}

	@Test
	public void completeLogIsOneJsonArray() {
		CustomJsonLayout layout = CustomJsonLayout.createLayout(false, false, true, true, true, StandardCharsets.UTF_8);
		StringBuilder log = new StringBuilder(new String(layout.getHeader(), StandardCharsets.UTF_8));
		for (String text : new String[] {"one", "two"}) {
			log.append(layout.toSerializable(new Log4jLogEvent("test", null, null, Level.INFO, new SimpleMessage(text), null)));
		}
		log.append(new String(layout.getFooter(), StandardCharsets.UTF_8));
		// The header, the two serialized events and the footer together must parse as one JSON
		// array of exactly two elements.
		assertEquals(2, new JsonParser().parse(log.toString()).getAsJsonArray().size());
	}

	@Test
	public void listensOnTheConfiguredAddressOnly() throws Exception {
		Config config = new Config();
		config.address = "127.0.0.2";
		// One above the test service's port, so the two servers don't clash.
		config.port = TestService.PORT + 1;
		NettyServer server = new NettyServer();
		server.handle(config, null, new TimeoutTaskExecutor(30));
		try {
			new Socket("127.0.0.2", config.port).close();
			try {
				new Socket("127.0.0.1", config.port).close();
				fail("listening on 127.0.0.1");
			} catch (ConnectException expected) {
			}
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop();
		}
	}
}
