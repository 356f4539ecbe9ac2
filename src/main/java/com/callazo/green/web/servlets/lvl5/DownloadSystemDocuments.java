/*
 * Resolves and sends downloadable files for a verified web session, and turns every handled
 * failure into a ServletException or a user notification. A request with "filetype" is checked
 * against the download privilege and answered with a redirect to the first ASSIGNED entry that
 * DownloadFileInfo lists for a location. Any other request decodes "type" and "path", checks the
 * privilege for that type, and may replace the path with content generated for the current
 * location. The result is sent in one of three ways: a device log stream, a zip archive built
 * while writing, or a file from disk that must lie under the product base or system directory.
 * Headers are always set before the body is written, and the response is flushed at the end.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.fwex.FWEXDeviceLogs;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.util.DeleteFileOnClose;
import com.callazo.green.web.util.DownloadFileInfo;
import com.callazo.green.web.util.SimpleConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Controller for file downloads
 */
public class DownloadSystemDocuments extends HttpServlet
{
    /**
     * Shared by all requests; most catch blocks write to it only when trace.on is set, but the
     * session failure in handleRequest is logged unconditionally.
     */
    private static final CJTrace trace = new CJTrace(DownloadSystemDocuments.class);


    /**
     * GET and POST are handled the same way, so the parameters may come from the query string or a
     * form body.
     */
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


    /*
        Requests carrying a "filetype" parameter (and optionally "newdbid" to select another location)
        are resolved by type and redirected to the download URL of the first assigned file.
        All other requests are resolved from their "type" and "path" parameters.
     */
    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Declared outside the try because it is assigned inside it and used after it.
        WebBrowserSession wbs = null;
        try
        {
            wbs = WebBrowserSession.verifySession(request);
        }
        catch (CJInvalidSessionException e)
        {
            trace.error("no user session found", e);
            // Returns without setting a status or writing a body, so the client gets only the
            // container's default response.
            return;
        }

