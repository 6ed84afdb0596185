/*
 * Publishes two servlets through a ServletService bound from the agent's service broker, then
 * calls waitForCompletion. HelloServlet returns a fixed page. AgentDemoServlet echoes the request
 * URL, URI and query string with HTML escaping, and shows either a test link or the received
 * query. It then shows a name form that posts back to the same URL, or a greeting once a name
 * arrives.
 */
package org.zenbeto.aos.servlet.client;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zenbeto.aos.agent.Agent;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.servlet.api.ServletService;

public class ServletAgent extends Agent {

	public void run() {
		ServletService servlets;
		try {
			// If binding throws, the error is logged and run returns, so neither servlet is
			// published.
			servlets = (ServletService) getServiceBroker().bind(ServletService.class);
		} catch (Exception e) {
			// Failed to bind service
			getLog().error("Problem binding to service", e);
			return;
		}

		// Each servlet gets its own AuthInfo built from the agent's primary handle.
		servlets.publishServlet(new AuthInfo(this.getPrimaryHandle()), new HelloServlet(), "hello");
		servlets.publishServlet(new AuthInfo(this.getPrimaryHandle()), new AgentDemoServlet(), "/demo");

		waitForCompletion();
	}

	// Escapes HTML special characters; null stays null
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// Replacing "&" first keeps the ampersands added by the later replacements from being
		// escaped again, so "<" becomes "&lt;" and not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private class HelloServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {
			PrintWriter out = resp.getWriter();
			out.write("<html><head><title>HELLO</title></head><body>HELLO</body></html>");
		}
	}

	private class AgentDemoServlet extends HttpServlet {

		protected void doGet(HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {

			PrintWriter out = resp.getWriter();
			out.println("<html>");
			out.println(
					"<head><title> Weclome to my site! </title></head>");
			out.println("<body>");

			resp.getWriter().println("<h3>Dummy handler</h3>");

			resp.getWriter().println("URL: " + escapeHtml(req.getRequestURL().toString()) + "<br>");
			resp.getWriter().println("URI: " + escapeHtml(req.getRequestURI()) + "<br>");
			// With no query string, escapeHtml returns null and the line prints as "Query: null".
			resp.getWriter().println("Query: " + escapeHtml(req.getQueryString()) + "<br>");

			String query = req.getQueryString();
			if (query == null) {
				// Create query link
				String link = req.getRequestURL() + "?line=dummy";
				resp.getWriter().println("<a href=\"" + escapeHtml(link) + "\">test</a>");
			} else {
				// Print query string
				resp.getWriter().println("Got query string: " + escapeHtml(query));
			}


			// Process form data

			String name = req.getParameter("name");

			String greeting;

			// The form posts back to the current URL, and doPost hands that request to this
			// method, where "name" is then set.
			if (name == null) {

				StringBuffer action = req.getRequestURL();
				greeting = "<form action=\"" + escapeHtml(action.toString()) + "\" method=\"POST\">\n";
				greeting += "  Your name: ";
				greeting += "  <input type=\"text\" name=\"name\" /><br />\n";
				greeting += "  <input type=\"submit\" value=\"Greet me!\" />\n";
				greeting += "</form>\n";

			} else {

				// The name is escaped before output, so "<b>" is shown as "&lt;b&gt;".
				greeting = "Hi, " + escapeHtml(name) + "!";

			}

			out.println("<p>" + greeting + "</p>");
			out.println("</body></html>");
		}

		/**
		 * POST and GET share one handler, so a submitted form field is read by the same
		 * getParameter call as a query-string parameter.
		 */
		protected void doPost(HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {
			// Forward post requests to the GET method for processing.
			doGet(req, resp);
		}

	}

}
