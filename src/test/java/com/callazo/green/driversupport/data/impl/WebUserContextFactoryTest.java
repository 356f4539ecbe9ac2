package com.callazo.green.driversupport.data.impl;

import com.callazo.green.web.WebTestSystem;
import com.callazo.green.web.WebTestSystem.Browser;
import com.callazo.purple.editor.platform.api.UserContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A driver page's request (in the driver's own web app, whose http session is its own) names the
 * browser session in its wbs parameter: the browser that logged in, whose root web app session
 * cookie comes along, gets its session's user context and keeps it in the driver's http session;
 * another browser naming that wbs is refused and gets nothing.
 */
class WebUserContextFactoryTest
{
    static Browser alice = new Browser();
    static Browser other = new Browser();
    static String wbs;

    @BeforeAll
    static void start() throws Exception
    {
        WebTestSystem.start("pagectx1", "Secret-1", false);
        wbs = alice.login("alice", "Secret-1").wbs();
        other.login("alice", "Secret-1").wbs();
    }

    @AfterAll
    static void stop() throws Exception
    {
        WebTestSystem.stop();
    }

    /** A request to the driver web app from a browser with these cookies, and its new http session's attributes. */
    static HttpServletRequest driverRequest(Browser browser, Map<String, Object> attributes)
    {
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "getAttribute": return attributes.get(args[0]);
                        case "getId": return "driver-session";
                        default: return null;
                    }
                });
        Cookie[] cookies = browser.cookies.values().stream()
                .map(pair -> new Cookie(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1))).toArray(Cookie[]::new);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return "wbs".equals(args[0]) ? wbs : null;
                        case "getCookies": return cookies;
                        case "getSession": return session;
                        default: return null;
                    }
                });
    }

    @Test
    void onlyTheBrowserOfTheSessionGetsItsContext()
    {
        Map<String, Object> mine = new HashMap<>();
        UserContext context = new WebUserContextFactory().retrieveContext(null, driverRequest(alice, mine));
        assertEquals(wbs, context.getLocationToken());
        assertNotNull(mine.get("driver_session"));

        Map<String, Object> theirs = new HashMap<>();
        assertThrows(RuntimeException.class, () -> new WebUserContextFactory().retrieveContext(null, driverRequest(other, theirs)));
        assertNull(theirs.get("driver_session"));
    }
}
