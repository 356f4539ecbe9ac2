package com.callazo.green.tomcat.security;

import com.callazo.green.webserver.TomcatServerSingleton;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.core.StandardContext;
import org.apache.tomcat.util.descriptor.web.LoginConfig;

/**
 * Default authenticator for the standard SSO webapp.
 * It forwards requests for the login page to the "/~index" page of the root context,
 * marking the request as forwarded.
 */
public class StandardAuthenticator extends CJFormAuthenticator {
    /**
     * Set on forwarded login-page requests so the target page can tell it was reached through this
     * authenticator.
     */
    public static final String FORWARDED_ATTRIBUTE = "com.callazo.standardauthenticator.forwarded";

    @Override
    protected void forwardToLoginPage(Request request, HttpServletResponse response, LoginConfig config) throws IOException {
        StandardContext rootContext = TomcatServerSingleton.get().getRootContext();
        // The dispatcher comes from the root context, not this webapp, so the login page is shared
        // across contexts.
        RequestDispatcher requestDispatcher = rootContext.getServletContext().getRequestDispatcher("/~index");
        try {
            request.setAttribute(FORWARDED_ATTRIBUTE, Boolean.TRUE);

            requestDispatcher.forward(request, response);
        }
        catch (ServletException e) {
            // Wrapped because the overridden method may only throw IOException.
            throw new IOException("Unable to forward request to login page", e);
        }
    }
}
