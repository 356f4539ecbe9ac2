/*
 * Rejects a request with 403 when the product is restricted, the HTTP method is not in the
 * configured list, and the path does not start with a configured allowed prefix. init reads both
 * comma-separated lists from filter init parameters once. doFilter then reads them on every
 * request, so init must run first.
 */
package com.callazo.green.filter;

import com.callazo.green.common.CJProduct;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filters out requests which do not have an allowed HTTP method, if the product is a
 * restricted product.
 */
public class ProductApiFilter implements Filter {

    /**
     * Used when the allowedMethods parameter is absent or empty.
     */
    private static final String ALLOWED_DEFAULT_METHODS = "GET,PUT";
    private static final String INIT_PARAM_ALLOWED_METHODS = "allowedMethods";
    private static final String INIT_PARAM_ALLOWED_PATHS  = "allowedPaths";

    /**
     * Matched with List.contains, so the match is case-sensitive, and entries are not trimmed:
     * "GET, PUT" yields " PUT".
     */
    private List<String> allowedMethods;
    /**
     * Stays null when allowedPaths is missing or empty, so no path can bypass the method check.
     */
    private List<String> allowedPaths;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

        String allowedMethodsParam = filterConfig.getInitParameter(INIT_PARAM_ALLOWED_METHODS);
        if (allowedMethodsParam == null || allowedMethodsParam.isEmpty()) {
            allowedMethodsParam = ALLOWED_DEFAULT_METHODS;
        }
        allowedMethods = Arrays.asList(allowedMethodsParam.split(","));

        String allowedPathsParam = filterConfig.getInitParameter(INIT_PARAM_ALLOWED_PATHS);
        if (allowedPathsParam != null && !allowedPathsParam.isEmpty()) {
            allowedPaths = Arrays.asList(allowedPathsParam.split(","));
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        String method = request.getMethod();
        String pathInfo = request.getPathInfo();
        // For example, context /app, servlet /api and info /items give path /api/items and uri
        // /app/api/items, so a prefix may be written with or without the context.
        String path = request.getServletPath() + (pathInfo != null ? pathInfo : "");
        String uri = request.getContextPath() + path;

        boolean isRestrictedProduct = CJProduct.isAOpen() || CJProduct.isFieldAssistant();

        // Unrestricted products pass everything, and restricted ones pass listed methods
        // regardless of path.
        if (!isRestrictedProduct || allowedMethods.contains(method))
            filterChain.doFilter(request,response);
        else if (byPassFilteringForPath(path) || byPassFilteringForPath(uri)) {
            filterChain.doFilter(request, response);
        }
        else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }

    }

    private boolean byPassFilteringForPath(String uri) {
        if (allowedPaths != null) {
            for (String allowedPath : allowedPaths) {
                // Empty entries, such as those from a trailing comma, are skipped because every
                // string starts with "" and would let all paths through.
                if (!allowedPath.isEmpty() && uri.startsWith(allowedPath))
                    return true;
            }
        }
        return false;
    }
}
