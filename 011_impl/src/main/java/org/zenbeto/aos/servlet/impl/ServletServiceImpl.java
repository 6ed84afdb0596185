/*
 * Bridges HTTP requests to agents reached over kernel sockets. A single selector thread in run
 * accepts agent connections, registers them with ServletManager, and decodes their messages:
 * Connect, Disconnect and Suspend update the client registry, and HttpResponse stores the reply
 * text under its UUID. Jetty threads handle paths that carry an AuthInfo by turning the request
 * into raw text and queueing an HttpRequest message. They then interrupt the selector so run's
 * flushQueue sends it, and block on the responses map until the matching UUID arrives or the
 * client's connection changes. init must complete before run, since it creates the selector.
 */
package org.zenbeto.aos.servlet.impl;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zenbeto.aos.exception.StartupException;
import org.zenbeto.aos.io.AosSelectableResource;
import org.zenbeto.aos.io.AosServerSocket;
import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.io.AosSocketSelector;
import org.zenbeto.aos.kernel.Cookie;
import org.zenbeto.aos.kernel.Endpoint;
import org.zenbeto.aos.log.Log;
import org.zenbeto.aos.log.Logging;
import org.zenbeto.aos.service.AbstractService;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.servlet.api.ServletServiceConnection;
import org.zenbeto.aos.servlet.api.ServletServiceMessage;
import org.zenbeto.aos.servlet.api.ServletServiceUtil;
import org.zenbeto.aos.systemservices.communicator.KernelClient;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.testing.HttpTester;

public class ServletServiceImpl extends AbstractService
{

	private static final Log log = Logging.getLog(Logging.Type.service, ServletServiceImpl.class);
	
	private Server server;
	private Context context;
	
	private KernelClient kernel;
	private Cookie cookie;
	private Endpoint ep;

	private final ServletManager mgt = new ServletManager();
	/**
	 * Keyed by the UUID of the forwarded request; the map is also the monitor for wait and
	 * notifyAll between the selector thread and HTTP threads.
	 */
	private final Map<UUID, String> responses = new HashMap<UUID, String>();


	private AosSocketSelector selector = null;
	
	@Override
	public void init(KernelClient kernel, Cookie cookie, Endpoint ep) throws StartupException
	{
		this.kernel = kernel;
		this.cookie = cookie;
		this.ep = ep;
		
		AosServerSocket serverSocket = null;
		try
		{
			serverSocket = new AosServerSocket(kernel, cookie, ep);
		}
		catch(IOException ex)
		{
			throw new StartupException("Problem creating AosServerSocket", ex);
		}
		selector = new AosSocketSelector(kernel, cookie);
		// The server socket sits in the selector so new connections show up as readable in run.
		selector.add(new AosSelectableResource[]{serverSocket});

		server = new Server(8008);
		context = new Context(server, "/", Context.SESSIONS);

		// The context is mounted at "/", so the handler receives every HTTP request.
		context.setHandler(new ServletServiceHandler());
		try
		{
			server.start();
			log.info("Servlet service available at " + server.getConnectors()[0].getName());
		}
		catch(Exception e)
		{
			throw new StartupException("Failed to start servlet server", e);
		}
	}

	@Override
	public void run()
	{
		// Never returns; any exception is logged and the loop selects again.
		while(true)
		{
			try
			{
				// Sends messages queued by HTTP threads before blocking; sendMessage interrupts
				// the select so the loop comes back here promptly.
				flushQueue();
				selector.select(true);
				for(AosSelectableResource readable : selector.getReadable())
				{
					if(readable instanceof AosServerSocket)
					{
						AosSocket socket = ((AosServerSocket)readable).accept();
						if(log.isDebugEnabled()) log.debug("new connection : " + socket.getLocalPort());
						selector.add(new AosSelectableResource[]{socket});
						// Registered under the socket's local port, which is the key handleMessage
						// uses to find its ServletServiceConnection.
						mgt.registerConnection(socket);
					} else if (readable instanceof AosSocket)
					{
						if(log.isDebugEnabled()) log.debug("new message");
						AosSocket socket = (AosSocket)readable;
						try
						{
							handleMessage(socket);
						}
						catch(EOFException e)
						{
							// the client side closed: its clients are suspended, and requests waiting on it are freed
							mgt.connectionClosed(socket);
							synchronized(responses)
							{
								// Waiters recheck their connection; clients of the closed socket
								// now map to null, so their loops end.
								responses.notifyAll();
							}
						}
					}
				}
			}
			catch(InterruptedException e)
			{
				if(log.isDebugEnabled()) log.debug("Select interrupted!!");
				// do-nothing
			}
			catch(Exception e)
			{
				log.error("Exception selecting/reading", e);
			}
		}
	}
	
