package org.zenbeto.aos.servlet.api;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.ByteArrayEndPoint;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.zenbeto.aos.exception.StartupException;
import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.log.Log;
import org.zenbeto.aos.log.Logging;
import org.zenbeto.aos.service.AosSocketMessageHandler;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.service.AuthServiceClient;
import org.zenbeto.aos.service.CommunicationException;
import org.zenbeto.aos.service.ServiceClient;
import org.zenbeto.aos.service.StoppableServiceClient;

/**
 * This class implements a client for a remote servlet service by implementing the ServiceClient and
 * as such, the Service interface.
 * 
 * The ServletService is a little bit special in the case that ALL the instances of the client are ultimately sending messages through
 * the same message handler. In this case, we use one static instance for the actual communication.
 * Similarly, incoming messages must be propagated to the corresponding handler.
 * 
 * All published Servlets are mounted in one central Jetty server shared by all client instances; requests
 * arriving through the service are passed on to that server.
 *
 */
public class ServletServiceClient implements ServletService, ServiceClient, AuthServiceClient, StoppableServiceClient {

	/** The logger */
	final static Log log = Logging.getLog(Logging.Type.agent);

	/** Global lock object for static methods/members */
	final static Object staticLock = new Object();
	
	/** Servlet handler containing the published servlets */
	static ServletContextHandler _servlets;

	/** (Helper) connector pool */
	private final static List<LocalConnector> localConnectorPool = new LinkedList<LocalConnector>();

	/** All client instances by their socket */
	static final Map<AosSocket, ServletServiceClient> allClients = new HashMap<AosSocket, ServletServiceClient>();

	/** The Jetty server shared by all clients */
	private static Server _server;
	
	/** Shared message handler */
	static AosSocketMessageHandler _handler;
	
	/** Resource handler, should be included early onto the servlet "stack": i.e. used as security exception */
	private static ResourceHandler _resources;

	/** Executor for the communication with the server ("client") */
	final static ExecutorService executor = Executors.newCachedThreadPool();

	// realm.properties specification
	static HashLoginService login = null;

	/** The authentication information associated to this instance */
	private AuthInfo identity;
	
	/** This agent's registered servlet paths */
	final Map<String, ServletHolder> registeredServletPaths = new HashMap<String, ServletHolder>();
	/** The name of this client (if set) */
	String name = null;

	/** Communication socket with the servlet service */
	private AosSocket _socket;
	
	/** Registers the AosCommunication with the way-too-powerful and stateful Servlet client handler through which everything goes... */
	private AosSocketMessageHandler registerSocket(final AosSocket socket)
			throws Exception {
		_socket = socket;
		synchronized (staticLock) {
			if (_handler == null) {
				// First time: setup infrastructure
				_handler = new AosSocketMessageHandler(socket);

				// Let's try to get the port from the Server:
				try {
					_handler.sendMessage(_socket, ServletServiceMessage.createPortRequest(), true);
				} catch (Exception e) {
					// Doesn't seem to work; continue nevertheless.
					log.error("Unable to communicate with servlet service", e);
				}
				
				// Setup the Jetty server
				_server = new Server();

				// Setup login service
				login = new HashLoginService(LOGIN_REALM) {
					@Override
					public UserIdentity login(String username, Object credentials) {
						if (username == null) {
							// Reject logins without a user name
							log.warn("Failed login without 'username'");
							return null;
						}
						return super.login(username, credentials);
					}
				};
				File realmProps = new File(LOGIN_CONFIG_FILE);
				if (realmProps.exists()) {
					login.setConfig(LOGIN_CONFIG_FILE);
				} else {
					log.warn("Login config file not found: "
							+ realmProps.getName());
				}

				// Setup authentication
				List<ConstraintMapping> constraints = new ArrayList<ConstraintMapping>();
				Constraint cUserRole = new Constraint();
				cUserRole.setRoles(AUTH_ROLES);
				cUserRole.setAuthenticate(true);

				ConstraintMapping cm = new ConstraintMapping();
				cm.setConstraint(cUserRole);
				cm.setPathSpec("/*");

				constraints.add(cm);

				// This security setup should apply to security handlers
				final ConstraintSecurityHandler security = new ConstraintSecurityHandler();
				security.setAuthMethod("FORM");
				security.setInitParameter("org.eclipse.jetty.security.form_login_page", ServletService.Util.addAuthInfo(identity, "/File" + FORM_LOGIN_PAGE));
				security.setInitParameter("org.eclipse.jetty.security.form_error_page", ServletService.Util.addAuthInfo(identity, "/File" + FORM_ERROR_PAGE));
				security.setLoginService(login);
				security.setConstraintMappings(constraints
						.toArray(new ConstraintMapping[constraints.size()]));

				// Setup list handler, which will basically be the container for
				// the servlets and some resources (security, js, css, icons)
				final SessionHandler sessions = new SessionHandler(
						new HashSessionManager());
				
				// Servlet context for all published servlets
				_servlets = new ServletContextHandler(_server, "/");
				_servlets.setSecurityHandler(security);
				_servlets.setSessionHandler(sessions);

				// Setup resource handler: for security and admin
				_resources = new ResourceHandler();
				_resources.setDirectoriesListed(false);
				_resources.setWelcomeFiles(new String[] { "index.html" });
				_resources.setResourceBase(".");
				_resources.setCacheControl(CACHE_CONTROL);
								
				final HandlerList handlerList = new HandlerList();
				handlerList.setHandlers(new Handler[] { _resources,
					_servlets });
				_server.setHandler(handlerList);
				
				_server.start();
				executor.submit(_handler);
				executor.submit(new EventReader(_handler));
			} else {
				_handler.add(socket); // as a dispatcher for commands
			}
			// TODO: Do we have to do anything to get remove notice?
			allClients.put(socket, this);
			return _handler;
		}
	}

