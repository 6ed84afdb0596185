/*
 * Bridges HTTP to clients connected over AOS sockets: Jetty listens on a port, and a request whose
 * target carries a client identity or claimed name is rewritten into raw HTTP text, sent as a
 * message to that client's socket, and answered with the client's raw HTTP reply. run() is the
 * event loop that accepts sockets, records identities and names, stores replies by UUID and clears
 * state on close. Jetty threads block in waitForResponse until the loop stores a matching reply or
 * the socket's identity leaves authMap. The responses map and its monitor carry that hand-off, and
 * init must run before run because it creates the handler the loop uses.
 */
package org.zenbeto.aos.servlet.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.testing.HttpTester;
import org.eclipse.jetty.util.MultiException;
import org.zenbeto.aos.directoryservice.DSRecordEntryReservedKeys;
import org.zenbeto.aos.directoryservice.DSRecordIdentifier;
import org.zenbeto.aos.directoryservice.DirectoryService;
import org.zenbeto.aos.exception.StartupException;
import org.zenbeto.aos.io.AosSelectableResource;
import org.zenbeto.aos.io.AosServerSocket;
import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.kernel.Cookie;
import org.zenbeto.aos.kernel.Endpoint;
import org.zenbeto.aos.log.Log;
import org.zenbeto.aos.log.Logging;
import org.zenbeto.aos.service.AbstractService;
import org.zenbeto.aos.service.AosSocketMessageHandler;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.service.CommunicationException;
import org.zenbeto.aos.servlet.api.ServletService;
import org.zenbeto.aos.servlet.api.ServletServiceMessage;
import org.zenbeto.aos.systemservices.communicator.KernelClient;
import org.zenbeto.aos.systemservices.communicator.structs.ServiceID;

public class ServletServiceImpl extends AbstractService {
    private static final Log log = Logging
            .getLog(Logging.Type.service, ServletServiceImpl.class);

    /**
     * Created and started in init; only handleShutdown stops it.
     */
    private Server server;
    /**
     * Replies keyed by the UUID of the forwarded request; the map is also the monitor that waiters
     * sleep on. waitForResponse removes an entry when it takes it, and a reply that no thread
     * takes stays in the map.
     */
    private final Map<UUID, String> responses = new HashMap<UUID, String>();
    private AosServerSocket serverSocket = null;
    /**
     * Null until init, and run dereferences it, so run cannot start before init.
     */
    AosSocketMessageHandler handler = null;

    /**
     * Remote identity to socket. Entries are added on accept and removed on close. The event loop
     * writes these maps and Jetty threads read them, so each is synchronized.
     */
    final Map<AuthInfo, AosSocket> authMap = Collections.synchronizedMap(new HashMap<AuthInfo, AosSocket>());

    /**
     * Claimed name to the remote identity of the socket that claimed it; authToNameMap holds the
     * reverse, and SetName and handleClose update both together.
     */
    final Map<AuthInfo, AuthInfo> nameToAuthMap = Collections.synchronizedMap(new HashMap<AuthInfo, AuthInfo>());
    final Map<AuthInfo, AuthInfo> authToNameMap = Collections.synchronizedMap(new HashMap<AuthInfo, AuthInfo>());

    /**
     * -1 marks the port as not yet resolved; getPort fills it once and later calls reuse it.
     */
    private int _port = -1;

    private static final String CRLF = "\r\n";

    @Override
    public void init(KernelClient kernel, Cookie cookie, Endpoint ep) throws StartupException {
        try {
            this.serverSocket = new AosServerSocket(kernel, cookie, ep);
            this.handler = new AosSocketMessageHandler(serverSocket);
        } catch (IOException ex) {
            throw new StartupException("Problem creating AosServerSocket", ex);
        }

        // Start Jetty
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setPort(getPort());
        // Idle connections close after 300000 ms (five minutes), or after 5000 ms when Jetty
        // reports low resources.
        connector.setMaxIdleTime(300000);
        connector.setStatsOn(false);
        connector.setLowResourceMaxIdleTime(5000);

        this.server = new Server();
        this.server.setConnectors(new Connector[]{connector});
        this.server.setHandler(new ServletServiceHandler());

        try {
            this.server.start();
            log.info("Servlet service available at " + server.getConnectors()[0].getName());
        } catch (MultiException e) {
            throw new StartupException("Failed to start servlet server", e);
        } catch (Exception e) {
            throw new StartupException("Failed to start servlet server", e);
        }

        // Runs after Jetty is up; a failure here is only logged, so the service still serves HTTP.
        tryRegisterWithDs();
    }

