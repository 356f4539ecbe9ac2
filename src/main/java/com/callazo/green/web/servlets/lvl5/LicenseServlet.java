/*
 * Handles a license file upload and answers with an HTML fragment. doGet, which doPost also calls,
 * builds an UploadRequest and returns 401 unless the session operator passes isPermitted. It then
 * stores the upload in a temporary directory, adds fileSystemName and the request's point flag to
 * the upload parameters, and hands them to writeResponseHtml. With point=true that method reports
 * through writeDeviceLicenseResponse; otherwise it checks the file1 extension itself, installs,
 * and audits failures. installPointLicense chooses single or bulk saving by suffix, and the
 * temporary directory is removed in finally.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.util.DeviceLicenseRequirements;
import com.callazo.green.web.util.FontFamilyGenerator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

/**
 * This is the servlet that is invoked when uploading a license file.
 * It is in charge of checking the operator's privilege and invoking
 * the proper routine to install the uploaded file.
 */
public class LicenseServlet extends ServletBase
{
    /**
     * Shared by every request and passed into each UploadRequest.
     */
    private static final CJTrace trace = new CJTrace(LicenseServlet.class);

    public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        File tempDir = null;
        try
        {
            final UploadRequest uploadRequest = new UploadRequest(trace, req);
            final WebBrowserSession wbs = uploadRequest.getWbs();

            // The check runs before upload(), so a refused operator causes nothing to be stored
            // and tempDir stays null.
            if(!isPermitted(wbs))
            {
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            uploadRequest.upload();
            // tempDir is only set once upload() has returned, so the finally block deletes only a
            // directory this request created.
            tempDir = uploadRequest.getDir();

            Map<String, String> params = uploadRequest.getParameters();

            params.put("fileSystemName", uploadRequest.getFile().getName());
            // point is read from the request itself, not from the upload fields; only the exact
            // string "true" selects the device-license branch.
            params.put("point", req.getParameter("point"));

            resp.setContentType("text/html; charset=UTF-8");
            String fontFamily = new FontFamilyGenerator(UIDetective.checkForUnicodeFont(req)).getStandardFontFamily();

            // The writer's charset matches the UTF-8 declared in the content type just above.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF8"));

            writeResponseHtml(params, wbs, fontFamily, out);
        }
        catch (Exception e)
        {
            // Any failure, including one from upload() or from writing the response, reaches the
            // container wrapped in a ServletException.
            throw new ServletException(e);
        }
        finally
        {
            // Runs on success and on failure.
            if (tempDir != null) tempDir.delete();
        }
    }

