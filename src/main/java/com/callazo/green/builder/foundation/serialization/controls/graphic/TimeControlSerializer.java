package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.TimeControl;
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

/**
 * Serializes time controls in and out.
 *
 */
public class TimeControlSerializer implements ControlSerializer {

    /**
     * Serializes a Time control in.
     * @param controlElement The Element to be serialized into a control.
     * @param incomingView Our view that is used to read in traits.
     * @param control The control to be filled in.
     * @param parentRegion The region that the Time control resides in.
     * @return A control of type TimeControl based upon the provided Element.
     */
    @Override
    public Control serializeIn(Element controlElement, View incomingView, InSerializer ignored,
                                                Control control, Rectangle parentRegion, LanguageInfo language) {
        // The view must be a GraphicView and the control a TimeControl, already created by the
        // caller; this method only fills it in.
        GraphicView view = (GraphicView) incomingView;
        TimeControl timeControl = (TimeControl) control;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
        timeControl.setAssignedTraits(traits);

        timeControl.setId(controlElement.getAttributeValue("id"));
        control.setLocked(CJVSerializer.getAttributeValue(controlElement, "is-locked", false));
        timeControl.setMicroblockPath(CJVSerializer.getAttributeValue(controlElement, "expression"));

        timeControl.setProperty(CJVSerializer.getAttributeValue(controlElement, "property"));
        timeControl.setEditable(CJVSerializer.getAttributeValue(controlElement, "editable", false));
        // A missing time-format means display format 0.
        timeControl.setDisplayFormat(CJVSerializer.getAttributeValue(controlElement, "time-format", 0));
        // render the preview
        timeControl.renderPreview(view);

        return timeControl;
    }

    /**
     * Serializes a Time control out.
     * @param parent This parameter is ignored.
     * @param control The Time control to be serialized.
     * @param view The Time control's view.
     * @return The Element representing the Time Control.
     */
    @Override
    public Element serializeOut(Element parent, Control control, View view, OutSerializer serializer) {
        TimeControl timeControl = (TimeControl) control;

        // The element name is fixed as "time" and not taken from control.getName() as the other
        // serializers do; the reader must match this name.
        Element controlElement = new Element("time", CJVSerializer.XMLNS);

        CJVSerializer.setAttributeValue(controlElement, "id", timeControl.getId());
        CJVSerializer.setAttributeValue(controlElement, "expression", timeControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(controlElement, "property", timeControl.getProperty());
        CJVSerializer.setAttributeValue(controlElement, "editable", timeControl.isEditable());
        CJVSerializer.setAttributeValue(controlElement, "time-format", timeControl.getDisplayFormat());
        CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());

        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());

        // The version comes from the control itself, with no check of its features.
        serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return controlElement;
    }
}
