/*
 * Sends an XML discovery export of the session's current location as a download named
 * discovered_devices.discovery. GET and POST both go through handleRequest, which verifies the
 * browser session and then needs two things before processExport runs: view privilege on the
 * current location and functional privilege 214. DiscoveryExporter writes the XML through a UTF-8
 * writer on the response stream.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.DiscoveryExporter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportDiscovery extends HttpServlet 
{
    private static final CJTrace trace = new CJTrace(ExportDiscovery.class);

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        handleRequest(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        handleRequest(request, response);
    }

    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        WebBrowserSession wbs = null;

        // verify the session and check for privilege
        try
        {
            wbs = WebBrowserSession.verifySession(request);
        }
        catch (CJInvalidSessionException e)
        {
            // With an invalid session nothing is written to the response; the method only traces
            // and returns.
            trace.error("no user session found", e);
            return;
        }

        // check for errors
        if (wbs == null)
        {
            throw new ServletException("Invalid request");
        }

        // make sure they have view on the source object
        CoreNode currentLoc = wbs.getCurrentLocation();
        // Both checks must pass; if either fails the reply is 401 and nothing is exported.
        if (currentLoc.hasViewPriv() && wbs.hasFunctionalPrivilege(214))
        {
            processExport(wbs, request, response);
        }
        else
        {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    private void processExport(WebBrowserSession wbs, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        CoreNode currentLoc = wbs.getCurrentLocation();

        String fileName = "discovered_devices.discovery";
        response.setContentType("text/xml");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\";");
        // The writer wraps the raw response stream in UTF-8 to match the XML content type.
        PrintWriter outWriter = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));

        DiscoveryExporter exporter = new DiscoveryExporter();
        try
        {
            exporter.export(currentLoc, outWriter, fileName);
        }
        catch (CJException e)
        {
            // Export failures surface as a ServletException, and the response is not flushed.
            throw new ServletException("Export failed", e);
        }

        try
        {
            // An error while flushing is only traced; the request still completes normally.
            response.flushBuffer();
        }
        catch (Exception ex)
        {
            trace.error("Error flushing the Response: " + ex.toString());
        }
    }
}
