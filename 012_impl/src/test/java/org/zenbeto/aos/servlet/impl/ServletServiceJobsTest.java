/*
 * Drives the second-generation servlet service end to end through a Host, with a directory
 * service, ServletServiceImpl on a free port, and ExampleServletAgent started as alice with user
 * bob. stderr is redirected into log, and start learns the agent's AgentID by scanning it for the
 * URI the agent published. The tests run in name order and share static state: port, id and the
 * session cookie that http keeps across calls. The last test stops the host, checks that the
 * agent's servlets were removed, then runs RebindingAgent in step with the test thread.
 */
package org.zenbeto.aos.servlet.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.servlet.ServletContextHandler;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletMapping;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.zenbeto.aos.agent.Agent;
import org.zenbeto.aos.directoryservice.DSRecord;
import org.zenbeto.aos.directoryservice.impl.DirectoryServiceImpl;
import org.zenbeto.aos.kernel.Host;
import org.zenbeto.aos.servlet.api.ServletService;
import org.zenbeto.aos.servlet.api.ServletServiceClient;
import org.zenbeto.aos.servlet.example.ExampleServletAgent;

/** The second-generation servlet service through the host: directory service, servlet service and the example agent. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServletServiceJobsTest {

    /**
     * Collects everything written to stderr, where the agent's log lines end up. start and
     * chunkedAndEmptyPostsReachTheAgent search it.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * The real stderr, put back in stop.
     */
    static final PrintStream stderr = System.err;
    static Host host;
    static DirectoryServiceImpl ds;
    static ServletServiceImpl service;
    static int port;
    static String id;
    /**
     * The session cookie as name=value. http sets it from Set-Cookie and sends it with every later
     * request, across tests.
     */
    static String cookie;

    /**
     * Binding port 0 lets the system choose an unused port. The socket is closed again, so the
     * port is free at that moment but not reserved.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Redirected before the host starts, with autoflush, so the agent's log lines reach log as
        // they are written.
        System.setErr(new PrintStream(log, true));
        port = freePort();
        host = new Host();
        ds = (DirectoryServiceImpl) host.startService(DirectoryServiceImpl.class.getName(), null, new HashMap<String, String>());
        service = (ServletServiceImpl) host.startService(ServletServiceImpl.class.getName(),
                ServletServiceClient.class.getName(), Collections.singletonMap("port", "" + port));
        // The arguments set the name alice and user bob with password secret. The agent therefore
        // calls setUser, and its hello servlet sits behind a login.
        host.startAgent(ExampleServletAgent.class.getName(), "alice", "bob", "secret");
        // the agent learnt the service's port by asking for it
        Pattern published = Pattern.compile("Published servlet at http://[^/]+:" + port + "/AgentID/([^/]+)/hello");
        // Polls the log up to 100 times, 100 ms apart. Group 1 of the published URI is the agent's
        // AgentID segment.
        for (int i = 0; i < 100 && id == null; i++) {
            Matcher m = published.matcher(log.toString());
            id = m.find() ? m.group(1) : null;
            Thread.sleep(100);
        }
        assertTrue(log.toString(), id != null);
    }

    @AfterClass
    public static void stop() {
        // Only the service's handler is shut down here; the host itself was stopped in
        // loginServesAndStopRemoves.
        service.handler.shutdown();
        System.setErr(stderr);
    }

    /** Gives the status line's code and Location, and the body; keeps the session cookie. */
    static String[] http(String path, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Redirects are not followed, so the 302 and its Location can be checked.
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (post != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(post.getBytes("ISO-8859-1"));
        }
        int code = c.getResponseCode();
        if (c.getHeaderField("Set-Cookie") != null) {
            // Only the name=value part before the first ; is kept and sent back.
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        }
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[]{code + " " + c.getHeaderField("Location"), in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1")};
    }

    @Test(timeout = 30000)
    public void listsForwardsAndRegisters() throws Exception {
        String page = http("/", null)[1];
        // The list links the client by the name it claimed.
        assertTrue(page, page.contains("Clients: 1") && page.contains(":" + port + "/Name/alice/>alice</a>"));
        assertTrue(http("/AgentID/nobody/hello", null)[1].contains("Target AgentID:nobody not found"));
        // by identity and by claimed name the request reaches the agent, whose login page is on its identity
        for (String target : new String[]{"/AgentID/" + id, "/Name/alice"}) {
            String[] reply = http(target + "/hello", null);
            // hello needs a login, so both routes redirect to the form login page under the
            // agent's identity path, even when the request came by name.
            assertTrue(reply[0], reply[0].startsWith("302 http://localhost:" + port + "/AgentID/" + id + "/File/security/login.html"));
        }
        Collection<DSRecord> records = ds.search("ServiceIdentifier=ServletService");
        // The service registered exactly one directory record, whose ServiceInterface is the
        // ServletService interface.
        assertEquals(1, records.size());
        assertEquals(ServletService.class.getName(), records.iterator().next().getValue("ServiceInterface"));
    }

    @Test(timeout = 30000)
    public void chunkedAndEmptyPostsReachTheAgent() throws Exception {
        String security = "http://localhost:" + port + "/AgentID/" + id + "/File/security/";
        for (String body : new String[]{"j_username=bob&j_password=secret", ""}) {
            HttpURLConnection c = (HttpURLConnection) new URL(security + "j_security_check").openConnection();
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            if (!body.isEmpty()) {
                // The 32-byte login body goes in four 8-byte chunks. The empty body is sent as a
                // plain POST.
                c.setChunkedStreamingMode(8);
            }
            // Only the part before the first ; is compared, so a path parameter added to the
            // Location does not matter.
            c.getOutputStream().write(body.getBytes("ISO-8859-1"));
            // bob is logged in; no user name is refused
            assertEquals(body, "302 " + (body.isEmpty() ? security + "login.html" : "http://localhost:" + port + "/"),
                    (c.getResponseCode() + " " + c.getHeaderField("Location")).split(";")[0]);
        }
        // Neither body made the service log a failure while piping the POST.
        assertFalse(log.toString(), log.toString().contains("Problem piping POST request"));
    }

    @Test(timeout = 30000)
    public void loginServesAndStopRemoves() throws Exception {
        String security = "/AgentID/" + id + "/File/security/";
        // The protected page is asked for first, so that the login can redirect back to it; http
        // keeps the session cookie from here on.
        http("/Name/alice/hello", null);
        assertTrue(http(security + "login.html", null)[1].contains("action=\"j_security_check\""));
        assertEquals("302 http://localhost:" + port + security + "login.html",
                http(security + "j_security_check", "j_username=bob&j_password=wrong")[0]);
        assertEquals("302 http://localhost:" + port + "/AgentID/" + id + "/hello",
                http(security + "j_security_check", "j_username=bob&j_password=secret")[0]);
        // The session now carries bob's login, so the name route reaches the servlet, and its
        // remote user is bob.
        assertEquals("Hello bob, this is alice", http("/Name/alice/hello", null)[1].trim());
        String root = http("/Name/alice/", null)[1];
        assertTrue(root, root.contains("Servlets for alice") && root.contains("<a href=\"hello\">hello</a>"));

        // the host stops: the agent releases the service, its client stops
        host.stop();
        // joinAgents waits for the agents to end, and the service may take a moment longer to drop
        // the client. The polling has no bound but the test timeout.
        host.joinAgents();
        while (!http("/", null)[1].contains("Clients: 0")) {
            Thread.sleep(100);
        }
        // setAccessible lets the test read the client class's static _servlets handler whatever
        // its access. No mapping in it may still mention the agent's id.
        Field servlets = ServletServiceClient.class.getDeclaredField("_servlets");
        servlets.setAccessible(true);
        for (ServletMapping m : ((ServletContextHandler) servlets.get(null)).getServletHandler().getServletMappings()) {
            assertFalse(m.toString(), m.toString().contains(id));
        }

        // an agent that releases the service and binds it again is reached each time
        host.startAgent(RebindingAgent.class.getName());
        for (int i = 0; i < RebindingAgent.ROUNDS; i++) {
            // Waits up to 10 seconds for the round's URI. A null from a timed-out poll, or the
            // exception text the agent adds instead, makes new URL or the page check below fail.
            String path = new URL(RebindingAgent.published.poll(10, TimeUnit.SECONDS)).getPath();
            // the service takes the new connection a moment after publishServlet returns
            String page = http(path, null)[1];
            // Retries up to 20 times, 100 ms apart, while the page still reads not found.
            for (int tries = 0; tries < 20 && page.contains("not found"); tries++) {
                Thread.sleep(100);
                page = http(path, null)[1];
            }
            assertEquals(path, "round " + i, page.trim());
            // Lets the agent release the service and start the next round.
            RebindingAgent.fetched.release();
        }
    }

    /** Binds the service, publishes a servlet and releases the service, a few times over. */
    public static class RebindingAgent extends Agent {
        static final int ROUNDS = 6;
        /**
         * The URIs returned by publishServlet, passed from the agent to the test thread.
         */
        static final BlockingQueue<String> published = new LinkedBlockingQueue<String>();
        /**
         * The test releases it once a round's page has been fetched. The agent waits on it before
         * releasing the service, so each servlet stays published until it has been checked.
         */
        static final Semaphore fetched = new Semaphore(0);

        @Override
        public void run() {
            try {
                for (int i = 0; i < ROUNDS; i++) {
                    final String text = "round " + i;
                    // The service is bound anew in each round, so every round runs through a fresh
                    // bind and release.
                    ServletService service = (ServletService) getServiceBroker().bind(ServletService.class);
                    published.put(service.publishServlet(new HttpServlet() {
                        @Override
                        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                            resp.getWriter().print(text);
                        }
                    }, "/round" + i));
                    fetched.acquire();
                    getServiceBroker().release(service);
                }
            } catch (Exception e) {
                // add on this unbounded queue neither blocks nor throws InterruptedException. The
                // test then receives this text in place of a URI.
                published.add(e.toString());
            }
        }
    }
}
