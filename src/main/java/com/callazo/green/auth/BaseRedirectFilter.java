package com.callazo.green.auth;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.tomcat.security.CJPrincipal;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shared base for the auth filters: optional path rewriting on forward, license attributes and the
 * strict REST cookie check.
 */
public class BaseRedirectFilter
{

    protected static final String DEFAULT_REDIRECT_FIND = "/";
    protected static final String DEFAULT_REDIRECT_REPLACE = "/internal/";
    public static final String CJSTRICTREST_COOKIE = "CJSTRICTREST";

    private String redirectFind;
    private String redirectReplace;
    private boolean doRedirect = false;

    /**
     * For desktop and mobile requests we advertise two streams for licensing,
     * the standard REST stream and the developer stream (soap). This is a feature specific
     * for those requests. These methods place license info in the request so it can
     * be handled by any authorization scheme.
     * @param request for attaching the license properties.
     */
    protected static void notateRequestForLicense(ServletRequest request) {
        final String restFeatures = Feature.Soap.isSupported() ? CJProduct.getRestFeatures() : "";
        final boolean isDevOverrride = Feature.Soap.isSupported() && CJProduct.isDeveloper();
        request.setAttribute("com.callazo.licenseProp", restFeatures);
        request.setAttribute("com.callazo.isDeveloper", Boolean.toString(isDevOverrride));
    }

    /**
     * Whether the request carries the credentials of this filter's scheme; each scheme filter
     * answers for itself, the base recognises none.
     */
    public boolean isMyRequest(HttpServletRequest servletRequest) {
        return false;
    }

    public void redirectInit(final FilterConfig filterConfig) {
        // Redirect is off unless "doRedirect" is exactly "true" in any letter case; a missing
        // parameter parses as false.
        doRedirect = Boolean.parseBoolean(filterConfig.getInitParameter("doRedirect"));
        redirectFind = filterConfig.getInitParameter("redirectFind");
        if (redirectFind == null) {
            redirectFind = DEFAULT_REDIRECT_FIND;
        }

        redirectReplace = filterConfig.getInitParameter("redirectReplace");
        if (redirectReplace == null) {
            redirectReplace = DEFAULT_REDIRECT_REPLACE;
        }
    }

    /**
     * Uses the original request's servlet path but forwards the new (possibly wrapped) request, so
     * the authenticated principal goes with it.
     */
    public void continueRequest(HttpServletRequest originalRequest, HttpServletRequest newRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (doRedirect) {
            // If the path contains the string defined by "redirectFind", that string will be replaced with
            // a string defined by "redirectReplace"
            String pathInfo = originalRequest.getServletPath();
            int indexOf = pathInfo.indexOf(redirectFind);

            if (indexOf >= 0) {
                // Replaces only the first match; with the defaults "/" and "/internal/", a servlet
                // path "/api" becomes "/internal/api".
                String newPath = pathInfo.substring(0,indexOf) + redirectReplace + pathInfo.substring(indexOf+redirectFind.length());
                RequestDispatcher requestDispatcher = originalRequest.getRequestDispatcher(newPath);
                requestDispatcher.forward(newRequest, servletResponse);
                return;
            }
        }
        // Without redirect, or when redirectFind is absent from the path, the chain continues
        // normally.
        filterChain.doFilter(newRequest, servletResponse);
    }


    private static Cookie getCookie(final HttpServletRequest request){

        final Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            // The first cookie with this name wins; later duplicates are ignored.
            if (cookie.getName().equals(CJSTRICTREST_COOKIE)) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * Checks that a request with an existing principal carries a strict REST cookie
     * matching the principal's expected value; sends 403 otherwise.
     * @param userPrincipal the principal already attached to the request
     * @param request the request holding the cookie
     * @param response used to send the error
     * @return true if the cookie matches
     */
    boolean verifyRestCookie(final Principal userPrincipal,
                             final HttpServletRequest request,
                             final HttpServletResponse response) throws IOException {

        final Cookie restCookie = getCookie(request);
        // Only CJPrincipal carries an expected cookie value, so any other principal type is
        // rejected.
        if ((restCookie == null) || !(userPrincipal instanceof CJPrincipal)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        final String expectedValue = ((CJPrincipal) userPrincipal).getRestCookieValue();
        if (!expectedValue.equals(restCookie.getValue())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        return true;
    }




}