    public void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        this.doGet(req, resp);
    }

    /**
     * A name ending in ".device-license" is saved as one license; any other name, such as a .zip,
     * goes to saveLicenses. The boolean result is whatever the chosen DeviceLicenseRequirements
     * call returns.
     */
    public boolean installPointLicense(final File tempLicense, final PropertyResource langResource) throws IOException
    {
        if (tempLicense.getName().endsWith(".device-license")) {
            return DeviceLicenseRequirements.saveLicense(tempLicense);
        }
        else {
            return DeviceLicenseRequirements.saveLicenses(tempLicense);
        }
    }

    private void writeResponseHtml(final Map<String, String> params, final WebBrowserSession wbs, final String fontFamily, final PrintWriter out) throws IOException
    {
        boolean fChanged = false; // start assuming failure until we know otherwise
        // Messages come from the "main" bundle in the operator's own locale.
        final PropertyResource langResource = new PropertyResource(wbs.getOperator().getUserLocale(), "main");

        out.println("<HTML><HEAD><LINK ID=\"ctrlStyles\" REL=STYLESHEET TYPE=\"text/css\" HREF=\"/_common/lvl5/includes/properties_controlstyles_css.jsp\"></HEAD>");
        out.println("<BODY style=\"" + fontFamily + " font-size:12px; line-height:1em; margin:0px;\"><BR><BR><BR>");

        //if this is a point license upload, do the point license work
        if ("true".equals(params.get("point"))) {
            // The text is built first so its DIV id can be chosen from the success flag before the
            // text is written.
            StringBuilder resultText = new StringBuilder();
            if (writeDeviceLicenseResponse(params, resultText, langResource)) {
                out.println("<DIV id=\"resultText\">");
            }
            else {
                out.println("<DIV id=\"errorText\">");
            }
            out.print(resultText);
            out.println("</DIV>");
            // Closing and returning here skips the shared license_not_changed line and closing DIV
            // at the end of this method.
            out.close();
            return;
        }

        else if (params.get("file1") != null)
        {
            out.println("<DIV id=\"resultText\" style=\"text-align:center\">");
            final File upFile = new File(params.get("file1"));

            if (upFile == null)
                ; // use the default 'failure' error message at the bottom
            else
            {
                // getExtension takes the text after the last dot and is compared case-sensitively,
                // so "a.tar.zip" gives "zip" and is accepted, while "a.ZIP" gives "ZIP" and is
                // rejected.
                final String extension = FilenameUtils.getExtension(upFile.getName());
                if ("zip".equals(extension) || "device-license".equals(extension))
                {
                    installPointLicense(upFile, langResource);
                    fChanged = true;
                    out.print("<B>");
                    out.print(langResource.lookup("License_accepted"));
                    out.print("</B><BR>");
                    // Asks the top frame to reload its action page 2000 ms after the message
                    // appears.
                    out.print("<script>setTimeout( function(){ top.reloadActionPage();}, 2000);</script>");
                }
                else
                {
                    out.print("<B>");
                    out.print(langResource.lookup("Invalid_license_file"));
                    out.print(" \"");
                    out.print(escapeHtml(params.get("fileSystemName"))); // UI still uses the name specified in original upload
                    out.print("\"</B><BR>");
                }
                // Only the rejected-extension path leaves fChanged false, so only that path
                // records the failed change in the audit log.
                if (!fChanged) AuditLog.logComment(wbs.getOperator(), wbs.getCurrentLocation(), "Failed to change license to " + upFile.getName());
                // The uploaded file is removed once it has been handled, whether it was accepted
                // or not.
                upFile.delete();
            }
        }
        else // no file was entered
        {
            out.print("<B>");
            out.print(langResource.lookup("no_file_selected"));
            out.print("</B><BR>");
            AuditLog.logComment(wbs.getOperator(), wbs.getCurrentLocation(), "Failed to change license");
        }

        // Shared failure footer for the rejected-extension and no-file branches.
        if (!fChanged) out.println(langResource.lookup("license_not_changed"));
        out.println("</DIV>");

        out.close();
    }

    /**
     * Fills out with a localized message and returns true only when the file exists, has an
     * accepted extension and installPointLicense reports success. The checks run in that order,
     * and each failure returns right after appending its message.
     */
    private boolean writeDeviceLicenseResponse(final Map<String, String> params, final StringBuilder out, final PropertyResource langResource) throws IOException
    {
        if (params.get("file1") == null)
        {
            out.append(langResource.lookup("no_file_selected"));
            return false;
        }
        File upFile = new File(params.get("file1"));
        if (!upFile.exists())
        {
            out.append(langResource.lookup("error_uploading_file"));
            return false;
        }
        // In the condition below, && binds tighter than ||, so installPointLicense runs only for a
        // "zip" or "device-license" extension, and a false result from it also takes the failure
        // branch.
        String extension = FilenameUtils.getExtension(upFile.getName());
        // if this ends with .zip or .device-license and it is successfully installed, then it's a success!
        if (!"zip".equals(extension) && !"device-license".equals(extension) || !installPointLicense(upFile, langResource))
        {
            out.append(langResource.lookup("Invalid_license_file"));
            // The file name is escaped before it joins the HTML that the caller writes out.
            out.append(" \"" + escapeHtml(params.get("fileSystemName")) + "\"");
            return false;
        }
        out.append(langResource.lookup("License_accepted"));
        return true;
    }

    /**
     * Escapes the five HTML special characters, for example a<"b becomes a&lt;&quot;b. A null
     * input returns null.
     */
    private static String escapeHtml(final String text)
    {
        if (text == null) return null;
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private boolean isPermitted(WebBrowserSession wbs)
    {
        // The operator must hold functional privilege 200 for the upload to go ahead.
        return wbs.getOperator().hasFunctionalPrivilege(200);
    }
}
