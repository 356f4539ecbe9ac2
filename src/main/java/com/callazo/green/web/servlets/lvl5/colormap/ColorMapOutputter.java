package com.callazo.green.web.servlets.lvl5.colormap;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Where ColorMapImageUpdater writes a recoloured image: the servlet response (headers, content
 * type and body). A seam so the updater can be tested without a servlet container.
 */
public class ColorMapOutputter {

    private final HttpServletResponse response;

    public ColorMapOutputter(HttpServletResponse response) {
        this.response = response;
    }

    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    /**
     * Per the servlet API, headers and content type must be set before the body is committed, and
     * getWriter cannot be used on the same response after this.
     */
    public OutputStream getOutputStream() throws IOException {
        return response.getOutputStream();
    }
}
