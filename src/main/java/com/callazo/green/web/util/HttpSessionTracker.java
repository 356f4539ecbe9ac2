package com.callazo.green.web.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

/**
 * Keeps track of the live http sessions of the web app by session id, so a request can find the
 * session it names (e.g. the login page's "login-tracker" parameter) even when it arrives on
 * another session. Registered as a listener in WEB-INF/web.xml.
 */
public class HttpSessionTracker implements HttpSessionListener, HttpSessionIdListener
{
    /**
     * The map is static and concurrent because listener callbacks and findSession run on different
     * threads, and all listener instances share it.
     */
    private static final Map<String, HttpSession> sessions = new ConcurrentHashMap<>();

    /**
     * @return the live session with that id, or null
     */
    public static HttpSession findSession(String sessionId)
    {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    @Override
    public void sessionCreated(HttpSessionEvent se)
    {
        HttpSession session = se.getSession();
        sessions.put(session.getId(), session);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se)
    {
        // Destroyed sessions are removed, so findSession no longer returns them.
        sessions.remove(se.getSession().getId());
    }

    @Override
    public void sessionIdChanged(HttpSessionEvent se, String oldSessionId)
    {
        // On an id change the session is stored under its new id and can no longer be found by the
        // old one.
        sessions.remove(oldSessionId);
        HttpSession session = se.getSession();
        sessions.put(session.getId(), session);
    }
}
