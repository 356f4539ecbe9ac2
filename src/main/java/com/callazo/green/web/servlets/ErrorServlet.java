/*
 * Handles error dispatches. An ErrorContext first decides whether the error is ignored; if not,
 * the matching AbstractErrorResponse is sent before any logging happens. Logging to the console
 * and the servlet container follows only when the status is not 403 or 404, or logBadURL allows
 * it, and the failure is not a JSP error caused directly by a CJSequenceException. POST requests
 * go through the same path.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.util.AbstractErrorResponse;
import com.callazo.green.web.util.ErrorContext;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import org.apache.jasper.JasperException;

/**
 * Error Servlet.
 */

public class ErrorServlet extends HttpServlet {
    private static final CJTrace trace = new CJTrace(ErrorServlet.class);

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException {
        // A CJException thrown anywhere in this block is dropped without output.
        try
        {
            ErrorContext errorContext = new ErrorContext(request, response);
            // Ignored errors get no response and no log from this servlet.
            if (!errorContext.getIgnoreException())
            {
                AbstractErrorResponse currentErrorResponse = AbstractErrorResponse.create(errorContext);
                currentErrorResponse.sendResponse();

                int statusCode = errorContext.getStatusCode();
                // For 403 and 404 the log depends on logBadURL; any other status code always goes
                // on to the suppression check.
                if (((statusCode != 403) && (statusCode != 404)) || logBadURL())
                {
                    if (!okToSuppressError(errorContext))
                    {
                        currentErrorResponse.consoleLog(errorContext);
                        currentErrorResponse.catalinaLog(errorContext, getServletContext());
                    }
                }
            }
        } catch( CJException e ) {
            // Do nothing
        } catch (Throwable ex) {
            // Any other failure while handling the error is traced when general tracing is on and
            // always printed to standard output, so this method never rethrows.
            if (trace.general) {
                trace.error("Error in the ErrorServlet", ex);
            }
            System.out.println("Error in the ErrorServlet:");
            ex.printStackTrace();
        }
    }

    /**
     * Only the direct cause is checked: a JasperException wrapping a CJSequenceException is
     * suppressed, but one whose cause wraps it further down is not.
     */
    private boolean okToSuppressError(ErrorContext errorContext) {
        Throwable ex = errorContext.getGenericException();
        if (!(ex instanceof JasperException) && !(ex instanceof JspException))
            return false;
        return ex.getCause() instanceof CJSequenceException;
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        doGet(request, response);
    }

    private boolean logBadURL() {
        boolean log = true;
        // Developer installs always log bad URLs. Elsewhere the setting defaults to false, and a
        // database error also counts as false.
        if (!CoreProduct.isDeveloper()) {
           try {
                // Log bad URLs only if logs are not limited and /trees/config/system/log_bad_urls is true
                log = !CoreProduct.doesLimitLogs() && (CoreDataSession.getBooleanAttribute("/trees/config/system/log_bad_urls", CoreNode.VALUE, false));
            } catch (CoreDatabaseException e) {
                log = false;
            }
        }
        return log;
    }
}
