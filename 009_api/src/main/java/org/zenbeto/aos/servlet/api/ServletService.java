package org.zenbeto.aos.servlet.api;

import javax.servlet.Servlet;

import org.eclipse.jetty.util.security.Credential;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.service.Service;

/**
 * Service assuring that the appropriate servlet infrastructure exists to allow administration of agents
 * running in a AgentScape VM  through a web interface.
 * 
 * Servlets can be published through this service in order to be remotely accessible.
 */
public interface ServletService extends Service {
	
	public static final String[] AUTH_ROLES = {"admin", "leader", "player"};
	
	public final static String LOGIN_REALM = "AgentScape Realm";
	public final static String LOGIN_CONFIG_FILE = "./etc/realm.properties";
	public final static String FORM_LOGIN_PAGE = "/security/login.html";
	public final static String FORM_ERROR_PAGE = "/security/login.html";
	public static final String CACHE_CONTROL = "max-age=3600,public";
	
	/** Default port of the servlet service. */
	final static int DEFAULT_PORT = 8008;

	/** The URI path separator. */
	public final static char SEP = '/';
	/** The URI path (regular expression) separator. */
	public final static String SPLIT = "/";
	
	/**
	 * Gets the base URL for this servlet service.
	 * This is the starting point for registered Servlets (i.e. the same as the base URI of the local VM).
	 * @return 	The base URI.
	 */
	public String getBaseURI();
	
	/**
	* Gets the base URL at which this service can be reached with a different host
	* than the machine on which it is running.
	*/
	public String getBaseURI(String host, int port);
	
	/**
	 * Sets the user credential and roles to log in with
	 */
	public void setUser(String user, Credential credential, String[] roles);
	/**
	 * @param name The new name of this Servlet service, mostly useful for use in Servlets for display or such
	 */
	public void setName(String name);
	
	/**
	 * Make the given servlet accessible as the given (absolute) path.
	 * Depending on context, each path element may or may not include initial or trailing slashes (/), 
	 * so <code>/A/B</code>, <code>/A/B/</code> and <code>A/B/</code> could all potentially mean the same thing. 
	 * Any element starting or ending with the the wildcard identifier(*) is allowed.
	 * @param s The Servlet to publish
	 * @param path The URI path to publish it under (may be a wildcard statement <i>*.ext</i>)
	 * @return The URI of this Servlet
	 */
	public String publishServlet(Servlet s, String path);
	
	/**
	 * @return The identity information for this Servlet service
	 */
	public AuthInfo getIdentity();
	
	/**
	 * @param basePath The path to the resource base 
	 */
	public void setResourceBase(final String basePath);
	
	/** Utility class to be used in conjunction with the Servlet infrustructure */
	public static class Util {
		/**
		 * Appends the authentication information onto the given base path
		 */
		public static String addAuthInfo(final AuthInfo identity, final String path) {
			StringBuilder result = new StringBuilder();
			result.append(SEP);
			result.append(identity.getType());
			result.append(SEP);
			result.append(identity.getInfo());
			// Make sure there's a slash between info and path
			if (path != null && path.length() > 0 && path.charAt(0) != SEP) {
				result.append(SEP);
			}
			result.append(path);
			return result.toString();
		}
		
		/**
		 * Attempts to parse an AuthInfo object from the start of the given path,
		 * like described in {@link #addAuthInfo(AuthInfo, String)}
		 * @return The authentication info or null if it couldn't be read
		 */
		public static AuthInfo getAuthInfo(final String fullPath) {
			// Make sure we only get two parts:			
			String typeString = null;
			String idString = null;
			for (final String part : fullPath.split(SPLIT)) {
				if (part.length() == 0) {
					// Ignore empty parts (i.e. slashes)
					continue;
				} else if (typeString == null) {
					typeString = part;
				} else if (idString == null) {
					idString = part;
				} else {
					break;
				}
			}
			
			if (typeString != null && idString != null) {
				try {
					final AuthInfo.Type type = AuthInfo.Type.valueOf(typeString);
					return new AuthInfo(type, idString);
				} catch (IllegalArgumentException e) {
					// typestring didn't exist
				}
			}
			// Something went wrong.
			return null;
		}
	}
}
