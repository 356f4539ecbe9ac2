/*
 * Hands uploads to an UploadHandler whose class is named by the "handler" init parameter and
 * created once in init. GET and POST each build an UploadRequest, ask the handler whether the
 * session may upload the file type, then either resume a confirmed upload or parse a new one with
 * the type's CJFileHelper, and pass the parameters and directory to performUpload. The handler's
 * UploadResponse is either forwarded to its URL or written as HTML. When any exception occurs the
 * temp directory is deleted, and a FileUploadException is logged and answered with an error
 * response pointing back to the upload page.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

/**
 * Upload servlet that passes uploaded files to the UploadHandler
 * named by the "handler" init parameter.
 */
public class UploadServlet extends ServletBase {

    private UploadHandler handler;
    private static final CJTrace trace = new CJTrace(UploadServlet.class);

    public UploadServlet() {
    }

    @Override
    public void init() throws ServletException {
        ServletConfig config = getServletConfig();
        String handlerName = config.getInitParameter("handler");
        if (handlerName == null) {
            throw new ServletException("handler missing");
        }
        try {
            // The class needs a public no-argument constructor, and any failure here makes init
            // fail.
            handler = (UploadHandler) Class.forName(handlerName).newInstance();
        } catch (Exception e) {
            if (trace.general) {
                trace.error(e.getMessage(), e);
            }
            throw new ServletException(e.getMessage(), e);
        }
    }

    protected UploadHandler getHandler() {
        return handler;
    }

    /**
     * Lets the handler be set directly, without going through init.
     */
    protected void setHandler(UploadHandler handler) {
        this.handler = handler;
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // An invalid or missing wbs is reported as a ServletException.
            processUpload(new UploadRequest(trace, req), req, resp);
        } catch (CJInvalidSessionException e) {
            throw new ServletException(e);
        }
    }

    public void processUpload(UploadRequest uploadRequest, HttpServletRequest req,
                              HttpServletResponse resp) throws ServletException  {
        WebBrowserSession wbs = uploadRequest.getWbs();
        try {
            CJFileType fileType = uploadRequest.getFileType();
            if (!handler.isPermitted(wbs, fileType)) {
                // Refused requests get a bare 401 with no body.
                resp.setStatus(401);
                return;
            }
            if (uploadRequest.isConfirmed()) {
                // When the confirmed upload cannot be resumed, nothing is written and the
                // container's default response goes out.
                if (uploadRequest.processConfirmedUpload()) {
                    UploadResponse response = handler.performUpload(uploadRequest.getParameters(),
                            wbs,
                            uploadRequest.getDir());
                    handleResponse(response, req, resp);
                }
            } else {
                // Without a file type there is no helper, so no size, content-type or content
                // checks run and only one file is allowed.
                CJFileHelper fileHelper = fileType != null ? fileType.getHelper() : null;
                uploadRequest.upload(fileHelper);
                UploadResponse response = handler.performUpload(uploadRequest.getParameters(), wbs,
                        uploadRequest.getDir());
                handleResponse(response, req, resp);
            }
        } catch (FileUploadException e) {
            // In confirmed mode getDir is the resumed directory, so it is deleted too.
            deleteTempDir(uploadRequest);
            UploadResponse response = new UploadResponse();
            response.setMessage(e.getMessage());
            response.setError(true);
            // Carries parameters back to the form: with copyonly=true and folder=12 the URL ends
            // "?wbs=7&copyonly=true&folder=12" when the wbs id is 7.
            String url = "/_common/lvl5/util/uploadfile.jsp?wbs=" + wbs.getId() +
                    propagateParam(uploadRequest, "copyonly") +
                    propagateParam(uploadRequest, "multiple") +
                    propagateParam(uploadRequest, "folder") +
                    propagateParam(uploadRequest, "affectall");
            response.setUrl(url);
            try {
                File tempFile = uploadRequest.getFile();
                // "?" is logged when no file was written.
                String fileName = tempFile == null ? "?" : tempFile.getName();
                FileLogger logger = FileLogger.getLogger(FileLogger.WEB);
                logger.println("Invalid upload request from '" + req.getRemoteAddr() + "' file '" + fileName + "' : " + e.getMessage());
                handleResponse(response, req, resp);
            } catch (IOException ioe) {
                throw new ServletException(ioe);
            }
        } catch (Exception e) {
            // Any other failure, including one thrown by the handler, also removes the temp
            // directory before being rethrown.
            deleteTempDir(uploadRequest);
            throw new ServletException(e);
        }
    }

    private static String propagateParam(UploadRequest uploadRequest, String paramName) {
        String copyonly = uploadRequest.getParameters().get(paramName);
        // The value is appended exactly as stored, and an absent parameter adds nothing.
        if (copyonly != null) return "&" + paramName + "=" + copyonly;
        return "";
    }

    private void deleteTempDir(UploadRequest uploadRequest) {
        File tempDir = uploadRequest.getDir();
        if (tempDir != null) {
            CJFileUtils.deleteDirectory(uploadRequest.getDir());
        }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    private void handleResponse(UploadResponse response, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A redirect response is a server-side forward of this same request, with the response
        // object in the upload_response attribute.
        if (response.isRedirect()) {
            req.setAttribute("upload_response", response);
            req.getRequestDispatcher(response.getUrl()).forward(req, resp);
        } else {
            resp.setContentType("text/html");
            PrintWriter writer = resp.getWriter();
            writer.write(response.getContent());
            writer.flush();
        }
    }

    private File getTempBaseDir() {
        return new File(CJProductDirectories.getBaseDir(), "temp");
    }
}
