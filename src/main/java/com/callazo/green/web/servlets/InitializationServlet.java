package com.callazo.green.web.servlets;

import com.callazo.green.common.CrossLoaderAccess;
import com.callazo.green.web.auth.WebOperatorAuthenticator;
import com.callazo.green.web.reports.enhancedreporting.ReportRunner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Servlet which loads during platform startup.  Whatever is needed at startup can be handled here.
 */
public class InitializationServlet extends HttpServlet {
    @Override
    public void init() throws ServletException {
        // Registers the report runner factory under "REPORT" before authentication is initialised,
        // both once at servlet load.
        CrossLoaderAccess.addFactory("REPORT", new ReportRunner.ReportRunnerFactory());
        WebOperatorAuthenticator.initialize();
    }
}
