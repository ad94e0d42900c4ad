/*
 * Starts the endpoint once for the whole class through its main method, then checks it over real
 * HTTP. Every test shares one console buffer that captures System.out and reads the same
 * notifications.log from the working directory. Because the buffer and log build up across tests,
 * the checks look for substrings rather than exact contents.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.less;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program through its main method on a free loopback port, as a user starts it.
 */
public class ConnectionLessRestEndpointTest {
	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private static String port;
	private static String url;
	// HTTP/1.1 as a sender posts it: the client's default h2c upgrade stalls Grizzly's POST handling.
	private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeClass
	public static void start() throws Exception {
		// Autoflush makes each println land in the buffer straight away, so the tests can read it
		// right after a request.
		System.setOut(new PrintStream(console, true));
		// Port 0 asks the OS for a free port; the socket closes before main runs so the endpoint
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = String.valueOf(socket.getLocalPort());
		}
		url = "http://localhost:" + port + "/notifications";
		ConnectionLessRestEndpoint.main(new String[] { "localhost", port });
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.uri(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> post(String type, String body) throws Exception {
		return send(HttpRequest.newBuilder().header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	private static String log() throws Exception {
		return Files.readString(Path.of("notifications.log"));
	}

	@Test
	public void startsAndAnswersGet() throws Exception {
		assertTrue(console.toString().contains("Endpoint URL: " + url));
		HttpResponse<String> response = send(HttpRequest.newBuilder().GET());
		assertEquals(200, response.statusCode());
		assertEquals("text/plain", response.headers().firstValue("Content-Type").get());
		assertEquals("RESTCONF Notifications Client", response.body());
		assertTrue(log().contains("Received GET call to RESTCONF Notifications Client"));
	}

	@Test
	public void printsAndLogsPostedNotificationsInOrder() throws Exception {
		String json = "{\"event\":\"linkDown\"}", xml = "<notification><event>linkUp</event></notification>";
		assertEquals(200, post("application/json", json).statusCode());
		assertEquals(200, post("application/xml", xml).statusCode());
		String n = System.lineSeparator();
		// With n as the separator, the JSON body, then an empty line, then the XML body must
		// appear back to back.
		assertTrue(console.toString().contains(n + json + n + n + xml + n));
		String log = log();
		// indexOf gives -1 when the text is absent, so the next two checks fail if either body was
		// never logged.
		int jsonAt = log.indexOf(n + json + n);
		assertTrue(jsonAt < log.indexOf(n + xml + n));
		assertTrue(jsonAt > 0);
	}

	@Test
	public void refusesContentTypeItDoesNotConsume() throws Exception {
		assertEquals(415, post("text/html", "<p>unsupported</p>").statusCode());
		assertFalse(console.toString().contains("unsupported"));
	}

	@Test
	public void reportsPortAlreadyTaken() throws Exception {
		// The first server from start() still holds this port, so this second start must fail to
		// bind.
		ConnectionLessRestEndpoint.main(new String[] { "localhost", port });
		assertTrue(console.toString().contains("Error! See log file for details"));
		assertTrue(log().contains("java.net.BindException"));
	}

	@Test
	public void publishesOnPort7080WhenNoneIsGiven() throws Exception {
		// Without a port argument the printed URL must show 7080.
		ConnectionLessRestEndpoint.main(new String[] { "localhost" });
		assertTrue(console.toString().contains("Endpoint URL: http://localhost:7080/notifications"));
	}
}
