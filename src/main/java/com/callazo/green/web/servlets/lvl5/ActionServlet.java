/*
 * Runs a browser action for a verified browser session and renders the result. doGet checks the
 * session, hands the request to a fresh action handler, and passes the resulting script message
 * list to stdContent for output; POST is handled exactly like GET.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.primitive.ActionHandler;
import com.callazo.green.web.coreaccess.primitive.HttpActionHandlerImpl;
import com.callazo.green.web.coreaccess.primitive.HttpSessionRequestImpl;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionServlet extends ServletBase
{
    private static final CJTrace trace = new CJTrace(ActionServlet.class);

    /**
     * @noinspection ProhibitedExceptionCaught
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        if (trace.verbose)
            trace.info("action query:" + req.getQueryString());

        WebBrowserSession wbs = null;

        // Any failure while verifying, like a null session, ends the request at once without
        // writing a response body.
        try
        {
            wbs = WebBrowserSession.verifySession(req);
        }
        catch (Throwable ex)
        {
            return;
        }

        if (wbs == null)
            return;

        // A new handler is built for every request, so no handler state carries over between
        // requests.
        ActionHandler                   handler = new HttpActionHandlerImpl();
        JscriptMsgList                  list    = handler.processAction(new HttpSessionRequestImpl(req), wbs);
        stdContent(req, resp, wbs, list, null);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doGet(req,resp);
    }
}
