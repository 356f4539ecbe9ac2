/*
 * Rechecks the password of the operator already signed in to the web session and answers in JSON.
 * A correct password gives ok, a rejected one gives invalid with the earlier failed-attempt count,
 * a lockout gives lockout, and every other case ends with status 401 and no body.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyException;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.util.SimpleConverter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MakerCheckServlet extends HttpServlet {

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        handleRequest(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        handleRequest(request, response);
    }

    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json");

        // The count is read before validateOperator runs, so the reported attempts exclude this
        // request's attempt.
        int failedAttempts = 0;
        String loginName = null;

        try {
            WebBrowserSession wbs = WebBrowserSession.verifySession(request);

            // Locking on the servlet instance makes password checks from all requests to this
            // servlet run one at a time.
            synchronized (this) {
                final String encPass = AbstractServletBase.getInternationalParameter(request, "pass");
                // A request without pass skips the check and ends with the 401 below.
                if (encPass != null) {
                    final String pass = new SimpleConverter().revert(encPass);
                    loginName = wbs.getOperator().getLoginName();
                    failedAttempts = Operator.getFailedLoginAtempts(loginName);
                    Operator.assertNotLockedOut(loginName); // needed here for proper LockedOut handling in catch below
                    Operator.validateOperator(loginName, pass.toCharArray(), null);
                    response.getWriter().println("{ \"ok\": true}");
                    return;
                }
            }
        } catch (CJException e) {
            int errorNumber = e.getErrorNumber();
            // Checking again after a failed validation catches a lockout caused by this very
            // attempt, and remaps its error number to the 1021 branch.
            try {
                if (loginName != null)
                    Operator.assertNotLockedOut(loginName); // call again for possible lockout after this failed attempt
            }
            catch (PasswordPolicyException.LockedOut lockedOut) {
                errorNumber = 1021;
            }
            // Any other error number falls through to the 401 status.
            if (errorNumber == 1017) {
                response.getWriter().println("{ \"invalid\": true, \"attempts\": " + failedAttempts + " }");
                return;
            }
            else if (errorNumber == 1021) {
                response.getWriter().println("{ \"lockout\": true}");
                return;
            }
        }
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
