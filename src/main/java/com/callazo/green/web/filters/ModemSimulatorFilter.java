/*
 * Wraps HTTP responses in a ModemSimulatorResponseWrapper when a speed is configured, and
 * otherwise passes requests through unchanged. The speed, in Kbit, and the debug level are read
 * from init parameters into static fields. These fields are shared by every instance.
 */
package com.callazo.green.web.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ModemSimulatorFilter implements Filter {

    /**
     * Static, so the last instance to initialize sets the value for all of them. Zero or a
     * negative value turns the wrapping off.
     */
    public static int speed = 0;
    public static int debug = 0;

    public void init(FilterConfig filterConfig) throws ServletException {
        // get modem speed (Kbit) and debug level from the filter config, if any
        String speedStr = filterConfig.getInitParameter("speed");
        if (speedStr != null) {
            try {
                // A bad number is printed and the previous value is kept.
                speed = Integer.parseInt(speedStr);
            }
            catch (NumberFormatException e) {
                System.out.println("Could not set ModemSimulator filter's speed " + e.getMessage());
            }
        }
        String debugStr = filterConfig.getInitParameter("debug");
        if (debugStr != null) {
           try {
                debug = Integer.parseInt(debugStr);
            }
            catch (NumberFormatException e) {
                System.out.println("Could not set ModemSimulator filter's debug mode " + e.getMessage());
            }
        }
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        if (speed > 0 && (servletRequest instanceof HttpServletRequest) && (servletResponse instanceof HttpServletResponse)) {

            HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;

            final String name = httpRequest.getRequestURI();
            // Only debug levels above 1 log each wrapped URI.
            if (debug > 1)
                System.out.println("ModemSimulator simulating a " + speed + " Kbit modem transmitting " + name);
            ModemSimulatorResponseWrapper wrappedResponse = new ModemSimulatorResponseWrapper((HttpServletResponse) servletResponse, name);

            try {
                filterChain.doFilter(servletRequest, wrappedResponse);
            }
            finally {
                // Runs even when the chain throws, so the wrapper is always finished.
                wrappedResponse.finishResponse();
            }
        }
        else {
            filterChain.doFilter(servletRequest, servletResponse);
        }

    }

    public void destroy() {


    }

}
