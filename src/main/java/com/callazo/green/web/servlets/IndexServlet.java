/*
 * Serves the index entry point. It first forces user-agent interrogation. When system startup
 * applies and the startup mode is ivu, it forwards to the license page for a single known
 * language, or else to the language page. Otherwise it reads the client profile from the session:
 * handler types 3, 4 and 5 log the operator in and record failover data. Every other case ends on
 * the failure page with a message key.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.auth.WebOperatorAuthenticator;
import com.callazo.green.web.startup.StartupProcessor;
import com.callazo.green.web.util.ServerFailureReconnect;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class IndexServlet extends HttpServlet {

	public static final String INDEX_URL = "/~index";
	/**
	 * The license and form URLs end in "language=" so that callers append a language code.
	 */
	public static final String LICENSE_PAGE_URL = "/_common/lvl5/startup_license.jsp?language=";
	public static final String FORM_PAGE_URL = "/_common/lvl5/startup_form.jsp?language=";

	private static final String LANGUAGE_PAGE_URL = "/_common/lvl5/startup_language.jsp";

	@Override
	protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {

		handleRequest(httpServletRequest, httpServletResponse);
	}

	@Override
	protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {

		handleRequest(httpServletRequest, httpServletResponse);
	}

	/**
	 * Serve pages in response to all http requests.
	 */
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		UIDetective.forceInterrogation(request);

		//start-up banner functionality - if available, select language in advance
		if (CoreProduct.doesSystemStartup()) {
			CoreDataSession coreSession = null;
			try {
				coreSession = CoreDataSession.open();
				if (StartupProcessor.getStartupMode(coreSession) == StartupProcessor.StartupMode.ivu) {
					String singleLanguage = StartupProcessor.getSingleKnownLanguage();
					String address;
					// Example: a known language "en" gives
					// "/_common/lvl5/startup_license.jsp?language=en".
					if (singleLanguage != null)
						address = LICENSE_PAGE_URL + singleLanguage;
					else
						address = LANGUAGE_PAGE_URL;

					RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(address);
					// After this forward, processing ends here; the session is still closed below.
					dispatcher.forward(request, response);
					return;
				}
			}
			catch (CoreDatabaseException e) {
				// Database access and integrity failures forward to the failure page, each with
				// its own message key.
				redirectToErrorPage(request, response, "Unable_to_access_database");
			}
			catch (CoreIntegrityException e) {
				redirectToErrorPage(request, response, "Database_integrity_error");
			}
			finally {
				// The finally block closes the data session on every path: after the forward and
				// return, after an error forward, and when the mode is not ivu.
				if (coreSession != null)
					coreSession.close();
			}
		}

		// The profile may be null. In that case, as with any other handler type, the request falls
		// through to the failure page.
		ClientProfile uaProf = UIDetective.getUserAgentProfile(request.getSession());
		if (uaProf != null) {
			int handlerType = uaProf.getHandlerType();
			if (handlerType == 3
                || handlerType == 4
                || handlerType == 5) {

				WebOperatorAuthenticator.login(request, response);

				// getSession(false) does not create a session. Failover data is saved only when
				// one exists after login.
				HttpSession session = request.getSession(false);
				if(session != null) {
					new ServerFailureReconnect(session.getId()).saveFailover(request);
				}
				// Returning here keeps a logged-in request from also being forwarded to the
				// failure page.
				return;
			}
		}
		redirectToErrorPage(request, response, "Unable_to_determine_UI");
	}


	/**
	 * The message key is appended as is. The keys passed here use only letters and underscores.
	 */
	private void redirectToErrorPage(HttpServletRequest request, HttpServletResponse response, String msg) throws ServletException, IOException {
		String errorPage = "/_common/lvl5/failuremessage.jsp?message1=" + msg;
		RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(errorPage);
		dispatcher.forward(request, response);
	}

}
