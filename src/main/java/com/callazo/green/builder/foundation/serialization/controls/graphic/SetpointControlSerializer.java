package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.SetpointControlBase;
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
 * The SetPointControlSerializer is responsible for reading and writing a SetpointControlBase.
 */

public class SetpointControlSerializer implements ControlSerializer {

    /**
     * Serializes a Control from the specified XML Element and View
     *
     * @param controlElement The controlElement to inSerialize.
     * @param incomingView   The View relative to which the Control might exist.
     * @param serializer     The Serializer in use.
     * @param control        The control that is to be hydrated.
     * @return Returns the Control that was created.
     */
    @Override
    public Control serializeIn(Element controlElement, View incomingView, InSerializer serializer, Control control, Rectangle parentRegion, LanguageInfo languageInfo) {
        // The casts require a GraphicView and a SetpointControlBase. Any other type throws
        // ClassCastException.
        GraphicView view = (GraphicView) incomingView;
        SetpointControlBase setpointControl = (SetpointControlBase)control;

        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
        setpointControl.setAssignedTraits(traits);
        setpointControl.setId(CJVSerializer.getAttributeValue(controlElement, "id"));
        control.setLocked(CJVSerializer.getAttributeValue(controlElement, "is-locked", false));
        // The microblock path is read from "microblock" here, while the radio-button and text
        // serializers use "expression". Writer and reader must agree on the name per control type.
        setpointControl.setMicroblockPath(CJVSerializer.getAttributeValue(controlElement, "microblock"));
        setpointControl.setEditable(CJVSerializer.getAttributeValue(controlElement, "editable", false));
        // "mode" has no default and is passed to setSetpointType exactly as read.
        setpointControl.setSetpointType(CJVSerializer.getAttributeValue(controlElement, "mode"));
        // Missing boolean attributes ("is-locked", "editable", "show-demands") default to false.
        setpointControl.setIsDemands(CJVSerializer.getAttributeValue(controlElement, "show-demands", false));

        // Render after all state is set so the preview matches the loaded values.
        setpointControl.renderPreview(view); // Re-render based on new data.
        return setpointControl;
    }

    /**
     * Serializes a Control given an XML Element and a View
     *
     * @param parent       The Element to which additional elements shall be appended as children
     * @param control      The Control to be outSerialized.
     * @param incomingView The View relative to which the Control should be outSerialized.
     * @param serializer   The Serializer in use.
     * @return Returns the Element that represents the inSerialize of this Control.
     */
    @Override
    public Element serializeOut(Element parent, Control control, View incomingView, OutSerializer serializer) {

        // The view cast is unused below, but it still throws unless a GraphicView is passed.
        GraphicView view = (GraphicView) incomingView;
        SetpointControlBase setpointControl = (SetpointControlBase)control;

        Element controlElement = new Element(control.getName(), CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(controlElement, "id", setpointControl.getId());
        CJVSerializer.setAttributeValue(controlElement, "microblock", setpointControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(controlElement, "mode", setpointControl.getSetpointType());
        CJVSerializer.setAttributeValue(controlElement, "editable", setpointControl.isEditable());
        CJVSerializer.setAttributeValue(controlElement, "show-demands", setpointControl.isDemands());

        // Width and height are written from the bounds but are not read back by serializeIn.
        CJVSerializer.setAttributeValue(controlElement, "width", control.getBounds().width);
        CJVSerializer.setAttributeValue(controlElement, "height", control.getBounds().height);
        CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());
        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());

        serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());
        return controlElement;
    }
}