    /**
     * Registers this service in the directory service, under its own identity, with the interface
     * it offers. Without a directory service, it logs and goes on.
     */
    private void tryRegisterWithDs() {
        try {
            DirectoryService ds = (DirectoryService) getServiceBroker().bind(DirectoryService.class);
            DSRecordIdentifier id = new DSRecordIdentifier(new ServiceID("ServletService"));
            ds.createRecord(id);
            ds.addEntry(id, DSRecordEntryReservedKeys.ServiceInterface.toString(), ServletService.class.getName());
            log.info("Registered servlet service in the directory service");
        } catch (Exception e) {
            log.warn("Servlet service not registered in the directory service: " + e.getMessage());
        }
    }

    /**
     * The system property servlet.port wins over the service argument port, and DEFAULT_PORT is
     * used when neither is set. For example servlet.port=8085 with argument port=9000 gives 8085.
     * A non-numeric value throws NumberFormatException; the result is cached, so later property
     * changes are ignored.
     */
    int getPort() {
        if (_port < 0) {
            String port = System.getProperty("servlet.port", getArgument("port"));
            _port = (port == null) ? ServletService.DEFAULT_PORT : Integer.parseInt(port);
        }

        return _port;
    }

    /**
     * The inner loop drains every queued event; a null event means the queue is empty, so step()
     * is called and control returns to the outer loop, which rechecks whether the handler is shut
     * down.
     */
    public void run() {
        while (!handler.isShutDown()) {
            if (log.isDebugEnabled()) log.debug("ServletServiceImpl fetching events");

            while (true) {
                AosSocketMessageHandler.Event event = handler.getNextEvent(false);
                if (event == null) {
                    try {
                        handler.step();
                    } catch (Exception e) {
                        // A failing step shuts the handler down and stops Jetty instead of
                        // retrying.
                        handleFatalError(e);
                    }
                    break;
                }

                if (log.isDebugEnabled())
                    log.debug("ServletServiceImpl got queued event " + event.getType());

                switch (event.getType()) {
                    case Accept: {
                        handleAccept((AosSocket) event.getResource());
                    }
                    break;

                    case Data: {
                        try {
                            // Exceptions from a message are only logged, so one bad message does
                            // not stop the loop.
                            handleData((AosSocket) event.getResource(), event.getMessage().getMessage());
                        } catch (Exception e) {
                            handleDataException(e);
                        }
                    }
                    break;

                    case Close: {
                        handleClose(event.getResource());
                    }
                    break;

                    case Shutdown: {
                        // Stops Jetty only; the loop itself ends when the handler reports it is
                        // shut down.
                        handleShutdown();
                    }
                    break;
                }
            }

        }

        log.warn("ServletServiceImpl done!");
    }

    private void handleAccept(AosSocket socket) {
        try {
            // The remote identity becomes the authMap key, so a later connection presenting the
            // same identity replaces the earlier socket. If the exchange fails, the socket is
            // closed and nothing is stored.
            socket.exchangeIndentityInfo(new AuthInfo(AuthInfo.Type.ServiceID, "ServletService"));
            authMap.put(socket.getRemoteIdentity(), socket);
            log.info("ServletServiceImpl accepted connection from " + socket.getRemoteIdentity());
        } catch (Exception e) {
            log.error("TODO handleAccept Exception", e);
            handler.close(socket);
        }
    }

    private void handleData(AosSocket socket, Object data) {

        // Any payload that is not a ServletServiceMessage is logged and dropped, with no reply.
        if (!(data instanceof ServletServiceMessage)) {
            log.error("Received invalid data from client: " + data);
            return;
        }

        ServletServiceMessage msg = (ServletServiceMessage) data;
        if (log.isDebugEnabled()) log.debug("Received servlet message type " + msg.getType());

        if (log.isDebugEnabled()) {
            log.debug("Message from " + socket.getLocalPort() + ", type " + msg.getType());
        }

        switch (msg.getType()) {
            case PortRequest:
                try {
                    // Tells the client which HTTP port Jetty listens on.
                    this.handler.sendMessage(socket, msg.createPortResponse(getPort()), false);
                } catch (CommunicationException exception) {
                    log.error("Problem commnicating server port", exception);
                }
                break;

            case SetName:
                String name = (String) msg.getObject();
                if (name != null) {
                    AuthInfo nameAuth = new AuthInfo(AuthInfo.Type.Name, name);
                    AuthInfo actualAuth = socket.getRemoteIdentity();
                    // The first socket to claim a name keeps it; a later claim of the same name by
                    // any socket is ignored silently.
                    if (!this.nameToAuthMap.containsKey(nameAuth)) {
                        this.nameToAuthMap.put(nameAuth, actualAuth);
                        this.authToNameMap.put(actualAuth, nameAuth);
                    }
                }
                break;

            case HttpResponse:
                if (log.isDebugEnabled()) log.debug("Received HTTP response " + msg.getUUID());
                String response = (String) msg.getObject();
                // Stores the reply and wakes every thread waiting in waitForResponse.
                addResponse(msg.getUUID(), response);
                break;

            default:
                log.error("Unable to handle client response type " + msg.getType());
                break;
        }

    }

