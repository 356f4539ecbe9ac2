package com.callazo.green.tomcat.security;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Realm;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.descriptor.web.LoginConfig;

/**
 * Forms-based authenticator that extends {@code FormAuthenticator} to provide
 * support for indicating failure reasons back to the login form.
 */
public class CJFormAuthenticator extends FormAuthenticator {
    /**
     * Logs under the FormAuthenticator category, so warnings from this class appear with the
     * parent authenticator's output.
     */
    private static Log log = LogFactory.getLog(FormAuthenticator.class);

    @Override
    public boolean authenticate(Request request, HttpServletResponse response) throws IOException {
        // A principal already on the request means this user is logged in; a second
        // j_security_check post must not start a fresh login.
        Principal principal = request.getUserPrincipal();
        // Both conditions are needed: an authenticated request to any other URI goes through the
        // normal parent flow.
        if (principal != null && isLoginRequest(request)) {
            return handleDuplicateLogin(principal, request, response, context.getLoginConfig());
        }
        return super.authenticate(request, response);
    }

    /**
     * Handles a login request that arrives while a principal is already attached to the request.
     * If the user tries to login under a different name from the first one, an error message is
     * set and the login fails for the new user.  Otherwise the request is forwarded to the root.
     *
     * @param principal   The existing principal returned by HttpServletRequest
     * @param request     Detailed request information available
     * @param response    response
     * @param loginConfig The login configuration (eg forward to which page)
     * @return true if authentication passed (always false here)
     * @throws IOException if problem forwarding output
     */
    protected boolean handleDuplicateLogin(Principal principal, Request request, HttpServletResponse response, LoginConfig loginConfig) throws IOException {
        // When j_username is absent, the post is treated as the same user and sent to the root.
        String newUserId = request.getParameter("j_username");
        if (newUserId != null && !principal.getName().equals(newUserId)) {
            Realm realm = context.getRealm();
            if (realm instanceof CJWebRealm) {
                ((CJWebRealm) realm).setFailure(1027);
                forwardToErrorPage(request, response, loginConfig);
                ((CJWebRealm) realm).clearFailure();
            } else {
                // With a realm that is not CJWebRealm there is no lookup for the message, so a
                // fixed text and key are passed directly.
                forwardToErrorPage("Already logged as " + principal.getName(), "DUPLICATE_LOGIN", request, response, loginConfig);
            }
        } else {
            // Same user logging in again: forward to the root of this context instead of
            // re-authenticating.
            forwardTo(request, response, "/");
        }
        // Always false, so the container does not continue processing the request as authenticated
        // after the forward.
        return false;
    }

    /**
     * Matches URIs under this context that end with the form-login action, compared against the
     * decoded URI.
     */
    private boolean isLoginRequest(Request request) {
        String contextPath = context.getPath();
        String requestURI = request.getDecodedRequestURI();
        return requestURI.startsWith(contextPath) && requestURI.endsWith("/j_security_check");
    }

    /**
     * Forward to the error page indicated by the login configuration.
     * This implementation places the login error message like CJWebRealm.getFailureReason into
     * the "loginerr" request attribute and its key into "loginerrkey". The error page can use JSP
     * code to include this information.
     */
    protected void forwardToErrorPage(Request request, HttpServletResponse response, LoginConfig config) {
        // Defaults are used when the realm is not CJWebRealm: message "invalid realm" and an empty
        // key.
        Realm realm = context.getRealm();
        String message = "invalid realm";
        String messageKey = "";
        if (realm instanceof CJWebRealm) {
            CJWebRealm webRealm = (CJWebRealm) realm;
            message = webRealm.getFailureReason();
            messageKey = webRealm.getFailureKey();
        }
        forwardToErrorPage(message, messageKey, request, response, config);
    }

    /**
     * Sets the attributes on the facade request the dispatcher will forward, so the error JSP can
     * read them.
     */
    private void forwardToErrorPage(String loginError, String messageKey, Request request, HttpServletResponse response, LoginConfig config) {
        try {
            request.getRequest().setAttribute("loginerr", loginError);    // set jsp page attribute
            request.getRequest().setAttribute("loginerrkey", messageKey);

            forwardTo(request, response, config.getErrorPage());
        }
        catch (Throwable t) {
            log.warn("Unexpected error forwarding to error page", t);
        }
    }

    /**
     * A ServletException from the forward is only logged; IOException propagates to the caller.
     */
    private void forwardTo(Request request, HttpServletResponse response, String path) throws IOException {
        try {
            RequestDispatcher disp = context.getServletContext().getRequestDispatcher(path);
            disp.forward(request.getRequest(), response);
        }
        catch (ServletException e) {
            log.warn("Unexpected error forwarding to " + path, e);
        }
    }
}
