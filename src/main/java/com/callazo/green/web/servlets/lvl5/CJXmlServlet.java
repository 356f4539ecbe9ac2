/*
 * Serves XML produced by a data source bound to a session association, chosen by the id request
 * parameter. The request is first checked against the HttpSession attribute for the browser
 * session named by the wbs parameter. POST bodies are parsed into query parameters, stored in the
 * browser session under their query name, and passed to the data source's processQuery. Failures
 * reach the container as ServletException.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.valuebinders.NoPrivValueBinder;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CJXmlServlet extends HttpServlet
{
    private static final CJTrace trace = new CJTrace(CJXmlServlet.class);

    public CJXmlServlet()
    {
    }


    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Validate session before doing anything else.
        if (validateSession(request)==false) return;

        if (trace.verbose) trace.info("doGet called");

        response.setContentType("text/xml; charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache,no-store");
        try
        {
            WebBrowserSession wbs = (WebBrowserSession)PlatformUserSession.findCurrentSession(request);
            Association       assoc    = wbs.getAssociator().getAssociationById(request.getParameter("id"));
            Writer            out      = response.getWriter();
            QueryParameters qParams = null;

            // An association whose binder is a NoPrivValueBinder gets an XML content type and an
            // empty body.
            if (assoc.getValueBinder() instanceof NoPrivValueBinder)
                return;

            // Any other binder that is not an AbstractDataSource throws ClassCastException here,
            // which the Throwable handler wraps in a ServletException.
            AbstractDataSource absDatasource = (AbstractDataSource)assoc.getValueBinder();

            if (trace.verbose) trace.info("got datasource");

            try
            {
                // Only POST reads query parameters from the body; any other method gets default
                // parameters.
                if (request.getMethod().equalsIgnoreCase("post"))
                {
                    if (trace.verbose) trace.info("reading query params from input stream");
                    qParams = new QueryParameters(request.getInputStream());
                }
                else
                {
                    if (trace.verbose) trace.info("using default query params");
                    qParams = new QueryParameters();
                }

                // Example: query name "orders" is stored under "QUERY_PARAMETER_orders", replacing
                // any earlier parameters with that name in the session.
                if (qParams != null && qParams.getQueryName() != null)
                    wbs.put("QUERY_PARAMETER_" +  qParams.getQueryName(), qParams);
                if (trace.detail) trace.info("query is: " + qParams.asXml());
            }
            catch (Exception ex)
            {
                // ok if no query exists
                if (trace.detail) trace.info("no query", ex);
            }

            // If parsing failed, qParams is still null here and processQuery receives null.
            try
            {
                String xmlData = absDatasource.processQuery(assoc, qParams);
                
                if (trace.verbose) trace.info("standard data is: "+xmlData);

                out.write(xmlData);
            }
            catch (CoreExpressionException e)
            {
                if (trace.general) trace.error("bad expression", e);
                throw new ServletException("CoreExpressionException populating dataisland", e);
            }
        }
        catch (CJInvalidSessionException ex)
        {
            if (trace.general)
                trace.error("error getting session", ex);

            throw new ServletException("Could not create WebBrowserSession", ex);
        }
        catch (Throwable th)
        {
            if (trace.general)
                trace.error("unexpected exception:",th);
            // ServletExceptions pass through unchanged, including the one thrown for a bad
            // expression, so they are not wrapped a second time.
            if (th instanceof ServletException) throw (ServletException)th;
            throw new ServletException("unexpected exception", th);
        }
    }




    /**
     * Returns true only when the HttpSession is not flagged closingSession="true" (any case) and
     * the attribute "usersession"+wbs holds an active WebBrowserSession. Example: wbs=12 looks up
     * "usersession12", and a missing wbs looks up "usersessionnull". getSession() creates an
     * HttpSession if none exists, and the lookup then finds nothing.
     */
    private boolean validateSession(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String closingSession = (String) session.getAttribute("closingSession");
        if (!"true".equalsIgnoreCase(closingSession))
        {
            String id = "usersession"+request.getParameter("wbs");
            WebBrowserSession currWbs = (WebBrowserSession)session.getAttribute(id);
            if (currWbs != null && currWbs.isActive())
                return true;
        }
        return false;
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doGet(request, response);
    }


}
