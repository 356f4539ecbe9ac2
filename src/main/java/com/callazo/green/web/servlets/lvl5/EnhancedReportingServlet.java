/*
 * Serves an enhanced report in the format named by the "type" request parameter: xhtml, pdf,
 * excel, csv or point_license_requirements. An xhtml request clears the session's results cache
 * and builds the report from its layout definition and metadata. The other formats reuse the
 * cached XHTML when it exists; when it does not, they rebuild the report and write it into the
 * cache on the way. Each branch sets up one ReportContext with its output stream and operator, and
 * a single static lock makes all report runs in this class take turns. Any failure is logged as a
 * fault and reported to the user's session.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.LicenseRequirementsUtility;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.formatter.Formatter;
import com.callazo.green.web.reports.enhancedreporting.query.CoreNodeReportMetaData;
import com.callazo.green.web.reports.enhancedreporting.query.ReportMetadata;
import com.callazo.green.web.reports.enhancedreporting.util.ResultsCacher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EnhancedReportingServlet extends ServletBase
{
    private static final CJTrace trace = new CJTrace(EnhancedReportingServlet.class);
    /**
     * Static, so every servlet instance and every request share it; holding it around run() means
     * only one report of this class renders at a time.
     */
    private static Object mutex = new Object();

    public EnhancedReportingServlet() 
    {
    }


    /**
     * Checks the session and view privilege, picks the output format, configures a ReportContext,
     * runs it under the lock, then closes the cache.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        if (trace.general)
            trace.info("doGet() - path:" + request.getServletPath() + "  query:" + request.getQueryString());

        WebBrowserSession wbs = null;

        try
        {
            // On an invalid session the method only traces and returns, without setting any status
            // on the response.
            wbs = WebBrowserSession.verifySession(request);
        }
        catch (CJInvalidSessionException e)
        {
            trace.error("no user session found", e);
            return;
        }

        // A value matching none of the branches below leaves rptCtx null, so nothing runs and only
        // the cache is closed.
        String docType = request.getParameter("type");

        OutputStream out = null;

        try
        {
            out = response.getOutputStream();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            CoreNode reportLocation = wbs.getCurrentLocation();
            // View privilege on the current location is required for every format; without it the
            // reply is 401 and no report is built.
            if (!reportLocation.hasViewPriv())
            {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            CoreDataSession monitorSession = wbs.getBinder().getCoreDataSession();
            ReportDefinition reportBean = new ReportDefinition(reportLocation);
            ReportLayoutDefinition layoutDefinition = reportBean.getLayoutDefinition();
            ReportMetadata reportMetadata = new CoreNodeReportMetaData(layoutDefinition, wbs.getCurrentTreeLocation());

            ReportContext rptCtx = null;
            // The cache is keyed by the browser session id, so one session's xhtml run feeds its
            // later pdf, excel, csv and requirements requests.
            ResultsCacher reportsResultsCache = new ResultsCacher(wbs.getId());

            if (docType.equalsIgnoreCase("xhtml"))
            {
                //Clear any cached version.
                reportsResultsCache.clear();
                response.setContentType("text/html");

                // Capture values to cache so that xlsx and pdf can be generated
                rptCtx = new ReportContext(layoutDefinition, reportMetadata, monitorSession, wbs.getCurrentTreeLocation(), false, false);
                rptCtx.setOperator(wbs.getOperator());
                rptCtx.setXhtmlDocumentOStream(out);
                rptCtx.setXhtmlDocumentOStream(reportsResultsCache.getOStream());

            }

            else if (docType.equalsIgnoreCase("pdf"))
            {
                // The no-cache header plus the expiration headers stop the browser from reusing an
                // older PDF.
                response.setHeader("Cache-Control", "no-cache");
                addExpiration(response);
                response.setContentType("application/pdf");

                if (reportsResultsCache.exists())
                {
                    // The cached XHTML is rendered again as PDF; for the audit-log-system,
                    // audit-log and alarms reports the PDF setter also receives the data session
                    // and the tree location.
                    rptCtx = new ReportContext(reportsResultsCache.getIStream(), monitorSession.getOperator());
                    rptCtx.setOperator(wbs.getOperator());
                    //Use cached copy
                    if ((reportBean.getRefName().equalsIgnoreCase("~audit-log-system")) ||
                            (reportBean.getRefName().equalsIgnoreCase("~audit-log")) ||
                            (reportBean.getRefName().equalsIgnoreCase("~alarms")))
                        rptCtx.setItextPdfDocumentOStream(out, true, monitorSession, wbs.getCurrentTreeLocation());
                    else
                        rptCtx.setItextPdfDocumentOStream(out);
                }

                else
                {
                    // With no cache, the report is built from scratch and its XHTML is written
                    // into the cache while the PDF is produced, so later requests can reuse it.
                    rptCtx = new ReportContext(layoutDefinition, reportMetadata, monitorSession, wbs.getCurrentTreeLocation(), false, false);
                    rptCtx.setXhtmlDocumentOStream(reportsResultsCache.getOStream());
                    rptCtx.setOperator(wbs.getOperator());
                    rptCtx.setItextPdfDocumentOStream(out);
                }
            }

            else if (docType.equalsIgnoreCase("excel"))
            {
                response.setContentType("application/ms-excel");
                response.setHeader("content-disposition", "inline");

                if (!reportsResultsCache.exists())
                {
                    rptCtx = new ReportContext(layoutDefinition, reportMetadata, monitorSession, wbs.getCurrentTreeLocation(), false, false);
                    rptCtx.setXhtmlDocumentOStream(reportsResultsCache.getOStream());
                    // The doc type is recorded only on a fresh build; the cached branch builds its
                    // context from the stream alone.
                    rptCtx.setDocType(docType);
                }

                else
                {
                    InputStream inputStreamData;

                    // When a custom logo is configured and advanced reporting is enabled, image
                    // src paths in the cached HTML are rewritten to file URLs before the Excel
                    // export.
                    if ((Formatter.getCustomLogo().length() > 0) && CJProduct.doesAdvReporting())
                        inputStreamData = getUpdatedInputStream(reportsResultsCache.getIStream());
                    else
                        inputStreamData = reportsResultsCache.getIStream();
                    rptCtx = new ReportContext(inputStreamData, monitorSession.getOperator());
                }

                rptCtx.setOperator(wbs.getOperator());
                rptCtx.setExcelDocumentOStream(out);
            }

            else if (docType.equalsIgnoreCase("csv"))
            {
                response.setContentType("application/csv");
                response.setHeader("content-disposition", "inline");

                // Same pattern as Excel: the report is rebuilt into the cache only if no cached
                // copy exists.
                if (!reportsResultsCache.exists())
                {
                    rptCtx = new ReportContext(layoutDefinition, reportMetadata, monitorSession, wbs.getCurrentTreeLocation(), false, false);
                    rptCtx.setXhtmlDocumentOStream(reportsResultsCache.getOStream());
                }

                else
                    rptCtx = new ReportContext(reportsResultsCache.getIStream(), monitorSession.getOperator());

                rptCtx.setOperator(wbs.getOperator());
                rptCtx.setCSVDocumentOStream(out, wbs.getOperator());
            }

            else if (docType.equalsIgnoreCase("point_license_requirements"))
            {
                response.setContentType("application/octet-stream");

                Locale userLocale = wbs.getOperator().getUserLocale();
                CoreNode currentTreeLocation = wbs.getCurrentTreeLocation();

                // The file name comes from the tree location's display name in the user's locale;
                // the cleaned name is used both in the header (name.requirements) and by the
                // context.
                String requirementsFileName = LicenseRequirementsUtility.getCleanRequirementsFilename(currentTreeLocation.getDisplayName(userLocale));
                response.setHeader("content-disposition", String.format("filename=%s.requirements", requirementsFileName));

                if (!reportsResultsCache.exists())
                {
                    rptCtx = new ReportContext(layoutDefinition, reportMetadata, monitorSession, wbs.getCurrentTreeLocation(), false, false);
                    rptCtx.setXhtmlDocumentOStream(reportsResultsCache.getOStream());
                    rptCtx.setDocType(docType);
                }

                else
                    rptCtx = new ReportContext(reportsResultsCache.getIStream(), monitorSession.getOperator());

                // Unlike the other branches, this one never calls setOperator; the operator is
                // passed in through this setter instead.
                rptCtx.setLicenseRequirementsDocumentOStream(out, wbs.getOperator(), requirementsFileName, currentTreeLocation);
            }

            if (rptCtx != null)
            {
                // Serializes run() across all requests and sessions.
                synchronized (mutex)
                {
                    rptCtx.run();
                }
            }

            // Reached only when nothing above threw, so after a failure the cache is not closed
            // here.
            reportsResultsCache.close();
        }
        catch (Throwable ex)
        {
            // Catches Throwable, so errors as well as exceptions are logged and then shown to the
            // user as message 3042 with the exception text.
            CJProduct.logFault("Unexpected error running EnhancedReportingServlet", ex);
            wbs.notifyUserOfError(3042, ex.getMessage());
        }
    }


    /**
     * POST behaves exactly like GET.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doGet(request, response);
    }

    public void init()
        throws ServletException
    {
        super.init();
    }

    /**
     * Reads the whole cached document into memory, then turns src attributes that start with the
     * system directory name or /webroot into file URLs under the real system and webroot
     * directories.
     */
    private static InputStream getUpdatedInputStream(InputStream inputStreamData) throws IOException {

        String sysName = Core.getSystemDirectory().getName();
        String systemSrcString = "src=\"/"+ sysName;
        // Backslashes become forward slashes so Windows paths form usable file URLs.
        String systemTargetString = "src=\"file://" + Core.getSystemDirectory().getPath().replace("\\", "/")+"/";
        String webrootSrcString = "src=\"/webroot";
        String webrootTargetString = "src=\"file://" + CJProductDirectories.getWebrootDir().getPath().replace("\\", "/")+"/";

        String data = convertInputStreamToString(inputStreamData);
        data = data.replace(systemSrcString,systemTargetString);
        data = data.replace(webrootSrcString,webrootTargetString);

        final InputStream updatedInputStream = convertStringToInputStream(data);
        return updatedInputStream;
    }

    private static InputStream convertStringToInputStream(String inputString) {

        // Encodes with UTF-8, the same charset used when reading, so text round-trips unchanged.
        final InputStream result = new ByteArrayInputStream(inputString.getBytes(StandardCharsets.UTF_8));
        return result;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and decodes only at the end, so
     * multi-byte UTF-8 characters split across chunks still decode correctly.
     */
    private static String convertInputStreamToString(final InputStream inputStream) throws IOException {

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }

}
