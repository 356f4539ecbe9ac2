/*
 * Builds the JSON request that every renderer sends to the rendering server, after checking the
 * preview size. Subclasses implement getPreviewImage and call createJsonRequest with their own
 * PreviewType. The page URL in the request points at the local extension server, whose port comes
 * from HtmlExtensionServer. jsonData is parsed and embedded as a JSON object, not as a quoted
 * string.
 */
package com.callazo.green.common.htmlrenderer;

import com.callazo.green.common.htmlrenderer.extensionserver.HtmlExtensionServer;

import java.awt.Dimension;
import java.awt.Image;
import java.io.StringWriter;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Abstract parent class for html- renderers.
 * This class contains code that are common for all renderers.
 */
public abstract class HtmlRenderer {

    public abstract Image getPreviewImage(@NotNull String htmlUrl, @NotNull String jsFunctionToCall, @NotNull String jsonData, @NotNull Dimension size) throws HtmlRendererException;


    protected String createJsonRequest(@NotNull String htmlUrl, @NotNull String jsFunctionToCall, @NotNull String jsonData, @NotNull PreviewType previewType, @NotNull Dimension size)
            throws InvalidRequestParamException {
        // The size is checked before anything is written, so (0,100) fails without producing a
        // partial request.
        validateSize(size);

        StringWriter stringWriter = new StringWriter();
        JSONWriter jsonWriter = new JSONWriter(stringWriter);

        try {
            jsonWriter.object();
            jsonWriter.key("url").value(getFullUrl(htmlUrl));
            jsonWriter.key("functionToCall").value(jsFunctionToCall);
            // Malformed jsonData makes JSONObject throw JSONException, which is rethrown as
            // InvalidRequestParamException.
            jsonWriter.key("optionsToPass").value(new JSONObject(jsonData));
            jsonWriter.key("responseType").value(previewType);
            jsonWriter.key("width").value(size.width);
            jsonWriter.key("height").value(size.height);
            jsonWriter.endObject();

            return stringWriter.toString();
        } catch (JSONException e) {
            throw new InvalidRequestParamException("Failed to parse json data - " + e.getMessage());
        }
    }

    
    private String getFullUrl(String htmlUrl) {
        return "http://127.0.0.1:" + HtmlExtensionServer.getExtensionServerPort() + "/" + htmlUrl;
    }

    
    private void validateSize(Dimension size) throws InvalidRequestParamException {
        if (size.width <= 0 || size.height <= 0) {
            throw new InvalidRequestParamException("Invalid preview image size (" + size.width + "," + size.height + ")");
        }
    }
}
