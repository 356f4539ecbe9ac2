package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJExpiredUserSessionException;
import com.callazo.green.common.CJForcedClosedUserSessionException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidHttpSessionException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJMissingUserSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.tomcat.security.CJPrincipal;
import com.callazo.green.tomcat.security.SingleSignOnAccess;
import com.callazo.green.tomcat.security.SingleSignOnSupport;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.servlets.lvl5.ReconnectedSessionException;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Decides how a main-page load proceeds when the browser session is new, refreshed, expired or
 * lost.
 */
public class RefreshHelper
{
    /**
     * REDIRECT means a redirect has already been sent on the response, so the caller must write
     * nothing more.
     */
    public static enum Result { OK, BOOKMARK, REDIRECT };

    private static final CJTrace trace = new CJTrace( RefreshHelper.class );

    public static final String HTTPSESSION_LOGOUT_TIME = "HTTPSESSION_LOGOUT_TIME";
    public static final String HTTPSESSION_PATH = "HTTPSESSION_PATH";
    public static final String HTTPSESSION_OLDWBS = "HTTPSESSION_OLDWBS";


    /**
     * Remembers the logout time, path and old wbs; verifyRefresh accepts a refresh naming that wbs
     * within one minute of this time.
     */
    public static void setSessionRefresh(HttpSession sess, String operator, String path, String oldwbs)
    {
        if ( trace.general ) trace.info("Set session refresh info for wbs=" + oldwbs + " path=" + path);

        long logoutMillis = System.currentTimeMillis();
        sess.setAttribute(HTTPSESSION_LOGOUT_TIME, new Long(logoutMillis));
        sess.setAttribute(HTTPSESSION_PATH, path);
        sess.setAttribute(HTTPSESSION_OLDWBS, oldwbs);
    }


    /**
     * Clear the http session of any remembered logout info.
     */
    public static void clearHttpSession(HttpSession sess)
    {
        if ( trace.general ) trace.info("Clearing session refresh info for wbs=" + sess.getAttribute(HTTPSESSION_OLDWBS) +
                                        " path=" + sess.getAttribute(HTTPSESSION_PATH));

        // Setting null removes each attribute, so the remembered refresh can be used only once.
        sess.setAttribute(HTTPSESSION_LOGOUT_TIME, null);
        sess.setAttribute(HTTPSESSION_PATH, null);
        sess.setAttribute(HTTPSESSION_OLDWBS, null);
    }


