/*
 * Pins down the rules the servlet service rests on. ServletService.Util.getAuthInfo must find a
 * client in a path or give null. A ServletServiceMessage must refuse content that does not fit its
 * type. A ServletServiceClient given host and port as system properties must build its base URI
 * without asking a service.
 */
package org.zenbeto.aos.servlet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.zenbeto.aos.service.AuthInfo;

/** The rules the service's routing and messages rest on. */
public class ServletServiceRulesTest {

    @Test
    public void getAuthInfoTakesTypeAndInfoOrNothing() {
        assertEquals(new AuthInfo(AuthInfo.Type.Name, "n"), ServletService.Util.getAuthInfo("//Name/n/x/y"));
        // these go to the service's own page
        assertNull(ServletService.Util.getAuthInfo("/"));
        // A type with no info segment names no client.
        assertNull(ServletService.Util.getAuthInfo("/AgentID/"));
        assertNull(ServletService.Util.getAuthInfo("/favicon.ico"));
        // A first segment that is no known AuthInfo.Type gives null rather than an exception.
        assertNull(ServletService.Util.getAuthInfo("/Nobody/n/x"));
    }

    @Test
    public void messageContentMustMatchItsType() {
        // A port request carries no content.
        assertNull(ServletServiceMessage.createPortRequest().getObject());
        for (ServletServiceMessage.Type type : new ServletServiceMessage.Type[]{
                ServletServiceMessage.Type.PortResponse, ServletServiceMessage.Type.SetName}) {
            try {
                // Each type gets content of the wrong class: an Integer for SetName and a String
                // for PortResponse. The constructor must throw a RuntimeException, or fail() ends
                // the test.
                new ServletServiceMessage(type, type == ServletServiceMessage.Type.SetName ? (Object) 1 : "1");
                fail(type + " took content of another type");
            } catch (RuntimeException expected) {
            }
        }
    }

    /**
     * The timeout turns a client that blocks waiting for a port response into a failure.
     */
    @Test(timeout = 10000)
    public void configuredPortIsTakenWithoutWaitingForTheService() {
        System.setProperty("servlet.host", "h");
        System.setProperty("servlet.port", "8123");
        try {
            ServletServiceClient client = new ServletServiceClient();
            client.setIdentity(new AuthInfo(AuthInfo.Type.AgentID, "a"));
            // no service has answered a port request
            assertEquals("http://h:8123/AgentID/a/", client.getBaseURI());
        } finally {
            // The properties are cleared in finally so that other tests in the same JVM do not see
            // the fixed host and port.
            System.clearProperty("servlet.host");
            System.clearProperty("servlet.port");
        }
    }
}
