/*
 * Converts an on-off-auto control to and from a hand-off-auto XML element. Reading fills an
 * existing control from its traits, its main microblock path and its editability. It also reads
 * the type, the automatic and manual expression and property pairs, the advanced-path and
 * state-text flags, and the order, then renders the preview. Writing emits the same attributes
 * under the same names, adding width and height from the control's bounds, which serializeIn does
 * not read back. The manual pair is stored under the names hand-expression and hand-property, and
 * the order is stored as the text of its integer value.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.common.OnOffAutoOrder;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.OnOffAutoControl;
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

public class OnOffAutoControlSerializer implements ControlSerializer
{

    /**
     * The view must be a GraphicView and the result an OnOffAutoControl, or the casts fail. The
     * pageSerializer, controlWindow and tabs parameters are unused.
     */
    public Control serializeIn(Element controlEntity, View view,
                               InSerializer pageSerializer,
                               Control result, Rectangle controlWindow, LanguageInfo tabs)
    {
        GraphicView panelView =
                (GraphicView) view;
        OnOffAutoControl control = (OnOffAutoControl) result;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlEntity, panelView);
        control.setAssignedTraits(traits);
        control.setId(CJVSerializer.getAttributeValue(controlEntity, "id"));
        control.setLocked(
                CJVSerializer.getAttributeValue(
                        controlEntity, "is-locked", false));
        // The main path is read from the attribute named microblock, not expression as in the text
        // and number serializers.
        control.setMicroblockPath(CJVSerializer.getAttributeValue(controlEntity, "microblock"));
        control.setEditable(CJVSerializer.getAttributeValue(controlEntity, "editable", false));
        // A missing type attribute gives null here, and the control gets dial. Any non-null text,
        // even an empty one, is passed to setType unchanged.
        String type = CJVSerializer.getAttributeValue(controlEntity, "type");
        if (type != null)
        {
            control.setType(type);
        } else
        {
            control.setType("dial");//if a value is not specified set a default
        }
        control.setUseAdvancedPath(CJVSerializer.getAttributeValue(controlEntity, "use-advanced-path", false));
        control.setAutomaticExpression(CJVSerializer.getAttributeValue(controlEntity, "auto-expression"));
        control.setAutomaticProperty(CJVSerializer.getAttributeValue(controlEntity, "auto-property"));
        control.setManualExpression(CJVSerializer.getAttributeValue(controlEntity, "hand-expression"));
        control.setManualProperty(CJVSerializer.getAttributeValue(controlEntity, "hand-property"));

        control.setUseStateText(CJVSerializer.getAttributeValue(controlEntity, "use-state-text", false));

        // The order is read as raw text and resolved by OnOffAutoOrder.getOrderByValue.
        // serializeOut writes it with Integer.toString of getValue. For example, an order whose
        // value is 2 is saved as "2" and looked up again from "2".
        String orderText = CJVSerializer.getAttributeValue(controlEntity, "order");
        control.setOrder(OnOffAutoOrder.getOrderByValue(orderText));

        control.renderPreview(panelView);
        return control;
    }

    /**
     * The parent parameter is unused, and the returned element is not attached to it.
     */
    public Element serializeOut(
            Element parent, Control control, View view, OutSerializer pageSerializer)
    {
        OnOffAutoControl onOffAutoControl = (OnOffAutoControl) control;
        Element controlElement = new Element("hand-off-auto", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(controlElement, "id", onOffAutoControl.getId());
        CJVSerializer.setAttributeValue(controlElement, "microblock", onOffAutoControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(controlElement, "editable", onOffAutoControl.isEditable());
        CJVSerializer.setAttributeValue(controlElement, "type", onOffAutoControl.getType());
        CJVSerializer.setAttributeValue(controlElement, "use-advanced-path", onOffAutoControl.useAdvancedPath());

        CJVSerializer.setAttributeValue(controlElement, "auto-expression", onOffAutoControl.getAutomaticExpression());
        CJVSerializer.setAttributeValue(controlElement, "auto-property", onOffAutoControl.getAutomaticProperty());
        CJVSerializer.setAttributeValue(controlElement, "hand-expression", onOffAutoControl.getManualExpression());
        CJVSerializer.setAttributeValue(controlElement, "hand-property", onOffAutoControl.getManualProperty());
        // Width and height come from the control's current bounds and are passed as ints.
        CJVSerializer.setAttributeValue(controlElement, "width", onOffAutoControl.getBounds().width);
        CJVSerializer.setAttributeValue(controlElement, "height", onOffAutoControl.getBounds().height);

        CJVSerializer.setAttributeValue(controlElement, "use-state-text", onOffAutoControl.getUseStateText());
        // getOrder must return a non-null order, since getValue is called on it directly.
        CJVSerializer.setAttributeValue(controlElement, "order", Integer.toString(onOffAutoControl.getOrder().getValue()));
        CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());

        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());
        pageSerializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        pageSerializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return controlElement;
    }
}
