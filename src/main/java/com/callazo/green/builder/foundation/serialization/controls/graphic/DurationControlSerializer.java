/*
 * Maps a duration control to and from a duration element in the CJV namespace. Reading fills an
 * existing DurationControl with traits, id, lock state, expression, property, the editable,
 * show-hours and show-seconds flags, and a scaling factor built from its text form, then renders
 * the preview. Writing emits the same attributes, turning the scaling factor back into its
 * abbreviation. It then adds the traits and reports the version requirements to the OutSerializer.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.DurationControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.ScalingFactor;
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

/** Serializer for the CJV Duration Control. */
public class DurationControlSerializer implements ControlSerializer {

    /**
     * Works on the passed-in control, and the casts require a GraphicView and a DurationControl.
     * Only the boolean attributes carry a default, which is false.
     */
    @Override
    public Control serializeIn(Element e, View incomingView, InSerializer inSerializer,
                               Control control, Rectangle parentRegion, LanguageInfo lookup) {
        GraphicView graphicView = (GraphicView)incomingView;
        DurationControl durationControl = (DurationControl)control;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(e, graphicView);
        durationControl.setAssignedTraits(traits);
        durationControl.setId(CJVSerializer.getAttributeValue(e, "id"));
        control.setLocked(CJVSerializer.getAttributeValue(e, "is-locked", false));
        // The scaling-factor text is read without a default and turned into a ScalingFactor by
        // scalingFactorFactory. serializeOut fills the same attribute from getAbbreviation, so the
        // two must agree on the text form for a round trip to work.
        ScalingFactor scalingFactor = ScalingFactor.scalingFactorFactory(CJVSerializer.getAttributeValue(e, "scaling-factor"));
        durationControl.setScalingFactor(scalingFactor);
        durationControl.setMicroblockPath(CJVSerializer.getAttributeValue(e, "expression"));
        durationControl.setProperty(CJVSerializer.getAttributeValue(e, "property"));
        durationControl.setEditable(CJVSerializer.getAttributeValue(e, "editable", false));
        // show-hours and show-seconds are independent flags, and each is read with false as the
        // default.
        durationControl.setShowHours(CJVSerializer.getAttributeValue(e, "show-hours", false));
        durationControl.setShowSeconds(CJVSerializer.getAttributeValue(e, "show-seconds", false));

        // Rendering comes after all the setters so the preview uses the scaling factor and flags
        // just read.
        durationControl.renderPreview(graphicView);

        return(durationControl);
    }

    @Override
    public Element serializeOut(Element graphicElement, Control control, View graphicView, OutSerializer outSerializer) {
        DurationControl durationControl = (DurationControl)control;

        Element e = new Element("duration", CJVSerializer.XMLNS);

        CJVSerializer.setAttributeValue(e, "id", durationControl.getId());
        CJVSerializer.setAttributeValue(e, "expression", durationControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(e, "property", durationControl.getProperty());
        CJVSerializer.setAttributeValue(e, "editable", durationControl.isEditable());
        CJVSerializer.setAttributeValue(e, "show-hours", durationControl.isShowHours());
        CJVSerializer.setAttributeValue(e, "show-seconds", durationControl.isShowSeconds());
        // getScalingFactor must return a non-null value here, otherwise the getAbbreviation call
        // throws NullPointerException.
        CJVSerializer.setAttributeValue(e, "scaling-factor", durationControl.getScalingFactor().getAbbreviation());
        CJVSerializer.setAttributeValue(e, "is-locked", control.isLocked());

        Trait[] assignedTraits = control.getAssignedTraits();
        TraitDirectorsDirector.serializeOutTraits(e, assignedTraits);

        // Passes the control's version and minimum required version to the OutSerializer once the
        // element is built.
        outSerializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        outSerializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return(e);
    }

}
