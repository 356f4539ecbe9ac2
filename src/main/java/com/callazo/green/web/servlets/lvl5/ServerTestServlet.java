/*
 * Answers a client's polling request with a small JSON-style text body reporting the server time,
 * whether the browser session is valid, whether the client may reconnect, and a message key. With
 * no HTTP session, it tries failover from the JSESSIONID cookie when that is allowed. Otherwise it
 * verifies the WebBrowserSession and maps each session exception to a message and a reconnect
 * flag.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJExpiredUserSessionException;
import com.callazo.green.common.CJForcedClosedUserSessionException;
import com.callazo.green.common.CJInvalidHttpSessionException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJMissingUserSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.util.CookieHelper;
import com.callazo.green.web.util.ServerFailureReconnect;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServerTestServlet extends HttpServlet {
    public static final String OLD_SESSION_ID_KEY = "OLD_SESSION_ID";
    private static final CJTrace trace = new CJTrace(ServerTestServlet.class);

    private void processCheck(HttpServletResponse response, boolean isWbsValid, boolean reconnect, String msg){
        try {
            response.setContentType("text/plain");
            // The body is built by string concatenation, so a null msg appears as the quoted text
            // null.
            response.getWriter().print("{\"time\": " + System.currentTimeMillis() + ",\"isWbsValid\": " + isWbsValid + ",\"reconnect\": " + reconnect + ",\"msg\":\"" + msg +"\"}");
        } catch (IOException e) {
            trace.error("Couldn't write output",e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // no-cache,no-store keeps each poll from being answered from a cache.
        response.setHeader("Cache-Control", "no-cache,no-store");
        if (trace.verbose) {
            trace.info("ServerTestServlet START");
        }

        // Passing false keeps a poll from creating a new HTTP session.
        HttpSession session = request.getSession(false);
        boolean isWbsValid = false;
        boolean reconnect = false;
        String msg = null;

        if (session == null) {
            // The cookie's value is used as the old session id, and reconnect becomes true only if
            // loadFailover succeeds.
            Cookie sessionCookie = CookieHelper.getCookie("JSESSIONID", request);
            if (sessionCookie != null) {
                if(PlatformUserSession.doesAllowSessionFailover()) {
                    String oldSessionId = sessionCookie.getValue();
                    reconnect = new ServerFailureReconnect(oldSessionId).loadFailover(request);
                }
            }
            if(!reconnect){
                msg = "message1=Unable_to_authenicate_your_login_information";
            }
        } else {
            try {
                String val = (String) session.getAttribute("closingSession");
                // A session flagged closingSession="true", in any case, is not verified:
                // isWbsValid stays false and msg stays null.
                if(!"true".equalsIgnoreCase(val)) {
                    WebBrowserSession.verifySession(request);
                    isWbsValid = true;
                }
            } catch (CJExpiredUserSessionException e) {
                msg = "message1=Your_current_login_session_has_expired_due&message2=Please_login_again";
            } catch (CJInvalidHttpSessionException e) {
                // Reconnect is offered only while the container still reports an authenticated
                // principal.
                reconnect = request.getUserPrincipal() != null;
                msg = "message1=Unable_to_authenicate_your_login_information";
            } catch (CJMissingUserSessionException e) {
                reconnect = request.getUserPrincipal() != null;
                msg = "message1=Unable_to_authenicate_your_login_information";
            } catch (CJForcedClosedUserSessionException e) {
                msg = "message1=Administrator_logged_out";
            } catch (CJInvalidSessionException e) {
                // This catch comes last, after the more specific session cases above.
                reconnect = request.getUserPrincipal() != null;
                msg = "message1=Your_current_login_session_has_expired";
            }
        }
        // The status is written on every path, including after a failed failover.
        processCheck(response, isWbsValid, reconnect, msg);
        if (trace.verbose) {
            trace.info("ServerTestServlet DONE" + (msg == null ? "" : msg));
        }
    }
}
