/*
 * Runs a Host with ServletServiceImpl and its client class, starts one ServletAgent, and checks
 * the service over real HTTP on localhost:8008. It checks the service's client list, its not-found
 * answer, and the pages the agent serves through the service. startHost sets the static host and
 * agent path once, and every test uses them; stopHost stops the host after the last test. http is
 * the shared request helper, and get is its form without a body.
 */
package org.zenbeto.aos.servlet.client;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zenbeto.aos.kernel.Host;
import org.zenbeto.aos.servlet.api.ServletServiceClient;
import org.zenbeto.aos.servlet.impl.ServletServiceImpl;

/** The host with the first-generation servlet service on port 8008 and one ServletAgent. */
public class ServletAgentTest {

	private static Host host;
	private static String agent;

	@BeforeClass
	public static void startHost() throws Exception {
		host = new Host();
		host.startService(ServletServiceImpl.class.getName(), ServletServiceClient.class.getName(),
				new HashMap<String, String>());
		// agent holds the prefix /AgentHandle/<handle> under which the service forwards requests
		// to this agent.
		agent = "/AgentHandle/" + host.startAgent(ServletAgent.class.getName()).getPrimaryHandle();
		// Polls the agent's index up to 100 times, 100 ms apart (about 10 seconds), until it links
		// demo. This way the tests start only once the agent's servlets are reachable. The loop
		// does not fail by itself if they never appear.
		for (int i = 0; i < 100 && !get(agent + "/").contains("<a href=demo>"); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopHost() {
		host.stop();
	}

	private static String get(String path) throws Exception {
		return http(path, null);
	}

	private static String http(String path, String form) throws Exception {
		// The port 8008 is fixed, so the host must be able to bind it on this machine.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8008" + path).openConnection();
		c.setReadTimeout(20000);
		if (form != null) {
			// With setDoOutput set, HttpURLConnection sends the form as a POST.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("ISO-8859-1"));
			}
		}
		// For status 400 and above, getInputStream throws, so the error body is read instead.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		// The \A delimiter makes Scanner return the whole stream as a single token.
		return new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
	}

	@Test
	public void serviceListsTheAgentAndForwardsToConnectedClientsOnly() throws Exception {
		String root = get("/");
		assertTrue(root, root.contains("Clients: 1<br>"));
		// substring(13) drops "/AgentHandle/" (1 + 11 + 1 characters), leaving the bare handle as
		// the link text.
		assertTrue(root, root.contains("<a href=\"" + agent + "/\">" + agent.substring(13) + "</a>"));
		String missing = get("/AgentHandle/nobody/hello");
		assertTrue(missing, missing.contains("Client AgentHandle:nobody not found!"));
		// The request for an unknown client left the root page unchanged.
		assertEquals(root, get("/"));
	}

	@Test
	public void agentServesItsPages() throws Exception {
		assertEquals("<html><head><title>HELLO</title></head><body>HELLO</body></html>", get(agent + "/hello"));

		String url = "http://localhost:8008" + agent + "/demo";
		String demo = get(agent + "/demo");
		assertTrue(demo, demo.contains("URL: " + url + "<br>"));
		assertTrue(demo, demo.contains("URI: " + agent + "/demo<br>"));
		assertTrue(demo, demo.contains("Query: null<br>"));
		// The query link and the form action are both built from the absolute request URL.
		assertTrue(demo, demo.contains("<a href=\"" + url + "?line=dummy\">test</a>"));
		assertTrue(demo, demo.contains("<form action=\"" + url + "\" method=\"POST\">"));

		String query = get(agent + "/demo?line=dummy");
		assertTrue(query, query.contains("Got query string: line=dummy"));
		// A request with a query string is answered without the test link.
		assertFalse(query, query.contains(">test</a>"));

		String posted = http(agent + "/demo", "name=Bob");
		assertTrue(posted, posted.contains("<p>Hi, Bob!</p>"));
		assertFalse(posted, posted.contains("<form"));
		// The posted name is HTML-escaped in the reply: %3Cb%3E decodes to <b> and comes back as
		// &lt;b&gt;.
		assertTrue(http(agent + "/demo", "name=%3Cb%3E").contains("<p>Hi, &lt;b&gt;!</p>"));

		String paths = get(agent + "/");
		// The index lists each published path as a link on its own line, hello before demo.
		assertTrue(paths, paths.contains("<li><a href=hello>hello</a></li>\n<li><a href=demo>demo</a></li>"));
	}

	@Test
	public void chunkedAndEmptyPostsReachTheAgent() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8008" + agent + "/demo").openConnection();
		c.setReadTimeout(20000);
		// A 4-byte chunk size splits the 8-byte body name=Bob into two chunks. The service must
		// therefore forward a chunked body, not only one with a Content-Length.
		c.setChunkedStreamingMode(4);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("name=Bob".getBytes("ISO-8859-1"));
		}
		String posted = new Scanner(c.getInputStream(), "ISO-8859-1").useDelimiter("\\A").next();
		assertTrue(posted, posted.contains("<p>Hi, Bob!</p>"));
		// An empty body carries no name, so the agent answers with the form again.
		String empty = http(agent + "/demo", "");
		assertTrue(empty, empty.contains("<form action="));
	}
}
