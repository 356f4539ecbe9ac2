/*
 * The request fake returns one JSESSIONIDSSO cookie and says the connection is not secure. The
 * response fake records each added cookie. The servlet's helper returns a null accessor. doGet
 * must then add exactly one cookie of that name, expired at the root path.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.tomcat.security.SingleSignOnAccess;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Logout through ReLoginServlet: the single sign-on cookie the browser sent, which the container
 * sets at the root path, is expired at that path (a cookie at another path would stay).
 */
class ReLoginServletTest
{
    @Test
    void expiresTheSignOnCookieTheBrowserSentAtTheRootPath() throws Exception
    {
        List<Cookie> added = new ArrayList<>();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    // The cookie has no path, as browsers send only its name and value.
                    case "getCookies" -> new Cookie[] {new Cookie("JSESSIONIDSSO", "5A1B")};
                    // Every other request method returns null.
                    case "isSecure" -> false;
                    default -> null;
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> method.getName().equals("addCookie") ? added.add((Cookie) args[0]) : null);
        // The helper's accessor is null; only the cookies the response receives are checked.
        new ReLoginServlet(new ReLoginServlet.ObjectHelper() {
            @Override
            public SingleSignOnAccess getAccessor() { return null; }
        }).doGet(request, response);

        assertEquals(1, added.size());
        assertEquals("JSESSIONIDSSO", added.get(0).getName());
        // A max age of 0 makes the browser drop the cookie, but only when the path matches the one
        // it was set at.
        assertEquals(0, added.get(0).getMaxAge());
        assertEquals("/", added.get(0).getPath());
    }
}