	/**
	 * Reads one message per readable event; an EOFException from receiveMessage reaches run, which
	 * treats it as the connection closing.
	 */
	private void handleMessage(AosSocket socket) throws IOException, ClassNotFoundException
	{
		ServletServiceConnection msgSocket = mgt.getServletConnection(socket);
		ServletServiceMessage msg = msgSocket.receiveMessage();
		if(log.isDebugEnabled()) log.debug("Received servlet message type " + msg.getType());
		
		if(log.isDebugEnabled()) log.debug("Message from " + socket.getLocalPort() + ", type " + msg.getType());
		AuthInfo client = null;
		switch(msg.getType())
		{
			case Connect:
				client = (AuthInfo) msg.getObject();
				mgt.registerClient(socket, client);
				break;

			case Disconnect:
				client = (AuthInfo) msg.getObject();
				mgt.deregisterClient(socket, client);
				break;

			case Suspend:
				client = (AuthInfo) msg.getObject();
				mgt.suspendClient(socket, client);
				break;
				
			case HttpResponse:
				if(log.isDebugEnabled()) log.debug("Received HTTP response " + msg.getUUID());
				String response = (String) msg.getObject();
				// The reply is matched to its waiting HTTP thread only by UUID.
				addResponse(msg.getUUID(), response);
				break;
				
			default:
				log.error("TODO handle request type " + msg.getType());
		}
	}


	private void addResponse(UUID uuid, String response)
	{
		synchronized(responses)
		{
			responses.put(uuid, response);
			// Wakes every waiter; each one rechecks whether its own UUID has arrived.
			responses.notifyAll();
		}
	}

