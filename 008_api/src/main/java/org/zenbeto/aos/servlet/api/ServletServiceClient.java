/*
 * Runs an embedded Jetty server on the agent side that opens no network port of its own. HTTP
 * requests arrive as ServletServiceMessages over an AosSocket and are fed as raw text into a
 * pooled LocalConnector. The raw response text goes back as a reply carrying the request's
 * invocation id. init must run first, since it opens the message connection and starts the single
 * reader thread that handles incoming messages one by one. publishServlet mounts servlets under a
 * /<type>/<info> prefix for each AuthInfo, sends a Connect message the first time an AuthInfo is
 * seen, and records the unprefixed paths that a per-AuthInfo listing page shows.
 */
package org.zenbeto.aos.servlet.api;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zenbeto.aos.exception.StartupException;
import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.log.Log;
import org.zenbeto.aos.log.Logging;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.service.ServiceClient;
import org.mortbay.io.ByteArrayEndPoint;
import org.mortbay.jetty.LocalConnector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class ServletServiceClient implements ServletService, ServiceClient {
    private final static Log log = Logging.getLog(Logging.Type.agent);

	/**
	 * Idle, already started connectors, taken and returned under the lock on this list by
	 * requestLocalConnector and releaseLocalConnector.
	 */
	private final LinkedList<LocalConnector> localConnectorPool;
	    
	private final Server server;  // jetty server on agent side
	private final Context context; // Jetty context for Agent side
    /**
     * Set by init through startServer and null until then, so connect and publishServlet need init
     * to have run first.
     */
    private ServletServiceConnection msgs;
    /**
     * AuthInfos for which a Connect message has already been sent, so that each one is announced
     * only once.
     */
    private final Set<AuthInfo> connected; // ServiceServers server-side this ServletServiceClient is connected to
    /**
     * For each AuthInfo, the published paths without the prefix and leading slashes; connect
     * creates the list before anything is added, and DefaultRootServlet reads it.
     */
    private final Map<AuthInfo, List<String>> registeredServletPaths;
	
	public ServletServiceClient() throws Exception {
        connected = new HashSet<AuthInfo>();
        registeredServletPaths = new HashMap<AuthInfo, List<String>>();
        localConnectorPool = new LinkedList<LocalConnector>();
        server = new Server();
        context = new Context(server, "/", Context.SESSIONS);
    }
    
    private void startServer(AosSocket socket) throws Exception {
        if (log.isDebugEnabled()) {
        	log.debug("starting servlet client on port "+socket.getLocalPort());
        }
        
        /* message connection to the server side */
        msgs = new ServletServiceConnection(socket);
        
        // The server only gets the LocalConnectors added later, so starting it opens no port; the
        // thread below is the only caller of receiveMessage, which rejects concurrent reads.
        server.start();
        new Thread() {
            @Override
            public void run() {
                try {
                	// Messages are handled one after another on this thread, so a slow request
                	// delays the next one; any exception, including a closed socket, ends the loop
                	// and the finally block stops Jetty.
                	while(true) {
                       	ServletServiceMessage msg = msgs.receiveMessage();
                    	handleMessage(msg);
                    }
                } catch (Exception e) {
                	log.warn("Problem serving request", e);
                } finally {
                	tryShutdownServer();
                }
            }
        }.start();
    }
    
    private void tryShutdownServer() {
        try {
            server.stop();
        } catch (Exception e1) {
        	log.warn("Problem shutting down server", e1);
        }
    }
    
    private void handleMessage(ServletServiceMessage msg) {
        if (log.isDebugEnabled()) {
        	log.debug("handleMessage "+msg.getType().name());
        }
        
        switch(msg.getType()) {
        case HttpRequest:
            handleHttpRequest(msg);
            break;
        default:
        	log.error("Unsupported server request type: "+msg.getType().name());
        }

    }
    
    private void handleHttpRequest(ServletServiceMessage msg) {
        if (log.isDebugEnabled()) {
        	log.debug("handleHttpRequest "+msg.getUUID());
        }
        
        if (!(msg.getObject() instanceof String)) {
        	log.error("TODO send back error message");
        }
        String request = (String)msg.getObject();

        try {
            /* hand the raw request to a local jetty connector */
        	LocalConnector lc = requestLocalConnector();
        	String result;
        	try {
        		// getResponses runs the raw request text through Jetty and returns the raw
        		// response text.
        		result = lc.getResponses(request);
        	} finally {
        		// The connector is released in finally so it goes back to the pool even when Jetty
        		// throws.
        		releaseLocalConnector(lc);
        	}
        	
        	// createHttpResponse reuses this request's invocation id so the other side can match
        	// the reply to its request.
        	msgs.sendMessage(msg.createHttpResponse(result));
           
            
        } catch (Exception e) {
        	log.error("TODO send back error message", e);
        }
    }
    
    @Override
    public void publishServlet(AuthInfo source, HttpServlet servlet, String path) {
        // connect sends Connect over msgs on the first use of source, then registers the root
        // listing servlet by calling back into this method; that nested call finds source already
        // connected and sends nothing.
        try {
            /* connect if have not done so yet */
            connect(source);
            
            /* publish with the auth info prefix */
            String fullPath = ServletServiceUtil.addAuthInfo(source, path);
            // Example: path hello for an AuthInfo of type T and info abc is mounted at
            // /T/abc/hello.
            context.addServlet(new ServletHolder(servlet), fullPath);
            Log.console("Client agent published "+servlet.getClass().getSimpleName()+" as "+fullPath);
            
            // Keep track of published servlets by their path without the auth info prefix and leading slashes
            for (;path.length()>0 && path.charAt(0) == '/'; path = path.substring(1));
            // Leading slashes are removed, so "/" is stored as "" and "/hello" as "hello", which
            // matches the relative links that DefaultRootServlet prints.
            registeredServletPaths.get(source).add(path);
        } catch (IOException e) {
        	log.error("Problem publishing servlet", e);
        }
    }
    
    /**
     * The method lock makes the check, the send and the registration a single step per AuthInfo;
     * the inner lock on connected guards only the membership test.
     */
    private synchronized void connect(AuthInfo auth) throws IOException {
        /* tell server side we are using the address space for the specified auth */
        ServletServiceMessage msg = null;
        synchronized (connected) {
            if (!connected.contains(auth)) {
                msg = new ServletServiceMessage(ServletServiceMessage.Type.Connect, auth);
            }
        }
        if (msg != null) {
            msgs.sendMessage(msg);
            // The path list must exist before publishServlet below adds "" for the root page, or
            // get(auth) would return null there.
            connected.add(auth);
            registeredServletPaths.put(auth,  new ArrayList<String>()); // use empty list..
            
            /* publish page where all exported servlet routes are listed */
            publishServlet(auth, new DefaultRootServlet(), "/");
        }
    }
    
    /**
     * returns a LocalConnector that is unused by other callers, must be 'released' (back into pool again for others' use)
     * when done.
     */
    private LocalConnector requestLocalConnector() throws Exception {
    	LocalConnector result = null;
        // reuse pooled connectors; a new one is only created and started when the pool is empty
        	synchronized (localConnectorPool) {
	            // A new connector is added to the server and started before use; it stays
	            // registered with the server and is returned to the pool afterwards instead of
	            // being stopped.
	            if (localConnectorPool.isEmpty()) {
	            	LocalConnector lc = new LocalConnector();
	            	server.addConnector(lc);
	            	lc.start();
	            	result = lc;
	            } else {
	            	result = localConnectorPool.remove(0); // take first and remove
	            }
			}
    	return result;
    }
    
    /**
     * releases (but not stops) a connector by putting in pool again, to be re-used from a next requestLocalConnector.
     */
    private void releaseLocalConnector(LocalConnector lc) {
    	if (lc != null) {
    		synchronized (localConnectorPool) {
                // clear and the endpoint reset drop the bytes left from the last exchange, so the
                // next request starts with empty buffers.
                lc.clear();
				
                	if (lc.getConnection() instanceof ByteArrayEndPoint) {
                		((ByteArrayEndPoint)lc.getConnection()).reset();
                	}
                
                localConnectorPool.add(lc);
			
			}
		}
    }
    
    /* default servlet listing the servlet paths published for an auth */
    private class DefaultRootServlet extends HttpServlet {
        /**
         * Derives the AuthInfo from the request URI, e.g. /T/abc/ gives type T and info abc, then
         * lists that AuthInfo's registered paths as relative links, so from /T/abc/ the link hello
         * resolves to /T/abc/hello; an empty path is labelled root.
         */
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp)
                throws ServletException, IOException {
            PrintWriter pw = resp.getWriter();
            String path = req.getRequestURI();
            AuthInfo auth = ServletServiceUtil.getAuthInfo(path);
            writeHtmlHeading(resp.getWriter(), "Agent "+auth.getInfo());
            ServletHolder[] servlets = context.getServletHandler().getServlets();
            pw.println("<h1>"+auth.getType()+" "+auth.getInfo()+"</h1>");
            pw.println("<h3>Number of servlets: "+registeredServletPaths.get(auth).size()+"</h3>");
            if (servlets.length > 0) {
                pw.println("<ol>");
                for (String servletPath : registeredServletPaths.get(auth)) {
                	String desc = servletPath;
                	if (servletPath.trim().isEmpty()) {
                		desc = "root";
                	} 
                    pw.println("<li><a href="+servletPath+">"+desc+"</a></li>");
                }
                pw.println("</ol>");
            }
            writeHtmlBottom(resp.getWriter());
        }
        
        private void writeHtmlHeading(PrintWriter pw, String title) {
            pw.print("<html><head><title>");
            pw.print(title);
            pw.print("</title></head>");
            pw.print("<body>");
        }
        private void writeHtmlBottom(PrintWriter pw) {
            pw.print("</body></html>");
        }
    }

	/**
	 * Opens the message connection, starts Jetty and starts the reader thread; any failure
	 * surfaces as a StartupException.
	 */
	@Override
	public void init(AosSocket socket) throws StartupException {
		try {
			startServer(socket);
		} catch (Exception e) {
			throw new StartupException("Unable to start ServletServiceClient", e);
		}
	}
   
}
