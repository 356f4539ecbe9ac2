/*
 * Writes a variable-color part as attributes on the association element, plus an optional map-mask
 * child, and rebuilds the part from the same layout. Writing stores the raster tolerance and the
 * enabled flag. When a mask exists it also stores the mask's position, size and its own string
 * form. Nothing goes under the image element. Reading inverts this and hands the values to the
 * factory.
 */
package com.callazo.green.builder.foundation.association.parts.variablecolor;

import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.Mask;
import com.callazo.green.builder.foundation.association.parts.AssociationPartFactory;
import com.callazo.green.builder.foundation.association.parts.serializer.AssociationPartSerializer;
import com.callazo.green.builder.foundation.association.parts.serializer.SerializationInfo;
import com.callazo.green.builder.foundation.association.serialization.SerializationUtility;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;

import java.util.Locale;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariableColorAssociationPartSerializer implements AssociationPartSerializer<VariableColorAssociationPart> {
    private AssociationPartFactory associationPartFactory;

    public VariableColorAssociationPartSerializer(AssociationPartFactory associationPartFactory) {
        this.associationPartFactory = associationPartFactory;
    }

    @Override
    public void serializeOutToPrimaryAssociation(@NotNull Element associationElement, @NotNull SerializationInfo serializationInfo, @NotNull VariableColorAssociationPart part, @NotNull ImageAssociationWithNode association) {
        // These attribute names must match the ones read back in
        // serializeInFromAssociationElement.
        SerializationUtility.setAttributeToInteger(associationElement, "raster-tolerance", part.getRasterTolerance());
        SerializationUtility.setAttributeToBoolean(associationElement, "has-variable-color", part.isEnabled());
        writeMask(associationElement, part.getMask());
    }

    private void writeMask(Element parent, Mask mask) {
        // No mask means no map-mask child; when reading, that absence yields a null mask and a
        // disabled part.
        if (mask == null) {
            return;
        }

        Element maskElement = new Element("map-mask", CJVSerializer.XMLNS);
        // The child is attached before its attributes are set; this works because JDOM elements
        // are changed in place.
        parent.getChildren().add(maskElement);
        SerializationUtility.setAttributeToInteger(maskElement, "x-position", mask.getXOffset());
        SerializationUtility.setAttributeToInteger(maskElement, "y-position", mask.getYOffset());
        // Width and height come from the mask-only size, matching the width and height the Mask
        // constructor receives when reading.
        SerializationUtility.setAttributeToInteger(maskElement,"width", mask.getMaskOnlyWidth());
        SerializationUtility.setAttributeToInteger(maskElement,"height",mask.getMaskOnlyHeight());
        // The mask's contents are stored as one string attribute, which serializeIn parses back.
        String stuff = mask.serializeOut();
        maskElement.setAttribute("mask", stuff);
    }

    @Override
    public void serializeOutToImageElement(@NotNull Element parentElement, @NotNull SerializationInfo serializationInfo, @NotNull VariableColorAssociationPart part, @NotNull ImageAssociationWithNode association) {
        // do nothing
    }

    @Override
    @Nullable
    public VariableColorAssociationPart serializeInFromAssociationElement(@NotNull Element associationElement, @NotNull GraphicView currentView, Locale currentLocale) {
        int rasterTolerance = SerializationUtility.getAttributeAsInteger( associationElement, "raster-tolerance");
        boolean hasVariableColor = SerializationUtility.getAttributeAsBoolean(associationElement,"has-variable-color");
        Mask mask = readInMask(associationElement);
        // A stored has-variable-color of true without a mask is overridden to false. For example,
        // a part written as enabled with a null mask writes true but no child, so it always comes
        // back disabled.
        if (mask ==null ) {
            hasVariableColor = false;
        }
        // Returns whatever the factory builds; this method adds no null result of its own.
        return associationPartFactory.createVariableColorPart(rasterTolerance, mask, hasVariableColor);
    }

    private Mask readInMask(Element associationElement) {
        Element maskElement = associationElement.getChild("map-mask",CJVSerializer.XMLNS);
        // A missing map-mask child is the only case in which this returns null.
        if (maskElement ==null)  {
            return null;
        }
        String maskValue = maskElement.getAttributeValue("mask");
        int height = SerializationUtility.getAttributeAsInteger(maskElement,"height");
        int width = SerializationUtility.getAttributeAsInteger(maskElement,"width");
        int xOffset = SerializationUtility.getAttributeAsInteger(maskElement,"x-position");
        int yOffset = SerializationUtility.getAttributeAsInteger(maskElement,"y-position");
        // The mask is first sized from its position and dimensions, then filled from the string,
        // so serializeIn runs on an already sized mask.
        Mask mask = new Mask(xOffset,yOffset,width,height);
        mask.serializeIn(maskValue);
        return mask;
    }
}
