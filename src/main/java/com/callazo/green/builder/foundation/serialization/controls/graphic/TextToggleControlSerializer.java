/*
 * Converts text toggle controls to and from XML elements. serializeIn fills the control it is
 * given with traits, lock state, id, expression, property and the editable flag. It then reads
 * text variants from a preview-text child and renders a preview. serializeOut writes the same
 * attributes, a preview-text child holding variants for the view's locale, and the traits. It then
 * passes the control's own version pair to the serializer.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.TextToggleControl;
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
 * Serializes text toggle controls in and out.
 */
public class TextToggleControlSerializer extends VariantControlSerializer implements ControlSerializer {

    /**
     * control must already be a TextToggleControl and incomingView a GraphicView; the control is
     * filled in and returned, not created.
     */
    @Override
    public Control serializeIn(Element controlElement, View incomingView,
                               InSerializer serializer, Control control,
                               Rectangle parentRegion, LanguageInfo language) {
        GraphicView view = (GraphicView) incomingView;
        TextToggleControl textToggleControl = (TextToggleControl) control;

        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
        textToggleControl.setAssignedTraits(traits);

        // Lock state and editable flag default to false when their attributes are absent.
        control.setLocked(CJVSerializer.getAttributeValue(controlElement, "is-locked", false));

        textToggleControl.setId(CJVSerializer.getAttributeValue(controlElement, "id"));
        textToggleControl.setMicroblockPath(CJVSerializer.getAttributeValue(controlElement, "expression"));
        textToggleControl.setProperty(CJVSerializer.getAttributeValue(controlElement, "property"));

        textToggleControl.setEditable(CJVSerializer.getAttributeValue(controlElement, "editable", false));

        Element previewTextElement = controlElement.getChild("preview-text", CJVSerializer.XMLNS);

        // Variants are read after the attributes, and renderPreview runs last so the preview
        // reflects them.
        serializeInVariants(textToggleControl, previewTextElement, null);

        // render the preview
        textToggleControl.renderPreview(view);

        return textToggleControl;
    }

    /**
     * The parent element is not used; the new element is named after the control's name.
     */
    @Override
    public Element serializeOut(Element parent, Control control, View incomingView, OutSerializer serializer) {
        TextToggleControl textToggleControl = (TextToggleControl) control;

        Element controlElement = new Element(control.getName(), CJVSerializer.XMLNS);

        CJVSerializer.setAttributeValue(controlElement, "id", textToggleControl.getId());
        CJVSerializer.setAttributeValue(controlElement, "expression", textToggleControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(controlElement, "property", textToggleControl.getProperty());
        CJVSerializer.setAttributeValue(controlElement, "editable", textToggleControl.isEditable());
        CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());

        Element previewTextElement = new Element("preview-text", CJVSerializer.XMLNS);
        // Variant text is written for the locale of the view's language-font relation.
        serializeOutVariants(textToggleControl, previewTextElement, incomingView.getLanguageFontRelation().getLocale());
        controlElement.addContent( previewTextElement );

        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());

        // Unlike tables, the version pair is taken directly from the control rather than computed
        // from its contents.
        serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return controlElement;
    }
}