        // Any non-null value, even an empty string, selects the typed path.
        String fileType = request.getParameter("filetype");
        if (fileType == null)
            handleFileRequest(wbs, request, response);
        else
            handleTypedRequest(wbs, request, response);
    }



    /**
     * Finds the decoded "type" and "path" parameters, checks the privilege, picks or generates the
     * file, then chooses a streaming method by type; CJException and CJRuntimeException become
     * ServletException.
     */
    protected void handleFileRequest(WebBrowserSession wbs, HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        //
        //  Traverse through all the parameters and find "type" and "path".
        //  Names and values may be encoded (reverted through the SimpleConverter) or plain.
        //
        final Enumeration<String> enumeration = request.getParameterNames();
        // Both stay null until a match is found; the first matching parameter wins and later ones
        // are ignored, so with duplicates the result depends on the enumeration order.
        String type = null;
        String path = null;
        SimpleConverter converter = new SimpleConverter();
        while (enumeration.hasMoreElements())
        {
            String name = enumeration.nextElement();

            //  Skip the session parameter "wbs"
            if ("wbs".equals(name))
                continue;


            // A name that decodes to "type" or "path" is matched before a name that is literally
            // "type" or "path".
            String param = converter.revert(name);
            String eValue = request.getParameter(name);
            //  decode the value so that we may check the name (prior to setting it)
            String value = converter.revert(eValue);
            //  Use the decoded value to set the type and path
            if (type == null)
            {
                // For example, a parameter named exactly "type" whose decoded name is something
                // else still matches through the plain-name branch, and then the raw, undecoded
                // value is used.
                if ("type".equals(param))
                    type = value;
                else if ("type".equals(name))
                    type = eValue;
            }
            if (path == null)
            {
                // Backslashes become forward slashes, so "logs\a\b.txt" becomes "logs/a/b.txt".
                if ("path".equals(param))
                    path = value.replace('\\', '/');
                else if ("path".equals(name))
                    path = eValue.replace('\\', '/');
            }
        }


        // Also covers verifySession returning null instead of throwing.
        if (wbs == null || type == null || path == null)
            throw new ServletException("Invalid request");

        File file;
        try
        {
            //  Use the type to find the file.
            //  Use the path to create the file object.
            boolean deleteFileWhenDone = false;
            CJFileType fileType = CJFileType.getType(type);
            // The privilege is checked before any file object is built or any content is
            // generated.
            if (!isPermitted(wbs, fileType))
            {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // Built for every type, but replaced for calibration and devicefile; archive and
            // webapp use only its name.
            file = fileType.getHelper().createFileFromString(path);
            // Stays null except for devicelogarchive.
            FWEXDeviceLogs.ArchiveFileStreamInfo info = null;

            //
            //  Some types generate their content on the server instead of using the given path.
            //
            switch (fileType)
            {
                // The generated file is stored in the session under its absolute path, wrapped in
                // DeleteFileOnClose, instead of being deleted after streaming; a null result is
                // reported as removed.
                case calibration:
                {
                    file = generateCalibrationFile(wbs.getCurrentLocation());
                    if (file != null)
                        wbs.put(file.getAbsolutePath(), new DeleteFileOnClose(file));
                    else
                        throw new CJException("File has been removed");
                    break;
                }
                case devicefile:
                {
                    try
                    {
                        // A missing or non-numeric fileNum raises NumberFormatException, which
                        // none of this method's catches handle, so it propagates out.
                        int fileNumber = Integer.parseInt(request.getParameter("fileNum"));
                        file = generateDeviceFile(wbs.getCurrentLocation(), fileNumber, path);
                        deleteFileWhenDone = true;
                    }
                    catch (CJException e)
                    {
                        // The user is told the device error, and the request then fails with the
                        // generic removed message.
                        wbs.notifyUserOfError(1009, "Cannot read file from device: " + e.getMessage());
                        throw new CJException("File has been removed");
                    }

                    break;
                }
                case devicelogarchive:
                {
                    try
                    {
                        info = generateDeviceLogArchive(wbs.getCurrentLocation());
                    }
                    catch (CJException e)
                    {
                        wbs.notifyUserOfError(1009, "Cannot read device logs: " + e.getMessage());
                        throw new CJException("File has been removed");
                    }
                    break;
                }
            }

            // Fetched once and used by every branch that sets download headers.
            ClientProfile userAgentProfile = getUserAgentProfile(request);

            //
            //  Archive types are generated while streaming; all other file types are streamed from disk.
            //
            switch (fileType)
            {
                // Stream errors are logged and swallowed, and the response is still flushed; a
                // null info writes nothing.
                case devicelogarchive:
                {
                    try
                    {
                        if (info!=null)
                            downloadArchiveLogStream(info, response);
                    }
                    catch (Exception ex)
                    {
                        if (trace.on)
                            trace.error(ex.getMessage(), ex);
                    }
                    break;
                }
                // Only the file name from "path" is used; the archive content is generated.
                case archive:
                {
                    downloadArchive(file.getName(), userAgentProfile, response);
                    break;
                }
                case aopenclipping:
                {
                    downloadClipping(file, userAgentProfile, response);
                    break;
                }
                case webapp:
                {
                    downloadWebapp(file.getName(), userAgentProfile, response);
                    break;
                }

                // Calibration and devicefile results also end up here, so although isAcceptedFile
                // lets them through, the generated file must still lie under the base or system
                // directory and exist.
                default:
                {
                    isValidFile(fileType, file);
                    DownloadFileInfo downloadFileInfo = DownloadFileInfo.create(file, fileType, wbs.getId(), wbs.getCurrentLocation());
                    try
                    {
                        String fileName = file.getName();
                        ServletContext servletContext = getServletContext();
                        // Without a servlet context, a null suggestion is passed and
                        // DownloadFileInfo picks the content type.
                        String suggestedMimetype = (servletContext != null) ? servletContext.getMimeType(fileName) : null;
                        downloadFile(fileName, downloadFileInfo.getContentType(suggestedMimetype), file, userAgentProfile, response);
                    }
                    catch (FileNotFoundException e)
                    {
                        // A file that disappears between the existence check and opening is
                        // reported as removed; any other streaming error is logged only, so the
                        // request does not fail.
                        throw new CJException("File has been removed");
                    }
                    catch (Exception ex)
                    {
                        if (trace.on)
                            trace.error(ex.getMessage(), ex);
                    }
                    // Deletion happens only after streaming, and a failed delete is ignored.
                    if (deleteFileWhenDone)
                    {
                        try
                        {
                            CJFileUtils.delete(file);
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                    break;
                }
            }


            try
            {
                // Commits the headers and any body even when a branch wrote nothing.
                response.flushBuffer();
            }
            catch (Exception ex)
            {
                if (trace.on)
                    trace.error("Error flushing the Response: " + ex.toString());
            }
            return;
        }
        catch (CJException e)
        {
            throw new ServletException(e.getMessage(), e);
        }
        catch (CJRuntimeException e)
        {
            throw new ServletException(e.getMessage(), e);
        }
    }

    /**
     * Throws instead of returning a result; the checks run in order (type acceptance, then
     * location, then existence), so a missing file outside the allowed directories is reported as
     * not accessible.
     */
    private void isValidFile(CJFileType fileType, File file) throws CJException
    {
        if (!isAcceptedFile(fileType, file))
            throw new CJException("Wrong file '" + file.getName() + "' for type '" + fileType.name() + "'");
        if (!isProductOrSystemFile(file))
            throw new CJException("File is not accessible");
        if (!file.exists())
            throw new CJException("File has been removed");
    }

    private boolean isPermitted(WebBrowserSession wbs, @Nullable CJFileType type)
    {
        // linkedresource needs privilege 217; every other type, and the null type used by typed
        // requests, needs 214.
        final int privilege = CJFileType.linkedresource == type ? 217 : 214;
        return wbs.hasFunctionalPrivilege(privilege);
    }

    private boolean isAcceptedFile(CJFileType fileType, File file)
    {
        // Generated types skip the helper check because their path is not a real file name.
        if (fileType == CJFileType.calibration || fileType == CJFileType.devicefile || fileType == CJFileType.devicelogarchive)
            return true;

        CJFileHelper helper = fileType.getHelper();
        return helper.accept(file) || helper.acceptDownloadOnly(file);
    }

    private boolean isProductOrSystemFile(File file)
    {
        // Passes if the file is a descendant of either directory, as decided by
        // CJFileUtils.isDescendantOfFile.
        return CJFileUtils.isDescendantOfFile(CJProductDirectories.getBaseDir(), file) ||
               CJFileUtils.isDescendantOfFile(Core.getSystemDirectory(), file);
    }

    /**
     * Like each generate method below, casts the type's helper to its nested CJFileHelper class; a
     * helper of another class raises ClassCastException.
     */
    protected FWEXDeviceLogs.ArchiveFileStreamInfo generateDeviceLogArchive(CoreNode currentLocation) throws CJException
    {
        CJFileHelper.DeviceLogArchive archive = (CJFileHelper.DeviceLogArchive)CJFileType.devicelogarchive.getHelper();
        return archive.generateDeviceLog(currentLocation);
    }

    protected java.io.File generateDeviceFile(CoreNode currentLocation, int fileNumber, String fileName) throws CJException
    {
        CJFileHelper.DeviceFile deviceFile = (CJFileHelper.DeviceFile)CJFileType.devicefile.getHelper();
        File file = deviceFile.generateDeviceFile(currentLocation, fileNumber, fileName);
        return file;
    }

    protected java.io.File generateCalibrationFile(CoreNode location) throws CJException
    {
        CJFileHelper.Calibration calibration = (CJFileHelper.Calibration)CJFileType.calibration.getHelper();
        File file = calibration.generateCalibration(location);
        return file;
    }

    /**
     * Writes entries into the caller's stream; the caller closes it.
     */
    protected void generateArchive(ZipOutputStream ostream) throws IOException
    {
        CJFileHelper.Archive archive = (CJFileHelper.Archive)CJFileType.archive.getHelper();
        archive.createArchive(ostream);
    }

    protected void generateWebappArchive(String fileName, ZipOutputStream ostream) throws IOException
    {
        CJFileHelper.WebApp webapp = (CJFileHelper.WebApp)CJFileType.webapp.getHelper();
        webapp.createArchive(ostream, fileName);
    }


    protected ClientProfile getUserAgentProfile(HttpServletRequest request)
    {
        // Uses the HTTP session, which getSession() creates if none exists.
        return UIDetective.getUserAgentProfile(request.getSession());
    }

    private void downloadFile(String fileName, String contentType, File file, ClientProfile profile, HttpServletResponse response) throws IOException
    {
        // Headers are set before any byte is streamed, because writing the body commits the
        // response.
        setupResponseForFileDownload(fileName, contentType, profile, response);
        streamFileToResponse(file, response);
    }

    /**
     * For handler type 3, spaces become "%20" ("my file.txt" becomes "my%20file.txt"); for type 5,
     * "#" becomes "%23" and the content type is forced to octet-stream; other types keep both the
     * name and the content type.
     */
    private void setupResponseForFileDownload(String fileName, String contentType, ClientProfile profile, HttpServletResponse response)
    {
        //  URL encode characters the client's file handler cannot take
        if (profile.getHandlerType() == 3)
            fileName = fileName.replace(" ", "%20");
        else if (profile.getHandlerType() == 5)
            fileName = fileName.replace("#", "%23");

        if (profile.getHandlerType() == 5)
            response.setContentType("application/octet-stream");
        else
            response.setContentType(contentType);
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }

    private void streamFileToResponse(File file, HttpServletResponse response) throws IOException
    {
        // Opening raises FileNotFoundException for a missing file, which callers map to "File has
        // been removed"; try-with-resources closes the input, but not the response stream.
        try (FileInputStream in = new FileInputStream(file))
        {
            //  Lengths beyond the int range are sent as a plain header
            if (file.length() <= Integer.MAX_VALUE)
                response.setContentLength((int) file.length());
            else
                response.addHeader("Content-Length", Long.toString(file.length()));
            CJIoUtils.streamCopy(in, response.getOutputStream());
        }
    }


    private void downloadArchiveLogStream(final FWEXDeviceLogs.ArchiveFileStreamInfo info, HttpServletResponse response) throws IOException
    {
        // The client profile is not consulted, so no file-name encoding applies, and the content
        // type is always zip.
        final String fileName = info.getFileName();
        response.setContentType("application/zip");
 
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        CJIoUtils.streamCopy(info.getInputStream(), response.getOutputStream());
        info.getInputStream().close();
    }

    private void downloadArchive(String fileName, ClientProfile profile, HttpServletResponse response) throws CJException
    {
        // Only the name is checked against the archive helper; there is no directory or existence
        // check because the content is generated.
        if (!isAcceptedFile(CJFileType.archive, new File(fileName)))
            throw new CJException("Wrong file '" + fileName + "' for type '" + CJFileType.archive.name() + "'");

        // Headers must be set before the zip stream wraps the response output.
        setupResponseForFileDownload(fileName, "application/zip", profile, response);
        ZipOutputStream ostream = null;
        try
        {
            ostream = new ZipOutputStream(response.getOutputStream());
            generateArchive(ostream);
        }
        catch (Exception ex)
        {
            if (trace.on)
                trace.error(ex.getMessage(), ex);
            // Every failure, including I/O errors, is reported with the same removed message.
            throw new CJException("File has been removed");
        }
        finally
        {
            // Closing finishes the zip and closes the response output stream; errors on close are
            // ignored.
            IOUtils.closeQuietly(ostream);
        }
    }

    private void downloadClipping(File file, ClientProfile profile, HttpServletResponse response) throws CJException
    {
        // Validated like disk files, but always sent as zip instead of by MIME lookup.
        isValidFile(CJFileType.aopenclipping, file);
        String fileName = file.getName();
        setupResponseForFileDownload(fileName, "application/zip", profile, response);

        try
        {
            streamFileToResponse(file, response);
        }
        catch (FileNotFoundException e)
        {
            throw new CJException("File has been removed");
        }
        catch (Exception e)
        {
            if (trace.on)
                trace.error(e.getMessage(), e);
        }
    }

    private void downloadWebapp(String fileName, ClientProfile profile, HttpServletResponse response) throws CJException
    {
        // The client sees the name with ".zip" appended (for example "portal" becomes
        // "portal.zip"), while the generator gets the bare name.
        setupResponseForFileDownload(fileName + ".zip", "application/zip", profile, response);
        ZipOutputStream ostream = null;
        try
        {
            ostream = new ZipOutputStream(response.getOutputStream());
            generateWebappArchive(fileName, ostream);
        }
        catch (Exception ex)
        {
            if (trace.on)
                trace.error(ex.getMessage(), ex);
            throw new CJException("File has been removed");
        }
        finally
        {
            IOUtils.closeQuietly(ostream);
        }
    }


    /**
     * Sends no file itself; it sends a redirect to the download URL of the first ASSIGNED file.
     */
    private void handleTypedRequest(WebBrowserSession wbs, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        //
        //  Ensure that the user is permitted to download files
        //
        if (!isPermitted(wbs, null))
        {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        String fileType = request.getParameter("filetype");
        String dbidString = request.getParameter("newdbid");

        CoreNode currentLocation = wbs.getCurrentLocation();
        // Parse and lookup failures are thrown before the try below, so they leave unwrapped as
        // CJRuntimeException and the user is not notified.
        if (dbidString != null)
        {
            try
            {
                long dbid = Long.parseLong(dbidString);
                currentLocation = currentLocation.getSession().getNode(dbid);
            }
            catch (Exception e)
            {
                throw new CJRuntimeException("Invalid dbid for location: " + dbidString);
            }
        }

        try
        {
            Map<DownloadFileInfo.Status, List<DownloadFileInfo>> availableFiles =
                    DownloadFileInfo.retrieveFiles(fileType, true, wbs.getId(), currentLocation);

            //  Ensure there is at least one file and send the URL for how to get it.
            List<DownloadFileInfo> assignedFiles = availableFiles.get(DownloadFileInfo.Status.ASSIGNED);
            // An empty list notifies the user with a 404 text but sets no HTTP status and writes
            // no body.
            if (assignedFiles.size() < 1)
            {
                wbs.notifyUserOfError(2000, "HTTP Error (404) - File not found");
                return;
            }

            response.sendRedirect(assignedFiles.get(0).getDownloadUrl());
        }
        catch (CJException e)
        {
            // Both exception kinds notify the user with code 2000, then fail the request.
            wbs.notifyUserOfError(2000, "Unexpected failure of system file download by type: " + fileType + ". \n " + e.getMessage());
            throw new ServletException(e.getMessage(), e);
        }
        catch (CJRuntimeException e)
        {
            wbs.notifyUserOfError(2000, "Unexpected failure of system file download by type: " + fileType + ". \n " + e.getMessage());
            throw new ServletException(e.getMessage(), e);
        }
    }

}
