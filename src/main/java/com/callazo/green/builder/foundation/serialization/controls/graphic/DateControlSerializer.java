/*
 * Reads and writes the date control as a date element in the CJV namespace. Input assigns traits
 * to an existing DateControl, then the id, lock state, expression, property, editable flag and
 * day-of-week flag, and finally renders its preview. Output writes the same attributes and traits
 * into a new element and passes the control's version data to the OutSerializer.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.DateControl;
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

/** Serializer for the CJV Date Control. */
public class DateControlSerializer implements ControlSerializer {

    /**
     * The caller supplies the control to fill. A view that is not a GraphicView or a control that
     * is not a DateControl fails the cast. Boolean attributes are read with false as the default.
     */
    @Override
    public Control serializeIn(Element e, View incomingView, InSerializer inSerializer,
                               Control control, Rectangle parentRegion, LanguageInfo lookup) {
        GraphicView graphicView = (GraphicView)incomingView;
        DateControl dateControl = (DateControl)control;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(e, graphicView);
        dateControl.setAssignedTraits(traits);
        dateControl.setId(CJVSerializer.getAttributeValue(e, "id"));
        control.setLocked(CJVSerializer.getAttributeValue(e, "is-locked", false));
        dateControl.setMicroblockPath(CJVSerializer.getAttributeValue(e, "expression"));
        dateControl.setProperty(CJVSerializer.getAttributeValue(e, "property"));
        dateControl.setEditable(CJVSerializer.getAttributeValue(e, "editable", false));
        // The has-day-of-week attribute maps to setDayOfWeekShown here and is written back from
        // isDayOfWeekShown, so both methods must keep using the same attribute name.
        dateControl.setDayOfWeekShown(CJVSerializer.getAttributeValue(e, "has-day-of-week", false));

        // This is the last step, so the preview is drawn with all properties in place.
        dateControl.renderPreview(graphicView);

        return(dateControl);
    }

    @Override
    public Element serializeOut(Element graphicElement, Control control, View graphicView, OutSerializer outSerializer) {
        DateControl dateControl = (DateControl)control;

        // The tag is fixed as date, whereas the droplist serializer takes its tag from the
        // control's name.
        Element e = new Element("date", CJVSerializer.XMLNS);

        CJVSerializer.setAttributeValue(e, "id", dateControl.getId());
        CJVSerializer.setAttributeValue(e, "expression", dateControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(e, "property", dateControl.getProperty());
        CJVSerializer.setAttributeValue(e, "editable", dateControl.isEditable());
        CJVSerializer.setAttributeValue(e, "has-day-of-week", dateControl.isDayOfWeekShown());
        CJVSerializer.setAttributeValue(e, "is-locked", control.isLocked());

        Trait[] assignedTraits = control.getAssignedTraits();
        TraitDirectorsDirector.serializeOutTraits(e, assignedTraits);

        // Reports this control's version and minimum required version to the OutSerializer once
        // the element is complete.
        outSerializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        outSerializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return(e);
    }

}
