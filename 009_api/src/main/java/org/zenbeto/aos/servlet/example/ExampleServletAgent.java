package org.zenbeto.aos.servlet.example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.security.Credential;
import org.zenbeto.aos.agent.Agent;
import org.zenbeto.aos.servlet.api.ServletService;

/**
 * Example agent for the servlet service: publishes one servlet under a name of its choice.
 * Arguments: [name [user password]]; the user may then log in to the agent's pages.
 */
public class ExampleServletAgent extends Agent {

	@Override
	public void run() {
		final String[] args = getArgs();
		final String name = (args.length > 0) ? args[0] : "example";
		try {
			final ServletService servletService = (ServletService) getServiceBroker().bind(ServletService.class);
			servletService.setName(name);
			if (args.length > 2) {
				servletService.setUser(args[1], Credential.getCredential(args[2]), new String[] { "player" });
			}
			final String uri = servletService.publishServlet(new HelloServlet(name), "/hello");
			getLog().info("Published servlet at " + uri);

			waitForCompletion();
			getServiceBroker().release(servletService);
		} catch (Exception e) {
			getLog().error("ExampleServletAgent failed", e);
		}
	}

	/** Greets whoever logged in. */
	static class HelloServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final String name;

		HelloServlet(final String name) {
			this.name = name;
		}

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("text/plain");
			resp.getWriter().println("Hello " + req.getRemoteUser() + ", this is " + name);
		}
	}
}
