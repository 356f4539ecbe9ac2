/*
 * Serves one PNG from ImageHelper.LICENSE_DIR, named by the request's path info, and streams its
 * bytes straight to the response. A missing file, a name without the .png suffix or a file outside
 * that directory itself gets 404.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.web.util.ImageHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that dumps the requested PNG image file located directly in
 * the licensing directory <code>ImageHelper.LICENSE_DIR</code>
 */
public class LogoFileServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String pathInfo = req.getPathInfo();
        File logoFile = new File(ImageHelper.LICENSE_DIR, pathInfo);
        // The parent check accepts only files directly inside LICENSE_DIR: "/logo.png" has
        // LICENSE_DIR as its parent, but "/sub/logo.png" has parent LICENSE_DIR/sub and gets 404.
        if (!logoFile.exists() || !pathInfo.endsWith(".png") || !logoFile.getParentFile().equals(ImageHelper.LICENSE_DIR))
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        else
        {
            resp.setContentType("image/png");
            ServletOutputStream outputStream = resp.getOutputStream();
            Files.copy(logoFile.toPath(), outputStream);
        }
    }
}
