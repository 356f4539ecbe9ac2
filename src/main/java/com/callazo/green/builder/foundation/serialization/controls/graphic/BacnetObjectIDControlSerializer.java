/*
 * Converts a BACnet object ID control between its model object and a bacnet-object-id element in
 * the CJV namespace. serializeIn fills a control the caller has already created. It sets the
 * traits read from the element first, then the attributes, and ends by rendering a preview into
 * the graphic view. serializeOut builds a new element from the same fields and traits and reports
 * the control's version requirements to the OutSerializer. Both directions use the same attribute
 * names, so changing a name on one side means changing it on the other.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.BacnetObjectIDControl;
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

/** Serializer for the BacnetObjectID Control. */
public class BacnetObjectIDControlSerializer implements ControlSerializer {

    /**
     * Populates and returns the passed-in control rather than creating one. The view must be a
     * GraphicView and the control a BacnetObjectIDControl, or the casts throw ClassCastException.
     * The three boolean flags are read with false as the default.
     */
    @Override
    public Control serializeIn(Element e, View incomingView, InSerializer inSerializer,
                               Control control, Rectangle parentRegion, LanguageInfo lookup) {
        GraphicView graphicView = (GraphicView)incomingView;
        BacnetObjectIDControl bacnetObjectIDControl = (BacnetObjectIDControl)control;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(e, graphicView);
        bacnetObjectIDControl.setAssignedTraits(traits);
        bacnetObjectIDControl.setId(CJVSerializer.getAttributeValue(e, "id"));
        control.setLocked(CJVSerializer.getAttributeValue(e, "is-locked", false));
        bacnetObjectIDControl.setMicroblockPath(CJVSerializer.getAttributeValue(e, "expression"));
        bacnetObjectIDControl.setProperty(CJVSerializer.getAttributeValue(e, "property"));
        bacnetObjectIDControl.setEditable(CJVSerializer.getAttributeValue(e, "editable", false));
        bacnetObjectIDControl.setInstanceNumberOnly(CJVSerializer.getAttributeValue(e, "instance-only", false));

        // Rendering runs after every setter so the preview shows the values just read.
        bacnetObjectIDControl.renderPreview(graphicView);

        return(bacnetObjectIDControl);
    }

    /**
     * Returns a detached element and leaves graphicElement untouched, so the caller must attach
     * the result.
     */
    @Override
    public Element serializeOut(Element graphicElement, Control control, View view, OutSerializer outSerializer) {
        BacnetObjectIDControl bacnetObjectIDControl = (BacnetObjectIDControl)control;
        Element e = new Element("bacnet-object-id", CJVSerializer.XMLNS);

        CJVSerializer.setAttributeValue(e, "id", bacnetObjectIDControl.getId());
        CJVSerializer.setAttributeValue(e, "expression", bacnetObjectIDControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(e, "property", bacnetObjectIDControl.getProperty());
        CJVSerializer.setAttributeValue(e, "editable", bacnetObjectIDControl.isEditable());
        CJVSerializer.setAttributeValue(e, "instance-only", bacnetObjectIDControl.isInstanceNumberOnly());
        CJVSerializer.setAttributeValue(e, "is-locked", control.isLocked());

        Trait[] assignedTraits = control.getAssignedTraits();
        TraitDirectorsDirector.serializeOutTraits(e, assignedTraits);

        // Each write reports only this control's own version and minimum required version. How
        // these combine across many controls is decided inside OutSerializer.
        outSerializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        outSerializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return(e);
    }
}
