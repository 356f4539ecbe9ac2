/*
 * Converts a multi-line text control to and from a text-area XML element. Reading fills an
 * existing control from its traits and attributes. For the column and row counts, it falls back to
 * the older attribute names when the newer ones give zero. It then hands the preview-text child to
 * the inherited variant reader and renders the preview. Writing emits only the newer column-count
 * and row-count names and writes the preview-text variants for the view's locale. It also adds
 * width and height from the control's bounds, which serializeIn does not read back.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.MultiLineTextControl;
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

public class MultiLineTextControlSerializer extends VariantControlSerializer implements ControlSerializer
{

    public MultiLineTextControlSerializer()
    {
    }


    /**
     * The view must be a GraphicView and the result a MultiLineTextControl, or the casts fail. The
     * pageSerializer, controlWindow and tabs parameters are unused.
     */
    public Control serializeIn(Element controlEntity, View view, InSerializer pageSerializer, Control result,
                               Rectangle controlWindow, LanguageInfo tabs)
    {
        GraphicView panelView = (GraphicView) view;
        MultiLineTextControl control = (MultiLineTextControl) result;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlEntity, panelView);
        control.setAssignedTraits(traits);
        control.setId(CJVSerializer.getAttributeValue(controlEntity, "id"));
        control.setLocked(
                CJVSerializer.getAttributeValue(
                        controlEntity, "is-locked", false));
        // The microblock path is kept under the attribute name expression, which is the same name
        // serializeOut writes.
        control.setMicroblockPath(CJVSerializer.getAttributeValue(controlEntity,
                "expression"));
        control.setProperty(CJVSerializer.getAttributeValue(controlEntity, "property"));
        control.setEditable(CJVSerializer.getAttributeValue(controlEntity, "editable", false));
        control.setTextWrapped(CJVSerializer.getAttributeValue(controlEntity, "wrapping", false));
        control.setScrollingProvided(CJVSerializer.getAttributeValue(controlEntity, "scrolling", false));
        // A column count of 0 triggers a second read, this time from the older columns attribute.
        // 0 is also the default passed for a missing column-count. An element with only
        // columns="40" therefore ends with 40, and an element with neither attribute ends with 0.
        control.setVisibleColumnCount(CJVSerializer.getAttributeValue(controlEntity, "column-count", 0));
        if (control.getVisibleColumnCount() == 0)
        {
            control.setVisibleColumnCount(CJVSerializer.getAttributeValue(controlEntity, "columns", 0));//support older
        }
        control.setVisibleRowCount(CJVSerializer.getAttributeValue(controlEntity, "row-count",
                0));
        // The row count follows the same fallback, reading the older rows attribute when row-count
        // gives 0.
        if (control.getVisibleRowCount() == 0)
        {
            control.setVisibleRowCount(CJVSerializer.getAttributeValue(controlEntity, "rows", 0));//support older
        }
        // JDOM's getChild returns null when no preview-text child exists in the namespace, and
        // that value goes to serializeInVariants unchanged. The third argument, which takes a
        // locale on the write side, is passed as null here.
        Element previewTextElement = controlEntity.getChild("preview-text", CJVSerializer.XMLNS);
        serializeInVariants(control, previewTextElement, null);
        control.renderPreview(panelView);
        return control;
    }

    /**
     * The parent parameter is unused, and the returned element is not attached to it. The element
     * always gets column-count and row-count, never the older names.
     */
    public Element serializeOut(Element parent, Control control, View view, OutSerializer pageSerializer)
    {
        MultiLineTextControl textAreaControl = (MultiLineTextControl) control;
        Element controlElement = new Element("text-area", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(controlElement, "id", textAreaControl.getId());
        CJVSerializer.setAttributeValue(controlElement, "expression", textAreaControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(controlElement, "property", textAreaControl.getProperty());
        CJVSerializer.setAttributeValue(controlElement, "editable", textAreaControl.isEditable());
        CJVSerializer.setAttributeValue(controlElement, "wrapping", textAreaControl.isTextWrapped());
        CJVSerializer.setAttributeValue(controlElement, "scrolling", textAreaControl.isScrollingProvided());
        CJVSerializer.setAttributeValue(controlElement, "column-count", textAreaControl.getVisibleColumnCount());
        CJVSerializer.setAttributeValue(controlElement, "row-count", textAreaControl.getVisibleRowCount());
        CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());
        Element previewTextElement = new Element("preview-text", CJVSerializer.XMLNS);
        // Variants are written for the locale of the view's language-font relation. The
        // preview-text child is added to the control element only after it has been filled.
        serializeOutVariants(textAreaControl, previewTextElement, view.getLanguageFontRelation().getLocale());
        controlElement.addContent(previewTextElement);

        // Width and height are written as strings built from the bounds, for example "120" for a
        // bounds width of 120.
        CJVSerializer.setAttributeValue(controlElement, "width", String.valueOf(control.getBounds().width));
        CJVSerializer.setAttributeValue(controlElement, "height", String.valueOf(control.getBounds().height));
        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());
        pageSerializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        pageSerializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return controlElement;
    }
}
