/*
 * Base for writers that emit HTML for controls: it keeps the web context path for subclasses to
 * put in front of URLs, and sends strings or JSON objects straight to one shared Writer.
 */
package com.callazo.green.web.jsp.tags.extension;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractHTMLControlWriter {
    private String contextPath;
    protected Writer outputWriter;

    public AbstractHTMLControlWriter(String contextPath, Writer outputWriter) {
        this.contextPath = contextPath;
        this.outputWriter = outputWriter;
    }

    protected String getContextPath() {
        return contextPath;
    }

    protected void write(String s) throws IOException {
        outputWriter.write(s);
    }

    protected void write(JSONObject o) throws IOException {
        try {
            o.write(outputWriter);
        } catch (JSONException e) {
            // JSONException is wrapped so that callers handle a single checked exception type for
            // any output failure.
            throw new IOException(e);
        }
    }

}
