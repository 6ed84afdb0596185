/*
 * Runs ServletServiceImpl on port 8008 with its loop on a daemon thread, while the test plays the
 * agents by hand. Each fake agent opens a platform socket, sends Connect with its AgentHandle, and
 * later answers HttpRequest messages with raw HTTP reply text. Browser requests go through a
 * single-thread executor, so the test thread can serve the forwarded request while the browser
 * waits. The one test checks the forwarded request text, how a raw reply reaches the browser, the
 * client list, and the answers given when an agent's connection is closed or unknown.
 */
package org.zenbeto.aos.servlet.impl;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.io.AosSocketFactory;
import org.zenbeto.aos.kernel.Cookie;
import org.zenbeto.aos.kernel.Endpoint;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.servlet.api.ServletServiceConnection;
import org.zenbeto.aos.servlet.api.ServletServiceMessage;
import org.zenbeto.aos.systemservices.communicator.KernelClient;

/** The service on port 8008, with the test playing the agent side over a platform socket. */
public class ServletServiceForwardTest {

	/**
	 * One thread is enough, since each round trip waits for its page before the next request
	 * starts.
	 */
	private final ExecutorService browser = Executors.newSingleThreadExecutor();

	/** Status, X-Agent header and body of a request to the service. */
	private static String[] http(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8008" + path).openConnection();
		c.setRequestMethod(method);
		c.setReadTimeout(20000);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("ISO-8859-1"));
			}
		}
		int status = c.getResponseCode();
		// For status 400 and above the body comes from the error stream, because getInputStream
		// would throw.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String text = new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
		// The X-Agent header is returned so the test can see that headers from a raw reply reach
		// the browser.
		return new String[]{String.valueOf(status), c.getHeaderField("X-Agent"), text};
	}

	private static ServletServiceConnection agent(AosSocket socket, String handle) throws Exception {
		ServletServiceConnection conn = new ServletServiceConnection(socket);
		// Connect names the client as AgentHandle handle, and the service lists it under
		// /AgentHandle/<handle>/.
		conn.sendMessage(new ServletServiceMessage(ServletServiceMessage.Type.Connect,
				new AuthInfo(AuthInfo.Type.AgentHandle, handle)));
		return conn;
	}

	/** Serves one forwarded request with the raw reply; gives the raw request and the browser's view. */
	private String[] roundTrip(ServletServiceConnection conn, String method, String path, String body, String raw)
			throws Exception {
		Future<String[]> page = browser.submit(() -> http(method, path, body));
		// Blocks until the service forwards the browser's request. Its object is the raw HTTP
		// request text.
		ServletServiceMessage msg = conn.receiveMessage();
		assertEquals(ServletServiceMessage.Type.HttpRequest, msg.getType());
		conn.sendMessage(msg.createHttpResponse(raw));
		// Waits at most 20 seconds for the browser to get the reply.
		String[] seen = page.get(20, TimeUnit.SECONDS);
		// Returns the raw request, then the browser's status, X-Agent header and body.
		return new String[]{(String) msg.getObject(), seen[0], seen[1], seen[2]};
	}

	@Test(timeout = 60000)
	public void forwardsRequestsAndRepliesOfConnectedClientsOnly() throws Exception {
		Endpoint ep = new Endpoint("ServletServiceForwardTest");
		ServletServiceImpl service = new ServletServiceImpl();
		// The service is given a new KernelClient and Cookie and the test's endpoint. Its run loop
		// goes on a daemon thread so that it cannot keep the JVM alive after the test.
		service.init(new KernelClient(), new Cookie(), ep);
		Thread loop = new Thread(service::run);
		loop.setDaemon(true);
		loop.start();

		AosSocket goneSocket = new AosSocketFactory(null, null).createSocket(ep);
		agent(goneSocket, "gone");
		ServletServiceConnection raw = agent(new AosSocketFactory(null, null).createSocket(ep), "raw");
		String page;
		// Polls the root page until both fake agents are listed. Only the test timeout bounds this
		// loop.
		do {
			page = http("GET", "/", null)[2];
		} while (!page.contains("<a href=\"/AgentHandle/raw/\">raw</a>") || !page.contains("/AgentHandle/gone/"));
		assertTrue(page, page.contains("Clients: 2"));

		// the connection of "gone" closes; the two round trips below let the service see it
		goneSocket.close();

		String[] get = roundTrip(raw, "GET", "/AgentHandle/raw/page?x=1", null,
				"HTTP/1.1 203 Non-Authoritative Information\r\nX-Agent: raw\r\nTransfer-Encoding: chunked\r\n\r\n"
						+ "5\r\nHello\r\n6\r\n, raw!\r\n0\r\n\r\n");
		assertTrue(get[0], get[0].startsWith("GET /AgentHandle/raw/page?x=1 HTTP/1.1\r\n"));
		// The forwarded GET carries the Host header and ends with the blank line after the
		// headers, with no body.
		assertTrue(get[0], get[0].contains("\r\nHost: localhost:8008\r\n") && get[0].endsWith("\r\n\r\n"));
		assertEquals("203", get[1]);
		assertEquals("raw", get[2]);
		assertEquals("Hello, raw!", get[3]);

		String[] post = roundTrip(raw, "POST", "/AgentHandle/raw/form", "name=Bob&x=%3C1%3E",
				"HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
		assertTrue(post[0], post[0].startsWith("POST /AgentHandle/raw/form HTTP/1.1\r\n"));
		// 18 is the length of name=Bob&x=%3C1%3E: 8 for name=Bob, 1 for &, and 9 for x=%3C1%3E.
		// The body is forwarded still percent-encoded.
		assertTrue(post[0], post[0].contains("\r\nContent-Length: 18\r\n"));
		assertTrue(post[0], post[0].endsWith("\r\n\r\nname=Bob&x=%3C1%3E"));
		assertEquals("ok", post[3]);

		// the list shows a client's info as text; a request whose agent's connection drops is answered with 500
		AosSocket rdSocket = new AosSocketFactory(null, null).createSocket(ep);
		ServletServiceConnection rd = agent(rdSocket, "R&D");
		do {
			page = http("GET", "/", null)[2];
		} while (!page.contains("Clients: 3"));
		// The & in the client's info is escaped as &amp; both in the link and in its text.
		assertTrue(page, page.contains("<a href=\"/AgentHandle/R&amp;D/\">R&amp;D</a>"));
		Future<String[]> dropped = browser.submit(() -> http("GET", "/AgentHandle/R&D/page", null));
		assertEquals(ServletServiceMessage.Type.HttpRequest, rd.receiveMessage().getType());
		// The agent's socket closes after the request reached it but before any reply, and the
		// waiting browser must get status 500.
		rdSocket.close();
		assertEquals("500", dropped.get(20, TimeUnit.SECONDS)[0]);

		String[] closed = http("GET", "/AgentHandle/gone/page", null);
		// By now the service has dropped gone, so it answers just as it does for a handle that
		// never connected.
		assertTrue(closed[2], closed[2].contains("Client AgentHandle:gone not found!"));
		String[] unknown = http("GET", "/AgentHandle/nobody/page", null);
		assertTrue(unknown[2], unknown[2].contains("Client AgentHandle:nobody not found!"));
		// raw is still listed after the other two clients' connections closed.
		assertTrue(http("GET", "/", null)[2].contains("<a href=\"/AgentHandle/raw/\">raw</a>"));
		browser.shutdown();
	}

}
