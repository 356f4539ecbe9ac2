/*
 * Renders an add-on widget as an inline script followed by one HTML element that binds itself to
 * that script on creation. writeWidget drives both halves: bindWidgetBefore declares a JavaScript
 * variable, named from the control id, that holds an augmentation manager built from the control
 * style as JSON, and getHtml writes the element whose on-create attribute calls that variable's
 * bind. The script must come first so the variable exists when the element is created. Attribute
 * names and values, tag names and CSS values all pass through escapeForHtml.
 */
package com.callazo.green.web.jsp.tags.extension.widgets;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.view.control.ControlStyleToJsonConverter;
import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.view.control.properties.PropertyVisitor;
import com.callazo.green.addonsupport.web.control.ControlDescription;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.jsp.tags.extension.AbstractHTMLControlWriter;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

public class WidgetHtmlWriter extends AbstractHTMLControlWriter {
    /**
     * Shared by every instance and used only to turn a ControlStyle into the JSON passed to
     * createControlAugmentationManager.
     */
    public static final ControlStyleToJsonConverter styleToJson = new ControlStyleToJsonConverter();
    public WidgetHtmlWriter(String contextPath, Writer outputWriter) {
        super(contextPath, outputWriter);
    }

    /**
     * Writes the script before the element because the element's on-create handler refers to the
     * variable the script declares.
     */
    public void writeWidget(@NotNull String name, @NotNull String htmlContent, @NotNull Map<String,String> attributes, @NotNull ControlDescription controlDescription, @NotNull String resourceJson) throws IOException {
        write(bindWidgetBefore(controlDescription, resourceJson));
        write(getHtml(name, htmlContent, attributes, controlDescription));
    }


    /**
     * Builds the tag as start tag with id and on-create, then caller attributes, then the style
     * attribute, then '>', the raw htmlContent and the closing tag; htmlContent is not escaped.
     */
    private String getHtml(@NotNull String name, @NotNull String htmlContent, @NotNull Map<String,String> attributes, @NotNull ControlDescription controlDescription){
        String html =
                getStartTag(name, controlDescription.getId())
                        + getMapAsHtmlAttributes(attributes)
                        + getStyleAsHtml(controlDescription)
                        + getStartTagEnd()
                        + htmlContent
                        + getEndTag(name);


        return html;
    }

    private String bindWidgetBefore(@NotNull ControlDescription controlDescription, String resourceJson) {

        // Replaces every non-word character with an underscore, e.g. id "main-panel.1" gives
        // "main_panel_1"; getStartTag repeats this exact rule, so the two must change together or
        // the element will call an undeclared variable.
        String jsVar = controlDescription.getId().replaceAll("[^\\w]","_");
        String styleJson = getStyleAsJson(controlDescription.getControlStyle());


        // resourceJson is placed into the script as given, after the manager variable, as the
        // second argument of bindToView.
        return "<script>\n" +
                "  var " + jsVar +  " = window.AddOn.createControlAugmentationManager(" + styleJson+ ");\n" +
                "  " + jsVar +".bind = function(elem){\n" +
                "    elem.bindToView(" + jsVar + ", " + resourceJson +");\n" +
                "  };\n" +
                "</script>";
    }

    private String getStyleAsJson(@NotNull ControlStyle controlStyle) {

        try {
            return styleToJson.convertToJson(controlStyle);
        } catch (JSONException e) {
            // A style that cannot be converted stops the whole widget write with an unchecked
            // exception instead of emitting a partial script.
            throw new RuntimeException(e);
        }
    }

    private String getStartTagEnd() {
        return ">";
    }

    private String getStartTag(String name, String id) {
        String jsVar = id.replaceAll("[^\\w]","_");
        return "<" + escapeForHtml(name) +" id=\"" + escapeForHtml(id) + "\" on-create=\"" + escapeForHtml(jsVar) + ".bind(this)\" "+ " "; // on-create binds the element through the script variable written in bindWidgetBefore
    }

    private String getEndTag(String name){
        return "</" + escapeForHtml(name) + ">";
    }


    protected String getStorageAsHtmlAttributes(ControlStorage storage) {
        AttributeBuilder attributeBuilder = new AttributeBuilder();
        storage.visitProperties(attributeBuilder);
        return attributeBuilder.toString();
    }

    /**
     * Each entry becomes key="value" followed by a space, so consecutive attributes stay
     * separated; an empty map yields an empty string.
     */
    protected String getMapAsHtmlAttributes(Map<String, String> attributes) {

        StringBuilder htmlAttributes = new StringBuilder();

        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            htmlAttributes
                    .append(escapeForHtml(entry.getKey()))
                    .append("=\"")
                    .append(escapeForHtml(entry.getValue()))
                    .append("\" ");
        }

        return htmlAttributes.toString();
    }

    /**
     * Width and height are always emitted because an int always gives a non-empty value, even 0px;
     * the other properties appear only when set, e.g. width 200, height 30 and bold only gives
     * style="width: 200px; height: 30px; font-weight: bold; ".
     */
    protected String getStyleAsHtml(ControlDescription control) {
        ControlStyle controlStyle = control.getControlStyle();
        Color color = controlStyle.getForegroundColor();
        Font font = controlStyle.getFont();
        int width = control.getWidth();
        int height = control.getHeight();
        return "\n   style=\"" +
                getStyle("width", width + "px") +
                getStyle("height", height + "px") +
                getStyle("font-family", font != null ? font.getName() : null) +
                getStyle("font-size", controlStyle.getFontSize() > 0 ? controlStyle.getFontSize() + "px" : null) +
                getStyle("color", color != null ? "rgb(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")" : null) +
                getStyle("font-weight", controlStyle.isBold() ? "bold" : null) +
                getStyle("font-style", controlStyle.isItalic() ? "italic" : null) +
                getStyle("text-decoration", controlStyle.isUnderlined() ? "underline" :  null) +
                "\" ";
    }


    /**
     * Null or empty values drop the whole declaration, which is how optional style properties are
     * skipped.
     */
    private String getStyle(String style, String value) {
        if (value != null && !value.isEmpty())
            return style + ": " + escapeForHtml(value) + "; ";
        else {
            return "";
        }
    }

    protected String escapeForHtml(String string) {
        return CJIO.html(string);
    }

    protected String escapeForJs(String string) {
        return CJIO.js(string);
    }

    /**
     * Collects storage properties as HTML attributes while the storage visits them; the resource
     * begin and end callbacks do nothing.
     */
    private class AttributeBuilder implements PropertyVisitor {
        private final StringBuilder attributes;

        AttributeBuilder() {
            attributes = new StringBuilder();
        }

        public String toString() {
            return attributes.toString();
        }

        public void visitProperty(String propertyID, String value) {
            addAttribute(propertyID, value);
        }

        public void beginVisitingResources() {
        }

        public void endVisitingResources() {
        }

        /**
         * Only the resource's data name becomes the attribute value; the byte content is not
         * written.
         */
        public void visitResource(String propertyID, String dataName, byte[] data) {
            addAttribute(propertyID, dataName);
        }

        private void addAttribute(String propertyID, String dataName) {
            attributes.append(escapeForHtml(propertyID))
                    .append("=\"")
                    .append(escapeForHtml(dataName))
                    .append("\"");
        }
    }
}
