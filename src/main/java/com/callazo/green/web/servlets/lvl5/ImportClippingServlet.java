/*
 * Forwards a clipping-import request to the WebWizard of the user's browser session once the
 * session is found and its operator holds functional privilege 214.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.wizards.WebWizard;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ImportClippingServlet extends ServletBase
{
	private static final CJTrace trace = new CJTrace(ImportClippingServlet.class);
			
	public ImportClippingServlet()
	{
	}
	

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
        WebBrowserSession wbs = null;
        try
        {
            // The session id comes from the "wbs" parameter, or else from the Integer stored under
            // CLIPPINGSESSIONID in the HTTP session.
            String wbsStr = req.getParameter("wbs");
            if (wbsStr == null)
            {
                HttpSession session = req.getSession();
                wbsStr = ((Integer) session.getAttribute("CLIPPINGSESSIONID")).toString();
            }

            // The id is checked against the current HTTP session id.
            wbs = (WebBrowserSession) WebBrowserSession.getVerifiedSession(Integer.parseInt(wbsStr), req.getSession().getId());
        }
        catch (CJInvalidSessionException ex)
        {
            trace.error("no user session found", ex);
            return;
        }
        catch (CJException e)
        {
            // Any other session lookup failure reaches the container as a ServletException.
            throw new ServletException(e);
        }

        if (!wbs.getOperator().hasFunctionalPrivilege(214))
        {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        // The wizard bound to this session handles the rest of the request and writes the
        // response.
        WebWizard ww = WebWizard.getInstance(wbs);
        ww.doAction(req, resp);
	}
	

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		doGet(req, resp);
	}
}
