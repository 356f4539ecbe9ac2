/*
 * Stores and serves one report logo image under the system directory. uploadReportsLogo parses a
 * multipart request, checks each file part both decodes as an image and has an extension ImageIO
 * can read, empties the logo folder and writes the part under a timestamped name. getReportsLogo
 * later takes the first file listed in that folder and returns its relative path and scaled size
 * as JSON. Every method locates the folder through getReportsLogoFolder, and the
 * clean-before-write step is what lets the reader take the first entry.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.reports.enhancedreporting.formatter.Formatter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ReportsLogoUtility {
    private static final CJTrace trace = new CJTrace(ReportsLogoUtility.class);

    public static final String message = "message";
    public static final String REPORT_LOGO_FILE_NAME = "report_logo";
    public static final String REPORT_LOGO_FOLDER = "/life_sciences/report_logo";
    public static final String FWD_SLASH = "/";

    public static final String SUCCESS_MESSAGE = "Report logo uploaded successfully.";
    public static final String FAILED_MESSAGE = "Report logo upload Failed.";
    public static final String CORRUPTED_MESSAGE = "Corrupted_Image";
    public static final String SERVLET_ERROR_MESSAGE = "Sorry this Servlet only handles file upload request";
    public static final String CONNECTION_ERROR_LOGO_MESSAGE = "Connection failed when deleting the logo file ";


    public void uploadReportsLogo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (ServletFileUpload.isMultipartContent(request)){
            try {
                final List<FileItem> multiParts = new ServletFileUpload(
                        new DiskFileItemFactory()).parseRequest(request);
                final File reportsLogoFolder = getReportsLogoFolder();
                String name = "";
                for (FileItem item : multiParts) {
                    if (!item.isFormField()) {
                        String newFileName;
                        try {
                            // ImageIO.read returns null when no reader recognises the data, so
                            // flush() then throws and an unknown format is reported as corrupted
                            // just like unreadable bytes.
                            ImageIO.read(item.getInputStream()).flush();
                        } catch (Exception e) {
                            request.setAttribute( message, CORRUPTED_MESSAGE + e );
                            response.sendError(HttpServletResponse.SC_EXPECTATION_FAILED, CORRUPTED_MESSAGE);
                            return;
                        }

                        // Wrapping in File and taking getName() drops any directory part the
                        // client sent with the file name.
                        name = new File(item.getName()).getName();
                        // The extension is the text after the last dot, lowercased, so "Logo.PNG"
                        // gives "png" before it is checked against the reader suffixes.
                        String extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
                        if (!Arrays.asList(ImageIO.getReaderFileSuffixes()).contains(extension)) {
                            request.setAttribute( message, FAILED_MESSAGE );
                            response.sendError(HttpServletResponse.SC_EXPECTATION_FAILED, FAILED_MESSAGE);
                            return;
                        }
                        // The stored name joins the fixed prefix, the current epoch milliseconds
                        // and the original extension, e.g. "Logo.PNG" becomes report_logo followed
                        // by the millisecond count and ".png".
                        newFileName = REPORT_LOGO_FILE_NAME + new Date().getTime() + name.substring(name.lastIndexOf(".")).toLowerCase();

                        if (!new File(reportsLogoFolder.getAbsolutePath()).exists()) {
                            new File(reportsLogoFolder.getAbsolutePath()).mkdirs();
                        }
                        // The folder is emptied before each write, so with several file parts in
                        // one request only the last one written stays behind.
                        deleteReportsLogo();
                        item.write(new File(reportsLogoFolder.getAbsolutePath() + FWD_SLASH + newFileName));
                    }
                }
                // Success is reported even when the request held only form fields and nothing was
                // written.
                request.setAttribute( message, SUCCESS_MESSAGE );
                response.setContentType( "text/plain" );
                response.setCharacterEncoding("UTF-8");
                response.getWriter().write(SUCCESS_MESSAGE);
            } catch (Exception ex) {
                request.setAttribute( message,FAILED_MESSAGE + ex );
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
            }
        } else {
            request.setAttribute( message, SERVLET_ERROR_MESSAGE );
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, SERVLET_ERROR_MESSAGE);
        }
    }

    public File getReportsLogoFolder() {
        String webRootDir = CoreProduct.getSystemDir().getPath();
        File reportLogoFolderPath = new File(webRootDir, REPORT_LOGO_FOLDER);
        return reportLogoFolderPath;
    }

    public void deleteReportsLogo() {
        try {
            File reportsLogoFolder = getReportsLogoFolder();
            FileUtils.cleanDirectory(reportsLogoFolder);
        } catch (Exception ex) {
            trace.error(CONNECTION_ERROR_LOGO_MESSAGE, ex);
        }
    }

    public JSONObject getReportsLogo() {
        File reportsLogoFolder = getReportsLogoFolder();
        // The system directory's own name becomes a path segment of the logo URL built below.
        String dbName = CoreProduct.getSystemDir().getName();
        File file = new File(reportsLogoFolder.getAbsolutePath());
        JSONObject fileJsonObject = new JSONObject();

        String logoPath = "";
        String logoName = "";
        if( file.exists()){
            try {
                // A missing or empty folder skips this block and leaves the returned JSON object
                // empty.
                if ( file.list().length > 0 ) {
                    logoName = file.list()[0];
                    logoPath = "../../../../" + dbName + REPORT_LOGO_FOLDER + FWD_SLASH + logoName;

                    File logo = new File(CoreProduct.getSystemDir().getPath() + REPORT_LOGO_FOLDER + FWD_SLASH + logoName);
                    BufferedImage logoImage = ImageIO.read(logo);
                    // The image size is scaled against a 100 by 100 bound, and that width and
                    // height are sent with the path.
                    Dimension logoDimension = Formatter.getScaledLogoDimension(logoImage, new Dimension(100, 100));

                    fileJsonObject.put("logoPath", logoPath);
                    fileJsonObject.put("logoWidth", logoDimension.getWidth());
                    fileJsonObject.put("logoHeight", logoDimension.getHeight());
                }

            } catch (Exception ex) {
                trace.error(CONNECTION_ERROR_LOGO_MESSAGE, ex);
            }
        }

        return fileJsonObject;
    }
}
