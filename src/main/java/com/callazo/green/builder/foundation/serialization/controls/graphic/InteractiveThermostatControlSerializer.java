/*
 * Converts an interactive thermostat control between the in-memory control object and its XML
 * element. Reading fills a control that the caller has already created. It takes the control's
 * traits and attributes from the element, then renders the control's preview in the graphic view.
 * Writing builds a new interactive-thermostat element from the same attributes and traits, then
 * passes the control's version data to the out serializer. Both directions use the same four
 * attribute names, so an element written here can be read back here.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.InteractiveThermostatControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;

import org.jdom.Element;

public class InteractiveThermostatControlSerializer implements ControlSerializer
{

    /**
     * The view must be a GraphicView and the control an InteractiveThermostatControl, or the casts
     * throw ClassCastException. The inSerializer, controlWindow and tabs parameters are not used.
     * Traits are read before any attribute, and the preview is rendered last, after every setter,
     * so that it reflects the values just read.
     */
    @Override
    public Control serializeIn(Element controllElement, View view, InSerializer inSerializer, Control control, Rectangle controlWindow, LanguageInfo tabs)
    {
        GraphicView graphicView = (GraphicView) view;
        InteractiveThermostatControl interactiveThermostatControl = (InteractiveThermostatControl) control;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controllElement, graphicView);
        interactiveThermostatControl.setAssignedTraits(traits);
        interactiveThermostatControl.setId(CJVSerializer.getAttributeValue(controllElement, "id"));
        // The call passes false as the default for is-locked. The names control and
        // interactiveThermostatControl refer to the same object, so setting the lock through
        // either one has the same effect.
        control.setLocked(CJVSerializer.getAttributeValue(controllElement, "is-locked", false));
        interactiveThermostatControl.setMicroblockPath(CJVSerializer.getAttributeValue(controllElement, "logistat-microblock"));
        // The stored type text is turned back into a Type by getThermostatType. serializeOut
        // writes that text with getValue, so the two calls must stay in agreement for a round
        // trip.
        interactiveThermostatControl.setType(InteractiveThermostatControl.Type.getThermostatType(CJVSerializer.getAttributeValue(controllElement, "type")));
        interactiveThermostatControl.renderPreview(graphicView);
        return interactiveThermostatControl;
    }

    /**
     * The controlsElement and view parameters are not used. The new element is returned
     * unattached, and the caller must add it to its parent.
     */
    @Override
    public Element serializeOut(Element controlsElement, Control control, View view, OutSerializer outSerializer)
    {
        InteractiveThermostatControl interactiveThermostatControl = (InteractiveThermostatControl) control;
        Element interactiveThermostatElement = new Element("interactive-thermostat", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(interactiveThermostatElement, "id", interactiveThermostatControl.getId());
        CJVSerializer.setAttributeValue(interactiveThermostatElement, "logistat-microblock", interactiveThermostatControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(interactiveThermostatElement, "type", interactiveThermostatControl.getType().getValue());
        CJVSerializer.setAttributeValue(interactiveThermostatElement, "is-locked", control.isLocked());
        TraitDirectorsDirector.serializeOutTraits(interactiveThermostatElement, control.getAssignedTraits());
        // Passes this control's feature version and minimum required version to the out
        // serializer. Every serializer in this package does this as its last step.
        outSerializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        outSerializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return interactiveThermostatElement;
    }
}