	/**
	 * Initialize a servlet client instance with the given AosCommunication handler.
	 * Requires the identity to be set beforehand.
	 */
	public void init(final AosSocket socket) throws StartupException {
		if (identity == null) {
			throw new StartupException(
					"ServletServiceClient requires identity information");
		}
		// TODO: Check validity of given AosSocket.

		// Exchange identity information
		try {
			socket.exchangeIndentityInfo(identity);
		} catch (Exception e) {
			throw new StartupException("Unable to determine client identity");
		}

		// TODO: exchange other requirements if necessary (at least
		// information on the location)

		try {
			registerSocket(socket);
		} catch (Exception e) {
			throw new StartupException("Unable to initialize client");
		}

		publishServlet(new DefaultRootServlet(), "/");
	}
	
	private class DefaultRootServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		public DefaultRootServlet() {
			// Nothing to do
		}

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
			
			// TEST user authentication
			System.err.println("Authentication: " + ((Request) req).getAuthentication());
			
			String clientName = name;
			if (clientName == null) {
				clientName = "Unnamed client";
			}
			
			// TODO: What about the spelling? We'd have to make the difference between what is actually registered or osgi name
			final ServletHolder[] servlets = _servlets.getServletHandler().getServlets();
			
			resp.setContentType("text/html");
			final PrintWriter out = resp.getWriter();
			out.println("<html><head><title>" + clientName + "</title></head>");
			out.println("\n<body>");
			out.println("\n<h1>Servlets for " + clientName + "</h1><hr>");
			out.println("\n<p><b>Number of servlets:</b> " + servlets.length + "</p>");
			
			if (servlets.length > 0) {
				out.println("\n<ol>");
				final ArrayList<String> paths = new ArrayList<String>(registeredServletPaths.keySet());
				Collections.sort(paths);
				for (String servletPath : paths) {
					String desc = servletPath;
					if (servletPath.trim().length() == 0) {
						desc = "root";
					}
					out.println("\n\t<li><a href=\"" + servletPath + "\">" + desc + "</a></li>");
				}
				out.println("\n</ol>");
			}
			
