/*
 * Serves a packet-capture file to the browser for download, or deletes it, depending on the
 * request. doGet requires a valid session, an active session and a specific functional privilege.
 * The requested path is acted on only if it equals one of the capture files that PacketCapture
 * lists for the session. Errors are reported to the user through the session's notification method
 * rather than in the response body. POST requests are handled the same way as GET.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.core.utility.PacketCapture;
import com.callazo.green.web.PlatformUserSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NetworkLogServlet extends ServletBase
{

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doGet(req, resp);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        boolean bDeveloper = false;
        WebBrowserSession wbs;
        try {
            // If there is no current session, the method returns without setting a status or
            // writing a body.
            wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(req);
        } catch (CJInvalidSessionException e) {
            return;
        }
        // The session must both hold the privilege and be active; otherwise the request gets a 401
        // and an error notification.
        boolean hasPriv = wbs.getOperator().hasFunctionalPrivilege(212);
        if(hasPriv && wbs.isActive())
        {
            String filename = req.getParameter("filename");
            String deleteString = req.getParameter("delete");

            // Without a filename the request does nothing and the response stays empty.
            if(filename != null)
            {
                File selectedFile = new File(filename);
                // The path is never opened or deleted unless it appears in the session's capture
                // list.
                if(isFilePathValid(selectedFile, wbs))
                {
                    if("true".equalsIgnoreCase(deleteString))
                    {
                        // The boolean result of delete is not checked, so the response is the same
                        // whether or not the file was removed.
                        selectedFile.delete();
                    }
                    else
                    {
                        resp.setHeader("Content-type", "application/x-download");
                        resp.setHeader("Content-disposition", "attachment;");
                        ServletOutputStream out = resp.getOutputStream();
                        // The requested path is read directly, which is why the capture-list check
                        // above must pass first.
                        getFile(filename, out);
                    }
                }
                else
                {
                    try {
                        wbs = (WebBrowserSession)PlatformUserSession.findCurrentSession(req);
                        wbs.notifyUserOfError(2007, "Access denied for ["+filename+"]. File path is outside of installation directory.");
                    } catch (CJInvalidSessionException e) {
                        return;
                    }
                }
            }
        }
        else
        {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            try {
                wbs = (WebBrowserSession)PlatformUserSession.findCurrentSession(req);
                wbs.notifyUserOfError(1014, "Current privileges do not allow access to this feature.");
            } catch (CJInvalidSessionException e) {
                return;
            }
        }
    }

    /**
     * Copies the file to the stream in 4096-byte chunks until read returns -1. The input is closed
     * in the finally block; the output stream is left open.
     */
    private void getFile(String filename, OutputStream os) throws IOException
    {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(filename));
            byte[] buf = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buf)) != -1) {
                os.write(buf, 0, bytesRead);
            }
        } finally {
            if (in != null) in.close();
        }
    }


    /**
     * Linear search using File.equals, which compares path strings without resolving them. For
     * example, "./a.pcap" does not match "a.pcap", and an empty capture list rejects every path.
     */
    private boolean isFilePathValid(File infile, WebBrowserSession wbs)
    {
        PacketCapture pcap = PacketCapture.getPacketCapture(wbs);
        List<File> capFiles = pcap.getCaptureFiles();
        for(File file: capFiles)
        {
            if(file.equals(infile))
            {
                return true;
            }
        }
        return false;
    }
}
