/*
 * Closes a popup user session named by the integer "usid" parameter: the matching
 * WebBrowserSession closes its sessions, it is deregistered from its parent session, and its
 * "usersession<usid>" attribute is dropped from the HTTP session. Invalid-session errors are
 * logged rather than sent to the client.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *	Performs the operations necessary to close an extra (popup) user session
 *	and removes it from the HTTP session.
 */
public class CloseSessionServlet extends ServletBase
{
	private static final CJTrace trace = new CJTrace(CloseSessionServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws javax.servlet.ServletException, IOException
	{
		int usid = Integer.parseInt(req.getParameter("usid"));
		// For example, usid 7 gives the attribute name "usersession7".
		String attributeName = "usersession" + usid;
		try
		{
			handlePopupUserSession(req, usid);
			HttpSession session = req.getSession();
			// Reached only if handlePopupUserSession returns normally; a failure in its first
			// findSession lookup skips this removal, while failures during closing or
			// deregistering are caught inside that method and still let it run.
			session.removeAttribute(attributeName);
		}
		catch(CJInvalidSessionException ex)
		{
			String msgPrefix = "Error closing popup window usersession. ";
			if (trace.general)
			{
				trace.error(msgPrefix + ex);
			}
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws javax.servlet.ServletException, IOException
	{
		doGet(req, resp);
	}

    private void handlePopupUserSession(HttpServletRequest req, int usid) throws CJInvalidSessionException
    {
        if(trace.verbose)
        {
            trace.info("In close popup user session for usid = " + usid);
        }
        // This lookup lies outside the inner try, so an invalid usid propagates
        // CJInvalidSessionException to doGet.
        WebBrowserSession wbs =  (WebBrowserSession) com.callazo.green.core.ui.UserSession.findSession(usid);
        if(trace.verbose)
        {
            trace.info("Closing out the wbs: " + usid + ".");
        }
        try
        {
            // Closing comes before deregistering; if it throws, the parent still lists this child
            // id.
            wbs.closeSessions(req.getSession());
            WebBrowserSession parent = (WebBrowserSession)UserSession.findSession(wbs.getParentId());
            parent.removeChildId(wbs.getId());
        }
        catch (CJInvalidSessionException e)
        {
            if (trace.general)
            {
                trace.error("Failed to deregister from parent session " + e.getMessage());
            }
        }
    }
}