			out.print("\n</body></html>");
			out.flush();
			out.close();
		}
	}

	/**
	 * Assigns the Identity. Should be called only once just after server creation.
	 */
	public void setIdentity(final AuthInfo identity) {
		this.identity = identity;
	}

	/** @return The base URI on which this Servlet can be reached by the local host... */
	@Override
	public String getBaseURI() {
		// TODO: Determine host or allow to specify it?
		// TODO: Are we getting the right interface?
		try {
			final String host = System.getProperty("servlet.host", InetAddress.getLocalHost().getHostAddress());
			final String configuredPort = System.getProperty("servlet.port");
			final int port = (configuredPort == null) ? this.getPort() : Integer.parseInt(configuredPort);
			return getBaseURI(host, port);
		} catch (Exception e) {
			log.error("Problem determining servlet host", e);
		}
		return null;
	}
	
	@Override
	public String getBaseURI(final String host, final int port) {
		try {
			final String path = ServletService.Util.addAuthInfo(identity, SEP + "");
			return new URI("http", null, host, port, path, null, null).toASCIIString();
		} catch(Exception e) {
			log.error("Problem determining servlet uri", e);
		}
		return null;
	}

	static void performShutdown() {
		// Shut down server
		final Server oldServer;
		final ServletContextHandler oldContext;
		final AosSocketMessageHandler oldHandler;
		final Collection<LocalConnector> oldConnectors;
		synchronized (staticLock) {
			oldServer = _server;
			oldContext = _servlets;
			oldHandler = _handler;
			_handler = null;
			_port = null;
			_server = null;
			_servlets = null;
			// Copy connectors out of list
			oldConnectors = new ArrayList<LocalConnector>(localConnectorPool);
			localConnectorPool.clear();
		}
			
		try {
			// Still need to disconnect this connector?
			for (LocalConnector lc : oldConnectors) {
				oldServer.removeConnector(lc);
			}
			
			// Stop handler thread first ...
			oldHandler.shutdown();
			
			// ... then stop server
			oldServer.stop();
			oldContext.stop();
			
		} catch (Exception e) {
			log.error("Shutdown not quite ok", e);
			// That's it...
		}
	}

	static final Pattern pattern = Pattern.compile(SPLIT + "(AgentID|Name)" + SPLIT + "[^" + SEP + "]*" + SPLIT + "File" + "(.* )");

	/**
	 * Handle an incoming Servlet request
	 * TODO: Omit host stuff and return content type
	 */
	static ServletServiceMessage handleHttpRequest(final AosSocket source, final ServletServiceMessage msg) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("handleHttpRequest " + msg.getUUID());
		}
		if (!(msg.getObject() instanceof String)) {
			log.error("TODO send back error message");
		}
		
		// Remove our host information:
		String request = msg.getObject().toString();
		Matcher m = pattern.matcher(request);
		if (m.find()) {
			request = m.replaceFirst("$2");
		}

		LocalConnector lc = null;
		try {
			lc = requestLocalConnector();
			final String response = lc.getResponses(request, true);
			return msg.createHttpResponse(response);
		} finally {
			if (lc != null) {
				releaseLocalConnector(lc);
			}
		}
	}

	/**
	 * To publish a Servlet, we have to communicate to the service which Servlet we are associating
	 * with which URL path. So, we basically have to message this through to the service registry, which will
	 * get the request through some code distributing the actual messages.
	 * <i>Currently, we simply mount all servlets in the local VM.</i>
	 */
	public String publishServlet(final Servlet servlet, final String path) {
		final String fullPath = ServletService.Util.addAuthInfo(identity, path);
		final ServletHolder holder = new ServletHolder(servlet);
		// TODO How to choose *between* http and https here? Can be used in mixed context.
		synchronized (staticLock) {
			_servlets.addServlet(holder, fullPath);
		}
		if(log.isInfoEnabled()) {
			log.info("Client agent published " + servlet.getClass().getSimpleName() + " as " + fullPath);
		}
		
		String simplePath = path;
		while (simplePath.length() > 0 && simplePath.charAt(0) == SEP) {
			simplePath = simplePath.substring(1);
		}
		while (simplePath.length() > 0 && (simplePath.endsWith("/") || simplePath.endsWith("*"))) {
			simplePath = simplePath.substring(0, simplePath.length() - 1);
		}
		String baseURI = getBaseURI();
		try {
			simplePath = (new URI(baseURI + simplePath)).toASCIIString();
			simplePath = simplePath.substring(baseURI.length());
		} catch (URISyntaxException exception) {
			exception.printStackTrace();
		}
		
		if (log.isInfoEnabled()) {
			log.info("Remembered path: " + simplePath); 
		}
		
		registeredServletPaths.put(simplePath, holder);
		return baseURI + simplePath;
	}

	/** If null, we haven't received the port from our service; set and read under staticLock */
	static Integer _port = null;
	/** @return The actual port at which this server is listening */
	protected static int getPort() {
		synchronized (staticLock) {
			while (_port == null) {
				try {
					staticLock.wait();
				} catch (InterruptedException e) {
					// TODO: Ignore?
				}
			}
			return _port;
		}
	}
	
	/**
	 * Let's send a message to the service client to advertise the updated name for this agent
	 * @param name The new name of this instance
	 */
	public void setName(final String name) {
		final ServletServiceMessage request = new ServletServiceMessage(ServletServiceMessage.Type.SetName, name);
		try {
			_handler.sendMessage(_socket, request, true);
			this.name = name;
		} catch (Exception e) {
			log.warn("Unable to set name " + name + " for " + identity, e);
		}
	}
	
	@Override
	public void setResourceBase(final String basePath) {
		_resources.setResourceBase(basePath);
	}
	
	@Override
	public AuthInfo getIdentity() {
		return identity;
	}

	// LOCALCONNECTOR HELPERS
	private static LocalConnector requestLocalConnector() throws Exception {
		synchronized (staticLock) {
			if (localConnectorPool.isEmpty()) {
				LocalConnector lc = new LocalConnector();
				_server.addConnector(lc);
				lc.start();
				return lc;
			}
			return localConnectorPool.remove(0);
		}
	}

	private static void releaseLocalConnector(LocalConnector lc) {
		synchronized (staticLock) {
			// Reset the buffers (may do this safely from a different connection...):
			if (lc.getConnection() instanceof ByteArrayEndPoint) {
				((ByteArrayEndPoint) lc.getConnection()).reset();
			}
			localConnectorPool.add(lc);
		}
	}
	
	public void stop() {
		// TODO: Make sure this is even correct. It does seem to work, though.
		
		synchronized (staticLock) {
			allClients.remove(_socket);
		}
		
		// For each of our servlets, locate in jetty and remove
		removeServletHolders(registeredServletPaths.values());
	
		try {
			synchronized (staticLock) {
				if (_handler != null) {
					_handler.close(_socket);
				} else {
					log.info("ServletServiceCliet.stop failed: handler already null");
				}
			}
		} catch (Exception e) {
			log.warn("Problem closing socket", e);
		}
	}
	
	private static void removeServletHolders(final Collection<ServletHolder> toRemove) {
		synchronized (staticLock) {
			// TODO: Prevent propogation of servlet stop event?
			// [alternatively: remove item from list ourselves?]
			// Get current list:
			final ServletHolder[] original = _servlets.getServletHandler().getServlets();
			// Create new array without holders marked for removal:
			final List<ServletHolder> toKeep = new ArrayList<ServletHolder>();
			
			for (ServletHolder check : original) {
				boolean found = false;
				for (ServletHolder remove : toRemove) {
					if (check == remove) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					toKeep.add(check);
				}
			}
				
			_servlets.getServletHandler().setServlets(
				toKeep.toArray(new ServletHolder[0])
			);
			// ... and the mappings to them, which would otherwise name servlets that are gone
			final List<ServletMapping> mappingsToKeep = new ArrayList<ServletMapping>();
			for (ServletMapping mapping : _servlets.getServletHandler().getServletMappings()) {
				if (_servlets.getServletHandler().getServlet(mapping.getServletName()) != null) {
					mappingsToKeep.add(mapping);
				}
			}
			_servlets.getServletHandler().setServletMappings(mappingsToKeep.toArray(new ServletMapping[0]));
		}
		
		for (ServletHolder sh : toRemove) {
			try {
				sh.stop();
			} catch (Exception e) {
				log.warn("Problem stopping servlet holder", e);
			}
		}
	}

	private static class EventReader implements Runnable {

		private final AosSocketMessageHandler handler;
		
		public EventReader(final AosSocketMessageHandler handler) {
			this.handler = handler;
		}
		
		@Override
		public void run() {
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			log.debug("new EventReader running");
			
			while (true) {
				final AosSocketMessageHandler.Event event = handler.getNextEvent(true);
				if (event == null) {
					if (log.isInfoEnabled()) {
						log.info("ServletServiceClient received null event: probably shut down");
					}
					break;
				}

				if (log.isDebugEnabled()) {
					log.debug("ServletServiceClient recieved event " + event.getType());
				}
				switch (event.getType()) {
					case Accept:
						assert event.getType() != AosSocketMessageHandler.EventType.Accept : "Client should not receive accept";
						break;
					case Close:
						// Do things by sending message?
						ServletServiceClient client = null;
						synchronized (ServletServiceClient.staticLock) {
							client = ServletServiceClient.allClients.get(event.getResource());
						}
						if (client != null) {
							if (log.isDebugEnabled()) {
								log.debug("EventReader.close: must stop client instance");
							}
							try {
								client.stop();
							} catch (Exception e) {
								log.warn("Problem stopping client", e);
							}
						}
						break;
					case Data:
						try {
							// Propagate event:
							final Object data = event.getMessage().getMessage();
							if (!(data instanceof ServletServiceMessage)) {
								final String type = (data == null ? "null" : data.getClass().getName());
								log.error("Received unknown message type " + type);
							} else {
								assert (event.getResource() instanceof AosSocket);
								final DataHandler dh = new DataHandler((AosSocket) event.getResource(), (ServletServiceMessage) data);
								ServletServiceClient.executor.execute(dh);
							}
						} catch (ClassNotFoundException ex) {
							Logger.getLogger(ServletServiceClient.class.getName()).log(Level.SEVERE, null, ex);
						}
						break;
					case Shutdown:
						// Shutdown this thread and all listening threads etc.
						log.info("ServletServiceClient Shutdown!");
						ServletServiceClient.performShutdown();
						break;
				}
			}
			log.debug("EventReader finished!");
		}
		
	}
	
	private static class DataHandler implements Runnable {
		private final AosSocket socket;
		private final ServletServiceMessage message;
		
		public DataHandler(final AosSocket socket, final ServletServiceMessage message) {
			this.socket = socket;
			this.message = message;
		}

		@Override
		public void run() {
			// TODO: check against security domains etc.
			//#################### CONTENT PROCESSING ####################
			// TODO: threading ...
			// TODO: services etc.
			
			// PORT RESPONSE
			if (message.getType().equals(ServletServiceMessage.Type.PortResponse)) {
				synchronized (ServletServiceClient.staticLock) {
					ServletServiceClient._port = (Integer) message.getObject();
					ServletServiceClient.staticLock.notifyAll();
				}
				return;
			}
			
			// HTTP REQUESTS
			// TODO: Check actual parameters
			if (message.getType() != ServletServiceMessage.Type.HttpRequest) {
				log.error("Unknown service request " +
						message.getType());
				return;
			}
			
			// Reply placehodler
			ServletServiceMessage reply = null;
			
			// ### Servlet call
			try {
				if (log.isDebugEnabled()) {
					log.debug("HTTP request for " + socket.getLocalIdentity());
				}
				reply = handleHttpRequest(socket, message);
				if (log.isDebugEnabled()) {
					log.debug("HTTP response from " + socket.getLocalIdentity());
				}
			} catch (Exception e) {
				reply = createErrorResponse(e);
			} finally {
				// ### Reply
				try {
					_handler.sendMessage(socket, reply, true);
				} catch (CommunicationException e) {
					log.error("Unable to send back response to server", e);
				}
			}
		}
		
	}
	
	static ServletServiceMessage createErrorResponse(final Throwable t) {
		StringBuilder response = new StringBuilder(
				"<html><head><title>Error</title></head><body>");
		response.append("There was an exception processing your request:<p/>");
		response.append("<pre>");
		response.append(t.getClass().getName()).append(": ").append(
				t.getMessage()).append("\n");
		for (StackTraceElement ste : t.getStackTrace()) {
			response.append("\t").append(ste.getClassName()).append(".").append(
					ste.getMethodName()).append(":").append(
					ste.getLineNumber()).append("\n");
		}
		response.append("</pre>");
		response.append("</body></html>");
		return new ServletServiceMessage(ServletServiceMessage.Type.HttpResponse, response.toString());
	}
	

	/**
	 * This adds or updates login data that can be used to login to the web
	 * interface.
	 * 
	 * @see ServletService#setUser(String, Credential, String[])
	 */
	public void setUser(final String user, final Credential credential,
			final String[] roles) {
		synchronized (staticLock) {
			if (login.getUsers().containsKey(user)) {
				login.update(user, credential, roles);
			} else {
				login.putUser(user, credential, roles);
			}
		}
	}
	
}
