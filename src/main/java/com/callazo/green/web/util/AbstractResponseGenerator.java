/*
 * Base for objects that write a servlet response: subclasses supply the content, header, body and
 * footer writers and may fill the list returned by getList, which is null until they do. create
 * only checks that the session's client profile can be found, then always delegates to
 * ResponseGeneratorHtml.create.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.util.html.ResponseGeneratorHtml;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This abstract class provides the core functions for the ResponseGenerator rendering objects.
 */
public abstract class AbstractResponseGenerator {
    protected AbstractContentList list = null;


    public abstract void sendContent(String title);

    public abstract void sendHeader();

    public abstract void sendBody();

    public abstract void sendFooter();

    public static AbstractResponseGenerator create(HttpServletRequest req, HttpServletResponse resp) throws IOException, UnsupportedEncodingException, CJInvalidSessionException, ServletException {
        ClientProfile uiType = UIDetective.getUserAgentProfile(req.getSession());

        if (uiType == null) {
            throw new ServletException("Can't determine UI type");
        }

        return ResponseGeneratorHtml.create(req, resp);
    }

    protected static PrintWriter createWriter(HttpServletResponse resp) throws IOException, UnsupportedEncodingException {
        try {
            // Writes UTF-8 over the raw output stream. If the servlet API refuses with
            // IllegalStateException, as it does once getWriter has been called, the response's own
            // writer is used with its encoding.
            return new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF8"));
        } catch (IllegalStateException ex) {
            return resp.getWriter();
        }
    }

    public AbstractContentList getList() {
        return this.list;
    }
}
