/*
 * Serializes the droplist control and reuses VariantControlSerializer for its preview text
 * variants. serializeIn sets traits and basic attributes on an existing DroplistControl, reads
 * variants from the preview-text child, then reads the attribute name key and display values, and
 * renders the preview. serializeOut mirrors this and nests a preview-text element built for the
 * view's locale. The outgoing element is named after the control rather than given a fixed tag.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.DroplistControl;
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

/** Serializer for the CJV Droplist Control. */
public class DroplistControlSerializer extends VariantControlSerializer implements ControlSerializer {

    /**
     * Fills the supplied control. The view must be a GraphicView and the control a
     * DroplistControl, or the casts fail.
     */
    @Override
    public Control serializeIn(Element e, View incomingView, InSerializer inSerializer,
                               Control control, Rectangle parentRegion, LanguageInfo lookup) {
        GraphicView graphicView = (GraphicView)incomingView;
        DroplistControl droplistControl = (DroplistControl)control;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(e, graphicView);
        droplistControl.setAssignedTraits(traits);
        control.setLocked(CJVSerializer.getAttributeValue(e, "is-locked", false));
        droplistControl.setId(CJVSerializer.getAttributeValue(e, "id"));
        droplistControl.setMicroblockPath(CJVSerializer.getAttributeValue(e, "expression"));
        droplistControl.setProperty(CJVSerializer.getAttributeValue(e, "property"));
        droplistControl.setEditable(CJVSerializer.getAttributeValue(e, "editable", false));

        // get the variants
        Element variantRoot = e.getChild("preview-text", CJVSerializer.XMLNS);
        // jdom's getChild returns null when no preview-text child exists, and that null reaches
        // serializeInVariants unchanged. The locale argument is null on input, whereas
        // serializeOut passes the view's locale in that position.
        super.serializeInVariants(droplistControl, variantRoot, null);

        // Both attribute-name values are read without a default, after the variants.
        droplistControl.setAttributeNameKey(CJVSerializer.getAttributeValue(e, "attribute-name-key"));
        droplistControl.setAttributeNameDisplay(CJVSerializer.getAttributeValue(e, "attribute-name-display"));

        droplistControl.renderPreview(graphicView);

        return(droplistControl);
    }

    @Override
    public Element serializeOut(Element graphicElement, Control control, View incomingView, OutSerializer outSerializer) {
        DroplistControl droplistControl = (DroplistControl)control;
        // The tag comes from control.getName(), so it is whatever name the control reports rather
        // than a constant.
        Element e = new Element(control.getName(), CJVSerializer.XMLNS);

        CJVSerializer.setAttributeValue(e, "id", droplistControl.getId());
        CJVSerializer.setAttributeValue(e, "expression", droplistControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(e, "property", droplistControl.getProperty());
        CJVSerializer.setAttributeValue(e, "editable", droplistControl.isEditable());

        // A preview-text child is added on every write, even when serializeOutVariants puts
        // nothing into it. The variants are written for the locale of the view's language-font
        // relation.
        Element variantRoot = new Element("preview-text", CJVSerializer.XMLNS);
        super.serializeOutVariants(droplistControl, variantRoot, incomingView.getLanguageFontRelation().getLocale());
        e.addContent(variantRoot);

        CJVSerializer.setAttributeValue(e, "attribute-name-key", droplistControl.getAttributeNameKey());
        CJVSerializer.setAttributeValue(e, "attribute-name-display", droplistControl.getAttributeNameDisplay());

        // The lock state is written after the attribute-name values. Attribute order does not
        // affect serializeIn, which looks each attribute up by name.
        CJVSerializer.setAttributeValue(e, "is-locked", control.isLocked());

        Trait[] assignedTraits = control.getAssignedTraits();
        TraitDirectorsDirector.serializeOutTraits(e, assignedTraits);

        // Version data is reported only after the element and its traits are built.
        outSerializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        outSerializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return(e);
    }
}
