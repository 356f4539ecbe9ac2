/*
 * Picks one authentication scheme per request and hands the request to that scheme's filter,
 * trying the API key filter, then Basic auth, then the authorization filter. Requests that already
 * carry a principal are checked here for the strict REST cookie and never reach a delegate.
 * Requests that no scheme claims get 403.
 */
package com.callazo.green.auth;

import com.callazo.green.oauth.filter.AuthorizationRequestFilter;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MultiAuthRequestFilter extends BaseRedirectFilter implements Filter {

    /**
     * Each delegate belongs to this filter and is initialised in init with the same FilterConfig,
     * so all share its redirect settings.
     */
    private final BasicAuthRequestFilter basicAuthRequestFilter = new BasicAuthRequestFilter();
    private final AuthorizationRequestFilter authorizationRequestFilter = new AuthorizationRequestFilter();
    private final ApiKeyAuthRequestFilter apikeyRequestFilter = new ApiKeyAuthRequestFilter();

    public MultiAuthRequestFilter() {
        super();
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.redirectInit(filterConfig);
        basicAuthRequestFilter.init(filterConfig);
        authorizationRequestFilter.init(filterConfig);
        apikeyRequestFilter.init(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;  // This is why this filter should be invoked only if we are a HTTP filter
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        // Check for some pre-existing principal
        final Principal userPrincipal = request.getUserPrincipal();
        // A bad or missing REST cookie gets its 403 from verifyRestCookie, so this branch only
        // returns.
        if (userPrincipal != null) {
            if (verifyRestCookie(userPrincipal, request, response)) {
                super.continueRequest(request, request, servletResponse, filterChain);
            }
            return;
        }

        // Order matters: an API key sent as Basic auth also starts with "Basic ", so the API key
        // check must come before basicAuthRequestFilter's.
        if (apikeyRequestFilter.isMyRequest(request)) {
            apikeyRequestFilter.doFilter(servletRequest, servletResponse, filterChain);
        } else if (basicAuthRequestFilter.isMyRequest(request)) {
            basicAuthRequestFilter.doFilter(servletRequest, servletResponse, filterChain);
        } else if (authorizationRequestFilter.isMyRequest(request)) {
            authorizationRequestFilter.doFilter(servletRequest,servletResponse,filterChain);
        } else {
            // No scheme matched: a plain 403 without any authentication challenge.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }

    }
}
