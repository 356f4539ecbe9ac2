/*
 * Exports a location's data as an ".erl" attachment for a verified session. An optional "newdbid"
 * parameter switches to another location. The point configuration feature, view access to the
 * location and privilege 214 are all required. XmlDataExtractor then walks the location using the
 * configuration XML under the product base directory and writes UTF-8 text to the response, and
 * checked failures are wrapped in ServletException.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.tools.XmlDataExtractor;
import com.callazo.green.web.UIDetective;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.JDOMException;

public class ERLExport extends HttpServlet
{
    private static final CJTrace trace = new CJTrace(ERLExport.class);
    /**
     * Relative path, resolved against the installation's base directory (the working directory
     * of a started program).
     */
    private static final String xmlConfigFile = "resources/xmlfiles/tools/eqexport_netio.xml";
    /**
     * Appended to the location's reference name, so "Pump 1" becomes "Pump 1.erl".
     */
    private static final String FILE_EXT = ".erl";

    @Override
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
    {
        handleRequest(httpServletRequest, httpServletResponse);
    }

    @Override
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
    {
        handleRequest(httpServletRequest, httpServletResponse);
    }


    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        WebBrowserSession wbs = null;
        try
        {
            wbs = WebBrowserSession.verifySession(request);
        }
        catch (CJInvalidSessionException e)
        {
            trace.error("no user session found", e);
            return;
        }

        // Covers verifySession returning null instead of throwing.
        if (wbs == null)
            throw new ServletException("Invalid request");

        handleExportRequest(wbs, request, response);
    }


    private void handleExportRequest(WebBrowserSession wbs, HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        // Used unless newdbid names another node in the same session.
        CoreNode currentLoc = wbs.getCurrentLocation();
        try
        {
            //  An optional newdbid selects a location other than the current one
            String dbidString = request.getParameter("newdbid");
            if (dbidString != null)
            {
                long dbid;
                try
                {
                    // A non-numeric id such as "12a" and an unknown node both become
                    // CJRuntimeException, which is wrapped below.
                    dbid = Long.parseLong(dbidString);
                }
                catch (NumberFormatException e)
                {
                    throw new CJRuntimeException("Invalid dbid for location: " + dbidString);
                }
                try
                {
                    currentLoc = currentLoc.getSession().getNode(dbid);
                }
                catch (CoreNotFoundException e)
                {
                    throw new CJRuntimeException("Unable to locate location for dbid: " + dbidString);
                }
            }

            //  Requires point configuration support, view access to the location and the download privilege
            if (!Feature.PointConfiguration.isSupported() || !currentLoc.hasViewPriv() || !wbs.hasFunctionalPrivilege(214))
            {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            String fileName = currentLoc.getReferenceName() + FILE_EXT;
            // For handler type 3, "Pump #1.erl" becomes "Pump%20%231.erl"; type 5 replaces only
            // "#".
            if (UIDetective.getUserAgentProfile(request.getSession()).getHandlerType() == 3)
            {
                fileName = fileName.replace(" ", "%20");
                //  URL encode the "#" as well
                fileName = fileName.replace("#", "%23");
            }


            //
            //  This client handler gets a generic mimetype
            if (UIDetective.getUserAgentProfile(request.getSession()).getHandlerType() == 5)
            {
                //  URL encode the "#" as well
                fileName = fileName.replace("#", "%23");
                response.setContentType("application/octet-stream");
            }
            else
                response.setContentType("application/zip");

            // Headers are set before the extractor writes, because writing commits the response.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            // A missing configuration file raises FileNotFoundException, which is handled below.
            new XmlDataExtractor().extractData(currentLoc, new FileInputStream(new File(CJProductDirectories.getBaseDir(), xmlConfigFile)), new OutputStreamWriter(response.getOutputStream(), "UTF-8"));

            try
            {
                // A flush failure is only logged, so the request still succeeds.
                response.flushBuffer();
            }
            catch (Exception ex)
            {
                trace.error("Error flushing the Response: " + ex.toString());
            }
        }
        catch (CJRuntimeException e)
        {
            // Errors from the location lookup are wrapped without printing a stack trace.
            throw new ServletException(e.getMessage(), e);
        }
        catch (FileNotFoundException e)
        {
            // These failures are printed and then reported to the container as a servlet error.
            e.printStackTrace();
            throw new ServletException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new ServletException(e.getMessage(), e);
        }
        catch (XmlDataExtractor.XmlDataWalkerException e)
        {
            e.printStackTrace();
            throw new ServletException(e.getMessage(), e);
        }
        catch (TreeWalkerException e)
        {
            e.printStackTrace();
            throw new ServletException(e.getMessage(), e);
        }
        catch (JDOMException e)
        {
            e.printStackTrace();
            throw new ServletException(e.getMessage(), e);
        }
    }


}
