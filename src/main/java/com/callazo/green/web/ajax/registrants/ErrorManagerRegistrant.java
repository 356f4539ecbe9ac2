/*
 * Moves recorded Java errors into the browser session's error log and returns any pending
 * user-facing errors as one payload. A request that arrives on a child session reads and logs
 * through its root session's error manager.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.web.ajax.bean.UserError;
import com.callazo.green.web.ajax.bean.UserErrorRoot;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.ErrorContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

public class ErrorManagerRegistrant extends Registrant {

    private static final CJTrace trace = new CJTrace(ErrorManagerRegistrant.class);


    public ErrorManagerRegistrant(WebBrowserSession wbs) {
        super(wbs);

        // Find the root web browser session.
        try {
            // A child session is swapped for its root, which is found with the child's
            // verification key; if that lookup fails, the error is traced and the child session is
            // kept.
            if (wbs.isAChildSession()) {
                this.wbs = wbs.getRootWebBrowserSession(wbs.getVerificationKey());
            }
        } catch (CJInvalidSessionException e) {
            trace.error("Could not find the root user session.");
        }
    }

    public List process(MessagePayload requestPayload) {
        List messagePayloads = new ArrayList();

        // look on the webbrowser session for the error manager.
        ErrorManager errorMngr = wbs.getErrorManager();


        // Check to see if any java errors have occurred and log them.
        if (ErrorContext.hasErrors()) {

            List javaErrors = ErrorContext.getErrors();

            // The list's lock is held across the loop and the purge, so other code that locks the
            // same list cannot add entries in between that would be purged without being logged.
            synchronized (javaErrors) {

                for (int i = 0; i < javaErrors.size(); i++) {

                    ErrorContext thisContext = (ErrorContext) javaErrors.get(i);
                    // A null entry, or one with neither exception, is still logged, with an empty
                    // message.
                    String exceptionMessage = "";

                    if (thisContext != null) {
                        Throwable contextException = thisContext.getException();

                        if (contextException != null) {

                            exceptionMessage = contextException.getMessage();

                        } else {

                            Throwable jspException = thisContext.getJspException();

                            if (jspException != null) {

                                exceptionMessage = jspException.getMessage();

                            }
                        }

                        // The root cause is appended after a separator line only for the regular
                        // exception, never for the JSP exception.
                        if (contextException instanceof ServletException) {

                            ServletException servletEx = (ServletException) contextException;

                            if (servletEx.getRootCause() != null) {
                                exceptionMessage += "\r\n" + "----- Root Cause -----" + "\r\n";
                                exceptionMessage += servletEx.getRootCause().getMessage();
                            }
                        }
                    }

                    wbs.logError(3002, exceptionMessage, true);
                }

                ErrorContext.purgeErrors();
            }
        }


        // Each user error becomes a UserError with its message, detail text and info flag, and all
        // of them go into one UserErrorRoot; with no user errors the returned list is empty.
        if (errorMngr.hasUserErrors()) {

            // A user error has occurred. Send an error message to the client.
            UserErrorRoot allUserErrors = new UserErrorRoot();
            List userErrorList = new ArrayList();

            for (Object o : errorMngr.getUserErrors()) {
                ErrorManager.ErrorMessage msg = (ErrorManager.ErrorMessage) o;
                userErrorList.add(new UserError(msg.message, msg.detailText, msg.infoOnly));
            }

            allUserErrors.setChildren(userErrorList);
            messagePayloads.add(allUserErrors);
        }

        return messagePayloads;
    }
}
