/*
 * Declares a service through which a servlet is published at a path on behalf of an AuthInfo.
 */
package org.zenbeto.aos.servlet.api;

import javax.servlet.http.HttpServlet;

import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.service.Service;

public interface ServletService extends Service {
    public void publishServlet(AuthInfo source, HttpServlet servlet, String path);
}