    public static Result handleMainReloaded(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException, CJInvalidSessionException
    {
        WebBrowserSession loc = null;
        // getSession() creates a session when absent, so checkRefresh always has one to read and
        // clear.
        HttpSession sess = req.getSession();
        try {
            loc = WebBrowserSession.verifySession(req);
        }
        catch(CJExpiredUserSessionException e) {
            if ( trace.general ) trace.info("Expired user session, show a error page " + e.getMessage());
            return Result.BOOKMARK;
        }
        catch(CJInvalidSessionException e) {
            if ( trace.general ) trace.info("Invalid Session in handleMainReloaded, wbs=" + req.getParameter("wbs"));
            // Recovery is tried first: a refresh within the grace minute goes to login with the
            // old path.
            if ( checkRefresh(sess, req, resp) ) {
                return Result.REDIRECT;   // found new session, done and outta here
            }
            if ( e instanceof CJMissingUserSessionException ||
                 e instanceof CJForcedClosedUserSessionException ||
                 e instanceof ReconnectedSessionException ) {

                // The retry redirect carries only the request URI plus secondTime, so the original
                // query string, including wbs, is dropped.
                if ( req.getParameter("secondTime") == null ) { // avoid endless loop
                    if ( trace.general ) trace.info("Failed to find session, trying a second time");
                    // add secondTime arg to avoid infinite loop
                    String loc2 = req.getRequestURI() + "?secondTime=true";
                    resp.sendRedirect(loc2);
                }
                else {
                    // If cookies are disabled, jsessionid will be in URL. If jsessionid is not in the URL,
                    // the cookie is probably there but it is expired
                    if ( req.isRequestedSessionIdFromCookie() ) {
                        if ( trace.general ) trace.info("Missing or invalid user session, show a error page " + e.getMessage());
                        return Result.BOOKMARK;   // expected error page
                    }
                    else {
                        if ( trace.general ) trace.info("Http_session_is_invalid, redirecting to failure page");
                        resp.sendRedirect("/_common/lvl5/failuremessage.jsp?message1=Cookies_are_disabled");
                    }
                }
                return Result.REDIRECT;
            }
            else if ( e instanceof CJInvalidHttpSessionException ) {
                if ( trace.general ) trace.info("Http_session_is_invalid, redirecting to failure page");
                resp.sendRedirect("/_common/lvl5/failuremessage.jsp?message1=Http_session_is_invalid");
                return Result.REDIRECT;
            }
            else {
                if ( trace.general ) trace.info(e.getMessage() + ", redirecting to failure page");
                // Other invalid-session kinds are rethrown to the caller without any response
                // being sent.
                throw e;
            }
        }

        // setOld makes every later load of the same wbs take the refresh branch.
        if ( loc.isNew() ) {
            // no browser refresh occurred if wbs is good and new
            loc.setOld();
            if ( trace.general ) trace.info("First time load for wbs=" + loc.getId());
            return Result.OK;  // loaded 1st time and all is good!
        }
        else {
            // wbs looks good but is no longer new, this is why we got here
            handleReload(loc, req, resp);
            if ( trace.general ) trace.info("Page refresh for wbs=" + loc.getId());
            return Result.REDIRECT;  // don't process page, redirect to login page instead
        }
    }

    public static boolean checkReconnect(String path, HttpServletRequest req, HttpServletResponse resp)
           throws ServletException, IOException
    {
        String reconn = req.getParameter("reconnect");
        // Only "true", ignoring case, counts as a reconnect.
        boolean reconnect = "true".equalsIgnoreCase(reconn);

        // Any of these parameters makes this a reconnect; both branches forward to the root with
        // the path and return true.
        if ( req.getParameter( "auth-tok" ) != null ||   // for external auth-tok requests
             req.getParameter( "fail-over" ) != null ||  // at server start time
             req.getParameter( "fwd" ) != null ) {      // for session persistence on server reboots
             if ( reconnect && !PlatformUserSession.doesAllowSessionFailover() ) {
                 // At server startup, we get sessions from tomcat that are persisted, but the user may not
                 // desire this behavior because the session objects themselves are not serialized.
                 // Redirect the user as if they have never logged in.
                 if ( trace.general ) trace.info("Reconnecting, failover not allowed, going to login page");
                 req.getRequestDispatcher("/?path=" + path).forward(req, resp);
             }
             else {                    // everyone else goes in but not authenticated
                 if ( trace.general ) trace.info("Reconnecting, failover is allowed");

                 // is there an old session id waiting to be failed over?
                 HttpSession session = req.getSession(false);
                 String oldSessionId = null;
                 // getSession(false) reads OLD_SESSION_ID only from an existing session and never
                 // creates one.
                 if ( session != null ) oldSessionId = ( String ) session.getAttribute(
                         "OLD_SESSION_ID");
                 if ( oldSessionId != null ) {
                     new ServerFailureReconnect(oldSessionId).loadFailover(req);
                 }

                 req.getRequestDispatcher("/?path=" + path).forward(req, resp);
             }
             return true;
        }
        if ( trace.verbose ) trace.info("Reconnect not needed");
        return false;
    }


    /**
     * Check that this is a refresh from the main page instead of from the login page.
     * See if we have  a remembered time and principal
     */
    private static boolean checkRefresh(HttpSession sess, HttpServletRequest req, HttpServletResponse resp)
            throws IOException
    {
        try {
            CJPrincipal princ = verifyRefresh(req);
            if ( princ != null ) {
                String oldPath = (String)sess.getAttribute(HTTPSESSION_PATH);
                // Without a remembered path the redirect falls back to the geographic tree.
                if ( oldPath == null )
                    oldPath = LocationRequest.encodeLocationUri("/trees/geographic", null,null,null,null,null);
                // Cleared before the redirect so the same remembered info cannot recover a second
                // refresh.
                clearHttpSession(sess);
                resp.sendRedirect(getLoginRedirectUrl(oldPath));
                if ( trace.general )
                    trace.info("Found an existing operator and created a new user session from it, redirecting to login location="+oldPath);
                return true;
            }
        }
        catch(CJException e) {
            // ignore exception, just trying to recover if other than login page was refreshed
        }
        if ( trace.general )
            trace.info("Could not find a user in the session");
        return false;
    }


    private static CJPrincipal verifyRefresh(HttpServletRequest req)
            throws CJException
    {
        if ( trace.general ) trace.info("verifyRefresh called");

        // Creates a session if needed; a fresh one has neither attribute and yields null below.
        HttpSession sess = req.getSession(true);   // create a session
        String reqWbs = req.getParameter("wbs");   // wbs in the refresh URL
        String oldWbs = (String)sess.getAttribute(HTTPSESSION_OLDWBS); // from prev session
        Long logoutMillis = (Long)sess.getAttribute(HTTPSESSION_LOGOUT_TIME);
        // Both attributes must be present, as set together by setSessionRefresh.
        if ( oldWbs != null && logoutMillis != null ) {  // in case this call is spurious
            // allow one extra minute after logout
            long time = logoutMillis.longValue() + (60*1000);
            String msg = "Refresh took too long, reconnect directed to login";

            // is the old wbs good in the current http session? is it within a min of logout?
            if ( validateWbs(reqWbs, oldWbs) && checkExpired(time, msg) ) {
                SingleSignOnAccess ssoa = SingleSignOnSupport.getAccessor();
                CJPrincipal princ = ssoa.getPrincipal(req);
                return princ;
            }
        }
        return null;
    }


    private static boolean validateWbs(String reqWbs, String oldWbs)
    {
        boolean retVal = false;

        // Compared ignoring case; a null on either side fails.
        if ( reqWbs != null && oldWbs != null && reqWbs.equalsIgnoreCase(oldWbs) ) {
            retVal=true;
        }
        return retVal;
    }

    /**
     * Check if the time is expired.
     *
     * @param checkMillis - some time in the future
     * @param msg - msg to display if expired
     * @return true if not expired
     * @return false if expired
     */
    public static boolean checkExpired(long checkMillis, String msg)
    {
        long nowMillis = System.currentTimeMillis();
        // Strictly greater, so a time equal to checkMillis still counts as not expired.
        if ( nowMillis > checkMillis ) {
            if (trace.general) {
                trace.error(msg);
            }
            return false;
        }
        return true;
    }

    /**
     * Handles a page refresh on a web client window whose WebBrowserSession is no longer new:
     * redirects to the login page, keeping the session's last location (or the system location).
     *
     * @param wbs - the WebBrowserSession
     * @param req - the request
     * @param resp - the response
     */
    private static void handleReload(WebBrowserSession wbs, HttpServletRequest req, HttpServletResponse resp)
            throws IOException
    {
        LocationRequest oldLoc = null;

        try {
            oldLoc = new LocationRequest(wbs.getLocationObject().getUrl());
        }
        catch(LocationRequest.LocationEncodingException e) {
            // Used when the session's location URL cannot be encoded.
            oldLoc = new LocationRequest("$sys", null);   // default now that we have no location
        }
        if ( trace.general ) trace.info("Redirecting to login. location set to " + oldLoc.getLocationUri());
		resp.sendRedirect( getLoginRedirectUrl(oldLoc.getLocationUri()) );
    }

	private static String getLoginRedirectUrl(final String path) {
		// The path is URL-query encoded before being appended as the path parameter.
		return "/?path=" + CJIO.urlQuery(path);
	}

}
