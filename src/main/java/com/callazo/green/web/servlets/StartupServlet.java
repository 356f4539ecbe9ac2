/*
 * Completes system startup from a StartupInfo object stored in the session. It runs a
 * StartupProcessor on that object, then forwards to an error page when processing returns a
 * message or throws, or to a listener page when the message is empty. GET and POST are handled
 * identically.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.web.startup.StartupInfo;
import com.callazo.green.web.startup.StartupProcessor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet to finish up startup business.
 */
public class StartupServlet extends HttpServlet {
    /**
     * Shared by the message branch and the exception branch, with the text passed in the ErrorMsg
     * request attribute.
     */
    public static final String ERROR_RESULT = "/_common/lvl5/startup_error.jsp";

    private static final String LISTENER_PATH = "/_common/lvl5/startup_listener.jsp";

    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        handleRequest(httpServletRequest, httpServletResponse);
    }

    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        handleRequest(httpServletRequest, httpServletResponse);
    }

    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // getSession() creates a session if none exists. Without the STARTUP_INFO_OBJECT attribute
        // the method returns without writing anything, so the client gets an empty response.
        final HttpSession session = request.getSession();
        final StartupInfo info = (StartupInfo) session.getAttribute("STARTUP_INFO_OBJECT");
        if (info == null) return;

        try {
            final String msg = new StartupProcessor(info).process();
            // An empty string means success. A null result would throw here and end in the catch
            // below.
            if (msg.length() > 0) {
                request.setAttribute("ErrorMsg", msg);
                request.getRequestDispatcher(ERROR_RESULT).forward(request, response);
            } else {
                request.getRequestDispatcher(LISTENER_PATH).forward(request, response);
            }
        } catch (Throwable t) {
            request.setAttribute("ErrorMsg", "Failed to initialize system");
            request.getRequestDispatcher(ERROR_RESULT).forward(request, response);
        }
    }
}
