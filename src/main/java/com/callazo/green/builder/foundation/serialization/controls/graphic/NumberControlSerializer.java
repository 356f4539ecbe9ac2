/*
 * Converts a number control to and from a number XML element. The element carries the control's
 * expression path, property and editability, its three digit counts, its scaling factor and its
 * plus-sign setting. Reading fills an existing control from traits and attributes, then renders
 * its preview. Writing emits each of those attributes plus is-locked and the traits, then reports
 * the control's version data to the out serializer.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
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

public class NumberControlSerializer implements ControlSerializer
{

    /**
     * The view must be a GraphicView and the result a NumberControl, or the casts fail. The
     * pageSerializer, controlWindow and tabs parameters are unused.
     */
    public Control serializeIn(Element controlEntity, View view,
                               InSerializer pageSerializer,
                               Control result, Rectangle controlWindow, LanguageInfo tabs)
    {
        GraphicView panelView = (GraphicView) view;

        NumberControl control =
                (NumberControl) result;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlEntity, panelView);
        control.setAssignedTraits(traits);
        control.setId(CJVSerializer.getAttributeValue(controlEntity, "id"));
        // Unlike the other attributes, is-locked is read as raw text straight from JDOM. Only the
        // exact, case-sensitive text true sets the lock. Any other value, or a missing attribute,
        // leaves the control's current locked state as it was instead of clearing it.
        String locked = controlEntity.getAttributeValue("is-locked");
        if (locked != null && locked.equals("true"))
            control.setLocked(true);
        control.setMicroblockPath(CJVSerializer.getAttributeValue(controlEntity, "expression"));
        control.setProperty(CJVSerializer.getAttributeValue(controlEntity, "property"));
        control.setEditable(CJVSerializer.getAttributeValue(controlEntity, "editable", false));
        // The default passed for each of the three digit counts is 0. For scaling-factor the
        // default is 1.0 rather than 0.
        control.setMaximumRightDigits(CJVSerializer.getAttributeValue(controlEntity, "maximum-right-digits", 0));
        control.setMinimumLeftDigits(CJVSerializer.getAttributeValue(controlEntity, "minimum-left-digits", 0));
        control.setExpectedLeftDigits(CJVSerializer.getAttributeValue(controlEntity, "expected-left-digits", 0));
        control.setScalingFactor(CJVSerializer.getAttributeValue(controlEntity, "scaling-factor", 1.0));
        // The plus-sign setting is stored under the shorter attribute name show-plus, which
        // serializeOut also uses.
        control.setShowPlusSign(CJVSerializer.getAttributeValue(controlEntity, "show-plus", false));
        control.renderPreview(panelView);
        return control;
    }

    /**
     * The parent parameter is unused, and the returned element is not attached to it. Each
     * attribute that serializeIn reads is written back under the same name.
     */
    public Element serializeOut(Element parent, Control control, View view, OutSerializer pageSerializer)
    {
        NumberControl numberControl =
                (NumberControl) control;
        Element controlElement = new Element("number", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(controlElement, "id", numberControl.getId());
        CJVSerializer.setAttributeValue(controlElement, "expression",
                numberControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(controlElement, "property", numberControl.getProperty());
        CJVSerializer.setAttributeValue(controlElement, "editable", numberControl.isEditable());
        CJVSerializer.setAttributeValue(controlElement, "maximum-right-digits",
                numberControl.getMaximumRightDigits());
        CJVSerializer.setAttributeValue(controlElement, "minimum-left-digits", numberControl.getMinimumLeftDigits());
        CJVSerializer.setAttributeValue(controlElement, "expected-left-digits",
                numberControl.getExpectedLeftDigits());
        // The scaling factor is written from its double value, and serializeIn reads it back
        // through the overload that takes a double default.
        CJVSerializer.setAttributeValue(controlElement, "scaling-factor", numberControl.getScalingFactor());
        CJVSerializer.setAttributeValue(controlElement, "show-plus", numberControl.isShowPlusSign());
        CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());
        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());
        pageSerializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        pageSerializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return controlElement;
    }
}
