/*
 * Converts an equipment color control to and from an equipment-color element in the CJV namespace.
 * Reading fills an existing control with traits, id, lock state, expression, size and the
 * prime-variable flag, then renders its preview. Writing emits those values and, when the prime
 * variable is shown and enabled, a fixed prime position. It then searches the view's controls that
 * intersect this control's bounds for the largest one carrying a Link trait and records that
 * link's id as link-idref. Version requirements are reported to the OutSerializer last.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.EquipmentColorControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.entities.traits.link.Link;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;

import org.jdom.Element;

/** Serializer for the EquipmentColorControl. */
public class EquipmentColorControlSerializer implements ControlSerializer {

    /**
     * The view must be a GraphicView and the control an EquipmentColorControl, or the casts fail.
     * The control passed in is the one returned.
     */
    @Override
    public Control serializeIn(Element e, View incomingView, InSerializer inSerializer,
                               Control control, Rectangle parentRegion, LanguageInfo lookup) {
        GraphicView graphicView = (GraphicView)incomingView;
        EquipmentColorControl equipmentColorControl = (EquipmentColorControl)control;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(e, graphicView);
        equipmentColorControl.setAssignedTraits(traits);

        equipmentColorControl.setId(CJVSerializer.getAttributeValue(e, "id"));

        // The control is only locked when the "is-locked" attribute is present and exactly "true";
        // otherwise the locked state is left unchanged.
        String locked = e.getAttributeValue("is-locked");
        if (locked != null && locked.equals("true"))
            control.setLocked(true);
        equipmentColorControl.setMicroblockPath(CJVSerializer.getAttributeValue(e, "expression"));

        // Size defaults to large when absent, and the comparison ignores case. Any other text,
        // such as small or medium, gives Size.Small.
        String cjvSize = CJVSerializer.getAttributeValue(e,"size", "large");
        equipmentColorControl.setSize(cjvSize.equalsIgnoreCase("large") ? EquipmentColorControl.Size.Large : EquipmentColorControl.Size.Small);

        equipmentColorControl.setShowPrimeVariable(CJVSerializer.getAttributeValue(e,"show-prime", false));

        equipmentColorControl.renderPreview(graphicView);

        return(equipmentColorControl);
    }

    @Override
    public Element serializeOut(Element graphicElement, Control control, View incomingView, OutSerializer outSerializer) {
        EquipmentColorControl equipmentColorControl = (EquipmentColorControl)control;
        Element e = new Element("equipment-color", CJVSerializer.XMLNS);

        CJVSerializer.setAttributeValue(e, "id", equipmentColorControl.getId());
        CJVSerializer.setAttributeValue(e, "expression", equipmentColorControl.getMicroblockPath());

        // Only Size.Large writes large, and every other size is written as small, which matches
        // the reading rule in serializeIn.
        String cjvSize = equipmentColorControl.getEquipmentColorControlSize() == EquipmentColorControl.Size.Large ? "large" : "small";
        CJVSerializer.setAttributeValue(e, "size", cjvSize);

        CJVSerializer.setAttributeValue(e, "show-prime", equipmentColorControl.isShowPrimeVariable());
        CJVSerializer.setAttributeValue(e, "is-locked", control.isLocked());

        // the prime variable position is only written when the prime variable is shown and enabled
        if (equipmentColorControl.isShowPrimeVariable() && equipmentColorControl.isPrimeVariableEnabled()) {
            // Both coordinates come from the shared PRIME_VARIABLE_LOCATION constant, not from the
            // control, and serializeIn does not read them back.
            CJVSerializer.setAttributeValue(e, "prime-x-position", EquipmentColorControl.PRIME_VARIABLE_LOCATION.x);
            CJVSerializer.setAttributeValue(e, "prime-y-position", EquipmentColorControl.PRIME_VARIABLE_LOCATION.y);
        }

        // add the traits
        Trait[] assignedTraits = control.getAssignedTraits();
        TraitDirectorsDirector.serializeOutTraits(e, assignedTraits);

        // link-idref - we get this from the largest link in the view area of the equipment color control.
        Control controlWithLargestArea = null;
        // The search starts at zero and uses a strict greater-than test, so a link control whose
        // width or height is zero never wins.
        int largestArea = 0;

        List<Control> intersectingControls = incomingView.getIntersectingControls(equipmentColorControl.getBounds());
        for (Control intersectingControl : intersectingControls) {
            // The control itself is skipped, and only controls that carry a Link trait are
            // considered.
            if (intersectingControl != control && intersectingControl.getTrait(Link.class) != null) {
                // Found a link it may be a new largest one
                Dimension controlsDimension = intersectingControl.getBounds().getSize();
                // For example, a 40 by 30 link (area 1200) beats a 50 by 20 one (area 1000). When
                // areas are equal, the first control in list order is kept.
                int controlsArea = controlsDimension.width * controlsDimension.height;
                if (controlsArea > largestArea) {
                    controlWithLargestArea = intersectingControl;
                    largestArea = controlsArea;
                }
            }
        }

        // write out the id of the largest link found
        if (controlWithLargestArea != null) {
            // The loop accepted this control only if getTrait(Link.class) returned non-null, so
            // the trait is present when cast here.
            Link link = (Link) controlWithLargestArea.getTrait(Link.class);
            String linkId = link.getId();
            CJVSerializer.setAttributeValue(e, "link-idref", linkId);
        } else {
            // no link to write out as an attribute
            e.removeAttribute("link-idref");
        }

        // Version data goes to the OutSerializer after the link lookup, as the final step of the
        // write.
        outSerializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        outSerializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return(e);
    }
}
