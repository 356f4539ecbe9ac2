package com.callazo.green.tomcat.security;

import com.callazo.green.common.CJException;
import com.callazo.green.common.auth.IOperator;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.hierserv.HSUtil;

import java.lang.reflect.Field;
import java.security.Principal;

import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Container;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Pipeline;
import org.apache.catalina.Valve;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.SingleSignOn;
import org.apache.catalina.authenticator.SingleSignOnEntry;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.RequestFacade;
import org.apache.catalina.connector.Response;
import org.jetbrains.annotations.NotNull;

/**
 * Custom code to support SSO
 *
 * We still extend {@code SingleSignOn}, but we override a few methods 1) to allow registration
 * of a principal that was resolved outside of the mechanism used by the parent class,
 * 2) to provide an auditLog entry when an Operator logs in, explicitly logs out or times out.
 */
public class CJSingleSignOn extends SingleSignOn implements SingleSignOnAccess {
    private AuthenticatorBase authenticatorBase;

    @Override
    public void startInternal() throws LifecycleException {
        super.startInternal();
        // Resolved once at start; login() relies on it, so starting fails when no authenticator
        // valve exists.
        authenticatorBase = findAuthenticatorBase();

        // sort of a hack to get signed in users out of this class
        SingleSignOnSupport.register(this);
    }

    /**
     * Asks the pipeline of the root child container for the first AuthenticatorBase valve,
     * which is needed to register sessions after a successful login.
     *
     * @throws LifecycleException if no AuthenticatorBase is found
     */
    private AuthenticatorBase findAuthenticatorBase() throws LifecycleException {
        // Only the child registered under the empty name, the root context, is searched.
        Container child = getContainer().findChild("");
        Pipeline pipeline = child.getPipeline();
        if (pipeline != null) {
            for (Valve valve : pipeline.getValves()) {
                if (valve instanceof AuthenticatorBase) {
                    return (AuthenticatorBase) valve;
                }
            }
        }
        throw new LifecycleException("Can't find AuthenticatorBase from CJSingleSignOn");
    }


    /**
     * Extracts a CJPrincipal if one has already been stored as part of a session.  Null otherwise.
     * This should be called directly by a filter where we don't want the tomcat mechanism to handle
     * auth for us.
     *
     * @param req request
     * @return CJPrincipal if one has already been stored
     */
    public CJPrincipal getPrincipal(@NotNull HttpServletRequest req) {
        CJPrincipal result = null;
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            // Only the first SSO cookie is used; a principal of another type in the cache yields
            // null.
            String ssoId = findSsoId(cookies);
            result = findPrincipal(ssoId);
        }
        
        // The request principal is used only when the SSO cache gives no CJPrincipal.
        if (result == null) {
            // fall back to a principal attached directly to the request
            Principal userPrincipal = req.getUserPrincipal();
            if (userPrincipal instanceof CJPrincipal) {
                result = (CJPrincipal) userPrincipal;
            }
        }

        return result;
    }

    private CJPrincipal findPrincipal(String ssoId) {
        if (ssoId == null) {
            return null;
        }

        SingleSignOnEntry entry = cache.get(ssoId);
        if (entry != null) {
            Principal principal = entry.getPrincipal();
            if (principal instanceof CJPrincipal) {
                return (CJPrincipal) principal;
            }
        }
        return null;
    }

    private void auditLogout(CJPrincipal prince, String actionSuffix) {
        // The cast assumes the operator is an Operator, unlike login(), which checks with
        // instanceof.
        Operator operator = (Operator) prince.getOperator();
        AuditLog.logComment(operator, null, "Web Logout ("+actionSuffix+")", "");
    }


    /**
     * Logout method that can be called directly from other classes.
     * @param req request
     */
    public void logout(@NotNull HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        // Without cookies the id is null, no principal is found, and nothing is logged out or
        // audited.
        String ssoId = findSsoId(cookies);
        CJPrincipal prince = findPrincipal(ssoId);

        if (prince != null) {
            // Calls the parent's deregister directly, skipping the override below, so an explicit
            // logout is audited once as "explicit" or "hsnav", never as a timeout.
            super.deregister(ssoId);

            String action = HSUtil.WEB_HSNAV_ACTION.equalsIgnoreCase(req.getParameter("menuaction")) ? "hsnav" : "explicit";
            auditLogout(prince, action);

        }
    }

    /**
     * Logs off a user through the single sign on authenticator.
     * @param req request
     * @param resp response
     */
    public void logout(HttpServletRequest req, HttpServletResponse resp) {
        SingleSignOnSupport.getAuthenticator().logout(req, resp);
    }

    private String findSsoId(Cookie[] cookies) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (Constants.SINGLE_SIGN_ON_COOKIE.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public void login(@NotNull HttpServletRequest req, @NotNull CJPrincipal principal) {
        login(req, principal, null, null);
    }

    /**
     * Registers the principal with the pipeline's authenticator under type BASIC, which creates
     * the SSO entry and cookie for this request.
     */
    public void login(@NotNull HttpServletRequest sreq, @NotNull CJPrincipal principal, String user, String pass) {
        Request request = extractRequest(sreq);
        Response response = request.getResponse();

        authenticatorBase.register(request, response, principal, "BASIC", user , pass);


        IOperator operator = principal.getOperator();
        if (operator instanceof Operator) {
            // record the login time of the operator
            ((Operator) operator).recordLoginTime();
        }
        // The login audit entry is written even when the operator is not an Operator and its login
        // time was not recorded.
        AuditLog.logComment((Operator) operator, null, "Web Login from addr=" + sreq.getRemoteAddr(), "");
    }

    public void login(@NotNull HttpServletRequest req, @NotNull String user, @NotNull String pass) throws CJException {
        // validate throws CJException on bad credentials or, as its contract allows, returns null;
        // a null is reported as the same login error, so login is never reached with a null principal.
        CJPrincipal principal = SingleSignOnSupport.getAuthenticator().validate(user, pass.toCharArray(), req.getRemoteAddr());
        if (principal == null)
            throw new CJException(1017, "Invalid password or username");
        login(req, principal, user, pass);
    }

    /**
     * Called to expire a login
     * @param ssoId ssoId
     */
    @Override
    protected void deregister(String ssoId) {
        // Look up the principal before deregistering, since the cache entry is gone afterwards.
        CJPrincipal prince = findPrincipal(ssoId);

        super.deregister(ssoId);

        // Only principals flagged for audit get a timeout entry.
        if (prince != null && prince.getAuditLogInOut()) {
            auditLogout(prince, "session timeout");
        }
    }

    private Request extractRequest(HttpServletRequest req) {
        try {
            // unwrap to the container's RequestFacade, then read its underlying Request
            while (req instanceof ServletRequestWrapper) {
                Field request = ServletRequestWrapper.class.getDeclaredField("request");
                request.setAccessible(true);
                req = (HttpServletRequest) request.get(req);
            }
            // Throws ClassCastException, wrapped below, when the innermost request is not a
            // RequestFacade.
            RequestFacade requestFacade = (RequestFacade) req;
            Field request = req.getClass().getDeclaredField("request");

            request.setAccessible(true);
            return (Request) request.get(requestFacade);
        }
        catch (Exception e) {
            throw new RuntimeException("Reflection failed.  Trying to extract a HttpRequest from a CoyoteRequestFacade", e);
        }
    }
}