    private void handleDataException(Throwable t) {
        log.warn("TODO implement handling of exception", t);
    }

    private void handleClose(AosSelectableResource resource) {

        if (resource instanceof AosServerSocket) {
            log.warn("handleClose of server socket!");
        } else if (resource instanceof AosSocket) {
            AosSocket socket = (AosSocket) resource;
            AuthInfo id = socket.getRemoteIdentity();
            log.warn("ServletServiceImpl received close from " + socket.getRemoteIdentity());
            // Once the identity and its name mapping are gone, new requests for either get the
            // not-found page, and another client may claim the freed name.
            this.authMap.remove(id);
            AuthInfo name = this.authToNameMap.remove(id);
            if (name != null) {
                this.nameToAuthMap.remove(name);
            }
            // Wakes the Jetty threads waiting for a reply from this socket
            synchronized (this.responses) {
                // Each waiter rechecks authMap.containsValue for its socket, which is now false,
                // so it returns null unless its reply already arrived.
                this.responses.notifyAll();
            }
        } else {
            log.warn("handleClose on unknown resource " + resource);
        }

    }

    private void handleShutdown() {
        try {
            server.stop();
        } catch (Exception e) {
            log.warn("Problem stopping Jetty external server", e);
        }
    }

    private void handleFatalError(Throwable t) {
        // The handler is shut down first, so the outer loop in run ends, and then Jetty is
        // stopped.
        log.error("Problem stepping aos socket message handler", t);
        this.handler.shutdown();
        handleShutdown();
    }

    private void addResponse(UUID uuid, String response) {
        synchronized (this.responses) {
            // Storing and notifying under the same lock that waiters hold means a reply cannot be
            // missed between their check and their wait.
            this.responses.put(uuid, response);
            this.responses.notifyAll();
        }
    }

    /**
     * This blocks until addResponse stores this UUID, or gives null once the socket it was sent on
     * is no longer connected. An interrupt does not end the wait. The entry is removed on return,
     * so each reply is handed out once.
     */
    String waitForResponse(UUID uuid, AosSocket socket) {
        synchronized (this.responses) {
            // notifyAll wakes waiters for every UUID, so each rechecks its own key and its own
            // socket after every wake-up.
            while (!this.responses.containsKey(uuid) && authMap.containsValue(socket)) {
                try {
                    this.responses.wait();
                } catch (InterruptedException e) {
                }
            }
            // Null when the socket closed before any reply was stored; forwardResponse then
            // answers with status 500.
            return this.responses.remove(uuid);
        }
    }

