package com.callazo.green.web.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Cookie look-ups on a request.
 */
public class CookieHelper
{
    /**
     * @return the first cookie of the request with that name, or null
     */
    public static Cookie getCookie(String name, HttpServletRequest request)
    {
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request has no cookies. A null name matches nothing.
        if (cookies == null || name == null)
            return null;
        for (Cookie cookie : cookies) {
            if (name.equals(cookie.getName()))
                return cookie;
        }
        return null;
    }
}
