/*
 * Converts a web-app content control to and from XML: size, lock flag, add-on name, content URL,
 * an optional alternate location, a list of name/value add-on parameters, and traits. serializeIn
 * writes these onto the passed control and picks the location mode by whether a "location"
 * attribute exists. It then renders a preview before returning the control. serializeOut mirrors
 * this, writing "location" only in Alternate mode so the presence test on reading recovers the
 * same mode. It writes one "addon-parameter" child per pair before the traits and the version
 * reporting.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.WebAppContentControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

import static com.callazo.green.builder.foundation.serialization.CJVSerializer.XMLNS;
import static com.callazo.green.builder.foundation.serialization.CJVSerializer.getAttributeValue;
import static com.callazo.green.builder.foundation.serialization.CJVSerializer.setAttributeValue;

/**
 * Holds no fields; all work is done on the method arguments.
 */
public class WebAppContentControlSerializer implements ControlSerializer {
    /**
     * Requires a GraphicView and a WebAppContentControl, or the casts throw ClassCastException;
     * parentRegion and lookup are not used.
     */
    @Override
    public Control serializeIn(Element controlElement,
                               View incomingView,
                               InSerializer serializer,
                               Control control,
                               Rectangle parentRegion, LanguageInfo lookup) {
        GraphicView view = (GraphicView) incomingView;
        WebAppContentControl webAppContentControl = (WebAppContentControl) control;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
        webAppContentControl.setAssignedTraits(traits);
        webAppContentControl.setId(getAttributeValue(controlElement, "id"));

        // Only the size is replaced: the new Rectangle reuses the control's current location, e.g.
        // a control at (10,20) read with width=300 height=150 ends up at (10,20) sized 300x150.
        int width = getAttributeValue(controlElement, "width", 200);
        int height = getAttributeValue(controlElement, "height", 200);
        webAppContentControl.setBounds(new Rectangle(webAppContentControl.getBounds().getLocation(),
                                                     new Dimension(width, height)));
        control.setLocked(getAttributeValue(controlElement, "is-locked", false));

        // JDOM returns the "" default when the attribute is absent, so the add-on name and content
        // path handed on here are never null.
        String name = controlElement.getAttributeValue("addon", "");
        webAppContentControl.setWebAppContentName(name);

        String path = controlElement.getAttributeValue("url", "");
        webAppContentControl.setContentPath(path);

        // Presence alone selects the mode: any location attribute, even an empty one, means
        // Alternate, and its absence means Attached.
        Attribute alternateLocationAttribute = controlElement.getAttribute("location");
        if (alternateLocationAttribute != null) {
            String alternateLocation = alternateLocationAttribute.getValue();
            webAppContentControl.setAlternateLocation(alternateLocation);
            webAppContentControl.setWebAppLocation(WebAppContentControl.WebAppLocation.Alternate);
        } else {
            webAppContentControl.setWebAppLocation(WebAppContentControl.WebAppLocation.Attached);
        }

        // Pairs are appended to the Parameters object the control already returns, not to a fresh
        // one, and that object is then set back.
        WebAppContentControl.Parameters parameters = webAppContentControl.getParameters();

        // Each addon-parameter child becomes one pair, in document order; a missing name or value
        // becomes "".
        List<Element> parameterNodes = controlElement.getChildren("addon-parameter", CJVSerializer.XMLNS);
        for (Element parameterNode : parameterNodes) {
            String parameterName = parameterNode.getAttributeValue("name", "");
            String value = parameterNode.getAttributeValue("value", "");
            parameters.add(new WebAppContentControl.Parameters.NameValuePair(parameterName, value));
        }

        webAppContentControl.setParameters(parameters);
        webAppContentControl.renderPreview(view);
        return webAppContentControl;
    }

    /**
     * Returns a new element that is not added to parent; the view argument is not used.
     */
    @Override
    public Element serializeOut(Element parent, Control control, View incomingView, OutSerializer serializer) {
        WebAppContentControl webAppContentControl = (WebAppContentControl) control;

        Element controlElement = new Element(control.getName(), XMLNS);
        setAttributeValue(controlElement, "id", webAppContentControl.getId());

        final int width = control.getBounds().width;
        final int height = control.getBounds().height;
        setAttributeValue(controlElement, "width", width);
        setAttributeValue(controlElement, "height", height);

        // Save locked attribute
        setAttributeValue(controlElement, "is-locked", control.isLocked());

        setAttributeValue(controlElement, "addon", webAppContentControl.getWebAppContentName());
        setAttributeValue(controlElement, "url", webAppContentControl.getContentPath());
        // location is written only in Alternate mode, which is exactly what serializeIn tests for
        // to restore that mode.
        if (webAppContentControl.getWebAppLocation() == WebAppContentControl.WebAppLocation.Alternate) {
            setAttributeValue(controlElement, "location", webAppContentControl.getAlternateLocation());
        }
        List<WebAppContentControl.Parameters.NameValuePair> nameValuePairs = webAppContentControl.getParameters().getNameValuePairs();

        // Parameters are written in list order as addon-parameter children that carry only name
        // and value attributes.
        for (WebAppContentControl.Parameters.NameValuePair nameValuePair : nameValuePairs) {
            Element parameterElement = new Element("addon-parameter", XMLNS);
            setAttributeValue(parameterElement, "name", nameValuePair.getName());
            setAttributeValue(parameterElement, "value", nameValuePair.getValue());
            controlElement.addContent(parameterElement);
        }


        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());

        // Record the version of this version bound object
        serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());
        return controlElement;
    }
}
