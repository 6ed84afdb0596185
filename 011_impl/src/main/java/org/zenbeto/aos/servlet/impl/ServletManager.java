/*
 * Tracks connections to agents, keyed by each socket's local port, together with the authenticated
 * clients attached over each one. registerConnection must run for a socket before registerClient
 * or suspendClient can use it. connectionClosed drops the connection and marks its clients
 * Suspended with connectionId -1, so a later Connect over any registered connection resumes them.
 * Every method that touches the three maps is synchronized on the manager, so the selector thread
 * and the HTTP handler threads share them under one lock.
 */
package org.zenbeto.aos.servlet.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.servlet.api.ServletServiceConnection;

public class ServletManager
{
	// connection id to set of clients
	private final Map<Integer, Set<AuthInfo>> connectionMap = new HashMap<Integer, Set<AuthInfo>>();
	
	/**
	 * One entry per known client; it outlives suspension and connection close, and only
	 * deregisterClient removes it.
	 */
	private final Map<AuthInfo, ServletClient> registeredClients = new HashMap<AuthInfo, ServletClient>();

	/**
	 * Kept in step with connectionMap: both gain the port in registerConnection and lose it in
	 * connectionClosed.
	 */
	private final Map<Integer, ServletServiceConnection> messageSockets = new HashMap<Integer, ServletServiceConnection>();
	
	public ServletManager()
	{
	}

	public synchronized void registerConnection(AosSocket socket) throws IOException
	{
		// Throws before anything is replaced, so an existing client set for the port is not lost.
		if(connectionMap.containsKey(socket.getLocalPort()))
		{
			throw new RuntimeException("Connection " + socket.getLocalPort() + " already registered");
		}
		connectionMap.put(socket.getLocalPort(), new HashSet<AuthInfo>());
		messageSockets.put(socket.getLocalPort(), new ServletServiceConnection(socket));
	}

	synchronized ServletServiceConnection getServletConnection(AosSocket socket)
	{
		return messageSockets.get(socket.getLocalPort());
	}

	synchronized ServletServiceConnection getServletConnection(AuthInfo auth)
	{
		ServletClient sc = registeredClients.get(auth);
		// After connectionClosed the client's connectionId is -1, so this yields null;
		// waitForResponse stops waiting when this result changes.
		return sc == null ? null : messageSockets.get(sc.connectionId);
	}

	synchronized Collection<AuthInfo> getAllClients()
	{
		return registeredClients.keySet();
	}
	
	public synchronized void connectionClosed(AosSocket socket) throws RuntimeException
	{
		// Removal doubles as the registration check: an unknown port gives null and throws.
		Set<AuthInfo> clients = connectionMap.remove(socket.getLocalPort());
		if(clients == null)
		{
			throw new RuntimeException("Connection closed but not registered");
		}
		messageSockets.remove(socket.getLocalPort());

		// Clients suspended earlier are no longer in the set and keep their old connectionId.
		for(AuthInfo auth : clients)
		{
			ServletClient sc = registeredClients.get(auth);
			if(sc != null)
			{
				sc.state = ServletClient.State.Suspended;
				sc.connectionId = -1;
			}
		}
	}

	public synchronized void registerClient(AosSocket socket, AuthInfo auth) throws RuntimeException
	{
		ServletClient sc = registeredClients.get(auth);
		Set<AuthInfo> clients = connectionMap.get(socket.getLocalPort());
		if(clients == null)
		{
			throw new RuntimeException("Socket " + socket.getLocalPort() + " not registered with ServletManager");
		}
		// A Suspended client is resumed; a Connected one is rejected, so one AuthInfo is never
		// active twice.
		if(sc != null)
		{
			if(sc.state != ServletClient.State.Suspended)
			{
				throw new RuntimeException("Client already active!");
			}
		}
		else
		{
			sc = new ServletClient(socket.getLocalPort(), auth);
			registeredClients.put(auth, sc);
		}
		clients.add(auth);
		// a resumed client may arrive over a different connection
		sc.connectionId = socket.getLocalPort();
		sc.state = ServletClient.State.Connected;
	}

	/**
	 * The client must be in this socket's set; it leaves the set but keeps its registry entry and
	 * connectionId, so getServletConnection(auth) still finds the connection.
	 */
	public synchronized void suspendClient(AosSocket socket, AuthInfo auth) throws RuntimeException
	{
		ServletClient sc = registeredClients.get(auth);
		Set<AuthInfo> clients = connectionMap.get(socket.getLocalPort());

		if(sc == null)
		{
			throw new RuntimeException("Unknown client: " + auth);
		}
		if(clients == null)
		{
			throw new RuntimeException("Socket " + socket.getLocalPort() + " not registered with ServletManager");
		}
		if(clients.contains(auth) == false)
		{
			throw new RuntimeException("Socket does not know " + auth);
		}
		clients.remove(auth);
		sc.state = ServletClient.State.Suspended;
	}
	
	/**
	 * The set entry is removed first, so it is gone even when the registry lookup then throws for
	 * an unknown client.
	 */
	public synchronized void deregisterClient(AosSocket socket, AuthInfo auth) throws RuntimeException
	{
		Set<AuthInfo> clients = connectionMap.get(socket.getLocalPort());
		if(clients != null)
		{
			clients.remove(auth);
		}
		ServletClient sc = registeredClients.remove(auth);
		if(sc == null)
		{
			throw new RuntimeException("Unknown client: " + auth);
		}
	}

	AosSocket getSocket(AuthInfo auth)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * The manager writes state and connectionId directly rather than through the setters.
	 */
	public static class ServletClient
	{
		enum State
		{
			Connected, Suspended
		}

		int connectionId; // used to look up the client's connection in messageSockets
		AuthInfo auth;
		Set<String> paths;
		State state;

		public ServletClient(int connectionId, AuthInfo auth)
		{
			this.connectionId = connectionId;
			this.auth = auth;
			paths = null;
			state = State.Connected;
		}

		public AuthInfo getAuth()
		{
			return auth;
		}

		public void setAuth(AuthInfo auth)
		{
			this.auth = auth;
		}

		public int getConnectionId()
		{
			return connectionId;
		}

		public void setConnectionId(int connectionId)
		{
			this.connectionId = connectionId;
		}

		public Set<String> getPaths()
		{
			// paths stays null until the first addPath, and callers get an empty or read-only
			// view.
			if(paths == null)
			{
				return Collections.<String>emptySet();
			}
			return Collections.unmodifiableSet(paths);
		}

		public void addPath(String path)
		{
			if(paths == null)
			{
				paths = new HashSet<String>();
			}
			paths.add(path);
		}
	}

}
