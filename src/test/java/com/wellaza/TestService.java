/*
 * Runs the service under test inside the test JVM, or targets one that another process runs, and
 * sends raw HTTP requests to it on the loopback address. start and useRunningService set the
 * shared started flag only after awaitPort sees the port accept a connection. post calls start
 * first, so it never sends before the server listens. send writes an optional UTF-8 body, adds the
 * four Wellaza headers when asked, and reads the whole answer from the input or error stream,
 * chosen by status.
 */
package com.wellaza;

import com.wellaza.launcher.system.PDFProcessingServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper: starts one PDFProcessingServer per test JVM, in-process and as RunApp starts it,
 * on a test port, and posts requests to it with the Wellaza headers.
 */
public final class TestService {

	public static final int PORT = 18181;
	/** base64 of 16 bytes */
	public static final String GID = "AAECAwQFBgcICQoLDA0ODw==";

	/**
	 * Shared by every test class in the JVM and guarded by the class lock of the two synchronized
	 * methods that set it.
	 */
	private static boolean started;

	private TestService() {
	}

	public static final class Response {
		public final int status;
		public final String body;

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}

		@Override
		public String toString() {
			return status + " " + body;
		}
	}

	public static synchronized void start() throws IOException, InterruptedException {
		if (started) {
			return;
		}
		File config = new File("target/test-service.config");
		config.getParentFile().mkdirs();
		// The config is rewritten on the first start of each JVM; its log location is the file
		// that FrameworkJobsTest reads back.
		Files.write(config.toPath(), ("{\"address\": \"127.0.0.1\", \"port\": " + PORT
				+ ", \"requestTimeoutSeconds\": 300, \"logLevel\": 35,"
				+ " \"logFileLocation\": \"target/test-logs/pdfps.log\"}").getBytes(StandardCharsets.UTF_8));
		final PDFProcessingServer server = new PDFProcessingServer(config.getPath());
		// startServer runs on its own daemon thread so the calling test can go on and the JVM can
		// exit when the tests end.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				server.startServer();
			}
		}, "test-service");
		thread.setDaemon(true);
		thread.start();
		awaitPort();
		started = true;
	}

	/** Sends the requests of this JVM to a service that another process starts on PORT. */
	public static synchronized void useRunningService() throws IOException, InterruptedException {
		awaitPort();
		started = true;
	}

	private static void awaitPort() throws IOException, InterruptedException {
		// Retries every 100 ms for up to 20 seconds; once the deadline has passed, the last
		// connection failure is rethrown, so a service that never listens fails the test instead
		// of hanging it.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				new Socket("127.0.0.1", PORT).close();
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** POSTs {"data": dataJson} to /PDFPS/method of the test service, starting it when needed. */
	public static Response post(String method, String dataJson) throws IOException, InterruptedException {
		start();
		// A null dataJson sends no body at all, rather than a body with data set to null.
		return send("POST", "/PDFPS/" + method, dataJson == null ? null : "{\"data\": " + dataJson + "}", true);
	}

	public static Response send(String httpMethod, String path, String body, boolean headers) throws IOException {
		// Uses a default read timeout of 60 seconds.
		return send(httpMethod, path, body, headers, 60000);
	}

	public static Response send(String httpMethod, String path, String body, boolean headers, int readTimeoutMillis) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
		connection.setRequestMethod(httpMethod);
		connection.setReadTimeout(readTimeoutMillis);
		if (headers) {
			connection.setRequestProperty("Wellaza-Gid", GID);
			connection.setRequestProperty("Wellaza-Parent-Name", "test");
			connection.setRequestProperty("Wellaza-Parent-Pid", "1");
			connection.setRequestProperty("Wellaza-Parent-Taskid", "1");
		}
		if (body != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int status = connection.getResponseCode();
		// HttpURLConnection throws from getInputStream for statuses of 400 and above, so those
		// bodies come from getErrorStream, which can be null; the body is then the empty string.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			// The bytes are decoded only after the whole stream is read, so a multi-byte character
			// split across two reads stays intact.
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		return new Response(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8));
	}

	/** A JSON string literal of a file's path. */
	public static String json(File file) {
		// Backslashes are doubled so that a Windows path stays a valid JSON string.
		return "\"" + file.getAbsolutePath().replace("\\", "\\\\") + "\"";
	}
}