	// null when the client's connection closes or the thread is interrupted before the answer comes
	private String waitForResponse(UUID uuid, AuthInfo auth, ServletServiceConnection conn)
	{
		String s;
		synchronized(responses)
		{
			// Ends when the reply is present, or when the auth no longer maps to the connection
			// the request went out on (null after close, or another connection after a reconnect).
			while(responses.containsKey(uuid) == false && mgt.getServletConnection(auth) == conn)
			{
				try
				{
					responses.wait();
				}
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
			// The entry is removed here, so a reply is handed out at most once; null if it never
			// arrived.
			s = responses.remove(uuid);
		}
		return s;
	}

	@SuppressWarnings("serial")
	private class ServletServiceHandler extends AbstractHandler
	{
		@Override
		public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException
		{
			// Paths that decode to an AuthInfo are forwarded to that client; all others get the
			// status page. Failures are rendered as an HTML stack trace, and the request is marked
			// handled either way.
			try
			{
				AuthInfo auth = ServletServiceUtil.getAuthInfo(target);
				if(auth != null)
				{
					// this is an attached servlet
					handleForward(auth, target, request, response);
				}
				else
				{
					// regular request (list of attached servlets etc.)
					handleRegular(target, request, response);
				}
			}
			catch(Exception e)
			{
				response.getWriter().append("<html><body><pre>");
				response.getWriter().append("Exception: ");
				e.printStackTrace(response.getWriter());
				response.getWriter().append("</pre></body></html>");
			}
			((Request)request).setHandled(true);
		}

		public void handleForward(AuthInfo auth, String target, HttpServletRequest request, HttpServletResponse response) throws IOException
		{
			try
			{
				// The connection is captured once and passed to waitForResponse, so the wait ends
				// if the client moves to another connection.
				ServletServiceConnection conn = mgt.getServletConnection(auth);
				if(conn == null)
					throw new Exception("Client " + auth + " not found!");

				// TODO authentication etc.
				
				// forward request to agent server and write response back
				
				// Rewrite request for forwarding
				String reqStr = getRequestString(request);
				
				// send message to agent
				ServletServiceMessage out = new ServletServiceMessage(ServletServiceMessage.Type.HttpRequest, reqStr);
				// Only enqueues; the actual write happens on the selector thread in flushQueue.
				sendMessage(conn, out);

				// wait for result
				String responseString = waitForResponse(out.getUUID(), auth, conn);

				// send response back to client
				forwardResponse(responseString, response);
			}
			catch(Exception e)
			{
				response.getWriter().write("Problem connecting to servlet:\n");
				e.printStackTrace(response.getWriter());
			}
			
			
		}

		/**
		 * Lists every registered client, whether connected or suspended, as a link to its
		 * AuthInfo-prefixed root path, with target and info escaped.
		 */
		public void handleRegular(String target, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
		{
			response.setContentType("text/html");
			response.getWriter().write("<html>\n");
			response.getWriter().write("<head><title>ServletService</title></head>\n");
			response.getWriter().write("<body>\n");
			response.getWriter().write("handling target " + escapeHtml(target) + "<br>\n");
			Collection<AuthInfo> clients = mgt.getAllClients();
			response.getWriter().write("Clients: " + clients.size() + "<br>\n");
			if(clients.isEmpty() == false)
			{
				response.getWriter().write("<ul>\n");
				for(AuthInfo auth : clients)
				{
					String authPath = ServletServiceUtil.addAuthInfo(auth, "/");
					response.getWriter().write("<li>");
					response.getWriter().write("<a href=\"" + escapeHtml(authPath) + "\">" + escapeHtml(auth.getInfo()) + "</a>");
					response.getWriter().write("</li>\n");
				}
				response.getWriter().write("</ul>\n");
			}
			response.getWriter().write("</body>");
			response.getWriter().write("</html>");
		}
	}
	
	
	private void sendMessage(ServletServiceConnection conn, ServletServiceMessage msg)
	{
		if(log.isDebugEnabled()) log.debug("Enqueued message " + msg.getType() + " : " + msg.getUUID());
		synchronized(msgQueue)
		{
			msgQueue.add(new QueueMsg(conn, msg));
		}
		selector.interrupt();
	}
	
	/**
	 * Copies and clears under the lock, then sends outside it, so HTTP threads can enqueue while
	 * the network write runs. A failed send is logged and its message dropped; the waiter then
	 * waits for a reply or a connection change.
	 */
	private void flushQueue()
	{
		Queue<QueueMsg> copy = new LinkedList<QueueMsg>();
		
		synchronized(msgQueue)
		{
			copy.addAll(msgQueue);
			msgQueue.clear();
		}
		
		for(QueueMsg qm : copy)
		{
			try
			{
				qm.conn.sendMessage(qm.msg);
			}
			catch(Exception e)
			{
				log.error("Problem flushing queue", e);
			}
		}
	}

	/**
	 * Guarded by its own monitor, separate from responses.
	 */
	private final Queue<QueueMsg> msgQueue = new LinkedList<QueueMsg>();
	
	private class QueueMsg
	{
		ServletServiceConnection conn;
		ServletServiceMessage msg;
		public QueueMsg(ServletServiceConnection conn, ServletServiceMessage msg)
		{
			this.conn = conn; this.msg = msg;
		}
	}
	
	/**
	 * Rebuilds the request from its toString text, re-terminating each line with CRLF; if reading
	 * fails, the raw toString is returned without a body. For POST, the body is appended after the
	 * header text.
	 */
	private String getRequestString(HttpServletRequest request) throws IOException
	{
		StringBuilder fwdRequest = new StringBuilder();
		try
		{
			BufferedReader br = new BufferedReader(new StringReader(request.toString()));
			String line = br.readLine();
			while(line != null)
			{
				fwdRequest.append(line);
				fwdRequest.append("\r\n");
				line = br.readLine();
			}
		}
		catch(Exception e)
		{
			log.error("Problem rewriting..", e);
			return request.toString();
		}

		if(request.getMethod().equals("POST"))
		{
			// -1 for a chunked body, whose length is not known ahead
			int length = "chunked".equalsIgnoreCase(request.getHeader("Transfer-Encoding")) ? -1 : Math.max(request.getContentLength(), 0);
			if(log.isDebugEnabled()) log.debug("Forwarding POST request to AgentServer, content-length is " + length);
			try
			{
				BufferedReader input = request.getReader();
				StringWriter output = new StringWriter();
				pipe(input, output, length);
				fwdRequest.append(output.toString());
			}
			catch(Exception e)
			{
				throw new IOException("Problem piping POST request", e);
			}
		}
		return fwdRequest.toString();
	}

	private void forwardResponse(String rawResponse, HttpServletResponse response) throws IOException
	{
		// The writer is flushed and closed in finally on every path. A null reply becomes a 500,
		// and a parse failure prints a message with the status left unset. Otherwise status,
		// headers and content are copied from the HttpTester parse.
		PrintWriter pw = response.getWriter();
		try
		{
			if(rawResponse == null)
			{
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				pw.print("Problem performing request");
				return;
			}
			HttpTester parser = new HttpTester();
			try
			{
				parser.parse(rawResponse);
			}
			catch(Exception e)
			{
				log.error("Problem parsing HTTP reply", e);
				pw.print("Problem parsing HTTP reply, check log file");
				return;
			}

			response.setStatus(parser.getStatus());
			Enumeration<?> e = parser.getHeaderNames();
			while (e.hasMoreElements())
			{
				String key = e.nextElement().toString();
				String val = parser.getHeader(key);
				response.setHeader(key, val);
			}
			pw.print(parser.getContent());
		}
		catch(Exception e)
		{
			response.setContentType("text/html");
			pw.println(getHtmlHeading("Problem"));
			pw.println("Exception obtaining results from agent<br>");
			pw.println("<pre>");
			e.printStackTrace(pw);
			pw.println("</pre>");
			pw.println(getHtmlBottom());
		}
		finally
		{
			pw.flush();
			pw.close();
		}

	}

	private void pipe(Reader r, Writer w, int length) throws IOException
	{
		char[] buf = new char[2048];

		boolean chunked = length < 0;

		if(!chunked)
		{
			// Reads at most 2048 chars at a time; for example, length 5000 reads 2048, 2048, then
			// 904.
			while(length > 0)
			{
				int len = r.read(buf, 0, length > buf.length ? buf.length : length);
				w.write(buf, 0, len);
				length -= len;
			}
		}
		else
		{
			// the reader gives the body without its chunk lines: each read goes on as one chunk, the last one empty
			int chunkSize = 0;
			do
			{
				// Re-encodes as chunks: reads of 2048, then 100, then end (-1 clamped to 0) write
				// sizes 800, 64 and the terminating 0 chunk.
				chunkSize = Math.max(r.read(buf, 0, buf.length), 0);
				w.write(Integer.toHexString(chunkSize) + "\r\n");
				w.write(buf, 0, chunkSize);
				w.write("\r\n");
			}
			while(chunkSize != 0);
		}
		w.flush();
	}

	/**
	 * Collects chars up to '\n' or end of input, dropping '\r' and storing each as a byte. It
	 * throws once 2048 chars fill the buffer without a line end.
	 */
	private String readLine(Reader input) throws IOException
	{
		int count = 0;
		byte[] buffer = new byte[2048];
		do
		{
			int next = input.read();
			if(next < 0 || next == '\n')
			{
				return new String(buffer, 0, count);
			}
			else if(next != '\r')
			{
				buffer[count++] = (byte) next;
			}
		}
		while(count < buffer.length);
		throw new IOException("HTTP Header too long");
	}

	private static String getHtmlHeading(String title)
	{
		return new StringBuilder().append("<html><head><title>")
				.append(title).append("</title>")
				.append("<style type=\"text/css\">")
				.append(ServletServiceImpl.getCssStyle()).append("</style></head><body>").toString();
	}

	private static String getHtmlBottom()
	{
		return "</body></html>";
	}

	private static String getCssStyle()
	{
		return "body {font-style: italic}";
	}

	// escapes text for safe inclusion in HTML output
	private static String escapeHtml(String s)
	{
		// null passes through unchanged rather than becoming text.
		if(s == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
