package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.SingleLineTextControl;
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
 * The SingleLineTextControlSerializer class is responsible for hydrating a SingleLineTextControl object. This class knows about the specific attributes
 * of a singleline text control, whereas the class {@link VariantControlSerializer} does not.
 */
public class SingleLineTextControlSerializer extends VariantControlSerializer implements ControlSerializer {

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
        // The GraphicView is required for trait loading and for rendering. A view of another type
        // throws ClassCastException here.
        GraphicView view = (GraphicView) incomingView;
        SingleLineTextControl singleLineTextControl = (SingleLineTextControl)control;

        // Process traits. Make a call to the TraitDirectorsDirector here.

        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
        singleLineTextControl.setAssignedTraits(traits);

        // Set the specific attributes.

        singleLineTextControl.setId(CJVSerializer.getAttributeValue(controlElement, "id"));
        // Missing "is-locked" and "editable" attributes default to false.
        control.setLocked(CJVSerializer.getAttributeValue(controlElement, "is-locked", false));
        singleLineTextControl.setMicroblockPath(CJVSerializer.getAttributeValue(controlElement, "expression"));
        singleLineTextControl.setProperty(CJVSerializer.getAttributeValue(controlElement, "property"));
        singleLineTextControl.setEditable(CJVSerializer.getAttributeValue(controlElement, "editable", false));

        // Process all of the language/variant sensitive data.

        Element previewTextElement = controlElement.getChild("preview-text", CJVSerializer.XMLNS);
        // The null third argument is passed where serializeOutVariants receives the view locale.
        serializeInVariants(singleLineTextControl, previewTextElement, null); // Set all variants.

        singleLineTextControl.renderPreview(view); // Re-render based on new data.
        return singleLineTextControl;
    }

    /**
     * Serializes a Control given an XML Element and a View
     *
     * @param parent       The Element to which additional elements shall be appended as children
     * @param control      The Control to be outSerialized.
     * @param incomingView The View relative to which the Control should be outSerialized.
     * @param serializer     The Serializer in use.
     * @return Returns the Element that represents the inSerialize of this Control.
     */
    @Override
    public Element serializeOut(Element parent, Control control, View incomingView, OutSerializer serializer) {
        SingleLineTextControl singleLineTextControl = (SingleLineTextControl)control;
        // The element name is fixed as "character-string" rather than taken from
        // control.getName(). Loading therefore depends on that literal mapping back to this
        // serializer. No width or height is written for this control.
        Element controlElement = new Element("character-string", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(controlElement, "id", singleLineTextControl.getId());
        CJVSerializer.setAttributeValue(controlElement, "expression", singleLineTextControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(controlElement, "property", singleLineTextControl.getProperty());
        CJVSerializer.setAttributeValue(controlElement, "editable", singleLineTextControl.isEditable());
        CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());

        Element previewTextElement = new Element("preview-text", CJVSerializer.XMLNS);
        // The variants are written relative to the view's current locale, which is obtained via
        // getLanguageFontRelation.
        serializeOutVariants(singleLineTextControl, previewTextElement, incomingView.getLanguageFontRelation().getLocale());
        controlElement.addContent(previewTextElement);
        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());
        // The control's version data is reported to the serializer, as in the other graphic
        // serializers.
        serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());
        return controlElement;
    }
}
