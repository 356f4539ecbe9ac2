/*
 * Resolves the UserContext for a servlet request from a numeric "wbs" id, taken from the request
 * parameter or else the current context string. A verified id stores its UserSession in the HTTP
 * session under "driver_session", so later requests without an id can reuse it from there. When
 * neither source yields a session, a context is built from the known user sessions, or null is
 * returned.
 */
package com.callazo.green.driversupport.data.impl;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.util.CookieHelper;
import com.callazo.purple.editor.platform.api.UserContext;
import com.callazo.purple.editor.platform.api.UserContextFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

public class WebUserContextFactory implements UserContextFactory {
    private static final CJTrace trace = new CJTrace(WebUserContextFactory.class);

    @Override
    public UserContext retrieveContext(final String currentContext, final ServletRequest servletRequest) {

        String wbsId = servletRequest.getParameter("wbs");
        if (wbsId == null || wbsId.isEmpty()) {
            // The request parameter wins, and currentContext is consulted only when the parameter
            // is absent or empty; for example, with no "wbs" parameter and currentContext "42",
            // the id is 42.
            wbsId = currentContext;
        }
        if (wbsId != null && !wbsId.isEmpty()) {
            try {
                final int sessionId = Integer.parseInt(wbsId);
                // the session must be the caller's: its key is the root web app's session id, sent in its cookie
                final Cookie rootSessionCookie = CookieHelper.getCookie("JSESSIONID", (HttpServletRequest) servletRequest);
                // A missing cookie passes null as the key; a failed lookup surfaces as
                // CJInvalidSessionException, which is caught below and rethrown unchecked.
                final UserSession us = UserSession.getVerifiedSession(sessionId, rootSessionCookie == null ? null : rootSessionCookie.getValue());
                final WbsUserContext wbsUserContext = new WbsUserContext(us, new LinkedHashMap<>());
                // getSession(true) creates the HTTP session if needed, so the id-less branch below
                // can find the stored wrapper on later requests.
                final HttpSession httpSession = ((HttpServletRequest) servletRequest).getSession(true);
                UserStorage userSessionWrapper = new UserStorage(us);

                httpSession.setAttribute("driver_session", userSessionWrapper);
                return wbsUserContext;
            } catch (final CJInvalidSessionException e) {
                if (trace.on) {
                    trace.error("Failed to find user session for wbs=" + wbsId, e);
                }
                // The cause is traced only; it is not chained into the thrown exception.
                throw new RuntimeException("Failed to find user session for wbs=" + wbsId);
            }
        }
        // alternative: retrieve driver user from session
        final HttpSession httpSession;
        if(servletRequest instanceof HttpServletRequest) {
            // getSession(false) creates nothing, so a request without a session goes on to the
            // fallback.
            httpSession = ((HttpServletRequest) servletRequest).getSession(false);
            if (httpSession != null) {
                final UserStorage usWrapper = (UserStorage) httpSession.getAttribute("driver_session");
                if (usWrapper != null) {
                    return new WbsUserContext(usWrapper.user, new LinkedHashMap<>());
                }
            }
        }

        if (trace.on) {
            trace.error("UserContext is missing for wbs=" + wbsId+" creating fallback");
        }

        return createFallbackUserContext();
    }

    @Nullable
    private WbsUserContext createFallbackUserContext() {
        // Unexpired, active, interactive sessions are preferred; if none qualify, any unexpired
        // one is accepted, and the first in list order is used.
        List<UserSession> userSessions = UserSession.getAllUserSessions().stream().filter(us -> !us.isExpired() && us.isActive() && us.isInteractive()).collect(Collectors.toList());
        if(userSessions.isEmpty()) {
            userSessions = UserSession.getAllUserSessions().stream().filter(us->!us.isExpired()).collect(Collectors.toList());
        }
        if(!userSessions.isEmpty()) {
            UserSession userSession = userSessions.get(0);
            return new WbsUserContext(userSession, new LinkedHashMap<>());
        }
        return null;
    }

    /**
     * Wraps the UserSession stored under "driver_session"; retrieveContext reads the field
     * directly.
     */
    private static class UserStorage {
        UserSession user;

        public UserStorage(UserSession user) {
            this.user = user;
        }
    }
}