    /**
     * Builds the raw HTTP text sent to the client: the request line, every header, a blank line,
     * then the body for POST only. Only the request line is rewritten, replacing each occurrence
     * of the name's type and info joined by a slash with the identity's type and info joined the
     * same way; headers pass unchanged.
     */
    String getRequestString(Request request, AuthInfo name, AuthInfo id) {
        StringBuilder fwdRequest = new StringBuilder();

        String reqStr = request.getMethod() + " " + request.getUri().toString() + " " + request.getProtocol();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new StringReader(reqStr));
            String find = (name == null) ? null : (name.getType() + "/" + name.getInfo());
            String replace = (id == null) ? null : (id.getType() + "/" + id.getInfo());
            // Rewriting needs both a name and an identity; a target given directly as an identity
            // is forwarded as-is.
            boolean replaceable = (name != null && id != null);
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                if (replaceable) {
                    while (line.indexOf(find) != -1) {
                        line = line.replace(find, replace);
                    }
                }
                fwdRequest.append(line).append(CRLF);
            }
        } catch (Exception e) {
            log.error("Problem rewriting... " + reqStr, e);               // TODO
            // best try
            // fwd...
            return request.toString();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        // Construct the header and body so they can be sent over the pipe
        Enumeration<?> headersEnum = request.getHeaderNames();
        while (headersEnum.hasMoreElements()) {
            String key = headersEnum.nextElement().toString();
            String val = request.getHeader(key);
            fwdRequest.append(key).append(": ").append(val).append(CRLF);
        }
        // The empty line ends the header block, as HTTP requires before a body.
        fwdRequest.append(CRLF);

        // -- Forward post data
        if (request.getMethod().equals("POST")) {
            // -1 for a chunked body; a body with neither header is empty
            int length = (request.getHeader("Transfer-Encoding") != null) ? -1 : Math.max(request.getContentLength(), 0);
            if (log.isDebugEnabled()) {
                log.debug("Forwarding POST request to AgentServer, content-length is " + length);
            }
            try {
                BufferedReader input = request.getReader();
                StringWriter output = new StringWriter();
                // A chunked body is read decoded and encoded again by pipe, so it matches the
                // Transfer-Encoding header forwarded above.
                pipe(input, output, length);
                fwdRequest.append(output.toString());
            } catch (Exception e) {
                log.error("Problem piping POST request", e);
            }
        }
        return fwdRequest.toString();
    }

    /**
     * A null reply becomes a 500 error. Otherwise the raw text is parsed with the Jetty
     * HttpTester, its status and headers are copied onto the response, and a body chosen by status
     * is written.
     */
    void forwardResponse(String rawResponse, Response response) throws IOException {
        if (rawResponse == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Problem performing request");
        } else {
            PrintWriter pw = null;
            try {
                HttpTester parser = new HttpTester();
                parser.reset();

                try {
                    parser.parse(rawResponse);
                } catch (Exception e) {
                    log.error("Problem parsing HTTP reply", e);
                    pw = response.getWriter();
                    // The unparseable reply is shown escaped in the page, and the response status
                    // is left unchanged.
                    pw.print("Problem parsing HTTP reply: <pre>" + escapeHtml(rawResponse) + "</pre>");
                    return;
                }

                response.setStatus(parser.getStatus());

                // Now write all headers
                Enumeration<?> e = parser.getHeaderNames();
                while (e.hasMoreElements()) {
                    String key = e.nextElement().toString();

                    String val = parser.getHeader(key);
                    response.setHeader(key, val);
                }

                // First response header, then content...
                Charset charset = Charset.forName("8859_1");
                // Content is turned into ISO-8859-1 bytes and decoded again with the platform
                // default charset.
                String content = (parser.getContent() == null) ? "" : new String(parser.getContent().getBytes(charset));
                pw = response.getWriter();
                switch (response.getStatus()) {
                    case HttpServletResponse.SC_OK:
                    case HttpServletResponse.SC_UNAUTHORIZED:
                    case HttpServletResponse.SC_FORBIDDEN:
                    case HttpServletResponse.SC_NOT_FOUND: {
                        String length = response.getHeader("Content-Length");
                        int actual = content.length();
                        int raw = rawResponse.length();
                        int parsed = (length == null) ? 0 : Integer.parseInt(length);

                        if (actual == 0) {
                            log.warn("No content for status: " + response.getStatus());
                        }

                        // When Content-Length disagrees with the parsed content length, the last
                        // Content-Length characters of the raw reply are written instead. For
                        // example, a 500-character reply with Content-Length 120 and 100 parsed
                        // characters writes substring(380), the final 120 characters.
                        if (actual != parsed && length != null) {
                            pw.print(rawResponse.substring(raw - parsed));
                        } else {
                            pw.print(content);
                        }
                        break;
                    }
                    // A 304 reply is sent with its headers and no body.
                    case HttpServletResponse.SC_NOT_MODIFIED: {
                        break;
                    }
                    default: {
                        log.warn("Abnormal status: " + response.getStatus());
                        pw.print(content);
                        break;
                    }
                }
            } catch (Exception e) {
                // Any failure while copying falls back to an HTML page that carries the escaped
                // stack trace.
                response.setContentType("text/html");
                pw = response.getWriter();
                pw.println(getHtmlHeading("Problem"));
                pw.println("Exception obtaining results from agent<br>");
                pw.println("<pre>");
                pw.print(escapeHtml(stackTraceOf(e)));
                pw.println("</pre>");
                pw.println(getHtmlBottom());
            } finally {
                // The writer is flushed and closed in every path that opened it, the early return
                // included.
                if (pw != null) {
                    pw.flush();
                    pw.close();
                }
            }
        }
    }

    /**
     * A positive length copies exactly that many characters; a length of 0 copies nothing. A
     * negative length is a chunked body, which the reader gives decoded: it is written out again
     * in chunked encoding, each piece read as a hex size line and that many characters, until a
     * size of 0. For example, the size line "1a" is followed by 26 characters.
     */
    private void pipe(Reader r, Writer w, int length) throws IOException {
        char[] buf = new char[2048];
        boolean chunked = (length < 0);
        if (!chunked) {
            // With a length of 5000, reads ask for 2048, 2048 and then 904 characters, each
            // bounded by the count still owed.
            while (length > 0) {
                int len = r.read(buf, 0,
                        (length > (buf.length)) ? buf.length : length);
                w.write(buf, 0, len);
                length -= len;
            }
        } else {
            int chunkSize;
            do {
                // The end of the body (-1) goes out as the last chunk, of size 0.
                chunkSize = Math.max(r.read(buf), 0);
                // Each read becomes its own chunk, so chunk sizes follow read sizes, not the
                // client's original chunks. A 300-character read goes out as "12c", CRLF, the data
                // and a CRLF; the end of the body goes out as "0" followed by two CRLFs.
                w.write(Integer.toHexString(chunkSize) + CRLF);
                w.write(buf, 0, chunkSize);
                w.write(CRLF);
            } while (chunkSize != 0);
        }
        w.flush();
    }

    /**
     * Reads a single line, dropping carriage returns.
     */
    private String readLine(Reader input) throws IOException {
        // Each character is cut to its low byte and the bytes are decoded with the platform
        // default charset. A line feed or the end of input ends the line, and 2048 stored
        // characters without either throw.
        int count = 0;
        byte[] buffer = new byte[2048];
        do {
            int next = input.read();
            if (next < 0 || next == '\n') {
                return new String(buffer, 0, count);
            } else if (next == '\r') {
                continue;
            } else {
                buffer[count++] = (byte) next;
            }
        } while (count < buffer.length);
        throw new IOException("HTTP Header too long");
    }

    private static String getHtmlHeading(String title) {
        return "<html><head><title>" + title + "</title>" +
                "<style type=\"text/css\">" + getCssStyle() + "</style>" +
                "</head><body>";
    }

    private static String getHtmlBottom() {
        return "</body></html>";
    }

    private static String getCssStyle() {
        return "body " + "{" + "font-style: italic" + "}";
    }

    private static String stackTraceOf(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter trace = new PrintWriter(sw);
        t.printStackTrace(trace);
        trace.flush();
        return sw.toString();
    }

    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped twice; String.valueOf turns null into the text "null".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    ///////////////
    /// HANDLER ///
    ///////////////

    private class ServletServiceHandler extends AbstractHandler {
        public ServletServiceHandler() {
            super();
        }

        /**
         * Dispatches on the identity parsed from the target: a known identity or name is
         * forwarded, an unknown one gets the not-found page, and a target without one gets the
         * client list. Any exception is written as an escaped stack trace page.
         */
        public void handle(String target,
                           Request baseRequest,
                           HttpServletRequest request,
                           HttpServletResponse response) throws IOException,
                ServletException {

            try {

                // -- Try and find name identifier
                AuthInfo auth = ServletService.Util.getAuthInfo(target);

                if (auth != null) {
                    // Target carries an AuthInfo identifier; it must be known in the authentication or name maps.

                    if (!authMap.containsKey(auth) && !nameToAuthMap.containsKey(auth)) {
                        handlePageNotFound(target, (Response) response);
                    } else {
                        // Responsible for:
                        // 1) rewriting the request to substitute the identifier...
                        // 2) forward over the wire and get reply
                        handleForward(auth, baseRequest, (Response) response);
                    }

                } else {
                    // Target is not a recognised endpoint of the servlet service, so assume regular http request.
                    handleRegular((Response) response);
                }

            } catch (Exception e) {
                PrintWriter pw = response.getWriter();
                pw.append("<html><body><pre>");
                pw.append("Exception: ");
                pw.append(escapeHtml(stackTraceOf(e)));
                pw.append("</pre></body></html>");
                pw.flush();
                pw.close();
            }

            // The request is marked handled on every path, error pages included, so Jetty does not
            // try any other handler.
            baseRequest.setHandled(true);
        }

        /**
         * A Name target resolves to the claiming client's identity, and its path is rewritten to
         * that identity. Any other type is used as-is with no rewriting. The calling Jetty thread
         * blocks until the event loop delivers the reply, or the client's connection closes.
         */
        protected void handleForward(AuthInfo auth, Request baseRequest, Response response) throws IOException {

            // First need to work out which nodeauth and nameauth info
            AuthInfo actual;
            AuthInfo name;
            switch (auth.getType()) {
                case Name:
                    // A name maps to the claiming socket's identity, and the reverse lookup gives
                    // back the name that the request line is rewritten from.
                    actual = nameToAuthMap.get(auth);
                    name = authToNameMap.get(actual);
                    break;
                default:
                    actual = auth;
                    name = null;
                    break;
            }

            // Request in MessageFormat
            try {
                String reqStr = getRequestString(baseRequest, name, actual);

                ServletServiceMessage out = new ServletServiceMessage(ServletServiceMessage.Type.HttpRequest, reqStr);
                // The socket is looked up by the resolved identity, never by name, because authMap
                // is keyed by identity.
                AosSocket socket = authMap.get(actual);

                handler.sendMessage(socket, out, true);
                // Blocks this Jetty thread until the event loop stores the reply for this UUID or
                // the socket closes.
                String responseString = waitForResponse(out.getUUID(), socket);

                // Response
                forwardResponse(responseString, response);

            } catch (Exception e) {
                // Any failure while forwarding is answered with a plain-text stack trace.
                PrintWriter pw = response.getWriter();
                pw.write("Problem connecting to servlet:\n");
                e.printStackTrace(pw);
                pw.flush();
                pw.close();
            }
        }

        /**
         * Lists each connected client under its claimed name if it has one, otherwise under its
         * identity, sorted by their string forms, with links built from servlet.host (or the local
         * address) and the HTTP port.
         */
        protected void handleRegular(Response response) throws IOException, ServletException {

            List<AuthInfo> clients = new ArrayList<AuthInfo>(authMap.keySet());

            response.setContentType("text/html");
            PrintWriter pw = response.getWriter();
            pw.println("<html><head><title>ServletService</title></head><body>");
            pw.write("Clients: " + clients.size() + "<br>\n");

            if (!clients.isEmpty()) {
                List<AuthInfo> sorted = new ArrayList<AuthInfo>(clients.size());
                for (AuthInfo a : clients) {
                    AuthInfo name = authToNameMap.get(a);
                    sorted.add((name == null) ? a : name);
                }

                Collections.sort(sorted, new Comparator<AuthInfo>() {
                    public int compare(AuthInfo l, AuthInfo r) {
                        return l.toString().compareTo(r.toString());
                    }
                });

                pw.println("\n<ul>");
                String host = System.getProperty("servlet.host", InetAddress.getLocalHost().getHostAddress());
                for (AuthInfo a : sorted) {
                    String path = ServletService.Util.addAuthInfo(a, "/");
                    try {
                        // The multi-argument URI constructor quotes characters that are illegal in
                        // a path, and toASCIIString encodes non-ASCII ones.
                        String servletURI = new URI("http", null, host, getPort(), path, null, null).toASCIIString();
                        pw.write("\n\t<li><a href=" + servletURI + ">" + escapeHtml(a.getInfo()) + "</a></li>");
                    } catch (URISyntaxException exception) {
                        exception.printStackTrace();
                    }

                }
                pw.println("\n</ul>");
            }
            pw.write("\n</body></html>");
            pw.flush();
            pw.close();
        }

        protected void handlePageNotFound(String target, Response response) throws IOException, ServletException {
            // The target is parsed again, so the page shows the identity's string form when one
            // parses and the raw target otherwise.
            AuthInfo authInfo = ServletService.Util.getAuthInfo(target);

            response.setContentType("text/html");

            response.getWriter().write("<html>\n");
            response.getWriter().write("<head><title>ServletService: page not found</title></head>\n");
            response.getWriter().write("<body>\n");
            response.getWriter().write(
                    "Target " + escapeHtml(authInfo == null ? target : authInfo) + " not found<br>\n");
            response.getWriter().write("</body>");
            response.getWriter().write("</html>");
        }

    }

}
