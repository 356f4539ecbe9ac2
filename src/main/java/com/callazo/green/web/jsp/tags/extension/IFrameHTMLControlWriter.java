/*
 * Renders a control as a script block followed by a hidden iframe. The script declares three
 * page-level JavaScript variables derived from the control id: the control's properties as JSON,
 * an augmentation manager built from its style and locale, and its translations. When the frame
 * loads, its onload handler makes it visible and calls the named function inside the frame with
 * those variables, the size and the id. It then registers the frame with window.AddOn. Both JSON
 * converters can be replaced through setters.
 */
package com.callazo.green.web.jsp.tags.extension;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.view.control.ControlStyleToJsonConverter;
import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.view.control.properties.ControlStorageToJsonConverter;
import com.callazo.green.addonsupport.web.WebContext;
import com.callazo.green.addonsupport.web.control.ControlDescription;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

public class IFrameHTMLControlWriter extends AbstractHTMLControlWriter {
    private ControlStyleToJsonConverter styleToJson = new ControlStyleToJsonConverter();
    private ControlStorageToJsonConverter storageToJson = new ControlStorageToJsonConverter();

    public IFrameHTMLControlWriter(String contextPath, Writer outputWriter) {
        super(contextPath, outputWriter);
    }

    public void writeIFrame(@NotNull ControlDescription controlDescription,
                            @NotNull String onLoadFunction, @NotNull String srcUrl, @NotNull WebContext context,
                            @NotNull Locale locale, @Nullable String translationsAsJson) throws IOException {
        // Converter failures surface as RuntimeException, not IOException, because the private
        // convertToJson helpers wrap JSONException.
        String propertiesJson = convertToJson(controlDescription.getControlStorage());
        String styleJson = convertToJson(controlDescription.getControlStyle()); // style properties
        String scrolling = "";
        if (isScrollingDisabled())
            scrolling = "scrolling='no'";

        // The URL first goes through the web context and is later appended after the context path
        // and a slash.
        srcUrl = context.createCompatibleUrl(srcUrl);

        // Every character other than ASCII letters, digits and underscore becomes an underscore,
        // so the id can serve as a JavaScript identifier. For example, the id ctl-1.a gives
        // ctl_1_a, ctl_1_a_settings and ctl_1_a_resources.
        String jsVar = controlDescription.getId().replaceAll("[^\\w]", "_");
        // This script must be written before the iframe, since the onload handler refers to these
        // variables by name. The locale is written through its toString, for example en_US.
        write("<script>\n" +
                "var " + jsVar + "_settings=" + propertiesJson + ";\n" +
                "var " + jsVar + "=window.AddOn.createControlAugmentationManager(" + styleJson + ", \"" + locale + "\");\n" +
                "var " + jsVar + "_resources=" + translationsAsJson + ";\n" +
                "</script>\n");

        // The function name and id are escaped for JavaScript string literals here. The whole
        // script is then escaped again for HTML below, because it sits inside a double-quoted
        // attribute.
        String onLoadScript = "this.style.visibility=\"visible\"; this.contentWindow[\"" + StringEscapeUtils.escapeJavaScript(onLoadFunction) + "\"](" + jsVar + "_settings," + controlDescription.getWidth() + "," + controlDescription.getHeight()  + "," + jsVar + "," + jsVar + "_resources,\"" + StringEscapeUtils.escapeJavaScript(controlDescription.getId()) + "\");window.AddOn.registerIFrameControl(this);";
        write(
                "<iframe id=\"" + StringEscapeUtils.escapeHtml(controlDescription.getId()) + "\" " +
                        "onload=\"" + StringEscapeUtils.escapeHtml(onLoadScript) + "\"");

        // The frame starts hidden and only the onload script makes it visible, so nothing shows
        // before it has loaded.
        write(" src='" + getContextPath() + "/" + srcUrl + "'" +
                " style='width: 100%; height: 100%; visibility:hidden;'" +
                " allowtransparency='true' " + scrolling + " frameborder='0'>" +
                "</iframe>");

    }

    private String convertToJson(@NotNull ControlStyle controlStyle) {
        try {
            return styleToJson.convertToJson(controlStyle);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private String convertToJson(@NotNull ControlStorage controlStorage) {
        try {
            return storageToJson.convertToJson(controlStorage);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true unconditionally, so scrolling='no' is added to every iframe.
     */
    private boolean isScrollingDisabled() {
        return true;
    }


    /**
     * Equality, hash code and text form all work by reflection over the object's fields, not over
     * any chosen subset.
     */
    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

    public void setStyleToJson(ControlStyleToJsonConverter styleToJson) {
        this.styleToJson = styleToJson;
    }

    public void setStorageToJson(ControlStorageToJsonConverter storageToJson) {
        this.storageToJson = storageToJson;
    }
}
