package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.auth.WebOperatorAuthenticator;
import com.callazo.green.web.util.RefreshHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LogoutServlet extends ServletBase {

    private static final CJTrace trace = new CJTrace(LogoutServlet.class);

    /**
     * Only requests with no uitype, or with uitype "lvl5" in any case, are processed; any other
     * value gets no response body at all.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        if (trace.general) trace.info("Logging out");

        final String uitype = req.getParameter("uitype");

        if (uitype == null || uitype.equalsIgnoreCase("lvl5")) {
            processWebLogout(req, resp);
        }
    }


    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        this.doGet(req, resp);
    }

    private void processWebLogout(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String fwdUrl = req.getParameter("redirect");

        // Runs before the session check, so an expired session can still redirect only to an
        // accepted URL.
        fwdUrl = verifyFwdUrl(fwdUrl);

        final String menuaction = req.getParameter("menuaction");
        boolean isExplicitLogout = "logout".equalsIgnoreCase(menuaction);

        // An hsnav action becomes a full logout only when no active browser sessions remain; see
        // below.
        final boolean isHsnav = HSUtil.WEB_HSNAV_ACTION.equalsIgnoreCase(menuaction);

        // check to see if our login session is still valid
        WebBrowserSession wbs;
        try {
            wbs = WebBrowserSession.verifySession(req);
        } catch (CJInvalidSessionException e) {
            if (this.trace.general) this.trace.info("Expired session", e);
            // This is an expired session
            WebOperatorAuthenticator.logout(req, resp);

            if (fwdUrl == null) {
                fwdUrl = "/_common/lvl5/failuremessage.jsp?message1=Your_current_login_session_has_expired_due&message2=Please_login_again";
            }

            // The session could not be verified, but it is still looked up without checks so its
            // preferences can be saved and its sessions closed.
            wbs = WebBrowserSession.findSessionUnchecked(req);
        }
        if (wbs != null) {

            // record user preferences from the request parameters
            storePreferences(req, wbs);

            // The old session id, operator name and location are captured now because closing the
            // sessions below would lose them; a later refresh uses them.
            final String oldWbs = Integer.toString(wbs.getId());
            final String operatorName = wbs.getOperator().getLoginName();
            String currPath;
            try {
                currPath = LocationRequest.encodeLocationUri(wbs.getLocationObject());
            } catch (LocationRequest.LocationEncodingException e) {
                // if we can't get our location for some reason, fall back to the geographic tree.
                currPath  = LocationRequest.encodeLocationUri("/trees/geographic", null, null, null, null, null);
            } catch (CJSequenceException e) {
                // if we can't get our location for some reason, fall back to the geographic tree.
                currPath  = LocationRequest.encodeLocationUri("/trees/geographic", null, null, null, null, null);
            }

            final HttpSession session = req.getSession(false);

            // Remove invalid sessions from the HTTP session and close the
            // sessions belonging to this web browser session.
            WebBrowserSession.deleteInvalidSessions(session);
            wbs.closeSessions(session);

            // determine if we have any others to deal with
            final List<WebBrowserSession> activeSessions = session == null ? Collections.emptyList() : WebBrowserSession.getActiveSessions(session);

            // An HSNAV request is treated as a full logout when no active web browser
            // sessions remain in the HTTP session; otherwise it is just a session refresh.
            if (isHsnav && activeSessions.isEmpty()) {
                isExplicitLogout = true;
            }

            if (isExplicitLogout)
            {
                if (this.trace.general)
                    this.trace.info("Full logout, all traces of session and user should be removed");

                if (session != null)
                {
                    RefreshHelper.clearHttpSession(session);
                    closeAllWebBrowserSesssions(activeSessions);
                    WebOperatorAuthenticator.logout(req, resp);
                }
                // With noNav or auto-login, the method returns before any redirect, so no response
                // is sent here.
                if(req.getParameter("noNav") != null || Feature.AutoLogin.isSupported()){
                    // in this case we do not want to redirect to the default view
                    return;
                }
                // If the authenticator has already committed a response, fwdUrl is left unset so
                // that no second redirect is sent.
                if (resp.isCommitted())
                {
                    // the web operator provider has already handled the redirect
                    if (this.trace.verbose)
                        this.trace.info("Logout redirect handled by web operator provider");
                }
                else
                {
                    if (fwdUrl == null) // no redirect requested, so take to standard login page
                    {
                        if (this.trace.verbose)
                            this.trace.info("Logout to LOGIN PAGE");
                        fwdUrl = "/";
                    }
                    else
                    {
                        if (this.trace.verbose)
                            this.trace.info("Logout REDIRECT to URL");
                    }
                }
            }
            else // just a session refresh
            {
                if (this.trace.general)
                    this.trace.info("Implicit logout, SSO not removed until http session expires");

                if (session != null)
                {
                    // Records what a refresh needs to restore this operator at the same location
                    // under a new browser session.
                    RefreshHelper.setSessionRefresh(session, operatorName, currPath, oldWbs);
                }
            }
        }
        if (fwdUrl != null)
            resp.sendRedirect(fwdUrl);
    }

    private String verifyFwdUrl(String fwdUrl)
    {
        if ((fwdUrl != null) && (fwdUrl.startsWith("//") || fwdUrl.startsWith("/\\") || !fwdUrl.startsWith("/")))
        {
            try
            {
                final URL url = new URL(fwdUrl);
                final String host = url.getHost().toLowerCase();

                try (CoreDataSession session = CoreDataSession.open())
                {
                    final SortedSet<HSUtil.ServerInfo> servers = HSUtil.getServerValues(session);
                    for (HSUtil.ServerInfo server : servers)
                    {
                        final String testAddr = server.ipAddress.toLowerCase();
                        if (testAddr.equalsIgnoreCase(host) || testAddr.startsWith(host + ":"))
                            return fwdUrl;
                    }
                }
                catch (CoreDatabaseException e)
                {
                }
            }
            catch (MalformedURLException e)
            {
            }
            trace.error("Invalid redirect URL: " + fwdUrl);
            return null;
        }
        return fwdUrl;
    }

    private void closeAllWebBrowserSesssions(final List<WebBrowserSession> activeSessions)
    {
        for (WebBrowserSession nextWbs : activeSessions)
        {
            // Child sessions are skipped here, as are sessions that are already closed.
            if(nextWbs != null && nextWbs.isActive() && !nextWbs.isAChildSession()) {
                nextWbs.close();
            }
        }
    }

    /**
     * Stores the request parameters as the operator's client preferences
     *
     * @param req - the request holding the preferences
     * @param wbs - the user's web session
     */
    private void storePreferences(HttpServletRequest req, WebBrowserSession wbs) {
        // Every request parameter except "wbs" is stored, including control values such as
        // menuaction and redirect. A failure to store is silently ignored.
        Map<String, String> myPrefs = new HashMap<>();

        List<String> params = Collections.list(req.getParameterNames());
        for (String key : params) {
            if (!key.equals("wbs")) { //the wbs shouldn't be inserted in the client preferences
                myPrefs.put(key, req.getParameter(key));
            }
        }
        try (CoreDataSession cs = CoreDataSession.open(wbs)) {
            wbs.getOperator().getPreferences(cs).storeClientPreferences(myPrefs);
        }
        catch (CoreDatabaseException e) {}
    }
}
